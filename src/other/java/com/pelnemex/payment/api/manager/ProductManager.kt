/*
 * Keeps the current product catalogue in memory, split into four goods lists, and posts each new
 * catalogue to LiveData. processProducts is the single path for loading: it runs a loader block on
 * Dispatchers.IO, then applies and publishes any non-null result in the main-thread scope. When
 * the object is first accessed, its init loads the catalogue saved under "product.cache" through
 * that same path.
 */
package com.pelnemex.payment.api.manager

import androidx.lifecycle.MutableLiveData
import app.AppContextHolder
import com.pelnemex.common.logger.Logger
import com.pelnemex.common.storage.SerializeUtil
import com.pelnemex.payment.bean.GoodsData
import com.pelnemex.payment.bean.ProductBean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.plus

object ProductManager {

    /**
     * MainScope uses Dispatchers.Main, so the onEach work that fills the goods lists runs on the
     * main thread.
     */
    private val scope = MainScope() + CoroutineName("ProductManager")

    private var currentProduct: ProductBean? = null

    private val personalGoods: MutableList<GoodsData> = arrayListOf()
    private val commercialGoods: MutableList<GoodsData> = arrayListOf()
    private val extend1Goods: MutableList<GoodsData> = arrayListOf()
    private val extend2Goods: MutableList<GoodsData> = arrayListOf()

    private val productLiveData: MutableLiveData<ProductBean> = MutableLiveData()

    init {
        val context = AppContextHolder.getContext()
        processProducts("initProducts") {
            // A failed read, or a cached object of another type, throws inside the flow and is
            // logged by catch, while a null read emits nothing.
            SerializeUtil.readObject(context, "product.cache") as ProductBean?
        }
    }

    private fun processProducts(
        log: String,
        block: () -> ProductBean?
    ) {
        // catch comes after flowOn, so it also catches errors the block throws on the IO thread.
        // Each call starts its own coroutine, so whichever load finishes last sets the lists.
        flow {
            block.invoke()?.let { emit(it) }
        }.flowOn(Dispatchers.IO)
            .catch { e ->
                Logger.e("ProductManager", "$log get products error: ${e.message}")
            }
            .onEach {
                applyGoods(it)
                publish(it)
            }
            .launchIn(scope)
    }

    private fun applyGoods(product: ProductBean) {
        // currentProduct is replaced even when product.goods is null, and in that case all four
        // lists keep their contents.
        currentProduct = product
        // A null group keeps its previous list, while an empty list clears product.
        product.goods?.let { goods ->
            goods.personal?.let { list ->
                this@ProductManager.personalGoods.clear()
                this@ProductManager.personalGoods.addAll(list)
            }
            goods.commercial?.let { list ->
                this@ProductManager.commercialGoods.clear()
                this@ProductManager.commercialGoods.addAll(list)
            }
            goods.extend1?.let { list ->
                this@ProductManager.extend1Goods.clear()
                this@ProductManager.extend1Goods.addAll(list)
            }
            goods.extend2?.let { list ->
                this@ProductManager.extend2Goods.clear()
                this@ProductManager.extend2Goods.addAll(list)
            }
        }
    }

    private fun publish(result: ProductBean) {
        // postValue hands the value to the main thread, and if several are posted before dispatch,
        // observers see only the last.
        productLiveData.postValue(result)
    }

}
