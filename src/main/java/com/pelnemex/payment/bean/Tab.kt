/*
 * Groups up to four optional GoodsTab entries under the JSON keys personal, commercial, extend_1
 * and extend_2, and flattens them into a Parcel. Each slot is written as an int marker, followed
 * by that GoodsTab's own fields only when the marker is 1. Creator consumes the markers in the
 * same slot order.
 */
package com.pelnemex.payment.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class Tab(
    @SerializedName("personal")
    val personal: GoodsTab? = null,
    @SerializedName("commercial")
    val commercial: GoodsTab? = null,
    @SerializedName("extend_1")
    val extend1: GoodsTab? = null,
    @SerializedName("extend_2")
    val extend2: GoodsTab? = null
): Serializable,Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A 0 marker alone stands for null, so the reader must skip GoodsTab parsing here;
        // otherwise it would take the next slot's marker as a name.
        if(personal == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            personal.writeToParcel(parcel, flags)
        }
        if(commercial == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            commercial.writeToParcel(parcel, flags)
        }
        if(extend1 == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            extend1.writeToParcel(parcel, flags)
        }
        if(extend2 == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            extend2.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<Tab> {
        override fun createFromParcel(parcel: Parcel): Tab {
            // Kotlin evaluates these arguments left to right, so each marker is read just before
            // its own slot's fields; the last test is written inverted but behaves the same.
            return Tab(
                    if(parcel.readInt() == 0) null else GoodsTab.CREATOR.createFromParcel(parcel),
                    if(parcel.readInt() == 0) null else GoodsTab.CREATOR.createFromParcel(parcel),
                    if(parcel.readInt() == 0) null else GoodsTab.CREATOR.createFromParcel(parcel),
                    if(parcel.readInt() != 0) GoodsTab.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<Tab?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Tab> = Creator()
    }
}
