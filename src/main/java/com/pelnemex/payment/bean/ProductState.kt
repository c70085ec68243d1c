/*
 * Holds one flag, read from the JSON key is_buy.
 */
package com.pelnemex.payment.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ProductState(@SerializedName("is_buy") val isBuy:Boolean)
