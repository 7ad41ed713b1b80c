/*
 * Connects the page to the device. AppBridge is the object the page calls through JavaScript, and
 * MainActivity also passes it WebView downloads, file-chooser prompts, camera and microphone
 * permission requests, and local-video requests. Getters return JSON strings straight away. Calls
 * that take an id answer later by evaluating window.__soonBridgeEmit on the UI thread, once a
 * system picker, the camera or a background thread has finished. Picker and camera results come
 * back through two launchers registered at construction. Each has a one-slot pending callback that
 * is cleared before it runs. Media is written to two cache directories: one exposed through
 * FileProvider, the other served to the page by file name.
 */
package com.zalmefen.playgameshow.bridge

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.zalmefen.playgameshow.BuildConfig
import com.zalmefen.playgameshow.MainActivity
import com.zalmefen.playgameshow.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.Buffer
import java.nio.ByteBuffer
import kotlin.concurrent.thread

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

    /** 拍照与分享用的缓存目录，经 FileProvider 交给其它应用 */
    private val sharedDir = File(activity.cacheDir, "shared")
    /**
     * Built from the package name. It must match the FileProvider declared for the app, or
     * getUriForFile throws.
     */
    private val authority = "${activity.packageName}.fileprovider"

    /** 系统选择界面返回后要执行的动作 */
    private var pendingPick: ((ActivityResult) -> Unit)? = null

    /**
     * Registered while the bridge is being constructed, which the Activity Result API requires
     * before the activity starts. The callback is read and cleared before it runs, so a callback
     * that launches another pick sets a fresh one instead of wiping it.
     */
    private val pickLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val action = pendingPick
            pendingPick = null
            action?.invoke(result)
        }

    /**
     * Only one pick can be pending. A second call before the first result replaces the stored
     * callback, and the first caller then gets no result.
     */
    private fun pick(intent: Intent, onResult: (ActivityResult) -> Unit) {
        pendingPick = onResult
        pickLauncher.launch(intent)
    }

    /** 选择结果中的文件（可多选）；取消时为空 */
    private fun pickedUris(result: ActivityResult): List<Uri> {
        // A non-OK result code, such as RESULT_CANCELED, or a missing data intent gives an empty
        // list, which callers treat as cancelled.
        val data = result.data?.takeIf { result.resultCode == Activity.RESULT_OK } ?: return emptyList()
        // Multi-select answers arrive in clipData. A single pick may only set data, so that one
        // URI (or nothing) is used.
        val clip = data.clipData ?: return listOfNotNull(data.data)
        return (0 until clip.itemCount).map { clip.getItemAt(it).uri }
    }

    /**
     * CATEGORY_OPENABLE limits the picker to content that openInputStream can read.
     */
    private fun openable(type: String) =
        Intent(Intent.ACTION_GET_CONTENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE)

    /**
     * mkdirs runs first so the cache subdirectory exists. createTempFile then gives a unique name
     * such as soon<digits>.jpg, so concurrent calls do not write to the same file.
     */
    private fun newFile(dir: File, extension: String) =
        File.createTempFile("soon", ".$extension", dir.apply { mkdirs() })

    /** 相机拍完后要执行的动作（参数为是否拍到） */
    private var pendingPhoto: ((Boolean) -> Unit)? = null

    /**
     * TakePicture writes into the URI passed to launch and reports only a Boolean. A null result
     * counts as not taken.
     */
    private val photoLauncher =
        activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
            val action = pendingPhoto
            pendingPhoto = null
            action?.invoke(taken == true)
        }

    /**
     * runOnUiThread runs the block at once when already on the main thread and posts it otherwise,
     * so JS-bridge and worker threads do not wait for it.
     */
    private fun ui(block: () -> Unit) = activity.runOnUiThread(block)

    private fun toast(text: String) = ui { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show() }

    /**
     * Only reads the current grant state and never prompts.
     */
    private fun granted(permission: String) =
        activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** WebView 下载：交给系统 DownloadManager 存入「下载」目录，完成后通知 */
    fun handleDownload(url: String, contentDisposition: String?, mimeType: String?) {
        // Any exception from building or enqueueing the request ends in a toast instead of
        // propagating to the WebView.
        try {
            // The name is guessed from the Content-Disposition header, the URL and the MIME type.
            // It serves as both the notification title and the file name under Downloads.
            val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            activity.getSystemService(DownloadManager::class.java).enqueue(request)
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
        // createIntent turns the input's accept and multiple attributes into a picker Intent.
        // parseResult gives null on cancel, so the callback is answered in every case.
        pick(params.createIntent()) { result ->
            callback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
        }
        // Returning true tells WebView that the app shows the chooser and will call the callback.
        return true
    }

    /** 页面申请摄像头/麦克风：先申请对应系统权限，授予已获权限的资源，全部被拒则拒绝 */
    fun onPermissionRequest(request: PermissionRequest) {
        // Only camera and microphone resources map to runtime permissions. Any other resource is
        // dropped and so is never granted.
        val wanted = request.resources.mapNotNull { resource ->
            when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> resource to Manifest.permission.CAMERA
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> resource to Manifest.permission.RECORD_AUDIO
                else -> null
            }
        }
        // distinct asks for each permission once. The callback checks the grants again rather than
        // assuming the prompt succeeded.
        runWithPermissions(wanted.map { it.second }.distinct().toTypedArray()) {
            // Example: the page asks for video and audio, the user allows only the camera, so only
            // RESOURCE_VIDEO_CAPTURE is granted.
            val grantable = wanted.filter { granted(it.second) }.map { it.first }
            // Every request is answered with either grant or deny.
            if (grantable.isEmpty()) request.deny() else request.grant(grantable.toTypedArray())
        }
    }

    /** soonlocal.video/<name>：本地视频目录下的文件，允许页面跨域读取；没有该文件时为 null */
    fun serveCompressedFile(name: String): WebResourceResponse? {
        val file = File(videoDir, name)
        // Only direct children of the video directory are served. Names like "../x" or "a/b" have
        // a different parent and give null, as do directories and missing files.
        if (file.parentFile != videoDir || !file.isFile) return null
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        // Unknown extensions fall back to application/octet-stream. The opened stream is handed to
        // the WebView as the response body.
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

    /**
     * Width and height are the current display metrics in pixels. density is the scale factor, for
     * example 3.0 on a 480 dpi screen.
     */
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

    /**
     * From Android 13 (TIRAMISU), photo access is READ_MEDIA_IMAGES; earlier versions use
     * READ_EXTERNAL_STORAGE. Every value is the current grant only, and nothing is requested.
     */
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
        // A package: URI opens the details page for this app.
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }

    /** 各运行时权限都在应用详情页中开关 */
    @JavascriptInterface
    fun openPermissionSettings(type: String?) = openAppSettings()

    /**
     * Always goes through a chooser, so the user picks the target app each time.
     */
    @JavascriptInterface
    fun shareText(text: String?) {
        // Null, empty and whitespace-only text start nothing.
        if (text.isNullOrBlank()) return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        ui { activity.startActivity(Intent.createChooser(send, null)) }
    }

    /**
     * Vibrates once for ms milliseconds at the default amplitude.
     */
    @JavascriptInterface
    fun vibrate(ms: Long) {
        val vibrator = activity.getSystemService(Vibrator::class.java)
        // VibrationEffect exists from API 26 (O). Older devices use the deprecated duration
        // overload.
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

    // ========== SoonApp.call：经 window.__soonBridgeEmit(id, ok, data) 回答一次 ==========

    /** 在页面上调用 window.<function>(args…)，args 为 JS 字面量 */
    private fun callPage(function: String, vararg args: String) = ui {
        // Arguments are joined as given, so each must already be a JS literal. evaluateJavascript
        // must run on the UI thread. Example: callPage("f", "\"a\"", "true") runs window.f("a",
        // true).
        webView.evaluateJavascript("window.$function(${args.joinToString(", ")})", null)
    }

    /** 原生事件总线：页面以 SoonApp.onNativeEvent(type, cb) 监听 */
    private fun sendNativeEvent(type: String, payload: JSONObject) =
        callPage("__soonShellNativeEvent", JSONObject.quote(type), JSONObject.quote(payload.toString()))

    /**
     * id and data are sent as quoted JS strings and ok as a bare boolean. So emit("p1", true,
     * {"n":1}) runs window.__soonBridgeEmit("p1", true, "{\"n\":1}"), and the page parses the data
     * string itself.
     */
    private fun emit(id: String, ok: Boolean, data: JSONObject) =
        callPage("__soonBridgeEmit", JSONObject.quote(id), ok.toString(), JSONObject.quote(data.toString()))

    /**
     * Failures use the same emit path with ok=false and data {code, message}. The codes used here
     * are cancelled, permission-denied, invalid-url, not-installed and failed.
     */
    private fun reject(id: String, code: String, message: String) =
        emit(id, false, JSONObject().put("code", code).put("message", message))

    /** 耗时工作在后台线程执行，结果或失败（failed）回答给页面 */
    private fun work(id: String, task: () -> JSONObject) {
        // One new thread per call keeps decoding, network and file I/O off both the UI thread and
        // the JS bridge thread. The task's JSONObject becomes the success data.
        thread {
            try {
                emit(id, true, task())
            } catch (e: Exception) {
                // Any exception becomes code "failed" with its message, or its toString when the
                // message is null, so the page still gets one answer.
                reject(id, "failed", e.message ?: e.toString())
            }
        }
    }

    /**
     * Only these schemes are accepted for saving and sharing. content: and file: URLs are refused
     * before any work starts.
     */
    private fun isImageSource(url: String) =
        url.startsWith("data:") || url.startsWith("http://") || url.startsWith("https://")

    /** data:（base64）或 http(s) 图片的 MIME 类型与字节 */
    private fun loadImage(url: String): Pair<String, ByteArray> {
        if (url.startsWith("data:")) {
            // Example: "data:image/png;base64,AAAA" becomes "data:image/png;base64" before the
            // comma, then "image/png;base64" without the prefix, then "image/png" before the
            // semicolon.
            val mime = url.substringBefore(',').removePrefix("data:").substringBefore(';')
            // A header with no type, as in "data:,…", gives "" and falls back to image/png. The
            // text after the first comma is always decoded as base64.
            return mime.ifEmpty { "image/png" } to Base64.decode(url.substringAfter(','), Base64.DEFAULT)
        }
        // A blocking request. It only runs inside work, off the UI thread.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Statuses outside 2xx, such as 404, throw, and work reports that as "failed".
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            // Parameters such as "; charset=…" are cut off. A missing Content-Type is assumed to
            // be JPEG.
            val mime = connection.contentType?.substringBefore(';') ?: "image/jpeg"
            return mime to connection.inputStream.use { it.readBytes() }
        } finally {
            // Runs on both success and failure, after use has closed the body stream.
            connection.disconnect()
        }
    }

    /**
     * An unknown resolver type gives image/jpeg. A null stream throws from !!, which work turns
     * into "failed".
     */
    private fun readImage(uri: Uri): Pair<String, ByteArray> =
        (activity.contentResolver.getType(uri) ?: "image/jpeg") to
            activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /**
     * Each image becomes a data URL. NO_WRAP keeps the base64 on a single line.
     */
    private fun imagesAnswer(images: List<Pair<String, ByteArray>>) = JSONObject().put(
        "images",
        JSONArray(images.map { (mime, bytes) -> "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP) })
    )

    /**
     * The picker starts on the UI thread. Reading the picked files then moves to a worker through
     * work.
     */
    @JavascriptInterface
    fun pickImage(id: String, maxCount: Int) = ui {
        // Multi-select is only offered when maxCount > 1. The system picker does not enforce the
        // count, so take trims any extra picks.
        pick(openable("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)) { result ->
            val uris = pickedUris(result).take(maxCount.coerceAtLeast(1))
            // Example: maxCount 0 is raised to 1, so at most one image is read. An empty list
            // (cancel) is rejected as cancelled.
            if (uris.isEmpty()) reject(id, "cancelled", "未选择图片")
            else work(id) { imagesAnswer(uris.map(::readImage)) }
        }
    }

    /**
     * The whole permission and camera flow starts on the UI thread.
     */
    @JavascriptInterface
    fun takePhoto(id: String) = ui {
        runWithPermissions(arrayOf(Manifest.permission.CAMERA)) {
            // The grant is checked inside the callback. A refused camera permission answers
            // permission-denied and launches nothing.
            if (!granted(Manifest.permission.CAMERA)) {
                reject(id, "permission-denied", "相机权限被拒绝")
                return@runWithPermissions
            }
            // The empty target file is created before launch so FileProvider can give the camera a
            // content URI for it.
            val file = newFile(sharedDir, "jpg")
            // Set before launch so the camera result finds it. A true result with a zero-length
            // file still counts as no photo.
            pendingPhoto = { taken ->
                if (taken && file.length() > 0) work(id) { imagesAnswer(listOf("image/jpeg" to file.readBytes())) }
                else reject(id, "cancelled", "未拍照")
            }
            // The URI points into the shared cache directory under the authority above. The result
            // arrives in photoLauncher.
            photoLauncher.launch(FileProvider.getUriForFile(activity, authority, file))
        }
    }

    /** 存入相册 Pictures/<app_name>；API 29 以下需存储权限 */
    @JavascriptInterface
    fun saveToAlbum(id: String, url: String?) {
        // Bad URLs are rejected at once, on the calling thread, before any worker starts.
        if (url == null || !isImageSource(url)) return reject(id, "invalid-url", "不支持的图片地址")
        // save starts a worker that downloads or decodes the image, inserts it, and answers with
        // the new MediaStore URI.
        val save = { work(id) { JSONObject().put("uri", insertIntoGallery(loadImage(url)).toString()) } }
        // From Android 10 (Q), this insert needs no storage permission, so the save runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return save()
        // Older versions must hold WRITE_EXTERNAL_STORAGE. The prompt starts on the UI thread, and
        // a refusal answers permission-denied.
        ui {
            runWithPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (granted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) save()
                else reject(id, "permission-denied", "存储权限被拒绝")
            }
        }
    }

    /**
     * Only called from the worker started by saveToAlbum.
     */
    private fun insertIntoGallery(image: Pair<String, ByteArray>): Uri {
        val (mime, bytes) = image
        // The extension comes from the MIME subtype, so "image/png" gives IMG_<millis>.png.
        val name = "IMG_${System.currentTimeMillis()}.${mime.substringAfter('/')}"
        // Pictures/<app name>, with the name taken from string resources.
        val folder = "${Environment.DIRECTORY_PICTURES}/${activity.getString(R.string.app_name)}"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, mime)
            // RELATIVE_PATH exists only from API 29. Older versions need an absolute DATA path
            // instead, and that folder is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, folder)
            } else {
                @Suppress("DEPRECATION")
                val dir = File(Environment.getExternalStorageDirectory(), folder).apply { mkdirs() }
                @Suppress("DEPRECATION")
                put(MediaStore.Images.Media.DATA, File(dir, name).path)
            }
        }
        val resolver = activity.contentResolver
        // A null insert becomes an IOException, so the page gets "failed".
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("无法写入相册")
        // The stream is closed by use once the bytes are written.
        resolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    /**
     * No target package, so the share goes through the system chooser.
     */
    @JavascriptInterface
    fun shareImage(id: String, url: String?) = shareImageTo(id, url, null)

    /**
     * Fixed target package. If it is missing, the call answers not-installed before any download.
     */
    @JavascriptInterface
    fun shareToWechat(id: String, url: String?) = shareImageTo(id, url, "com.tencent.mm")

    /**
     * Same flow as the previous share, with a different fixed target package.
     */
    @JavascriptInterface
    fun shareToQq(id: String, url: String?) = shareImageTo(id, url, "com.tencent.mobileqq")

    /** 图片写入缓存后以 ACTION_SEND 分享：指定应用时直接发给它，否则经系统选择器 */
    private fun shareImageTo(id: String, url: String?, targetPackage: String?) {
        // These checks run on the JS bridge thread, so a bad URL or a missing app never starts a
        // worker.
        if (url == null || !isImageSource(url)) return reject(id, "invalid-url", "不支持的图片地址")
        if (targetPackage != null && !isInstalled(targetPackage)) return reject(id, "not-installed", "未安装该应用")
        // Downloading and decoding run on the worker; only startActivity is posted to the UI
        // thread.
        work(id) {
            val (mime, bytes) = loadImage(url)
            // The file extension follows the MIME subtype, so image/png gives a .png file in the
            // shared cache directory.
            val file = newFile(sharedDir, mime.substringAfter('/')).apply { writeBytes(bytes) }
            val send = Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, authority, file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ui {
                activity.startActivity(
                    if (targetPackage == null) Intent.createChooser(send, null) else send.setPackage(targetPackage)
                )
            }
            // Success with empty data is answered once the start is queued, not when sharing
            // completes.
            JSONObject()
        }
    }

    /**
     * Any returned PackageInfo counts as installed; NameNotFoundException counts as not installed.
     */
    private fun isInstalled(packageName: String) = try {
        activity.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    // ========== 视频：放入本地视频目录，页面经 https://soonlocal.video/<name> 读取 ==========

    private fun localVideoUrl(file: File) = "https://soonlocal.video/${file.name}"

    /** 选一个视频，后台处理后回答；未选择为 cancelled */
    private fun pickVideoThen(id: String, task: (Uri) -> JSONObject) = ui {
        // Single-select picker. If several URIs come back, only the first is used.
        pick(openable("video/*")) { result ->
            val uri = pickedUris(result).firstOrNull()
            // Cancel is rejected straight away; otherwise the task runs on a worker.
            if (uri == null) reject(id, "cancelled", "未选择视频") else work(id) { task(uri) }
        }
    }

    @JavascriptInterface
    fun pickVideo(id: String) = pickVideoThen(id) { uri ->
        val resolver = activity.contentResolver
        // The extension comes from the resolver's MIME type, for example video/3gpp gives 3gp. mp4
        // is used when no extension is found.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri)) ?: "mp4"
        val file = newFile(videoDir, extension)
        // Copied byte for byte into the video directory so serveCompressedFile can find it by
        // name.
        resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        // size is the length of the copied file.
        JSONObject().put("url", localVideoUrl(file)).put("size", file.length())
    }

    @JavascriptInterface
    fun compressVideo(id: String) = pickVideoThen(id) { uri ->
        val file = newFile(videoDir, "mp4")
        // A failed transcode deletes the partial output and rethrows, so work answers "failed".
        try {
            // Progress reaches the page through the native event bus: 0–99 while encoding, then
            // 100 at the end.
            transcode(uri, file) { sendNativeEvent("videoCompressProgress", JSONObject().put("progress", it)) }
        } catch (e: Exception) {
            file.delete()
            throw e
        }
        // originalSize is counted after transcoding by reading the source again.
        JSONObject().put("url", localVideoUrl(file)).put("size", file.length()).put("originalSize", sizeOf(uri))
    }

    /**
     * Counts bytes by reading the stream to the end; read returns -1 there, which ends the loop.
     */
    private fun sizeOf(uri: Uri): Long = activity.contentResolver.openInputStream(uri)!!.use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var size = 0L
        var read = input.read(buffer)
        while (read >= 0) {
            size += read
            read = input.read(buffer)
        }
        size
    }

    /**
     * 视频轨经解码器 → 编码器（ByteBuffer 模式）转为码率不超过 2 Mbit/s 的 H.264，
     * 音轨原样复制，写入 mp4；进度（0-100）经 onProgress 报告。
     */
    private fun transcode(source: Uri, target: File, onProgress: (Int) -> Unit) {
        // The codecs and the muxer start as null, so the finally block releases only what was
        // created.
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        try {
            // An unreadable or non-media source throws here.
            extractor.setDataSource(activity, source, null)
            val formats = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
            // Takes the first video track only. A track format without a MIME string throws from
            // !!.
            val videoTrack = formats.indexOfFirst { it.getString(MediaFormat.KEY_MIME)!!.startsWith("video/") }
            if (videoTrack < 0) throw IOException("没有视频轨道")
            // -1 when there is no audio; the output is then video-only.
            val audioTrack = formats.indexOfFirst { it.getString(MediaFormat.KEY_MIME)!!.startsWith("audio/") }
            val input = formats[videoTrack]
            // Without a duration, progress stays at 0 until the final 100.
            val durationUs = if (input.containsKey(MediaFormat.KEY_DURATION)) input.getLong(MediaFormat.KEY_DURATION) else 0L
            // The output keeps the source width and height; only the codec and bitrate change.
            val output = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                input.getInteger(MediaFormat.KEY_WIDTH),
                input.getInteger(MediaFormat.KEY_HEIGHT)
            ).apply {
                val sourceBitRate = if (input.containsKey(MediaFormat.KEY_BIT_RATE)) input.getInteger(MediaFormat.KEY_BIT_RATE) else 0
                // Example: a 6,000,000 bit/s source gives min(2,000,000, 3,000,000) = 2,000,000,
                // and a 3,000,000 bit/s source gives 1,500,000. An unknown or zero bitrate uses
                // the cap.
                setInteger(MediaFormat.KEY_BIT_RATE, if (sourceBitRate > 0) minOf(MAX_BIT_RATE, sourceBitRate / 2) else MAX_BIT_RATE)
                // Fixed at 30 fps with a key frame every 2 seconds.
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                // Encoder input is requested as flexible YUV 420; decoded bytes are copied into it
                // unchanged.
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            }
            val videoDecoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME)!!).also { decoder = it }
            // No surface is given, so decoded frames arrive in ByteBuffers.
            videoDecoder.configure(input, null, null, 0)
            videoDecoder.start()
            val videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also { encoder = it }
            videoEncoder.configure(output, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            videoEncoder.start()
            // Tracks can only be added before start, which happens once the encoder reports its
            // output format.
            val mp4 = MediaMuxer(target.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).also { muxer = it }
            // Rotation is copied as a container hint; the pixels are not rotated.
            if (input.containsKey(MediaFormat.KEY_ROTATION)) mp4.setOrientationHint(input.getInteger(MediaFormat.KEY_ROTATION))

            // Only the video track is read in the main loop; audio is read in a second pass
            // afterwards.
            extractor.selectTrack(videoTrack)
            // frameInfo belongs to the held decoder frame. info is reused for encoder output and
            // later for audio samples.
            val frameInfo = MediaCodec.BufferInfo()
            val info = MediaCodec.BufferInfo()
            var muxerVideo = -1
            var muxerAudio = -1
            var inputDone = false
            var decoderDone = false
            var encoderDone = false
            var pendingFrame = -1 // 等待编码器输入缓冲的解码帧
            var lastPercent = -1
            // Ends only when the encoder emits end-of-stream. Each pass feeds the decoder, moves
            // at most one frame to the encoder, then drains the encoder.
            while (!encoderDone) {
                if (!inputDone) {
                    // TIMEOUT_US (10 ms) bounds each wait, so a stalled stage does not block the
                    // others.
                    val index = videoDecoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val size = extractor.readSampleData(videoDecoder.getInputBuffer(index)!!, 0)
                        // readSampleData returns a negative size at the end of the track. An empty
                        // end-of-stream buffer is then queued once.
                        if (size < 0) {
                            videoDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            // The sample time is carried through the decoder to the encoder and on
                            // to the muxer.
                            videoDecoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                // Negative codes (try-again, format or buffers changed) are stored, skipped below,
                // and retried on the next pass. A decoded frame is held until the encoder has a
                // free input buffer.
                if (pendingFrame < 0 && !decoderDone) pendingFrame = videoDecoder.dequeueOutputBuffer(frameInfo, TIMEOUT_US)
                if (pendingFrame >= 0) {
                    val index = videoEncoder.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val frame = videoDecoder.getOutputBuffer(pendingFrame)!!
                        val into = videoEncoder.getInputBuffer(index)!!
                        (frame as Buffer).limit(frame.position() + minOf(frame.remaining(), into.remaining()))
                        // The limit set above trims the frame to what fits in the encoder buffer.
                        // The casts to Buffer call the base-class limit, position and clear.
                        val size = frame.remaining()
                        into.put(frame)
                        // End-of-stream from the decoder is passed to the encoder on the same
                        // buffer.
                        decoderDone = frameInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        videoEncoder.queueInputBuffer(
                            index, 0, size, frameInfo.presentationTimeUs,
                            if (decoderDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                        )
                        // Released only after the copy, because the ByteBuffer belongs to the
                        // decoder until then.
                        videoDecoder.releaseOutputBuffer(pendingFrame, false)
                        pendingFrame = -1
                        // Example: a frame at 5,000,000 µs of 10,000,000 µs gives 50. The last
                        // frame's 100 is capped at 99, so 100 is only reported after the muxer
                        // stops.
                        val percent = if (durationUs > 0) (frameInfo.presentationTimeUs * 100 / durationUs).toInt().coerceIn(0, 99) else 0
                        // Sent only when the percentage changes, so many frames within the same
                        // percent produce one event.
                        if (percent != lastPercent) onProgress(percent)
                        lastPercent = percent
                    }
                }
                // Drains every ready encoder buffer before feeding more input.
                while (true) {
                    val index = videoEncoder.dequeueOutputBuffer(info, TIMEOUT_US)
                    // Happens before the first encoded frame. The audio track is added here too,
                    // because tracks cannot be added after start.
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        muxerVideo = mp4.addTrack(videoEncoder.outputFormat)
                        if (audioTrack >= 0) muxerAudio = mp4.addTrack(formats[audioTrack])
                        mp4.start()
                    } else if (index >= 0) {
                        // Codec-config buffers are dropped; the muxer gets that data from the
                        // output format.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                        if (info.size > 0) mp4.writeSampleData(muxerVideo, videoEncoder.getOutputBuffer(index)!!, info)
                        videoEncoder.releaseOutputBuffer(index, false)
                        // The end-of-stream buffer ends both this loop and the outer loop.
                        encoderDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        if (encoderDone) break
                    } else {
                        // Try-again and other negative codes stop draining for this pass.
                        break
                    }
                }
            }

            // The audio pass runs only if an audio track was added to the muxer.
            if (muxerAudio >= 0) {
                extractor.unselectTrack(videoTrack)
                extractor.selectTrack(audioTrack)
                // Rewinds the extractor so audio starts from its first sample.
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                // Every audio sample must fit in this 1 MiB buffer.
                val buffer = ByteBuffer.allocate(AUDIO_BUFFER_SIZE)
                var size = extractor.readSampleData(buffer, 0)
                while (size >= 0) {
                    (buffer as Buffer).position(0)
                    // Sync samples are marked as key frames for the muxer.
                    val sync = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                    // Offset 0 matches the position reset above.
                    info.set(0, size, extractor.sampleTime, if (sync) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                    mp4.writeSampleData(muxerAudio, buffer, info)
                    extractor.advance()
                    (buffer as Buffer).clear()
                    size = extractor.readSampleData(buffer, 0)
                }
            }
            // stop finalises the mp4 file.
            mp4.stop()
            // Ends progress at 100, after any 99 sent from the loop.
            onProgress(100)
        } finally {
            // Releasing in finally frees the codecs on both success and failure.
            extractor.release()
            decoder?.release()
            encoder?.release()
            // An exception from releasing the muxer is swallowed, so it cannot replace one already
            // thrown from the try block.
            runCatching { muxer?.release() }
        }
    }

    private companion object {
        /**
         * Upper bound for the output bitrate, in bit/s.
         */
        const val MAX_BIT_RATE = 2_000_000
        /**
         * Wait per dequeue call, in microseconds (10 ms).
         */
        const val TIMEOUT_US = 10_000L
        /**
         * 1 shl 20 = 1,048,576 bytes.
         */
        const val AUDIO_BUFFER_SIZE = 1 shl 20
    }
}
