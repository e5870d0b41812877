/*
 * Robolectric tests for the player's setup steps, kiosk retries and SSL handling through
 * MainActivity, plus the boot and install broadcasts, the crash handler and the Unreachable panel
 * on its own. The prefs here are the same "signage" file the activity reads. Because the activity
 * is lazy, a test that stores an address before first touching it gets kiosk mode, and one that
 * doesn't gets setup. Kiosk tests call the WebViewClient by hand with stub requests, responses and
 * errors, and move the main looper's clock to run retries. Panel text is read by row position
 * through rows.
 */
package cloud.welviren.player

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import guard.NoExit
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

/** Title, reason, hint, facts and countdown. */
fun rows(panel: View) = with(panel as ViewGroup) { (0 until childCount).map { (getChildAt(it) as TextView).text.toString() } }

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("signage", 0)
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Created, started and resumed on first use, after any preferences a test has written.
     */
    private val activity by lazy { controller.setup().get() }
    private val url = "https://screens.example.com/lobby"

    /**
     * Clears the default uncaught-exception handler after each test, so the handler under test
     * isn't left installed.
     */
    @After
    fun resetCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

    /**
     * Idles the main looper so registered receivers handle the broadcast, then returns the next
     * activity the app started, or null when there is none.
     */
    private fun broadcast(intent: Intent): Intent? {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun crashSetsRelaunchAlarmThenExitsWithTwo() {
        val guard = NoExit()
        // With NoExit installed, System.exit records its status and throws SecurityException
        // instead of ending the JVM, and assertThrows catches that exception.
        System.setSecurityManager(guard)
        assertThrows(SecurityException::class.java) {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException())
        }
        // Removed before the assertions, so a failing one can't leave exits blocked.
        System.setSecurityManager(null)
        assertEquals(2, guard.status)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The relaunch alarm is expected 3000 ms after the crash on the elapsed-realtime clock,
        // and it must target MainActivity.
        assertEquals(SystemClock.elapsedRealtime() + 3000, alarm.triggerAtMs)
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun bootOpensPlayerOnlyOnceUrlIsStored() {
        // Before an address is stored, boot starts nothing.
        assertNull(broadcast(Intent(Intent.ACTION_BOOT_COMPLETED)))
        prefs.edit().putString("url", url).commit()
        // Delivered straight to the receiver: an action other than boot starts nothing, even with
        // an address stored.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedActivity)
        val started = broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))!!
        assertEquals(MainActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun pendingInstallStartsConfirmationAsNewTask() {
        val status = Intent(UpdateReceiver.ACTION)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        // Without EXTRA_INTENT nothing starts. putExtra then changes this same status intent, so
        // the second broadcast carries the confirm intent.
        assertNull(broadcast(status))
        val started = broadcast(status.putExtra(Intent.EXTRA_INTENT, Intent("confirm")))!!
        assertEquals("confirm", started.action)
        // Starting an activity from a receiver's non-activity context needs NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.requireViewById<View>(id).performClick()
    private fun shown(id: Int) = activity.requireViewById<View>(id).visibility == View.VISIBLE
    private fun type(address: String) = activity.requireViewById<TextView>(R.id.url_input).setText(address)

    /** The kiosk's WebView and Unreachable panel. */
    private fun kiosk() = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        .let { it as ViewGroup }.let { it.getChildAt(0) as WebView to it.getChildAt(1) }

    /**
     * A stub request whose every method returns mainFrame. That fits isForMainFrame, the only
     * method the kiosk client calls on it.
     */
    private fun request(mainFrame: Boolean) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> mainFrame }
            as WebResourceRequest

    @Test
    fun setupRefusesBadAddressWarnsOfHttpStoresGoodOneAndStartsKiosk() {
        // ftp is not an accepted scheme, so save leaves the screen on step 1.
        type("ftp://files.example.com")
        click(R.id.save_button)
        assertEquals(string(R.string.setup_invalid), text(R.id.setup_hint))
        assertTrue(shown(R.id.step1))
        type("http://screens.local")
        assertEquals(string(R.string.setup_cleartext_warning), text(R.id.setup_hint))
        type("  screens.example.com/lobby ")
        assertEquals(url, text(R.id.url_preview))
        assertEquals(string(R.string.setup_hint), text(R.id.setup_hint))
        click(R.id.save_button)
        assertEquals(url, prefs.getString("url", null))
        assertTrue(shown(R.id.step2))
        assertEquals(string(R.string.step_of, 2, 3), text(R.id.step_label))
        click(R.id.continue2_button)
        assertEquals(url, text(R.id.done_url))
        // Start swaps in the kiosk, whose WebView must have loaded the saved address.
        click(R.id.start_button)
        assertEquals(url, shadowOf(kiosk().first).lastLoadedUrl)
    }

    @Test
    fun homeButtonFlipsTheHomeAlias() {
        // The alias starts unset, which doesn't read as enabled. So the first click enables it and
        // the second disables it, and each click flips the label.
        val home = ComponentName(app, "cloud.welviren.player.Home")
        for ((state, label) in listOf(COMPONENT_ENABLED_STATE_ENABLED to R.string.home_disable,
                COMPONENT_ENABLED_STATE_DISABLED to R.string.home_enable)) {
            click(R.id.home_button)
            assertEquals(state, app.packageManager.getComponentEnabledSetting(home))
            assertEquals(string(label), text(R.id.home_button))
        }
    }

    @Test
    fun overlayButtonOpensSettingAndReadsGrantedOnResume() {
        assertEquals(string(R.string.overlay_grant), text(R.id.overlay_button))
        click(R.id.overlay_button)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:cloud.welviren.player", settings.dataString)
        // Grants the permission in the shadow, then pauses and resumes so onResume relabels the
        // button.
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        assertEquals(string(R.string.overlay_granted), text(R.id.overlay_button))
    }

    @Test
    fun kioskShowsPanelOnMainFrameFailureRetriesAndHidesOnCleanLoad() {
        // Stored before kiosk() first touches activity, so onCreate goes straight to kiosk mode.
        prefs.edit().putString("url", url).commit()
        val (web, panel) = kiosk()
        val client = shadowOf(web).webViewClient
        // Advances the main looper by 5000 ms, half the retry delay.
        val wait = { ShadowLooper.idleMainLooper(MainActivity.RETRY_MS / 2, TimeUnit.MILLISECONDS) }
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // Not the main frame, so the panel stays hidden.
        client.onReceivedHttpError(web, request(false), WebResourceResponse("", "", 404, "Not Found", null, null))
        assertEquals(View.GONE, panel.visibility)
        client.onReceivedError(web, request(true), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        // This finish must not hide the panel, because failed is still set from the error.
        client.onPageFinished(web, url)
        assertEquals(View.VISIBLE, panel.visibility)
        // Which hint is expected depends on whether the test machine has any local address.
        val hint = if (Unreachable.localAddresses().isEmpty()) R.string.unreachable_offline else R.string.unreachable_dns
        assertEquals(listOf("net::ERR_NAME_NOT_RESOLVED", string(hint)), rows(panel).subList(1, 3))
        wait()
        // At 5 s a second failure removes the first retry, due at 10 s, and sets a new one for 15
        // s. The panel now shows the status line.
        client.onReceivedHttpError(web, request(true), WebResourceResponse("", "", 503, "Unavailable", null, null))
        assertEquals(listOf("503 Unavailable", string(R.string.unreachable_http)), rows(panel).subList(1, 3))
        // From now on each load finishes cleanly: the first retry, replaced by the second failure's, must not run.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        // At 10 s nothing runs, so the panel is still up.
        wait()
        assertEquals(View.VISIBLE, panel.visibility)
        // At 15 s the surviving retry reloads, the load finishes cleanly, and the panel hides.
        wait()
        assertEquals(View.GONE, panel.visibility)
    }

    @Suppress("DEPRECATION")
    @Test
    fun sslFailureCancelsLoadAndTellsClockFromTrust() {
        prefs.edit().putString("url", url).commit()
        val (web, panel) = kiosk()
        // Counts cancel calls; one is expected per SSL error.
        var cancelled = 0
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled++
            }
        }
        val cert = SslCertificate("CN=screens.example.com", "CN=Example CA", "", "")
        val expired = SslError(SslError.SSL_EXPIRED, cert, url)
        // Expired plus untrusted: the reason lists both error names with the issuer's CN, and the
        // expected hint is unreachable_clock.
        expired.addError(SslError.SSL_UNTRUSTED)
        shadowOf(web).webViewClient.onReceivedSslError(web, handler, expired)
        val clock = listOf("SSL_EXPIRED, SSL_UNTRUSTED — issuer: Example CA", string(R.string.unreachable_clock))
        assertEquals(clock, rows(panel).subList(1, 3))
        // An ID mismatch alone gets the unreachable_trust hint instead.
        shadowOf(web).webViewClient.onReceivedSslError(web, handler, SslError(SslError.SSL_IDMISMATCH, cert, url))
        assertEquals(listOf("SSL_IDMISMATCH — issuer: Example CA", string(R.string.unreachable_trust)), rows(panel).subList(1, 3))
        assertEquals(2, cancelled)
    }

    @Test
    fun showFillsPanelAndCountsDownUntilHidden() {
        // The panel is built directly, without the activity.
        val panel = Unreachable(app, url)
        panel.show(Unreachable.Kind.TIMEOUT, "net::ERR_TIMED_OUT", 5000)
        val rows = rows(panel.view)
        assertTrue(panel.showing)
        assertEquals("net::ERR_TIMED_OUT", rows[1])
        assertEquals(string(R.string.unreachable_timeout), rows[2])
        assertTrue(rows[3].contains("screens.example.com") && rows[3].contains("0.2.6"))
        // A 5000 ms countdown reads 5 whole seconds, and 4 after one more second on the looper.
        assertEquals(string(R.string.unreachable_retry, 5), rows[4])
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(string(R.string.unreachable_retry, 4), rows(panel.view)[4])
        panel.hide()
        // After hide, two more seconds leave the countdown at 4, so hiding stops the ticks.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertFalse(panel.showing)
        assertEquals(string(R.string.unreachable_retry, 4), rows(panel.view)[4])
    }
}
