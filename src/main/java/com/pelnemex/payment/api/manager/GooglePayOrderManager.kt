/*
 * Recovers Google Play in-app purchases that were paid for but not consumed. It keeps a
 * file-backed list of pending order records, and resumePendingOrders takes the API token from the
 * first record, sets it on ApiHolder and connects a BillingClient. Once connected, it queries
 * unconsumed INAPP purchases and, for each purchased and unacknowledged one, queries product
 * details and uploads the order on a single-thread pool. After a successful upload, the purchase
 * is consumed on the main handler and its cached record is removed; when the query finds no
 * purchases, the cache is cleared and the client released. Connecting, uploading and consuming are
 * each retried once before giving up.
 */
package com.pelnemex.payment.api.manager

import android.annotation.SuppressLint
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.pelnemex.common.HandlerUtil
import com.pelnemex.common.Thread.ThreadManager
import com.pelnemex.common.logger.Logger
import com.pelnemex.common.storage.SerializeUtil
import com.pelnemex.payment.bean.UploadOrderData
import com.zhy.http.okhttp.api.WXNetworkException
import payment.util.GooglePayUtil

/**
 * Implements PurchasesUpdatedListener so that it can be passed to
 * BillingClient.Builder.setListener; that callback only logs.
 */
class GooglePayOrderManager private constructor(private val context: Context) : PurchasesUpdatedListener {

    companion object {
        private const val TAG = "GooglePayOrderManager"
        /**
         * File name given to SerializeUtil, both when reading the pending list in init and when
         * rewriting it after each change.
         */
        private const val orderFileName = "google_pay_order.cache"

        /**
         * Volatile so that the unlocked first check in getInstance sees an instance published by
         * another thread; the instance keeps its context for the life of the process.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: GooglePayOrderManager? = null

        /**
         * 获取 GooglePayOrderManager 单例。
         *
         * @param applicationContext Application 级别的 context。
         * @return GooglePayOrderManager 单例。
         */
        @JvmStatic
        fun getInstance(applicationContext: Context) : GooglePayOrderManager{
            // Double-checked locking: the outer check skips the lock once the manager exists, and
            // the inner check stops two threads that both saw null from building two managers.
            // Calls after the first ignore their context argument.
            return instance ?: synchronized(this) {
                instance ?: GooglePayOrderManager(applicationContext).also { instance = it }
            }
        }
    }

    /**
     * onSuccess fires after a purchase is consumed; onError fires when consuming or uploading
     * still fails after its one retry.
     */
    interface OrderCallback {
        fun onSuccess()
        fun onError(message: String)
    }

    /** Read and changed on the main thread and the upload pool, so each use holds its lock. */
    private val orderList: MutableList<UploadOrderData> = mutableListOf()

    /**
     * 监听订单状态变化的回调。
     */
    private var listener : OrderCallback? = null

    /**
     * Api Token
     */
    private var apiToken: String?= ""

    /**
     * Created lazily in connectBillingClient and reset to null by disconnectBilling, so uses go
     * through ?. or come right after creation.
     */
    private var billingClient: BillingClient? = null

    init {
        // Restores records saved by earlier runs so that resumePendingOrders can find a token; a
        // null or empty read leaves the list empty.
        val savedList = SerializeUtil.readList<UploadOrderData>(context, orderFileName)
        if (!savedList.isNullOrEmpty()) {
            orderList.addAll(savedList)
        }
    }

