// Stand-in for the Xray core (libv2ray), a native library that no package registry serves.
package libv2ray

import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs the config's "socks" (SOCKS5, CONNECT) and "http" (CONNECT and absolute-URI requests)
 * inbounds and relays every connection directly to its destination. An inbound whose settings
 * list "accounts" (user, pass) takes only those: SOCKS5 by username/password (RFC 1929), HTTP by
 * Basic `Proxy-Authorization`.
 */
class CoreController(private val handler: CoreCallbackHandler) {
    private val listeners = mutableListOf<ServerSocket>()
    private val open = ConcurrentHashMap.newKeySet<Closeable>()

    @Volatile
    var isRunning = false
        private set

    /** Binds every supported inbound; throws when the config is unreadable or a port is taken. */
    @Synchronized
    fun startLoop(configContent: String, tunFd: Int) {
        check(!isRunning) { "core is already running" }
        // tunFd is never read and only the inbounds array is parsed, so outbounds and routing are
        // ignored and every connection goes straight to its destination; the Xray core instead
        // sends traffic through the config's outbounds.
        val inbounds = JsonParser.parseString(configContent).asJsonObject.getAsJsonArray("inbounds")
        try {
            inbounds?.forEach { element ->
                val inbound = element.asJsonObject
                val protocol = inbound.get("protocol")?.asString
                // Inbounds of any other protocol are skipped without binding, where the Xray core
                // would serve them.
                if (protocol != "socks" && protocol != "http") return@forEach
                val listen = inbound.get("listen")?.asString ?: "127.0.0.1"
                val server = ServerSocket()
                server.reuseAddress = true
                listeners += server
                server.bind(InetSocketAddress(InetAddress.getByName(listen), inbound.get("port").asInt))
                val accounts = inbound.getAsJsonObject("settings")?.getAsJsonArray("accounts")?.map {
                    val account = it.asJsonObject
                    account.get("user").asString to (account.get("pass")?.asString ?: "")
                }.orEmpty()
                daemon("core-$protocol-${server.localPort}") { acceptLoop(server, protocol == "socks", accounts) }
            }
        } catch (e: Exception) {
            closeAll()
            throw e
        }
        isRunning = true
        handler.startup()
    }

