package com.jalsatec.gateway

import android.Manifest
import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Watches messages accepted for sending and checks them against the phone's own SMS log:
 * a row of type SENT is confirmed, a row marked failed, stuck in the queue, or missing
 * is reported as failed, and anything still uncertain is re-checked until it is given up.
 */
object SentWatch {
    /**
     * These match the Telephony SMS message type values for sent, outbox, failed and queued.
     */
    private val TYPE_SENT = 2
    private val TYPE_OUTBOX = 4
    private val TYPE_FAILED = 5
    private val TYPE_QUEUED = 6
    // A message still absent from the outbound log past this is called "not sent".
    private const val NO_RECORD_FAIL_MS = 60_000L
    // A message still stuck in the outbox/queue past this is reported failed.
    private const val STUCK_FAIL_MS = 180_000L
    // A SENT row is turned into the confirmed ack after this grace.
    private const val CONFIRM_SEEN_MS = 10_000L
    // Stop watching after this.
    private const val GIVE_UP_AFTER_MS = 15 * 60_000L

    /**
     * add and run lock the same object, so an add can't land between run's read and write and be
     * lost.
     */
    @Synchronized
    fun add(c: Context, id: Long, to: String, body: String) {
        val p = Prefs(c)
        val q = JSONArray(p.sentWatch)
        q.put(JSONObject().put("id", id).put("to", to).put("body", body)
            .put("at", System.currentTimeMillis()))
        // Entries dropped here are never reported either way.
        while (q.length() > 300) q.remove(0) // bound it
        p.sentWatch = q.toString()
    }

    /** Fails genuine non-sends, confirms sent ones, re-checks uncertain ones. */
    @Synchronized
    fun run(c: Context) {
        val p = Prefs(c)
        val q = JSONArray(p.sentWatch)
        if (q.length() == 0) return
        val keep = JSONArray()
        val now = System.currentTimeMillis()
        val canRead = Health.granted(c, Manifest.permission.READ_SMS)
        for (i in 0 until q.length()) {
            val w = q.getJSONObject(i)
            val age = now - w.getLong("at")
            if (!canRead) { // inconclusive: never fail, give up quietly after a while
                p.smsReadable = 0; if (age < GIVE_UP_AFTER_MS) keep.put(w); continue
            }
            val row = try { rowOf(c, w) } catch (e: SecurityException) {
                p.smsReadable = 0; null // no SMS access after all: be inconclusive
            }
            // A null type means the row wasn't found or couldn't be looked up. The branches below
            // are tried in order and the first match wins. A FAILED row is reported at any age,
            // and a SENT row older than 10 s is confirmed before the 3-minute stuck rule can see
            // it. A SENT row younger than 10 s is kept. Every reported entry is left out of keep.
            val type = row?.first
            if (row != null) { p.smsReadable = 1
                // record what the log showed (type + status) for the diagnostic
                w.put("seen", "type=${row.first} status=${row.second}") }
            when {
                // The phone marked it as failed.
                type == TYPE_FAILED ->
                    Reports.status(c, w.getLong("id"), "failed",
                        "not sent: the phone marked this text as failed (check this SIM's SMS balance)")
                // Logged as SENT -> confirmed ack.
                age >= CONFIRM_SEEN_MS && type == TYPE_SENT ->
                    Reports.confirmed(c, w.getLong("id"))
                // Still stuck in the outbox/queue -> report failed.
                type != null && age >= STUCK_FAIL_MS ->
                    Reports.status(c, w.getLong("id"), "failed",
                        "not sent: after 3 minutes the phone still had it as ${label(type)} (check this SIM's SMS balance)")
                // Absent from a readable log past the window -> report failed.
                age >= NO_RECORD_FAIL_MS && type == null && p.smsReadable == 1 ->
                    Reports.status(c, w.getLong("id"), "failed",
                        "not sent: the phone has no record of it going out (the network refused it; check this SIM's SMS balance)")
                // Otherwise keep waiting.
                age < GIVE_UP_AFTER_MS -> keep.put(w)
            }
            // past GIVE_UP_AFTER_MS: drop quietly.
        }
        // Only kept entries survive. Reported entries and entries past 15 minutes are removed
        // here.
        p.sentWatch = keep.toString()
    }

    /**
     * Only outbox and queued have wording; any other type shows its raw number.
     */
    private fun label(t: Int) = when (t) { TYPE_OUTBOX -> "waiting to send (outbox)"; TYPE_QUEUED -> "queued"; else -> "type $t" }

    /** Diagnostic snapshot of what each watched message currently shows in the phone's log. */
    @Synchronized
    fun summary(c: Context): JSONArray {
        val q = JSONArray(Prefs(c).sentWatch)
        val out = JSONArray()
        for (i in 0 until q.length()) {
            val w = q.getJSONObject(i)
            out.put(JSONObject().put("id", w.getLong("id"))
                .put("seen", w.optString("seen", "not found"))
                .put("age_s", (System.currentTimeMillis() - w.getLong("at")) / 1000))
        }
        return out
    }

    /** (type, status) for a watched message in the SMS log, or null if not present. */
    private fun rowOf(c: Context, w: JSONObject): Pair<Int, Int>? {
        // Only the last 9 digits are matched, as a suffix. For example, "+44 7700 900123" and
        // "07700900123" both become "%700900123". Fewer than 5 digits skips the lookup.
        val to = w.getString("to").filter { it.isDigit() }.takeLast(9)
        if (to.length < 5) return null
        // The body must match exactly. The window starts 2 minutes before acceptance to allow for
        // clock and logging lag.
        val cursor = c.contentResolver.query(Uri.parse("content://sms"), arrayOf("type", "status"),
            "address LIKE ? AND body = ? AND date >= ?",
            arrayOf("%$to", w.getString("body"), (w.getLong("at") - 120_000).toString()), "date DESC")
            ?: return null
        // Only the newest matching row counts.
        cursor.use { if (it.moveToFirst()) return it.getInt(0) to it.getInt(1) }
        return null
    }
}
