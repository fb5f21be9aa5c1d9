/*
 * Answers calls on the "overlay_permission_handler" method channel about whether the app may draw
 * over other apps, and opens the matching settings screens. Engine and activity attach callbacks
 * store the application context and current activity, and register this object as the
 * activity-result listener. fetchPermissionStatus builds the status map from three grant checks
 * plus manufacturer and model lists, and keeps the latest map in the companion cache. A request
 * opens the overlay settings screen with request code 5469 and parks the caller's Result in
 * pendingResult. onActivityResult then answers that Result with a fresh, uncached check.
 */
package overlaypermission

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OverlayPermissionPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    
    private lateinit var channel: MethodChannel
    /**
     * Null while no activity is attached. Calls that need one reply NO_ACTIVITY, and
     * fetchPermissionStatus then treats canDrawOverlays as false, so granted can still come from
     * the other two checks.
     */
    private var activity: Activity? = null
    /**
     * The application context, used by the helper checks. Each helper returns false while it is
     * null.
     */
    private var context: Context? = null
    /**
     * Holds the Result of the one overlay request waiting for onActivityResult. A non-null value
     * makes later requests fail with REQUEST_PENDING. It is cleared after the reply is sent or
     * when the settings launch throws.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. The scope is cancelled
     * in onDetachedFromEngine, after which launched work no longer runs. It runs on the main
     * thread, where channel replies must be sent.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // ============================================================
    // Cache (partagé entre instances)
    // ============================================================
    companion object {
        // The last full status map and the System.currentTimeMillis value when it was built. Both
        // are written together at the end of each full read.
        private var cachedStatus: Map<String, Any>? = null
        private var lastCheckTime: Long = 0

        // Keys are lowercased manufacturers, and a device matches when its lowercased model
        // contains any listed part. For example, manufacturer "wiko" with model "wiko sunny 2"
        // contains "sunny" and matches. For "archos", any model containing "50", such as "150",
        // also matches.
        private val noOverlayControlModels: Map<String, List<String>> = mapOf(
            "logicom" to listOf("onix", "tab", "le hop", "tab950", "tab1050"),
            "wiko" to listOf("sunny", "jerry", "harry"),
            "archos" to listOf("50", "55", "70"),
            "danew" to listOf("dslide", "dtab"),
            "polaroid" to listOf("mid", "tab"),
            "storex" to listOf("tab"),
            "memup" to listOf("slidepad")
        )
    }

    /**
     * Registers this object as the handler for the channel and keeps the application context for
     * the helper checks.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "overlay_permission_handler")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    /**
     * Cancelling the scope also stops any onActivityResult reply still waiting out its delay.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        scope.cancel()
    }

    /**
     * Registering the listener is what routes the result of request 5469 back into
     * onActivityResult.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    /**
     * The activity is cleared during a configuration change and set again, with the listener
     * re-added, on reattach.
     */
    override fun onDetachedFromActivityForConfigChanges() { activity = null }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        binding.addActivityResultListener(this)
    }
    override fun onDetachedFromActivity() { activity = null }

    // ============================================================
    // ActivityResultListener (overlay result)
    // ============================================================
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // 5469 must match the request code passed to startActivityForResult in
        // requestOverlayPermission. Returning true claims the result even when no pendingResult is
        // waiting. Other codes return false and are left for other listeners.
        if (requestCode == 5469) {
            pendingResult?.let { result ->
                scope.launch {
                    // The status is re-read 500 ms after the settings screen returns. forceRefresh
                    // bypasses the cache, so the reply reflects the new state and also overwrites
                    // the cache.
                    delay(500)
                    val hasPermission = fetchPermissionStatus(forceRefresh = true)["granted"] as Boolean
                    result.success(hasPermission)
                    // pendingResult is cleared only after the reply, so a request made during the
                    // wait is still refused with REQUEST_PENDING.
                    pendingResult = null
                }
            }
            return true
        }
        return false
    }

    // ============================================================
    // MethodCallHandler
    // ============================================================
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // getDeviceInfo and checkAlternatives reply synchronously on the calling thread. Names not
        // listed here get notImplemented.
        when (call.method) {
            "checkPermission" -> {
                // The status is read off the main thread and the reply sent on it. Any exception
                // from the status read becomes a CHECK_PERMISSION_ERROR reply.
                scope.launch {
                    try {
                        val forceRefresh = call.argument<Boolean>("forceRefresh") ?: false
                        result.success(fetchPermissionStatus(forceRefresh))
                    } catch (e: Exception) {
                        result.error("CHECK_PERMISSION_ERROR", "Error checking permission: ${e.message}", null)
                    }
                }
            }
            "requestPermission" -> requestOverlayPermission(result)
            "openSettings" -> openAppSettings(result)
            "openAccessibilitySettings" -> openAccessibilitySettings(result)
            "getDeviceInfo" -> result.success(getDeviceInfo())
            "checkAlternatives" -> result.success(getPermissionCapabilities())
            else -> result.notImplemented()
        }
    }

    // ============================================================
    // Core
    // ============================================================
    private suspend fun fetchPermissionStatus(forceRefresh: Boolean): Map<String, Any> = withContext(Dispatchers.IO) {
        // This same timestamp is stored as lastCheckTime, so the cache window counts from the
        // start of the read.
        val now = System.currentTimeMillis()
        // Cached entries are reused for under 1000 ms. For example, a check at t=0 is reused at
        // t=999 and re-read at t=1000. The cache lives in the companion, so all plugin instances
        // share it.
        // A reply served from it says fromCache true, while the cached map keeps false.
        if (!forceRefresh && cachedStatus != null && now - lastCheckTime < 1000) {
            return@withContext cachedStatus!! + ("fromCache" to true)
        }

        // Lowercasing lets the exact key lookup and the substring and regex checks match
        // regardless of how the device reports case.
        val manufacturer = Build.MANUFACTURER.lowercase()
        val model = Build.MODEL.lowercase()
        val brand = Build.BRAND.lowercase()
        val hasNoOverlayControl = isNoOverlayControlDevice(manufacturer, model)
        // Every no-control device also counts as problematic, even when its brand is missing from
        // the brand list.
        val isProblematic = isProblematicBrand(manufacturer, brand) || hasNoOverlayControl
        val sdkInt = Build.VERSION.SDK_INT

        // Without an activity this check is false rather than being run against the application
        // context.
        val canDraw = activity?.let { Settings.canDrawOverlays(it) } ?: false
        val appOpsAllowed = hasAppOpsOverlayPermission()
        val packageManagerGranted = hasSystemAlertWindowPermission()
        val canOpenOverlay = canOpenOverlaySettings()
        val canOpenAccessibility = hasAccessibilitySettings()
        val hasActualControl = !hasNoOverlayControl
        // The overlay is reported available only when the device is not on the no-control lists
        // and some activity resolves the overlay settings intent.
        val available = hasActualControl && canOpenOverlay
        // The first check that succeeds names the method, in the order canDraw, app op, package
        // manager. For example, canDraw false with the app op allowed gives "app_ops".
        val method = when { canDraw -> "system_api"; appOpsAllowed -> "app_ops"; packageManagerGranted -> "package_manager"; else -> "none" }
        val hasPermission = canDraw || appOpsAllowed || packageManagerGranted

        val result = mutableMapOf<String, Any>(
            "granted" to hasPermission,
            "available" to available,
            "canOpenSettings" to canOpenOverlay,
            "canOpenAccessibility" to canOpenAccessibility,
            "hasActualControl" to hasActualControl,
            "manufacturer" to manufacturer,
            "model" to model,
            "brand" to brand,
            "isProblematicDevice" to isProblematic,
            "hasNoOverlayControl" to hasNoOverlayControl,
            "method" to method,
            "androidVersion" to Build.VERSION.RELEASE,
            "sdkInt" to sdkInt,
            "fromCache" to false
        )

        cachedStatus = result
        lastCheckTime = now
        result
    }

    // ============================================================
    // Permission methods
    // ============================================================
    private fun requestOverlayPermission(result: MethodChannel.Result) {
        // The trailing elvis only runs when activity is null, because every branch inside the let
        // either replies or returns.
        activity?.let { currentActivity ->
            val manufacturer = Build.MANUFACTURER.lowercase()
            val model = Build.MODEL.lowercase()

            // Devices on the no-control lists are refused before any settings lookup. The error
            // details carry the lowercased manufacturer and model.
            if (isNoOverlayControlDevice(manufacturer, model)) {
                result.error(
                    "NO_OVERLAY_CONTROL",
                    "Cet appareil n'a pas de contrôle pour activer la superposition",
                    mapOf("manufacturer" to manufacturer, "model" to model, "message" to "Le fabricant a désactivé cette fonctionnalité")
                )
                return
            }

            if (!canOpenOverlaySettings()) {
                result.error("CANNOT_OPEN_SETTINGS", "Impossible d'ouvrir les paramètres de superposition", null)
                return
            }

            // Settings open only when neither canDrawOverlays nor the app op allows overlays.
            // Otherwise the call answers true at once. pendingResult is stored before launching so
            // onActivityResult can reply, and a request made while one is pending is refused.
            if (!Settings.canDrawOverlays(currentActivity) && !hasAppOpsOverlayPermission()) {
                if (pendingResult != null) {
                    result.error("REQUEST_PENDING", "Une demande de permission est déjà en cours", null)
                    return
                }
                pendingResult = result
                try {
                    // The package URI points the settings screen at this app's own entry.
                    currentActivity.startActivityForResult(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${currentActivity.packageName}")),
                        5469
                    )
                } catch (e: Exception) {
                    // pendingResult is reset first so that a failed launch does not block later
                    // requests. If the fallback app-details screen does open, the reply is still
                    // an error, OPENED_APP_SETTINGS, not a success.
                    pendingResult = null
                    try {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.parse("package:${currentActivity.packageName}")
                        }
                        currentActivity.startActivity(intent)
                        result.error("OPENED_APP_SETTINGS", "Paramètres de l'app ouverts", null)
                    } catch (e2: Exception) {
                        result.error("SETTINGS_ERROR", "Impossible d'ouvrir les paramètres: ${e2.message}", null)
                    }
                }
            } else {
                result.success(true)
            }
        } ?: result.error("NO_ACTIVITY", "Activity not available", null)
    }

    /**
     * Opens a screen without waiting for it to close. The reply is a string naming which screen
     * was opened, and pendingResult is not touched.
     */
    private fun openAppSettings(result: MethodChannel.Result) {
        activity?.let { currentActivity ->
            try {
                if (canOpenOverlaySettings()) {
                    currentActivity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${currentActivity.packageName}")))
                    result.success("overlay_settings")
                } else {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:${currentActivity.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    currentActivity.startActivity(intent)
                    result.success("app_settings")
                }
            } catch (e: Exception) {
                result.error("SETTINGS_ERROR", "Cannot open settings: ${e.message}", null)
            }
        } ?: result.error("NO_ACTIVITY", "Activity not available", null)
    }

    /**
     * Replies true once startActivity returns, without waiting for the user to do anything.
     */
    private fun openAccessibilitySettings(result: MethodChannel.Result) {
        activity?.let { currentActivity ->
            try {
                currentActivity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                result.success(true)
            } catch (e: Exception) {
                result.error("ACCESSIBILITY_ERROR", "Cannot open accessibility settings: ${e.message}", null)
            }
        } ?: result.error("NO_ACTIVITY", "Activity not available", null)
    }

    /**
     * Returns raw Build values, not lowercased as in fetchPermissionStatus. sdkInt is a string
     * because the map holds only strings.
     */
    private fun getDeviceInfo(): Map<String, String> {
        return mutableMapOf<String, String>().apply {
            put("manufacturer", Build.MANUFACTURER)
            put("model", Build.MODEL)
            put("brand", Build.BRAND)
            put("device", Build.DEVICE)
            put("androidVersion", Build.VERSION.RELEASE)
            put("sdkInt", Build.VERSION.SDK_INT.toString())
            put("product", Build.PRODUCT)
            put("hardware", Build.HARDWARE)
            put("board", Build.BOARD)
        }
    }

    // ============================================================
    // Helpers privés
    // ============================================================
    private fun hasAppOpsOverlayPermission(): Boolean {
        // Only MODE_ALLOWED counts as granted; any other mode, a missing context or an exception
        // gives false. The check uses this process's uid and the app's package name.
        return try {
            val context = context ?: return false
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), context.packageName)
            mode == AppOpsManager.MODE_ALLOWED
        } catch (_: Exception) { false }
    }

    /**
     * Runs two passes: substring matches against noOverlayControlModels, then whole-model regexes,
     * since matches requires the full string to fit. For example, wiko "tommy 3" fails the list
     * but matches the regex. Archos "101 oxygen" matches "\\d+.*", and any logicom model matches
     * ".*".
     */
    private fun isNoOverlayControlDevice(manufacturer: String, model: String): Boolean {
        noOverlayControlModels[manufacturer]?.forEach { modelPart ->
            if (model.contains(modelPart)) return true
        }

        listOf(
            "logicom" to ".*",
            "wiko" to "(sunny|jerry|harry|tommy|lenny|robby).*",
            "archos" to "\\d+.*"
        ).forEach { (mfr, pattern) ->
            if (manufacturer == mfr && model.matches(Regex(pattern))) return true
        }

        return false
    }

    /**
     * Matches when a listed name appears anywhere in the lowercased manufacturer or brand. For
     * example, brand "redmi" on manufacturer "xiaomi" matches on either value.
     */
    private fun isProblematicBrand(manufacturer: String, brand: String): Boolean {
        val problematicBrands = listOf(
            "xiaomi", "redmi", "poco", "oppo", "realme", "oneplus",
            "vivo", "iqoo", "huawei", "honor", "logicom", "wiko",
            "archos", "danew", "storex", "memup"
        )
        return problematicBrands.any { manufacturer.contains(it) || brand.contains(it) }
    }

    /**
     * Reports pip only on API 26 and above and only while an activity is attached. The
     * notification and widget entries are always true.
     */
    private fun getPermissionCapabilities(): Map<String, Any> {
        return mutableMapOf<String, Any>().apply {
            put("pip", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) activity?.packageManager?.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) ?: false else false)
            put("notification", true)
            put("widget", true)
            put("accessibility", hasAccessibilitySettings())
        }
    }

    /**
     * True when at least one activity resolves the accessibility settings intent with
     * MATCH_DEFAULT_ONLY. On API 33 and above the ResolveInfoFlags overload is used. A missing
     * context or an exception gives false.
     */
    private fun hasAccessibilitySettings(): Boolean {
        return try {
            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            val context = context ?: return false
            val activities = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
            } else {
                context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            }
            activities.isNotEmpty()
        } catch (_: Exception) { false }
    }

    /**
     * True only when the permission check reports PERMISSION_GRANTED for SYSTEM_ALERT_WINDOW. A
     * missing context or an exception gives false.
     */
    private fun hasSystemAlertWindowPermission(): Boolean {
        return try {
            val context = context ?: return false
            context.checkCallingOrSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED
        } catch (_: Exception) { false }
    }

    /**
     * Uses the same resolution check as hasAccessibilitySettings, applied to the overlay settings
     * intent. requestOverlayPermission, openAppSettings and the status map's available flag all
     * depend on its result.
     */
    private fun canOpenOverlaySettings(): Boolean {
        return try {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            val context = context ?: return false
            val activities = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
            } else {
                context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            }
            activities.isNotEmpty()
        } catch (_: Exception) { false }
    }
}
