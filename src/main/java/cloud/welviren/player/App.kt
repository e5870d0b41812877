/*
 * Sets a process-wide handler for uncaught exceptions that schedules MainActivity to reopen three
 * seconds later and then ends the process, so a crash relaunches the kiosk instead of leaving it
 * stopped.
 */
package cloud.welviren.player

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** Last line of defence: if the kiosk ever throws, relaunch it instead of dying. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Thread.setDefaultUncaughtExceptionHandler { _, _ ->
            val restart = PendingIntent.getActivity(
                this, 0,
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
            )
            (getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                .set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, restart)
            // Ends only after the alarm is set; the alarm is held by the system, so it still fires
            // once this process is gone.
            Runtime.getRuntime().exit(2)
        }
    }
}
