package com.jalsatec.gateway

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** The back end answered, but not with 2xx. */
class ApiException(val code: Int, message: String) : Exception(message)

object Api {
    /** Throws ApiException on a non-2xx answer; a failed connection throws as it is. */
    fun post(serverUrl: String, path: String, token: String, body: JSONObject) {
        val conn = URL(serverUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            if (code !in 200..299) throw ApiException(code, "HTTP $code from $path")
        } finally {
            conn.disconnect()
        }
    }
}
