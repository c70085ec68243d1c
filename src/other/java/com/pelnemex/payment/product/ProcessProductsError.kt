/*
 * Logs a failed product fetch with the caller's prefix and the exception message; nothing is
 * emitted or rethrown.
 */
package com.pelnemex.payment.product

import com.pelnemex.common.logger.Logger
import com.pelnemex.payment.bean.ProductInfo
import kotlinx.coroutines.flow.FlowCollector

/**
 * 获取商品错误
 */
internal suspend inline fun FlowCollector<ProductInfo>.processProductsError(
    e: Throwable,
    log: String
) {
    Logger.e("ProductManager", "$log get products error: ${e.message}")
}
