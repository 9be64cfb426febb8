/*
 * Turns a per-item content-type function into a lookup by index over the country list.
 */
package com.belvetec.ang.ui.mobile.main.component

class ItemContentTypes(
    private val contentType: (Any?) -> Any?,
    private val items: List<PmCountry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
