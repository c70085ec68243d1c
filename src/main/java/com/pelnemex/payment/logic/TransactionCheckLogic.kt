/*
 * Confirms a payment by polling the server until the transaction reports status 1, then calls the
 * listener's onSuccess. A timeout becomes onFail. Polling runs on the IO dispatcher, while the
 * callbacks run in a main-thread scope owned by this object, so the check continues after the
 * starting activity is gone. The caller can stop polling by setting the shared canceled flag; the
 * flow then completes empty, and neither listener nor onResultBlock is called.
 */
package com.pelnemex.payment.logic

import com.pelnemex.payment.api.manager.ApiHolder
import com.pelnemex.payment.bean.OrderBean
import com.zhy.http.okhttp.api.WXNetworkException
import com.pelnemex.payment.api.callback.PayCallback
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlin.jvm.internal.Ref
import payment.util.PaymentResultUtil

/**
 * 交易结果查询逻辑（单例、无状态）
 * 
 * 优点：
 * 1. 无状态设计
 * 2. 可在任意地方调用，无需依赖 Activity
 * 3. Activity 销毁不影响查询流程
 */
object TransactionCheckLogic {

    /**
     * Nothing in this object cancels the scope, so each launched check runs until it ends by
     * itself.
     */
    private val scope = MainScope() + CoroutineName("TransactionCheckLogic")

    /**
     * 检查交易状态
     *
     * @param transactionId 交易ID
     * @param listener 支付结果监听器
     * @param canceled 是否被取消的标志
     * @param onResultBlock 结果回调，返回true表示成功，false表示失败
     */
    fun checkTransaction(
        transactionId: String,
        listener: PayCallback.IPayListener,
        canceled: Ref.BooleanRef = Ref.BooleanRef(),
        onResultBlock: ((Boolean) -> Unit)? = null
    ) {
        // flowOn moves only the queries to IO, so catch and collect, and with them the listener
        // calls, run on the main thread.
        scope.launch {
            queryOrderFlow(transactionId, canceled)
                .flowOn(Dispatchers.IO)
                .catch { e ->
                    listener.onFail(transactionId, e.message)
                    onResultBlock?.invoke(false)
                }
                .collect {
                    listener.onSuccess(transactionId)
                    onResultBlock?.invoke(true)
                }
        }
    }

    /**
     * 查询订单状态
     */
    private fun queryOrderFlow(
        transactionId: String,
        canceled: Ref.BooleanRef
    ): Flow<OrderBean> = flow {
        // Each pass that gets a non-paid response waits 3 s. Fifty such passes take about 150 s
        // plus request time before the timeout.
        val maxRetry = 50
        var retry = 1
        var transactionCheckError: String? = null
        
        while (true) {
            try {
                val transactionBean = ApiHolder.transactionsQueryApi.queryOrder(transactionId)
                if (transactionBean.transaction?.status == 1) {
                    emit(transactionBean)  // 成功，退出循环
                    return@flow
                }
                
                // 检查是否已取消
                if (canceled.element) return@flow  // 用户取消，静默退出
                
                // A query that throws skips this delay, so repeated errors use up the 50 tries in
                // quick succession.
                delay(3000)
            } catch (e: Exception) {
                // Only WXNetworkException is recorded; other exceptions are swallowed. The latest
                // record is never cleared, so the timeout reports it even if later queries return
                // normally.
                if (e is WXNetworkException) {
                    transactionCheckError = PaymentResultUtil.buildErrorJsonWithCode(
                        "transaction check error.",
                        e.status,
                        e.errorMsg
                    )
                }
            }
            
            // With retry starting at 1, the throw comes after exactly 50 queries.
            if (retry == maxRetry) {
                val errorMsg = if (transactionCheckError.isNullOrEmpty()) {
                    PaymentResultUtil.buildErrorJsonWithCode(
                        "transaction check error.",
                        -1,
                        "Transaction check timeout!"
                    )
                } else {
                    transactionCheckError
                }
                // 超时，抛出异常由上层处理
                throw Exception(errorMsg)
            }
            retry++
        }
    }
}
