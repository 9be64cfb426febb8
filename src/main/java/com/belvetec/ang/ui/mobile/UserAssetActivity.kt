/*
 * Lists the user asset files kept in the app's files folder next to the download URLs stored in
 * MmkvManager, and lets the user add, edit, delete and re-download them. reload joins the stored
 * URL entries with the files on disk into one list of rows. downloadAll fetches every stored URL
 * on Dispatchers.IO, updates each stored entry on success, then calls reload and posts a notice.
 * The rows and downloading Compose states are the only link between this work and the screen.
 * Assigning either one redraws the list or the top bar.
 */
package com.belvetec.ang.ui.mobile

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.AppNotificationType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.service.ServiceManager
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppDivider
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.NavigationBarsSpacer
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.LogUtil
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The folder the user assets (geo files) are kept in; an asset's file name is its remarks. */
internal fun Context.userAssetDir(): File = File(filesDir, "assets").apply { mkdirs() }

/**
 * The asset files and the URLs they come from: add and edit open UserAssetUrlActivity, download
 * fetches every URL again.
 */
class UserAssetActivity : BaseComponentActivity() {
    // One line per stored URL and per file that has none (guid null).
    private class AssetRow(val guid: String?, val name: String, val url: String, val file: File)

    /**
     * Always replaced with a whole new list and never changed in place, so each assignment in
     * reload triggers a recomposition of the LazyColumn.
     */
    private var rows by mutableStateOf(emptyList<AssetRow>())
    /**
     * Set to true from the start of downloadAll until its coroutine ends. While true it shows the
     * spinner in the top bar and disables the download button, so only one download pass runs at a
     * time from this screen.
     */
    private var downloading by mutableStateOf(false)

    // The URL editor writes the store directly, so the list is read again on each return.
    override fun onResume() {
        super.onResume()
        reload()
    }

    /**
     * Builds the rows with the URL rows first, in stored order, followed by the files that match
     * no stored name, sorted by name. Example: stored URLs named geoip.dat and geosite.dat, with
     * files geoip.dat and custom.dat on disk, give geoip.dat, geosite.dat, custom.dat. The
     * geosite.dat row has a URL but no file yet, and the custom.dat row has a null guid and an
     * empty URL.
     */
    private fun reload() {
        val dir = userAssetDir()
        val urls = MmkvManager.decodeAssetUrls().map {
            AssetRow(it.guid, it.assetUrl.remarks, it.assetUrl.url, dir.resolve(it.assetUrl.remarks))
        }
        // A file whose name equals a stored remarks value already appears as that URL's row, so it
        // is left out of the file-only rows.
        val names = urls.map { it.name }.toSet()
        // listFiles can return null, and orEmpty turns that into no rows. Subfolders are skipped
        // by the isFile check.
        val files = dir.listFiles().orEmpty().filter { it.isFile && it.name !in names }.sortedBy { it.name }
        rows = urls + files.map { AssetRow(null, it.name, "", it) }
    }

    /**
     * The guid travels as the "assetId" extra. The editor reads it to load the stored entry, and
     * an empty string asks it for a new one.
     */
    private fun edit(guid: String) {
        startActivity(Intent(this, UserAssetUrlActivity::class.java).putExtra("assetId", guid))
    }

    /**
     * A URL row loses both its stored entry and its file, while a file-only row loses just its
     * file. If the file was never downloaded, delete simply returns false and the result is not
     * checked.
     */
    private fun delete(row: AssetRow) {
        row.guid?.let(MmkvManager::removeAssetUrl)
        row.file.delete()
        reload()
    }

