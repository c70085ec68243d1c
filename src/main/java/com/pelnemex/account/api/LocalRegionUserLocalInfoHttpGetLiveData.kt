package com.pelnemex.account.api

import com.zhy.http.okhttp.api.BaseApi
import okhttp3.Response

/**
 * Turns the HTTP response into its body text through [BaseApi.handleResponse].
 */
class LocalRegionUserLocalInfoHttpGetLiveData(
    private val api: BaseApi
) : (Response?, String?) -> String? by api::handleResponse
