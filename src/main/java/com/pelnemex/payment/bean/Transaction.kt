package com.pelnemex.payment.bean

/**
 * An order as the server keeps it: status 1 means paid, any other value not (yet) paid.
 */
data class Transaction(
    val transaction_id: String? = null,
    val status: Int = 0
)
