/*
 * Builds a settings screen of switches and text rows that read and write MmkvManager directly,
 * with no view model in between. Each text setting is a TextSetting entry. Its check function both
 * validates input and gives the value to store, so the edit dialog uses it to enable OK and to
 * decide what to write. The rows read the store during composition, so a revision counter wrapped
 * in key makes them re-read after every write.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.AppNotificationType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ProxyMgQuality
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppDivider
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.NavigationBarsSpacer
import com.belvetec.ang.util.Utils

/**
 * A setting edited as text. [check] gives the value to store, "" for the default, or null when
 * the input is not valid.
 */
private class TextSetting(
    val key: String,
    val titleRes: Int,
    val default: String,
    val password: Boolean = false,
    val check: (String) -> String?,
)

/**
 * Accepts empty text, or an integer inside the range, and returns the input unchanged. With
 * 1280..9000, "1400" passes, while "1000" and "abc" give null.
 */
private fun intIn(range: IntRange): (String) -> String? = { v -> v.takeIf { it.isEmpty() || it.toIntOrNull() in range } }

/**
 * Empty text passes and means the default; any other text must satisfy Utils.isValidUrl.
 */
private val optionalUrl: (String) -> String? = { v -> v.takeIf { it.isEmpty() || Utils.isValidUrl(it) } }

/**
 * The order of this list is the order of the rows on screen. check = { it } accepts any text,
 * empty included. The default is only displayed and is never written.
 */
private val textSettings = listOf(
    TextSetting("pref_mtu", R.string.settings_mtu, "1500", check = intIn(1280..9000)),
    // Ports below 1024 need root to listen on.
    TextSetting("pref_http_port", R.string.settings_http_port, "${SettingsManager.DEFAULT_HTTP_PORT}", check = intIn(1024..65535)),
    TextSetting("pref_socks_username", R.string.settings_username, "", check = { it }),
    TextSetting("pref_socks_password", R.string.settings_password, "", password = true, check = { it }),
    TextSetting("pref_ip_api_url", R.string.settings_ip_api_url, "", check = optionalUrl),
    TextSetting("pref_delay_test_url", R.string.settings_delay_test_url, SettingsManager.DEFAULT_DELAY_TEST_URL, check = optionalUrl),
)

/**
 * Both the whole row and the switch send the negated state through onChange. The caller owns the
 * stored value and must trigger a re-read.
 */
@Composable
private fun SwitchRow(titleRes: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(stringResource(titleRes)) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onChange) },
        modifier = Modifier.clickable { onChange(!checked) },
    )
}

/** The settings the app reads, each stored as soon as it changes. */
class SettingsActivity : BaseComponentActivity() {

    @Composable
    override fun ScreenContent() {
        // Bumped on every change, so the rows read the store again.
        var revision by remember { mutableIntStateOf(0) }
        // The setting whose dialog is open, or null; only one setting can be edited at a time.
        var editing by remember { mutableStateOf<TextSetting?>(null) }

        Scaffold(
            topBar = { AppTopBar(title = stringResource(R.string.drawer_settings), onBackClick = { finish() }) },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The rows read the store directly; a new revision after each change makes them
                // read it again.
                key(revision) {
                    // The switch shows SettingsManager.isVpnMode() and writes pref_mode as the
                    // string "VPN" or "PROXY", not as a boolean.
                    SwitchRow(R.string.settings_vpn_mode, SettingsManager.isVpnMode()) {
                        MmkvManager.encodeSettings("pref_mode", if (it) "VPN" else "PROXY")
                        revision++
                    }
                    // The plain boolean settings share one row shape: a title resource paired with
                    // a store key.
                    listOf(
                        R.string.settings_root_mode to "pref_root_mode",
                        R.string.settings_ipv6 to "pref_ipv6_enabled",
                        R.string.settings_lan_sharing to "pref_proxy_sharing_enabled",
                        R.string.settings_per_app_proxy to "pref_per_app_proxy",
                        R.string.settings_double_column to "pref_double_column_display",
                    ).forEach { (titleRes, prefKey) ->
                        SwitchRow(titleRes, MmkvManager.decodeSettingsBool(prefKey)) {
                            MmkvManager.encodeSettings(prefKey, it)
                            revision++
                        }
                    }
                    AppDivider()
                    textSettings.forEach { setting ->
                        val value = MmkvManager.decodeSettingsString(setting.key).orEmpty()
                        ListItem(
                            headlineContent = { Text(stringResource(setting.titleRes)) },
                            supportingContent = {
                                Text(
                                    when {
                                        // For example, an unset pref_mtu shows "1500". A
                                        // six-character password shows six bullets, so its length
                                        // is visible but its text is not.
                                        value.isEmpty() -> setting.default
                                        setting.password -> "•".repeat(value.length)
                                        else -> value
                                    },
                                )
                            },
                            modifier = Modifier.clickable { editing = setting },
                        )
                    }
                    AppDivider()
                    // This flag is stored under ProxyMgQuality.ENABLED and read back through
                    // ProxyMgQuality.enabled(), not through decodeSettingsBool.
                    SwitchRow(R.string.settings_quality_history, ProxyMgQuality.enabled()) {
                        MmkvManager.encodeSettings(ProxyMgQuality.ENABLED, it)
                        revision++
                    }
                    ListItem(
                        headlineContent = { Text(stringResource(R.string.settings_quality_clear)) },
                        modifier = Modifier.clickable {
                            // Clearing changes nothing the rows display, so revision is not
                            // bumped; only the notification confirms it.
                            ProxyMgQuality.clear()
                            AppNotificationManager.show(getString(R.string.toast_success), AppNotificationType.SUCCESS)
                        },
                    )
                }
                // The spacer sits outside key(revision), so it is not rebuilt on every change.
                NavigationBarsSpacer()
            }
        }

        // The dialog is composed only while a setting is being edited. Its text is remembered per
        // setting, so opening another setting starts from that setting's stored value, not the
        // previous text.
        editing?.let { setting ->
            var text by remember(setting) { mutableStateOf(MmkvManager.decodeSettingsString(setting.key).orEmpty()) }
            // check runs on the trimmed text at every recomposition. " 8080 " passes the port
            // range, and while check returns null the field shows an error and OK is disabled.
            val valid = setting.check(text.trim()) != null
            // Dismissing and Cancel only clear editing. Nothing is written, and the typed text is
            // dropped.
            AlertDialog(
                onDismissRequest = { editing = null },
                title = { Text(stringResource(setting.titleRes)) },
                text = {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        singleLine = true,
                        isError = !valid,
                        placeholder = { Text(setting.default) },
                        visualTransformation = if (setting.password) PasswordVisualTransformation() else VisualTransformation.None,
                    )
                },
                confirmButton = {
                    TextButton(
                        enabled = valid,
                        onClick = {
                            // An empty value removes the setting, so its reader falls back to the default.
                            MmkvManager.encodeSettings(setting.key, setting.check(text.trim())?.ifEmpty { null })
                            editing = null
                            revision++
                        },
                    ) { Text(stringResource(R.string.ok)) }
                },
                dismissButton = { TextButton(onClick = { editing = null }) { Text(stringResource(R.string.cancel)) } },
            )
        }
    }
}
