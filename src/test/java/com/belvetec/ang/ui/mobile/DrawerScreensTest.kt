package com.belvetec.ang.ui.mobile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.pm.PackageInfoCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.vm.LogcatViewModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DrawerScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private fun str(id: Int) = context.getString(id)
    private fun click(description: Int) = compose.onNodeWithContentDescription(str(description)).performClick()
    private fun type(label: Int, text: String) = compose.onNodeWithTag(str(label)).performTextReplacement(text)
    private fun wait(check: () -> Boolean) = compose.waitUntil(5000, check)
    private fun nextIntent() = shadowOf(context as Application).nextStartedActivity

    @Test
    fun routingRuleAddedFromListThenEdited() {
        ActivityScenario.launch(RoutingSettingActivity::class.java).use { click(R.string.acc_add_rule) }
        ActivityScenario.launch<RoutingEditActivity>(nextIntent()).use {
            type(R.string.routing_remarks, "LAN")
            type(R.string.routing_ip, "geoip:private")
            compose.onNodeWithText("direct").performScrollTo().performClick()
            click(R.string.acc_save)
        }
        assertTrue(SettingsManager.routingRulesetsBypassLan())
        ActivityScenario.launch(RoutingSettingActivity::class.java).use {
            compose.onNodeWithText("LAN").assertExists()
            click(R.string.acc_edit)
        }
        val edit = nextIntent()
        assertEquals(0, edit.getIntExtra("position", -1))
        ActivityScenario.launch<RoutingEditActivity>(edit).use {
            type(R.string.routing_remarks, "LAN direct")
            compose.onNodeWithText("proxy").performScrollTo().performClick()
            click(R.string.acc_save)
        }
        val rule = MmkvManager.decodeRoutingRulesets()!!.single()
        assertEquals(listOf("LAN direct", "proxy", "geoip:private"), listOf(rule.remarks, rule.outboundTag, rule.ip!!.single()))
        assertFalse(SettingsManager.routingRulesetsBypassLan())
    }

    @Test
    fun assetUrlSavedDownloadedFromLocalServerAndDeleted() {
        val body = ByteArray(3000) { (it % 251).toByte() }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/geo.dat") { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { o -> o.write(body) } }
            start()
        }
        try {
            ActivityScenario.launch(UserAssetUrlActivity::class.java).use { scenario ->
                type(R.string.asset_remarks, "geo.dat")
                type(R.string.asset_url, "http://127.0.0.1:${server.address.port}/geo.dat")
                click(R.string.acc_save)
                compose.waitForIdle()
                scenario.onActivity { assertTrue(it.isFinishing) }
            }
            val asset = MmkvManager.decodeAssetUrls().single()
            val file = context.userAssetDir().resolve("geo.dat")
            ActivityScenario.launch(UserAssetActivity::class.java).use {
                click(R.string.acc_download_file)
                wait { file.exists() && MmkvManager.decodeAsset(asset.guid)!!.lastUpdated > 0 }
                assertTrue(body.contentEquals(file.readBytes()))
            }
            ActivityScenario.launch<UserAssetUrlActivity>(
                Intent(context, UserAssetUrlActivity::class.java).putExtra("assetId", asset.guid),
            ).use {
                click(R.string.acc_delete)
                compose.waitForIdle()
            }
            assertTrue(MmkvManager.decodeAssetUrls().isEmpty())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun perAppChoiceStored() {
        shadowOf(context.packageManager).installPackage(
            PackageInfo().apply {
                packageName = "org.example.browser"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser" }
            },
        )
        ActivityScenario.launch(PerAppProxyActivity::class.java).use {
            compose.onNodeWithText(str(R.string.per_app_enable)).performClick()
            wait { compose.onAllNodesWithText("org.example.browser").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithText("org.example.browser")[0].performClick()
        }
        assertEquals(setOf("org.example.browser"), SettingsManager.getPerAppProxyList())
        assertTrue(MmkvManager.decodeSettingsBool("pref_per_app_proxy"))
    }

    @Test
    fun settingToggledAndPortPersisted() {
        ActivityScenario.launch(SettingsActivity::class.java).use {
            compose.onNodeWithText(str(R.string.settings_ipv6)).performClick()
            compose.onNodeWithText(str(R.string.settings_http_port)).performScrollTo().performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement("80")
            compose.onNodeWithText(str(R.string.ok)).assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextReplacement("10999")
            compose.onNodeWithText(str(R.string.ok)).performClick()
        }
        assertTrue(MmkvManager.decodeSettingsBool("pref_ipv6_enabled"))
        assertEquals(10999, SettingsManager.getHttpPort())
        ActivityScenario.launch(SettingsActivity::class.java).use { compose.onNodeWithText("10999").assertExists() }
    }

    @Test
    fun logLinesShownSearchedAndCleared() {
        // Stands in for the device's logcat: dumps the file, and -c empties it.
        val log = tmp.newFile("log.txt").apply { writeText("I/mg.proxy.client: started\nE/mg.proxy.client: failed\n") }
        LogcatViewModel.command = tmp.newFile("logcat").apply {
            writeText("#!/bin/sh\nif [ \"$1\" = \"-c\" ]; then : > '${log.path}'; else cat '${log.path}'; fi\n")
            setExecutable(true)
        }.path
        try {
            ActivityScenario.launch(LogcatActivity::class.java).use {
                wait { compose.onAllNodesWithText("I/mg.proxy.client: started").fetchSemanticsNodes().isNotEmpty() }
                click(R.string.acc_search)
                compose.onNode(hasSetTextAction()).performTextReplacement("failed")
                compose.onNodeWithText("I/mg.proxy.client: started").assertDoesNotExist()
                compose.onNodeWithText("E/mg.proxy.client: failed").assertExists()
                click(R.string.acc_clear_log)
                wait { compose.onAllNodesWithText(str(R.string.logcat_empty)).fetchSemanticsNodes().isNotEmpty() }
                assertEquals("", log.readText())
            }
        } finally {
            LogcatViewModel.command = "logcat"
        }
    }

    @Test
    fun backupWrittenAndRestored() {
        val file = tmp.newFile("backup.json")
        MmkvManager.encodeSettings("pref_socks_username", "alice")
        ActivityScenario.launch(BackupActivity::class.java).use { scenario ->
            compose.onNodeWithText(str(R.string.backup_create)).performClick()
            scenario.onActivity { answerPicker(it, Intent.ACTION_CREATE_DOCUMENT, file) }
            assertTrue(file.readText().contains("alice"))
            wait { compose.onAllNodesWithText(str(R.string.backup_written)).fetchSemanticsNodes().isNotEmpty() }
            MmkvManager.encodeSettings("pref_socks_username", "bob")
            compose.onNodeWithText(str(R.string.backup_restore)).performClick()
            scenario.onActivity { answerPicker(it, Intent.ACTION_OPEN_DOCUMENT, file) }
            wait { compose.onAllNodesWithText(str(R.string.backup_restored)).fetchSemanticsNodes().isNotEmpty() }
        }
        assertEquals("alice", SettingsManager.getSocksUsername())
    }

    // Answers the document picker the activity opened as the user picking [file] would.
    private fun answerPicker(activity: Activity, action: String, file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun aboutShowsVersionLicencesAndTranslators() {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val version = context.getString(R.string.about_version, info.versionName.orEmpty(), PackageInfoCompat.getLongVersionCode(info))
        ActivityScenario.launch(AboutActivity::class.java).use {
            compose.onNodeWithText(context.packageName).assertExists()
            compose.onNodeWithText(version).assertExists()
            compose.onNodeWithText(str(R.string.title_oss_license)).performClick()
            compose.onNodeWithText("Apache License", substring = true).assertExists()
            compose.onNodeWithText("OK").performClick()
            compose.onNodeWithText(str(R.string.title_translators)).performClick()
            assertEquals(str(R.string.about_translators_url), nextIntent().dataString)
        }
    }
}
