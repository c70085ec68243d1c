/*
 * Serializable product record with a product_id string and integer subscribe, experience and
 * provider-type fields, all defaulted.
 */
package com.pelnemex.payment.bean

import java.io.Serializable

data class ProductId(
    val is_subscribe: Int = 0,
    val is_experience: Int = 0,
    val product_id: String? = "",
    val provider_type: Int = 0
) : Serializable {
    companion object {
        private const val serialVersionUID: Long = 1
    }
}
