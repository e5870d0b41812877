/*
 * Builds a hidden full-screen error panel for when the content server cannot be reached, plus
 * helpers that turn WebView and SSL errors into a failure Kind and a readable detail. The caller
 * classifies an error, then calls show with the kind, detail and retry delay; show fills the text,
 * starts a once-a-second countdown on the main looper and makes the panel visible. hide stops that
 * countdown and hides the panel again, and is the only thing besides a new show that stops the
 * tick.
 */
package cloud.welviren.player

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Screen shown when the server cannot be reached.
 *
 * Lays out the reason, a hint for the failure kind and some local facts, and ticks the retry
 * countdown. Kept as a View of its own so it can be hidden the instant a fetch succeeds again.
 */
class Unreachable(private val context: Context, private val server: String) {

    enum class Kind { OFFLINE, DNS, TIMEOUT, REFUSED, TLS_CLOCK, TLS_TRUST, HTTP, OTHER }

    private val res = context.resources
    private val main = Handler(Looper.getMainLooper())
    /**
     * Wall-clock time in ms of the next automatic attempt, set by show and read by each countdown
     * tick.
     */
    private var retryAt = 0L

    private val title = text(30f, 0xFFFEFAFF.toInt(), bold = true).apply {
        setText(R.string.unreachable_title)
    }
    private val reason = text(20f, 0xFFFFD48A.toInt())
    private val hint = text(18f, 0xFFC3C0FF.toInt())
    private val facts = text(16f, 0xFFB8B6D9.toInt()).apply {
        // Monospace block: the rows are facts, not prose.
        typeface = Typeface.MONOSPACE
        setPadding(0, dp(context, 14), 0, dp(context, 14))
    }
    private val countdown = text(16f, 0xFF8F8CB8.toInt())

    val view: View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(R.drawable.bg_night)
        val pad = dp(context, 64)
        setPadding(pad, pad, pad, pad)
        listOf(title, reason, hint, facts, countdown).forEach { addView(it) }
        visibility = View.GONE
        // Must never steal the D-pad focus.
        isFocusable = false
    }

    val showing: Boolean get() = view.visibility == View.VISIBLE

    /** @param retryInMs how long until the next automatic attempt. */
    fun show(kind: Kind, detail: String, retryInMs: Long) {
        reason.text = detail
        hint.setText(
            when (kind) {
                Kind.OFFLINE -> R.string.unreachable_offline
                Kind.DNS -> R.string.unreachable_dns
                Kind.TIMEOUT -> R.string.unreachable_timeout
                Kind.REFUSED -> R.string.unreachable_refused
                Kind.TLS_CLOCK -> R.string.unreachable_clock
                Kind.TLS_TRUST -> R.string.unreachable_trust
                Kind.HTTP -> R.string.unreachable_http
                Kind.OTHER -> R.string.unreachable_other
            }
        )

        // An empty list means no up, non-loopback IPv4 interface, so the no-IP string is shown
        // instead of an empty row.
        val addrs = localAddresses()
        // The server host falls back to the raw server string when parsing yields no host, e.g. a
        // value written without a scheme.
        facts.text = res.getString(
            R.string.unreachable_facts,
            Uri.parse(server).host ?: server,
            if (addrs.isEmpty()) res.getString(R.string.unreachable_no_ip) else addrs.joinToString(", "),
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date()),
            BuildConfig.VERSION_NAME
        )

        retryAt = System.currentTimeMillis() + retryInMs
        // Removing any pending tick first keeps a repeated show from running two countdown loops
        // at once, which would update twice a second.
        main.removeCallbacks(tick)
        // Runs once now so the countdown is filled before the panel appears; the runnable then
        // re-posts itself every second.
        tick.run()
        view.visibility = View.VISIBLE
    }

    fun hide() {
        main.removeCallbacks(tick)
        view.visibility = View.GONE
    }

    /**
     * Self-rescheduling runnable; it keeps posting, showing 0 s once the retry time has passed,
     * until hide or the next show removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            renderCountdown()
            main.postDelayed(this, 1000)
        }
    }

    private fun renderCountdown() {
        // Integer division truncates: 4,999 ms left shows 4 s; a retryAt already in the past gives
        // a negative value, clamped to 0.
        val secs = ((retryAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
        countdown.text = res.getString(R.string.unreachable_retry, secs)
    }

    private fun text(sizeSp: Float, colour: Int, bold: Boolean = false) =
        TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            setTextColor(colour)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, dp(context, 10))
        }

    companion object {
        private fun dp(context: Context, value: Int) =
            (value * context.resources.displayMetrics.density).toInt()

        /** IPv4 addresses of the up, non-loopback interfaces — "is the box on the network?" in one line. */
        fun localAddresses(): List<String> = try {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .map { it.hostAddress ?: "" }
                .filter { it.isNotEmpty() }
        } catch (e: Exception) {
            // Any failure while listing interfaces yields an empty list, which classify and show
            // treat as having no network.
            emptyList()
        }

        /** Maps an Android [android.webkit.WebViewClient.onReceivedError] code to a [Kind]. */
        fun classify(errorCode: Int): Kind = when {
            // Checked first, so with no local IPv4 address every error code maps to OFFLINE,
            // whatever it is.
            localAddresses().isEmpty() -> Kind.OFFLINE
            errorCode == WebViewClient.ERROR_HOST_LOOKUP -> Kind.DNS
            errorCode == WebViewClient.ERROR_TIMEOUT -> Kind.TIMEOUT
            errorCode == WebViewClient.ERROR_CONNECT -> Kind.REFUSED
            // A handshake failure code carries no certificate detail, so it is reported as a trust
            // problem; only the SslError overload can pick TLS_CLOCK.
            errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> Kind.TLS_TRUST
            else -> Kind.OTHER
        }

        /** Separates a wrong device clock from a genuine certificate trust problem. */
        fun classify(ssl: SslError): Kind =
            if (ssl.hasError(SslError.SSL_DATE_INVALID) ||
                ssl.hasError(SslError.SSL_NOTYETVALID) ||
                ssl.hasError(SslError.SSL_EXPIRED)
            ) Kind.TLS_CLOCK else Kind.TLS_TRUST

        fun describe(ssl: SslError): String {
            // Names every flag the error has, in this map's order, e.g. an expired, untrusted
            // certificate gives "SSL_EXPIRED, SSL_UNTRUSTED".
            val flags = mapOf(
                SslError.SSL_NOTYETVALID to "SSL_NOTYETVALID",
                SslError.SSL_EXPIRED to "SSL_EXPIRED",
                SslError.SSL_IDMISMATCH to "SSL_IDMISMATCH",
                SslError.SSL_UNTRUSTED to "SSL_UNTRUSTED",
                SslError.SSL_DATE_INVALID to "SSL_DATE_INVALID",
                SslError.SSL_INVALID to "SSL_INVALID"
            ).filterKeys { ssl.hasError(it) }.values.joinToString(", ")

            val issuer = ssl.certificate?.issuedBy?.cName ?: ""
            return buildString {
                // With no listed flag set, falls back to the numeric primary error; the issuer
                // part is added only when the certificate has an issuer common name.
                append(flags.ifEmpty { "SSL error ${ssl.primaryError}" })
                if (issuer.isNotEmpty()) append(" — issuer: ").append(issuer)
            }
        }
    }
}
