/*
 * Replaces empty and one-element lists with compact forms; larger lists are returned as given.
 */
package lang.collections

import shared.util.Lists

internal fun <T> optimizeReadOnlyList(list: List<T>): List<T> {
    return when (list.size) {
        0 -> EmptyReadOnlyList.INSTANCE
        1 -> Lists.singletonListOf(list[0])
        else -> list
    }
}
