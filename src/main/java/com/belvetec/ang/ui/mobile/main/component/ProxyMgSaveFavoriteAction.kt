package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.runtime.MutableState
import com.belvetec.ang.handler.MmkvManager
import org.json.JSONArray

internal class ProxyMgSaveFavoriteAction(
    private val profile: PmProfile,
    private val favorites: MutableState<Set<String>>,
) : () -> Unit {

    /**
     * Only the guid is passed, because favorites holds guids rather than profiles.
     */
    override fun invoke() = saveFavorite(favorites = favorites, guid = profile.guid)
}

private const val FAVORITES_KEY = "pm_profile_favorites"

/**
 * Toggles the guid among the favourites and keeps the set in settings, so the stars survive the
 * next opening of the Locations view.
 */
internal fun saveFavorite(favorites: MutableState<Set<String>>, guid: String) {
    favorites.value = if (guid in favorites.value) favorites.value - guid else favorites.value + guid
    MmkvManager.encodeSettings(FAVORITES_KEY, JSONArray(favorites.value.toList()).toString())
}

internal fun loadFavorites(): Set<String> = runCatching {
    val array = JSONArray(MmkvManager.decodeSettingsString(FAVORITES_KEY) ?: "[]")
    (0 until array.length()).map(array::getString).toSet()
}.getOrDefault(emptySet())
