/*
 * Parcelable list of per-profile traffic counters, sent to callbacks in one Binder call.
 */
package io.nekohasekai.sagernet.aidl

import android.os.Parcel
import android.os.Parcelable

data class TrafficDataBatch(
    val items: ArrayList<TrafficData> = ArrayList(),
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeTypedList writes the count and then each TrafficData in order. createFromParcel
        // reads them back with TrafficData.CREATOR.
        parcel.writeTypedList(items)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TrafficDataBatch> {
            override fun createFromParcel(parcel: Parcel) =
                TrafficDataBatch(parcel.createTypedArrayList(TrafficData.CREATOR) ?: ArrayList())

            override fun newArray(size: Int): Array<TrafficDataBatch?> {
                return arrayOfNulls(size)
            }
        }
    }
}
