/*
 * Runs a single full-screen WebView that loads the H5 entry page and keeps a splash overlay up
 * until both a minimum delay has passed and the first main-frame load has ended. Navigation is
 * split three ways: own-content hosts load in place, payment and foreign hosts in the main frame
 * go to the system browser, and non-http schemes become Android intents. After every page finish
 * it injects JavaScript that builds the SoonApp promise/callback layer over the AppBridge object
 * registered as SoonBridge, unregisters service workers and patches videos. On stop it snapshots
 * and pauses page media, on start it restores that snapshot, and on destroy it detaches every
 * client before destroying the view. A back press is offered to the page first; if the page does
 * not take it, a second press within two seconds is needed to finish.
 */
package com.zalmefen.playgameshow

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import com.zalmefen.playgameshow.bridge.AppBridge
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * entryUrl stamps a new _t on every call, so the loads from onCreate, recoverWebViewIfNeeded,
     * restoreOwnContent and the back-stack fallback never share the same query string.
     */
    companion object {
        /** H5 入口地址 */
        const val TARGET_URL = "https://h5.showhub.example/pages/phone/index?channel=vivo"

        /** 入口 URL：在 TARGET_URL 上追加 v（版本）与 _t（当前毫秒时间戳）参数 */
        fun entryUrl(): String = Uri.parse(TARGET_URL).buildUpon()
            .appendQueryParameter("v", BuildConfig.APP_VERSION_NAME)
            .appendQueryParameter("_t", System.currentTimeMillis().toString())
            .build().toString()
        /**
         * minTimeRunnable is posted with this delay in onCreate, so a page that finishes at 200 ms
         * still keeps the overlay until 1200 ms, while a page that finishes at 3000 ms hides it
         * right away.
         */
        private const val SPLASH_MIN_DURATION_MS = 1200L

        /** 应用内「再返回一次退出」确认间隔 */
        private const val EXIT_CONFIRM_INTERVAL_MS = 2000L
    }

    /**
     * Lifecycle methods and posted callbacks check ::webView.isInitialized before use, because
     * they can run outside the normal onCreate order.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var splashOverlay: FrameLayout
    /**
     * Assigned only after both clients and the download listener are attached. The chrome client
     * and download listener call it directly, which works because it is set before loadUrl starts
     * any page. shouldInterceptRequest checks isInitialized first.
     */
    private lateinit var appBridge: AppBridge

    // -------- 启动画面：最短停留 + 等首屏 --------
    private var splashMinTimeElapsed = false
    /**
     * Set by onPageFinished or by a main-frame error. It is only ever turned on, so the splash
     * cannot wait for a load that has failed.
     */
    private var firstLoadFinished = false
    /**
     * Makes tryHideSplash idempotent once the fade has started, so later page finishes do not
     * restart the animation.
     */
    private var splashHidden = false

    /**
     * This and onPageFinished or onReceivedError each set one of the two flags and then call
     * tryHideSplash. Whichever runs last hides the overlay.
     */
    private val minTimeRunnable = Runnable {
        splashMinTimeElapsed = true
        tryHideSplash()
    }

    /** 仅尝试隐藏启动画面（onDestroy 中移除回调） */
    private val hideSplashRunnable = Runnable { tryHideSplash() }

    /**
     * Posts only the splash runnables, and onDestroy removes them from it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** App 退到后台时记录是否由我们暂停，回前台时才恢复 */
    private var pausedForBackground = false

    /** 权限申请结束后（授权/拒绝）要执行的动作 */
    private var pendingPermAction: (() -> Unit)? = null

    /** 返回事件去抖用的上次时间 */
    private var lastBackEventMs = 0L

    /** 「再返回一次退出」的上次按下时间 */
    private var lastBackPressForExitMs = 0L

    // 多权限申请：结果返回后（无论是否授权）执行 pendingPermAction
    private val permLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Runs for granted and denied results alike, so the action has to check permission
            // state itself. Only one action is held, so a second runWithPermissions call before
            // this result replaces the first action.
            pendingPermAction?.invoke()
            // Cleared so that a later launcher result cannot run the same action twice.
            pendingPermAction = null
        }

    /**
     * 申请 perms 中尚未授予的权限；全部已授予则直接执行 action，
     * 否则在申请结果返回后执行 action。
     */
    fun runWithPermissions(perms: Array<String>, action: () -> Unit) {
        // Example: perms [CAMERA, RECORD_AUDIO] with CAMERA already granted gives missing =
        // [RECORD_AUDIO], so only that one is requested.
        val missing = perms.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            action()
            return
        }
        pendingPermAction = action
        permLauncher.launch(missing.toTypedArray())
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 初始化视图
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        splashOverlay = findViewById(R.id.splashOverlay)

        // 启用WebView调试（仅在调试模式下）
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // The debuggable flag comes from the installed manifest, so remote inspection of web
        // contents turns on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled(isDebuggable)

        // 设置WebView背景色为黑色
        webView.setBackgroundColor(Color.BLACK)

        // WebView设置
        webView.settings.apply {
            javaScriptEnabled = true
            // 开启 DOM 存储（localStorage）
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            // Lets page media start without a tap. resumeMediaFromSnapshot relies on this when it
            // calls play() from native code.
            mediaPlaybackRequiresUserGesture = false
            // 允许 file:// 与 content:// 访问
            allowFileAccess = true
            allowContentAccess = true
            // 不使用缓存，始终从网络加载
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }

            // 添加用户代理标识
            userAgentString = "$userAgentString GamePlatformWeb/1.0"
        }

        // 清理 WebView 缓存
        try {
            // clearCache(true) also removes cached files on disk. Any failure is ignored so that
            // startup goes on.
            webView.clearCache(true)
        } catch (_: Exception) {
        }

        // 确保进度条初始隐藏
        progressBar.visibility = View.GONE

        // 设置WebViewClient
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val reqUrl = request?.url?.toString() ?: ""

                // about:blank 放行
                if (reqUrl == "about:blank") return false

                // 非 http(s) 外部 scheme（WeChat/alipay/mqq/tel 等）→ 交给 App 外跳处理
                if (!reqUrl.startsWith("http://") && !reqUrl.startsWith("https://")) {
                    return handleExternalScheme(reqUrl)
                }

                // 仅拦主框架（request 为空时视为主框架）的支付收银台与非自家域名 URL，外开系统浏览器
                val isMainFrame = request?.isForMainFrame ?: true
                // Subframe requests are never diverted, so embedded foreign content still loads
                // inside the page.
                if (isMainFrame && isSystemBrowserUrl(reqUrl)) {
                    openInSystemBrowser(reqUrl)
                    return true
                }
                return false
            }

            /**
             * 本地视频虚拟 host（soonlocal.video）的请求交给 AppBridge 提供响应；
             * 其它 host 返回 null 走默认网络加载。
             */
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                val uri = request?.url ?: return null
                if (uri.host != "soonlocal.video") return null
                // This callback is not called on the UI thread and can arrive before appBridge is
                // assigned, so the isInitialized check returns null in that case.
                val bridge = if (::appBridge.isInitialized) appBridge else return null
                // An exception from the bridge becomes null, which makes the WebView fall back to
                // a normal network request for that URL.
                return runCatching {
                    bridge.serveCompressedFile(uri.path?.removePrefix("/") ?: "")
                }.getOrNull()
            }

            // Catches main-frame loads that never pass through shouldOverrideUrlLoading, such as
            // loadUrl calls and some redirects. The http(s) check leaves the error page and about:
            // URLs alone.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val startUrl = url ?: ""
                if ((startUrl.startsWith("http://") || startUrl.startsWith("https://")) &&
                    isSystemBrowserUrl(startUrl)
                ) {
                    view?.stopLoading()
                    openInSystemBrowser(startUrl)
                    // After the browser is launched, the WebView is moved back to own content so
                    // it is not left on the stopped page.
                    restoreOwnContent(view)
                }
            }

            // Runs for every page, including the error page and pages reached after the first. The
            // three injections repeat each time because a new document drops earlier globals.
            override fun onPageFinished(view: WebView?, url: String?) {
                // 首屏加载完成 → 标记，并尝试隐藏启动画面（等最短停留时间也过）
                if (!firstLoadFinished) {
                    firstLoadFinished = true
                    tryHideSplash()
                }
                // 重新注入Bridge代码（确保每个页面都可以访问）
                injectBridgeShim()
                // 注销页面注册的 service worker 并清空 Cache Storage
                injectUnregisterServiceWorker()
                // 注入 video poster 修正
                injectVideoPosterFix()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                val failedUrl = request?.url?.toString() ?: ""
                // Only main-frame failures replace the page. Failed subresources, such as one
                // image, leave the current page as it is.
                if (request?.isForMainFrame == true && error != null) {
                    // 外部 scheme 的加载报错直接忽略
                    if (!failedUrl.startsWith("http://") && !failedUrl.startsWith("https://")) return

                    // The progress bar is never shown elsewhere, because onProgressChanged is
                    // empty. This keeps it hidden under the error page.
                    progressBar.visibility = View.GONE
                    // 主框架加载失败也要隐藏启动画面，否则启动图会盖住错误页
                    if (!firstLoadFinished) {
                        firstLoadFinished = true
                        tryHideSplash()
                    }
                    // Replaces the failed page with local HTML. Its reload button points back at
                    // failedUrl.
                    showErrorPage(failedUrl, error.errorCode, error.description?.toString() ?: "")
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler,
                                            error: SslError) {
                // 证书错误时拒绝继续加载
                Log.w("MainActivity", "SSL Error: ${error.primaryError} - ${error.url}")
                // cancel() aborts the request that hit the certificate error. For a main-frame
                // request this normally shows up as a load error.
                handler.cancel()
            }

            // API 26+：渲染进程退出 → 重建 activity
            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?
            ): Boolean {
                Log.w(
                    "MainActivity",
                    "WebView render process gone (didCrash=${detail?.didCrash()}) → recreate"
                )
                // A finishing or destroyed activity must not recreate, or it would come back to
                // life after the user has left.
                if (!isFinishing && !isDestroyed) {
                    recreate()
                }
                // Returning true tells the WebView the app has handled the lost renderer, so the
                // app process is not killed. recreate() then builds a new activity with a new
                // WebView.
                return true
            }
        }

        // 设置WebChromeClient
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning false means no chooser is shown and the WebView treats the request as
                // not handled.
                if (fileChooserParams == null) return false
                // AppBridge takes ownership of filePathCallback from here on.
                return appBridge.onShowFileChooser(filePathCallback, fileChooserParams)
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                // WebView 权限请求交给 AppBridge 处理
                appBridge.onPermissionRequest(request)
            }

            // Left empty, so progressBar stays GONE during normal loads.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // 不显示加载进度
            }
        }

        // 设置下载监听器（复用AppBridge.handleDownload）
        webView.setDownloadListener { downloadUrl, _, contentDisposition, mimeType, _ ->
            appBridge.handleDownload(downloadUrl, contentDisposition, mimeType)
        }

        // 创建并注册AppBridge
        appBridge = AppBridge(this, webView, ::runWithPermissions)
        // The name SoonBridge must match window.SoonBridge in the injected shim and the name
        // removed in onDestroy.
        webView.addJavascriptInterface(appBridge, "SoonBridge")
        setupSystemGestureExclusion()

        // 返回键：先交给 H5 处理，H5 未消费时 2 秒内再按一次退出
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback is always enabled, so the system default back action never runs. Each
            // path ends either in the page consuming the press, a toast, or finish().
            override fun handleOnBackPressed() {
                // 300ms 内的重复返回事件去抖
                val nowRealTime = SystemClock.elapsedRealtime()
                // Example: presses at 1000 ms and 1200 ms on the realtime clock: the second one is
                // dropped because the gap of 200 ms is under 300 ms.
                if (nowRealTime - lastBackEventMs < 300) return
                lastBackEventMs = nowRealTime
                if (!::webView.isInitialized) {
                    finish(); return
                }
                // 调 H5 的 __soonShellConsumeBack；返回 true 表示 H5 已消费本次返回
                val src = """
                    (function(){
                      try {
                        if (window.__soonShellConsumeBack && window.__soonShellConsumeBack()) {
                          return true;
                        }
                      } catch (e) {}
                      return false;
                    })()
                """.trimIndent()

                // The result arrives asynchronously as a JSON-encoded value: a boolean true comes
                // back as "true" and a string as "\"true\"", so both count as consumed.
                webView.evaluateJavascript(src) { result ->
                    // result 返回字符串 "true"/"false"；null/未定义视为消费失败
                    val consumed = (result == "true") || (result == "\"true\"")
                    runOnUiThread {
                        if (consumed) {
                            // H5 已消费返回，重置退出计时
                            lastBackPressForExitMs = 0L
                            return@runOnUiThread
                        }
                        // 2 秒内再按一次返回则退出
                        val now = SystemClock.elapsedRealtime()
                        // Example: an unconsumed press at 10,000 ms shows the toast and stores
                        // 10,000. A press at 11,500 ms is 1,500 apart, which is within 2,000, so
                        // the activity finishes. A press at 12,500 ms instead shows the toast
                        // again.
                        if (now - lastBackPressForExitMs <= EXIT_CONFIRM_INTERVAL_MS) {
                            finish()
                        } else {
                            lastBackPressForExitMs = now
                            Toast.makeText(this@MainActivity, "再返回一次退出应用", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })

        // 启动画面最短停留时间
        mainHandler.postDelayed(minTimeRunnable, SPLASH_MIN_DURATION_MS)

        // 使用带版本参数的入口 URL 加载
        webView.loadUrl(entryUrl())

        // 3.5 秒后检查页面内容是否为空，空则重新加载（最多重试 1 次）
        webView.postDelayed({ recoverWebViewIfNeeded(0) }, 3500)
    }

    /**
     * Android Q+ 系统手势排除区：在 WebView 左右边缘的一段区域内排除系统返回手势，
     * 布局变化时重新计算。
     */
    private fun setupSystemGestureExclusion() {
        // Gesture exclusion rects exist only from API 29, and updateSystemGestureExclusionRects
        // repeats this check for its other callers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // A view with no size yet would give empty rects, so the first calculation waits for a
        // layout. This one-shot listener removes itself after it runs.
        if (!webView.isLaidOut || webView.isLayoutRequested) {
            webView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    updateSystemGestureExclusionRects()
                }
            })
        } else {
            updateSystemGestureExclusionRects()
        }
        // This permanent listener recalculates after every layout change. On the first layout it
        // runs alongside the one-shot listener, so the rects are set twice.
        webView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateSystemGestureExclusionRects()
        }
    }

    /** 计算并应用边缘排除区（WebView 坐标系），并以窗口坐标同步到 decorView。 */
    private fun updateSystemGestureExclusionRects() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (!::webView.isInitialized) return
        val w = webView.width
        val h = webView.height
        if (w <= 0 || h <= 0) return
        // 左右边缘各 56dp（至少 48px，至多宽度的 1/3）
        val density = resources.displayMetrics.density
        // Example: density 3.0 and width 1080 give 168 px, which lies inside [48, 360] and stays
        // 168.
        val edge = (56 * density).toInt().coerceIn(48, w / 3)
        // 排除区高度 200dp（不超过 WebView 高度），顶部位于剩余高度的 22% 处
        val exclusionHeight = (200 * density).toInt().coerceAtMost(h)
        // Example: height 2200 at density 3.0 gives an exclusion height of 600, leaving 1600, so
        // the top is 352 and the strips cover y 352 to 952.
        val remainingHeight = h - exclusionHeight
        // When the WebView is shorter than 200 dp, remainingHeight is 0, so the strips start at
        // the top and cover the full height.
        val exclusionTop = (remainingHeight * 0.22f).toInt().coerceIn(0, remainingHeight.coerceAtLeast(0))
        val rects = listOf(
            Rect(0, exclusionTop, edge, exclusionTop + exclusionHeight),
            Rect(w - edge, exclusionTop, w, exclusionTop + exclusionHeight)
        )
        ViewCompat.setSystemGestureExclusionRects(webView, rects)
        // decorView 也同步（转换为窗口坐标）
        val loc = IntArray(2)
        // The decorView rects need window coordinates, so each rect is shifted by the WebView's
        // offset in the window.
        webView.getLocationInWindow(loc)
        val winRects = rects.map {
            Rect(it.left + loc[0], it.top + loc[1], it.right + loc[0], it.bottom + loc[1])
        }
        try {
            // Failures from the window are ignored. The rects already set on the WebView stay in
            // place.
            window.decorView.systemGestureExclusionRects = winRects
        } catch (_: Exception) {
        }
    }

    /**
     * 当前 URL 为空白时直接重新加载入口；否则检查页面内容是否为空，空就重新加载入口。
     * 最多重试 1 次。
     */
    private fun recoverWebViewIfNeeded(retry: Int) {
        // Posted from onCreate and from this method, so it may run after the activity or view is
        // gone.
        if (!::webView.isInitialized) return
        if (isFinishing || isDestroyed) return
        val current = webView.url
        // A blank URL means the entry load never took hold, so the entry is reloaded without
        // probing the DOM.
        if (current.isNullOrBlank() || current == "about:blank") {
            webView.loadUrl(entryUrl())
            // Example: retry 0 runs at 3.5 s, reloads, and schedules retry 1 four seconds later.
            // Retry 1 may reload again but schedules nothing, giving at most two reloads.
            if (retry < 1) {
                webView.postDelayed({ recoverWebViewIfNeeded(retry + 1) }, 4000)
            }
            return
        }

        // Counts as empty when there is no body, an empty app/root/__next mount point, a body with
        // no elements and no text, or a mount point with no text and no visible media or controls.
        // A script error also counts as empty.
        val probe = """
            (function(){
              try {
                var b = document.body;
                if (!b) return 'empty';
                var root = document.getElementById('app')
                  || document.getElementById('root')
                  || document.getElementById('__next');
                if (root && root.childElementCount === 0) return 'empty';
                if (b.childElementCount === 0 && !(b.textContent || '').trim()) return 'empty';
                // 仅有脚本/空节点、看不见业务 UI
                if (root && (root.innerText || '').trim().length === 0
                  && root.querySelectorAll('img,video,canvas,button,a,input').length === 0) {
                  return 'empty';
                }
                return 'ok';
              } catch (e) { return 'empty'; }
            })()
        """.trimIndent()

        webView.evaluateJavascript(probe) { result ->
            if (isFinishing || isDestroyed) return@evaluateJavascript
            // The result is JSON-encoded, so "'empty'" arrives as "\"empty\"", which contains the
            // word. A null result is treated the same way.
            if (result == null || result.contains("empty")) {
                // DOM 为空 → 重新加载入口
                webView.loadUrl(entryUrl())
                if (retry < 1) {
                    webView.postDelayed({ recoverWebViewIfNeeded(retry + 1) }, 4000)
                }
            }
        }
    }

    /** 注销页面已注册的 service worker，并清空 Cache Storage。 */
    private fun injectUnregisterServiceWorker() {
        val js = """
            (function(){
              try {
                if (!navigator.serviceWorker) return;
                navigator.serviceWorker.getRegistrations().then(function(regs){
                  regs.forEach(function(r){ try { r.unregister(); } catch (e) {} });
                });
                if (window.caches && caches.keys) {
                  caches.keys().then(function(keys){
                    keys.forEach(function(k){ try { caches.delete(k); } catch (e) {} });
                  });
                }
              } catch (e) {}
            })()
        """.trimIndent()
        // The unregistering only takes effect for later loads. The current page keeps whatever its
        // worker already served.
        webView.evaluateJavascript(js, null)
    }

    /** 最短停留已到 + 首屏加载结束 → 隐藏启动画面（幂等） */
    private fun tryHideSplash() {
        // Called from three places, so the early return stops a second fade.
        if (splashHidden) return
        // Both flags are needed. Example: the minimum time elapses first, but the hide waits until
        // the first load finishes or fails.
        if (splashMinTimeElapsed && firstLoadFinished) hideSplashOverlay()
    }

    private fun hideSplashOverlay() {
        // The flag is set before the animation, not in the end action, so calls during the 300 ms
        // fade do nothing.
        splashHidden = true
        // 立即关闭 clickable/focusable，淡出期间不再拦截触摸
        splashOverlay.isClickable = false
        splashOverlay.isFocusable = false
        // 透明度淡出，结束后隐藏
        splashOverlay.animate().alpha(0f).setDuration(300)
            .withEndAction {
                // GONE removes the overlay from layout and hit-testing once it is fully
                // transparent.
                splashOverlay.visibility = View.GONE
                splashOverlay.clearAnimation()
            }
            .start()
    }

    /** 是否为自家业务域名（含子域）、本地视频 host 或本机 */
    private fun isOwnContentHost(host: String): Boolean {
        // Example: " CDN.ShowHub.Example" becomes "cdn.showhub.example" and matches the
        // ".showhub.example" suffix. "xshowhub.example" does not match, because the suffix check
        // needs the leading dot.
        val h = host.lowercase().trim()
        if (h.isEmpty()) return false

        return h == "showhub.example" || h.endsWith(".showhub.example")
            || h == "showhub-mirror.example" || h.endsWith(".showhub-mirror.example")
            || h == "gamestage-cn.example" || h.endsWith(".gamestage-cn.example")
            || h == "gamestage.example" || h.endsWith(".gamestage.example")
            || h == "soonlocal.video" || h.endsWith(".soonlocal.video")
            || h == "localhost" || h == "127.0.0.1"
    }

    // 支付收银台 host 判定
    private fun isPaymentBrowserUrl(url: String): Boolean {
        // A URL that cannot be parsed, or has no host, gives an empty string, which is not a
        // payment host.
        val host = runCatching { Uri.parse(url).host?.lowercase()?.trim() }
            .getOrNull().orEmpty()
        if (host.isEmpty()) return false

        // The first two domains need an exact match or a dot-suffix match. The others use
        // contains, which matches the text anywhere in the host.
        return host == "alipay.com" || host.endsWith(".alipay.com")
            || host == "alipay.cn"  || host.endsWith(".alipay.cn")
            || host.contains("alipayobjects.com")
            // 微信支付
            || host.contains("tenpay.com")
            || host.contains("wx.tenpay")
            || host.contains("lakala.com")
            || host.contains("lklpay.com")
            || host.contains("huijingcai.top")
            || host.contains("hlakala.com")
            || host.contains("chinaums.com")
            || host.contains("unionpay.com")
            || host.contains("95516.com")
    }

    /** 主框架中要外开系统浏览器的 URL：支付收银台与非自家域名 */
    private fun isSystemBrowserUrl(url: String): Boolean =
        isPaymentBrowserUrl(url) || !isOwnContentHost(Uri.parse(url).host ?: "")

    /** 收银台或外站已外开 → 有历史退一页，否则当前不是业务域时重载业务入口 */
    private fun restoreOwnContent(view: WebView?) {
        // With no view argument, the activity's own webView is used.
        val wv = view ?: webView
        // Going back leaves the page the user came from instead of reloading the entry page.
        if (wv.canGoBack()) {
            wv.goBack()
            return
        }
        // With no history, the entry is reloaded only when the current host is not own content. An
        // own page is left as it is.
        val host = runCatching { Uri.parse(wv.url ?: "").host }.getOrNull()
        if (!isOwnContentHost(host ?: "")) {
            wv.loadUrl(entryUrl())
        }
    }

    // 用系统默认浏览器拉起 URL（支付收银台等外链所用）
    fun openInSystemBrowser(url: String): Boolean {
        // Returns false for a blank URL or when no activity can handle it. In the failure case it
        // also shows a toast.
        if (url.isBlank()) return false
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK starts the browser in its own task rather than on top of this activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            true
        } catch (e: Exception) {
            // 没有可处理的应用 → Toast
            Toast.makeText(this, "无法打开系统浏览器", Toast.LENGTH_SHORT).show()
            false
        }
    }

    // 处理外部 scheme：intent:// / weixin:// / alipay:// / mqq:// / tel:// 等
    // 返回 true 表示已消费（不让 WebView 自己继续）
    private fun handleExternalScheme(url: String): Boolean {
        // Blank URLs are swallowed, so the WebView never tries to load them.
        if (url.isBlank()) return true

        // intent:// 特殊处理：解析 URL 后以 Intent URI 拉起，失败读 browser_fallback_url 降级
        if (url.startsWith("intent://")) {
            try {
                // The intent is rebuilt from the URI. Clearing component and selector and adding
                // BROWSABLE makes it resolve only to activities that accept browsable links.
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                return true
            } catch (e: Exception) {
                // 降级到 browser_fallback_url
                val fallback = try {
                    val parsed = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    parsed.getStringExtra("browser_fallback_url")
                } catch (_: Exception) { null }
                // Only http(s) fallbacks are used. An own-content fallback loads in the WebView,
                // and any other opens in the browser.
                if (!fallback.isNullOrBlank() && (fallback.startsWith("http://") || fallback.startsWith("https://"))) {
                    if (isOwnContentHost(Uri.parse(fallback).host ?: "")) webView.loadUrl(fallback)
                    else openInSystemBrowser(fallback)
                } else {
                    toastNotInstalled(url)
                }
                return true
            }
        }

        // about: / javascript: / data: 直接跳过不处理
        if (url.startsWith("about:") || url.startsWith("javascript:") || url.startsWith("data:")) {
            // These are consumed without any action, so a page cannot make the WebView navigate to
            // them through a link.
            return true
        }

        // 其它 scheme 交系统处理：已装就拉起，未装则给提示
        try {
            // Any other scheme, such as tel:, goes to whichever app handles it. If no app can
            // handle it, startActivity throws and the user sees a toast.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } catch (e: Exception) {
            toastNotInstalled(url)
        }
        // Always true here, so non-http URLs never reach the WebView loader.
        return true
    }

    private fun toastNotInstalled(url: String) {
        val app = when {
            url.startsWith("weixin", ignoreCase = true) -> "微信"
            url.startsWith("alipay", ignoreCase = true) -> "支付宝"
            url.startsWith("mqq", ignoreCase = true) -> "QQ"
            url.startsWith("tel:", ignoreCase = true) -> "拨号应用"
            else -> "对应应用"
        }
        Toast.makeText(this, "未安装$app，无法打开链接", Toast.LENGTH_SHORT).show()
    }

    // ========== 错误页面 ==========

    // 显示错误页面
    private fun showErrorPage(failingUrl: String, errorCode: Int, description: String) {
        // Ampersand is replaced first, so the entities added afterwards are not escaped a second
        // time.
        fun esc(s: String): String {
            return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("'", "&#39;")
                .replace("\"", "&quot;")
        }

        // The button's URL is JSON-quoted to form a JS string literal, then HTML-escaped because
        // it sits inside a double-quoted attribute. Example: a quote in the URL becomes \" and
        // then \&quot;, which the parser decodes back before the script runs.
        val html = """
            <!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>body{background:#000;color:#fff;font-family:sans-serif;text-align:center;padding:88px 24px;margin:0}
            .t{font-size:17px}.code{color:#FDBE02;font-size:15px;margin:16px 0 8px}
            .d{color:rgba(255,255,255,.7);font-size:13px;word-break:break-all}
            button{margin-top:28px;background:#FD7702;border:0;border-radius:10px;color:#000;font-size:16px;font-weight:700;padding:12px 48px}</style>
            </head><body><div class="t">页面加载失败</div>
            <div class="code">错误码：$errorCode</div>
            <div class="d">${esc(description)}<br>${esc(failingUrl)}</div>
            <button onclick="window.location.href=${esc(JSONObject.quote(failingUrl))}">重新加载</button>
            </body></html>
        """.trimIndent()

        // With a null base URL the page is not http(s), so onPageStarted leaves it alone.
        // onPageFinished still fires, so the shim and other scripts are injected here too.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    // ========= JS 桥接注入 =========

    private fun injectBridgeShim() {
        // 每次补齐支付外开方法：旧注入可能只有 __soonBridgeEmit / 无 openExternalUrl
        val js = """
            (function(){
              // 每次补齐支付外开方法：旧注入可能只有 __soonBridgeEmit / 无 openExternalUrl
              var ensureOpenExternal = function() {
                var openFn = function(url) {
                  try {
                    if (window.SoonBridge && window.SoonBridge.openExternalUrl) {
                      return !!window.SoonBridge.openExternalUrl(String(url || ''));
                    }
                  } catch (e) {}
                  return false;
                };
                if (window.SoonApp) {
                  window.SoonApp.openExternalUrl = openFn;
                }
              };
              if (window.__soonBridgeEmit) {
                ensureOpenExternal();
                return;
              }
              window.__soonShellEventListeners = window.__soonShellEventListeners || {};
              // 原生事件总线：原生侧 evaluateJavascript 调 __soonShellNativeEvent(type, payloadJson)
              window.__soonShellNativeEvent = function(type, payloadJson) {
                try {
                  var payload = JSON.parse(payloadJson);
                  var ls = window.__soonShellEventListeners[type] || [];
                  for (var i = 0; i < ls.length; i++) {
                    try { ls[i](payload); } catch (e) {}
                  }
                } catch (e) {}
              };
              window.__soonCallbacks = {};
              window.__soonBridgeEmit = function(id, ok, data) {
                try {
                  var cb = window.__soonCallbacks[id];
                  if (!cb) return;
                  delete window.__soonCallbacks[id];
                  var o = null;
                  try { o = JSON.parse(data); } catch (e) { o = data; }
                  if (ok) { cb(null, o); }
                  else {
                    var msg = (o && o.message) || 'bridge error';
                    var err = new Error(msg);
                    err.code = o && o.code;
                    cb(err, null);
                  }
                } catch (e) {}
              };
              if (!window.SoonApp) {
                window.SoonApp = {
                  isShell: function() {
                    try { return !!window.SoonBridge; } catch (e) { return false; }
                  },
                  getAppInfo: function() {
                    try { return JSON.parse(window.SoonBridge.getAppInfo()); }
                    catch (e) { return { shell: false }; }
                  },
                  getDeviceInfo: function() {
                    try { return JSON.parse(window.SoonBridge.getDeviceInfo()); }
                    catch (e) { return {}; }
                  },
                  call: function(method, args) {
                    return new Promise(function(resolve, reject) {
                      try {
                        if (!window.SoonBridge || !window.SoonBridge[method]) {
                          reject(new Error('not-in-shell'));
                          return;
                        }
                        var id = 'cb' + Date.now().toString(36) + Math.floor(Math.random() * 1679616).toString(36);
                        window.__soonCallbacks[id] = function(err, data) {
                          if (err) { reject(err); } else { resolve(data); }
                        };
                        window.SoonBridge[method].apply(window.SoonBridge, [id].concat(args || []));
                      } catch (e) { reject(e); }
                    });
                  },
                  pickImage: function(maxCount) { return this.call('pickImage', [maxCount || 1]); },
                  takePhoto: function() { return this.call('takePhoto', []); },
                  pickVideo: function() { return this.call('pickVideo', []); },
                  compressVideo: function() { return this.call('compressVideo', []); },
                  saveToAlbum: function(url) { return this.call('saveToAlbum', [url]); },
                  shareImage: function(url) { return this.call('shareImage', [url]); },
                  shareToWechat: function(url) { return this.call('shareToWechat', [url]); },
                  shareToQq: function(url) { return this.call('shareToQq', [url]); },
                  shareText: function(text) { try { window.SoonBridge.shareText(text); } catch (e) {} },
                  vibrate: function(ms) { try { window.SoonBridge.vibrate(ms || 30); } catch (e) {} },
                  openAppSettings: function() { try { window.SoonBridge.openAppSettings(); } catch (e) {} },
                  openPermissionSettings: function(type) {
                    try {
                      if (window.SoonBridge.openPermissionSettings) {
                        window.SoonBridge.openPermissionSettings(type || '');
                      } else {
                        window.SoonBridge.openAppSettings();
                      }
                    } catch (e) {}
                  },
                  getPermissionStatuses: function() {
                    try {
                      if (!window.SoonBridge.getPermissionStatuses) return {};
                      return JSON.parse(window.SoonBridge.getPermissionStatuses());
                    } catch (e) { return {}; }
                  },
                  /** 隐私协议不同意等：退出 App */
                  exitApp: function() {
                    try {
                      if (window.SoonBridge && window.SoonBridge.exitApp) {
                        window.SoonBridge.exitApp();
                      }
                    } catch (e) {}
                  },
                  /** 外开系统浏览器（支付收银台等）；壳内 location.assign 到支付宝域名会被自动拦截外开 */
                  openExternalUrl: function(url) {
                    try {
                      if (window.SoonBridge && window.SoonBridge.openExternalUrl) {
                        return !!window.SoonBridge.openExternalUrl(String(url || ''));
                      }
                    } catch (e) {}
                    return false;
                  },
                  onNativeEvent: function(type, cb) {
                    var all = (window.__soonShellEventListeners = window.__soonShellEventListeners || {});
                    var arr = (all[type] = all[type] || []);
                    arr.push(cb);
                    return function() {
                      var i = arr.indexOf(cb);
                      if (i >= 0) arr.splice(i, 1);
                    };
                  }
                };
                ensureOpenExternal();
              }
            })()
        """.trimIndent()

        // If __soonBridgeEmit already exists, only openExternalUrl is reattached. Otherwise it
        // sets up the native event dispatcher, a one-shot callback map and SoonApp if missing.
        // SoonApp.call passes a fresh id as the first argument, and its promise settles only when
        // __soonBridgeEmit is called with that id.
        webView.evaluateJavascript(js, null)
    }

    // ========== 视频 poster 修正 ==========
    // 给没有 poster 的 video 补一个 1×1 PNG data URI 作默认 poster；
    // 尚未加载的 video（readyState=0 且 networkState 不是 NO_SOURCE）把 preload=none 改为 auto 并显式 load()；
    // 已存在的 video 处理一次，MutationObserver 处理之后新增的 video。
    private fun injectVideoPosterFix() {
        // The poster stops videos that have not loaded from showing an empty frame. networkState 3
        // means there is no source, so those videos are not forced to load.
        val js = """
            (function(){
              var POSTER = 'data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYGAAAAAEAAH2FzhVAAAAAElFTkSuQmCC';
              function fix(v){
                try {
                  if (!v.getAttribute('poster')) v.setAttribute('poster', POSTER);
                  if (v.readyState === 0 && v.networkState !== 3) {
                    if (v.preload === 'none') v.preload = 'auto';
                    v.load();
                  }
                } catch (e) {}
              }
              document.querySelectorAll('video').forEach(fix);
              try {
                new MutationObserver(function(muts){
                  muts.forEach(function(m){
                    m.addedNodes.forEach(function(n){
                      if (!n || !n.querySelectorAll) return;
                      if (n.tagName === 'VIDEO') fix(n);
                      n.querySelectorAll('video').forEach(fix);
                    });
                  });
                }).observe(document.documentElement, {childList: true, subtree: true});
              } catch (e) {}
            })()
        """.trimIndent()

        // Runs after every page finish, so each new document gets its own MutationObserver.
        webView.evaluateJavascript(js, null)
    }

    // 暂停并静音所有 video/audio，记录快照（window.__soonMediaSnap）供回前台时恢复
    private fun pauseAllMedia() {
        // onDestroy also calls this, so the guard matters when creation has failed early.
        if (!::webView.isInitialized) return

        val js = """
            (function(){
              try {
                var snap = [];
                document.querySelectorAll('video,audio').forEach(function(m){
                  try {
                    snap.push({ el: m, muted: !!m.muted, playing: !m.paused });
                    m.pause();
                    m.muted = true;
                  } catch (e) {}
                });
                window.__soonMediaSnap = snap;
              } catch (e) {}
            })()
        """.trimIndent().replace('\n', ' ')
        // The script is sent as a javascript: URL, so newlines are turned into spaces to keep it
        // on one line.
        webView.loadUrl("javascript:$js")
    }

    // pauseAllMedia 的反向操作：恢复进入后台前的静音与播放状态。
    // 只动当时正在播放的元素（snap.playing=true），原本就暂停的不唤醒。
    private fun resumeMediaFromSnapshot() {
        if (!::webView.isInitialized) return
        // Muted state is restored for every element in the snapshot, but play() is called only for
        // those that were playing. A rejected play promise is caught and ignored.
        val js = """
            (function(){
              try {
                var snap = window.__soonMediaSnap || [];
                for (var i = 0; i < snap.length; i++) {
                  var s = snap[i];
                  if (!s || !s.el) continue;
                  try {
                    s.el.muted = !!s.muted;
                    if (s.playing) {
                      var p = s.el.play();
                      if (p && p.catch) p.catch(function(){});
                    }
                  } catch (e) {}
                }
                window.__soonMediaSnap = [];
              } catch (e) {}
            })()
        """.trimIndent()
        // Emptying __soonMediaSnap afterwards stops a second onStart from replaying old state.
        webView.evaluateJavascript(js, null)
    }

    // ========== 生命周期管理 ==========

    override fun onPause() {
        // The WebView keeps running through onPause, so it stays live under dialogs and in
        // multi-window until onStop.
        super.onPause()
        // WebView 的暂停放在 onStop 中处理
    }

    override fun onStop() {
        // 进入后台：暂停媒体与 WebView；未在 finish 时记录为由我们暂停
        pauseAllMedia()
        if (::webView.isInitialized) {
            webView.onPause()
            // A finishing activity is not marked, so nothing tries to resume its media.
            pausedForBackground = !isFinishing
        }
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        // 回到前台：恢复 timer 与 WebView；若此前由 onStop 暂停过，则按快照恢复媒体
        if (::webView.isInitialized) {
            // onPause on the WebView can leave JS timers stopped, so they are resumed before the
            // view.
            webView.resumeTimers()
            webView.onResume()
            // Media is restored only after a background stop, not on the first start after
            // onCreate.
            if (pausedForBackground) {
                resumeMediaFromSnapshot()
                pausedForBackground = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 恢复 timer 与 WebView
        if (::webView.isInitialized) {
            // This repeats the onStart calls so that a WebView paused anywhere else is restarted
            // when the activity resumes.
            webView.resumeTimers()
            webView.onResume()
        }
    }

    override fun onDestroy() {
        // 移除启动画面相关回调
        mainHandler.removeCallbacks(minTimeRunnable)
        mainHandler.removeCallbacks(hideSplashRunnable)
        if (::webView.isInitialized) {
            // 1. 先停媒体
            try { pauseAllMedia() } catch (e: Exception) {}
            try { webView.resumeTimers() } catch (e: Exception) {}
            // 2. 停止加载 + 解绑 client/ChromeClient，防止回调再触发
            try { webView.stopLoading() } catch (e: Exception) {}
            try {
                // Replacing the clients means late page events can no longer reach this activity's
                // callbacks, and removing SoonBridge cuts off calls from page script.
                webView.webChromeClient = null
                webView.webViewClient = WebViewClient()
                webView.removeJavascriptInterface("SoonBridge")
            } catch (e: Exception) {}
            // 3. 先从父容器移除再 destroy
            try {
                // The view is detached from its parent before destroy() is called on it.
                webView.parent?.let { p ->
                    if (p is ViewGroup) p.removeView(webView)
                }
            } catch (e: Exception) {}
            // 4. 销毁 WebView
            try { webView.destroy() } catch (e: Exception) {}
        }
        // super.onDestroy() is called last, after the WebView has been torn down.
        super.onDestroy()
    }
}
