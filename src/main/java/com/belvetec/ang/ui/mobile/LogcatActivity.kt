package com.belvetec.ang.ui.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.AppNotificationType
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.SearchField
import com.belvetec.ang.ui.mobile.compose.NavigationBarsSpacer
import com.belvetec.ang.util.Utils
import com.belvetec.ang.vm.LogcatViewModel

/** The app's log lines with search, copy, share, clear and refresh. */
class LogcatActivity : BaseComponentActivity() {
    private val viewModel: LogcatViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.load()
    }

    private fun share(text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, getString(R.string.logcat_share)))
    }

    @Composable
    override fun ScreenContent() {
        val entries by viewModel.entries.collectAsState()
        val loading by viewModel.loading.collectAsState()
        var searching by rememberSaveable { mutableStateOf(false) }
        var query by rememberSaveable { mutableStateOf("") }
        val shown = entries.filter { query.isBlank() || it.line.contains(query, true) }
        // Copy and share take the lines shown, so a search narrows them too.
        val shownText = shown.joinToString("\n") { it.line }
        Scaffold(
            topBar = {
                AppTopBar(
                    title = stringResource(R.string.drawer_logcat),
                    onBackClick = { finish() },
                    busy = loading,
                    actions = {
                        IconButton(onClick = { searching = !searching; query = "" }, content = LogcatIcons.searchIcon)
                        IconButton(
                            onClick = {
                                Utils.setClipboard(this@LogcatActivity, shownText)
                                AppNotificationManager.show(getString(R.string.toast_success), AppNotificationType.SUCCESS)
                            },
                            content = LogcatIcons.copyIcon,
                        )
                        IconButton(onClick = { share(shownText) }, content = LogcatIcons.shareIcon)
                        IconButton(onClick = viewModel::clear, content = LogcatIcons.clearIcon)
                        IconButton(onClick = viewModel::load, content = LogcatIcons.refreshIcon)
                    },
                )
            },
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                if (searching) {
                    item {
                        SearchField(query, onQueryChange = { query = it })
                    }
                }
                if (shown.isEmpty() && !loading) {
                    item { Text(stringResource(R.string.logcat_empty), Modifier.padding(16.dp)) }
                }
                items(shown, key = { it.key }) { entry ->
                    Text(
                        entry.line,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                item { NavigationBarsSpacer() }
            }
        }
    }
}
