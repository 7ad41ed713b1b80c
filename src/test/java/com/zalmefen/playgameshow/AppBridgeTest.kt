/*
 * Drives AppBridge under Robolectric by calling its page-facing methods directly. Effects are
 * checked through shadows: started intents, vibrator and resolver records, and the scripts the
 * bridge evaluated in the WebView. Calls that answer later are awaited by polling those scripts
 * for the matching __soonBridgeEmit. Picker and camera results are fed back with receiveResult,
 * and permission prompts are answered with answerPermissions. Inputs come from registered resolver
 * streams, ShadowMediaExtractor tracks and a local HttpServer.
 */
package com.zalmefen.playgameshow

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress

/**
 * bridge, activity, webView, client, shadowWebView, request and answerPermissions are inherited
 * from ShellTest.
 */
class AppBridgeTest : ShellTest() {

    /**
     * Checks that the JSON strings mirror BuildConfig and that the device block reports the SDK
     * level of the test runtime, expected to be 35.
     */
    @Test
    fun infoCallsAnswerBuildConfigAndDevice() {
        val app = JSONObject(bridge.getAppInfo())
        assertTrue(app.getBoolean("shell"))
        assertEquals(BuildConfig.APPLICATION_ID, app.getString("packageName"))
        assertEquals(BuildConfig.APP_VERSION_NAME, app.getString("versionName"))
        assertEquals(BuildConfig.APP_VERSION_CODE, app.getInt("versionCode"))
        assertEquals(BuildConfig.FLAVOR, app.getString("flavor"))
        val device = JSONObject(bridge.getDeviceInfo())
        assertEquals("android", device.getString("platform"))
        assertEquals(35, device.getInt("sdkInt"))
    }

