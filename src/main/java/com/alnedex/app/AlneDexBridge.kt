/*
 * Gives the WebView page its native calls: each @JavascriptInterface method stores a setting in
 * the `alnedex_prefs` shared preferences, inspects the device, opens a system settings screen, or
 * passes the call straight to the owning MainActivity. The webhook token and server URL saved here
 * are read back under the keys `webhook_token` and `server_url`. The tests set those same keys to
 * point the notification listener at a server.
 */
package com.alnedex.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import java.io.File

/**
 * Native calls of the app, handed to the page as the JavaScript interface `AlneDexNative`.
 */
class AlneDexBridge(private val activity: MainActivity) {

    /**
     * A getter, so each access calls getSharedPreferences again; Android returns the same cached
     * instance for the same name.
     */
    private val prefs get() = activity.getSharedPreferences("alnedex_prefs", Context.MODE_PRIVATE)

    /**
     * Stores the token in the prefs and in the file that the listener and the action receiver read first.
     */
    @JavascriptInterface
    fun setWebhookToken(token: String) {
        // apply() saves in the background. A failed file write is only logged, so the prefs copy
        // still holds the token.
        prefs.edit().putString("webhook_token", token).apply()
        try {
            File(activity.filesDir, "alnedex_webhook_token.txt").writeText(token)
        } catch (e: Exception) {
            Log.w("AlneDex", "Could not write webhook token file", e)
        }
    }

    @JavascriptInterface
    fun setServerUrl(url: String) {
        prefs.edit().putString("server_url", url).apply()
    }

    @JavascriptInterface
    fun isXiaomiDevice(): Boolean {
        // Manufacturer and brand are joined and lowercased, so a substring test catches "Xiaomi
        // Redmi" or a POCO brand in any case.
        val maker = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        return maker.contains("xiaomi") || maker.contains("redmi") || maker.contains("poco")
    }

    @JavascriptInterface
    fun openXiaomiAutostartSettings() {
        try {
            activity.startActivity(Intent().setComponent(
                ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
            ))
        } catch (e: Exception) {
            // Reached when startActivity throws, as it does where the MIUI component is absent;
            // opens this app's details page instead.
            Log.w("AlneDex", "MIUI autostart manager unavailable, opening app settings", e)
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")))
        }
    }

    @JavascriptInterface
    fun requestInitialNotificationPermission() = activity.requestInitialNotificationPermission()

    @JavascriptInterface
    fun requestNotificationPermissions() = activity.requestNotificationPermissions()

    @JavascriptInterface
    fun checkNotificationListenerAccessPrompt() = activity.checkNotificationListenerAccessPrompt()

    @JavascriptInterface
    fun isNotificationAccessGranted(): Boolean = activity.isNotificationAccessGranted()

    @JavascriptInterface
    fun isBatteryOptimizationIgnored(): Boolean = activity.isBatteryOptimizationIgnored()

    @JavascriptInterface
    fun showNotification(title: String, body: String) = activity.showNotification(title, body)
}
