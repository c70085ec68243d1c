/*
 * Carries a tab's name and sales count, filled from JSON through the serialized names and passed
 * between Android components as a Parcel; writeToParcel and Creator must keep the same field
 * order, string then int.
 */
package com.pelnemex.payment.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class GoodsTab(
    @SerializedName("name")
    val name: String? = "",
    @SerializedName("sales")
    val sales: Int = 0
):Serializable ,Parcelable{

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(sales)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<GoodsTab> {
        override fun createFromParcel(parcel: Parcel): GoodsTab {
            // Reads back in the write order, and a null written for name comes back as null.
            return GoodsTab(
                parcel.readString(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<GoodsTab?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GoodsTab> = Creator()
    }
}
