/*
 * Transaction with optional discount and payment URL, which defaults to empty.
 */
package com.pelnemex.payment.bean

data class TransactionBean(
    val transaction: Transaction? = null,
    val discount: Discount? = null,
    val pay_url: String? = "",
)
