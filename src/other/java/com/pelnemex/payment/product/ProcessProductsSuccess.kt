/*
 * Stores the fetched product info in ProductManager, then posts it wrapped in a ProductEvent.
 */
package com.pelnemex.payment.product

import com.pelnemex.payment.bean.ProductInfo
import event.ProductEvent

/**
 * 应用并缓存商品数据
 */
internal suspend inline fun processProductsSuccess(productsInfo: ProductInfo, log: String) {
    ProductManager.cacheProductInfo(productsInfo)
    ProductManager.postProductInfo(ProductEvent(productsInfo))
}
