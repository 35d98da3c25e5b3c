/*
 * Keeps the device's UK camera data current by downloading a JSON feed, checking it and importing
 * it into AppStore. schedule registers one persisted daily job that needs any network and a
 * battery that is not low. check runs the download, guarded by an atomic flag, and reports
 * progress through the busy and message flows that callers can observe. A successful status line
 * is saved to shared preferences so that restoreStatus can show it again on a later start. Nothing
 * is imported while a drive or sample drive is running, and every failure leaves the saved data
 * untouched.
 */
package uk.co.dorlavex.cameracompanion

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.Network
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.flow.MutableStateFlow

object CameraUpdates {
    /**
     * Fixed identifier for the job, which lets schedule find an already pending one instead of
     * adding a second.
     */
    private const val JOB_ID = 5101
    const val URL_STRING =
        "https://camera-feed.example/camera-companion/uk-cameras.json?schema=1"
    /**
     * Guards entry to check; busy only reports that state, while this flag is what refuses a call
     * that overlaps another.
     */
    private val lock = AtomicBoolean(false)
    val busy = MutableStateFlow(false)
    val message = MutableStateFlow("Updates are checked daily when a network is available.")

    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // An existing pending job is left as it is, so calling this on every start does not reset
        // its timing.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        // Period is 24 × 60 × 60 × 1000 = 86,400,000 ms (one day), and the exponential backoff
        // starts at 3,600,000 ms (one hour).
        val job = JobInfo.Builder(
            JOB_ID,
            ComponentName(context, CameraUpdateJob::class.java)
        )
            .setPeriodic(24L * 60 * 60 * 1000)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setRequiresBatteryNotLow(true)
            .setBackoffCriteria(60L * 60 * 1000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .setPersisted(true)
            .build()
        // A scheduling failure only changes the status text; manual checks through check still
        // work.
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
            message.value = "Automatic checks could not be scheduled. You can check manually below."
        }
    }

    fun check(context: Context, network: Network? = null): Boolean {
        // An overlapping call returns true straight away without doing any work, and the finally
        // block clears the flag again.
        if (!lock.compareAndSet(false, true)) return true
        busy.value = true
        var connection: HttpsURLConnection? = null
        return try {
            // This early return still runs the finally block, so busy and lock are reset.
            if (Session.state.value.active || Session.state.value.demo) {
                message.value = "The next update will be checked after your drive."
                return false
            }
            message.value = "Checking UK camera data…"
            val url = URL(URL_STRING)
            // When a network is passed, the connection goes over that network; otherwise the
            // default route is used.
            connection = (network?.openConnection(url) ?: url.openConnection()) as HttpsURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            // With redirects off, a 3xx reply fails the HTTP_OK check below.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty(
                "User-Agent",
                "CameraCompanion/${BuildConfig.VERSION_NAME}"
            )
            // require throws IllegalArgumentException, and the catch-all turns it into the generic
            // failure message.
            require(connection.responseCode == HttpsURLConnection.HTTP_OK) {
                "Feed unavailable"
            }
            // Parameters such as "; charset=utf-8" are removed before comparing; a missing content
            // type fails.
            require(connection.contentType?.substringBefore(';') == "application/json") {
                "Unexpected response"
            }
            // The whole body is buffered so the same bytes can first be parsed for checking and
            // then imported.
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    // Lets an interrupted thread stop mid-download; the InterruptedException is
                    // caught below like any other failure.
                    if (Thread.currentThread().isInterrupted) throw InterruptedException()
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Feed is capped at 10 MiB
                    require(output.size() + read <= 10_485_760)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // Parsed only to check the date and count the cameras; the store is not touched yet.
            val parsed = CameraDataReader.read(ByteArrayInputStream(bytes))
            val store = AppStore.get(context)
            // Loads the saved data first so dataInfo holds the current date before the comparison.
            if (store.cameras.isEmpty()) store.load()
            validateDate(
                parsed.date,
                store.dataInfo.value.date,
                LocalDate.now()
            )
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            // Checked again because a drive may have started while the download ran, and data is
            // not replaced during one.
            if (Session.state.value.active || Session.state.value.demo) {
                message.value = "Camera update postponed until after your drive."
                return false
            }
            // A fresh stream is needed because the first one was read to its end by the parser.
            store.importData(ByteArrayInputStream(bytes))
            // Day, short month name and 24-hour time, formatted with the UK locale.
            val checked = ZonedDateTime.now()
                .format(DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.UK))
            message.value =
                "Checked $checked · ${parsed.cameras.size} cameras available."
            // The status text itself is saved, and restoreStatus reads it back under the same file
            // and key.
            context.getSharedPreferences("camera-updates", Context.MODE_PRIVATE).edit()
                .putString("lastSuccess", message.value)
                .apply()
            true
        } catch (_: Exception) {
            message.value = "Could not check for updates. Your saved camera data is still available."
            false
        } finally {
            connection?.disconnect()
            busy.value = false
            lock.set(false)
        }
    }

    /**
     * Leaves the current message alone when no successful check has been saved.
     */
    fun restoreStatus(context: Context) {
        context.getSharedPreferences("camera-updates", Context.MODE_PRIVATE)
            .getString("lastSuccess", null)
            ?.let { message.value = it }
    }

    /**
     * incoming must be an ISO yyyy-MM-dd date, or parse throws, which check also catches. With
     * today as D, D+1 passes and D+2 fails; D−30 passes and D−31 fails. A date equal to current
     * passes, and a blank current skips that test.
     */
    internal fun validateDate(incoming: String, current: String, today: LocalDate) {
        val date = LocalDate.parse(incoming)
        require(!date.isAfter(today.plusDays(1))) { "Future dataset" }
        require(!date.isBefore(today.minusDays(30))) { "Stale feed" }
        require(
            current.isBlank() ||
                !date.isBefore(LocalDate.parse(current))
        ) { "Older dataset" }
    }
}
