package uk.co.dorlavex.cameracompanion

import android.content.Intent
import android.os.IBinder
import androidx.car.app.HostDispatcher
import androidx.car.app.ICarHost
import androidx.car.app.OnDoneCallback
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.constraints.IConstraintHost
import androidx.car.app.model.Action
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.PlaceListMapTemplate
import androidx.car.app.model.Row
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CarTest {
    @get:Rule val state = AppState()
    private val host = ServiceHost()

    private fun Action.click() {
        onClickDelegate!!.sendClick(object : OnDoneCallback {})
        ShadowLooper.idleMainLooper()
    }

    private fun PaneTemplate.action(title: String) = pane.actions.first { it.title.toString() == title }
    private fun PaneTemplate.row(title: String) = pane.rows.first { it.title.toString() == title }.texts.single().toString()

    @Test fun theCarScreenStartsADriveAndListsNearbyCameras() {
        val store = AppStore.get(app).apply { load() }
        val car = TestCarContext.createCarContext(app)
        // The library's test host has no constraints service: this head unit lists up to 6 places.
        car.overrideCarService(ConstraintManager::class.java, ConstraintManager.create(car, HostDispatcher().apply {
            setCarHost(object : ICarHost.Stub() {
                override fun startCarApp(intent: Intent) = Unit
                override fun finish() = Unit
                override fun getHost(type: String): IBinder = object : IConstraintHost.Stub() {
                    override fun getContentLimit(contentType: Int) = 6
                    override fun isAppDrivenRefreshEnabled() = false
                }
            })
        }))
        SessionController(CarService().onCreateSession(), car, Intent()).moveToState(Lifecycle.State.RESUMED)
        val screens = car.getCarService(TestScreenManager::class.java)
        val drive = screens.top as CarDriveScreen
        var template = drive.onGetTemplate() as PaneTemplate
        assertEquals("Ready to start", template.row("Camera alerts"))
        template.action("Start driving").click()
        host.deliver()
        assertTrue(Session.state.value.active)
        val cheapside = store.cameras.first { it.id == "osm-1003" }
        feedLocation(north(cheapside, -150.0), cheapside.longitude)
        template = drive.onGetTemplate() as PaneTemplate
        assertEquals("29 mph", template.row("GPS speed"))
        assertEquals("Red-light and speed camera · 163 yd · camera limit 30 mph", template.row("Next camera"))
        template.action("Nearby cameras").click()
        val list = (screens.top as CarCameraMapScreen).onGetTemplate() as PlaceListMapTemplate
        assertEquals(listOf("Red-light and speed camera", "Red-light camera"), list.itemList!!.items.map { (it as Row).title.toString() })
        template.action("Stop driving").click()
        host.deliver()
        assertEquals("Drive ended", Session.state.value.message)
    }
}
