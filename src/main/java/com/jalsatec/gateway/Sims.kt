package com.jalsatec.gateway

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

object Sims {
    /** Needs READ_PHONE_STATE. Returns an empty list (not a crash) when permission is absent. */
    fun list(context: Context): List<Sim> {
        val granted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED
        if (!granted) return emptyList()
        val sm = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        return try {
            (sm.activeSubscriptionInfoList ?: emptyList()).map {
                // Carrier name and number can be null; they become "".
                Sim(it.simSlotIndex, it.subscriptionId, it.carrierName?.toString() ?: "", it.number ?: "")
            }.sortedBy { it.slot }
        } catch (e: SecurityException) {
            // Access can still be refused after the check above; that gives an empty list too.
            emptyList()
        }
    }

    fun toJson(context: Context): JSONArray = JSONArray().also { arr ->
        for (s in list(context)) arr.put(JSONObject().put("slot", s.slot).put("carrier", s.carrier).put("number", s.number))
    }

    /** The SmsManager bound to a specific SIM slot, or the default manager when no SIM matches. */
    fun smsManager(context: Context, slot: Int?): SmsManager {
        // With no slot, or no active SIM in that slot, the default SIM is used rather than
        // failing.
        val sim = slot?.let { target -> list(context).find { it.slot == target } }
        // From API 31 the manager comes from getSystemService, replacing the deprecated static
        // getters.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val base = context.getSystemService(SmsManager::class.java)
            sim?.let { base.createForSubscriptionId(it.subscriptionId) } ?: base
        } else {
            @Suppress("DEPRECATION")
            sim?.let { SmsManager.getSmsManagerForSubscriptionId(it.subscriptionId) } ?: SmsManager.getDefault()
        }
    }

    /** Slot of the SIM with this subscription id, or null. */
    fun slotForSubscription(context: Context, subscriptionId: Int): Int? =
        list(context).find { it.subscriptionId == subscriptionId }?.slot
}
