package com.belvetec.ang

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals

/**
 * A self-signed certificate for localhost and ip.kropp.to (the geo lookup's fixed host, answered by
 * a local server in tests), made with the JDK's keytool and trusted only by the test that uses it.
 */
internal fun testTls(): SSLContext {
    val store = File.createTempFile("pm_tls", ".p12").apply { delete() }
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    val process = ProcessBuilder(
        keytool, "-genkeypair", "-alias", "t", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:ip.kropp.to", "-storetype", "PKCS12",
        "-keystore", store.path, "-storepass", "secret12", "-keypass", "secret12",
    ).redirectErrorStream(true).start()
    assertEquals(0, process.waitFor())
    val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret12".toCharArray()) } }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "secret12".toCharArray()) }
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
    return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
}
