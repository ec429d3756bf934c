package com.jalsatec.gateway

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    @Test
    fun pairingNeedsAddressAndTokenAndUnpairKeepsAddressAndQueue() {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        prefs.token = "secret"
        assertFalse(prefs.paired)
        prefs.serverUrl = "https://gw.example/"
        assertEquals("https://gw.example", prefs.serverUrl)
        assertTrue(prefs.paired)
        prefs.deviceName = "phone"
        prefs.running = true
        prefs.enqueue("/api/device/status", JSONObject().put("id", 1))

        prefs.unpair()
        assertFalse(prefs.paired)
        assertEquals("", prefs.token)
        assertEquals("", prefs.deviceName)
        assertFalse(prefs.running)
        assertEquals("https://gw.example", prefs.serverUrl)
        assertEquals(1, prefs.queueSize())
    }
}
