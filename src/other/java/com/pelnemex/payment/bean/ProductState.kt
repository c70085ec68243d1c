package com.pelnemex.payment.bean

import androidx.annotation.Keep
import w9.c_2

/**
 * Unlike the other beans, this is neither Parcelable nor Serializable.
 */
@Keep
data class ProductState(@c_2("is_buy") val isBuy:Boolean)
