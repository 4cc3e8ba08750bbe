/*
 * Parcelable record of transmit and receive counters keyed by id, passed across Binder as three
 * Longs in the fixed order id, tx, rx.
 */
package io.nekohasekai.sagernet.aidl

import android.os.Parcel
import android.os.Parcelable

data class TrafficData(
    var id: Long = 0L,
    var tx: Long = 0L,
    var rx: Long = 0L,
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(tx)
        parcel.writeLong(rx)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TrafficData> {
            // Positional arguments depend on that same id, tx, rx order, and a reordered write
            // would silently swap the counters.
            override fun createFromParcel(parcel: Parcel) = TrafficData(
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
            )

            override fun newArray(size: Int): Array<TrafficData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
