// Stand-in for the Flutter embedding, the host that loads this plug-in: the activity it is attached to.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

/**
 * Stops at the first consuming listener; Flutter's binding asks every listener.
 */
class ActivityPluginBinding(val activity: Activity) {
    private val resultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.add(listener)
    }

    /** The host hands an activity's result on: true once a listener has consumed it. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        resultListeners.any { it.onActivityResult(requestCode, resultCode, data) }
}
