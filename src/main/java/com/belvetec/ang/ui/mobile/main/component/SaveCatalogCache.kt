/*
 * Stores the raw catalog string under the pm_catalog_cache settings key and returns the result of
 * encodeSettings.
 */
package com.belvetec.ang.ui.mobile.main.component

import com.belvetec.ang.handler.MmkvManager

internal suspend fun saveCatalogCache(raw: String): Boolean =
    MmkvManager.encodeSettings("pm_catalog_cache", raw)
