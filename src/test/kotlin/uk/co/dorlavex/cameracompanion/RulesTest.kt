/*
 * Plain unit checks, with no UI, of bearing and distance maths, which fixes are trusted, when a
 * camera or road limit applies, when an overspeed warning fires, what a camera file must hold and
 * how readouts are worded. Most cases vary the one fix below with copy, so each assertion isolates
 * a single field.
 */
package uk.co.dorlavex.cameracompanion

import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the drive, the map and the data rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Accuracy 5 m, age 1 s, 13.4 m/s (about 30 mph), heading 90°, that is east.
     */
    private val fix = Fix(51.5, -0.1, 5f, 1.0, 13.4, 90.0)

    @Test fun geometry() {
        // London to Manchester is about 262 km.
        assertEquals(262_000.0, Geo.distance(51.5074, -0.1278, 53.4808, -2.2426), 1_000.0)
        // The difference is the smaller angle either way round: 350° and 10° are 340° apart
        // directly but 20° across north.
        assertEquals(20.0, Geo.difference(350.0, 10.0), 1e-9)
        assertEquals(20.0, Geo.difference(10.0, 350.0), 1e-9)
        assertEquals(180.0, Geo.difference(0.0, 180.0), 1e-9)
        // A bearing of -90° becomes 270°; a fix too slow or too inaccurate keeps the previous
        // heading of 10°.
        assertEquals(270.0, DrivingMapPolicy.heading(fix.copy(bearing = -90.0), 10.0), 1e-9)
        assertEquals(10.0, DrivingMapPolicy.heading(fix.copy(speedMps = 1.0), 10.0), 1e-9)
        assertEquals(10.0, DrivingMapPolicy.heading(fix.copy(accuracy = 80f), 10.0), 1e-9)
    }

    @Test fun trustworthyFixesAndOverLimit() {
        assertTrue(WarningEngine().valid(fix))
        // Rejected in turn: accuracy 51 m, negative accuracy, NaN latitude, an 11 s old reading
        // and longitude 181°; toString names the failing case.
        listOf(fix.copy(accuracy = 51f), fix.copy(accuracy = -1f), fix.copy(latitude = Double.NaN), fix.copy(age = 11.0), fix.copy(longitude = 181.0))
            .forEach { assertFalse(it.toString(), WarningEngine().valid(it)) }
        // Over means strictly above the limit, only while the third flag is set, and never with an
        // unknown speed.
        assertTrue(SpeedLimitStatus.isOver(31, 30, true))
        assertFalse(SpeedLimitStatus.isOver(30, 30, true))
        assertFalse(SpeedLimitStatus.isOver(31, 30, false))
        assertFalse(SpeedLimitStatus.isOver(null, 30, true))
        assertEquals(200, AlertDistance.selected(150))
        assertEquals(91.44, AlertDistance.metres(100), 1e-9)
        assertTrue(CameraType.UNKNOWN.enabled(speed = false, redLight = true))
        assertFalse(CameraType.SPEED.enabled(speed = false, redLight = true))
    }

    @Test fun roadMatchingAndOverspeed() {
        val high = RoadIdentity("osm", "high-street")
        val other = RoadIdentity("osm", "ring-road")
        val camera = Camera("c", 51.5, -0.1, roads = listOf(high))
        // The match taken at 1 000 is 1 s old at 2 000, so a different road rules the camera out.
        assertTrue(CameraRoadMatching.accepts(camera, fix, RoadMatch(high, 1_000), 2_000))
        assertFalse(CameraRoadMatching.accepts(camera, fix, RoadMatch(other, 1_000), 2_000))
        // A stale match or another provider's cannot rule a camera out.
        assertTrue(CameraRoadMatching.accepts(camera, fix, RoadMatch(other, 1_000), 12_000))
        assertTrue(CameraRoadMatching.accepts(camera, fix, RoadMatch(RoadIdentity("here", "9"), 1_000), 2_000))
        // Direction counts only when moving at 2 m/s or more.
        val eastbound = Camera("d", 51.5, -0.1, travelBearings = listOf(270.0))
        // Heading 90° is 180° from the watched 270°, so at 13.4 m/s the camera is dropped.
        assertFalse(CameraRoadMatching.accepts(eastbound, fix, null, 0))
        assertTrue(CameraRoadMatching.accepts(eastbound, fix.copy(speedMps = 1.0), null, 0))

        val warnings = OverspeedWarnings()
        val limit = RoadLimit(high, 20)
        // Each call uses a 20 mph limit on the same road as the match; 13.4 m/s is about 30 mph.
        fun warn(now: Long, road: RoadIdentity = high, speed: Double = 13.4) =
            warnings.shouldWarn(true, fix.copy(speedMps = speed), RoadMatch(road, now), RoadLimit(road, 20), now)
        assertFalse(limit.usable(RoadMatch(other, 0), fix, 0))
        assertFalse(warn(0))
        // The first over-limit reading at 0 does not warn; still over 3 s later it does, and not
        // again at 4 s.
        assertTrue(warn(3_000))
        assertFalse(warn(4_000))
        // Back under the limit re-arms, but the 60 s cooldown holds.
        assertFalse(warn(5_000, speed = 8.0))
        assertFalse(warn(6_000))
        assertFalse(warn(10_000))
        // 63 000 is 60 s after the warning at 3 000, so the cooldown has passed.
        assertTrue(warn(63_000))
        assertFalse(warn(64_000, road = other))
    }

    @Test fun cameraFilesAreCheckedWhole() {
        // Builds a one-camera file with the given header and returns the parse error message, or
        // null when it parses.
        fun read(camera: String, head: String = """"schema":1,"licence":"ODbL-1.0","date":"2026-12-01"""") =
            runCatching { CameraDataReader.parse(JSONObject("""{$head,"cameras":[$camera]}""")) }.exceptionOrNull()?.message
        val good = """{"id":"a","lat":52.0,"lon":-1.0"""
        assertEquals(null, read("$good}"))
        assertEquals("This importer accepts ODbL camera data", read("$good}", """"schema":1,"licence":"CC-BY","date":"2026-12-01""""))
        assertEquals("Camera outside UK bounding region", read("""{"id":"a","lat":48.8,"lon":2.3}"""))
        assertEquals("Invalid speed limit", read("""$good,"mph":4}"""))
        assertEquals("Invalid monitored travel bearing", read("""$good,"travelBearings":[360]}"""))
        assertEquals(CameraType.RED_LIGHT, CameraDataReader.parse(JSONObject("""{"schema":1,"licence":"ODbL-1.0","date":"2026-12-01","cameras":[$good,"type":"Red_Light"}]}""")).cameras.single().type)
        val today = LocalDate.parse("2026-12-16")
        // Arguments are new date, current date, today: an equal date passes, and so does one day
        // ahead of today with no current date.
        CameraUpdates.validateDate("2026-12-01", "2026-12-01", today)
        CameraUpdates.validateDate("2026-12-17", "", today)
        assertEquals("Older dataset", runCatching { CameraUpdates.validateDate("2026-11-30", "2026-12-01", today) }.exceptionOrNull()?.message)
    }

    @Test fun readoutsAndStatus() {
        val camera = Camera("c", 51.5, -0.1, speedMph = 30, type = CameraType.SPEED)
        val drive = DriveState(active = true, fix = fix, fixReceivedAt = 1_000, nearby = listOf(Candidate(camera, 347.0)))
        val reading = DrivingReadout.from(drive, 2_000)
        // 347 m is shown rounded to 350 m; 2 414 m is 1.5 mi.
        assertEquals(listOf("30", "30", "Speed camera · 350 m"), listOf(reading.speed, reading.limit, reading.camera))
        assertEquals("Speed camera · 1.5 mi", DrivingReadout.from(drive.copy(nearby = listOf(Candidate(camera, 2414.0))), 2_000).camera)
        assertEquals("GPS unavailable", DrivingReadout.from(drive, 900).status)
        val info = DataInfo(count = 6, date = "2026-12-01")
        val status = MonitoringStatus.from(drive, Preferences(voice = false), info, 2_000, LocalDate.parse("2026-12-10"))
        // A snapshot dated 1 December is 9 days old on 10 December, enough to recommend an update
        // and set attention.
        assertEquals(listOf("GPS: ready · ±5 m", "Camera snapshot: 9 days old · update recommended", "Visual alerts active · voice off"), listOf(status.gps, status.data, status.alerts))
        assertTrue(status.attention)
        assertEquals("Camera alerts switched off", MonitoringStatus.from(drive.copy(fixReceivedAt = 0), Preferences(speedAlerts = false, redLightAlerts = false), info, 2_000).alerts)
        assertEquals("Camera alerts are switched off", CarDashboard.from(drive.copy(fix = null), Preferences(speedAlerts = false, redLightAlerts = false), 2_000).status)
        assertEquals("Sample drive is only available on your phone", CarDashboard.from(drive.copy(demo = true), Preferences(), 2_000).status)
    }
}
