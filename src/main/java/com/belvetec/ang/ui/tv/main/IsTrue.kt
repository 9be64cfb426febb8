/*
 * Defines an identity suspend predicate that returns its Boolean argument.
 */
package com.belvetec.ang.ui.tv.main

internal val isTrue: suspend (Boolean) -> Boolean = { it }
