// Stand-in for the camera-data feed and the release manifest host, which can't be reached here: a small HTTPS
// server that serves the files of one folder, by request path, for both host names. The test JVM resolves
// camera-feed.example and updates.example to this machine (stubs/hosts) and trusts the build's certificate.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class FeedServer(private val root: File, private val keyStore: File = File("target/stub-tls.p12")) {
    private var server: HttpsServer? = null

    fun start() {
        val password = "stubpass".toCharArray()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }, password)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            createContext("/") { exchange ->
                val file = File(root, exchange.requestURI.path.trimStart('/'))
                val found = file.isFile && file.canonicalPath.startsWith(root.canonicalPath)
                val body = if (found) file.readBytes() else "Not found".toByteArray()
                exchange.responseHeaders.add("Content-Type", when {
                    !found -> "text/plain"
                    file.name.endsWith(".json") -> "application/json"
                    file.name.endsWith(".html") -> "text/html"
                    else -> "application/octet-stream"
                })
                exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    fun stop() = server?.stop(0)
}
