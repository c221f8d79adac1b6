/*
 * Handles two broadcast actions: one posts a simulated bank-alert notification, and the other
 * sends a quick-confirm request to the server for a transaction. The demo path packs the
 * transaction id, category, confirm token and its own notification id into the Confirm button's
 * broadcast, and the confirm path later reads them back from that same intent. On confirm, the
 * receiver reads a webhook token from a file or from preferences, calls goAsync, and then tries
 * each server URL in order on an IO coroutine until one answers with a success code. Only after
 * that success does it cancel the notification, and it releases the broadcast on every exit.
 */
package com.alnedex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * AlneDex: Notification Action Receiver
 * 
 * Handles "Confirm / Quick-Categorize" button taps directly from the lock screen
 * or notification shade, without launching the dashboard.
 *
 * When the user taps "✅ Confirm" in a push notification:
 *   1. This receiver fires with the transactionId and categoryId baked into the Intent
 *   2. It posts them to the server's quick-confirm endpoint via OkHttp
 *   3. The notification is dismissed once a server has taken it; else it stays, so the user can tap again
 */
class NotificationActionReceiver : BroadcastReceiver() {

    /**
     * These extra keys are shared by both paths, so a key renamed in one place must be renamed in
     * the other or the confirm path reads empty values.
     */
    companion object {
        const val TAG = "AlneDexNotifAction"
        const val ACTION_CONFIRM_TX = "com.alnedex.app.ACTION_CONFIRM_TX"
        const val ACTION_DEMO_TRIAGE_NOTIFICATION = "com.alnedex.app.ACTION_DEMO_TRIAGE_NOTIFICATION"
        const val EXTRA_TX_ID = "transactionId"
        const val EXTRA_CATEGORY_ID = "categoryId"
        const val EXTRA_CATEGORY_NAME = "categoryName"
        const val EXTRA_CONFIRM_TOKEN = "confirmToken"
        const val EXTRA_NOTIFICATION_ID = "notificationId"
    }

    /**
     * The client is built per receiver instance, so the timeouts apply to each server attempt
     * separately.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Read the webhook token from internal storage, falling back to shared preferences.
     */
    private fun readWebhookToken(context: Context): String? {
        // Each source is wrapped in its own try, so a read error on the file still lets the
        // preferences lookup run. Blank values count as missing, and null means neither source
        // held a token.
        try {
            val tokenFile = File(context.filesDir, "alnedex_webhook_token.txt")
            if (tokenFile.exists()) {
                val t = tokenFile.readText().trim()
                if (t.isNotBlank()) return t
            }
        } catch (_: Exception) {}
        try {
            val token = context.getSharedPreferences("alnedex_prefs", Context.MODE_PRIVATE)
                .getString("webhook_token", null)
            if (!token.isNullOrBlank()) return token
        } catch (_: Exception) {}
        return null
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_DEMO_TRIAGE_NOTIFICATION) {
            // Programmatically show the bank alert payload simulation notification
            showDemoTriageNotification(context, intent)
            return
        }

        // Any other action is ignored without a log.
        if (intent.action != ACTION_CONFIRM_TX) return

        val txId = intent.getStringExtra(EXTRA_TX_ID) ?: ""
        val categoryId = intent.getStringExtra(EXTRA_CATEGORY_ID) ?: ""
        val confirmToken = intent.getStringExtra(EXTRA_CONFIRM_TOKEN) ?: ""
        // A missing id gives -1, and the check below then skips cancelling the notification.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)

        // A request goes out if either the token or the id is present, and a blank categoryId does
        // not stop it.
        if (confirmToken.isBlank() && txId.isBlank()) {
            Log.w(TAG, "ACTION_CONFIRM_TX received without confirmToken or transactionId")
            return
        }

        // Use goAsync() to allow network calls inside BroadcastReceiver without ANR risk
        val pendingResult = goAsync()
        // The token and URL are read on the main thread before the coroutine starts, so they stay
        // fixed for every attempt in the loop.
        val webhookToken = readWebhookToken(context)
        // The server_url setting comes first, as in the listener
        val customUrl = context.getSharedPreferences("alnedex_prefs", Context.MODE_PRIVATE).getString("server_url", null)
        // listOfNotNull drops an unset server_url, so only the two fixed hosts are tried. A blank
        // server_url is still kept; building its request then throws, the catch logs it, and the
        // loop moves on to the next host.
        val serverUrls = listOfNotNull(
            customUrl,
            "https://primary.example",
            "https://backup.example"
        )

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Blank values are left out of the JSON rather than sent as empty strings.
                val payload = JSONObject().apply {
                    if (confirmToken.isNotBlank()) put("confirmToken", confirmToken)
                    if (txId.isNotBlank()) put("transactionId", txId)
                    if (categoryId.isNotBlank()) put("categoryId", categoryId)
                    if (!webhookToken.isNullOrBlank()) {
                        put("webhookToken", webhookToken)
                    }
                }