    /**
     * Downloads run one after another on the IO dispatcher. The success count returns to the main
     * thread, which resets the flag, reloads the list and shows the result.
     */
    private fun downloadAll() {
        downloading = true
        lifecycleScope.launch {
            // Through the local proxy while it runs, directly otherwise.
            val httpPort = if (ServiceManager.isRunning.value) SettingsManager.getHttpPort() else 0
            // The list is read once, so the loop and the total in the notice refer to the same
            // entries even if the store changes during the pass.
            val assets = MmkvManager.decodeAssetUrls()
            val done = withContext(Dispatchers.IO) {
                // count runs the lambda for every entry without stopping early, so a failed URL
                // does not skip the ones after it.
                assets.count { (guid, item) ->
                    val file = userAssetDir().resolve(item.remarks)
                    // Written beside the target first, so a failed download keeps the old file.
                    val part = File(file.path + ".part")
                    // The rename is tried only after a complete download. A failed rename counts
                    // as a failure just like a failed download.
                    val ok = download(item.url, part, httpPort) && part.renameTo(file)
                    if (ok) {
                        // The time is stamped only on success and written back under the same
                        // guid, so a failure keeps the entry's previous time.
                        item.lastUpdated = System.currentTimeMillis()
                        MmkvManager.encodeAsset(guid, item)
                    } else {
                        part.delete()
                        LogUtil.w("mg.proxy.client", "Asset download failed: ${item.url}")
                    }
                    ok
                }
            }
            // This runs on the main thread again after withContext returns, so Compose state is
            // changed from the UI thread.
            downloading = false
            reload()
            // Example: 3 URLs with 2 successes show the counts 2 and 1 with the ERROR type. With
            // no stored URLs both counts are 0, and because done equals size the notice is
            // SUCCESS.
            AppNotificationManager.show(
                getString(R.string.asset_download_result, done, assets.size - done),
                if (done == assets.size) AppNotificationType.SUCCESS else AppNotificationType.ERROR,
            )
        }
    }

    // Binary geo files, so the body is copied as bytes rather than read as text.
    private fun download(url: String, target: File, httpPort: Int): Boolean = runCatching {
        // The SOCKS user name and password from the settings are passed on every call, whether or
        // not a proxy port is used.
        val conn = HttpUtil.openConnection(
            url, 30000, httpPort, SettingsManager.getSocksUsername(), SettingsManager.getSocksPassword(),
        )
        try {
            // A status code outside 2xx returns false before the output file is opened, so no
            // partial file is created. The finally block still runs.
            if (conn.responseCode !in 200..299) return@runCatching false
            // use closes both streams even if the copy throws. The exception then reaches
            // runCatching, which logs it and turns it into false.
            conn.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
            true
        } finally {
            // This runs on every exit from the try block, including the early false return and any
            // exception.
            conn.disconnect()
        }
    }.onFailure { LogUtil.e("mg.proxy.client", "Failed to download $url", it) }.getOrDefault(false)

    @Composable
    override fun ScreenContent() {
        // The text is read once per composition and shared by every row that has no file.
        val notDownloaded = stringResource(R.string.asset_not_downloaded)
        Scaffold(
            topBar = {
                AppTopBar(
                    title = stringResource(R.string.drawer_user_assets),
                    onBackClick = { finish() },
                    busy = downloading,
                    actions = {
                        // An empty id opens the editor for a new URL.
                        IconButton(onClick = { edit("") }, content = addAssetIcon)
                        IconButton(onClick = ::downloadAll, enabled = !downloading, content = downloadFileIcon)
                    },
                )
            },
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                item(content = userAssetSettingItem)
                // URL rows are keyed by their guid and file-only rows by file name. The keys stay
                // stable across reloads, so Compose keeps each row's state when the list is
                // rebuilt.
                items(rows, key = { it.guid ?: it.name }) { row ->
                    val state = if (row.file.exists()) {
                        // The file's modification time, formatted with the default locale's date
                        // and time style, serves as its download time. A missing file shows the
                        // not-downloaded text instead.
                        DateFormat.getDateTimeInstance().format(Date(row.file.lastModified()))
                    } else {
                        notDownloaded
                    }
                    ListItem(
                        headlineContent = { Text(row.name) },
                        supportingContent = { Text(listOf(row.url, state).filter { it.isNotEmpty() }.joinToString("\n")) },
                        trailingContent = {
                            Row {
                                // Only URL rows have a stored entry to edit. File-only rows show
                                // just the delete button.
                                row.guid?.let { guid -> IconButton(onClick = { edit(guid) }, content = editAssetIcon) }
                                IconButton(onClick = { delete(row) }, content = deleteAssetIcon)
                            }
                        },
                    )
                    AppDivider()
                }
                // The last row stays above the system navigation bar when the list is scrolled to
                // its end.
                item { NavigationBarsSpacer() }
            }
        }
    }
}
