package com.alnedex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class BankNotificationListenerService : NotificationListenerService() {

    val TAG = "AlneDexListener"
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * These timeouts bound each attempt. A failed delivery waits on every URL in turn before the
     * alert is queued.
     */
    val httpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .build()

    companion object {
        // Debounce map of alert key to the time it was last dispatched
        private val recentAlertTimestamps = ConcurrentHashMap<String, Long>()
        // Held while the offline queue file is read and rewritten, so that a queued alert is not lost to a
        // flush and two flushes don't send the same alerts
        private val queueLock = Any()
    }

    /**
     * Sources are read in a fixed order: the file in filesDir, the file in dataDir, multi-process
     * prefs, then private prefs. The first non-blank value wins and is trimmed. A source that
     * throws is logged and the next one is tried. Returns null when none has a token.
     */
    private fun getWebhookToken(): String? {
        // File-based token read first
        try {
            val filesDirToken = File(filesDir, "alnedex_webhook_token.txt")
            val dataDirToken = File(applicationInfo.dataDir, "alnedex_webhook_token.txt")
            
            for (file in listOf(filesDirToken, dataDirToken)) {
                if (file.exists() && file.canRead()) {
                    val text = file.readText().trim()
                    if (text.isNotBlank()) {
                        Log.d(TAG, "Token retrieved via file-based fallback (${file.name})")
                        return text
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "File-based token read failed", e)
        }

        // Multi-process shared preferences
        try {
            val prefs = getSharedPreferences("alnedex_prefs", Context.MODE_MULTI_PROCESS)
            val token = prefs.getString("webhook_token", null)
            if (!token.isNullOrBlank()) {
                Log.d(TAG, "Token retrieved via MODE_MULTI_PROCESS SharedPreferences")
                return token.trim()
            }
        } catch (e: Exception) {
            Log.w(TAG, "MODE_MULTI_PROCESS prefs failed", e)
        }
        
        try {
            val prefs = getSharedPreferences("alnedex_prefs", Context.MODE_PRIVATE)
            val token = prefs.getString("webhook_token", null)
            if (!token.isNullOrBlank()) {
                Log.d(TAG, "Token retrieved via standard SharedPreferences")
                return token.trim()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Standard prefs read failed", e)
        }

        return null
    }

    /**
     * The custom URL comes first, so it is tried before the default. distinct() drops the default
     * if it equals the custom URL. An unreadable or missing setting leaves the default only.
     */
    private fun getServerUrls(): List<String> {
        val customUrl = try {
            val prefs = getSharedPreferences("alnedex_prefs", Context.MODE_MULTI_PROCESS)
            prefs.getString("server_url", null)
        } catch (e: Exception) {
            null
        }
        
        // A custom URL on vercel.app is ignored; the default server is always included.
        val cleanCustomUrl = if (customUrl != null && customUrl.contains("vercel.app")) null else customUrl
        return listOfNotNull(cleanCustomUrl, "https://alerts-api.example").distinct()
    }

    private fun queueOfflineAlert(json: JSONObject): Unit = synchronized(queueLock) {
        try {
            val queueFile = File(filesDir, "alnedex_queued_alerts.json")
            val jsonArray = if (queueFile.exists()) {
                try {
                    JSONArray(queueFile.readText())
                } catch (e: Exception) {
                    JSONArray()
                }
            } else {
                JSONArray()
            }
            // Keep at most 50 queued alerts
            if (jsonArray.length() < 50) {
                jsonArray.put(json)
                queueFile.writeText(jsonArray.toString())
                Log.i(TAG, "📦 Alert safely persisted to offline queue (total: ${jsonArray.length()})")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to persist alert to offline queue", e)
        }
    }

    fun flushOfflineAlerts() {
        scope.launch { synchronized(queueLock) {
            try {
                val token = getWebhookToken()
                if (token.isNullOrBlank()) return@launch

                val queueFile = File(filesDir, "alnedex_queued_alerts.json")
                if (!queueFile.exists()) return@launch

                val queueStr = queueFile.readText().trim()
                if (queueStr.isBlank() || queueStr == "[]") return@launch

                val jsonArray = JSONArray(queueStr)
                val remainingArray = JSONArray()

                // Each queued alert gets the current token in place of the one it was saved with.
                // Undelivered alerts keep their order, and the file is rewritten once after the
                // loop.
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    obj.put("token", token)
                    val result = postJsonPayload(obj, token)
                    if (!result.delivered) {
                        remainingArray.put(obj)
                    }
                }

                if (remainingArray.length() > 0) {
                    queueFile.writeText(remainingArray.toString())
                } else {
                    // Deleting the file rather than writing "[]" lets the next flush stop at the
                    // exists() check.
                    queueFile.delete()
                    Log.i(TAG, "✅ All offline alerts successfully flushed to AlneDex server!")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error flushing offline alerts", e)
            }
        } }
    }

    private data class PushDeliveryResult(
        val delivered: Boolean,
        val shouldNotify: Boolean,
        val notificationTitle: String? = null,
        val notificationBody: String? = null,
        val transactionId: String? = null,
        val categoryId: String? = null,
        val categoryName: String? = null,
        val confirmToken: String? = null,
    )

    /**
     * Tries each server in order. A 2xx or a 400/422 ends the loop; any other status or a thrown
     * exception moves on to the next URL. The request body is built once and reused for every
     * attempt. When every URL fails, the result is delivered=false, and the caller queues the
     * alert.
     */
    private fun postJsonPayload(json: JSONObject, token: String): PushDeliveryResult {
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = json.toString().toRequestBody(mediaType)

        val urls = getServerUrls()
        for (serverUrl in urls) {
            val url = "$serverUrl/api/alerts/push?token=$token"
            try {
                val request = Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("User-Agent", "AlneDex-Android/1.0.22")
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    val responseStr = response.body?.string() ?: ""
                    if (response.isSuccessful) {
                        Log.i(TAG, "✅ Successfully synced alert to $serverUrl: HTTP ${response.code} — $responseStr")

                        try {
                            val resp = JSONObject(responseStr)
                            val isSkipped = resp.optBoolean("skipped", false)
                            val isDuplicate = resp.optBoolean("duplicate", false)

                            if (isSkipped || isDuplicate) {
                                // Skipped or duplicate alerts still count as delivered, so they
                                // are not queued, but no local notification is shown.
                                return PushDeliveryResult(delivered = true, shouldNotify = false)
                            }

                            val notification = resp.optJSONObject("notification")
                            return PushDeliveryResult(
                                delivered = true,
                                shouldNotify = true,
                                notificationTitle = notification?.optString("title")?.takeIf { it.isNotBlank() },
                                notificationBody = notification?.optString("body")?.takeIf { it.isNotBlank() },
                                transactionId = (notification?.optString("transactionId")?.takeIf { it.isNotBlank() } ?: resp.optString("transactionId")).takeIf { it.isNotBlank() },
                                categoryId = notification?.optString("categoryId")?.takeIf { it.isNotBlank() },
                                categoryName = notification?.optString("categoryName")?.takeIf { it.isNotBlank() },
                                confirmToken = notification?.optString("confirmToken")?.takeIf { it.isNotBlank() }
                            )
                        } catch (parseErr: Exception) {
                            Log.w(TAG, "Failed to parse /api/alerts/push response JSON", parseErr)
                            // An unparseable success response still counts as delivered, with a local fallback notification
                            return PushDeliveryResult(delivered = true, shouldNotify = true)
                        }
                    } else if (response.code == 422 || response.code == 400) {
                        Log.i(TAG, "🔕 Server/AI rejected alert (HTTP ${response.code}): $responseStr")
                        return PushDeliveryResult(delivered = true, shouldNotify = false)
                    } else {
                        Log.w(TAG, "⚠️ Server at $serverUrl returned HTTP ${response.code}: $responseStr")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed connection to $serverUrl (${e.message}), trying next endpoint...")
            }
        }
        return PushDeliveryResult(delivered = false, shouldNotify = true)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        sbn ?: return

        val packageName = sbn.packageName ?: return
        val lowerPackage = packageName.lowercase()

        // Skip notifications from ourselves
        if (lowerPackage.contains("alnedex")) {
            return
        }

        // Extract notification content
        val notification = sbn.notification
        val extras = notification?.extras

        // Fall back to the big title when the title is blank
        var title = extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        val bigTitle = extras?.getCharSequence(Notification.EXTRA_TITLE_BIG)?.toString() ?: ""
        if (title.isBlank() && bigTitle.isNotBlank()) {
            title = bigTitle
        }
        
        // Extract full text fields and text representations
        val text = extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
        val bigText = extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString() ?: ""
        val subText = extras?.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString() ?: ""
        val infoText = extras?.getCharSequence(Notification.EXTRA_INFO_TEXT)?.toString() ?: ""
        val tickerText = notification?.tickerText?.toString() ?: ""
        val summaryText = extras?.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)?.toString() ?: ""
        val textLines = extras?.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
        val linesText = if (textLines != null && textLines.isNotEmpty()) {
            textLines.joinToString(" | ") { it.toString() }
        } else {
            ""
        }
        
        // Messaging-style notifications carry their text in the messages array
        val messages = extras?.getParcelableArray(Notification.EXTRA_MESSAGES)
        val messagesText = if (messages != null && messages.isNotEmpty()) {
            val list = mutableListOf<String>()
            for (m in messages) {
                // "text" and "sender" are the keys MessagingStyle uses in each message bundle.
                // Entries without text are skipped, so a blank message never adds a stray
                // separator.
                if (m is Bundle) {
                    var msgStr = m.getCharSequence("text")?.toString() ?: ""
                    val sender = m.getCharSequence("sender")?.toString() ?: ""
                    if (msgStr.isNotBlank()) {
                        if (sender.isNotBlank()) {
                            msgStr = "$sender: $msgStr"
                        }
                        list.add(msgStr)
                    }
                }
            }
            list.joinToString(" | ")
        } else {
            ""
        }

        // Consolidate complete message payload
        var cleanBody = bigText
        if (cleanBody.isBlank()) {
            cleanBody = when {
                linesText.isNotBlank() -> linesText
                messagesText.isNotBlank() -> messagesText
                text.isNotBlank() -> text
                subText.isNotBlank() -> subText
                summaryText.isNotBlank() -> summaryText
                else -> infoText
            }
        }
        
        // Append other notification fields if they contain unique data not yet in cleanBody
        val extraFields = mutableListOf<String>()
        // Only text, subText and messagesText are appended, and only when not already contained.
        // For example, body "Debit NGN500" with text "Acct 12" becomes "Debit NGN500 Acct 12".
        if (text.isNotBlank() && !cleanBody.contains(text)) extraFields.add(text)
        if (subText.isNotBlank() && !cleanBody.contains(subText)) extraFields.add(subText)
        if (messagesText.isNotBlank() && !cleanBody.contains(messagesText)) extraFields.add(messagesText)
        
        if (extraFields.isNotEmpty()) {
            cleanBody += " " + extraFields.joinToString(" ")
        }

        // Absolute fallback: If title and fields are empty, map tickerText to title/body
        if (title.isBlank() && cleanBody.isBlank() && tickerText.isNotBlank()) {
            title = "Notification"
            cleanBody = tickerText
        }

        // Deep fallback scan of the extras bundle keys to absolutely ensure we don't miss any text strings
        if (cleanBody.isBlank() && extras != null) {
            val fallbackFields = mutableListOf<String>()
            val keys = extras.keySet()
            
            for (key in keys) {
                try {
                    val value = extras.get(key)
                    if (value is CharSequence && value.isNotBlank()) {
                        if (key != Notification.EXTRA_TITLE && key != Notification.EXTRA_TITLE_BIG) {
                            val strVal = value.toString().trim()
                            // Avoid parsing internal Android class names or automatic style flags
                            if (!strVal.contains("DecoratedCustomViewStyle") && 
                                !strVal.contains("android.app.Notification") && 
                                !strVal.contains("androidx.core.app")) {
                                fallbackFields.add(strVal)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Skip values that cannot be read
                }
            }
            if (fallbackFields.isNotEmpty()) {
                cleanBody = fallbackFields.joinToString(" ")
            }
        }

        // Log ALL financial package notifications for diagnostic visibility
        if (lowerPackage.contains("opay") || lowerPackage.contains("pocket") ||
            lowerPackage.contains("abeg") || lowerPackage.contains("piggy") ||
            lowerPackage.contains("kuda") || lowerPackage.contains("palmpay") ||
            lowerPackage.contains("moniepoint") || lowerPackage.contains("gtbank") ||
            lowerPackage.contains("sterling") || lowerPackage.contains("providus") ||
            lowerPackage.contains("zenith") || lowerPackage.contains("access") ||
            lowerPackage.contains("uba") || lowerPackage.contains("fcmb") ||
            lowerPackage.contains("firstbank") || lowerPackage.contains("wema") ||
            lowerPackage.contains("alat") || lowerPackage.contains("shell")
        ) {
            Log.d(TAG, "Financial pkg: $packageName | Title: '$title' | Body: '${cleanBody.take(100)}'")
        }

        // Checked after all fallbacks, including the ticker text and the bundle scan.
        if (title.isBlank() && cleanBody.isBlank()) {
            Log.i(TAG, "Ignored $packageName because title, body, and ticker are all blank")
            return
        }

        Log.i(TAG, "Evaluating notification from: $packageName, title: '$title', body: '${cleanBody.take(200)}'")

        // Only notifications accepted by the bank registry go further
        if (!BankPackageRegistry.isBankNotification(packageName, title, cleanBody)) {
            Log.i(TAG, "BankPackageRegistry rejected notification from $packageName")
            return
        }

        // Duplicate Alert Prevention (Debounce window of 15 seconds)
        val alertKey = "$packageName:$title:$cleanBody"
        val now = System.currentTimeMillis()
        val lastSeen = recentAlertTimestamps[alertKey] ?: 0L
        if (now - lastSeen < 15000L) {
            Log.i(TAG, "Suppressed duplicate alert dispatch within 15s: $alertKey")
            return
        }
        recentAlertTimestamps[alertKey] = now

        // Clean periodic map to prevent memory leaks
        if (recentAlertTimestamps.size > 50) {
            recentAlertTimestamps.entries.removeIf { now - it.value > 60_000L }
        }

        Log.i(TAG, "✅ ACCEPTED bank alert from $packageName: $title - ${cleanBody.take(200)}")

        // Post to active API
        val token = getWebhookToken()
        // This placeholder value is treated the same as having no token.
        if (token.isNullOrBlank() || token == "unresolved_android_user") {
            Log.i(TAG, "Ignoring notification because user is not signed in / webhook token not set yet.")
            return
        }

        val json = JSONObject().apply {
            put("token", token)
            put("title", title)
            put("body", cleanBody)
            put("package", packageName)
            put("timestamp", sbn.postTime)
            put("notifiedLocally", true)
            put("appVersion", "1.0.22")
        }

        // The posting is blocking OkHttp work, so it runs on the IO scope rather than in this
        // callback.
        scope.launch {
            // 1. Send to the server endpoints in order
            val result = postJsonPayload(json, token)
            
            if (result.delivered) {
                // 2. Notify only if the server allows it
                if (result.shouldNotify) {
                    showTriageNotification(
                        packageName = packageName,
                        title = title,
                        fullBody = cleanBody,
                        overrideTitle = result.notificationTitle,
                        overrideBody = result.notificationBody,
                        transactionId = result.transactionId,
                        categoryId = result.categoryId,
                        categoryName = result.categoryName,
                        confirmToken = result.confirmToken
                    )
                } else {
                    Log.i(TAG, "🔕 Server/AI suppressed notification (skipped, duplicate, or non-financial)")
                }
                
                // 3. Delivered successfully! Flush any offline queued alerts automatically
                flushOfflineAlerts()
            } else {
                // 4. Dispatch failed! Save to the offline queue for a later flush
                Log.w(TAG, "❌ Delivery failed across all endpoints. Queueing offline and displaying local fallback notification.")
                // The queued JSON keeps its token, but flushing replaces it with the token current
                // at that time.
                queueOfflineAlert(json)
                
                // Fall back to a local notification
                showTriageNotification(
                    packageName = packageName,
                    title = title,
                    fullBody = cleanBody
                )
            }
        }
    }

    /**
     * Strips balance clauses from the notification text, so balance amounts are never confused with transaction amount.
     */
    private fun stripBalanceClauses(text: String): String {
        // Removes the balance phrase together with the amount after it. For example, "Debit of
        // NGN2,500 Bal: NGN10,000.00" becomes "Debit of NGN2,500 ", so only 2,500 is left for
        // amount extraction.
        val pattern = "(?:avail(?:able)?\\s*bal(?:ance)?|new\\s*bal(?:ance)?|current\\s*bal(?:ance)?|ledger\\s*bal(?:ance)?|cleared\\s*bal(?:ance)?|book\\s*bal(?:ance)?|main\\s*bal(?:ance)?|your\\s+(?:new\\s+|current\\s+|kuda\\s+)?balance\\s+is|bal(?:ance)?)\\s*(?:is|:|=)?\\s*(?:ngn|₦|\\$|usd|£|gbp|€|eur|\\bn)?\\s*\\d+(?:,\\d{3})*(?:\\.\\d{1,2})?(?:\\s*(?:ngn|cr|dr))?"
        val regex = pattern.toRegex(RegexOption.IGNORE_CASE)
        return text.replace(regex, " ")
    }

    /**
     * Extracts the transaction amount, preferring amounts that follow transaction phrases
     * and falling back to the first currency amount.
     */
    private fun extractTransactionAmountStr(title: String, fullBody: String): String? {
        val combined = stripBalanceClauses("$title $fullBody")
        // Group 1 captures the digits as written, commas included. For example, "Amt: NGN5,000.00"
        // yields "5,000.00". Decimals longer than two digits are cut to two.
        val txAmountPattern = "(?:transaction\\s+amount|txn\\s*amt|amt|amount|debit|credit|debited\\s+with|credited\\s+with|transfer\\s+of|you\\s+sent|you\\s+just\\s+sent|you\\s+paid|you\\s+spent|sent\\s+you|received)\\s*(?::|=|\\s)\\s*(?:ngn\\s*|₦\\s*|\\bn\\s*)?(\\d+(?:,\\d{3})*(?:\\.\\d{1,2})?)"
        val txMatch = txAmountPattern.toRegex(RegexOption.IGNORE_CASE).find(combined)
        if (txMatch != null) {
            // ₦ is always used as the prefix, whatever currency marker the text had.
            return "₦" + txMatch.groupValues[1]
        }
        
        // Fallback for text with no transaction phrase. For example, "Transfer ₦1,200 done"
        // matches here and gives "₦1,200".
        val currencyPattern = "(?:\\bngn\\s*|₦\\s*|\\b[Nn]\\s*)(\\d+(?:,\\d{3})*(?:\\.\\d{1,2})?)"
        val currencyMatch = currencyPattern.toRegex(RegexOption.IGNORE_CASE).find(combined)
        if (currencyMatch != null) {
            return "₦" + currencyMatch.groupValues[1]
        }
        
        return null
    }

    /**
     * Determines if a notification represents an inflow/credit or an outflow/debit.
     */
    private fun isCreditNotification(title: String, fullBody: String): Boolean {
        val combined = "$title $fullBody".lowercase()
        
        // 1. Check for abbreviations and details break: ALAT Ngn0.00 cr, Txn: Credit, ->CR
        val crPattern = "\\b(?:ngn|amt|txn)?[:\\s0-9,.]*\\bcr\\b|\\btxn:\\s*credit\\b"
        if (crPattern.toRegex(RegexOption.IGNORE_CASE).containsMatchIn(combined)) {
            return true
        }
        val drPattern = "\\b(?:ngn|amt|txn)?[:\\s0-9,.]*\\bdr\\b|\\btxn:\\s*debit\\b"
        if (drPattern.toRegex(RegexOption.IGNORE_CASE).containsMatchIn(combined)) {
            return false
        }

        // 2. Negative verbs check (Debit/Outflow)
        val negativeVerbs = listOf(
            "you sent", "you just sent", "you paid", "you spent",
            "completed your transfer",
            "has received your",
            "sent to ", "paid to ", "transfer to ", "trf to ",
            "debited", "debit", "withdrawal", "withdrew", "pos purchase"
        )
        if (negativeVerbs.any { combined.contains(it) }) {
            return false
        }

        // 3. Positive verbs check (Credit/Inflow)
        val positiveVerbs = listOf(
            "credit", "credited", "inflow", "deposited", "sent you",
            "received from", "arrived from", "money in", "received"
        )
        if (positiveVerbs.any { combined.contains(it) }) {
            return true
        }

        // Default to debit triage if ambiguous
        return false
    }

    /**
     * Displays a triage notification for an accepted bank alert.
     */
    private fun showTriageNotification(
        packageName: String,
        title: String,
        fullBody: String,
        overrideTitle: String? = null,
        overrideBody: String? = null,
        transactionId: String? = null,
        categoryId: String? = null,
        categoryName: String? = null,
        confirmToken: String? = null
    ) {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            // Create channel on Android 8.0+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "alnedex_alerts",
                    "AlneDex Financial Alerts",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Instant notifications for bank debits, credits, and financial alerts"
                    enableVibration(true)
                    enableLights(true)
                    setShowBadge(true)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
                notificationManager.createNotificationChannel(channel)
            }

            val bankName = BankPackageRegistry.getBankName(packageName)
            val isCredit = isCreditNotification(title, fullBody)
            val amountStr = extractTransactionAmountStr(title, fullBody)

            // Build triage title and body
            val notifTitle = overrideTitle ?: if (amountStr != null) {
                if (isCredit) "💰 Inflow Received: $amountStr ($bankName)"
                else "💳 Debit Alert: $amountStr ($bankName)"
            } else {
                if (isCredit) "💰 Inflow Received ($bankName)"
                else "💳 Debit Alert ($bankName)"
            }

            val notifBody = overrideBody ?: if (isCredit) {
                "Tap to record this inflow & categorize it in AlneDex ⚡"
            } else {
                "Tap to confirm category & keep your budget on track ⚡"
            }

            
            // Gives 0..99999. The confirm and change request codes add 100000 and 200000, so the
            // three PendingIntent ranges never overlap. For example, an id of 12345 gives request
            // codes 12345, 112345 and 212345.
            val uniqueId = (System.currentTimeMillis() % 100000).toInt()

            // Deep link path, with the transaction id when known
            val deepLinkUrl = if (!transactionId.isNullOrBlank()) {
                "/?triage=true&txId=$transactionId"
            } else {
                "/?triage=true"
            }

            // Pending intent to open AlneDex app directly
            val openIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("from_notification", true)
                putExtra("target_url", deepLinkUrl)
            }
            
            val openPendingIntent = PendingIntent.getActivity(
                this,
                uniqueId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Build high-priority notification
            val builder = NotificationCompat.Builder(this, "alnedex_alerts")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(notifTitle)
                .setContentText(notifBody)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notifBody))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(openPendingIntent)

            // Add confirm and change-category actions
            if (!confirmToken.isNullOrBlank() || !transactionId.isNullOrBlank()) {
                // For example, "Food & Drinks/Dining" becomes "Food & Drinks", then "Food ", then
                // "Food". A null name gives "Category".
                val shortCat = (categoryName ?: "Category").split("/")[0].split("&")[0].trim().take(18)
                val confirmText = if (isCredit) "✅ Confirm Inflow" else "✅ Confirm ($shortCat)"
                val changeText = "✏️ Change Category"

                // "Confirm" broadcast intent
                val confirmIntent = Intent(this, NotificationActionReceiver::class.java).apply {
                    action = NotificationActionReceiver.ACTION_CONFIRM_TX
                    // Absent values are sent as empty strings, so the receiver always finds every
                    // extra present.
                    putExtra(NotificationActionReceiver.EXTRA_TX_ID, transactionId ?: "")
                    putExtra(NotificationActionReceiver.EXTRA_CATEGORY_ID, categoryId ?: "")
                    putExtra(NotificationActionReceiver.EXTRA_CATEGORY_NAME, categoryName ?: "")
                    putExtra(NotificationActionReceiver.EXTRA_CONFIRM_TOKEN, confirmToken ?: "")
                    // The notification id goes with the action so the receiver can refer to this
                    // same notification.
                    putExtra(NotificationActionReceiver.EXTRA_NOTIFICATION_ID, uniqueId)
                }
                val confirmPendingIntent = PendingIntent.getBroadcast(
                    this,
                    100000 + uniqueId, // distinct request code
                    confirmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // "Change Category" activity intent (opens the app)
                val changeIntent = Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("from_notification", true)
                    putExtra("target_url", deepLinkUrl)
                }
                val changePendingIntent = PendingIntent.getActivity(
                    this,
                    200000 + uniqueId, // distinct request code
                    changeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                builder.addAction(
                    0,
                    confirmText,
                    confirmPendingIntent
                )
                builder.addAction(
                    0,
                    changeText,
                    changePendingIntent
                )
            }

            val notification = builder.build()
            notificationManager.notify(uniqueId, notification)
            Log.i(TAG, "🔔 Displayed native triage notification: $notifTitle")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to display triage notification", e)
        }
    }

    // Listener status callbacks

    override fun onListenerConnected() {
        super.onListenerConnected()
        Log.i(TAG, "🟢 AlneDex Bank Notification Listener Connected and Active!")
        try {
            val token = getWebhookToken()
            Log.i(TAG, "Token status on connect: " + if (!token.isNullOrBlank()) "✅ Found" else "❌ NOT FOUND")
            
            // Upon connection/rebinding, flush pending offline notification queue
            flushOfflineAlerts()
            
            // Report a heartbeat to the first reachable server
            if (!token.isNullOrBlank()) {
                val serverUrls = getServerUrls()
                scope.launch {
                    for (serverUrl in serverUrls) {
                        try {
                            val request = Request.Builder()
                                .url("$serverUrl/api/alerts/heartbeat?token=$token&source=android_listener&active=true&version=1.0.22")
                                .get()
                                .build()

                            httpClient.newCall(request).execute().use { response ->
                                Log.i(TAG, "Heartbeat response from $serverUrl: HTTP ${response.code}")
                            }
                            Log.i(TAG, "✅ Successfully reported listener connected heartbeat to $serverUrl")
                            // Any HTTP response, even an error status, counts as success and stops
                            // the loop. Only an exception moves on to the next server.
                            break // Success!
                        } catch (e: Exception) {
                            Log.w(TAG, "Failed heartbeat to $serverUrl: ${e.message}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error in onListenerConnected", e)
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        Log.w(TAG, "🔴 AlneDex Bank Notification Listener Disconnected! Requesting automatic rebind...")
        try {
            // Request that Android rebinds our listener service back to active status
            NotificationListenerService.requestRebind(
                ComponentName(this, BankNotificationListenerService::class.java)
            )
            Log.i(TAG, "Rebind requested successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to request rebind: ${e.message}", e)
        }
    }
}
