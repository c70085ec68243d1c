/*
 * Lists the payment channels, each with its lowercase method string.
 */
package com.pelnemex.payment.api.callback

enum class PayMethod(val method: String) {
    ALIPAY("alipay"), WECHAT("wechat"), GOOGLEPAY("googlepay"),PAYPAL("paypal")
}
