/*
 * Hosts the web app in a WebView and connects it to the device. It builds the start address from
 * incoming intents (deep link, notification target, triage flag), hands shared receipt files to
 * the page as JSON events, and routes outside links to other apps. Page loads fall back from
 * network to cache to a bundled offline page; didCacheFallbackForLaunch and the WebView cache mode
 * are shared state that the WebViewClient callbacks change. After launch, a permission chain runs
 * in a fixed order: notification permission, battery optimization, notification listener access,
 * then an autostart prompt. Each step continues from the previous step's result callback and
 * records a "prompted" flag in alnedex_prefs, so it shows once unless forced.
 */
package com.alnedex.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.io.File

import org.json.JSONObject

/**
 * webView is lateinit and assigned in onCreate. Members that touch it, apart from the
 * isInitialized check in dispatchSharedReceiptToWeb, rely on onCreate having run first.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * Preferences file that holds the webhook token and the four onboarding flags read and written
     * below: post_notifications_prompted, battery_opt_prompted, notification_listener_prompted and
     * xiaomi_autostart_prompted.
     */
    private val PREFS_NAME = "alnedex_prefs"
    /**
     * The page's file-chooser answer that is still pending. At most one is held: onShowFileChooser
     * sets it, and filePickerLauncher or the chooser's failure path answers and clears it.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Receipt JSON waiting for a page that has an address. Only one is kept, so a second share
     * that arrives before the page loads replaces the first; onPageFinished sends and clears it.
     */
    private var pendingSharedReceipt: String? = null
    /**
     * The launchers are field initializers because registerForActivityResult must be called before
     * the activity is started. This one marks the notification prompt as shown whatever the
     * answer, then moves the chain to the battery step with force off, so a forced run stops
     * forcing after this screen.
     */
    private val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        prefs.edit().putBoolean("post_notifications_prompted", true).apply()
        if (isGranted) {
            Log.i("AlneDex", "POST_NOTIFICATIONS granted by user")
        } else {
            Log.w("AlneDex", "POST_NOTIFICATIONS denied by user")
        }
        promptBatteryOptimizationIfRequired(false)
    }

    /**
     * Runs when the battery-optimization screen returns, whatever its result code. The flag is
     * written only here, so if launching that screen throws, the step stays unmarked and is
     * offered again on the next chain run.
     */
    private val batteryOptimizationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        prefs.edit().putBoolean("battery_opt_prompted", true).apply()
        Log.i("AlneDex", "Battery optimization dialog closed. Continuing to notification listener check.")
        promptNotificationListenerIfRequired(false)
    }

    /**
     * Called when listener settings close, whatever the user did there. Whether access was
     * actually granted is read again by isNotificationAccessGranted on the next chain run and in
     * onResume.
     */
    private val notificationListenerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        prefs.edit().putBoolean("notification_listener_prompted", true).apply()
        Log.i("AlneDex", "Notification listener settings closed. Continuing to Xiaomi autostart check.")
        promptXiaomiAutostartIfRequired(false)
    }

    /**
     * Allows one cache-only retry after a main-frame load error. onReceivedError sets it and
     * nothing here clears it, so for the life of this activity instance any later failure goes
     * straight to the offline page.
     */
    private var didCacheFallbackForLaunch: Boolean = false

    /**
     * Turns the picker result into the Uri array the WebView callback expects. Several items come
     * from clipData, otherwise the single data Uri is used; a cancel or an empty result gives
     * null, which the page sees as no file chosen. The callback is cleared after answering so it
     * is never answered twice.
     */
    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = fileUploadCallback
        if (callback != null) {
            var results: Array<Uri>? = null
            if (result.resultCode == RESULT_OK && result.data != null) {
                val data = result.data
                val clipData = data?.clipData
                if (clipData != null && clipData.itemCount > 0) {
                    // Handle multiple file selection
                    results = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                } else {
                    // Handle single file selection
                    val uri = data?.data
                    if (uri != null) {
                        results = arrayOf(uri)
                    }
                }
            }
            callback.onReceiveValue(results)
            fileUploadCallback = null
        }
    }

    /**
     * JavaScript is switched on in configureWebView for the hosted app and its bridge, which is
     * why the lint warning is suppressed here.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.isNestedScrollingEnabled = true
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        
        // Configure WebView
        configureWebView()

        // Handle webhook token update if passed; another app can start this activity too, so an intent
        // sets the token only while none is stored, and a stored one changes through the page's bridge
        val tokenUpdate = intent?.getStringExtra("set_webhook_token")?.takeIf { getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("webhook_token", null).isNullOrBlank() }
        if (!tokenUpdate.isNullOrBlank()) {
            val bridge = AlneDexBridge(this)
            bridge.setWebhookToken(tokenUpdate)
            Log.i("AlneDex", "Webhook token configured via intent")
        }

        // Check for shared receipt or image transfers
        handleSharedIntent(intent)

        // Load the hosted web app
        var startUrl = getString(R.string.web_app_url)

        // The start address is chosen by priority: the Google connection deep link first, then a
        // target_url extra (with or without from_notification), then a bare notification tap. A
        // flag is appended with "&" when the base already has a query, otherwise as "/?flag". For
        // example, a base ending in "/app" becomes "/app/?triage=true", and one ending in "?a=1"
        // becomes "?a=1&triage=true".
        val targetUrl = intent?.getStringExtra("target_url")
        val data = intent?.data
        if (data?.scheme == "alnedex" && data.host == "google-connected") {
            // Returned via the Google connection deep link
            startUrl = if (startUrl.contains("?")) {
                "$startUrl&googleConnected=success"
            } else {
                "$startUrl/?googleConnected=success"
            }
        } else if (!targetUrl.isNullOrBlank()) {
            startUrl = resolveNotificationUrl(startUrl, targetUrl)
        } else if (intent?.getBooleanExtra("from_notification", false) == true) {
            // Notification tap without a target URL opens triage
            startUrl = if (startUrl.contains("?")) {
                "$startUrl&triage=true"
            } else {
                "$startUrl/?triage=true"
            }
        }
        
        // This load comes after configureWebView, so the clients, bridge and cache mode are
        // already in place for the first page.
        webView.loadUrl(startUrl)
        
        // Start the onboarding permission chain after a short delay
        webView.postDelayed({
            // Force is off here, so steps already marked as prompted are skipped on later
            // launches. The 800 ms post runs the prompts only after the first load has been
            // requested.
            requestSequentialOnboardingPermissions(false)
        }, 800)
    }

    /**
     * Handles intents delivered to the running activity. Unlike onCreate, it does not reload for
     * the deep link. It navigates only when from_notification is true, so a target_url without
     * that flag is ignored here.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this intent instead of the one that first
        // launched the activity.
        setIntent(intent)
        
        // As in onCreate, an intent sets the token only while none is stored
        val tokenUpdate = intent?.getStringExtra("set_webhook_token")?.takeIf { getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("webhook_token", null).isNullOrBlank() }
        if (!tokenUpdate.isNullOrBlank()) {
            // A separate bridge instance is created only to store the token; it is not the
            // instance attached to the page as AlneDexNative.
            val bridge = AlneDexBridge(this)
            bridge.setWebhookToken(tokenUpdate)
            Log.i("AlneDex", "Webhook token updated via newIntent")
        }

        // Handle shared receipt from receipt triage options
        handleSharedIntent(intent)

        // Intercept Google OAuth Deep Link
        val data = intent?.data
        // For the deep link, the current page gets an event instead of being reloaded, so its
        // state is kept. The return skips the notification navigation below.
        if (data?.scheme == "alnedex" && data.host == "google-connected") {
            Log.i("AlneDex", "Google OAuth completed via deep link, notifying WebView")
            // Notify the active web page
            webView.post {
                val js = """
                    window.dispatchEvent(new CustomEvent('AlneDexGoogleConnected'));
                """.trimIndent()
                webView.evaluateJavascript(js, null)
            }
            return
        }

        if (intent?.getBooleanExtra("from_notification", false) == true) {
            val startUrl = getString(R.string.web_app_url)
            val targetUrl = intent.getStringExtra("target_url")
            // Uses the same address rules as onCreate: target_url goes through
            // resolveNotificationUrl, otherwise the triage flag is appended to the base.
            val fullUrl = if (!targetUrl.isNullOrBlank()) {
                resolveNotificationUrl(startUrl, targetUrl)
            } else {
                if (startUrl.contains("?")) {
                    "$startUrl&triage=true"
                } else {
                    "$startUrl/?triage=true"
                }
            }
            Log.i("AlneDex", "Navigating to notification target URL: $fullUrl")
            // Posted so the load runs on the view's UI thread after the current work finishes.
            webView.post {
                webView.loadUrl(fullUrl)
            }
        }
    }

    /**
     * Turns a notification target into an address. An absolute target (anything starting with
     * "http") is used only if isWebAppOrigin accepts it; otherwise the base is returned. A
     * relative target keeps the base's scheme and authority but drops its path and query: with a
     * base "<scheme>://<authority>/app?x=1", both "tx/9" and "/tx/9" give
     * "<scheme>://<authority>/tx/9".
     */
    private fun resolveNotificationUrl(baseUrl: String, targetPath: String): String {
        if (targetPath.startsWith("http")) {
            // A full address loads only on the web app's own origin; any other gives the web app
            return if (isWebAppOrigin(Uri.parse(targetPath))) targetPath else baseUrl
        }
        val uri = Uri.parse(baseUrl)
        val scheme = uri.scheme ?: "https"
        // When the base has no scheme or authority, the fixed defaults on these two lines are used
        // instead.
        val host = uri.authority ?: "app.example"
        val path = if (targetPath.startsWith("/")) targetPath else "/$targetPath"
        return "$scheme://$host$path"
    }

    // True when the address has the scheme and authority (host and port) of web_app_url
    private fun isWebAppOrigin(uri: Uri?): Boolean {
        // Scheme and authority are compared as exact strings. A null uri gives false, and so does
        // a host that differs only in letter case.
        val appUri = Uri.parse(getString(R.string.web_app_url))
        return uri?.scheme == appUri.scheme && uri?.authority == appUri.authority
    }

    /**
     * Handles two kinds of intent and ignores all others. A demo-notification request is forwarded
     * and ends handling. An ACTION_SEND share that has a MIME type has its EXTRA_STREAM content
     * read and sent to the page.
     */
    private fun handleSharedIntent(intent: Intent?) {
        if (intent == null) return

        // Forward demo triage notification requests to the receiver
        if (intent.getBooleanExtra("demo_triage_notification", false)) {
            val receiverIntent = Intent(NotificationActionReceiver.ACTION_DEMO_TRIAGE_NOTIFICATION)
            receiverIntent.putExtras(intent)
            // The receiver is created here and its onReceive is called directly on this thread,
            // with this activity as context and all extras copied, instead of sending a broadcast.
            NotificationActionReceiver().onReceive(this, receiverIntent)
            return
        }

        val action = intent.action
        val type = intent.type

        if (Intent.ACTION_SEND == action && type != null) {
            var stream: Uri? = null
            // The getParcelableExtra overload that takes a class exists from API 33; older
            // versions use the deprecated untyped form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                stream = intent.getParcelableExtra(Intent.EXTRA_STREAM)
            }

            if (stream != null) {
                try {
                    // A file inside the app's own data folder is never handed to the page
                    if (stream.scheme == "file" && File(stream.path ?: "").canonicalPath.startsWith(File(applicationInfo.dataDir).canonicalPath + File.separator)) return
                    // When the resolver returns no stream, handling ends silently; read and
                    // permission errors are caught below and only logged.
                    val inputStream = contentResolver.openInputStream(stream) ?: return
                    inputStream.use { input ->
                        val bytes = input.readBytes()
                        // The whole file is held in memory, and Base64 makes it about a third
                        // larger: a 3 MB image becomes a 4 MB string that is then embedded in the
                        // JavaScript. NO_WRAP keeps line breaks out of it.
                        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                        
                        // determine file extension
                        val isPdf = type.contains("pdf")
                        // Any type containing "pdf" gets a .pdf name and every other type gets
                        // .jpg, so a PNG share is named .jpg while mimeType still carries the real
                        // type.
                        val ext = if (isPdf) "pdf" else "jpg"
                        val fileName = "shared_receipt_${System.currentTimeMillis()}.$ext"
                        
                        val payload = JSONObject().apply {
                            put("base64", base64)
                            put("mimeType", type)
                            put("fileName", fileName)
                        }
                        val jsonString = payload.toString()
                        Log.i("AlneDex", "Processed shared receipt intent ($type), dispatching to webview")
                        dispatchSharedReceiptToWeb(jsonString)
                    }
                } catch (e: Exception) {
                    Log.e("AlneDex", "Failed to read shared receipt file stream", e)
                }
            }
        }
    }

    /**
     * Sends the receipt JSON to the page in two ways: as an 'AlneDexSharedReceipt' event and, when
     * it is defined, by calling window.__alnedexHandleSharedReceipt. Until the WebView exists and
     * has an address, the payload is parked in pendingSharedReceipt instead.
     */
    private fun dispatchSharedReceiptToWeb(jsonPayload: String) {
        if (!::webView.isInitialized || webView.url == null) {
            // cache pending until the WebView has a page; onPageFinished dispatches it
            pendingSharedReceipt = jsonPayload
            return
        }
        // The JSON is placed inside a single-quoted JS string, so backslashes are doubled first
        // and single quotes escaped second. The reverse order would also double the backslashes
        // just added before quotes. For example, it's becomes it\'s, and a JSON escape \" becomes
        // \\" so the JS string hands \" back to JSON.parse unchanged.
        val escaped = jsonPayload.replace("\\", "\\\\").replace("'", "\\'")
        val js = """
            (function() {
                try {
                    var raw = '$escaped';
                    var data = JSON.parse(raw);
                    window.dispatchEvent(new CustomEvent('AlneDexSharedReceipt', { detail: data }));
                    if (window.__alnedexHandleSharedReceipt) {
                        window.__alnedexHandleSharedReceipt(data);
                    }
                } catch(e) {
                    console.error('Shared receipt dispatch error:', e);
                }
            })();
        """.trimIndent()
        
        // Posting queues the script on the view's UI thread, where evaluateJavascript must run.
        webView.post {
            webView.evaluateJavascript(js, null)
        }
    }

    /**
     * True when the active network reports internet capability. Actual reachability is not
     * checked, since NET_CAPABILITY_VALIDATED is not tested. Returns false when there is no
     * connectivity service or no active network.
     */
    private fun isDeviceOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = cm?.activeNetwork
        val caps = cm?.getNetworkCapabilities(activeNetwork)
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Sets up the WebView once per activity: settings, cookies, the bridge and both clients. The
     * cache mode set here is changed later by the client callbacks below.
     */
    private fun configureWebView() {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true

        // Register a Service Worker client
        try {
            val swController = ServiceWorkerController.getInstance()
            // The client only delegates to the default interception, so service worker requests
            // load normally. Any failure while registering it is logged and setup continues.
            swController.setServiceWorkerClient(object : ServiceWorkerClient() {
                override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
                    return super.shouldInterceptRequest(request)
                }
            })
            Log.i("AlneDex", "Android ServiceWorkerController successfully initialized")
        } catch (e: Exception) {
            Log.w("AlneDex", "ServiceWorkerController init error", e)
        }

        // Use LOAD_DEFAULT if the network is active.
        // Fall back to LOAD_CACHE_ELSE_NETWORK at launch if offline.
        val initialCacheMode = if (isDeviceOnline()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        if (initialCacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK) {
            Log.i("AlneDex", "Device is offline on launch. Using LOAD_CACHE_ELSE_NETWORK.")
        }
        // An offline launch serves cached copies even when stale and uses the network only for
        // what is not cached. onPageStarted and onPageFinished switch back to LOAD_DEFAULT once a
        // network is seen.
        settings.cacheMode = initialCacheMode
        
        // Optimal responsive behavior
        settings.useWideViewPort = true
        // A wide viewport with overview mode honours the page's viewport meta tag and fits wider
        // pages to the screen; both zoom control options are turned off.
        settings.loadWithOverviewMode = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        
        // Block mixed content
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // Append an app marker to the user agent
        val defaultUa = settings.userAgentString
        // The suffix lets page scripts and the server tell this app's requests apart from a plain
        // browser's.
        settings.userAgentString = "$defaultUa AlneDexAndroidApp/1.0"

        // Configure CookieManager to store session cookies
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // WebView rejects third-party cookies by default on current Android versions; this turns
        // them on for this view only.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Attach JavaScript bridge
        webView.addJavascriptInterface(AlneDexBridge(this), "AlneDexNative")

        // The return value routes each navigation: false lets the WebView load the address itself,
        // and true means the app has handled it.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                
                // Hand phone, mail, sms and WhatsApp links to external apps
                if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("sms:") || url.startsWith("whatsapp:")) {
                    // If no app can open the link, startActivity throws, and returning false hands
                    // the address back to the WebView.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        return true
                    } catch (e: Exception) {
                        return false
                    }
                }

                // Open Google mail and account pages in the external browser
                if (url.startsWith("https://mail.google.com") ||
                    url.startsWith("https://accounts.google.com") ||
                    url.startsWith("https://mail-settings.google.com")) {
                    // FLAG_ACTIVITY_NEW_TASK opens the browser in its own task. If launching
                    // fails, execution falls through to return false and the page loads inside the
                    // WebView.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        return true
                    } catch (e: Exception) {
                        Log.e("AlneDex", "Failed to launch external browser for $url", e)
                    }
                }
                return false
            }

            // Only main-frame failures change what is shown; errors in images, scripts and other
            // subresources get default handling. For a failing page, the first failure reloads
            // with cache-first mode, and the next shows the bundled offline page.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (request?.isForMainFrame == true && view != null) {
                    val failedUrl = request.url?.toString() ?: ""
                    
                    // If the offline page itself failed to load, don't infinite loop
                    if (failedUrl.startsWith("file:///android_asset/")) {
                        // When the offline page itself fails, the cache mode is reset and nothing
                        // more is tried, so no reload loop can start.
                        view.settings.cacheMode = WebSettings.LOAD_DEFAULT
                        super.onReceivedError(view, request, error)
                        return
                    }
                    
                    if (!didCacheFallbackForLaunch) {
                        didCacheFallbackForLaunch = true
                        Log.i("AlneDex", "Main frame failed ($failedUrl). Trying LOAD_CACHE_ELSE_NETWORK once.")
                        view.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                        view.reload()
                    } else {
                        // Already tried cache, still failing -> Show offline page
                        view.settings.cacheMode = WebSettings.LOAD_DEFAULT
                        // The cache mode is set back to LOAD_DEFAULT first, so navigating away
                        // from the offline page goes to the network again.
                        view.loadUrl("file:///android_asset/public/offline.html")
                    }
                    return
                }
                super.onReceivedError(view, request, error)
            }

            // On each page start while online, normal caching is restored, undoing the offline
            // launch mode or the error fallback.
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                if (view != null && isDeviceOnline()) {
                    view.settings.cacheMode = WebSettings.LOAD_DEFAULT
                }
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (view != null && isDeviceOnline()) {
                    view.settings.cacheMode = WebSettings.LOAD_DEFAULT
                }
                // Inject initial state to show it runs on Android Native wrapper
                val js = "window.dispatchEvent(new CustomEvent('AlneDexNativeReady', { detail: { isNative: true } }));"
                // Sent on every finished page, including reloads and the offline page, so page
                // scripts can listen for it on each load.
                webView.evaluateJavascript(js, null)

                // Dispatch any pending shared receipt
                val pending = pendingSharedReceipt
                // The field is cleared before dispatching. Since the page now normally has an
                // address, dispatchSharedReceiptToWeb sends the payload instead of parking it
                // again.
                if (pending != null) {
                    pendingSharedReceipt = null
                    dispatchSharedReceiptToWeb(pending)
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Returning true tells the WebView the app will answer. The page's script stays
            // blocked until confirm or cancel is called on result, which the OK button and the
            // cancel listener do. If building the dialog throws, the default handling is used.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
                try {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(message ?: "")
                        .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                        .setOnCancelListener { result?.cancel() }
                        .show()
                    return true
                } catch (e: Exception) {
                    return super.onJsAlert(view, url, message, result)
                }
            }

            // Works like onJsAlert, except that Cancel or dismissing the dialog makes the page's
            // confirm() return false.
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
                try {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(message ?: "")
                        .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
                        .setOnCancelListener { result?.cancel() }
                        .show()
                    return true
                } catch (e: Exception) {
                    return super.onJsConfirm(view, url, message, result)
                }
            }

            // If grant or deny throws, the base handling runs, which denies the request.
            override fun onPermissionRequest(request: android.webkit.PermissionRequest?) {
                if (request != null) {
                    try {
                        // Grant the requested resources, such as camera capture, to the web app's own origin alone
                        if (isWebAppOrigin(request.origin)) {
                            request.grant(request.resources)
                        } else {
                            request.deny()
                        }
                    } catch (e: Exception) {
                        super.onPermissionRequest(request)
                    }
                }
            }

            // Only one chooser can be pending, so an earlier unanswered callback is answered with
            // null before this one is stored. createIntent builds a picker from the page's
            // accepted types. When it gives null, or launching it throws, an image-only picker is
            // tried instead.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Clear any pending callback
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback

                try {
                    // Try using createIntent() first
                    var intent = fileChooserParams?.createIntent()
                    
                    // If createIntent returns null, fall back to a standard image picker intent
                    if (intent == null) {
                        intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                            type = "image/*"
                            addCategory(Intent.CATEGORY_OPENABLE)
                        }
                    }
                    filePickerLauncher.launch(intent)
                    return true
                } catch (e: Exception) {
                    try {
                        // Fall back to a standard image picker intent
                        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                            type = "image/*"
                            addCategory(Intent.CATEGORY_OPENABLE)
                        }
                        filePickerLauncher.launch(intent)
                        return true
                    } catch (e2: Exception) {
                        fileUploadCallback?.onReceiveValue(null)
                        fileUploadCallback = null
                        return false
                    }
                }
            }
        }
    }

    // ==============================================================================
    // SEQUENTIAL ONBOARDING GATEWAY:
    // ==============================================================================

    fun isBatteryOptimizationIgnored(): Boolean {
        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Returns false when the power service is unavailable, so the battery step is still
        // offered.
        return powerManager?.isIgnoringBatteryOptimizations(packageName) ?: false
    }

    fun isNotificationAccessGranted(): Boolean {
        // This secure setting lists all enabled listener components in one string, so the package
        // name is looked for as a substring; null means no listener is enabled.
        val enabledListeners = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        return enabledListeners != null && enabledListeners.contains(packageName)
    }

    /**
     * First step of the chain. Force shows again any step already marked as prompted, but never
     * asks again for something already granted. Each step runs inside runOnUiThread, so the chain
     * can be started from any thread.
     */
    fun requestSequentialOnboardingPermissions(force: Boolean = false) {
        runOnUiThread {
            // Step 1: Notifications Permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                val prompted = prefs.getBoolean("post_notifications_prompted", false)

                // Below API 33 there is no runtime notification permission, so the chain goes
                // straight to the battery step.
                if (!granted && (!prompted || force)) {
                    // Once this launches, the chain continues in notificationPermissionLauncher's
                    // callback, with force off.
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    return@runOnUiThread // chain will continue in callback
                }
            }
            // Continue to step 2 chain
            promptBatteryOptimizationIfRequired(force)
        }
    }

    /**
     * Second step. The system request is made only while the app is still battery-optimized and
     * the step is not yet marked or is forced; its launcher then continues to step three. If the
     * request cannot be launched, the chain moves straight on.
     */
    fun promptBatteryOptimizationIfRequired(force: Boolean = false) {
        runOnUiThread {
            val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val prompted = prefs.getBoolean("battery_opt_prompted", false)

            if (!isBatteryOptimizationIgnored() && (!prompted || force)) {
                try {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:$packageName")
                    }
                    batteryOptimizationLauncher.launch(intent)
                    return@runOnUiThread
                } catch (e: Exception) {
                    Log.w("AlneDex", "Could not launch direct battery optimization request", e)
                }
            }
            // Continue to step 3 chain
            promptNotificationListenerIfRequired(force)
        }
    }

    /**
     * Third step. If access is already granted, it goes straight to the autostart step. Otherwise,
     * unless forced, it waits for a stored webhook token, and without one the whole chain stops
     * there, so the autostart step is not reached in that run either. "Continue" marks the step
     * through notificationListenerLauncher's callback; "Later" marks it directly.
     */
    fun promptNotificationListenerIfRequired(force: Boolean = false) {
        runOnUiThread {
            if (isNotificationAccessGranted()) {
                promptXiaomiAutostartIfRequired(force)
                return@runOnUiThread
            }

            val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val webhookToken = prefs.getString("webhook_token", null)
            val prompted = prefs.getBoolean("notification_listener_prompted", false)

            // Only show if they have actually logged in (have a token), or if forced
            if (webhookToken.isNullOrBlank() && !force) {
                Log.i("AlneDex", "Deferring notification listener prompt until user signs up or logs in")
                return@runOnUiThread
            }

            if (prompted && !force) {
                promptXiaomiAutostartIfRequired(force)
                return@runOnUiThread
            }

            AlertDialog.Builder(this)
                .setTitle(getString(R.string.permission_dialog_title))
                .setMessage(
                    "AlneDex automatically captures transaction receipts from OPay, Pocket, and your bank.\n\n" +
                    "On the next screen:\n" +
                    "1. Tap 'AlneDex' in the list\n" +
                    "2. Toggle 'Allow notification access'\n\n" +
                    "📱 Redmi / Xiaomi tip: Tap 'See all apps' if AlneDex is hidden.\n\n" +
                    "⚠️ If Android shows 'Restricted setting', tap 3 dots in App Info > 'Allow restricted settings'."
                )
                .setPositiveButton("Continue") { _, _ ->
                    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // From API 30 the settings screen can open directly on this app's entry,
                        // named by BankNotificationListenerService's flattened ComponentName;
                        // older versions open the general list. If the detail screen will not
                        // launch, the general list is tried, and if that fails too the chain moves
                        // on.
                        Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS).apply {
                            putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, ComponentName(this@MainActivity, BankNotificationListenerService::class.java).flattenToString())
                        }
                    } else {
                        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                    }
                    try {
                        notificationListenerLauncher.launch(intent)
                    } catch (e: Exception) {
                        try {
                            notificationListenerLauncher.launch(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                        } catch (e2: Exception) {
                            Log.e("AlneDex", "Failed to open notification listener settings", e2)
                            // If we fail to open settings, still proceed to next prompt
                            promptXiaomiAutostartIfRequired(force)
                        }
                    }
                }
                .setNegativeButton("Later") { _, _ ->
                    prefs.edit().putBoolean("notification_listener_prompted", true).apply()
                    promptXiaomiAutostartIfRequired(force)
                }
                .setCancelable(false)
                .show()
        }
    }

    /**
     * Last step; nothing further is chained after it. It runs only when the bridge's
     * isXiaomiDevice returns true. Both buttons mark the step, so without force it appears once.
     */
    fun promptXiaomiAutostartIfRequired(force: Boolean = false) {
        runOnUiThread {
            val nativeBridge = AlneDexBridge(this)
            if (!nativeBridge.isXiaomiDevice()) {
                return@runOnUiThread
            }

            val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val prompted = prefs.getBoolean("xiaomi_autostart_prompted", false)

            if (prompted && !force) {
                return@runOnUiThread
            }

            AlertDialog.Builder(this)
                .setTitle("Redmi Background Setup ⚡")
                .setMessage(
                    "Redmi & Xiaomi devices restrict background apps by default.\n\n" +
                    "To ensure AlneDex instantly logs your OPay and Pocket transfers, " +
                    "please turn on 'Autostart' for AlneDex on the next screen."
                )
                .setPositiveButton("Open Autostart") { _, _ ->
                    prefs.edit().putBoolean("xiaomi_autostart_prompted", true).apply()
                    nativeBridge.openXiaomiAutostartSettings()
                }
                .setNegativeButton("Done") { _, _ ->
                    prefs.edit().putBoolean("xiaomi_autostart_prompted", true).apply()
                }
                .setCancelable(false)
                .show()
        }
    }

    // Aliases that start the onboarding chain
    fun requestInitialNotificationPermission() {
        // Both aliases start the chain without force, so only steps that are neither granted nor
        // marked appear.
        requestSequentialOnboardingPermissions(false)
    }

    fun requestNotificationPermissions() {
        requestSequentialOnboardingPermissions(false)
    }

    fun checkNotificationListenerAccessPrompt() {
        // Unlike the aliases above, this forces step three, so the dialog appears even with no
        // stored token or after "Later", unless access is already granted.
        promptNotificationListenerIfRequired(true)
    }

    /**
     * On each resume with access granted, requestRebind asks the system to bind the listener
     * service again if it is currently unbound.
     */
    override fun onResume() {
        super.onResume()
        if (isNotificationAccessGranted()) {
            try {
                NotificationListenerService.requestRebind(ComponentName(this, BankNotificationListenerService::class.java))
                Log.i("AlneDex", "Requested listener rebind on app resume")
            } catch (e: Exception) {
                Log.w("AlneDex", "Could not request rebind on resume", e)
            }
        }
    }

    /**
     * Posts a high-priority alert, replacing a blank title or body with default text. On API 26
     * and above the channel is created on every call; creating an existing channel again does not
     * reset settings the user has changed.
     */
    fun showNotification(title: String, body: String) {
        val safeTitle = title.ifBlank { "AlneDex Alert" }
        val safeBody = body.ifBlank { "New financial transaction recorded" }
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channelId = "alnedex_alerts"
                val name = "AlneDex Financial Alerts"
                val descriptionText = "Instant notifications for bank debits, credits, and financial alerts"
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(channelId, name, importance).apply {
                    description = descriptionText
                    enableVibration(true)
                    enableLights(true)
                    setShowBadge(true)
                    lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                }
                notificationManager.createNotificationChannel(channel)
            }

            // Tapping reopens this activity with from_notification set and no target_url, so the
            // page opens with the triage flag, whether the intent arrives through onCreate or
            // onNewIntent.
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("from_notification", true)
            }

            // The request code is the current time truncated to an Int, so each notification gets
            // its own PendingIntent instead of FLAG_UPDATE_CURRENT rewriting one shared with
            // earlier ones. FLAG_IMMUTABLE is required from API 31.
            val pendingIntent = PendingIntent.getActivity(
                this,
                System.currentTimeMillis().toInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationCompat.Builder(this, "alnedex_alerts")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(safeTitle)
                .setContentText(safeBody)
                .setStyle(NotificationCompat.BigTextStyle().bigText(safeBody))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            // The id is the current time modulo 100000, a value from 0 to 99999; a time ending in
            // 0012345 ms gives 12345. Notifications posted a multiple of 100 seconds apart get the
            // same id, and the later one replaces the earlier if it is still shown.
            notificationManager.notify((System.currentTimeMillis() % 100000).toInt(), builder.build())
            Log.i("AlneDex", "Notification displayed: $safeTitle")
        } catch (e: Exception) {
            Log.e("AlneDex", "Failed to show notification", e)
        }
    }

    /**
     * Back moves through the WebView's history first and leaves the activity only when there is no
     * page to go back to.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