                // One body is built once and reused for every URL attempt.
                val requestBody = payload.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())

                var success = false
                // Example: the custom URL returns HTTP 500 and is logged, the primary returns 200
                // and sets success, and the backup is never called.
                for (url in serverUrls) {
                    try {
                        val req = Request.Builder()
                            .url("$url/api/alerts/quick-confirm")
                            .post(requestBody)
                            .addHeader("User-Agent", "AlneDex-Android/1.0.22")
                            .build()

                        httpClient.newCall(req).execute().use { resp ->
                            if (resp.isSuccessful) {
                                Log.i(TAG, "✅ Lock-screen quick confirm succeeded via $url for txId=$txId")
                                success = true
                                // This only leaves the use block, which closes the response. The
                                // break below is what stops the loop.
                                return@use
                            } else {
                                Log.w(TAG, "⚠️ Quick confirm via $url returned HTTP ${resp.code}")
                            }
                        }
                        if (success) break
                    } catch (e: Exception) {
                        Log.w(TAG, "Quick confirm failed against $url: ${e.message}")
                    }
                }

                // Dismiss the notification only when a server has taken the confirmation
                if (success && notificationId >= 0) {
                    // The notificationId is the 90421 that the demo path used with notify, so the
                    // cancel removes that exact notification.
                    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                    nm?.cancel(notificationId)
                }

                // goAsync requires finish to be called. Both this line and the catch call it, so
                // the broadcast is released whether or not the work throws.
                pendingResult.finish()
            } catch (err: Throwable) {
                pendingResult.finish()
                throw err
            }
        }
    }

    /**
     * Shows a simulated bank-alert notification on-device
     * with confirm and change-category actions.
     */
    private fun showDemoTriageNotification(context: Context, intent: Intent) {
        // Without a NotificationManager nothing is shown and the method returns quietly.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        
        // Setup channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O onward. Calling createNotificationChannel again
            // with the same id does not add a second channel.
            val channel = NotificationChannel(
                "alnedex_alerts",
                "AlneDex Financial Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Instant notifications for bank debits, credits, and financial alerts"
                enableVibration(true)
                enableLights(true)
                setShowBadge(true)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            }
            notificationManager.createNotificationChannel(channel)
        }

        // Each missing extra falls back to a demo value. confirmToken defaults to empty, so a
        // confirm from the demo depends on the transaction id.
        val txId = intent.getStringExtra(EXTRA_TX_ID) ?: "tx_sim_demo_001"
        val categoryId = intent.getStringExtra(EXTRA_CATEGORY_ID) ?: "cat_food"
        val categoryName = intent.getStringExtra(EXTRA_CATEGORY_NAME) ?: "Food & Dining"
        val confirmToken = intent.getStringExtra(EXTRA_CONFIRM_TOKEN) ?: ""
        val title = intent.getStringExtra("title") ?: "💳 Debit Alert: ₦3,500 (GTBank)"
        val body = intent.getStringExtra("body") ?: "Chicken Republic • Suggested: $categoryName"

        // 1. Open Dashboard/Triage Feed
        val targetDeepLink = "/?triage=true&txId=$txId"
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        // target_url carries the triage path for the activity to open.
        val openDashboardIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("from_notification", true)
            putExtra("target_url", targetDeepLink)
        }
        // The request codes 90421, 90422 and 90423 keep the three PendingIntents separate; two
        // activity intents with the same request code would share one PendingIntent and overwrite
        // each other's extras under FLAG_UPDATE_CURRENT.
        val openDashboardPendingIntent = PendingIntent.getActivity(
            context,
            90421,
            openDashboardIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 2. Direct Quick Confirm button broadcast
        val confirmTxIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = ACTION_CONFIRM_TX
            putExtra(EXTRA_TX_ID, txId)
            putExtra(EXTRA_CATEGORY_ID, categoryId)
            putExtra(EXTRA_CATEGORY_NAME, categoryName)
            putExtra(EXTRA_CONFIRM_TOKEN, confirmToken)
            // This id must match the one passed to notify below, or the confirm path cancels the
            // wrong notification.
            putExtra(EXTRA_NOTIFICATION_ID, 90421)
        }
        val confirmTxPendingIntent = PendingIntent.getBroadcast(
            context,
            90422,
            confirmTxIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 3. Change Category Action
        val changeCategoryPendingIntent = PendingIntent.getActivity(
            context,
            90423,
            openDashboardIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The category name is cut at the first "/" or "&" and limited to 18 characters to keep
        // the button short. For example, "Food & Dining" becomes "Food", so the button reads "✅
        // Confirm (Food)".
        val shortCategory = categoryName.split("/")[0].split("&")[0].trim().take(18)

        // Build the complete Android Notification
        val notification = NotificationCompat.Builder(context, "alnedex_alerts")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(body)
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(openDashboardPendingIntent)
            .addAction(
                0,
                "✅ Confirm ($shortCategory)",
                confirmTxPendingIntent
            )
            .addAction(
                0,
                "✏️ Change Category",
                changeCategoryPendingIntent
            )
            .build()

        // Posting again with the same id replaces the demo notification already shown rather than
        // adding a second one.
        notificationManager.notify(90421, notification)
    }
}
