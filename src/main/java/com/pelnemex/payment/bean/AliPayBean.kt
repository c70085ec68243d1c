/*
 * Mutable holder pairing an Alipay payment string with its order id.
 */
package com.pelnemex.payment.bean

data class AliPayBean(
    /**
     * 支付信息，调用支付函数的时候，传入即可
     */
    var dataInfo: String? = null,

    /**
     * 交易订单id
     */
    var transaction_id: String? = ""
)
