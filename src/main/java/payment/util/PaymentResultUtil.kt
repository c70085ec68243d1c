/*
 * Turns platform payment results into one JSON shape with code, message and error keys. The Google
 * Play, WeChat and AliPay adapters each pick that platform's code and text. They route through
 * buildErrorJsonWithCode, which turns the code into a string for buildErrorJson.
 */
package payment.util

import com.android.billingclient.api.BillingResult
import com.pelnemex.payment.bean.AliPayResult
import org.json.JSONObject

/**
 * 支付结果 JSON 转换工具。
 * 统一处理 GPlay、WeChat、AliPay 等平台的支付结果格式化。
 */
object PaymentResultUtil {

    // ---- Google Play ----

    @JvmStatic
    fun billingResultToJson(error: String?, billingResult: BillingResult): String {
        return buildErrorJsonWithCode(error, billingResult.responseCode, billingResult.debugMessage)
    }

    // ---- WeChat ----

    @JvmStatic
    fun wxResponseToJson(error: String?, resp: com.tencent.mm.opensdk.modelbase.BaseResp): String {
        return buildErrorJsonWithCode(error, resp.errCode, resp.errStr)
    }

    // ---- AliPay ----

    @JvmStatic
    fun aliPayResultToJson(error: String?, aliPayResult: AliPayResult): String {
        var code = 0
        // A resultStatus that is not an integer, such as an empty string, becomes code 0.
        try {
            code = aliPayResult.resultStatus.toInt()
        } catch (_: Exception) {
        }
        return buildErrorJsonWithCode(error, code, aliPayResult.result)
    }

    // ---- 通用构建 ----

    @JvmStatic
    fun buildErrorJson(error: String?, code: String?, message: String?): String {
        val json = JSONObject()
        try {
            // org.json drops a key whose value is null, so a null code, message or error is left
            // out of the output.
            json.put("code", code)
            json.put("message", message)
            json.put("error", error)
        } catch (_: Exception) {
        }
        return json.toString()
    }

    @JvmStatic
    fun buildErrorJsonWithCode(error: String?, code: Int, message: String?): String {
        return buildErrorJson(error, code.toString(), message)
    }
}
