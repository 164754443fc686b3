// Stand-in for the app's API server (it can't be had here): a small HTTPS server on this machine, with a
// self-signed certificate for localhost (localhost.p12), that issues tokens and serves the VPN servers of
// servers.json as the list and its mirror.
package hosts

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object ApiServer {
    const val PORT = 8443
    const val LIST_PATH = "/api/servers"
    const val MIRROR_PATH = "/api/servers-mirror"
    const val TOKEN_PATH = "/api/token"
    private val PASSWORD = "localhost".toCharArray()

    private val servers = JSONArray(File("stubs/hosts/servers.json").readText())
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    /** Paths that answer 503, as a server that is down does. */
    val failing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Requests seen on each path. */
    val hits = ConcurrentHashMap<String, AtomicInteger>()

    private var server: HttpsServer? = null

    /** Starts listening on localhost, once. */
    @Synchronized
    fun start() {
        if (server != null) return
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/hosts/localhost.p12").inputStream().use { keyStore.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, PASSWORD)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keyManagers.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("localhost", PORT), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            serve(TOKEN_PATH) {
                val token = UUID.randomUUID().toString()
                tokens.add(token)
                JSONObject().put("token", token).toString()
            }
            serve(LIST_PATH, ::serverList)
            serve(MIRROR_PATH, ::serverList)
            start()
        }
    }

    /** Answers path with what answer gives, or 401 where it gives null; counts each request. */
    private fun HttpsServer.serve(path: String, answer: (HttpExchange) -> String?) {
        createContext(path) { ex ->
            hits.computeIfAbsent(path) { AtomicInteger() }.incrementAndGet()
            val down = path in failing
            val body = if (down) null else answer(ex)
            val bytes = body?.toByteArray() ?: ByteArray(0)
            ex.sendResponseHeaders(if (down) 503 else if (body == null) 401 else 200,
                if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    /**
     * The servers whose tag is X-Tag-ID, less the one whose ip is X-IP (the one the client is on),
     * each with its profile, where it has one, in base64; 401 unless X-Token is a token issued here.
     */
    private fun serverList(ex: HttpExchange): String? {
        val headers = ex.requestHeaders
        if (headers.getFirst("X-Token") !in tokens) return null
        val data = JSONArray()
        for (i in 0 until servers.length()) {
            val server = servers.getJSONObject(i)
            val ip = server.getString("ip")
            if (ip != headers.getFirst("X-IP") && server.getString("tag") == headers.getFirst("X-Tag-ID")) {
                val ovpn = server.optString("profile", null)?.let { Base64.getEncoder().encodeToString(it.toByteArray()) }
                data.put(JSONObject().put("ip", ip).putOpt("ovpn", ovpn))
            }
        }
        return JSONObject().put("data", data).toString()
    }
}
