/*
 * Returns the flag as is; profileRemoved resumes once it's true.
 */
package com.belvetec.ang.ui.tv.main

internal suspend fun profileRemovedCheck(value: Boolean) = value
