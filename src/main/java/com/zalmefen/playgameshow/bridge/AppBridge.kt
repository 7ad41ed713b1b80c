package com.zalmefen.playgameshow.bridge

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.zalmefen.playgameshow.BuildConfig
import com.zalmefen.playgameshow.MainActivity
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream

/**
 * 页面的 SoonBridge：MainActivity 在 onCreate 中创建并注册为 JS 接口，
 * 同时承接 WebView 的下载、文件选择与权限请求，以及本地视频 host 的文件响应。
 */
class AppBridge(
    private val activity: MainActivity,
    private val webView: WebView,
    private val runWithPermissions: (Array<String>, () -> Unit) -> Unit
) {
    /** 本地视频目录：soonlocal.video/<name> 对应其中的文件 */
    private val videoDir = File(activity.cacheDir, "soon_video")

    /** 系统选择界面返回后要执行的动作 */
    private var pendingPick: ((ActivityResult) -> Unit)? = null

    private val pickLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val action = pendingPick
            pendingPick = null
            action?.invoke(result)
        }

    private fun pick(intent: Intent, onResult: (ActivityResult) -> Unit) {
        pendingPick = onResult
        pickLauncher.launch(intent)
    }

    private fun ui(block: () -> Unit) = activity.runOnUiThread(block)

    private fun toast(text: String) = ui { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show() }

    private fun granted(permission: String) =
        activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** WebView 下载：交给系统 DownloadManager 存入「下载」目录，完成后通知 */
    fun handleDownload(url: String, contentDisposition: String?, mimeType: String?) {
        try {
            val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            toast("开始下载：$name")
        } catch (e: Exception) {
            toast("无法下载该文件")
        }
    }

    /** <input type="file">：打开系统文件选择，结果（取消为 null）交回页面 */
    fun onShowFileChooser(
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        pick(params.createIntent()) { result ->
            callback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        }
        return true
    }

    /** 页面申请摄像头/麦克风：先申请对应系统权限，授予已获权限的资源，全部被拒则拒绝 */
    fun onPermissionRequest(request: PermissionRequest) {
        val wanted = request.resources.mapNotNull { resource ->
            when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> resource to Manifest.permission.CAMERA
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> resource to Manifest.permission.RECORD_AUDIO
                else -> null
            }
        }
        runWithPermissions(wanted.map { it.second }.distinct().toTypedArray()) {
            val grantable = wanted.filter { granted(it.second) }.map { it.first }
            if (grantable.isEmpty()) request.deny() else request.grant(grantable.toTypedArray())
        }
    }

    /** soonlocal.video/<name>：本地视频目录下的文件，允许页面跨域读取；没有该文件时为 null */
    fun serveCompressedFile(name: String): WebResourceResponse? {
        val file = File(videoDir, name)
        if (file.parentFile != videoDir || !file.isFile) return null
        val mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        return WebResourceResponse(
            mime ?: "application/octet-stream", null, 200, "OK",
            mapOf("Access-Control-Allow-Origin" to "*"), FileInputStream(file)
        )
    }

    // ========== 页面直接调用（JS 桥线程上执行，涉及界面的切回 UI 线程） ==========

    @JavascriptInterface
    fun getAppInfo(): String = JSONObject()
        .put("shell", true)
        .put("packageName", BuildConfig.APPLICATION_ID)
        .put("versionName", BuildConfig.APP_VERSION_NAME)
        .put("versionCode", BuildConfig.APP_VERSION_CODE)
        .put("buildType", BuildConfig.BUILD_TYPE)
        .put("flavor", BuildConfig.FLAVOR)
        .toString()

    @JavascriptInterface
    fun getDeviceInfo(): String {
        val metrics = activity.resources.displayMetrics
        return JSONObject()
            .put("platform", "android")
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("osVersion", Build.VERSION.RELEASE)
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("screenWidth", metrics.widthPixels)
            .put("screenHeight", metrics.heightPixels)
            .put("density", metrics.density.toDouble())
            .toString()
    }

    @JavascriptInterface
    fun getPermissionStatuses(): String {
        val photos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return JSONObject()
            .put("camera", granted(Manifest.permission.CAMERA))
            .put("microphone", granted(Manifest.permission.RECORD_AUDIO))
            .put("photos", granted(photos))
            .toString()
    }

    /** 系统设置中本应用的详情页 */
    @JavascriptInterface
    fun openAppSettings() = ui {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }

    /** 各运行时权限都在应用详情页中开关 */
    @JavascriptInterface
    fun openPermissionSettings(type: String?) = openAppSettings()

    @JavascriptInterface
    fun shareText(text: String?) {
        if (text.isNullOrBlank()) return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        ui { activity.startActivity(Intent.createChooser(send, null)) }
    }

    @JavascriptInterface
    fun vibrate(ms: Long) {
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(ms)
        }
    }

    /** 隐私协议不同意等：退出 App */
    @JavascriptInterface
    fun exitApp() = ui { activity.finish() }

    /** 外开系统浏览器（支付收银台等）：仅 http(s) */
    @JavascriptInterface
    fun openExternalUrl(url: String?): Boolean {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return false
        ui { activity.openInSystemBrowser(url) }
        return true
    }
}
