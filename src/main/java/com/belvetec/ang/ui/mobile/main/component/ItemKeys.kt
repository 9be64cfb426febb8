/*
 * Turns a per-item key function into a lookup by index over the country list.
 */
package com.belvetec.ang.ui.mobile.main.component

class ItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<PmCountry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
