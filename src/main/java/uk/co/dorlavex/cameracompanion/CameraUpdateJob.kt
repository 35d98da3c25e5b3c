package uk.co.dorlavex.cameracompanion

import android.app.job.JobParameters
import android.app.job.JobService
import android.net.Network
import android.os.Build

class CameraUpdateJob : JobService() {
    private var worker: Thread? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // Run the update check on the network granted to the job.
        val network = if (Build.VERSION.SDK_INT >= 28) params.network else null
        worker = Thread {
            val complete = CameraUpdates.check(applicationContext, network)
            // An interrupted worker skips jobFinished, because onStopJob has already asked for a
            // reschedule.
            if (!Thread.currentThread().isInterrupted) jobFinished(params, !complete)
        }.also {
            it.start()
        }
        // true keeps the job running until the worker calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        worker?.interrupt()
        return true // Reschedule the interrupted update for later.
    }
}
