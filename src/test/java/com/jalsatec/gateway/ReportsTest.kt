package com.jalsatec.gateway

import android.app.Application
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val backEnd = BackEnd()

    @After
    fun stop() = backEnd.close()

    private fun pair(url: String = backEnd.url, token: String = backEnd.token) {
        prefs.serverUrl = url
        prefs.token = token
    }

    /** Sends a status report and waits for done; returns how often done ran. */
    private fun statusAsync(): Int {
        val calls = AtomicInteger()
        val finished = CountDownLatch(1)
        Reports.statusAsync(app, 7, "failed", "no signal") { calls.incrementAndGet(); finished.countDown() }
        assertTrue(finished.await(30, SECONDS))
        return calls.get()
    }

    @Test
    fun statusAndConfirmedReachTheBackEnd() {
        pair()
        Reports.status(app, 1, "sent")
        assertEquals("/api/device/status {\"id\":1,\"status\":\"sent\"}", backEnd.next())
        Reports.status(app, 2, "failed", "no credit")
        assertEquals("/api/device/status {\"id\":2,\"status\":\"failed\",\"error\":\"no credit\"}", backEnd.next())
        Reports.confirmed(app, 3)
        assertEquals("/api/device/status {\"id\":3,\"status\":\"sent\",\"confirmed\":true}", backEnd.next())
        assertEquals(1, statusAsync())
        assertEquals("/api/device/status {\"id\":7,\"status\":\"failed\",\"error\":\"no signal\"}", backEnd.next())
    }

    @Test
    fun serverTroubleAndNoConnectionQueueOtherRefusalsDrop() {
        pair()
        backEnd.trouble(true)
        assertEquals(1, statusAsync())
        val queued = prefs.takeQueue().getJSONObject(0)
        assertEquals("/api/device/status", queued.getString("path"))
        assertEquals(7, queued.getJSONObject("body").getLong("id"))

        pair(url = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        assertEquals(1, statusAsync())
        assertEquals(1, prefs.takeQueue().length())

        backEnd.trouble(false)
        pair(token = "wrong")
        assertEquals(1, statusAsync())
        assertEquals(0, prefs.queueSize())

        prefs.unpair()
        assertEquals(1, statusAsync())
        assertEquals(0, prefs.queueSize())
        assertNull(backEnd.next(1))
    }

    @Test
    fun reportsFailingOfflineTogetherAreAllQueued() {
        pair(url = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        val finished = CountDownLatch(50)
        repeat(50) { Reports.statusAsync(app, it.toLong(), "sent", null) { finished.countDown() } }
        assertTrue(finished.await(30, SECONDS))
        assertEquals(50, prefs.queueSize())
    }
}
