/*
 * Holds the arguments of one compare action and passes them unchanged to onCompareClick when
 * tapped.
 */
package io.nekohasekai.sagernet.ui

class DnsQueryCompareClickListener(
    private val activity: DnsQueryActivity,
    private val query: String,
    private val list: ArrayList<String>,
    private val index: Int,
    private val subIndex: Int,
    private val weight: Float,
    private val extra: Int,
) : android.view.View.OnClickListener {
    /**
     * The tapped view itself is ignored; only the stored values are used.
     */
    override fun onClick(view: android.view.View) {
        onCompareClick(activity, query, list, index, subIndex, weight, extra)
    }
}
