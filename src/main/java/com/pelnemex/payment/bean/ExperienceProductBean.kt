/*
 * Wraps an optional ExperienceProductStatus with a message and an integer status code.
 */
package com.pelnemex.payment.bean

data class ExperienceProductBean(
    val data: ExperienceProductStatus? = null,
    val message: String? = "",
    val status: Int = 0
)
