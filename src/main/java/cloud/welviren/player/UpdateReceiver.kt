/*
 * Handles the status broadcast from a PackageInstaller session: when the system needs the user to
 * confirm, it starts the confirmation activity carried in the extra; otherwise it only logs
 * success or failure. It reacts only to intents with the ACTION string, so the installing code has
 * to use that action for its status callback.
 */
package cloud.welviren.player

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/**
 * Receives the result of the update install attempt.
 *
 * Shows the installer screen when the system asks for user action, and logs the outcome
 * otherwise.
 */
class UpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        // A missing status extra is treated as STATUS_FAILURE and ends up in the logging branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Without the confirmation intent nothing is started and the call returns.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(confirm)
                } catch (e: ActivityNotFoundException) {
                    // No installer screen on this build; the update stays pending.
                    Log.w(TAG, "no installer screen to show; update stays pending")
                }
            }
            PackageInstaller.STATUS_SUCCESS -> Log.i(TAG, "update installed")
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Log.w(TAG, "install status $status: $message")
            }
        }
    }

    companion object {
        const val ACTION = "cloud.welviren.player.UPDATE_STATUS"
        private const val TAG = "SignageUpdater"
    }
}
