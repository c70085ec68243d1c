/*
 * Pairs a transaction with its user info; either may be null.
 */
package com.pelnemex.payment.bean

data class OrderBean(
    val transaction: Transaction? = null,
    val user_info: UserInfo? = null
)
