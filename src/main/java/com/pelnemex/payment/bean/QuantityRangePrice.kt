/*
 * Describes a price for a quantity band, with bounds max and min, a price string and a display
 * text, taken from JSON and passed through Parcels.
 */
package com.pelnemex.payment.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class QuantityRangePrice(
    @SerializedName("max")
    val max: Int = 0,
    @SerializedName("min")
    val min: Int = 0,
    @SerializedName("price")
    val price: String? = "",
    @SerializedName("price_text")
    val priceText: String? = ""
):Serializable,Parcelable{

    /**
     * The write order is max, min, price, priceText, and createFromParcel reads in exactly this
     * order; swapping only the two int writes would turn max 10, min 1 into max 1, min 10.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(max)
        parcel.writeInt(min)
        parcel.writeString(price)
        parcel.writeString(priceText)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<QuantityRangePrice> {
        override fun createFromParcel(parcel: Parcel): QuantityRangePrice {
            return QuantityRangePrice(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<QuantityRangePrice?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QuantityRangePrice> = Creator()
    }
}
