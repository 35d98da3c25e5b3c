/*
 * Turns a JSON camera file into a CameraDataset and rejects the whole file as soon as any check
 * fails. read consumes a stream and hands the parsed root to parse. parse validates the root
 * fields and then each camera entry in turn. load tries a custom source first and falls back to
 * the bundled one. Failed checks throw from require, and missing or mistyped fields throw from the
 * org.json getters, so a partly valid file never yields a partial dataset.
 */
package uk.co.dorlavex.cameracompanion

import java.io.InputStream
import java.time.LocalDate
import org.json.JSONObject

object CameraDataReader {
    const val ASSET = "uk-cameras.json"

    /**
     * use closes the stream even when parsing throws, so the caller's stream is spent after this
     * call.
     */
    fun read(input: InputStream): CameraDataset = input.use {
        parse(JSONObject(it.bufferedReader().readText()))
    }

    fun parse(root: JSONObject): CameraDataset {
        require(root.optInt("schema") == 1) { "Unsupported camera file format" }
        require(root.getString("licence") == "ODbL-1.0") { "This importer accepts ODbL camera data" }
        val date = root.getString("date")
        // The parsed value is discarded; this only proves the string is an ISO year-month-day
        // date, and the raw string is what the dataset keeps.
        LocalDate.parse(date)
        val array = root.getJSONArray("cameras")
        require(array.length() in 1..50_000) { "The file must contain 1 to 50,000 cameras" }
        val cameras = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val latitude = item.getDouble("lat")
            val longitude = item.getDouble("lon")
            require(latitude.isFinite() && longitude.isFinite() &&
                latitude in 49.8..61.0 && longitude in -8.3..2.0
            ) { "Camera outside UK bounding region" }
            // isNull is also true for an absent key, so a missing mph becomes null; a present
            // value such as 0 or 120 fails the 5..100 check.
            val mph = if (item.isNull("mph")) null else item.getInt("mph").also {
                require(it in 5..100) { "Invalid speed limit" }
            }
            val id = item.getString("id")
            require(id.isNotBlank() && id.length <= 100) { "Invalid camera identifier" }
            val bearingJson = item.optJSONArray("travelBearings")
            val travelBearings = if (bearingJson == null) {
                emptyList()
            } else {
                require(bearingJson.length() <= 8) { "Too many travel bearings" }
                (0 until bearingJson.length()).map {
                    val bearing = bearingJson.getDouble(it)
                    // The range is half-open, so 0.0 passes but 360.0 is rejected, and due north
                    // must be written as 0.
                    require(bearing.isFinite() && bearing in 0.0..<360.0) {
                        "Invalid monitored travel bearing"
                    }
                    bearing
                }
            }
            val roadJson = item.optJSONArray("roads")
            val roads = if (roadJson == null) {
                emptyList()
            } else {
                require(roadJson.length() <= 20) { "Too many road associations" }
                (0 until roadJson.length()).map {
                    val road = roadJson.getJSONObject(it)
                    RoadIdentity(road.getString("provider"), road.getString("segment")).also {
                        require(it.provider.length in 1..80 && it.segment.length in 1..160) {
                            "Invalid road association"
                        }
                    }
                }
            }
            Camera(
                id = id,
                latitude = latitude,
                longitude = longitude,
                speedMph = mph,
                name = item.optString("name", "Fixed camera").take(100),
                type = CameraType.parse(item.optString("type", "unknown")),
                travelBearings = travelBearings,
                roads = roads,
            )
        }
        // This runs only after every entry has been built, so a duplicate id is reported only when
        // all entries are otherwise valid.
        require(cameras.distinctBy { it.id }.size == cameras.size) { "Duplicate camera identifiers" }
        return CameraDataset(cameras, date)
    }

    fun load(
        custom: (() -> InputStream)?,
        bundled: () -> InputStream,
    ): Pair<CameraDataset, Boolean> {
        if (custom != null) {
            // Fall back to the bundled data when the custom file cannot be read.
            try {
                return read(custom()) to false
            } catch (_: Exception) {
            }
        }
        // The flag is true only when a custom source was supplied but failed, which tells the
        // caller the bundled data replaced it; errors from the bundled source are not caught.
        return read(bundled()) to (custom != null)
    }
}
