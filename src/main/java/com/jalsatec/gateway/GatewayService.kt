package com.jalsatec.gateway

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs while paired and running: at once and then every half minute, off the main thread, it sends
 * the queued reports again and checks the sent texts. Unpaired or no longer running, it stops itself.
 */
class GatewayService : Service() {
    private var ticker: ScheduledExecutorService? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Prefs(this).running = true
        if (ticker == null) ticker = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleWithFixedDelay({ tick() }, 0, 30, TimeUnit.SECONDS)
        }
        return START_STICKY
    }

    private fun tick() {
        val prefs = Prefs(this)
        if (!prefs.paired || !prefs.running) { stopSelf(); return }
        // An exception would cancel every later tick.
        try {
            Reports.retryQueue(this)
            SentWatch.run(this)
        } catch (e: Exception) {
            Log.w("GatewayService", "tick failed", e)
        }
    }

    override fun onDestroy() {
        ticker?.shutdownNow()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
