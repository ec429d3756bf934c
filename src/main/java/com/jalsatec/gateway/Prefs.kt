package com.jalsatec.gateway

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Holds pairing credentials, running state, and the offline report queue. */
class Prefs(context: Context) {
    /**
     * Uses the application context, so a Prefs held by a thread doesn't keep an Activity alive.
     * Every instance reads and writes the same "gateway" file.
     */
    private val sp = context.applicationContext.getSharedPreferences("gateway", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = sp.getString("server", "") ?: ""
        set(v) = sp.edit().putString("server", v.trimEnd('/')).apply()

    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) = sp.edit().putString("token", v).apply()

    var deviceName: String
        get() = sp.getString("name", "") ?: ""
        set(v) = sp.edit().putString("name", v).apply()

    var running: Boolean
        get() = sp.getBoolean("running", false)
        set(v) = sp.edit().putBoolean("running", v).apply()

    var lastStatus: String
        get() = sp.getString("last_status", "") ?: ""
        set(v) = sp.edit().putString("last_status", v).apply()

    /**
     * A missing key reads as "", so both values must have been set for the device to count as
     * paired.
     */
    val paired: Boolean get() = serverUrl.isNotEmpty() && token.isNotEmpty()

    /** Cached details of the latest available app version. */
    var latestCode: Int
        get() = sp.getInt("latest_code", 0)
        set(v) = sp.edit().putInt("latest_code", v).apply()
    var latestName: String
        get() = sp.getString("latest_name", "") ?: ""
        set(v) = sp.edit().putString("latest_name", v).apply()
    var latestUrl: String
        get() = sp.getString("latest_url", "") ?: ""
        set(v) = sp.edit().putString("latest_url", v).apply()
    var latestNotes: String
        get() = sp.getString("latest_notes", "") ?: ""
        set(v) = sp.edit().putString("latest_notes", v).apply()
    var lastUpdateCheck: Long
        get() = sp.getLong("update_checked", 0)
        set(v) = sp.edit().putLong("update_checked", v).apply()
    /** The version code a notification was already shown for. */
    var notifiedCode: Int
        get() = sp.getInt("notified_code", 0)
        set(v) = sp.edit().putInt("notified_code", v).apply()

    /** SMS accepted for sending but not yet confirmed as gone out.
     *  JSON array of {id, to, body, at} -- see SentWatch. */
    var sentWatch: String
        get() = sp.getString("sent_watch", "[]") ?: "[]"
        set(v) = sp.edit().putString("sent_watch", v).apply()
    /** Can we read the phone's own SMS log? -1 untested, 0 no, 1 yes. */
    var smsReadable: Int
        get() = sp.getInt("sms_readable", -1)
        set(v) = sp.edit().putInt("sms_readable", v).apply()

    /** Whether the SMS permission/role was already asked for once. */
    var askedSms: Boolean
        get() = sp.getBoolean("asked_sms", false)
        set(v) = sp.edit().putBoolean("asked_sms", v).apply()

    /**
     * The server URL and the report queue are kept. Only the token and name go, which is enough to
     * make paired false and stop the service flag.
     */
    fun unpair() = sp.edit().remove("token").remove("name").putBoolean("running", false).apply()

    // Store-and-forward queue of outbound reports that could not be delivered. Each report thread
    // holds its own Prefs, so the queue's read-modify-write locks one object shared by them all.
    fun enqueue(path: String, body: JSONObject) = synchronized(queueLock) {
        // The whole queue is one JSON string, so each enqueue re-parses and rewrites all of it.
        val q = JSONArray(sp.getString("queue", "[]"))
        q.put(JSONObject().put("path", path).put("body", body))
        while (q.length() > 2000) q.remove(0) // bound memory: drop oldest
        sp.edit().putString("queue", q.toString()).apply()
    }

    /**
     * The stored queue is emptied before returning. After that the entries exist only in the
     * returned array, so anything the caller fails to deliver must be enqueued again or it is
     * lost.
     */
    fun takeQueue(): JSONArray = synchronized(queueLock) {
        val q = JSONArray(sp.getString("queue", "[]"))
        sp.edit().putString("queue", "[]").apply()
        return q
    }

    fun queueSize(): Int = synchronized(queueLock) { JSONArray(sp.getString("queue", "[]")).length() }

    private companion object {
        val queueLock = Any()
    }
}
