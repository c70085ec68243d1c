/*
 * Holds WeChat Pay signing parameters; only the order id can be reassigned.
 */
package com.pelnemex.payment.bean

data class WechatPayBean(
    val app_id: String? = null,
    val timestamp: String? = null,
    val nonce_str: String? = null,
    val `package`: String? = null,
    val sign: String? = null,
    val sign_type: String? = null,
    val partner_id: String? = null,
    val prepay_id: String? = null,
    /**
     * 交易订单id
     */
    var transaction_id: String? = ""
)
