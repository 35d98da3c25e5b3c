package uk.co.dorlavex.cameracompanion

import android.content.Context
import androidx.core.content.edit
import java.io.File
import java.io.InputStream
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Camera data, saved pins and settings. The imported camera file and the pins are files in the
 * app's storage, the settings a SharedPreferences file.
 */
class AppStore private constructor(private val context: Context) {
    private val custom = File(context.filesDir, "custom-cameras.json")
    private val pinFile = File(context.filesDir, "saved-pins.json")
    private val settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** The loaded cameras followed by the saved pins. */
    @Volatile
    var cameras: List<Camera> = emptyList()
        private set
    private var loaded: List<Camera> = emptyList()
    val pins = MutableStateFlow(readPins())
    val dataInfo = MutableStateFlow(DataInfo())
    val preferences = MutableStateFlow(settings.run {
        val defaults = Preferences()
        Preferences(
            theme = getString("theme", defaults.theme) ?: defaults.theme,
            autoStart = getBoolean("autoStart", defaults.autoStart),
            updateOnOpen = getBoolean("updateOnOpen", defaults.updateOnOpen),
            keepAwake = getBoolean("keepAwake", defaults.keepAwake),
            speedAlerts = getBoolean("speedAlerts", defaults.speedAlerts),
            redLightAlerts = getBoolean("redLightAlerts", defaults.redLightAlerts),
            voice = getBoolean("voice", defaults.voice),
            alertDistance = AlertDistance.selected(getInt("alertDistance", defaults.alertDistance)),
            unlockedLockscreen = getBoolean("unlockedLockscreen", defaults.unlockedLockscreen),
        )
    })

    /**
     * Reads the imported file, or the bundled asset when there is none or it fails. A failing
     * asset leaves no cameras but the pins and reports the error.
     */
    @Synchronized
    fun load() {
        dataInfo.value = try {
            val (data, fellBack) = CameraDataReader.load(
                if (custom.exists()) ({ custom.inputStream() }) else null,
            ) { context.assets.open(CameraDataReader.ASSET) }
            loaded = data.cameras
            DataInfo(
                count = data.cameras.size,
                date = data.date,
                missingSpeed = data.cameras.count { it.speedMph == null },
                warning = if (fellBack) "Your imported camera file could not be read, so the bundled data is in use." else null,
            )
        } catch (error: Exception) {
            loaded = emptyList()
            DataInfo(error = "Camera data could not be read: ${error.message}")
        }
        cameras = loaded + pins.value
    }

    fun save(value: Preferences) {
        settings.edit {
            putString("theme", value.theme)
            putBoolean("autoStart", value.autoStart)
            putBoolean("updateOnOpen", value.updateOnOpen)
            putBoolean("keepAwake", value.keepAwake)
            putBoolean("speedAlerts", value.speedAlerts)
            putBoolean("redLightAlerts", value.redLightAlerts)
            putBoolean("voice", value.voice)
            putInt("alertDistance", value.alertDistance)
            putBoolean("unlockedLockscreen", value.unlockedLockscreen)
        }
        preferences.value = value
    }

    /**
     * Keeps a file that the reader accepts as the camera data and returns its camera count. A
     * rejected file throws with the reader's message and changes nothing.
     */
    @Synchronized
    fun importData(input: InputStream): Int {
        val bytes = input.use { it.readBytes() }
        val count = CameraDataReader.read(bytes.inputStream()).cameras.size
        custom.writeBytes(bytes)
        load()
        return count
    }

    @Synchronized
    fun addPin(latitude: Double, longitude: Double) {
        val pin = Camera("pin-${System.currentTimeMillis()}", latitude, longitude, name = "Saved pin", source = PIN)
        val json = pinsJson(pins.value + pin)
        // The reader's own rules decide what a pin may be, so a saved file always reads back.
        CameraDataReader.parse(JSONObject(json))
        pinFile.writeText(json)
        pins.value = pins.value + pin
        cameras = loaded + pins.value
    }

    @Synchronized
    fun removePin(id: String) {
        pins.value = pins.value.filterNot { it.id == id }
        if (pins.value.isEmpty()) pinFile.delete() else pinFile.writeText(pinsJson(pins.value))
        cameras = loaded + pins.value
    }

    /** The pins in the camera file schema, so an exported file imports again. */
    fun exportPins(): String = pinsJson(pins.value)

    private fun readPins(): List<Camera> = if (!pinFile.exists()) emptyList() else
        runCatching { CameraDataReader.read(pinFile.inputStream()).cameras.map { it.copy(source = PIN) } }
            .getOrDefault(emptyList())

    private fun pinsJson(list: List<Camera>): String = JSONObject()
        .put("schema", 1)
        .put("licence", "ODbL-1.0")
        .put("date", LocalDate.now().toString())
        .put("cameras", JSONArray(list.map {
            JSONObject().put("id", it.id).put("lat", it.latitude).put("lon", it.longitude)
                .put("name", it.name).put("type", it.type.name.lowercase())
        }))
        .toString(2)

    companion object {
        const val PIN = "Your saved pin"

        @Volatile
        private var instance: AppStore? = null

        /** One store per application, so per process. */
        fun get(context: Context): AppStore = synchronized(this) {
            instance?.takeIf { it.context === context.applicationContext }
                ?: AppStore(context.applicationContext).also { instance = it }
        }
    }
}
