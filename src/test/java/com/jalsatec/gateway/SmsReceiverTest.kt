package com.jalsatec.gateway

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.telephony.SubscriptionManager
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The broadcast Android sends for an incoming text: one 3GPP SMS-DELIVER PDU a part, in UCS-2, with a
 * concatenation header, stamped 2026-12-16 10:20:30 UTC.
 */
fun smsReceived(from: String, parts: List<String>, subscription: Int? = null): Intent {
    val digits = from.trimStart('+')
    val pdus = parts.mapIndexed { i, text ->
        val pdu = ByteArrayOutputStream()
        val body = text.toByteArray(Charsets.UTF_16BE)
        // no SMSC; SMS-DELIVER with a user data header; an international sender, its digits swapped
        listOf(0x00, 0x44, digits.length, 0x91).forEach(pdu::write)
        digits.padEnd((digits.length + 1) / 2 * 2, 'F').chunked(2).forEach { pdu.write(it.reversed().toInt(16)) }
        // protocol 0, UCS-2, the timestamp in swapped digits, then the header: reference 42, part i+1 of n
        listOf(0x00, 0x08, 0x62, 0x21, 0x61, 0x01, 0x02, 0x03, 0x00, 6 + body.size, 5, 0, 3, 42, parts.size, i + 1)
            .forEach(pdu::write)
        pdu.write(body)
        pdu.toByteArray()
    }
    return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus.toTypedArray<Any>())
        .putExtra("format", "3gpp")
        .apply { if (subscription != null) putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subscription) }
}

@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val backEnd = BackEnd()

    @Before
    fun pair() {
        Prefs(app).apply { serverUrl = backEnd.url; token = backEnd.token }
        twoSims(app)
    }

    @After
    fun stop() = backEnd.close()

    @Test
    fun anIncomingTextReachesTheBackEndJoinedWithItsSlot() {
        app.sendBroadcast(smsReceived("+38761123456", listOf("Hello from ", "two parts"), subscription = 12))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("/api/device/inbound {\"from\":\"+38761123456\",\"body\":\"Hello from two parts\"," +
            "\"sim_slot\":1,\"received_at\":1797416430}", backEnd.next())
        assertNull(backEnd.next(1))

        app.sendBroadcast(smsReceived("+38761123456", listOf("No subscription")))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("/api/device/inbound {\"from\":\"+38761123456\",\"body\":\"No subscription\"," +
            "\"sim_slot\":null,\"received_at\":1797416430}", backEnd.next())
    }
}
