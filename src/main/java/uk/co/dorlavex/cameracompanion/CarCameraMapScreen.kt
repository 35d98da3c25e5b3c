/*
 * Android Auto screen that lists nearby cameras. A coroutine redraws it every three seconds while
 * the screen is started. When the driving readout is not fresh, it shows a message that depends on
 * whether a drive is active. Otherwise it builds the camera map template, with the number of
 * places limited by what the car host allows.
 */
package uk.co.dorlavex.cameracompanion

import android.os.SystemClock
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CarCameraMapScreen(context: CarContext) : Screen(context) {
    init {
        // repeatOnLifecycle cancels the loop when the screen drops below STARTED and starts it
        // again on return.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // Asks the host for a new template, which makes it call onGetTemplate again
                    // with the latest Session state.
                    invalidate()
                    delay(3_000)
                }
            }
        }
    }

    override fun onGetTemplate(): Template {
        val state = Session.state.value
        val info = DrivingReadout.from(state, SystemClock.elapsedRealtime())
        if (!info.fresh) {
            return MessageTemplate.Builder(if (state.active) {
                "Waiting for an accurate GPS signal."
            } else {
                "Start driving from the previous screen to see nearby cameras."
            }).setTitle("Nearby cameras").setHeaderAction(Action.BACK).build()
        }
        // The host's place-list limit is clamped: a host allowing 10 gets 6, and one reporting 0
        // gets 1.
        val limit = carContext.getCarService(ConstraintManager::class.java)
            .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_PLACE_LIST)
            .coerceIn(1, 6)
        return CarTemplates.cameraMap(state, limit)
    }
}
