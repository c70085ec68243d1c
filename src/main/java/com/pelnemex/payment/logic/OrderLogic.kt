/*
 * Turns an order JSON into payment data by placing the order through transactionsApi. For Alipay
 * and WeChat it then fetches the provider's order data for the returned transaction id. Every
 * method blocks on network calls and returns null on any exception, so callers must run it off the
 * main thread and treat null as failure. The Alipay and WeChat methods also return null when the
 * transaction id is missing or empty.
 */
package com.pelnemex.payment.logic

import com.pelnemex.common.logger.Logger
import com.pelnemex.payment.api.manager.ApiHolder
import com.pelnemex.payment.bean.AliPayBean
import com.pelnemex.payment.bean.TransactionBean
import com.pelnemex.payment.bean.WechatPayBean
import com.google.gson.JsonObject

object OrderLogic {
    @JvmStatic
    fun getAliOrderInfo(productJson: JsonObject): AliPayBean? {
        return try {
            val transactionBean = ApiHolder.transactionsApi.placeOrderWithParams(productJson)
            val transactionId = transactionBean.transaction?.transaction_id
            // An empty id returns before any provider request is made.
            if (transactionId.isNullOrEmpty()) return null
            
            val aliPayInfo = ApiHolder.providersApi.getAlipayOrder(transactionId)
            // The id is stored beside the provider data because AliPayLogic later reads it as
            // transaction_id.
            AliPayBean(aliPayInfo, transactionId)
        } catch (e: Exception) {
            Logger.e(e, "OrderLogic getAliOrderInfo exception: ")
            null
        }
    }

    @JvmStatic
    fun getPayPalInfo(productJson: JsonObject): TransactionBean? {
        return try {
            // The raw TransactionBean is returned with no transaction id check, so the caller must
            // check it.
            ApiHolder.transactionsApi.placeOrderWithParams(productJson)
        } catch (e: Exception) {
            Logger.e(e, "OrderLogic getPayPalInfo exception: ")
            null
        }
    }

    @JvmStatic
    fun getWeChatOrderInfo(productJson: JsonObject, appId: String?, paymentAccount: String?): WechatPayBean? {
        return try {
            val transactionBean = ApiHolder.transactionsApi.placeOrderWithParams(productJson)
            val transactionId = transactionBean.transaction?.transaction_id
            if (transactionId.isNullOrEmpty()) return null

            val wechatInfo = ApiHolder.providersApi.getWechatOrder(transactionId, appId, paymentAccount)
            // The id is written onto the returned bean, so callers read it from there just as with
            // AliPayBean.
            wechatInfo.transaction_id = transactionId
            wechatInfo
        } catch (e: Exception) {
            Logger.e(e, "OrderLogic getWeChatOrderInfo exception: ")
            null
        }
    }
}
