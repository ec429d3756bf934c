package com.jalsatec.gateway

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A stand-in for the phone's SMS log at content://sms: an in-memory SQLite table. */
class SmsLog : ContentProvider() {
    val db: SQLiteDatabase = SQLiteDatabase.create(null)
        .apply { execSQL("CREATE TABLE sms (address TEXT, body TEXT, date INTEGER, type INTEGER, status INTEGER)") }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        db.query("sms", projection, selection, args, null, null, order)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val backEnd = BackEnd()
    private val service = Robolectric.buildService(GatewayService::class.java).create()
    private val now = System.currentTimeMillis()

    @Before
    fun pair() {
        prefs.serverUrl = backEnd.url
        prefs.token = backEnd.token
    }

    @After
    fun stop() {
        service.destroy()
        backEnd.close()
    }

    /** Watches a text sent secondsAgo, and logs it in the SMS log with the given type unless null. */
    private fun watch(log: SmsLog?, id: Long, secondsAgo: Long, type: Int?): JSONObject {
        val at = now - secondsAgo * 1000
        log?.db?.execSQL("INSERT INTO sms VALUES (?, ?, ?, ?, -1)", arrayOf<Any?>("+38761555000", "text $id", at, type))
        return JSONObject().put("id", id).put("to", "+387 61 555 000").put("body", "text $id").put("at", at)
    }

    @Test
    fun theFirstTickSendsTheQueueAgain() {
        prefs.enqueue("/api/device/elsewhere", JSONObject().put("id", 8)) // a 404 on retry: dropped
        backEnd.trouble(true)
        Reports.status(app, 9, "sent")
        eventually { prefs.queueSize() == 2 }
        backEnd.trouble(false)

        service.startCommand(0, 1)
        assertEquals("/api/device/status {\"id\":9,\"status\":\"sent\"}", backEnd.next())
        assertEquals(0, prefs.queueSize())
        assertEquals(true, prefs.running)
    }

    @Test
    fun theTickConfirmsOrFailsSentTextsFromTheSmsLog() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        val log = Robolectric.setupContentProvider(SmsLog::class.java, "sms")
        prefs.sentWatch = JSONArray().put(watch(log, 1, 20, 2)).put(watch(log, 2, 5, 5)).put(watch(log, 3, 200, 4))
            .put(watch(log, 4, 5, 2)).put(watch(null, 5, 70, null)).toString()

        service.startCommand(0, 1)
        val reports = List(4) { JSONObject(backEnd.next()!!.substringAfter(' ')) }
            .associate { it.getLong("id") to it.getString("status") + if (it.has("confirmed")) " confirmed" else "" }
        assertEquals(mapOf(1L to "sent confirmed", 2L to "failed", 3L to "failed", 5L to "failed"), reports)
        eventually { JSONArray(prefs.sentWatch).length() == 1 }
        val left = SentWatch.summary(app).getJSONObject(0)
        assertEquals(4, left.getLong("id"))
        assertEquals("type=2 status=-1", left.getString("seen"))
    }

    @Test
    fun withoutReadSmsNothingIsFailed() {
        prefs.sentWatch = JSONArray().put(watch(null, 5, 70, null)).toString()
        service.startCommand(0, 1)
        eventually { prefs.smsReadable == 0 }
        assertNull(backEnd.next(1))
        assertEquals(1, JSONArray(prefs.sentWatch).length())
    }

    @Test
    fun itStopsItselfOnceUnpaired() {
        prefs.unpair()
        service.startCommand(0, 1)
        eventually { shadowOf(service.get()).isStoppedBySelf }
    }
}
