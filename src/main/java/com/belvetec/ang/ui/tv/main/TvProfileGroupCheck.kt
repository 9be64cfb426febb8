/*
 * Returns the given flag unchanged, without suspending or changing anything.
 */
package com.belvetec.ang.ui.tv.main

internal suspend fun tvProfileGroupCheck(value: Boolean) = value