    @Synchronized
    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        closeAll()
        handler.shutdown()
    }

    private fun closeAll() {
        listeners.forEach { runCatching { it.close() } }
        listeners.clear()
        open.forEach { runCatching { it.close() } }
        open.clear()
    }

    private fun daemon(name: String, block: () -> Unit) =
        Thread(block, name).apply { isDaemon = true }.start()

    private fun acceptLoop(server: ServerSocket, socks: Boolean, accounts: List<Pair<String, String>>) {
        while (!server.isClosed) {
            val client = try { server.accept() } catch (e: Exception) { return }
            open += client
            daemon("core-conn") {
                try {
                    if (socks) serveSocks(client, accounts) else serveHttp(client, accounts)
                } catch (_: Exception) {
                } finally {
                    runCatching { client.close() }
                    open -= client
                }
            }
        }
    }

    private fun connect(host: String, port: Int): Socket {
        val remote = Socket()
        open += remote
        remote.connect(InetSocketAddress(host, port), 10_000)
        return remote
    }

    private fun serveSocks(client: Socket, accounts: List<Pair<String, String>>) {
        val input = DataInputStream(client.getInputStream())
        val out = client.getOutputStream()
        if (input.readUnsignedByte() != 5) return
        val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
        // 0: no authentication, 2: username/password; 0xFF: none of the offered methods is accepted.
        val method = if (accounts.isEmpty()) 0 else 2
        if (method.toByte() !in methods) return out.write(byteArrayOf(5, 0xFF.toByte()))
        out.write(byteArrayOf(5, method.toByte()))
        if (method == 2) {
            if (input.readUnsignedByte() != 1) return
            val user = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
            val pass = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
            val ok = (user to pass) in accounts
            out.write(byteArrayOf(1, if (ok) 0 else 1))
            if (!ok) return
        }
        input.readUnsignedByte()
        val cmd = input.readUnsignedByte()
        input.readUnsignedByte()
        val host = when (input.readUnsignedByte()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
            3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
            4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
            else -> return reply(out, 8)
        }
        val port = input.readUnsignedShort()
        // Only CONNECT is served: UDP ASSOCIATE gets reply 7, command not supported, whereas the
        // Xray socks inbound relays UDP when its settings enable it.
        if (cmd != 1) return reply(out, 7)
        val remote = try { connect(host!!, port) } catch (e: Exception) { return reply(out, 5) }
        reply(out, 0)
        relay(client, input, remote)
    }

    private fun reply(out: OutputStream, code: Int) {
        out.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
        out.flush()
    }

    private fun serveHttp(client: Socket, accounts: List<Pair<String, String>>) {
        val input = BufferedInputStream(client.getInputStream())
        val out = client.getOutputStream()
        val lines = readHead(input) ?: return
        val parts = lines.first().split(" ")
        if (parts.size < 3) return
        if (accounts.isNotEmpty()) {
            val given = lines.drop(1).firstOrNull { it.substringBefore(':').trim().equals("proxy-authorization", true) }
                ?.substringAfter(':')?.trim()
            val allowed = accounts.map { (user, pass) -> "Basic " + Base64.getEncoder().encodeToString("$user:$pass".toByteArray()) }
            if (given !in allowed) {
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n" +
                    "Content-Length: 0\r\nConnection: close\r\n\r\n").toByteArray())
                return
            }
        }
        if (parts[0].equals("CONNECT", true)) {
            val uri = URI("tcp://${parts[1]}")
            val remote = try { connect(uri.host, if (uri.port > 0) uri.port else 443) } catch (e: Exception) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
                return
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            out.flush()
            relay(client, input, remote)
            return
        }
        val uri = URI(parts[1])
        if (uri.host == null) {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        val remote = try { connect(uri.host, if (uri.port > 0) uri.port else 80) } catch (e: Exception) {
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        val path = (uri.rawPath?.ifEmpty { null } ?: "/") + (uri.rawQuery?.let { "?$it" } ?: "")
        val head = StringBuilder("${parts[0]} $path ${parts[2]}\r\n")
        lines.drop(1).filterNot {
            val name = it.substringBefore(':').trim().lowercase()
            name == "connection" || name == "proxy-connection" || name == "proxy-authorization" || name == "keep-alive"
        }.forEach { head.append(it).append("\r\n") }
        head.append("Connection: close\r\n\r\n")
        remote.getOutputStream().write(head.toString().toByteArray())
        relay(client, input, remote)
    }

    /** Reads the request head up to the blank line; null when the stream ends first. */
    private fun readHead(input: InputStream): List<String>? {
        val buf = ByteArrayOutputStream()
        var last4 = 0
        while (last4 != 0x0d0a0d0a) {
            val b = input.read()
            if (b < 0 || buf.size() > 65_536) return null
            buf.write(b)
            last4 = (last4 shl 8) or b
        }
        return String(buf.toByteArray(), Charsets.ISO_8859_1).split("\r\n").filter { it.isNotEmpty() }
    }

    /** Copies both ways until the destination closes; the client's end only half-closes it. */
    private fun relay(client: Socket, clientIn: InputStream, remote: Socket) {
        daemon("core-up") {
            try {
                clientIn.copyTo(remote.getOutputStream())
                remote.shutdownOutput()
            } catch (_: Exception) {
                runCatching { remote.close() }
            }
        }
        try {
            remote.getInputStream().copyTo(client.getOutputStream())
        } finally {
            runCatching { remote.close() }
            open -= remote
            runCatching { client.close() }
        }
    }
}
