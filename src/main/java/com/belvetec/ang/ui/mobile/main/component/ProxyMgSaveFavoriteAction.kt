package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.runtime.MutableState

private class ProxyMgSaveFavoriteAction(
    private val profile: PmProfile,
    private val favorites: MutableState<Set<String>>,
) : () -> Unit {

    /**
     * Only the guid is passed, because favorites holds guids rather than profiles.
     */
    override fun invoke() = saveFavorite(favorites = favorites, guid = profile.guid)
}
