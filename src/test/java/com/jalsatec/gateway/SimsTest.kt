package com.jalsatec.gateway

import android.Manifest
import android.app.Application
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** Two active SIMs, listed out of slot order: subscription 12 in slot 1, 11 in slot 0. */
fun twoSims(app: Application) {
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
        SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setCarrierName("Beta").setNumber("+38762000002").buildSubscriptionInfo(),
        SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).setCarrierName("Alfa").setNumber("+38761000001").buildSubscriptionInfo())
}

@RunWith(RobolectricTestRunner::class)
class SimsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun listsActiveSimsOnlyWithPhoneStatePermission() {
        assertEquals(emptyList<Sim>(), Sims.list(app))
        twoSims(app)
        assertEquals(listOf(Sim(0, 11, "Alfa", "+38761000001"), Sim(1, 12, "Beta", "+38762000002")), Sims.list(app))
        assertEquals("[{\"slot\":0,\"carrier\":\"Alfa\",\"number\":\"+38761000001\"},{\"slot\":1,\"carrier\":\"Beta\",\"number\":\"+38762000002\"}]",
            Sims.toJson(app).toString())
        assertEquals(1, Sims.slotForSubscription(app, 12))
        assertNull(Sims.slotForSubscription(app, 99))
    }

    @Test
    fun smsManagerFollowsTheSlotOrFallsBackToTheDefault() {
        twoSims(app)
        assertEquals(12, Sims.smsManager(app, 1).subscriptionId)
        assertSame(app.getSystemService(SmsManager::class.java), Sims.smsManager(app, 5))
    }
}
