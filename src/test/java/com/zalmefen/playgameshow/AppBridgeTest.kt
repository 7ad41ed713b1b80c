package com.zalmefen.playgameshow

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Vibrator
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppBridgeTest : ShellTest() {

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

    @Test
    fun permissionStatusTurnsTrueOnceGranted() {
        assertFalse(JSONObject(bridge.getPermissionStatuses()).getBoolean("camera"))
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(JSONObject(bridge.getPermissionStatuses()).getBoolean("camera"))
    }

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

    @Test
    fun vibrateReachesVibratorAndExitFinishes() {
        bridge.vibrate(30)
        assertEquals(30, shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
        bridge.exitApp()
        assertTrue(activity.isFinishing)
    }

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
}
