package com.pelnemex.payment.bean

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import java.io.Serializable

/**
 * 商品列表
 */
@Parcelize
data class ProductInfo(
    @SerializedName(value = "goods")
    val goods: Goods? = Goods(),
    @SerializedName(value = "provider_types")
    val providerTypes: List<Int>? = null
) : Serializable, Parcelable
