package com.belvetec.ang

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ProxyMgOta
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AngApplicationTest {
    private val app = ApplicationProvider.getApplicationContext<AngApplication>()

    @Test
    fun startMigratesLegacyRoutingTitlesAndSchedulesUpdateCheck() {
        // Data left by an older version; the next start (a new process) runs onCreate again.
        MmkvManager.encodeRoutingRulesets(mutableListOf(RulesetItem(remarks = "最终代理"), RulesetItem(remarks = "Mine")))
        val workManager = WorkManager.getInstance(app)
        workManager.cancelUniqueWork(ProxyMgOta.TASK).result.get(5, TimeUnit.SECONDS)
        app.onCreate()

        assertEquals(listOf("Default route — proxy", "Mine"), MmkvManager.decodeRoutingRulesets()!!.map { it.remarks })
        val work = workManager.getWorkInfosForUniqueWork(ProxyMgOta.TASK).get(5, TimeUnit.SECONDS)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state }.filter { it != WorkInfo.State.CANCELLED })
    }
}
