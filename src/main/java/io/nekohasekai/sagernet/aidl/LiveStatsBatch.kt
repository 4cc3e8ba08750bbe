/*
 * Carries one batch of live statistics across a Binder boundary as a Parcelable: two Long headers,
 * sample times with float values, and marker times, kinds and texts. CREATOR rebuilds a batch by
 * reading the fields in exactly the order writeToParcel writes them.
 */
package io.nekohasekai.sagernet.aidl

import android.os.Parcel
import android.os.Parcelable

class LiveStatsBatch(
    val session: Long = 0L,
    val serial: Long = 0L,
    val times: LongArray = LongArray(0),
    val values: FloatArray = FloatArray(0),
    val markerTimes: LongArray = LongArray(0),
    val markerKinds: IntArray = IntArray(0),
    val markerTexts: List<String> = emptyList(),
) : Parcelable {

    override fun describeContents(): Int = 0

    companion object {
        /**
         * Equals the count of the index constants PROXY_DOWN through CONNECTIONS, which run from 0
         * to 6.
         */
        const val FIELDS = 7

        const val PROXY_DOWN = 0
        const val PROXY_UP = 1
        const val DIRECT_DOWN = 2
        const val DIRECT_UP = 3
        const val CPU = 4
        const val MEMORY = 5
        const val CONNECTIONS = 6

        /**
         * Marker kind codes, though nothing here limits markerKinds to these three values or ties
         * its length to markerTimes or markerTexts.
         */
        const val MARKER_STARTED = 0
        const val MARKER_SWITCHED = 1
        const val MARKER_STOPPED = 2

        @JvmField
        val CREATOR = object : Parcelable.Creator<LiveStatsBatch> {
            // Reads must mirror writeToParcel's order exactly, because swapping two reads of the
            // same type would misassign fields rather than fail. Each !! throws if an array
            // arrives as null.
            override fun createFromParcel(source: Parcel): LiveStatsBatch = LiveStatsBatch(
                source.readLong(),
                source.readLong(),
                source.createLongArray()!!,
                source.createFloatArray()!!,
                source.createLongArray()!!,
                source.createIntArray()!!,
                source.createStringArrayList()!!,
            )

            override fun newArray(size: Int): Array<LiveStatsBatch?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(session)
        dest.writeLong(serial)
        dest.writeLongArray(times)
        dest.writeFloatArray(values)
        dest.writeLongArray(markerTimes)
        dest.writeIntArray(markerKinds)
        // This write order is the parcel layout, so any new field must be added at the same
        // position here and in createFromParcel.
        dest.writeStringList(markerTexts)
    }
}
