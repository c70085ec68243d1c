package com.pelnemex.payment.product

import com.pelnemex.common.logger.Logger
import com.pelnemex.common.storage.SerializeUtil
import com.pelnemex.payment.bean.ProductInfo
import holder.AppHolder

/**
 * 获取商品数据缓存
 */
val CachedProductReader: () -> ProductInfo? = {
    val cached = SerializeUtil.readObject(AppHolder.getContext(), "goods.cache") as ProductInfo?
    Logger.d("ProductManager", "read cached products: $cached")
    cached
}
