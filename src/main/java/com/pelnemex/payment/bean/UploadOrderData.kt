package com.pelnemex.payment.bean

import java.io.Serializable

/**
 * A Google Play purchase whose upload failed, kept so GooglePayOrderManager can upload it later.
 */
data class UploadOrderData(
    val apiToken: String?,
    val userId: String?,
    val purchaseToken: String?,
    val orderId: String?,
    val orderJson: String?
) : Serializable
