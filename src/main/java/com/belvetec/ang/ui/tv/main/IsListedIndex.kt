package com.belvetec.ang.ui.tv.main

/**
 * Whether the index points at an item in the list.
 */
internal suspend fun isListedIndex(index: Int) = index >= 0
