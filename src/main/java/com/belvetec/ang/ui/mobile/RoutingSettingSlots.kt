/*
 * Keeps composable lambdas as top-level values so callers can pass them straight into slot
 * parameters. Each one draws a drawable or string resource, and those resources are looked up when
 * the lambda is composed.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.foundation.layout.padding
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

/**
 * The content description comes from a string resource, so screen readers announce a localized
 * label for the icon.
 */
internal val routingAddRuleIcon: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(id = R.drawable.ic_add_24dp),
        contentDescription = stringResource(id = R.string.acc_add_rule)
    )
}

internal val routingMoreIcon: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(id = R.drawable.ic_more_vert_24dp),
        contentDescription = stringResource(id = R.string.acc_more)
    )
}

/**
 * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item. The
 * 16 dp padding applies on all four sides.
 */
internal val routingRuleTitleItem: @Composable (LazyItemScope.() -> Unit) = {
    Text(
        text = stringResource(id = R.string.routing_settings_rule_title),
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.bodyLarge
    )
}

internal val routingEditIcon: @Composable (() -> Unit) = {
    Icon(
        painter = painterResource(id = R.drawable.ic_edit_24dp),
        contentDescription = stringResource(id = R.string.acc_edit)
    )
}
