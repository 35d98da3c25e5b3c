package uk.co.dorlavex.cameracompanion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStoreTest {
    @get:Rule val state = AppState()

    private fun file(vararg ids: String) = """{"schema":1,"licence":"ODbL-1.0","date":"2026-12-10","cameras":[${
        ids.joinToString(",") { """{"id":"$it","lat":52.2,"lon":0.12,"mph":40,"type":"speed"}""" }
    }]}""".byteInputStream()

    @Test fun freshInstallDrivesOnTheBundledData() {
        val store = AppStore.get(app).apply { load() }
        assertEquals(DataInfo(count = 6, date = "2026-12-01", missingSpeed = 2), store.dataInfo.value)
        assertEquals(6, store.cameras.size)
    }

    @Test fun importReplacesTheDataAndSurvivesARestart() {
        val store = AppStore.get(app).apply { load() }
        assertEquals(2, store.importData(file("a", "b")))
        assertEquals(listOf("a", "b"), store.cameras.map { it.id })
        assertEquals(2, restartedStore().apply { load() }.dataInfo.value.count)
    }

    @Test fun aRejectedImportKeepsTheData() {
        val store = AppStore.get(app).apply { load() }
        val error = runCatching { store.importData(file("a", "a")) }.exceptionOrNull()
        assertEquals("Duplicate camera identifiers", error?.message)
        assertEquals(6, store.cameras.size)
        assertEquals(6, restartedStore().apply { load() }.cameras.size)
    }

    @Test fun anUnreadableImportFallsBackToTheBundledDataWithAWarning() {
        AppStore.get(app).apply { load(); importData(file("a")) }
        app.filesDir.resolve("custom-cameras.json").writeText("{")
        val info = restartedStore().apply { load() }.dataInfo.value
        assertEquals(6, info.count)
        assertNotNull(info.warning)
    }

    @Test fun pinsAreKeptExportedAndImportAgain() {
        val store = AppStore.get(app).apply { load() }
        store.addPin(51.5, -0.1)
        assertEquals(AppStore.PIN, store.cameras.last().source)
        val restarted = restartedStore().apply { load() }
        assertEquals(7, restarted.cameras.size)
        assertEquals(1, restarted.importData(restarted.exportPins().byteInputStream()))
        restarted.removePin(restarted.pins.value.single().id)
        assertTrue(restartedStore().pins.value.isEmpty())
        // A pin outside the UK is refused by the camera file's own rules.
        assertFalse(runCatching { store.addPin(48.8, 2.3) }.isSuccess)
    }
}
