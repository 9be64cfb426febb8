/*
 * Describes where TV focus should go, as a sealed hierarchy. The DrawerOrigin variants can be
 * saved with list-based Savers so they outlive recreation. AfterRemoval pairs a removed profile
 * with an optional neighbor string and has no Saver.
 */
package com.belvetec.ang.ui.tv.main

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

/**
 * Typed drawer-open focus targets.
 */
sealed interface TvMainFocusTarget {
    /** Drawer-open targets that can be saved. */
    sealed interface DrawerOrigin : TvMainFocusTarget {
        companion object {
            /**
             * Each variant is saved as a list whose first string is a tag, and restore switches on
             * that tag. A profile stores its action's enum name, or an empty string for no action.
             * For example, Profile("g1") saves as ["profile", "g1", ""], and restore maps the
             * empty name back to null. An unrecognised tag restores to null.
             */
            val Saver: Saver<TvMainFocusTarget.DrawerOrigin?, Any> = listSaver(
                save = {
                    when (it) {
                        null -> emptyList()
                        is Toolbar -> listOf("toolbar")
                        is GroupTab -> listOf("tab", it.id)
                        is Profile -> listOf("profile", it.guid, it.action?.name.orEmpty())
                    }
                },
                restore = {
                    when (it[0] as String) {
                        "toolbar" -> Toolbar
                        "tab" -> GroupTab(it[1] as String)
                        "profile" -> Profile(
                            guid = it[1] as String,
                            action = (it[2] as String).takeIf(String::isNotEmpty)?.let(ProfileRowAction::valueOf)
                        )
                        else -> null
                    }
                }
            )
        }
    }

    /** Focus target for a group tab. */
    data class GroupTab(val id: String) : DrawerOrigin
    /**
     * Carries no data, so its saved form is the tag alone.
     */
    data object Toolbar : DrawerOrigin

    /** Focus target for a profile row; [action] is an optional row action. */
    data class Profile(
        val guid: String,
        val action: ProfileRowAction? = null
    ) : DrawerOrigin {
        companion object {
            /**
             * Unlike the DrawerOrigin saver, this list has no tag: it is [guid, actionName]. A
             * non-empty name must match a ProfileRowAction constant, or valueOf throws.
             */
            val Saver: Saver<TvMainFocusTarget.Profile?, Any> = listSaver(
                save = { if (it == null) emptyList() else listOf(it.guid, it.action?.name.orEmpty()) },
                restore = {
                    Profile(
                        guid = it[0] as String,
                        action = (it[1] as String).takeIf(String::isNotEmpty)?.let(ProfileRowAction::valueOf)
                    )
                }
            )
        }
    }

    /**
     * Focus to restore after removing [origin].
     */
    data class AfterRemoval(
        val origin: Profile,
        val neighbor: String?
    ) : TvMainFocusTarget
}
