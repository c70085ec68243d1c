/*
 * Queries the product list for the given language and, on a non-null result, serializes it to a
 * local cache file before returning it.
 */
package com.pelnemex.payment.product

import com.pelnemex.common.logger.Logger
import com.pelnemex.common.storage.SerializeUtil
import com.pelnemex.payment.api.PaymentApi
import com.pelnemex.payment.bean.ProductInfo
import holder.AppHolder

/**
 * 查询商品列表
 */
class AsyncProductLoader(private val language: String) : () -> ProductInfo? {
    override fun invoke(): ProductInfo? = PaymentApi().queryProductList(language)?.run {
        SerializeUtil.saveObject(AppHolder.getContext(), this, "goods.cache")
            .also { Logger.d("ProductManager", "Cache products result: $it") }
        // Returns the fetched object itself, not the save result.
        this
    }
}
