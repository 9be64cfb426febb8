/*
 * Orders profiles by quality median, smallest positive value first.
 */
package com.belvetec.ang.ui.mobile.main.component

// Profiles without a positive median sort last.
class QualityMedianOrder : Comparator<PmProfile> {
    override fun compare(a: PmProfile, b: PmProfile): Int {
        // Example: medians 0 and -5 both become Long.MAX_VALUE and compare as equal.
        val left = a.quality.median.takeIf { it > 0L } ?: Long.MAX_VALUE
        val right = b.quality.median.takeIf { it > 0L } ?: Long.MAX_VALUE
        return compareValues(left, right)
    }
}
