/* The README's start command, not a test: opens the player and draws its screen to a PNG. */
package cloud.welviren.player

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * Native graphics mode makes draw render real pixels, on a 960 by 540 dp landscape screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp")
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Passing -Durl stores an address first, so the kiosk opens. Without it the preferences
        // are empty and the setup screen is drawn.
        System.getProperty("url")?.let { app.getSharedPreferences("signage", 0).edit().putString("url", it).commit() }
        // Launched with the app's own launcher intent, as a home screen would launch it.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val screen = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
