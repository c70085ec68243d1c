/*
 * Fetches the product list for one language, writes it under the same "product.cache" key that
 * ProductManager reads at startup, and returns the fetched value. As a () -> ProductBean? it
 * matches the block type that ProductManager.processProducts takes.
 */
package com.pelnemex.payment.api.manager

import app.AppContextHolder
import com.pelnemex.common.logger.Logger
import com.pelnemex.common.storage.SerializeUtil
import com.pelnemex.payment.bean.ProductBean

internal class AsyncLoadProducts(
    private val language: String,
) : () -> ProductBean? {
    override fun invoke(): ProductBean? {
        // The fetch and the save both run on the calling thread, and processProducts runs its
        // block on Dispatchers.IO.
        val result = ApiHolder.productsApi.fetchProduct(language)

        val saveResult = SerializeUtil.saveObject(
            AppContextHolder.getContext(),
            result,
            "product.cache"
        )
        Logger.d("ProductManager", "cache products result: $saveResult")
        return result
    }

}
