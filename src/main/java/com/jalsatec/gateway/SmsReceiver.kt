package com.jalsatec.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SubscriptionManager

/** Reports each incoming text to the back end, its parts joined in order. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (parts.isNullOrEmpty()) return
        val subscription = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
            SubscriptionManager.INVALID_SUBSCRIPTION_ID)
        val pending = goAsync()
        Reports.inboundAsync(context, parts[0].originatingAddress ?: "",
            parts.joinToString("") { it.messageBody ?: "" },
            Sims.slotForSubscription(context, subscription), parts[0].timestampMillis) { pending.finish() }
    }
}
