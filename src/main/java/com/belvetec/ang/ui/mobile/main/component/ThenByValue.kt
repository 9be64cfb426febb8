/*
 * Refines a wrapped entry comparator: only when it returns 0 are the entries ordered by ascending
 * Long value.
 */
package com.belvetec.ang.ui.mobile.main.component

class ThenByValue(private val previous: Comparator<Map.Entry<String, Long>>) :
    Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>): Int {
        val base = previous.compare(a, b)
        return if (base != 0) base else compareValues(a.value, b.value)
    }
}
