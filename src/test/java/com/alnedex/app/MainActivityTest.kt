/*
 * Launches MainActivity under Robolectric with chosen intents and checks, through ShadowWebView,
 * what its WebView received: the last loaded URL, the last evaluated script, the JavaScript
 * interface and the installed clients. Page loads, errors, link clicks and permission requests are
 * simulated by calling the WebViewClient and WebChromeClient callbacks by hand. After each launch
 * or new intent the main looper is idled, so work the activity posted has run before any
 * assertion. Onboarding progress lives in `alnedex_prefs` flags, which the tests preset or read
 * back. System notifications are read from the shadow NotificationManager.
 */
package com.alnedex.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the store by name after the activity has written to it.
     */
    private val prefs get() = app.getSharedPreferences("alnedex_prefs", Context.MODE_PRIVATE)

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        // setup() takes the activity through create, start and resume; the idle that follows runs
        // whatever it posted to the main looper.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun intent(vararg extras: Pair<String, Any>) = Intent(app, MainActivity::class.java).apply {
        // Booleans stay boolean extras and any other value is stored as its string, so the
        // activity reads those as strings.
        for ((key, value) in extras) if (value is Boolean) putExtra(key, value) else putExtra(key, value.toString())
    }

    private fun webView(activity: Activity): WebView = activity.findViewById(R.id.webView)

    /**
     * A main-frame GET with a gesture and no headers; only the URL differs between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun clickOnLatestDialog(button: Int) {
        // Takes the most recent dialog, presses one of its buttons and idles, so the click handler
        // and any dialog it opens have run.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launcherIntentOpensTheWebAppWithTheBridge() {
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The manifest names a launcher activity, so this intent is not null.
        val activity = launch(launchIntent).get()
        val webView = webView(activity)
        val shadow = shadowOf(webView)

        // The launcher intent loads the web app's base address.
        assertEquals("https://app.example", shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        // The app appends its marker to the default user agent rather than replacing it.
        assertTrue(webView.settings.userAgentString.endsWith(" AlneDexAndroidApp/1.0"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(shadow.getJavascriptInterface("AlneDexNative") is AlneDexBridge)

        // Simulates the page finishing; the activity answers by evaluating a script that mentions
        // AlneDexNativeReady.
        shadow.webViewClient.onPageFinished(webView, "https://app.example")
        assertTrue(shadow.lastEvaluatedJavascript.contains("AlneDexNativeReady"))
    }

    @Test
    fun notificationTapOpensItsTargetOrTriage() {
        val target = launch(intent("from_notification" to true, "target_url" to "/?triage=true&txId=tx1"))
        assertEquals("https://app.example/?triage=true&txId=tx1", shadowOf(webView(target.get())).lastLoadedUrl)

        // With no target_url the tap falls back to the triage page.
        val triage = launch(intent("from_notification" to true))
        assertEquals("https://app.example/?triage=true", shadowOf(webView(triage.get())).lastLoadedUrl)

        triage.newIntent(intent("from_notification" to true, "target_url" to "transactions"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://app.example/transactions", shadowOf(webView(triage.get())).lastLoadedUrl)

        triage.newIntent(intent("from_notification" to true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://app.example/?triage=true", shadowOf(webView(triage.get())).lastLoadedUrl)

        // a full address loads only on the web app's origin
        triage.newIntent(intent("from_notification" to true, "target_url" to "https://elsewhere.example/pay"))
        shadowOf(Looper.getMainLooper()).idle()
        // The foreign address is not loaded; the base address is loaded in its place.
        assertEquals("https://app.example", shadowOf(webView(triage.get())).lastLoadedUrl)
        // A full address on the web app's own origin loads as given.
        triage.newIntent(intent("from_notification" to true, "target_url" to "https://app.example/budget"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://app.example/budget", shadowOf(webView(triage.get())).lastLoadedUrl)
    }

    @Test
    fun googleConnectedDeepLinkReachesThePage() {
        val deepLink = Intent(Intent.ACTION_VIEW, Uri.parse("alnedex://google-connected"))
        val controller = launch(deepLink)
        val shadow = shadowOf(webView(controller.get()))
        // On a fresh launch the deep link becomes a query flag on the base URL.
        assertEquals("https://app.example/?googleConnected=success", shadow.lastLoadedUrl)

        // A second delivery to the running activity reaches the page as an event instead of a new
        // load.
        controller.newIntent(deepLink)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadow.lastEvaluatedJavascript.contains("new CustomEvent('AlneDexGoogleConnected')"))
    }

    @Test
    fun webhookTokenIntentIsStoredWhereItsReadersLook() {
        // The token from the extra lands both in filesDir's token file and under webhook_token in
        // the prefs.
        launch(intent("set_webhook_token" to "tok-intent"))

        assertEquals("tok-intent", File(app.filesDir, "alnedex_webhook_token.txt").readText())
        assertEquals("tok-intent", prefs.getString("webhook_token", null))

        // another app's intent doesn't replace the stored token
        launch(intent("set_webhook_token" to "tok-other"))
        assertEquals("tok-intent", File(app.filesDir, "alnedex_webhook_token.txt").readText())
        assertEquals("tok-intent", prefs.getString("webhook_token", null))
    }

    @Test
    fun sharedReceiptIsSentToThePageOnceItHasLoaded() {
        val receipt = byteArrayOf(1, 2, 3, 4, 5)
        val receiptUri = Uri.parse("content://media/external/images/media/7")
        // The shadow content resolver serves these five bytes for the content URI.
        shadowOf(app.contentResolver).registerInputStream(receiptUri, receipt.inputStream())
        val share = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, receiptUri)
        val webView = webView(launch(share).get())
        // Nothing is evaluated before the page has loaded, because the receipt is held until then.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.example")
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js.contains("'AlneDexSharedReceipt'"))
        assertTrue(js.contains("\"base64\":\"" + Base64.encodeToString(receipt, Base64.NO_WRAP) + "\""))
        // The script text is expected to hold the slash of image/jpeg preceded by two backslashes.
        assertTrue(js.contains("\"mimeType\":\"image\\\\/jpeg\""))

        // a file of the app's own data folder is not handed over
        File(app.filesDir, "alnedex_webhook_token.txt").writeText("tok-private")
        val privateShare = Intent(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(app.filesDir, "alnedex_webhook_token.txt")))
        val privateWebView = webView(launch(privateShare).get())
        shadowOf(privateWebView).webViewClient.onPageFinished(privateWebView, "https://app.example")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(privateWebView).lastEvaluatedJavascript.contains("AlneDexSharedReceipt"))
    }

    @Test
    fun onboardingAsksForNotificationsThenBatteryAndDefersTheListenerDialogWithoutToken() {
        val activity = launch().get()
        // The onboarding prompts come only after a delay, so the clock is advanced 800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))

        val permissionRequest = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), permissionRequest.requestedPermissions.toList())
        // Even a denial marks the notification prompt as done, and onboarding moves on to the
        // battery step.
        activity.onRequestPermissionsResult(permissionRequest.requestCode, permissionRequest.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(prefs.getBoolean("post_notifications_prompted", false))

        // The battery step goes through startActivityForResult with this package's URI. A
        // cancelled result still sets battery_opt_prompted.
        val batteryRequest = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, batteryRequest.action)
        assertEquals("package:com.alnedex.app", batteryRequest.dataString)
        shadowOf(activity).receiveResult(batteryRequest, Activity.RESULT_CANCELED, null)
        assertTrue(prefs.getBoolean("battery_opt_prompted", false))

        // With no webhook token stored, the listener-access dialog is not shown and its flag stays
        // unset.
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(prefs.getBoolean("notification_listener_prompted", false))
    }

    @Test
    fun onboardingOffersXiaomiAutostartAfterTheListenerDialog() {
        // Robolectric resets ShadowBuild after each test, so this manufacturer applies only here.
        ShadowBuild.setManufacturer("Xiaomi")
        // A stored token, with the first two flags already set, takes onboarding straight to the
        // listener dialog.
        prefs.edit().putString("webhook_token", "tok-xiaomi").putBoolean("post_notifications_prompted", true)
            .putBoolean("battery_opt_prompted", true).commit()
        val activity = launch().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))

        clickOnLatestDialog(DialogInterface.BUTTON_NEGATIVE) // "Later" on the notification listener dialog
        assertTrue(prefs.getBoolean("notification_listener_prompted", false))

        // On this Xiaomi device a second dialog follows. Its positive button marks the prompt and
        // starts the MIUI autostart screen.
        clickOnLatestDialog(DialogInterface.BUTTON_POSITIVE) // "Open Autostart"
        assertTrue(prefs.getBoolean("xiaomi_autostart_prompted", false))
        assertEquals("com.miui.securitycenter", shadowOf(activity).nextStartedActivity.component?.packageName)
    }

    @Test
    fun linksLeaveTheWebViewAndARepeatedMainFrameErrorShowsTheOfflinePage() {
        val activity = launch().get()
        val webView = webView(activity)
        val client = shadowOf(webView).webViewClient

        // Returning true keeps tel: out of the WebView and hands it to another activity. An https
        // URL on the web app's origin returns false and stays inside.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+2348000000000")))
        assertEquals(Uri.parse("tel:+2348000000000"), shadowOf(activity).nextStartedActivity.data)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/budget")))

        // On the first main-frame error the page is reloaded, with the cache preferred over the
        // network.
        client.onReceivedError(webView, request("https://app.example"), null)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.settings.cacheMode)

        // A second main-frame error shows the bundled offline page instead.
        client.onReceivedError(webView, request("https://app.example"), null)
        assertEquals("file:///android_asset/public/offline.html", shadowOf(webView).lastLoadedUrl)

        // camera and microphone go to the web app's own pages alone
        val granted = mutableListOf<String>()
        // A fake camera request whose grant records its origin and whose deny does nothing, so
        // granted lists only the origins that were granted.
        fun permissionRequest(origin: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted.add(origin) }
            override fun deny() {}
        }
        shadowOf(webView).webChromeClient.onPermissionRequest(permissionRequest("https://elsewhere.example/"))
        shadowOf(webView).webChromeClient.onPermissionRequest(permissionRequest("https://app.example/"))
        // The elsewhere.example request was not granted.
        assertEquals(listOf("https://app.example/"), granted)
    }

    @Test
    fun pageBridgeShowsANotificationWithTheDefaultTitleWhenBlank() {
        val bridge = shadowOf(webView(launch().get())).getJavascriptInterface("AlneDexNative") as AlneDexBridge

        // A title of one space counts as blank and is replaced by AlneDex Alert; the body passes
        // through unchanged.
        bridge.showNotification(" ", "₦1,000 spent at the market")

        val notification = notifications().single()
        assertEquals("AlneDex Alert", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("₦1,000 spent at the market", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun demoExtraPostsTheSampleTriageNotification() {
        // The sample category Transport/Fuel shows as Transport on the confirm button, the part
        // before the slash.
        launch(intent("demo_triage_notification" to true, "categoryName" to "Transport/Fuel"))

        val notification = notifications().single()
        assertEquals("💳 Debit Alert: ₦3,500 (GTBank)", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("✅ Confirm (Transport)", "✏️ Change Category"), notification.actions.map { it.title.toString() })
    }
}
