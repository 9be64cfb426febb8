/*
 * Builds the About screen in Compose and the activity that hosts it. AboutActivity gets an
 * activity-scoped AboutViewModel and passes it, with back and translators callbacks, to
 * AboutScreen. AboutScreen lays out a scrollable column of menu entries: one asks the view model
 * to open the source code page, several open external pages through Utils.openUri, one starts
 * CheckUpdateActivity, and one shows the licence dialog. The dialog is controlled only by the
 * local showOssDialog flag, and the version block reads its text from the view model.
 */
package com.belvetec.ang.ui.mobile

import android.content.Intent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.NavigationBarsSpacer
import com.belvetec.ang.ui.mobile.compose.SettingsMenuItem
import com.belvetec.ang.ui.mobile.compose.VersionInfoBlock
import com.belvetec.ang.util.Utils
import com.belvetec.ang.vm.AboutViewModel

@Composable
fun AboutScreen(
    viewModel: AboutViewModel,
    onBackClick: () -> Unit,
    onTranslatorsClick: () -> Unit,
) {
    // The context is read here, in composable scope, because the click lambdas below are not
    // composable and cannot read LocalContext themselves.
    val context = LocalContext.current
    // Because it is held with remember, the flag survives recomposition but is not saved when the
    // activity is recreated, so an open dialog closes after a rotation.
    var showOssDialog by remember { mutableStateOf(false) }

    // With zero contentWindowInsets, the padding Scaffold passes to the content covers only the
    // top bar, so system bar insets must be handled by the content itself.
    Scaffold(
        topBar = {
            AppTopBar(
                title = stringResource(R.string.title_about),
                onBackClick = onBackClick,
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            // The view model gets the current context so it can launch the page itself.
            SettingsMenuItem(
                icon = painterResource(R.drawable.ic_source_code_24dp),
                title = stringResource(R.string.title_source_code),
                onClick = { viewModel.openSourceCodeUrl(context) },
            )

            // This only sets the flag, and the dialog itself is composed after the Scaffold.
            SettingsMenuItem(
                icon = painterResource(R.drawable.license_24px),
                title = stringResource(R.string.title_oss_license),
                onClick = { showOssDialog = true },
            )

            // What this does is decided by the caller; AboutActivity opens the translators URL
            // from resources.
            SettingsMenuItem(
                icon = painterResource(R.drawable.ic_translate_24dp),
                title = stringResource(R.string.title_translators),
                onClick = onTranslatorsClick,
            )

            // This is a plain heading line with no click handler.
            Text(
                text = "PROVIDER.EXAMPLE · Powered by PARTNER.EXAMPLE",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleMedium,
            )

            SettingsMenuItem(
                icon = painterResource(R.drawable.proxy_mg_logo),
                title = "PROVIDER.EXAMPLE · Website",
                onClick = { Utils.openUri(context, "https://provider.example/") },
            )

            // An explicit intent starts CheckUpdateActivity on top of this one, so going back
            // returns to this screen.
            SettingsMenuItem(
                icon = painterResource(R.drawable.ic_check_update_24dp),
                title = "OTA · Updates und Versionshistorie",
                onClick = {
                    context.startActivity(
                        Intent(context, CheckUpdateActivity::class.java)
                    )
                },
            )

            SettingsMenuItem(
                icon = painterResource(R.drawable.ic_settings_24dp),
                title = "PROVIDER.EXAMPLE · Control panel",
                onClick = { Utils.openUri(context, "https://panel.provider.example/") },
            )

            SettingsMenuItem(
                icon = painterResource(R.drawable.ic_about_24dp),
                title = "PARTNER.EXAMPLE",
                onClick = { Utils.openUri(context, "https://partner.example/") },
            )

            SettingsMenuItem(
                icon = painterResource(R.drawable.ic_about_24dp),
                title = "LINKS.EXAMPLE",
                onClick = { Utils.openUri(context, "https://links.example/") },
            )

            // The version and app id strings come straight from view model properties.
            VersionInfoBlock(viewModel.versionText, viewModel.appIdText)

            NavigationBarsSpacer()
        }
    }

    // The dialog is composed outside the Scaffold and draws over it while the flag is true. Both
    // the dismiss request and the OK button clear the flag.
    if (showOssDialog) {
        AlertDialog(
            onDismissRequest = { showOssDialog = false },
            confirmButton = {
                TextButton(onClick = { showOssDialog = false }) { Text("OK") }
            },
            title = { Text(stringResource(R.string.title_oss_license)) },
            text = { Text(LicenseProvider.getLicenseText()) },
            containerColor = MaterialTheme.colorScheme.surface,
            // Keep the dialog clear of the bottom edge
            modifier = Modifier.padding(bottom = 60.dp),
        )
    }
}

/** Hosts [AboutScreen]; the translators entry opens the translators' page. */
class AboutActivity : BaseComponentActivity() {
    /**
     * Because viewModels() ties the model to this activity, it lasts across configuration changes.
     */
    private val viewModel: AboutViewModel by viewModels()

    @Composable
    override fun ScreenContent() {
        // Back calls finish(), and the translators callback uses this activity as the context for
        // opening the URL.
        AboutScreen(
            viewModel = viewModel,
            onBackClick = { finish() },
            onTranslatorsClick = { Utils.openUri(this, getString(R.string.about_translators_url)) },
        )
    }
}
