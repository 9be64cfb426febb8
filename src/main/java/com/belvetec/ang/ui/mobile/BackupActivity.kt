package com.belvetec.ang.ui.mobile

import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.AppNotificationType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.SettingsMenuItem
import com.belvetec.ang.util.LogUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Writes all of the app's stores to a file the user picks and reads such a file back. */
class BackupActivity : BaseComponentActivity() {
    private val createBackup = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let(::writeBackup)
    }
    private val openBackup = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(::restoreBackup)
    }

    private fun writeBackup(uri: Uri) {
        val written = runCatching {
            contentResolver.openOutputStream(uri, "wt")!!.use { it.write(MmkvManager.exportAll().toByteArray()) }
        }.onFailure { LogUtil.e("mg.proxy.client", "Failed to write backup", it) }.isSuccess
        notify(written, R.string.backup_written)
    }

    private fun restoreBackup(uri: Uri) {
        val json = runCatching {
            contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        }.onFailure { LogUtil.e("mg.proxy.client", "Failed to read backup", it) }.getOrNull()
        // importAll changes nothing when the file is not a backup.
        notify(json != null && MmkvManager.importAll(json), R.string.backup_restored)
    }

    private fun notify(ok: Boolean, successRes: Int) {
        AppNotificationManager.show(
            getString(if (ok) successRes else R.string.toast_failure),
            if (ok) AppNotificationType.SUCCESS else AppNotificationType.ERROR,
        )
    }

    @Composable
    override fun ScreenContent() {
        Scaffold(
            topBar = { AppTopBar(title = stringResource(R.string.drawer_backup_restore), onBackClick = { finish() }) },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                SettingsMenuItem(
                    icon = painterResource(R.drawable.ic_copy),
                    title = stringResource(R.string.backup_create),
                    onClick = {
                        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
                        createBackup.launch("backup-$stamp.json")
                    },
                )
                SettingsMenuItem(
                    icon = painterResource(R.drawable.ic_restore_24dp),
                    title = stringResource(R.string.backup_restore),
                    // Some pickers label JSON as plain text or octet-stream, so those are offered too.
                    onClick = { openBackup.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) },
                )
            }
        }
    }
}
