/*
 * Runs the loader block and emits its result into the flow, skipping null results.
 */
package com.pelnemex.payment.product

import com.pelnemex.payment.bean.ProductInfo
import kotlinx.coroutines.flow.FlowCollector

/**
 * 查询商品列表
 */
internal suspend inline fun FlowCollector<ProductInfo>.processProductsBlock(
    block: () -> ProductInfo?
) {
    block.invoke()?.let { emit(it) }
}
