package com.belvetec.ang.ui.mobile.main.component

// Entries with a positive value come before the rest.
class PositiveValueFirst : Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>): Int {
        // Positive values rank 0 and the rest rank 1, so 5 precedes 0.
        val left = if (a.value > 0L) 0 else 1
        val right = if (b.value > 0L) 0 else 1
        return compareValues(left, right)
    }
}
