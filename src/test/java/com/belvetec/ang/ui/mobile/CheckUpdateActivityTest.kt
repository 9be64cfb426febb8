package com.belvetec.ang.ui.mobile

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ProxyMgOta
import com.belvetec.ang.handler.ProxyMgReleasePolicy
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The update host is not reachable here, so every check fails; that is the failure path tested.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CheckUpdateActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun failedCheckShowsFailureAndKeepsCachedState() {
        MmkvManager.encodeSettings(ProxyMgOta.KEY_AUTO, true)
        MmkvManager.encodeSettings("pm_ota_last", 1_700_000_000_000L)
        ActivityScenario.launch(CheckUpdateActivity::class.java).use {
            compose.waitUntil(60_000) { compose.onAllNodesWithText("Prüfung fehlgeschlagen").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Letzte erfolgreiche Prüfung", substring = true).assertIsDisplayed()
        }
        assertEquals(1_700_000_000_000L, MmkvManager.decodeSettingsLong("pm_ota_last"))
        assertNotNull(ProxyMgOta.cached().error)
    }

    @Test
    fun storedManifestWithBadSignatureReadsAsNoRelease() {
        val payload = """{"schema":1,"package":"com.examplevpn.client","abi":"arm64-v8a","versionCode":999}"""
        val b64 = { s: String -> Base64.getEncoder().encodeToString(s.toByteArray()) }
        MmkvManager.encodeSettings("pm_ota_result", """{"payload":"${b64(payload)}","signature":"${b64("forged")}"}""")
        MmkvManager.encodeSettings(ProxyMgOta.KEY_AUTO, false)
        assertNull(ProxyMgOta.cached().release)
        ActivityScenario.launch(CheckUpdateActivity::class.java).use {
            compose.onNodeWithText("Noch nicht geprüft").assertIsDisplayed()
        }
    }

    @Test
    fun togglesAndIntervalPersistAndReschedule() {
        MmkvManager.encodeSettings(ProxyMgOta.KEY_AUTO, false)
        val work = { WorkManager.getInstance(context).getWorkInfosForUniqueWork(ProxyMgOta.TASK).get(5, TimeUnit.SECONDS) }
        ActivityScenario.launch(CheckUpdateActivity::class.java).use {
            compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
            compose.onNodeWithText("6h").performScrollTo().performClick()
            compose.waitForIdle()
            assertTrue(MmkvManager.decodeSettingsBool(ProxyMgOta.KEY_AUTO))
            assertEquals(6, MmkvManager.decodeSettingsInt(ProxyMgOta.KEY_INTERVAL))
            val scheduled = work().single { it.state == WorkInfo.State.ENQUEUED }
            assertEquals(TimeUnit.HOURS.toMillis(6), scheduled.periodicityInfo?.repeatIntervalMillis)
            compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
            compose.waitForIdle()
            assertFalse(MmkvManager.decodeSettingsBool(ProxyMgOta.KEY_AUTO, true))
            assertTrue(work().none { it.state == WorkInfo.State.ENQUEUED })
        }
    }

    @Test
    fun workerRetriesAfterFailedCheck() {
        MmkvManager.encodeSettings(ProxyMgOta.KEY_AUTO, true)
        val executor = Executors.newSingleThreadExecutor()
        val parameters = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            executor, Dispatchers.Default, WorkManagerTaskExecutor(executor), object : WorkerFactory() {
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
            },
            ProgressUpdater { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } },
            ForegroundUpdater { _, _, _ -> SettableFuture.create<Void>().apply { set(null) } },
        )
        val result = runBlocking { ProxyMgOta.CheckWorker(context, parameters).doWork() }
        assertEquals(ListenableWorker.Result.retry(), result)
    }

    @Test
    fun releasePolicyRules() {
        // Newer than installed and cached passes; older, or the same code with another hash, does not.
        assertTrue(ProxyMgReleasePolicy.accepts(5, "a", 4, 5, "a"))
        assertFalse(ProxyMgReleasePolicy.accepts(3, "a", 4, 0, null))
        assertFalse(ProxyMgReleasePolicy.accepts(5, "a", 4, 5, "b"))
        assertTrue(ProxyMgReleasePolicy.validRange("bytes 100-999/1000", 100, 1000))
        assertFalse(ProxyMgReleasePolicy.validRange("bytes 0-999/1000", 100, 1000))
    }
}
