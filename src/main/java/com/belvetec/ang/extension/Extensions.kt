/*
 * Helpers for telling profile kinds apart and for reordering lists in place.
 */
package com.belvetec.ang.extension

import com.belvetec.ang.dto.EConfigType

/** Kinds that are not a single share link: custom configs and proxy chains. */
fun EConfigType.isComplexType(): Boolean =
    this == EConfigType.CUSTOM || this == EConfigType.PROXY_CHAIN

/** Moves the item at [from] to [to], shifting the items between; out-of-range indexes do nothing. */
fun <T> MutableList<T>.moveItem(from: Int, to: Int) {
    if (from == to || from !in indices || to !in indices) return
    // Moving 0 to 2 in [a, b, c]: removal gives [b, c], then insertion at 2 gives [b, c, a].
    add(to, removeAt(from))
}
