/*
 * STAND-IN for the proxy core engine (the native core is not rebuilt here).
 *
 * Only what the service calls: an HTTP proxy on 127.0.0.1 at the configured port (CONNECT
 * tunnelling and absolute-URI forwarding, optional Basic auth) that forwards every connection
 * directly and counts the bytes both ways, and a delay measure through that proxy. The VPN
 * interface handed over by the service is kept open but nothing is routed through it.
 */
package libcore

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket

class CoreController(
    private val httpPort: Int,
    private val username: String?,
    private val password: String?,
) {
    /** Bytes sent from local clients towards their destinations. */
    val uplink = AtomicLong()
    /** Bytes received from destinations for local clients. */
    val downlink = AtomicLong()

    /** The VPN interface descriptor; the stand-in holds it only, it routes nothing. */
    var tunFd: Int = -1
        private set

    @Volatile
    private var server: ServerSocket? = null
    private var pool: ExecutorService? = null
    private val sockets = Collections.synchronizedSet(mutableSetOf<Socket>())

    val isRunning: Boolean get() = server?.isClosed == false

    /** Binds the proxy port; throws when the port is taken, so the service can report the failure. */
    fun start() {
        if (isRunning) return
        val socket = ServerSocket()
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50)
        val executor = Executors.newCachedThreadPool { Thread(it, "core-proxy").apply { isDaemon = true } }
        server = socket
        pool = executor
        executor.execute {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                sockets.add(client)
                runCatching { executor.execute { handle(client) } }.onFailure { close(client) }
            }
        }
    }

    fun stop() {
        runCatching { server?.close() }
        server = null
        synchronized(sockets) { sockets.toList() }.forEach(::close)
        pool?.shutdownNow()
        pool = null
        tunFd = -1
    }

    fun attachTun(fd: Int) {
        tunFd = fd
    }

    /**
     * Times one request to [url] through this proxy, the way the real core tests its outbound.
     * Returns milliseconds, or -1 when the proxy is down or the answer is not a 2xx/3xx.
     */
    fun measureDelay(url: String, timeoutMs: Int = 10_000): Long {
        if (!isRunning) return -1
        return runCatching {
            val uri = URI(url)
            val https = uri.scheme.equals("https", true)
            val host = uri.host ?: return -1
            val port = if (uri.port > 0) uri.port else if (https) 443 else 80
            val path = (uri.rawPath ?: "").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
            val start = System.nanoTime()
            Socket().use { socket ->
                socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), timeoutMs)
                socket.soTimeout = timeoutMs
                val auth = authHeader()?.let { "Proxy-Authorization: $it\r\n" }.orEmpty()
                val code = if (https) {
                    socket.getOutputStream().write("CONNECT $host:$port HTTP/1.1\r\nHost: $host:$port\r\n$auth\r\n".toByteArray())
                    val established = statusCode(readHead(socket.getInputStream()) ?: return -1)
                    if (established != 200) return -1
                    // Tunnel open: the TLS session runs end to end with the destination.
                    val tls = HttpsURLConnection.getDefaultSSLSocketFactory()
                        .createSocket(socket, host, port, true) as SSLSocket
                    tls.startHandshake()
                    tls.getOutputStream().write("GET $path HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n\r\n".toByteArray())
                    statusCode(readHead(tls.getInputStream()) ?: return -1).also { tls.close() }
                } else {
                    socket.getOutputStream().write("GET $url HTTP/1.1\r\nHost: $host\r\n${auth}Connection: close\r\n\r\n".toByteArray())
                    statusCode(readHead(socket.getInputStream()) ?: return -1)
                }
                // A success is at least 1 ms: the app reads 0 as "not tested".
                if (code in 200..399) ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1) else -1
            }
        }.getOrDefault(-1)
    }

    private fun authHeader(): String? {
        if (username.isNullOrEmpty() && password.isNullOrEmpty()) return null
        return "Basic " + Base64.getEncoder().encodeToString("${username.orEmpty()}:${password.orEmpty()}".toByteArray())
    }

    private fun handle(client: Socket) {
        var upstream: Socket? = null
        try {
            client.soTimeout = 60_000
            val input = client.getInputStream()
            val output = client.getOutputStream()
            val head = readHead(input) ?: return
            val lines = head.split("\r\n")
            val parts = lines.first().split(" ")
            if (parts.size < 3) return reply(output, "400 Bad Request")
            val (method, target, version) = parts
            val headers = lines.drop(1).filter { it.isNotEmpty() }
            val expected = authHeader()
            if (expected != null) {
                val given = headers.firstOrNull { it.startsWith("Proxy-Authorization:", true) }
                    ?.substringAfter(':')?.trim()
                if (given != expected) {
                    return reply(output, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"proxy\"\r\n")
                }
            }
            if (method.equals("CONNECT", true)) {
                val host = target.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
                val port = target.substringAfterLast(':').toIntOrNull() ?: 443
                upstream = runCatching { open(host, port) }.getOrNull() ?: return reply(output, "502 Bad Gateway")
                output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                output.flush()
            } else {
                val uri = runCatching { URI(target) }.getOrNull()
                if (uri?.scheme?.equals("http", true) != true || uri.host == null) return reply(output, "400 Bad Request")
                upstream = runCatching { open(uri.host, if (uri.port > 0) uri.port else 80) }.getOrNull()
                    ?: return reply(output, "502 Bad Gateway")
                val path = (uri.rawPath ?: "").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
                // One request per upstream connection: the answer ends when the destination closes.
                val forwarded = headers.filterNot {
                    val name = it.substringBefore(':').trim()
                    name.equals("Proxy-Authorization", true) || name.equals("Proxy-Connection", true) ||
                        name.equals("Connection", true)
                }
                val request = "$method $path $version\r\n" + forwarded.joinToString("") { "$it\r\n" } + "Connection: close\r\n\r\n"
                val bytes = request.toByteArray()
                upstream.getOutputStream().write(bytes)
                uplink.addAndGet(bytes.size.toLong())
            }
            val remote = upstream ?: return
            // Client to destination on a pool thread; when the destination is done, both close.
            pool?.execute {
                runCatching {
                    pump(input, remote.getOutputStream(), uplink)
                    remote.shutdownOutput()
                }
            }
            pump(remote.getInputStream(), output, downlink)
        } catch (_: Exception) {
            // A dropped client or destination ends only this connection.
        } finally {
            upstream?.let(::close)
            close(client)
        }
    }

    private fun open(host: String, port: Int): Socket {
        val socket = Socket()
        socket.connect(InetSocketAddress(host, port), 10_000)
        sockets.add(socket)
        return socket
    }

    private fun pump(from: InputStream, to: OutputStream, counter: AtomicLong) {
        val buffer = ByteArray(16 * 1024)
        runCatching {
            while (true) {
                val n = from.read(buffer)
                if (n < 0) break
                // Counted before it is written on: the client may hold the bytes before a stop reads the totals.
                counter.addAndGet(n.toLong())
                to.write(buffer, 0, n)
                to.flush()
            }
        }
    }

    private fun reply(output: OutputStream, status: String, extra: String = "") {
        output.write("HTTP/1.1 $status\r\n${extra}Content-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        output.flush()
    }

    private fun close(socket: Socket) {
        sockets.remove(socket)
        runCatching { socket.close() }
    }

    private companion object {
        /** Reads up to the blank line that ends a request or response head, byte by byte so no body is consumed. */
        fun readHead(input: InputStream): String? {
            val out = ByteArrayOutputStream()
            var matched = 0
            val end = "\r\n\r\n"
            while (matched < 4) {
                val b = input.read()
                if (b < 0 || out.size() > 64 * 1024) return null
                out.write(b)
                matched = if (b.toChar() == end[matched]) matched + 1 else if (b.toChar() == '\r') 1 else 0
            }
            return out.toString(Charsets.ISO_8859_1.name()).removeSuffix(end)
        }

        fun statusCode(head: String): Int = head.substringBefore("\r\n").split(" ").getOrNull(1)?.toIntOrNull() ?: -1
    }
}
