package com.belvetec.ang.handler

import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.RulesetItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.tencent.mmkv.MMKV
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DataStoreTest {

    @Before
    fun initStore() {
        MMKV.initialize(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun qualityKeepsSamplesAndSkipsZero() {
        val guid = "q-" + System.nanoTime()
        listOf(100L, -1L, 0L, 140L).forEach { ProxyMgQuality.record(guid, it) }
        val q = ProxyMgQuality.read(guid)
        assertEquals(3, q.samples.size)
        assertEquals(66, q.percent)
        assertEquals(120L, q.median)
        ProxyMgQuality.remove(guid)
        assertTrue(ProxyMgQuality.read(guid).samples.isEmpty())
    }

    @Test
    fun usageRecordsOnlyTheMatchingSession() {
        MmkvManager.encodeSettings(ProxyMgUsage.ENABLED, true)
        ProxyMgUsage.clear()
        val start = System.currentTimeMillis() - 60_000
        MmkvManager.encodeSettings(
            "proxy_mg_traffic",
            JSONObject().put("start", start).put("time", start + 30_000).put("upTotal", 10).put("downTotal", 20).toString(),
        )
        ProxyMgUsage.record(start - 1)
        assertTrue(ProxyMgUsage.read().isEmpty())
        ProxyMgUsage.record(start)
        val entry = ProxyMgUsage.read().single()
        assertEquals(30L, entry.getLong("duration"))
        assertEquals(20L, entry.getLong("down"))
    }

    @Test
    fun routingMigrationRenamesLegacyTitles() {
        MmkvManager.encodeRoutingRulesets(mutableListOf(RulesetItem(remarks = "绕过中国IP"), RulesetItem(remarks = "Mine")))
        ProxyMgRoutingMigration.migrate()
        assertEquals(listOf("China IPs — direct", "Mine"), MmkvManager.decodeRoutingRulesets()!!.map { it.remarks })
    }

    @Test
    fun serversFollowTheirSubscriptionAndSurviveBackup() {
        val subId = MmkvManager.encodeSubscription("", SubscriptionItem(remarks = "s", url = "https://sub.test/a"))
        val a = MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.VLESS, subscriptionId = subId, address = "a.test", port = 1))
        val b = MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.TROJAN, address = "b.test", port = 2))
        assertEquals(listOf(a), MmkvManager.decodeServerList(subId))
        assertTrue(MmkvManager.decodeAllServerList().containsAll(listOf(a, b)))
        MmkvManager.setSelectServer(a)
        MmkvManager.encodeServerTestDelayMillis(a, 42)

        val backup = MmkvManager.exportAll()
        MmkvManager.removeSubscription(subId)
        assertNull(MmkvManager.decodeServerConfig(a))
        assertNull(MmkvManager.getSelectServer())
        assertFalse(MmkvManager.decodeAllServerList().contains(a))

        assertFalse(MmkvManager.importAll("not json"))
        assertTrue(MmkvManager.importAll(backup))
        assertEquals("a.test", MmkvManager.decodeServerConfig(a)?.address)
        assertEquals(42L, MmkvManager.decodeServerTestDelayMillis(a))
        assertEquals(a, MmkvManager.getSelectServer())
    }
}
