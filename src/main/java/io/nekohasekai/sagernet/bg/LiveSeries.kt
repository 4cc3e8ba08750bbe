/*
 * A ring buffer of timed points for the live graphs: each point holds `fields` floats. Once
 * `capacity` points are stored, a push overwrites the oldest; index 0 is always the oldest kept.
 */
package io.nekohasekai.sagernet.bg

class LiveSeries(private val capacity: Int, private val fields: Int) {

    private val times = LongArray(capacity)
    private val values = FloatArray(capacity * fields)
    private var head = 0

    var size = 0
        private set

    private fun slot(index: Int) = (head - size + index + capacity) % capacity

    fun push(t: Long, point: FloatArray) {
        times[head] = t
        point.copyInto(values, head * fields, 0, fields)
        head = (head + 1) % capacity
        if (size < capacity) size++
    }

    /** Time of the newest point, 0 when empty. */
    val latestTime: Long get() = if (size == 0) 0L else time(size - 1)

    /** Pushes the point stored at [offset] of a flat array of points. */
    fun push(t: Long, values: FloatArray, offset: Int) {
        times[head] = t
        values.copyInto(this.values, head * fields, offset, offset + fields)
        head = (head + 1) % capacity
        if (size < capacity) size++
    }

    fun clear() {
        head = 0
        size = 0
    }

    fun time(index: Int): Long = times[slot(index)]

    fun value(field: Int, index: Int): Float = values[slot(index) * fields + field]
}
