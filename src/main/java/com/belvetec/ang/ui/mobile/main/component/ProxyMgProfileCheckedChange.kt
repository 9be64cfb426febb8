/*
 * Checkbox callback that adds or removes a profile's guid in the shared marked set.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.runtime.MutableState

internal class ProxyMgProfileCheckedChange(
    private val profile: PmProfile,
    private val marked: MutableState<Set<String>>,
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        // A new set is assigned each time, and adding a guid already present leaves it unchanged.
        marked.value = if (checked) marked.value + profile.guid else marked.value - profile.guid
    }
}
