/*
 * Tests camera-data and app-release updates against a local FeedServer that serves whatever files
 * a test writes into its temporary folder. feed writes a camera file of a given date and size;
 * each test then triggers a check from Settings or calls CameraUpdates and AppReleaseUpdates
 * directly and reads the store and status message.
 */
package uk.co.dorlavex.cameracompanion

import android.app.job.JobScheduler
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FeedServer

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    private val folder = TemporaryFolder()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(folder).around(AppState()).around(rule)
    private lateinit var server: FeedServer

    @Before fun start() { server = FeedServer(folder.root).apply { start() } }
    @After fun stop() { server.stop() }

    private fun serve(path: String, text: String) = File(folder.root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Camera i sits at latitude 52.i, so a count of 3 gives 52.1, 52.2 and 52.3, all at 30 mph.
     */
    private fun feed(date: LocalDate, count: Int) = serve("camera-companion/uk-cameras.json", """{"schema":1,"licence":"ODbL-1.0","date":"$date","cameras":[${
        (1..count).joinToString(",") { """{"id":"feed-$it","lat":52.$it,"lon":-1.5,"mph":30,"type":"speed"}""" }
    }]}""")

    @Test fun checkNowImportsANewerFeed() {
        feed(LocalDate.now(), 3)
        rule.waitForText("Check now", tab = "Settings")
        rule.click("Check now")
        rule.waitForText("· 3 cameras available.")
        rule.waitForText("3 cameras · dated ${LocalDate.now()}")
        assertEquals(3, AppStore.get(app).cameras.size)
        // The daily job is registered for the same check.
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(5101)!!
        assertEquals(CameraUpdateJob::class.java.name, job.service.className)
    }

    @Test fun staleFutureOlderAndMidDriveFeedsLeaveTheDataAlone() {
        val store = AppStore.get(app).apply { load() }
        store.importData(feed(LocalDate.now().minusDays(1), 2).inputStream())
        // Dates 31 days old, 2 days ahead and 2 days old, the last older than the stored file from
        // yesterday; each is refused and the 2 stored cameras stay.
        for (date in listOf(LocalDate.now().minusDays(31), LocalDate.now().plusDays(2), LocalDate.now().minusDays(2))) {
            feed(date, 3)
            assertFalse(CameraUpdates.check(app))
            assertEquals("Could not check for updates. Your saved camera data is still available.", CameraUpdates.message.value)
            assertEquals(2, store.cameras.size)
        }
        feed(LocalDate.now(), 3)
        // A current-dated feed is held back while a drive is active.
        Session.state.value = DriveState(active = true)
        assertFalse(CameraUpdates.check(app))
        assertEquals("The next update will be checked after your drive.", CameraUpdates.message.value)
        assertEquals(2, store.cameras.size)
    }

    @Test fun aNewerReleaseIsOfferedFromTheUpdateHostOnly() {
        serve("release.json", """{"versionCode":11,"versionName":" 0.11.0 ","apkUrl":"https://updates.example/app-0.11.0.apk"}""")
        // The version name is trimmed and the missing fourth field comes back empty.
        assertEquals(AppRelease(11, "0.11.0", "https://updates.example/app-0.11.0.apk", ""), AppReleaseUpdates.latest())
        rule.waitForText("Check for app updates", tab = "Settings")
        rule.click("Check for app updates")
        rule.waitForText("Version 0.11.0 is available.")
        rule.click("Download 0.11.0")
        assertEquals(Uri.parse("https://updates.example/app-0.11.0.apk"), shadowOf(app).nextStartedActivity.data)
        // An APK link on another host makes parse fail.
        assertTrue(runCatching { AppReleaseUpdates.parse("""{"versionCode":12,"versionName":"0.12","apkUrl":"https://elsewhere.example/a.apk"}""") }.isFailure)
    }
}
