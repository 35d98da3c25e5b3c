package uk.co.dorlavex.cameracompanion

import android.content.Intent
import androidx.car.app.CarAppService
import androidx.car.app.Screen
import androidx.car.app.validation.HostValidator

/**
 * The car screen's entry: a car session whose first screen is CarDriveScreen.
 */
class CarService : CarAppService() {
    // A debug build accepts any host, as the library's docs give for development.
    override fun createHostValidator(): HostValidator = if (BuildConfig.DEBUG) HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
    else HostValidator.Builder(applicationContext).addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample).build()

    override fun onCreateSession(): androidx.car.app.Session = object : androidx.car.app.Session() {
        override fun onCreateScreen(intent: Intent): Screen = CarDriveScreen(carContext)
    }
}
