package com.belvetec.ang.handler

import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.util.Utils
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ShareLinksTest {

    @Before
    fun initStore() {
        MMKV.initialize(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun eachFormatSurvivesExportAndReimport() {
        val vmess = "vmess://" + Utils.encode(
            """{"v":"2","ps":"vm","add":"vm.test","port":"443","id":"u-1","aid":"0","scy":"auto","net":"grpc","type":"none","host":"","path":"svc","tls":"tls","sni":"s.test"}""",
        )
        val links = listOf(
            "vless://u-2@[2001:db8::1]:443?security=reality&pbk=K+y&sid=ab&fp=chrome&type=ws&path=%2Fws&flow=xtls-rprx-vision#V%20one",
            vmess,
            "trojan://p%40ss@t.test:443?sni=t.test#tr",
            "ss://" + Utils.encode("aes-256-gcm:secret") + "@ss.test:8388#ss",
            "socks://" + Utils.encode("me:pw") + "@so.test:1080#so",
            "http://me:p%3Aw@h.test:8080#h",
            "wireguard://priv%2Bkey@wg.test:51820?publickey=pub&address=10.0.0.2%2F32&reserved=1,2,3&mtu=1420#wg",
        )
        for (link in links) {
            val first = ShareLinks.parse(link)
            assertNotNull(link, first)
            val again = ShareLinks.parse(ShareLinks.toUri(first!!)!!)
            assertEquals(link, first, again)
        }
        assertEquals("p@ss", ShareLinks.parse(links[2])!!.id)
        assertEquals("svc", ShareLinks.parse(vmess)!!.serviceName)
        // Legacy Shadowsocks: the whole "method:password@host:port" in base64.
        assertEquals("ss.test", ShareLinks.parse("ss://" + Utils.encode("aes-128-gcm:pw@ss.test:8388") + "#x")!!.address)
    }

    @Test
    fun importSplitsProfilesAndSubscriptions() {
        val body = Utils.encode("trojan://pw@a.test:443#a\nnot a link\nhttps://sub.test/list?token=1\n")
        val groupId = "g" + System.nanoTime()
        assertEquals(1 to 1, ShareLinks.importText(body, groupId))
        assertEquals("a.test", MmkvManager.decodeServerConfig(MmkvManager.decodeServerList(groupId).single())!!.address)
        assertEquals(0 to 0, ShareLinks.importText("https://sub.test/list?token=1", groupId))
    }
}
