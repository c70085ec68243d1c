/*
 * Serializable product set tagged with language, region and integer platform codes; all fields
 * nullable with defaults.
 */
package com.pelnemex.payment.bean

import java.io.Serializable

data class ProductData(
    val language: String? = "",
    val platforms: List<Int>? = null,
    val products: Products? = null,
    val region: String? = "",
) : Serializable{
    companion object {
        private const val serialVersionUID: Long = 1
    }
}
