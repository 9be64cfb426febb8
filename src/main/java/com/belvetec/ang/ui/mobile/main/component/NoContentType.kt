/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.belvetec.ang.ui.mobile.main.component

object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