    /**
     * 消耗已支付但没有消耗的订单。
     *
     * @param purchase 已支付的订单。
     * @param retry 是否需要重试方法调用。
     */
    private fun consumePurchase(purchase: Purchase, retry: Boolean) {//消耗当前的订单
        Logger.i(TAG, "Start consume purchase: $purchase")
        // The purchase token tells Google Play which purchase to consume, and it is also the key
        // used to find the cached record.
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // On OK, the listener is notified and the cached record with the same token is removed;
        // otherwise it retries once with retry set to false, then reports onError.
        billingClient?.consumeAsync(params) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                listener?.onSuccess()
                Logger.i(TAG, "Consume purchase success.")
                removeSavedOrder(purchase)
            } else {
                if (retry) {
                    consumePurchase(purchase, false)
                } else {
                    Logger.i(TAG, "consumePurchaseAsync error: $billingResult")
                    listener?.onError("Consume purchase error: $billingResult")
                }
            }
        }
    }

    /**
     * 连接 BillingClient。
     *
     * @param retry 是否需要重试方法调用。
     */
    private fun connectBillingClient(retry: Boolean) {
        // Built at most once per connection cycle; after disconnectBilling has nulled it, the next
        // call builds a fresh client.
        if (billingClient == null)
            billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases().build()

        // An already connected client skips setup and queries purchases at once; otherwise setup
        // runs asynchronously and queries only when it returns OK.
        if (!billingClient!!.isReady) {
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Logger.i(TAG, "Google play connect success, start query purchase.")
                        //谷歌服务连接成功
                        queryUnConsumedPurchases()
                    } else {
                        Logger.e(TAG, "Google play connect failure: $billingResult, start reconnect: $retry")
                        //谷歌服务连接失败，尝试重连
                        disconnectBilling()
                        if (retry) {
                           connectBillingClient(false)
                        }
                    }
                }

                // Only logs; nothing reconnects here, so a later resumePendingOrders call is what
                // connects again.
                override fun onBillingServiceDisconnected() {
                    Logger.e(TAG, "onBillingServiceDisconnected.")
                }
            })
        } else {
            queryUnConsumedPurchases()
        }
    }

    /**
     * 获取订单商品的详情。
     * 用于上传订单数据。
     *
     * @param purchase 未向云端上传的订单。
     */
    private fun queryProductDetails(purchase: Purchase) {
        val productList = mutableListOf<QueryProductDetailsParams.Product>()

        // Each product id in the purchase becomes one INAPP entry in the query, so a purchase
        // holding two ids asks for two details.
        val products: List<String> = purchase.products
        for (productId in products) {
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            productList.add(product)
        }
        billingClient?.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        ) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (productDetailsList.isEmpty()) {
                    Logger.i(TAG, "Product Detail list is empty.")
                    return@queryProductDetailsAsync
                }
                // Only the first returned details entry is used, even when the purchase lists
                // several products.
                val productDetails = productDetailsList[0]
                uploadInBackground(purchase, productDetails)
            } else {
                Logger.i(TAG, "queryProductDetails error: $billingResult")
            }
        }
    }

    /**
     * 请求已支付但没有消耗的订单。
     *
     */
    private fun queryUnConsumedPurchases() {
        billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResult, purchaseList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // An empty result means nothing is left to consume, so any cached records are
                // stale: the list is cleared, the empty list is written back and the client is
                // released.
                if (purchaseList.isEmpty()) {
                    Logger.i(TAG, "UnConsumed purchase list is empty, end connect billingClient.")
                    //已经没有未消耗的订单了，释放google play服务
                    synchronized(orderList) {
                        if (!orderList.isNullOrEmpty()) {
                            orderList.clear()
                            val saveOrder = SerializeUtil.saveList(context, orderList, orderFileName)
                            Logger.i(TAG, "Save order: ${if (saveOrder) "success" else "fail"}, orderList size: ${orderList.size}")
                        }
                    }
                    disconnectBilling()
                    return@queryPurchasesAsync
                }
                // Only purchases that are PURCHASED and not yet acknowledged go on to upload;
                // pending or acknowledged ones are skipped.
                for (purchase in purchaseList) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        //判断订单是否确认过
                        if (!purchase.isAcknowledged) {
                            //订单没确认过，查询商品详情并上传
                            queryProductDetails(purchase)
                        }
                    }
                }
            } else {
                Logger.i(TAG, "queryUnConsumedPurchase error: billingResult = $billingResult, purchaseList = $purchaseList")
                //请求已支付未消耗的订单时出错，释放服务
                disconnectBilling()
            }
        }
    }

    /**
     * 上传订单成功之后，移除缓存的订单。
     *
     * @param purchase 已成功上传的订单。
     */
    private fun removeSavedOrder(purchase: Purchase) {
        synchronized(orderList) {
            // Scans the whole list, so when several records share the token, only the last match
            // is removed.
            if (orderList.isNullOrEmpty()) return
            var removeCache: UploadOrderData ?= null
            for (order in orderList) {
                if (order.purchaseToken == purchase.purchaseToken) {
                    removeCache = order
                }
            }
            if (removeCache != null) {
                orderList.remove(removeCache)
                //移除之后缓存一下
                val success = SerializeUtil.saveList(context, orderList, orderFileName)
                Logger.i(TAG, "Remove saved order: ${if (success) "success" else "fail"}, orderList size: ${orderList.size}")
            }
        }
    }

    /**
     * 上传订单数据到云端。
     *
     * @param purchase 订单信息。
     * @param productDetails 商品详情。
     * @param retry 是否需要重试方法调用。
     */
    @Synchronized
    private fun uploadPaymentInfo(purchase: Purchase, productDetails: ProductDetails, retry: Boolean)  {
        // @Synchronized locks on the manager, so uploads run one at a time; the recursive retry
        // re-enters that same lock, which the JVM allows.
        Logger.i(TAG, "Upload payment info..., again: $retry")
        val data = GooglePayUtil.buildPurchaseJson(productDetails, purchase, null)
        //校验本次订单是否跟当前缓存的 API Token 匹配
        if (GooglePayUtil.isOrderTokenMatching(apiToken, data) && GooglePayUtil.isPurchaseMatchingDetails(productDetails, purchase)) {
            var errMsg = ""
            try {
                // Blocking network call made on the pool thread; a false result and a thrown
                // exception both fall through to the retry below.
                val postRes = ApiHolder.providersApi.postGooglePayOrder(data)
                if (postRes) {
                    //上传成功之后消耗掉未确认过的订单
                    Logger.i(TAG, "Upload payment info success.")
                    // Consumption is posted to the main handler rather than started from the pool
                    // thread.
                    HandlerUtil.getMainHandler().post {
                        consumePurchase(purchase, true)
                    }
                    return
                }
            } catch (e: Exception) {
                if (e is WXNetworkException) {
                    // Only a WXNetworkException carries its message into onError; other exceptions
                    // leave errMsg as initialized.
                    errMsg = e.errorMsg.toString()
                }
                Logger.e(e, "Upload payment exception.")
            }
            // The first call passes true and the recursive call passes false, so each purchase
            // gets at most two upload attempts.
            if (retry) {
                uploadPaymentInfo(purchase, productDetails,false)
            } else {
                //尝试再次上传后，还是上传失败，结束本次订单加载
                Logger.i(TAG, "Upload order failed.")
                listener?.onError("Upload order error: $errMsg")
            }
        }
    }

    /**
     * 重启订单缓存的重新加载，方法调用会重新校验本地保存的 API Token。
     */
    fun resumePendingOrders() {
        synchronized(orderList) {
            if (orderList.isNotEmpty()) {
                // Only the first record's token is used; if it is null or empty, nothing connects,
                // even when later records hold tokens.
                if (!orderList[0].apiToken.isNullOrEmpty()) {
                    apiToken = orderList[0].apiToken
                    ApiHolder.setToken(orderList[0].apiToken!!)
                    // Runs while holding the orderList lock, but the connection completes
                    // asynchronously, so the callbacks run after the lock is released.
                    connectBillingClient(true)
                }
            }
        }
    }

    /**
     * 释放 google play 服务
     */
    fun disconnectBilling() {
        // Nulling the field makes the next connectBillingClient build a new client instead of
        // reusing an ended one.
        billingClient?.endConnection()
        billingClient = null
    }

    /**
     * 后台上传订单。
     *
     * @param purchase 订单信息。
     * @param productDetails 商品详情。
     */
    private fun uploadInBackground(purchase: Purchase, productDetails: ProductDetails) {
        // The single pool keeps the blocking uploads off the main thread and runs them one after
        // another.
        ThreadManager.getSinglePool().execute {
            uploadPaymentInfo(purchase, productDetails, true)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Only logs; purchases reach the upload only through the query in
        // queryUnConsumedPurchases.
        Logger.e(TAG, "onPurchasesUpdated: $billingResult")
    }

    fun saveOrderAsync(orderData: UploadOrderData) {
        ThreadManager.getSinglePool().execute {
            synchronized(orderList) {
                // contains relies on UploadOrderData equality, so an equal record is not added
                // twice; each addition rewrites the whole file.
                if (!orderList.contains(orderData)) {
                    orderList.add(orderData)
                    //保存到本地文件
                    val success = SerializeUtil.saveList(context, orderList, orderFileName)
                    Logger.i(TAG, "Save unUpload order: ${if (success) "success" else "fail"}, order data: $orderData")
                }
            }
        }
    }
}
