/*
 * Holds the guid and profile name of a server chosen for deletion, with a Saver so a nullable
 * selection survives saved state.
 */
package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

data class ServerDeleteTarget(
    val guid: String,
    val profileName: String,
) {
    companion object {
        /**
         * A null target saves as an empty list; restore reads guid then profileName by position,
         * matching save's order.
         */
        val Saver: Saver<ServerDeleteTarget?, Any> = listSaver(
            save = { target -> if (target == null) emptyList() else listOf(target.guid, target.profileName) },
            restore = { values -> ServerDeleteTarget(values[0] as String, values[1] as String) },
        )
    }
}
