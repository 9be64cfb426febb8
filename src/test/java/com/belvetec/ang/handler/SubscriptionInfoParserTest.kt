package com.belvetec.ang.handler

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SubscriptionInfoParserTest {

    @Test
    fun parsesUsageTitleAndSafeLinks() {
        val info = SubscriptionInfoParser.parse(
            "upload=10; download=-5; total=1.5e9; expire=1800000000000; bad",
            "base64:TXkgVlBO",
            "tg://resolve?domain=support",
            "javascript:alert(1)",
        )!!
        assertEquals(10L, info.uploadBytes)
        assertEquals(0L, info.downloadBytes)
        assertEquals(1_500_000_000L, info.totalBytes)
        assertEquals(1_800_000_000L, info.expireAtMillis)
        assertEquals("My VPN", info.profileTitle)
        assertEquals("tg://resolve?domain=support", info.supportUrl)
        assertNull(info.webPageUrl)
        assertEquals("https://sub.test/x", SubscriptionInfoParser.withWebPageFallback(info, "https://sub.test/x").webPageUrl)
        assertNull(SubscriptionInfoParser.parse(null, " ", null, "file:///etc/passwd"))
    }
}
