/*
 * Keeps the editors' icons and the members header as stored composable lambdas, which are passed
 * directly into slots such as IconButton's content and LazyListScope.item. Each is one object
 * built once, so a slot that receives it gets the same instance on every recomposition. Each icon
 * reads its painter and content description from resources when it composes, so the description
 * follows the current locale.
 */
package com.belvetec.ang.ui.mobile.server

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R

// Shared, non-capturing composable lambdas of the profile and proxy chain editors.
object ServerEditorSlots {
    /**
     * Check-mark icon for the top bar's save action, at IconButton's default size and tint.
     */
    internal val saveIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_fab_check),
            contentDescription = stringResource(R.string.acc_save)
        )
    }

    /**
     * Full-size delete icon, used for deleting the whole stored chain; removeIcon reuses the same
     * drawable for a single member.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_delete_24dp),
            contentDescription = stringResource(R.string.acc_delete)
        )
    }

    internal val removeIcon: @Composable () -> Unit = {
        // Reuses the delete drawable at 20dp with a muted tint. Its own content description
        // lets accessibility services tell removing a member apart from deleting.
        Icon(
            painter = painterResource(R.drawable.ic_delete_24dp),
            contentDescription = stringResource(R.string.acc_remove),
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Plus icon for the top bar button that opens the member picker; acc_add_member is also used
     * as that picker dialog's title.
     */
    internal val addMemberIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_add_24dp),
            contentDescription = stringResource(R.string.acc_add_member)
        )
    }

    /**
     * The LazyItemScope receiver means this header can only be passed as lazy list item content.
     */
    internal val membersText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.server_proxy_chain_members),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp)
        )
    }
}
