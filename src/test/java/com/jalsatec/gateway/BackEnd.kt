package com.jalsatec.gateway

import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.json.JSONObject

/** Runs the stand-in back end, stubs/backend.py, and reads the reports it prints. */
class BackEnd(val token: String = "secret") : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val process = ProcessBuilder("python3", "stubs/backend.py", "$port", token).start()
    private val lines = LinkedBlockingQueue<String>()

    init {
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines.put(it) } }
        check(lines.poll(20, SECONDS)?.startsWith("listening") == true) { "the stand-in back end did not start" }
    }

    /** The next report as "path body", or null when none comes within the wait. */
    fun next(seconds: Long = 20): String? =
        lines.poll(seconds, SECONDS)?.split(" ", limit = 3)?.let { "${it[1]} ${JSONObject(it[2])}" }

    /** Makes it answer 503 to everything, or normally again. */
    fun trouble(on: Boolean) {
        process.outputStream.apply { write((if (on) "503\n" else "ok\n").toByteArray()); flush() }
        check(lines.poll(20, SECONDS)?.startsWith("answering") == true)
    }

    override fun close() = process.destroy()
}

/** Waits up to 20 s for the condition to hold. */
fun eventually(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}