    /**
     * Nothing is granted at first. Once the shadow application grants CAMERA, the same getter
     * reports true with no prompt.
     */
    @Test
    fun permissionStatusTurnsTrueOnceGranted() {
        assertFalse(JSONObject(bridge.getPermissionStatuses()).getBoolean("camera"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(JSONObject(bridge.getPermissionStatuses()).getBoolean("camera"))
    }

    /**
     * openPermissionSettings ignores its type, so both calls start the same intent. The two
     * started activities are popped in order, and each must carry the package: URI of the test
     * build's application id.
     */
    @Test
    fun settingsCallsOpenThisAppsDetailsPage() {
        bridge.openAppSettings()
        bridge.openPermissionSettings("microphone")
        repeat(2) {
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
            assertEquals("package:com.jiyi.soonplay", started.dataString)
        }
    }

    /**
     * A blank string must start nothing. The real text must arrive wrapped in a chooser as the
     * EXTRA_INTENT.
     */
    @Test
    fun shareTextSendsThroughChooserAndIgnoresBlank() {
        bridge.shareText("  ")
        assertNull(shadowOf(activity).nextStartedActivity)
        bridge.shareText("来玩")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("来玩", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * The test runs on the main thread, so runOnUiThread runs finish at once and isFinishing is
     * already true.
     */
    @Test
    fun vibrateReachesVibratorAndExitFinishes() {
        bridge.vibrate(30)
        assertEquals(30, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
        bridge.exitApp()
        assertTrue(activity.isFinishing)
    }

    /**
     * Rejected URLs return false and start no activity. An https URL returns true and starts an
     * ACTION_VIEW with the same data.
     */
    @Test
    fun openExternalUrlOpensOnlyHttpUrls() {
        assertFalse(bridge.openExternalUrl("ftp://h5.showhub.example/a"))
        assertFalse(bridge.openExternalUrl(""))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(bridge.openExternalUrl("https://mclient.alipay.com/pay"))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://mclient.alipay.com/pay", browser.dataString)
    }

    /** Waits for the page's answer to call [id]: whether it succeeded, and its data. */
    private fun answer(id: String): Pair<Boolean, JSONObject> {
        // The id is placed into the pattern unescaped, so test ids use only letters and digits.
        // Group 2 is the quoted data literal.
        val emit = Regex("""window\.__soonBridgeEmit\("$id", (true|false), (".*")\)""")
        // Polls up to 500 × 20 ms, about 10 seconds. Each round idles the main looper so posted
        // evaluateJavascript calls run.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val found = synchronized(shadowWebView.scripts) { shadowWebView.scripts.firstNotNullOfOrNull(emit::matchEntire) }
            if (found != null) {
                // Wrapping the JS string literal in [ ] lets JSONArray unquote it. The resulting
                // JSON text is then parsed as the data object.
                return (found.groupValues[1] == "true") to JSONObject(JSONArray("[${found.groupValues[2]}]").getString(0))
            }
            Thread.sleep(20)
        }
        throw AssertionError("no answer to $id")
    }

    /**
     * Uses the same NO_WRAP encoding as the bridge, so the expected strings compare equal.
     */
    private fun dataUrl(mime: String, bytes: ByteArray) = "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Two clip items take the multi-select branch. No types are registered, so both images come
     * back as image/jpeg.
     */
    @Test
    fun pickImageAnswersPickedImagesAsDataUrls() {
        val first = Uri.parse("content://com.example.gallery/1")
        val second = Uri.parse("content://com.example.gallery/2")
        shadowOf(activity.contentResolver).registerInputStream(first, ByteArrayInputStream(byteArrayOf(1, 2)))
        shadowOf(activity.contentResolver).registerInputStream(second, ByteArrayInputStream(byteArrayOf(3)))
        bridge.pickImage("p1", 2)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // maxCount 2 must turn on EXTRA_ALLOW_MULTIPLE.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, first).apply { addItem(ClipData.Item(second)) } }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked)
        val (ok, data) = answer("p1")
        assertTrue(ok)
        assertEquals(listOf(dataUrl("image/jpeg", byteArrayOf(1, 2)), dataUrl("image/jpeg", byteArrayOf(3))),
            data.getJSONArray("images").let { a -> List(a.length()) { a.getString(it) } })

        bridge.pickImage("p2", 1)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled picker answers ok=false with code cancelled.
        assertEquals(false to "cancelled", answer("p2").let { it.first to it.second.getString("code") })
    }

    /**
     * After the camera permission is granted, the camera intent must target a FileProvider URI.
     * The test writes bytes where that URI points, standing in for the camera.
     */
    @Test
    fun takePhotoAnswersThePhotoOnceCameraIsGranted() {
        bridge.takePhoto("t1")
        answerPermissions(grant = true)
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.jiyi.soonplay.fileprovider", output.authority)
        // The file name is taken from the URI's last segment inside the shared cache directory.
        // The non-empty content makes the photo count as taken.
        File(activity.cacheDir, "shared/${output.lastPathSegment}").writeBytes(byteArrayOf(7, 7))
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(dataUrl("image/jpeg", byteArrayOf(7, 7)), answer("t1").second.getJSONArray("images").getString(0))
    }

    /**
     * A refused permission must answer permission-denied instead of launching the camera.
     */
    @Test
    fun takePhotoRefusedAnswersPermissionDenied() {
        bridge.takePhoto("t2")
        answerPermissions(grant = false)
        val (ok, data) = answer("t2")
        assertFalse(ok)
        assertEquals("permission-denied", data.getString("code"))
    }

    /**
     * The runtime is above Q, so the save runs without a storage prompt and sets RELATIVE_PATH.
     * Registered output streams capture the bytes written for each expected insert URI.
     */
    @Test
    fun saveToAlbumInsertsDataAndDownloadedImagesIntoMediaStore() {
        val resolver = shadowOf(activity.contentResolver)
        val saved = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("content://media/external/images/media/1"), saved)
        bridge.saveToAlbum("s1", dataUrl("image/png", byteArrayOf(5, 6)))
        assertEquals("content://media/external/images/media/1", answer("s1").second.getString("uri"))
        assertArrayEquals(byteArrayOf(5, 6), saved.toByteArray())
        val insert = resolver.insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Pictures/SoonPlay", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))

        // Port 0 picks a free local port. Only /a.jpg has a handler, so /missing.jpg gets a
        // non-2xx response and the call answers failed.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.jpg") { exchange ->
            exchange.responseHeaders.add("Content-Type", "image/jpeg")
            exchange.sendResponseHeaders(200, 3)
            exchange.responseBody.use { it.write(byteArrayOf(1, 2, 3)) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            resolver.registerOutputStream(Uri.parse("content://media/external/images/media/2"), saved)
            bridge.saveToAlbum("s2", "$base/a.jpg")
            assertEquals("content://media/external/images/media/2", answer("s2").second.getString("uri"))
            assertEquals("image/jpeg", resolver.insertStatements.last().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
            bridge.saveToAlbum("s3", "$base/missing.jpg")
            assertEquals("failed", answer("s3").second.getString("code"))
        } finally {
            server.stop(0)
        }
        // ftp is refused before any worker starts, giving invalid-url.
        bridge.saveToAlbum("s4", "ftp://h5.showhub.example/a.jpg")
        assertEquals("invalid-url", answer("s4").second.getString("code"))
    }

    /**
     * The data URL is written to the shared cache directory. The chooser's inner intent must carry
     * a FileProvider URI whose file holds the same bytes.
     */
    @Test
    fun shareImageSendsAContentUriThroughChooser() {
        bridge.shareImage("i1", dataUrl("image/png", byteArrayOf(4)))
        assertTrue(answer("i1").first)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.jiyi.soonplay.fileprovider", stream.authority)
        assertArrayEquals(byteArrayOf(4), File(activity.cacheDir, "shared/${stream.lastPathSegment}").readBytes())
    }

    /**
     * Without the target package installed, the call answers not-installed. After the shadow
     * package manager installs it, the intent is sent to that package directly.
     */
    @Test
    fun shareToWechatNeedsWechatInstalled() {
        bridge.shareToWechat("w1", dataUrl("image/png", byteArrayOf(4)))
        assertEquals("not-installed", answer("w1").second.getString("code"))
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        bridge.shareToWechat("w2", dataUrl("image/png", byteArrayOf(4)))
        assertTrue(answer("w2").first)
        assertEquals("com.tencent.mm", shadowOf(activity).nextStartedActivity.`package`)
    }

    private fun pickVideo(call: (String) -> Unit, id: String, video: Uri): Pair<Boolean, JSONObject> {
        call(id)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("video/*", picker.type)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(video))
        return answer(id)
    }

    /**
     * Fetches the URL through the WebView client's request interception as a non-main-frame
     * request and returns the body bytes.
     */
    private fun served(url: String) =
        client.shouldInterceptRequest(webView, request(url, mainFrame = false))!!.data.readBytes()

    /**
     * The picked bytes must be served back unchanged from the local video host, with a size of 3.
     */
    @Test
    fun pickedVideoIsServedFromLocalVideoHost() {
        val video = Uri.parse("content://com.example.gallery/video/1")
        shadowOf(activity.contentResolver).registerInputStream(video, ByteArrayInputStream(byteArrayOf(9, 8, 7)))
        val (ok, data) = pickVideo(bridge::pickVideo, "v1", video)
        assertTrue(ok)
        assertEquals(3, data.getLong("size"))
        assertTrue(data.getString("url").startsWith("https://soonlocal.video/"))
        assertArrayEquals(byteArrayOf(9, 8, 7), served(data.getString("url")))
    }

    /**
     * The extractor gets a 1500-byte video track and a 100-byte audio track. The resolver stream
     * holds both, so originalSize is 1500 + 100 = 1600.
     */
    @Test
    fun compressVideoServesTheCompressedFileAndReportsProgress() {
        val video = Uri.parse("content://com.example.gallery/video/2")
        val source = DataSource.toDataSource(activity, video)
        val frames = ByteArray(1500) { it.toByte() }
        val sound = ByteArray(100) { 1 }
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 64, 48), frames)
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), sound)
        shadowOf(activity.contentResolver).registerInputStream(video, ByteArrayInputStream(frames + sound))

        val (ok, data) = pickVideo(bridge::compressVideo, "c1", video)
        assertTrue(ok)
        assertEquals(1600, data.getLong("originalSize"))
        // The reported size must equal what the local host serves, and at least one progress event
        // must have reached the page.
        assertEquals(data.getLong("size"), served(data.getString("url")).size.toLong())
        assertTrue(data.getLong("size") >= 1600)
        assertTrue(shadowWebView.scripts.any {
            it.startsWith("window.__soonShellNativeEvent(\"videoCompressProgress\", \"{\\\"progress\\\":")
        })
    }

    /**
     * A source with only an audio track has no video track, so the transcode throws and the call
     * answers failed.
     */
    @Test
    fun compressVideoWithoutVideoTrackFails() {
        val audio = Uri.parse("content://com.example.gallery/audio/3")
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(activity, audio), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), ByteArray(10)
        )
        val (ok, data) = pickVideo(bridge::compressVideo, "c2", audio)
        assertFalse(ok)
        assertEquals("failed", data.getString("code"))
    }
}
