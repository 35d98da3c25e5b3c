/*
 * Builds the car map template of nearby cameras from a DriveState, each shown as a row with its
 * distance, type label and camera speed limit, plus a numbered map marker at its coordinates.
 */
package uk.co.dorlavex.cameracompanion

import android.text.SpannableString
import android.text.Spanned
import androidx.car.app.model.Action
import androidx.car.app.model.CarLocation
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.Metadata
import androidx.car.app.model.Place
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.PlaceMarker
import androidx.car.app.model.Row

object CarTemplates {
    fun cameraMap(state: DriveState, maximum: Int) = PlaceListMapTemplate.Builder()
        .setTitle("Nearby cameras")
        .setHeaderAction(Action.BACK)
        .setCurrentLocationEnabled(true)
        .setItemList(ItemList.Builder().setNoItemsMessage("No enabled camera records nearby").apply {
            // At most maximum candidates are shown, clamped to 1..6; maximum 10 gives 6 and 0
            // gives 1. Marker labels count from 1 in list order.
            state.nearby.take(maximum.coerceIn(1, 6)).forEachIndexed { index, candidate ->
                val camera = candidate.camera
                // Metres converted to yards; the span replaces the leading placeholder character
                val distance = SpannableString("  ahead").apply {
                    // Dividing by 0.9144 turns 91.44 metres into 100 yards; the span covers only
                    // index 0.
                    setSpan(DistanceSpan.create(Distance.create(candidate.metres / 0.9144, Distance.UNIT_YARDS)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                addItem(Row.Builder()
                    .setTitle(camera.type.label)
                    .addText(distance)
                    .addText(camera.speedMph?.let { "Camera limit $it mph" } ?: "Camera limit unknown")
                    .setMetadata(Metadata.Builder().setPlace(Place.Builder(CarLocation.create(camera.latitude, camera.longitude))
                        .setMarker(PlaceMarker.Builder().setLabel((index + 1).toString()).build()).build()).build())
                    .build())
            }
        }.build())
        .build()
}
