package com.belvetec.ang.ui.mobile.server

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R

// Shared, non-capturing composable lambdas; the numbers are their composition group keys.
object ComposableSingletonsServerProxyChainActivity {
    /**
     * Passing false marks each lambda as untracked, since it captures nothing and no recomposition
     * scope needs to follow it. The cast exposes the returned lambda object as a plain composable
     * function type.
     */
    internal val saveIcon = composableLambdaInstance(
        -259022655,
        false,
        @Composable {
            Icon(
                painter = painterResource(R.drawable.ic_fab_check),
                contentDescription = stringResource(R.string.acc_save)
            )
        }) as @Composable () -> Unit

    internal val deleteIcon = composableLambdaInstance(
        1670700572,
        false,
        @Composable {
            Icon(
                painter = painterResource(R.drawable.ic_delete_24dp),
                contentDescription = stringResource(R.string.acc_delete)
            )
        }) as @Composable () -> Unit

    internal val removeIcon = composableLambdaInstance(
        191011120,
        false,
        @Composable {
            // Reuses the delete drawable at 20dp with a muted tint. Its own content description
            // lets accessibility services tell removing a member apart from deleting.
            Icon(
                painter = painterResource(R.drawable.ic_delete_24dp),
                contentDescription = stringResource(R.string.acc_remove),
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }) as @Composable () -> Unit

    internal val addMemberIcon = composableLambdaInstance(
        10759333,
        false,
        @Composable {
            Icon(
                painter = painterResource(R.drawable.ic_add_24dp),
                contentDescription = stringResource(R.string.acc_add_member)
            )
        }) as @Composable () -> Unit

    /**
     * The LazyItemScope receiver means this header can only be passed as lazy list item content.
     */
    // A plain lambda, not a lambda instance: the runtime's checked cast to the receiver form
    // rejects a lambda object nested in another, which reports only two parameters.
    internal val membersText: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.server_proxy_chain_members),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp)
        )
    }
}
