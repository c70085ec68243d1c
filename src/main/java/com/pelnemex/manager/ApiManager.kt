/*
 * Holds one shared instance of each account, binding, captcha, login, register, password-reset and
 * vip API client, with four of them kept private. setToken pushes a single token into the clients
 * that carry one.
 */
package com.pelnemex.manager

import com.pelnemex.account.api.BearerTokenApi
import com.pelnemex.account.api.BindApi
import com.pelnemex.account.api.CaptchaApi
import com.pelnemex.account.api.LoginApi
import com.pelnemex.account.api.LoginDecryptApi
import com.pelnemex.account.api.RegisterApi
import com.pelnemex.account.api.ResetPwdApi
import com.pelnemex.account.api.SessionTokenApi
import com.pelnemex.account.api.ValidateApi
import com.pelnemex.account.api.WarnTokenApi
import com.pelnemex.vip.api.VipApi

object ApiManager {
    private val accountApi = SessionTokenApi()
    private val userApi = WarnTokenApi()
    private val vipApi = VipApi()

    private val sessionApi = BearerTokenApi()

    val validateApi = ValidateApi()

    val bindApi = BindApi()

    val captchaApi = CaptchaApi()

    val loginApi = LoginApi()

    val loginDecryptApi = LoginDecryptApi()

    val registerApi = RegisterApi()

    val resetPwdApi = ResetPwdApi()

    /**
     * Gives the same token to seven clients, including all four private ones; captchaApi,
     * loginApi, loginDecryptApi and registerApi are left as they were. bindApi takes it through
     * withToken instead of setToken. Returns this so calls can be chained.
     */
    fun setToken(token: String): ApiManager {
        validateApi.setToken(token)
        bindApi.withToken(token)
        resetPwdApi.setToken(token)
        accountApi.setToken(token)
        userApi.setToken(token)
        vipApi.setToken(token)
        sessionApi.setToken(token)
        return this
    }
}
