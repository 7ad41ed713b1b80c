/*
 * Tests MainActivity under Robolectric by calling its WebViewClient, WebChromeClient, download
 * listener and back dispatcher directly, as the WebView and system would. ShellTest builds and
 * starts a fresh activity for each test instance and exposes it, its WebView and the registered
 * clients through getters that read through the controller on every access. Delayed work runs only
 * when a test advances the paused main looper with idle. Outcomes are read from the recording
 * WebView shadow (last loaded URL, every evaluated script, the last script callback), from the
 * shadow activity (started intents, permission requests) and from the latest toast.
 */
package com.zalmefen.playgameshow

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.text.Html
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.zalmefen.playgameshow.bridge.AppBridge
import org.json.JSONTokener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Robolectric host for MainActivity: builds it as the system would start it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class, ShadowFileChooserParams::class])
abstract class ShellTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so the cache is
     * emptied before the controller below builds the activity.
     */
    init {
        // FileProvider keeps the roots it read in a static map, which outlives each test's data folder
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as HashMap<*, *>).clear() }
    }

    /**
     * JUnit makes a new test instance per method, so each test gets its own activity already taken
     * through setup().
     */
    protected val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * A getter rather than a stored value, so a recreated activity is seen after the controller
     * swaps it in.
     */
    protected val activity: MainActivity get() = controller.get()
    protected val webView: WebView get() = activity.findViewById(R.id.webView)
    protected val shadowWebView get() = Shadow.extract<RecordingShadowWebView>(webView)
    protected val client get() = shadowWebView.webViewClient
    /**
     * Throws ClassCastException if the object registered under this name is not an AppBridge.
     */
    protected val bridge get() = shadowWebView.getJavascriptInterface("SoonBridge") as AppBridge

    /**
     * Advances the main looper clock by ms, running every posted task that falls due inside that
     * span.
     */
    protected fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A minimal request: GET, with a gesture, no headers, not a redirect, and a main-frame request
     * unless mainFrame is false.
     */
    protected fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Answers the last permission dialog, granting the permissions when [grant]. */
    protected fun answerPermissions(grant: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission
        // Granting at application level first makes later permission checks agree with the result
        // passed below.
        if (grant) shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result array has one entry per requested permission, all granted or all denied.
        activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result }
        )
    }
}

class MainActivityTest : ShellTest() {

    @Test
    fun startLoadsEntryRegistersBridgeAndHidesSplashAfterMinimumAndFirstPage() {
        println("MainActivity loaded ${shadowWebView.lastLoadedUrl}")
        // The _t value varies per run, so the URL is matched by pattern, with _t needing one or
        // more digits.
        assertTrue(shadowWebView.lastLoadedUrl.matches(Regex(
            "https://h5\\.showhub\\.example/pages/phone/index\\?channel=vivo&v=1\\.0\\.3&_t=\\d+")))
        assertTrue(shadowWebView.getJavascriptInterface("SoonBridge") is AppBridge)
        val splash = activity.findViewById<View>(R.id.splashOverlay)

        // At 1500 ms with no page finished yet, the overlay must still show: the minimum time
        // alone does not hide it.
        idle(1500)
        assertEquals(View.VISIBLE, splash.visibility)
        client.onPageFinished(webView, shadowWebView.lastLoadedUrl)
        // Page finished plus 1900 ms elapsed in all, so both conditions now hold.
        idle(400)
        assertEquals(View.GONE, splash.visibility)
        // The emit hook has to reach the page through evaluateJavascript by the time the first
        // page has finished.
        assertTrue(shadowWebView.scripts.any { "window.__soonBridgeEmit = function" in it })
    }

