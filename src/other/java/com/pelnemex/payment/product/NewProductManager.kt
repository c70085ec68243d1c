/*
 * Holds four product-item lists (personal, commercial and two extension groups), filled from the
 * serialized product cache when an instance is built; the companion keeps one lazily created
 * instance.
 */
package com.pelnemex.payment.product

import com.pelnemex.common.storage.SerializeUtil
import com.pelnemex.payment.bean.ProductItem
import com.pelnemex.payment.bean.Products
import holder.AppHolder
import java.util.Observable

/**
 * 产品信息管理者
 *
 */
class NewProductManager : Observable() {
    private val extend1Products: MutableList<ProductItem> = ArrayList()
    private val extend2Products: MutableList<ProductItem> = ArrayList()

    private val personalProducts: MutableList<ProductItem> = ArrayList()
    private val commercialProducts: MutableList<ProductItem> = ArrayList()

    companion object {
        // SYNCHRONIZED mode makes concurrent first accesses create only one instance.
        private val instance: NewProductManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            NewProductManager()
        }
    }

    init {
        // A null read leaves all four lists empty, since applyProducts returns early.
        applyProducts(SerializeUtil.readObject(AppHolder.getContext(), "product.cache") as Products?)
    }

    /** 清空商品列表数据 **/
    private fun clearLists() {
        personalProducts.clear()
        commercialProducts.clear()
        extend1Products.clear()
        extend2Products.clear()
    }

    /** 应用新商品数据 **/
    private fun applyProducts(products: Products?) {
        products ?: return
        val personalList = products.personal
        val businessList = products.commercial
        val ex1List = products.extend_1
        val ex2List = products.extend_2
        // Clearing only after a non-null Products arrives means old data is replaced, never
        // merged; a null sublist leaves its list empty.
        clearLists()
        personalList?.let { personalProducts.addAll(it) }
        businessList?.let { commercialProducts.addAll(it) }
        ex1List?.let { extend1Products.addAll(it) }
        ex2List?.let { extend2Products.addAll(it) }
    }
}
