/*
 * Orders countries by name in ascending natural order through compareValues.
 */
package com.belvetec.ang.ui.mobile.main.component

class CountryNameOrder : Comparator<PmCountry> {
    override fun compare(a: PmCountry, b: PmCountry): Int = compareValues(a.name, b.name)
}
