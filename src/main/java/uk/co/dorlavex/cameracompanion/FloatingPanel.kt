package uk.co.dorlavex.cameracompanion

import android.content.Context
import android.graphics.PixelFormat
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

/**
 * The driving panel floating over other apps while a drive runs, where drawing over apps is
 * allowed. Closed by its button until the next drive.
 */
object FloatingPanel {
    private var view: View? = null
    private var closed = false

    fun update(context: Context, state: DriveState) {
        val app = context.applicationContext
        if (!state.active) closed = false
        if (!state.active || closed || !Settings.canDrawOverlays(app)) {
            hide(app)
            return
        }
        val panel = view ?: LayoutInflater.from(app).inflate(R.layout.floating_driving_panel, null).also {
            it.findViewById<View>(R.id.panel_close).setOnClickListener { closed = true; hide(app) }
            app.getSystemService(WindowManager::class.java).addView(it, WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
            ).apply { gravity = Gravity.TOP or Gravity.END })
            view = it
        }
        val reading = DrivingReadout.from(state, SystemClock.elapsedRealtime())
        panel.findViewById<TextView>(R.id.panel_header).text = app.getString(R.string.app_name)
        panel.findViewById<TextView>(R.id.panel_speed).text = reading.speed
        panel.findViewById<TextView>(R.id.panel_limit).text = reading.limit
        panel.findViewById<TextView>(R.id.panel_camera).text = reading.camera
        panel.findViewById<TextView>(R.id.panel_status).text = state.lastWarning ?: reading.status
    }

    private fun hide(context: Context) {
        view?.let { context.getSystemService(WindowManager::class.java).removeView(it) }
        view = null
    }
}
