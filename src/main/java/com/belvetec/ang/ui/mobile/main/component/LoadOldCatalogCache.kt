/*
 * Reads the catalog cache string stored under the pm_catalog_cache settings key.
 */
package com.belvetec.ang.ui.mobile.main.component

import com.belvetec.ang.handler.MmkvManager

internal suspend fun loadOldCatalogCache(): String? =
    MmkvManager.decodeSettingsString("pm_catalog_cache")
