/*
 * Routes a view click to one of eight activity handlers, chosen by the integer fixed at
 * construction.
 */
package io.nekohasekai.sagernet.ui

class DnsQueryClickListener(
    private val activity: DnsQueryActivity,
    private val classId: Int,
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View) {
        // Ids 0 to 6 map to matching handlers; any other id, negatives included, goes to
        // handleClick7.
        when (classId) {
            0 -> handleClick0(activity)
            1 -> handleClick1(activity)
            2 -> handleClick2(activity)
            3 -> handleClick3(activity)
            4 -> handleClick4(activity)
            5 -> handleClick5(activity)
            6 -> handleClick6(activity)
            else -> handleClick7(activity)
        }
    }
}
