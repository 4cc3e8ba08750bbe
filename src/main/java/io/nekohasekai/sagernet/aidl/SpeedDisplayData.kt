/*
 * Parcelable speed sample for display: proxy and direct rates plus the session totals, passed
 * across Binder as six Longs in constructor order.
 */
package io.nekohasekai.sagernet.aidl

import android.os.Parcel
import android.os.Parcelable

data class SpeedDisplayData(
    var txRateProxy: Long = 0L,
    var rxRateProxy: Long = 0L,
    var txRateDirect: Long = 0L,
    var rxRateDirect: Long = 0L,
    var txTotal: Long = 0L,
    var rxTotal: Long = 0L,
) : Parcelable {

    /** A traffic-loop sample: proxy and direct rates, then the session totals. */
    constructor(
        txRate: Long,
        rxRate: Long,
        directTxRate: Long,
        directRxRate: Long,
        txTotal: Long,
        rxTotal: Long,
        @Suppress("UNUSED_PARAMETER") marker: Unit = Unit,
    ) : this(txRate, rxRate, directTxRate, directRxRate, txTotal, rxTotal)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(txRateProxy)
        parcel.writeLong(rxRateProxy)
        parcel.writeLong(txRateDirect)
        parcel.writeLong(rxRateDirect)
        parcel.writeLong(txTotal)
        parcel.writeLong(rxTotal)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SpeedDisplayData> {
            override fun createFromParcel(parcel: Parcel) = SpeedDisplayData(
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong(),
            )

            override fun newArray(size: Int): Array<SpeedDisplayData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
