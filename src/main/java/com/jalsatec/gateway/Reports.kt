package com.jalsatec.gateway

import android.content.Context
import org.json.JSONObject

object Reports {
    /**
     * When error is null the key is left out entirely rather than sent as JSON null.
     */
    fun status(context: Context, id: Long, status: String, error: String? = null) {
        post(context, "/api/device/status", JSONObject().put("id", id).put("status", status)
            .apply { if (error != null) put("error", error) })
    }

    /** Reports a message as sent and confirmed from the phone's own SMS log. */
    fun confirmed(context: Context, id: Long) {
        post(context, "/api/device/status",
            JSONObject().put("id", id).put("status", "sent").put("confirmed", true))
    }

    /**
     * receivedAt is in milliseconds, but the server gets whole seconds. For example, 1_234_567_890
     * ms becomes 1_234_567.
     */
    fun inbound(context: Context, from: String, text: String, slot: Int?, receivedAt: Long) {
        post(context, "/api/device/inbound", JSONObject()
            .put("from", from).put("body", text)
            .put("sim_slot", slot ?: JSONObject.NULL)
            .put("received_at", receivedAt / 1000))
    }

    /**
     * done runs exactly once on every path: unpaired, delivered, queued or dropped.
     */
    private fun post(context: Context, path: String, body: JSONObject, done: (() -> Unit)? = null) {
        val prefs = Prefs(context)
        // Unpaired: drop silently, but still release a waiting caller.
        if (!prefs.paired) { done?.invoke(); return }
        // Each report gets its own thread, so callers never block on the network.
        Thread {
            try {
                deliver(prefs, path, body)
            } finally {
                done?.invoke()
            }
        }.start()
    }

    private fun deliver(prefs: Prefs, path: String, body: JSONObject) {
        try {
            Api.post(prefs.serverUrl, path, prefs.token, body)
        } catch (e: ApiException) {
            // 4xx responses are dropped rather than queued. A request the server rejected
            // would be rejected again.
            if (e.code >= 500) prefs.enqueue(path, body) // server trouble: retry later
            // other errors are not retried
        } catch (e: Exception) {
            prefs.enqueue(path, body) // offline or timeout: keep for later
        }
    }

    /** Sends the queued reports again, on the caller's thread; what fails the same way is queued again. */
    fun retryQueue(context: Context) {
        val prefs = Prefs(context)
        val queue = prefs.takeQueue()
        for (i in 0 until queue.length()) {
            val entry = queue.getJSONObject(i)
            deliver(prefs, entry.getString("path"), entry.getJSONObject("body"))
        }
    }

    // Like inbound(), but calls done once the POST has completed or failed.
    fun inboundAsync(context: Context, from: String, text: String, slot: Int?, receivedAt: Long, done: () -> Unit) {
        post(context, "/api/device/inbound", JSONObject()
            .put("from", from).put("body", text)
            .put("sim_slot", slot ?: JSONObject.NULL)
            .put("received_at", receivedAt / 1000), done)
    }

    fun statusAsync(context: Context, id: Long, status: String, error: String?, done: () -> Unit) {
        post(context, "/api/device/status",
            JSONObject().put("id", id).put("status", status).apply { if (error != null) put("error", error) }, done)
    }
}
