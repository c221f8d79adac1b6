/*
 * Drives BankNotificationListenerService under Robolectric by calling onNotificationPosted
 * directly with hand-built StatusBarNotifications. The server is either an in-process
 * AlertsApiStub on a free port or a port nothing listens on. Each test first writes the token and
 * server URL into `alnedex_prefs`, then posts, then polls with waitFor, because the service
 * delivers off the calling thread. Results come from three places: the alerts and heartbeats the
 * stub recorded, the notifications in the shadow NotificationManager, and the JSON offline queue
 * file. JUnit builds a fresh instance, and so a fresh stub and service, for each test, and the
 * stub is stopped afterwards.
 */
package com.alnedex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNotificationListenerService
import stubs.AlertsApiStub

@RunWith(RobolectricTestRunner::class)
class BankAlertsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("alnedex_prefs", Context.MODE_PRIVATE)
    private val queueFile = File(app.filesDir, "alnedex_queued_alerts.json")
    /**
     * Port 0 lets the OS choose a free port; url reads back the port actually bound.
     */
    private val stub = AlertsApiStub(0)
    private val service = Robolectric.buildService(BankNotificationListenerService::class.java).create().get()

    @After
    fun stopStub() = stub.stop()

    private fun useServer(url: String, token: String? = "tok-alerts") {
        // commit() writes synchronously, so the service sees the new values on its next post. A
        // null token makes putString remove the key.
        prefs.edit().putString("webhook_token", token).putString("server_url", url).commit()
    }

    /**
     * Binds a socket on a free port and closes it at once, leaving an address where nothing is
     * listening.
     */
    private fun unreachableServer() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    private fun post(packageName: String, title: String, body: String, postTime: Long = System.currentTimeMillis()) {
        val notification = Notification.Builder(app, "bank").setContentTitle(title).setContentText(body).build()
        @Suppress("DEPRECATION")
        service.onNotificationPosted(StatusBarNotification(packageName, packageName, 1, null, 0, 0, 0, notification, Process.myUserHandle(), postTime))
    }

    /**
     * Polls every 20 ms for up to 15 s. Once the deadline passes, check throws
     * IllegalStateException("timed out").
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun titles() = notifications().map { it.extras.getString(Notification.EXTRA_TITLE) }

    private fun queue() = JSONArray(queueFile.readText())

    @Test
    fun bankAlertReachesTheServerAndShowsItsTriageNotificationOnce() {
        useServer(stub.url)
        // postTime is 1_000 here and 2_000 below, so the same alert is seen twice at different
        // times.
        post("com.opay.wallet", "Debit Alert", "You sent ₦1,200.00 to Bola", postTime = 1_000)
        waitFor { notifications().isNotEmpty() }

        val alert = stub.alerts.single()
        assertEquals("tok-alerts", alert.token)
        assertEquals("com.opay.wallet", alert.payload.getString("package"))
        val notification = notifications().single()
        assertEquals("Debit Alert", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("✅ Confirm (Category)", "✏️ Change Category"), notification.actions.map { it.title.toString() })

        post("com.opay.wallet", "Debit Alert", "You sent ₦1,200.00 to Bola", postTime = 2_000)
        // An absence can't be polled for, so the test sleeps and then checks that the stub still
        // holds exactly one alert.
        Thread.sleep(500)
        assertEquals(1, stub.alerts.size)
    }

    @Test
    fun undeliveredAlertsAreQueuedWithALocalTriageNotification() {
        useServer(unreachableServer())
        // Both bodies carry a balance after the amount. The expected titles use the first amount
        // (₦2,500.00 and ₦5,000.00), and sent or received decides between debit and inflow.
        post("com.opay.wallet", "OPay", "You sent ₦2,500.00 to Musa. Bal: ₦10,000.00")
        waitFor { notifications().size == 1 }
        post("com.opay.wallet", "OPay", "You received ₦5,000.00 from Ada. Available Balance: ₦15,000.00")
        waitFor { notifications().size == 2 }

        assertEquals(setOf("💳 Debit Alert: ₦2,500.00 (OPay)", "💰 Inflow Received: ₦5,000.00 (OPay)"), titles().toSet())
        assertEquals(listOf("You sent ₦2,500.00 to Musa. Bal: ₦10,000.00", "You received ₦5,000.00 from Ada. Available Balance: ₦15,000.00"),
            List(queue().length()) { queue().getJSONObject(it).getString("body") })
    }

    @Test
    fun offlineQueueKeepsAtMostFiftyAlerts() {
        useServer(unreachableServer())
        // Fills the queue to 50 entries first. Afterwards the file still has 50 entries and
        // `queued 49` is still last, so the new alert is not added, yet its local notification
        // still appears.
        queueFile.writeText(JSONArray(List(50) { JSONObject().put("title", "queued $it") }).toString())
        post("com.gtbank.mobile", "GTBank", "Debit: NGN4,000.00 POS purchase")
        waitFor { notifications().isNotEmpty() }

        // NGN4,000.00 in the body comes out as ₦4,000.00 in the title, and the package fragment
        // gtbank gives the bank name GTBank.
        assertEquals("💳 Debit Alert: ₦4,000.00 (GTBank)", titles().single())
        assertEquals(50, queue().length())
        assertEquals("queued 49", queue().getJSONObject(49).getString("title"))
    }

    @Test
    fun onlyBankAlertsWithATokenAreCaptured() {
        // Of the four posts, only the last should reach the server. Kuda's has no token,
        // com.whatsapp matches no fragment in BankPackageRegistry, and the cashback promo has
        // neither a currency-prefixed amount nor a money word.
        useServer(stub.url, token = null)
        post("com.kuda.bank", "Kuda", "You sent ₦800.00 to Ifeoma")
        useServer(stub.url)
        post("com.whatsapp", "Bola", "I sent you ₦500 for lunch")
        post("com.opay.wallet", "OPay", "Enjoy 10% cashback on airtime this weekend!")
        post("com.opay.wallet", "OPay", "Transfer of ₦700.00 to Chidi successful")
        waitFor { notifications().isNotEmpty() }
        // Gives any work started by the other posts time to finish before counting.
        Thread.sleep(500)

        assertEquals(listOf("Transfer of ₦700.00 to Chidi successful"), stub.alerts.map { it.payload.getString("body") })
        assertEquals(1, notifications().size)
    }

    @Test
    fun connectFlushesTheQueueAndSendsAHeartbeatAndDisconnectOrResumeAsksForRebind() {
        useServer(unreachableServer())
        post("com.palmpay.app", "PalmPay", "You sent ₦900.00 to Efe")
        // The file appears once delivery to the unreachable server has failed.
        waitFor { queueFile.exists() }

        useServer(stub.url)
        service.flushOfflineAlerts() // a flush that runs at the same time as the one on connect
        service.onListenerConnected()
        waitFor { stub.heartbeats.containsKey("tok-alerts") && !queueFile.exists() }
        Thread.sleep(500)
        assertEquals("You sent ₦900.00 to Efe", stub.alerts.single().payload.getString("body"))
        // Two flushes ran but exactly one success line is logged, so the queued alert is sent only
        // once.
        assertEquals(1, ShadowLog.getLogsForTag("AlneDexListener").count { it.msg.startsWith("✅ Successfully synced") })
        // The stub stores the heartbeat's query parameters, so source is the value the service put
        // in the URL.
        assertEquals("android_listener", stub.heartbeats.getValue("tok-alerts")["source"])

        // onListenerDisconnected and the activity's setup, with the listener listed as enabled in
        // secure settings, are each expected to request a rebind, hence +2.
        val rebinds = ShadowNotificationListenerService.getRebindRequestCount()
        service.onListenerDisconnected()
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "com.alnedex.app/.BankNotificationListenerService")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(rebinds + 2, ShadowNotificationListenerService.getRebindRequestCount())
    }

    @Test
    fun confirmActionConfirmsTheTransactionAtTheServer() {
        useServer(stub.url)
        post("com.kuda.bank", "Kuda: Money Out", "You paid ₦3,000.00 to MTN")
        waitFor { notifications().isNotEmpty() }

        // no server takes it: the notification stays, to be tapped again
        useServer(unreachableServer())
        // The action's PendingIntent is delivered on the main looper, so the looper is idled
        // before waiting for the receiver's log.
        notifications().single().actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { ShadowLog.getLogsForTag("AlneDexNotifAction").any { it.msg.contains("backup.example") } }
        assertEquals(1, notifications().size)

        useServer(stub.url)
        notifications().single().actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // Success shows at the stub as confirmed, and the notification is then removed.
        waitFor { stub.alerts.single().confirmed && notifications().isEmpty() }
        assertFalse(queueFile.exists())
    }
}
