/*
 * Builds the order request body. The top level holds string fields for goods, quantity, provider,
 * referer, environment, and apptype and coupon when present. A nested "track_info" object is
 * always added, and an "extends" object is added when extras has entries. All parts are converted
 * through RequestParams.toJson.
 */
package app.params

import com.pelnemex.common.DeviceUtil
import com.pelnemex.common.LocalEnvUtil
import com.google.gson.JsonObject
import app.context.AppContextHolder
import payment.util.PaymentEnvUtil

/**
 * 订单相关请求参数构建工具。
 */
object OrderRequestBuilder {

    fun buildOrderJson(
        goodsId: String,
        quantity: Int,
        providerType: Int,
        coupon: String?,
        extras: Map<String, String>?
    ): JsonObject {
        val appType = AppContextHolder.getInstance().getAppType()
        val attributionId = AppContextHolder.getInstance().getAttributionId()
        val versionName = DeviceUtil.getVersionName(AppContextHolder.getContext()) ?: "0.0.0"
        // If appType is null, the referer still contains apptype=null, because Kotlin string
        // templates render null as "null".
        val referer = "http://android.native/inline?apptype=$appType&v=$versionName&lang=${LocalEnvUtil.getLanguage()}"

        val params = mutableMapOf<String, String>()
        params["goods_id"] = goodsId
        // Quantities that are not positive are sent as "1". For example, 0 or -3 becomes "1",
        // while 2 stays "2".
        params["quantity"] = if (quantity > 0) quantity.toString() else "1"
        params["provider_type"] = providerType.toString()
        params["referer"] = referer
        if (appType != null) {
            params["apptype"] = appType
        }
        params["env"] = PaymentEnvUtil.getPaymentEnvironment()
        if (!coupon.isNullOrEmpty()) {
            params["coupon"] = coupon
        }

        val trackInfo = mutableMapOf<String, String>()
        if (appType != null) trackInfo["apptype"] = appType
        if (attributionId != null) trackInfo["attribution_id"] = attributionId

        val json = RequestParams.toJson(params)
        // track_info is always present. It is an empty object when both appType and attributionId
        // are null.
        json.add("track_info", RequestParams.toJson(trackInfo))
        if (!extras.isNullOrEmpty()) {
            json.add("extends", RequestParams.toJson(extras))
        }
        return json
    }
}
