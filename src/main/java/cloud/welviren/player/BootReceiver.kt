/*
 * Opens MainActivity when the device has booted or this package was replaced, but only once a
 * content URL is stored in the "signage" preferences; other broadcasts, and a device without that
 * URL, are ignored.
 */
package cloud.welviren.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Launches the kiosk after boot and after the app package has been replaced.
 *
 * No-op when no content URL has been configured yet.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in LAUNCH_ACTIONS) return
        val configured = context.getSharedPreferences("signage", Context.MODE_PRIVATE)
            .getString("url", null)
        if (configured.isNullOrBlank()) return  // not provisioned — leave the device alone

        // NEW_TASK is needed because a receiver's context has no activity task to start into.
        context.startActivity(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    companion object {
        private val LAUNCH_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON"
        )
    }
}
