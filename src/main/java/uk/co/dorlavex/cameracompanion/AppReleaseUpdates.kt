/*
 * Fetches a JSON release manifest over HTTP, checks it and turns it into an AppRelease, and opens
 * links through an ACTION_VIEW intent. latest() makes the request and passes the body to parse(),
 * which requires a non-blank version name and an APK link under the update host.
 */
package uk.co.dorlavex.cameracompanion

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object AppReleaseUpdates {
    const val MANIFEST_URL = "https://updates.example/release.json"
    const val WEBSITE_URL = "https://updates.example/instructions.html"

    fun latest(): AppRelease {
        val connection = URL(MANIFEST_URL).openConnection() as HttpURLConnection
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        // Redirects are not followed, so a 3xx reply fails the status check below.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "CameraCompanion/${BuildConfig.VERSION_NAME}")
        val status = connection.responseCode
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        // A missing stream becomes an empty string, which parse() cannot read as JSON.
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        connection.disconnect()
        if (status !in 200..299) error("Update service returned $status")
        return parse(body)
    }

    fun parse(json: String): AppRelease {
        val manifest = JSONObject(json)
        val versionCode = manifest.getInt("versionCode")

        val versionName = manifest.getString("versionName").trim()

        require(versionName.isNotBlank())

        val apkUrl = manifest.getString("apkUrl")

        // Only accept APK downloads from the update host itself.
        require(apkUrl.startsWith("https://updates.example/"))

        // Unlike the other fields, published may be absent without failing.
        val published = manifest.optString("published")

        return AppRelease(versionCode, versionName, apkUrl, published)
    }

    fun open(context: Context, url: String) =
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