    @Test
    fun splashWaitsForMinimumTimeAfterFirstPage() {
        val splash = activity.findViewById<View>(R.id.splashOverlay)
        // Here the page finishes first; the overlay stays at 500 ms and is gone by 1600 ms, so the
        // minimum wait lies between those.
        client.onPageFinished(webView, shadowWebView.lastLoadedUrl)
        idle(500)
        assertEquals(View.VISIBLE, splash.visibility)
        idle(1100)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun navigationKeepsSitePagesAndSendsCashiersAndAppLinksOut() {
        assertFalse(client.shouldOverrideUrlLoading(webView, request("about:blank")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://h5.showhub.example/pages/x")))
        // A cashier URL in a subframe is left to the WebView; only main-frame cashier loads are
        // sent out.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://mclient.alipay.com/pay", mainFrame = false)))

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://mclient.alipay.com/pay")))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://mclient.alipay.com/pay", browser.dataString)
        // pages of other sites would get SoonBridge: they open in the browser
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/page")))
        assertEquals("https://other.example/page", shadowOf(activity).nextStartedActivity.dataString)

        // Strict resolution leaves no handler for the app-scheme link, so the activity must show a
        // toast instead of starting one.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("weixin://dl/business")))
        assertEquals("未安装微信，无法打开链接", ShadowToast.getTextOfLatestToast())

        val fallback = "https://h5.showhub.example/fallback"
        // The fallback is percent-encoded inside the S.browser_fallback_url extra; the activity
        // has to decode it.
        val intentUrl = "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=${Uri.encode(fallback)};end"
        assertTrue(client.shouldOverrideUrlLoading(webView, request(intentUrl)))
        assertEquals(fallback, shadowWebView.lastLoadedUrl)
        // an intent's fallback on another site is for the browser too (none here), not the WebView
        val otherFallback = intentUrl.replace(Uri.encode(fallback), Uri.encode("https://other.example/"))
        assertTrue(client.shouldOverrideUrlLoading(webView, request(otherFallback)))
        // The WebView keeps the earlier fallback; with strict resolution still on no browser
        // resolves, hence the toast.
        assertEquals(fallback, shadowWebView.lastLoadedUrl)
        assertEquals("无法打开系统浏览器", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cashierSeenAtPageStartIsOpenedOutsideAndSiteRestored() {
        val cashier = "https://openapi.alipay.com/gateway.do?x=1"
        webView.loadUrl(cashier)
        // Simulates the WebView starting the cashier page after the load, as if reached by a path
        // that bypassed shouldOverrideUrlLoading.
        client.onPageStarted(webView, cashier, null)
        assertEquals(cashier, shadowOf(activity).nextStartedActivity.dataString)
        // After sending the cashier out, the activity reloads its entry URL with a fresh _t.
        assertTrue(shadowWebView.lastLoadedUrl.startsWith(MainActivity.TARGET_URL + "&v=1.0.3&_t="))
        client.onPageStarted(webView, "https://other.example/", null)
        assertEquals("https://other.example/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun localVideoHostIsServedFromTheVideoFolder() {
        val dir = File(activity.cacheDir, "soon_video").apply { mkdirs() }
        File(dir, "clip.mp4").writeBytes(byteArrayOf(1, 2, 3))
        // Placed one level above the video folder, so a traversal through ../ would reach it.
        File(activity.cacheDir, "secret.mp4").writeBytes(byteArrayOf(9))

        // Subframe request for the local video host; the response is expected to be non-null.
        val response = client.shouldInterceptRequest(webView, request("https://soonlocal.video/clip.mp4", false))!!
        assertEquals("video/mp4", response.mimeType)
        // A wildcard allow-origin header lets pages on the site read the local media.
        assertEquals("*", response.responseHeaders["Access-Control-Allow-Origin"])
        assertArrayEquals(byteArrayOf(1, 2, 3), response.data.readBytes())

        // A ../ path, a missing file and the same path on another host all fall through to the
        // network as null.
        assertNull(client.shouldInterceptRequest(webView, request("https://soonlocal.video/../secret.mp4", false)))
        assertNull(client.shouldInterceptRequest(webView, request("https://soonlocal.video/none.mp4", false)))
        assertNull(client.shouldInterceptRequest(webView, request("https://h5.showhub.example/clip.mp4", false)))
    }

    @Test
    fun mainFrameErrorShowsErrorPageAndHidesSplash() {
        val error = object : WebResourceError() {
            // Code -2 and a description with angle brackets test that the page shows both and
            // escapes the markup.
            override fun getErrorCode() = -2
            override fun getDescription() = "net::<ERR>"
        }
        // The apostrophe and & in the URL test escaping both in HTML and in the reload script.
        val url = "https://h5.showhub.example/it's/?a=1&b=2"
        client.onReceivedError(webView, request(url), error)
        val html = shadowWebView.lastLoadDataWithBaseURL.data
        // the reload button's script assigns the whole URL as one string
        val reload = Html.fromHtml(Regex("onclick=\"([^\"]*)\"").find(html)!!.groupValues[1], 0).toString()
        // Html.fromHtml above undoes the attribute's entities; the rest must parse as exactly one
        // JSON string equal to the URL, with nothing after it.
        val literal = JSONTokener(reload.removePrefix("window.location.href="))
        assertEquals(url, literal.nextValue())
        assertFalse(literal.more())
        assertTrue("错误码：-2" in html)
        assertTrue("net::&lt;ERR&gt;" in html)
        assertTrue("https://h5.showhub.example/it&#39;s/?a=1&amp;b=2" in html)
        assertTrue("重新加载" in html)
        // 1600 ms passes the minimum splash time, so an error page alone lets the overlay hide.
        idle(1600)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashOverlay).visibility)
    }

    @Test
    fun sslErrorIsCancelledAndGoneRendererRecreatesActivity() {
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        // The cast picks the SslError constructor overload that takes a certificate.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://bad.example/"))
        assertTrue(cancelled)

        val before = activity
        // Returning true tells the WebView the crash was handled; the activity recreates itself on
        // a later looper turn.
        assertTrue(client.onRenderProcessGone(webView, null))
        idle(10)
        assertNotSame(before, activity)
    }

    @Test
    fun backGoesToPageFirstThenNeedsSecondPressToExit() {
        // Waits past the splash so the back presses reach the page.
        idle(2500)
        activity.onBackPressedDispatcher.onBackPressed()
        // The back script's callback answers "true" when the page went back itself: no toast and
        // no exit.
        shadowWebView.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        idle(10)
        assertNull(ShadowToast.getLatestToast())
        assertFalse(activity.isFinishing)

        idle(400)
        activity.onBackPressedDispatcher.onBackPressed()
        // "false" means the page could not go back, so the first such press only warns.
        shadowWebView.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        idle(10)
        assertEquals("再返回一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        idle(400)
        // A second unhandled press 410 ms after the warning falls inside the exit window and
        // finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowWebView.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        idle(10)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun blankPageIsReloadedAndBackgroundPausesMedia() {
        webView.loadUrl("https://h5.showhub.example/blank")
        // By 3600 ms a page check has run; its callback gets a JSON-encoded string, hence the
        // inner quotes.
        idle(3600)
        shadowWebView.lastEvaluatedJavascriptCallback.onReceiveValue("\"empty\"")
        assertTrue(shadowWebView.lastLoadedUrl.startsWith(MainActivity.TARGET_URL + "&v=1.0.3"))

        // Pausing goes through loadUrl with a javascript: URL, while resuming goes through
        // evaluateJavascript, so each is checked on its own channel.
        controller.pause().stop()
        assertTrue(shadowWebView.lastLoadedUrl.startsWith("javascript:"))
        assertTrue("m.pause()" in shadowWebView.lastLoadedUrl)
        controller.start()
        assertTrue("s.el.play()" in shadowWebView.lastEvaluatedJavascript)
    }

    /**
     * Returns what the page was granted, or null, plus whether the request was denied.
     */
    private fun askCamera(grant: Boolean): Pair<List<String>?, Boolean> {
        var granted: List<String>? = null
        var denied = false
        val camera = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://h5.showhub.example/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() { denied = true }
        }
        shadowWebView.webChromeClient.onPermissionRequest(camera)
        // A page camera request must turn into exactly one runtime request for CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermissions(grant)
        return granted to denied
    }

    @Test
    fun cameraRequestIsGrantedOnceCameraIsHeld() {
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE) to false, askCamera(grant = true))
    }

    @Test
    fun chooserDownloadAndRefusedCameraReachTheSystem() {
        // A refused camera permission must deny the page request and grant nothing.
        assertEquals(null to true, askCamera(grant = false))

        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Returning true means the activity keeps the callback and will call it once the picker
        // answers.
        assertTrue(shadowWebView.webChromeClient.onShowFileChooser(webView, { chosen = it }, params))
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        val file = Uri.parse("content://media/external/images/1")
        // ShadowFileChooserParams turns this OK result into a one-element Uri array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), chosen)

        val url = "https://h5.showhub.example/files/report.pdf"
        // Arguments are URL, user agent, no content disposition, MIME type and length.
        shadowWebView.downloadListener.onDownloadStart(url, "ua", null, "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        assertEquals(url, shadowOf(manager.getRequest(0)).uri.toString())
        idle(10)
        // The toast names the file by the last path segment of the URL.
        assertEquals("开始下载：report.pdf", ShadowToast.getTextOfLatestToast())
        // An ftp URL with no MIME type must be refused with a toast.
        shadowWebView.downloadListener.onDownloadStart("ftp://h5.showhub.example/a.pdf", "ua", null, null, 1)
        idle(10)
        assertEquals("无法下载该文件", ShadowToast.getTextOfLatestToast())
    }
}
