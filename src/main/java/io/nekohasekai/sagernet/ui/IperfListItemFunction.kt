/*
 * Turns an index into a value by forwarding it, with the activity and both lists, to one of two
 * static IperfActivity handlers.
 */
package io.nekohasekai.sagernet.ui

class IperfListItemFunction(
    val activity: IperfActivity,
    val list: List<*>,
    val otherList: List<*>,
    val classId: Int,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return when (classId) {
            // Only classId 0 picks the primary handler; every other value, negative ones included,
            // goes to the secondary.
            0 -> IperfActivity.onListIndexPrimary(activity, list, otherList, index)
            else -> IperfActivity.onListIndexSecondary(activity, list, otherList, index)
        }
    }
}
