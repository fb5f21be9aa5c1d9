/*
 * Drives the overlay permission plug-in by hand on a Robolectric device. Host builds an activity,
 * registers fake settings screens, resets the overlay app op and attaches the plug-in to a stub
 * engine and activity binding. Example reads the device and the calls from system properties and
 * sends each call through Host. It answers every screen opened for a result as if the user allowed
 * overlays, then waits on the Reply and prints it. Reply takes a single answer through a latch
 * that await polls while running the main looper's work.
 */
package overlaypermission

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Process
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The start: does the Flutter host's part on a Robolectric device and sends the calls named in
 * -Dcalls on the plug-in's channel, playing the user in each screen opened for a result.
 * Run as `mvn -B test -Dtest=Example -Dcalls=checkPermission,requestPermission`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // Each device property is applied only when it is set; otherwise Robolectric's own Build
        // values stay.
        System.getProperty("manufacturer")?.let { ShadowBuild.setManufacturer(it) }
        System.getProperty("model")?.let { ShadowBuild.setModel(it) }
        System.getProperty("brand")?.let { ShadowBuild.setBrand(it) }
        // The overlay screen is registered unless the property is exactly "false", and
        // forceRefresh is true only for exactly "true"; the same arguments go with every call.
        val host = Host(overlayScreen = System.getProperty("overlayScreen") != "false")
        val arguments = mapOf("forceRefresh" to (System.getProperty("forceRefresh") == "true"))
        // Names are split on commas without trimming, so a space after a comma becomes part of the
        // next name.
        for (name in System.getProperty("calls", "checkPermission").split(",")) {
            val reply = host.send(name, arguments)
            // Reading drains the record, so only screens this call started are seen; a screen
            // started without a result carries request code -1 and is only printed.
            for (screen in host.openedScreens()) {
                println("$name opened ${screen.intent.action} ${screen.intent.data ?: ""}")
                if (screen.requestCode >= 0) {
                    // Overlays are allowed before the result goes back, so the plug-in finds them
                    // granted; the setting then stays on for later calls.
                    ShadowSettings.setCanDrawOverlays(true)
                    host.activityBinding.onActivityResult(screen.requestCode, Activity.RESULT_OK, null)
                }
            }
            // await gives up after 5 s, and an unanswered reply prints its text as "null".
            println("$name -> ${reply.await().text}")
        }
        host.detach()
    }
}

/** The host's part: a device with its settings screens, and the plug-in attached to its engine and activity. */
class Host(overlayScreen: Boolean = true) {
    /**
     * setup() takes the activity through its lifecycle to resumed, so it can start other
     * activities.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val messenger = BinaryMessenger()
    val engine = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, messenger)
    val activityBinding = ActivityPluginBinding(activity)
    val plugin = OverlayPermissionPlugin()

    init {
        // Screens are registered before the plug-in attaches, so they exist from the first call.
        addSettingsScreen(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        if (overlayScreen) addSettingsScreen(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        // Overlays start not allowed, as on a fresh install.
        setOverlayAppOp(AppOpsManager.MODE_DEFAULT)
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(activityBinding)
    }

    /**
     * Sets the mode the app ops service reports for SYSTEM_ALERT_WINDOW under this app's uid and
     * package.
     */
    fun setOverlayAppOp(mode: Int) = shadowOf(activity.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), activity.packageName, mode)

    fun settingsScreen(action: String) = ComponentName("com.android.settings", "com.android.settings.$action")

    /**
     * The filter holds the action and the default category that implicit starts need; a filter
     * with no scheme matches only intents without data, so an intent with package: data resolves
     * only where scheme is "package".
     */
    fun addSettingsScreen(action: String, scheme: String? = null) {
        val screen = settingsScreen(action)
        shadowOf(activity.packageManager).addActivityIfNotPresent(screen)
        shadowOf(activity.packageManager).addIntentFilterForActivity(screen, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            scheme?.let { addDataScheme(it) }
        })
    }

    /**
     * The name must equal the channel the plug-in registers; without a handler there, the
     * messenger answers notImplemented.
     */
    fun send(method: String, arguments: Any? = null): Reply =
        Reply().also { messenger.send("overlay_permission_handler", MethodCall(method, arguments), it) }

    /** The screens started since the last look, in the order they were opened. */
    fun openedScreens() = generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList().reversed()

    /**
     * Leaves the activity before the engine, the reverse of attaching.
     */
    fun detach() {
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(engine)
    }
}

/** A reply on the channel, and whether it came on the main thread. */
class Reply : MethodChannel.Result {
    /**
     * Counted down on the first answer, which makes answered true; a second answer overwrites the
     * fields but cannot count below zero.
     */
    private val done = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var details: Any? = null
    var text: String? = null
    var onMainThread = false
    val answered get() = done.count == 0L

    override fun success(result: Any?) { value = result; finish("$result") }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode
        details = errorDetails
        finish("error $errorCode: $errorMessage ${errorDetails ?: ""}")
    }
    override fun notImplemented() = finish("not implemented")

    private fun finish(text: String) {
        this.text = text
        onMainThread = Looper.getMainLooper().isCurrentThread
        done.countDown()
    }

    /** Waits up to 5 s, running the main thread's work as its clock moves on. */
    fun await(): Reply = also {
        val end = System.currentTimeMillis() + 5000
        while (!answered && System.currentTimeMillis() < end) {
            // idleFor moves the paused main looper's clock 100 ms and runs what falls due, so even
            // delayed main-thread answers arrive, e.g. one posted 1 s ahead after about ten
            // rounds; the 10 ms latch wait catches answers from other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            done.await(10, TimeUnit.MILLISECONDS)
        }
    }
}
