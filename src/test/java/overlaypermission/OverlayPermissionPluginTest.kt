/*
 * Checks the plug-in's channel methods end to end through a fresh Host in each test. status sends
 * checkPermission with forceRefresh on unless told otherwise and returns the status map, device
 * sets Build's manufacturer, model and brand, and opened drains the screens started so far as
 * "action data" strings. Between calls on one Host the tests change the device, the app op, the
 * overlay setting and the registered screens. They then check which facts, error codes and opened
 * screens follow.
 */
package overlaypermission

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class OverlayPermissionPluginTest {
    private val forced = mapOf("forceRefresh" to true)

    /**
     * A reply that is not a map, an error's null value included, fails the test at this cast.
     */
    @Suppress("UNCHECKED_CAST")
    private fun status(host: Host, arguments: Map<String, Boolean> = forced) =
        host.send("checkPermission", arguments).await().value as Map<String, Any>

    private fun device(manufacturer: String, model: String, brand: String = manufacturer) {
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setModel(model)
        ShadowBuild.setBrand(brand)
    }

    /** The values under [keys], from one reply. */
    private fun Map<*, *>.pick(keys: List<String>) = keys.map { this[it] }

    private fun opened(host: Host) = host.openedScreens().map { "${it.intent.action} ${it.intent.data}" }

    /**
     * The package: data the plug-in's settings intents must carry for Robolectric's default
     * application package.
     */
    private val packageData = "package:org.robolectric.default"

    // The channel

    @Test
    fun channelReachesThePluginUntilDetachedFromTheEngine() {
        val host = Host()
        // An unknown method gets notImplemented, and after detaching from the engine so must a
        // known one.
        assertEquals(Build.MODEL, (host.send("getDeviceInfo").await().value as Map<*, *>)["model"])
        assertEquals("not implemented", host.send("noSuchMethod").await().text)
        host.plugin.onDetachedFromEngine(host.engine)
        assertEquals("not implemented", host.send("getDeviceInfo").await().text)
    }

    // checkPermission

    @Test
    fun checkPermissionAnswersAFreshStatusOnTheMainThread() {
        // Forced, so fromCache must be false; sdkInt comes as the Int 35 here, while getDeviceInfo
        // gives the string "35".
        val reply = Host().send("checkPermission", forced).await()
        assertTrue(reply.onMainThread)
        @Suppress("UNCHECKED_CAST") val status = reply.value as Map<String, Any>
        assertEquals(setOf("granted", "available", "canOpenSettings", "canOpenAccessibility", "hasActualControl",
            "manufacturer", "model", "brand", "isProblematicDevice", "hasNoOverlayControl", "method",
            "androidVersion", "sdkInt", "fromCache"), status.keys)
        assertEquals(listOf(false, "none", true, true, false, 35, false),
            listOf("granted", "method", "available", "canOpenAccessibility", "isProblematicDevice", "sdkInt", "fromCache").map { status[it] })
    }

    @Test
    fun theFirstAllowingCheckNamesTheMethod() {
        val host = Host()
        host.setOverlayAppOp(AppOpsManager.MODE_ALLOWED)
        // Each step changes one source: the app op, then the manifest permission with the op back
        // to default, then the system setting. The permission is still granted in the last step,
        // so system_api winning puts that check ahead of the package manager one.
        assertEquals(listOf(true, "app_ops"), status(host).let { listOf(it["granted"], it["method"]) })
        host.setOverlayAppOp(AppOpsManager.MODE_DEFAULT)
        shadowOf(host.activity.application).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
        assertEquals(listOf(true, "package_manager"), status(host).let { listOf(it["granted"], it["method"]) })
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(listOf(true, "system_api"), status(host).let { listOf(it["granted"], it["method"]) })
    }

    @Test
    fun availabilityFollowsTheOverlayScreenAndTheDeviceLists() {
        // Every row expects available to be canOpenSettings and not hasNoOverlayControl, and
        // hasActualControl to be the opposite of hasNoOverlayControl. E.g. Wiko Sunny 3 with the
        // screen present gives true and not true, so false.
        val facts = listOf("available", "canOpenSettings", "hasActualControl", "hasNoOverlayControl", "isProblematicDevice")
        val host = Host(overlayScreen = false)
        assertEquals(listOf(false, false, true, false, false), status(host).pick(facts))
        host.addSettingsScreen(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        device("Wiko", "Sunny 3")
        assertEquals(listOf(false, true, false, true, true), status(host).pick(facts))
        // Model 101 Oxygen is listed as having no control, model Oxygen alone is only problematic,
        // and brand Redmi flags a device whose manufacturer and model are robolectric.
        device("archos", "101 Oxygen")
        assertEquals(listOf(false, true, false, true, true), status(host).pick(facts))
        device("archos", "Oxygen")
        assertEquals(listOf(true, true, true, false, true), status(host).pick(facts))
        device("robolectric", "robolectric", brand = "Redmi")
        assertEquals(listOf(true, true, true, false, true), status(host).pick(facts))
    }

    @Test
    fun anUnforcedCallWithinASecondIsServedFromTheCache() {
        val host = Host()
        // Overlays are allowed after the first check: the unforced call still reports the cached
        // false, and only a forced call sees true.
        assertEquals(listOf(false, false), status(host).let { listOf(it["granted"], it["fromCache"]) })
        ShadowSettings.setCanDrawOverlays(true)
        val unforced = mapOf("forceRefresh" to false)
        assertEquals(listOf(false, true), status(host, unforced).let { listOf(it["granted"], it["fromCache"]) })
        assertEquals(listOf(true, false), status(host).let { listOf(it["granted"], it["fromCache"]) })
    }

    // requestPermission

    @Test
    fun requestPermissionOpensTheOverlayScreenAndAnswersOnceAllowed() {
        val host = Host()
        val reply = host.send("requestPermission")
        val screen = host.openedScreens().single()
        assertEquals("${Settings.ACTION_MANAGE_OVERLAY_PERMISSION} $packageData", "${screen.intent.action} ${screen.intent.data}")
        ShadowSettings.setCanDrawOverlays(true)
        // A result under another request code must not be consumed or answer the request; the
        // matching code is consumed and the reply is true, on the main thread.
        assertFalse(host.activityBinding.onActivityResult(screen.requestCode + 1, Activity.RESULT_OK, null))
        assertFalse(reply.answered)
        assertTrue(host.activityBinding.onActivityResult(screen.requestCode, Activity.RESULT_OK, null))
        assertEquals(listOf(true, true), reply.await().let { listOf(it.value, it.onMainThread) })
    }

    @Test
    fun requestPermissionRefusesWhereNoScreenCanServe() {
        val host = Host(overlayScreen = false)
        // Without the overlay screen a listed device gets NO_OVERLAY_CONTROL, not
        // CANNOT_OPEN_SETTINGS, matched despite capitals and reported in lower case; neither call
        // opens a screen.
        assertEquals("CANNOT_OPEN_SETTINGS", host.send("requestPermission").await().code)
        device("WIKO", "Sunny 3")
        val listed = host.send("requestPermission").await()
        assertEquals("NO_OVERLAY_CONTROL", listed.code)
        assertEquals(listOf("wiko", "sunny 3"), (listed.details as Map<*, *>).let { listOf(it["manufacturer"], it["model"]) })
        assertEquals(listOf<String>(), opened(host))
    }

    @Test
    fun requestPermissionAnswersTrueAtOnceWhenAllowed() {
        val host = Host()
        host.setOverlayAppOp(AppOpsManager.MODE_ALLOWED)
        // The app op and the system setting each count as allowed at once.
        assertEquals(true, host.send("requestPermission").await().value)
        host.setOverlayAppOp(AppOpsManager.MODE_DEFAULT)
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, host.send("requestPermission").await().value)
        assertEquals(listOf<String>(), opened(host))
    }

    @Test
    fun requestPermissionFallsBackToTheAppDetailsScreen() {
        val host = Host()
        // Only screens that resolve start, and the overlay screen takes no package data here.
        shadowOf(host.activity.application).checkActivities(true)
        // With checkActivities on, an unresolved start fails instead of being recorded. The
        // overlay filter has no scheme for the package data, so the request fails with
        // SETTINGS_ERROR. Once the app details screen takes package data it opens, and the answer
        // is still the error OPENED_APP_SETTINGS.
        assertEquals("SETTINGS_ERROR", host.send("requestPermission").await().code)
        host.addSettingsScreen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package")
        assertEquals("OPENED_APP_SETTINGS", host.send("requestPermission").await().code)
        assertEquals(listOf("${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} $packageData"), opened(host))
    }

    // The settings screens

    @Test
    fun screenJobsAnswerNoActivityWithoutOne() {
        val host = Host()
        // The engine stays attached, so the channel still reaches the plug-in.
        host.plugin.onDetachedFromActivity()
        assertEquals(listOf("NO_ACTIVITY", "NO_ACTIVITY", "NO_ACTIVITY"),
            listOf("requestPermission", "openSettings", "openAccessibilitySettings").map { host.send(it).await().code })
    }

    @Test
    fun openSettingsOpensTheOverlayScreenElseTheAppDetails() {
        val host = Host(overlayScreen = false)
        // checkActivities is off, so the app details screen starts and is recorded without being
        // registered.
        assertEquals("app_settings", host.send("openSettings").await().value)
        assertEquals(listOf("${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} $packageData"), opened(host))
        host.addSettingsScreen(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        assertEquals("overlay_settings", host.send("openSettings").await().value)
        assertEquals(listOf("${Settings.ACTION_MANAGE_OVERLAY_PERMISSION} $packageData"), opened(host))
    }

    @Test
    fun openAccessibilitySettingsOpensItsScreen() {
        val host = Host()
        assertEquals(true, host.send("openAccessibilitySettings").await().value)
        // Opened with no data, hence "null".
        assertEquals(listOf("${Settings.ACTION_ACCESSIBILITY_SETTINGS} null"), opened(host))
    }

    // Device facts

    @Test
    fun getDeviceInfoReportsBuildsValuesAsStrings() {
        val host = Host()
        device("Wiko", "Sunny 3")
        assertEquals(mapOf("manufacturer" to "Wiko", "model" to "Sunny 3", "brand" to "Wiko", "device" to Build.DEVICE,
            "androidVersion" to Build.VERSION.RELEASE, "sdkInt" to "35", "product" to Build.PRODUCT,
            "hardware" to Build.HARDWARE, "board" to Build.BOARD), host.send("getDeviceInfo").await().value)
    }

    @Test
    fun checkAlternativesReportsPipAndTheAccessibilityScreen() {
        val host = Host()
        val facts = listOf("pip", "notification", "widget", "accessibility")
        // Notification and widget stay true; pip follows the picture-in-picture feature, and
        // accessibility follows whether its settings screen is present.
        assertEquals(listOf(false, true, true, true), (host.send("checkAlternatives").await().value as Map<*, *>).pick(facts))
        shadowOf(host.activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        shadowOf(host.activity.packageManager).removeActivity(host.settingsScreen(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        assertEquals(listOf(true, true, true, false), (host.send("checkAlternatives").await().value as Map<*, *>).pick(facts))
    }
}
