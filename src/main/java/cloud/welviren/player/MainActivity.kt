/*
 * The player's one screen: the three-step setup while no content address is stored, else that
 * address full screen, with Unreachable's panel and a retry whenever the main frame fails.
 */
package cloud.welviren.player

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Kiosk mode replaces this activity's content view with its own, so setup views exist only while
 * setup is showing.
 */
class MainActivity : Activity() {
    /**
     * The "signage" file holds the address under "url". This and home are lazy because property
     * initializers run before the activity has a base context, and packageName and the preferences
     * need that context.
     */
    private val prefs by lazy { getSharedPreferences("signage", MODE_PRIVATE) }
    /**
     * The Home component whose enabled state the home button toggles.
     */
    private val home by lazy { ComponentName(this, "$packageName.Home") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = prefs.getString("url", null)
        // A missing or blank address opens setup. Save stores only addresses that pass valid, so
        // anything stored goes straight to kiosk mode.
        if (url.isNullOrBlank()) setup() else kiosk(url)
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and on every return, for example back from the overlay settings
        // screen, so both labels catch up with permission or component changes made meanwhile.
        labels()
    }

    private fun setup() {
        setContentView(R.layout.setup)
        val input = find<TextView>(R.id.url_input)
        // The listener is added before the default server text is set below, so that setText
        // already fills the preview and the hint.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val address = address(s)
                find<TextView>(R.id.url_preview).text = address
                find<TextView>(R.id.setup_hint).setText(
                    when {
                        !valid(address) -> R.string.setup_invalid
                        address.startsWith("http:") -> R.string.setup_cleartext_warning
                        else -> R.string.setup_hint
                    }
                )
            }
        })
        input.setText(R.string.default_server)
        click(R.id.save_button) {
            val address = address(input.text)
            // An invalid address is ignored here; the hint already says why, and the screen stays
            // on step 1.
            if (valid(address)) {
                prefs.edit().putString("url", address).apply()
                step(2)
            }
        }
        click(R.id.exit_button) { finish() }
        click(R.id.overlay_button) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        click(R.id.home_button) {
            // The component only ever flips between explicitly enabled and disabled. DONT_KILL_APP
            // keeps this process running through the change.
            val state = if (isHome()) PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            else PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            packageManager.setComponentEnabledSetting(home, state, PackageManager.DONT_KILL_APP)
            labels()
        }
        click(R.id.back2_button) { step(1) }
        click(R.id.continue2_button) { step(3) }
        click(R.id.back3_button) { step(2) }
        // Switches this same activity into kiosk mode with the address stored at step 1.
        click(R.id.start_button) { kiosk(prefs.getString("url", null)!!) }
        step(1)
    }

    /**
     * Shows only step n of three and lights its dot, so an n outside 1..3 hides every step. It
     * also reloads done_url from preferences, so step 3 shows what was saved.
     */
    private fun step(n: Int) {
        for ((i, id) in listOf(R.id.step1, R.id.step2, R.id.step3).withIndex()) {
            find<View>(id).visibility = if (i + 1 == n) View.VISIBLE else View.GONE
        }
        for ((i, id) in listOf(R.id.dot1, R.id.dot2, R.id.dot3).withIndex()) {
            find<View>(id).setBackgroundResource(if (i + 1 == n) R.drawable.step_pill_on else R.drawable.step_pill_off)
        }
        find<TextView>(R.id.step_label).text = getString(R.string.step_of, n, 3)
        find<TextView>(R.id.done_url).text = prefs.getString("url", "")
    }

    /** What will be opened: the typed text trimmed, with https:// in front when it has no scheme. */
    private fun address(typed: CharSequence) = typed.trim().toString().let { if ("://" in it) it else "https://$it" }

    private fun valid(address: String) =
        Uri.parse(address).let { it.scheme in listOf("http", "https") && !it.host.isNullOrEmpty() }

    /**
     * True only for explicitly ENABLED. A component never set reads as its default state, which
     * counts as not home, so the first click enables it.
     */
    private fun isHome() =
        packageManager.getComponentEnabledSetting(home) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    /**
     * Uses nullable lookups because in kiosk mode these buttons don't exist, yet onResume still
     * calls this.
     */
    private fun labels() {
        findViewById<TextView>(R.id.overlay_button)
            ?.setText(if (Settings.canDrawOverlays(this)) R.string.overlay_granted else R.string.overlay_grant)
        findViewById<TextView>(R.id.home_button)?.setText(if (isHome()) R.string.home_disable else R.string.home_enable)
    }

    private fun click(id: Int, action: () -> Unit) = find<View>(id).setOnClickListener { action() }

    /**
     * Throws when the id is not in the current layout, so use it only for setup views.
     */
    private fun <T : View> find(id: Int): T = findViewById<T>(id)!!

    /**
     * A full-screen WebView with the panel stacked over it, which shows on each failure and
     * schedules a reload of the same address.
     */
    private fun kiosk(url: String) {
        val panel = Unreachable(this, url)
        val web = WebView(this)
        val main = Handler(Looper.getMainLooper())
        val retry = Runnable { web.loadUrl(url) }
        // Set by any failure during the current load and cleared when a new load starts.
        // onPageFinished follows an error as well, so it hides the panel only after a clean load.
        var failed = false
        fun fail(kind: Unreachable.Kind, detail: String) {
            failed = true
            // Drops any retry already pending, so at most one is queued. Each failure restarts the
            // full wait, keeping it in step with the panel's countdown of the same length.
            main.removeCallbacks(retry)
            panel.show(kind, detail, RETRY_MS)
            main.postDelayed(retry, RETRY_MS)
        }
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                failed = false
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (!failed) panel.hide()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Subresource failures such as a missing image are ignored; only the page itself
                // brings up the panel.
                if (request.isForMainFrame) fail(Unreachable.classify(error.errorCode), error.description.toString())
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Cancel aborts the load instead of proceeding past the certificate problem.
                // Unlike the other two callbacks, this one has no main-frame check.
                handler.cancel()
                fail(Unreachable.classify(error), Unreachable.describe(error))
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                if (request.isForMainFrame) fail(Unreachable.Kind.HTTP, "${response.statusCode} ${response.reasonPhrase}")
            }
        }
        // The panel is added after the WebView, so it is drawn on top.
        setContentView(FrameLayout(this).apply {
            addView(web)
            addView(panel.view)
        })
        web.loadUrl(url)
    }

    companion object {
        /**
         * Retry delay and panel countdown length, 10 seconds.
         */
        const val RETRY_MS = 10_000L
    }
}
