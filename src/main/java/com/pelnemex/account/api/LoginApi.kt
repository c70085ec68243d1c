/*
 * Sends the account binding and third-party login requests as form POSTs to paths under
 * getHostUrl(). Each public method builds a parameter map and passes it, with a result LiveData
 * and a State LiveData, to a request step. That step runs the map through combineParams and
 * enqueues the call, so the method returns at once. The result arrives later through
 * BaseApi.LiveDataCallback, whose lambda forwards each response and body to handleResponse.
 */
package com.pelnemex.account.api

import androidx.lifecycle.MutableLiveData
import app.headers.RequestHeaders
import com.dratalor.commondata.bean.BaseUserInfo
import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.model.State
import http.HttpClientFactory
import com.zhy.http.okhttp.builder.PostFormBuilder

class LoginApi : AccountBaseApi() {

    /**
     * Returns whatever RequestHeaders.addOsInfo makes of the parent's default map.
     */
    override fun getDefaultParams(): MutableMap<String, String> {
        return RequestHeaders.addOsInfo(super.getDefaultParams())
    }

    /**
     * 绑定账号
     * 链接：/v2/login/binding
     */
    private fun postBinding(
        params: MutableMap<String, String>,
        liveData: MutableLiveData<BaseUserInfo>,
        stateLiveData: MutableLiveData<State>
    ) {
        // Loading is posted before the request is queued, so observers see it before any result
        // that the callback posts.
        stateLiveData.postValue(State.loading())//加载中
        val url = getHostUrl() + "/v2/login/binding"
        val builder: PostFormBuilder = HttpClientFactory.postForm().url(url)
        builder.tag(null)
        builder.headers(getHeader())
        val requestParams = combineParams(params)
        builder.params(requestParams)
        builder.build().enqueue(BaseApi.LiveDataCallback(liveData, stateLiveData, BaseUserInfo::class.java) { response, body ->
            handleResponse(response, body)
        })
    }

    //三方登录
    fun loginByThirdPart(thirdPart:String?,params:Map<String,String>,liveData: MutableLiveData<BaseUserInfo>,state: MutableLiveData<State>){
        // thirdPart is the last path segment, so a value of x gives /v2/login/x.
        val url = "/v2/login/$thirdPart"
        state.postValue(State.loading())
        val fullUrl = getHostUrl() + url
        val builder: PostFormBuilder = HttpClientFactory.postForm().url(fullUrl)
        builder.tag(null)
        builder.headers(getHeader())
        val requestParams = combineParams(params)
        builder.params(requestParams)
        builder.build().enqueue(
            BaseApi.LiveDataCallback(
                liveData,
                state,
                BaseUserInfo::class.java
            ) { response, body -> handleResponse(response, body) })
    }

    //绑定手机号
    fun bindPhone(oauthId:String,telephone:String,captcha: String,liveData: MutableLiveData<BaseUserInfo>,state: MutableLiveData<State>){

        val params = mutableMapOf<String,String>()

        params["oauth_id"] = oauthId
        params["telephone"] = telephone
        // The country code is fixed at CN, whatever number is passed.
        params["country_code"] = "CN"
        params["captcha"] = captcha

        postBinding(params, liveData, state)
    }

    //使用自定义参数绑定
    fun bindWithParams(oauthId:String,params:MutableMap<String,String>,liveData: MutableLiveData<BaseUserInfo>,state: MutableLiveData<State>){

        // Writes into the caller's own map, replacing any oauth_id already there, and that same
        // map is then sent.
        params["oauth_id"] = oauthId
        postBinding(params, liveData, state)
    }
}
