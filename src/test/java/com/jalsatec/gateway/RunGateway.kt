package com.jalsatec.gateway

import android.os.Looper
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

/**
 * The README's run, left out of the plain test run: Robolectric plays the phone. It pairs with the
 * -Dserver and -Dtoken given, starts GatewayService and delivers each text of -Dtexts
 * ("sender=body;sender=body") as an incoming SMS, and ends once each has been posted.
 */
@RunWith(RobolectricTestRunner::class)
class RunGateway {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).apply { serverUrl = System.getProperty("server"); token = System.getProperty("token") }
        val service = Robolectric.buildService(GatewayService::class.java).create().startCommand(0, 1)
        for (text in System.getProperty("texts").split(";")) {
            val (from, body) = text.split("=", limit = 2)
            val intent = smsReceived(from, body.chunked(60))
            app.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
            val receiver = shadowOf(app).getReceiversForIntent(intent).single()
            Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.get(60, SECONDS)
            println("Received and reported the text from $from")
        }
        service.destroy()
    }
}
