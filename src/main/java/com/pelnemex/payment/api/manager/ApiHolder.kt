/*
 * Holds one shared instance each of the transactions, transactions-query and providers API
 * clients, and pushes a single token to all three through a chainable setToken.
 */
package com.pelnemex.payment.api.manager

import com.pelnemex.payment.api.remote.ProvidersApi
import com.pelnemex.payment.api.remote.TransactionsApi
import com.pelnemex.payment.api.remote.TransactionsQueryApi

object ApiHolder {
    val transactionsApi = TransactionsApi()
    val transactionsQueryApi = TransactionsQueryApi()
    val providersApi = ProvidersApi()

    fun setToken(token: String): ApiHolder {
        transactionsApi.setToken(token)
        transactionsQueryApi.setToken(token)
        providersApi.setToken(token)
        return this
    }
}
