/*
 * Runs an Alipay payment for the activity it was built with. startAliPay moves the work onto a
 * ThreadManager pool, builds the order JSON, sets the global API token and asks OrderLogic for the
 * order. payV2 then runs on that same background thread, and its result map is sorted into
 * success, cancel or failure on the Alipay listener held by PayCallback. Success is not reported
 * directly: the transaction goes to TransactionCheckLogic, which polls the server before it calls
 * onSuccess.
 */
package com.pelnemex.payment.logic

import android.app.Activity
import android.content.Context
import res.PromptStrings
import com.alipay.sdk.app.PayTask
import com.pelnemex.common.Thread.ThreadManager
import com.pelnemex.common.logger.Logger
import com.pelnemex.common.util.ToastUtil
import com.pelnemex.payment.api.manager.ApiHolder
import com.pelnemex.payment.bean.AliPayBean
import com.pelnemex.payment.bean.AliPayResult
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import app.ui.loading.LoadingHelper
import com.pelnemex.payment.api.callback.PayCallback
import app.params.OrderRequestBuilder
import payment.util.PaymentResultUtil

class AliPayLogic(private val activity: Activity) {

    private val tag = "AliPayLogic"
    private val appContext: Context = activity.applicationContext

    private fun startPayProcess(activity: Activity, bean: AliPayBean, showLoading: Boolean) {
        val payTask = PayTask(activity)
        // payV2 blocks until the user leaves the Alipay cashier, so it must stay off the main
        // thread; here it runs on the pool thread started in startAliPay.
        val payResult = payTask.payV2(bean.dataInfo, showLoading)
        Logger.d(tag, "startPayProcess result: $payResult")
        // The non-null assertion holds because payWithProductJson returns early on a null or empty
        // transaction id.
        handleResult(bean.transaction_id!!, payResult)
    }

    private fun payWithProductJson(productJson: JsonObject, showLoading: Boolean) {
        // This places the order and fetches the Alipay order over the network, and returns null on
        // any exception.
        val alipayBean = OrderLogic.getAliOrderInfo(productJson)
        if (alipayBean == null || alipayBean.transaction_id.isNullOrEmpty()) {
            Logger.d(tag, "startPayProcess alipayBean is null !")
            ToastUtil.showSafe(appContext, PromptStrings.payFailed)
            // Only the failed-order path calls onStartFail. A finishing activity returns without any
            // callback.
            PayCallback.getInstance().aliPayListener?.onStartFail()
            return
        }
        // Checked only after the order is placed, so a finishing activity leaves that order on the
        // server and starts no payment.
        if (activity.isFinishing) {
            Logger.d(tag, "startPayProcess activity is null !")
            return
        }
        startPayProcess(activity, alipayBean, showLoading)
    }

    /**
     * 处理支付宝 SDK 返回的支付结果
     */
    private fun handleResult(transactionId: String, payResult: Map<String, String>) {
        // With no listener registered the SDK result is dropped, and no transaction check is
        // started either.
        val listener = PayCallback.getInstance().aliPayListener ?: return
        val aliPayResult = AliPayResult(payResult)
        when {
            aliPayResult.resultStatus == "9000" -> {
                LoadingHelper.dismiss()
                // 支付成功
                TransactionCheckLogic.checkTransaction(
                    transactionId,
                    listener
                )
            }
            aliPayResult.resultStatus == "6001" -> {
                listener.onCancel()
            }
            else -> {
                // Any status other than the two above, unknown codes included, is reported as a
                // failure with the SDK result serialized to JSON.
                listener.onFail(
                    transactionId,
                    PaymentResultUtil.aliPayResultToJson("sdk paying error.", aliPayResult)
                )
            }
        }
    }

    fun startAliPay(
        goodsId: String,
        quantity: Int,
        extra: String?,
        params: Map<String, String>?,
        token: String,
        showLoading: Boolean
    ) {
        ThreadManager.getSinglePool(tag).execute {
            if (activity.isFinishing) {
                return@execute
            }

            // onStart fires before the order is built, so a failed order produces onStart followed
            // by onStartFail.
            PayCallback.getInstance().aliPayListener?.onStart()
            // 构建订单JSON
            val productJson: JsonObject = OrderRequestBuilder.buildOrderJson(goodsId, quantity, 1, extra, params)

            // 更新全局 token
            ApiHolder.setToken(token)
            // 开始支付流程
            payWithProductJson(productJson, showLoading)
        }
    }

    /**
     * Pays for the first product of a product list, {"product":[{"product_id":"p1","quantity":1}]}:
     * the product id is the goods id.
     */
    fun pay(token: String, product: String, showLoading: Boolean) {
        // Parsing runs on the caller's thread and throws before any callback if the JSON is
        // malformed, has no "product" array, or the array is empty. Only the first element is
        // used.
        val first = JsonParser.parseString(product).asJsonObject.getAsJsonArray("product")[0].asJsonObject
        startAliPay(first["product_id"].asString, first["quantity"].asInt, null, null, token, showLoading)
    }
}
