// Stand-in for the community service, which can't be had here: a small working server with accounts,
// sessions, email verification codes and password-reset notices written to its log instead of mailed,
// reports near a position with expiry and confirmations, and avatars, all kept in memory.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import kotlin.math.cos
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class CommunityServer(private val port: Int = 8080) {
    private class Account(val email: String, val password: String, val displayName: String, val code: String) {
        var verified = false
        var score = 0
        var avatar: ByteArray? = null
        var avatarType = "image/jpeg"
        fun json() = JSONObject().put("displayName", displayName).put("verified", verified).put("score", score)
            .put("hasAvatar", avatar != null)
    }

    private class Report(val id: String, val category: String, val lat: Double, val lon: Double, val note: String, val created: Instant) {
        var confirmations = 0
        var removals = 0
        val expires: Instant = created.plusSeconds(2 * 60 * 60)
        fun json() = JSONObject().put("id", id).put("category", category).put("lat", lat).put("lon", lon).put("note", note)
            .put("createdAt", created.toString()).put("expiresAt", expires.toString())
            .put("confirmations", confirmations).put("removals", removals).put("status", "active")
    }

    private class Refusal(val status: Int, message: String) : Exception(message)

    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, Account>()
    private val reports = mutableListOf<Report>()
    private var server: HttpServer? = null

    /** What a mail service would have sent, one line each. */
    val log = mutableListOf<String>()

    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> synchronized(this@CommunityServer) { handle(exchange) } }
            start()
        }
    }

    fun stop() = server?.stop(0)

    private fun write(line: String) {
        log += line
        println("community stub: $line")
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body, type) = try {
            Triple(200, route(exchange), "application/json")
        } catch (refusal: Refusal) {
            Triple(refusal.status, JSONObject().put("message", refusal.message).toString().toByteArray(), "application/json")
        } catch (error: Exception) {
            Triple(400, JSONObject().put("message", "Bad request: ${error.message}").toString().toByteArray(), "application/json")
        }
        val contentType = if (exchange.requestURI.path == "/me/avatar" && exchange.requestMethod == "GET" && status == 200) {
            sessions[token(exchange)]?.avatarType ?: type
        } else type
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, body.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(body) }
    }

    private fun token(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun route(exchange: HttpExchange): ByteArray {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val raw = exchange.requestBody.readBytes()
        val body = if (raw.isNotEmpty() && exchange.requestHeaders.getFirst("Content-Type") == "application/json") JSONObject(String(raw)) else JSONObject()
        val account = sessions[token(exchange)]
        fun signedIn() = account ?: throw Refusal(401, "Sign in again to continue.")
        fun verified() = signedIn().also { if (!it.verified) throw Refusal(403, "Verify your email before sending reports.") }
        val answer: Any = when {
            method == "POST" && path == "/signup" -> {
                val email = body.getString("email").lowercase()
                if (email in accounts) throw Refusal(409, "An account already exists for that email.")
                if (body.getString("password").length < 12) throw Refusal(400, "Use at least 12 characters for your password.")
                val created = Account(email, body.getString("password"), body.getString("displayName"), (100000..999999).random().toString())
                accounts[email] = created
                write("verification code for $email: ${created.code}")
                session(created)
            }
            method == "POST" && path == "/signin" -> {
                val found = accounts[body.getString("email").lowercase()]
                if (found == null || found.password != body.getString("password")) throw Refusal(401, "Email or password is not correct.")
                session(found)
            }
            method == "POST" && path == "/password-reset" -> {
                accounts[body.getString("email").lowercase()]?.let { write("password reset notice for ${it.email}") }
                JSONObject().put("message", "If that address has an account, a reset link is on its way.")
            }
            method == "POST" && path == "/verify" -> signedIn().apply { if (body.getString("code") == code) verified = true }.json()
            method == "GET" && path == "/me" -> signedIn().json()
            method == "PUT" && path == "/me/avatar" -> signedIn().apply {
                avatar = raw
                avatarType = exchange.requestHeaders.getFirst("Content-Type") ?: "image/jpeg"
            }.json()
            method == "GET" && path == "/me/avatar" -> return signedIn().avatar ?: throw Refusal(404, "No profile photo.")
            method == "GET" && path == "/reports" -> {
                val query = exchange.requestURI.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=").toDouble() }
                JSONObject().put("reports", JSONArray(live().filter { distance(it, query.getValue("lat"), query.getValue("lon")) <= 10_000 }.map { it.json() }))
            }
            method == "POST" && path == "/reports" -> {
                verified()
                val category = body.getString("category")
                val lat = body.getDouble("lat")
                val lon = body.getDouble("lon")
                // A matching report within 150 m takes the new one as a confirmation.
                live().firstOrNull { it.category == category && distance(it, lat, lon) <= 150 }?.apply { confirmations++ }?.json()
                    ?: Report(UUID.randomUUID().toString(), category, lat, lon, body.optString("note"), Instant.now()).also { reports += it }.json()
            }
            method == "POST" && path.startsWith("/reports/") && path.endsWith("/confirm") -> {
                val confirmer = verified()
                val report = live().firstOrNull { it.id == path.removePrefix("/reports/").removeSuffix("/confirm") }
                    ?: throw Refusal(404, "That report has ended.")
                if (body.getBoolean("present")) report.confirmations++ else report.removals++
                confirmer.score++
                // Two "Gone" answers end a report.
                if (report.removals >= 2) reports -= report
                JSONObject().put("report", if (report in reports) report.json() else JSONObject.NULL)
            }
            else -> throw Refusal(404, "Not found")
        }
        return answer.toString().toByteArray()
    }

    private fun session(account: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        return JSONObject().put("token", token).put("account", account.json())
    }

    private fun live() = reports.filter { it.expires.isAfter(Instant.now()) }

    private fun distance(report: Report, lat: Double, lon: Double): Double {
        val dy = (report.lat - lat) * 111_320.0
        val dx = (report.lon - lon) * 111_320.0 * cos(Math.toRadians(lat))
        return sqrt(dx * dx + dy * dy)
    }
}
