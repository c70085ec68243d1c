package com.pelnemex.payment.bean

/**
 * The map PayTask.payV2 returns: resultStatus "9000" paid, "6001" canceled, others failed; result
 * is the SDK's detail text.
 */
class AliPayResult(payResult: Map<String, String>?) {
    val resultStatus: String = payResult?.get("resultStatus") ?: ""
    val result: String? = payResult?.get("result")
}
