/*
 * Fetches VIP information over HTTP. getVipInfo posts a form with the region code to the host URL
 * plus "/v2/vips", using headers from getHeader. It parses the reply into VipInfo through
 * GetVipInfoHttpPostData, which routes back to this instance's handleResponse. Call setToken
 * before fetching, or the request goes out without an Authorization header.
 */
package com.pelnemex.vip.api

import android.os.Build
import android.util.Log
import androidx.annotation.WorkerThread
import account.VipInfo
import app.startup.AppInitializer
import endpoint.EndpointConfig
import com.pelnemex.common.DeviceUtil
import com.zhy.http.okhttp.api.BaseApi
import com.zhy.http.okhttp.api.WXNetworkException
import device.OsInfo
import host.HostConfig
import http.HttpClientFactory
import org.json.JSONException
import app.login.RegionHelper
import java.io.IOException

class VipApi : BaseApi() {

    private val tag = "VipApi"
    private var token: String? = null

    /**
     * The request is executed synchronously with execute(), so run this off the main thread;
     * network, IO and JSON failures propagate as the declared exceptions.
     */
    @WorkerThread
    @Throws(WXNetworkException::class, IOException::class, JSONException::class)
    fun getVipInfo(): VipInfo {
        val param = mutableMapOf<String, String>().apply {
            put("region", RegionHelper.getRegionCode())
        }
        val url = getHostUrl() + "/v2/vips"
        val request = HttpClientFactory.postForm().url(url)
        request.tag(null)
        request.headers(getHeader())
        request.params(combineParams(param))
        val response = request.build().execute()
        return BaseApi.parseResponse(response, VipInfo::class.java, GetVipInfoHttpPostData(this))
    }

    /**
     * Identifies device, product, app type and OS; the device hash is looked up from the app
     * context on every call.
     */
    override fun getDefaultParams(): MutableMap<String, String> {
        return mutableMapOf<String, String>().apply {
            put("device_hash", DeviceUtil.getNewDeviceId(AppInitializer.getContext()))
            put("product_id", AppInitializer.getInstance().proId)
            put("app_type", AppInitializer.getInstance().builtInAppType)
            put("os_version", OsInfo.getOsVersion())
            put("os_name", Build.BRAND)
            put("platform", "android")
        }
    }

    override fun getHeader(): MutableMap<String, String> {
        return mutableMapOf<String, String>().apply {
            put("Content-Type", "application/json; charset=UTF-8")
            // Authorization is added only for a non-empty token; a null or empty token leaves it
            // out and logs a warning instead.
            token.takeIf { !it.isNullOrEmpty() }?.run {
                this@apply["Authorization"] = EndpointConfig.addBearer(this)
            } ?: Log.w(
                tag,
                "token\u672a\u8bbe\u7f6e\uff0c\u8bf7\u68c0\u67e5\u53c2\u6570\u6216\u8005\u81ea\u5df1\u8bbe\u7f6e\u62e6\u622a\u5668",
            )
        }
    }

    override fun getHostUrl(): String {
        return HostConfig.getHostUrl()
    }

    /**
     * Returns this so setup can be chained, as in VipApi().setToken(t).getVipInfo().
     */
    fun setToken(token: String): VipApi {
        this.token = token
        return this
    }
}
