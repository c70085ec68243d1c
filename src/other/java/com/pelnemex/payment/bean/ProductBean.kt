/*
 * Bundles a Goods, a Tab and a list of provider type ints from JSON, and writes them to a Parcel,
 * each preceded by a 0 or 1 null marker. Goods and Tab delegate to their own writeToParcel and
 * CREATOR, so their formats must stay in step with this one.
 */
package com.pelnemex.payment.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class ProductBean(
    @SerializedName("goods")
    val goods: Goods? = Goods(),
    @SerializedName("tab")
    val tab: Tab? = null,
    @SerializedName("provider_types")
    val providerTypes:List<Int>? = null
):Serializable,Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if(goods == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            goods.writeToParcel(parcel, flags)
        }
        if(tab == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            tab.writeToParcel(parcel, flags)
        }
        // The list is written as marker, size, then each value; for example, [2, 5] becomes 1, 2,
        // 2, 5, and an empty list becomes 1, 0 rather than null.
        if(providerTypes == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(providerTypes.size)
            providerTypes.forEach {
                parcel.writeInt(it)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<ProductBean> {
        override fun createFromParcel(parcel: Parcel): ProductBean {
            return ProductBean(
                    if(parcel.readInt() == 0) null else Goods.CREATOR.createFromParcel(parcel),
                    if(parcel.readInt() == 0) null else Tab.CREATOR.createFromParcel(parcel),
                    if(parcel.readInt() == 0) null else mutableListOf<Int>().apply {
                        // The size is read first and decides how many ints follow, giving back a
                        // mutable list; an empty list stays empty, not null.
                        repeat(parcel.readInt())
                        {
                            add(parcel.readInt())
                        }
                    }
            )
        }

        override fun newArray(size: Int): Array<ProductBean?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProductBean> = Creator()
    }
}
