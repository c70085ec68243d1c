/*
 * Builds the JSON strings sent to the server for Google Play purchases and checks that a purchase
 * belongs to the expected product and account. buildPurchaseJson merges several kinds of data into
 * one object: product details, purchase fields, environment, app, device and language info,
 * tracking ids and caller extras. The two match checks parse the purchase's raw JSON. Every method
 * catches its own exceptions, so callers get a string or a boolean back rather than a throw.
 */
package payment.util

import app.context.AppContextHolder
import app.params.RequestParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.pelnemex.common.DeviceUtil
import com.pelnemex.common.LocalEnvUtil
import com.pelnemex.common.logger.Logger
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Google Play 特有的工具方法。
 */
object GooglePayUtil {

    @JvmStatic
    fun buildProfileJson(): String {
        // If reading the environment throws, the object stays empty and "{}" is returned.
        val profileJson = JsonObject()
        try {
            profileJson.addProperty("env", PaymentEnvUtil.getPaymentEnvironment())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return profileJson.toString()
    }

    @JvmStatic
    fun isPurchaseMatchingDetails(productDetails: ProductDetails?, purchase: Purchase): Boolean {
        // Returns false only when the expected id and the purchase's productId are both read and
        // differ. A null productDetails, a null id, a missing field or a parse error all count as
        // a match.
        try {
            val expectedProductId = productDetails?.productId
            if (expectedProductId != null) {
                val orderProductId = JsonParser.parseString(purchase.originalJson).asJsonObject.get("productId").asString
                return expectedProductId == orderProductId
            }
        } catch (e: Exception) {
            //ignore
        }
        return true
    }

    @JvmStatic
    fun isOrderTokenMatching(expectedAccountId: String?, orderTokenJson: String?): Boolean {
        try {
            if (expectedAccountId != null && orderTokenJson != null) {
                val orderAccountId = JsonParser.parseString(orderTokenJson).asJsonObject.get("obfuscated_account_id").asString
                val accountId = orderAccountId.split(",")[1]
                val localAccountId = expectedAccountId.split(",")[1]
                return accountId == localAccountId
            }
        } catch (e: Exception) {
            //ignore
        }
        return true
    }

    @JvmStatic
    fun buildPurchaseJson(productDetails: ProductDetails?, purchase: Purchase, extParams: Map<String, String>?): String {
        // Fields are added one by one inside a single try. If a step throws, the error is logged
        // and the fields added before it are still returned.
        val purchaseJson = JsonObject()
        try {
            //product_detail
            purchaseJson.addProperty("description", productDetails?.description)
            purchaseJson.addProperty("name", productDetails?.name)
            purchaseJson.addProperty("product_id", AppContextHolder.getInstance().getProductId())
            purchaseJson.addProperty("goods_id", productDetails?.productId)
            purchaseJson.addProperty("goods_type", productDetails?.productType)
            // In-app products take their price from the one-time offer. Anything else, including a
            // null productDetails, goes through the subscription phase scan.
            if (BillingClient.ProductType.INAPP == productDetails?.productType) {
                val offerDetails = productDetails.oneTimePurchaseOfferDetails
                offerDetails?.let {
                    purchaseJson.addProperty("price_micros", it.priceAmountMicros)
                    purchaseJson.addProperty("price_currency", it.priceCurrencyCode)
                }
            } else {
                var pricingPhase: ProductDetails.PricingPhase? = null
                var freeTrialPricingPhase: ProductDetails.PricingPhase? = null
                var introductoryPricingPhase: ProductDetails.PricingPhase? = null
                productDetails?.subscriptionOfferDetails?.forEach { offer ->
                    val pricingPhases = offer.pricingPhases
                    val pricingPhaseList = pricingPhases.pricingPhaseList
                    // Within each recurrence mode the last phase seen across all offers wins,
                    // since every offer is scanned and later ones overwrite earlier ones.
                    for (phase in pricingPhaseList) {
                        if (phase.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
                            pricingPhase = phase
                        } else if (phase.recurrenceMode == ProductDetails.RecurrenceMode.FINITE_RECURRING) {
                            freeTrialPricingPhase = phase
                        } else if (phase.recurrenceMode == ProductDetails.RecurrenceMode.NON_RECURRING) {
                            introductoryPricingPhase = phase
                        }
                    }
                }

                // The preference order is infinite, then finite, then non-recurring; when no phase
                // is found, no price fields are written.
                if (pricingPhase == null) {
                    if (freeTrialPricingPhase != null) {
                        pricingPhase = freeTrialPricingPhase
                    } else if (introductoryPricingPhase != null) {
                        pricingPhase = introductoryPricingPhase
                    }
                }
                pricingPhase?.let {
                    purchaseJson.addProperty("price_micros", it.priceAmountMicros)
                    purchaseJson.addProperty("price_currency", it.priceCurrencyCode)
                }
            }

            //purchase
            if (purchase.accountIdentifiers != null) {
                purchaseJson.addProperty("obfuscated_account_id", purchase.accountIdentifiers?.obfuscatedAccountId)
                try {
                    val obfuscatedProfileId = purchase.accountIdentifiers?.obfuscatedProfileId
                    // The profile id is embedded as a nested object when it parses as a JSON
                    // object, and falls back to the plain string otherwise.
                    purchaseJson.add("obfuscated_profile_id", JsonParser.parseString(obfuscatedProfileId).asJsonObject)
                } catch (e: Exception) {
                    purchaseJson.addProperty("obfuscated_profile_id", purchase.accountIdentifiers?.obfuscatedProfileId)
                }
            }

            purchaseJson.addProperty("order_id", purchase.orderId)
            purchaseJson.addProperty("purchase_time", purchase.purchaseTime)
            purchaseJson.addProperty("purchase_state", purchase.purchaseState)
            purchaseJson.addProperty("purchase_token", purchase.purchaseToken)
            purchaseJson.addProperty("quantity", purchase.quantity)
            purchaseJson.addProperty("acknowledged", purchase.isAcknowledged)
            purchaseJson.addProperty("package_name", purchase.packageName)

            //other info
            purchaseJson.addProperty("env", PaymentEnvUtil.getPaymentEnvironment())
            purchaseJson.addProperty("apptype", AppContextHolder.getInstance().getAppType())

            val attributionId = AppContextHolder.getInstance().getAttributionId()
            val deviceId = DeviceUtil.getNewDeviceId(AppContextHolder.getContext())
            var language = LocalEnvUtil.getLanguage()
            if (language.isEmpty()) {
                language = "en"
            }

            //tracks
            val tracks = mutableMapOf<String, String>()
            tracks["device_hash"] = deviceId
            tracks["attribution_id"] = attributionId

            purchaseJson.addProperty("language", language)
            RequestParams.run {
                // Tracking ids go in as a nested track_info value built by RequestParams.toJson.
                // The same object is then handed to fillJson together with extParams.
                purchaseJson.add("track_info", toJson(tracks))
                fillJson(purchaseJson, extParams)
            }
        } catch (e: Exception) {
            Logger.e("GooglePayUtil", "Build json error: ${e.message}, purchaseJson = $purchase, productDetailJson = $productDetails")
        }
        return purchaseJson.toString()
    }
}
