/*
 * Holds two required integer fields, status and is_buy, with no defaults.
 */
package com.pelnemex.payment.bean

data class ExperienceProductStatus (
    val status: Int,
    val is_buy: Int
)
