/*
 * Runs the app at a fixed phone screen size with native graphics so the window can be drawn into a
 * real bitmap.
 */
package twitch.angelandroidapps.sushuoweb

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the README's run command (`mvn -B -q test -Dtest=RunApp`). Starts the app as the
 * launcher does, or with -Drun.url=URL (or -Drun.file=page.html, served on loopback) as a shared
 * link, plays the device's part in starting the TTS, lets the main looper run for -Drun.seconds
 * (default 5), then prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {
    @Test
    fun run() {
        val file = System.getProperty("run.file")
        // The file is served under its own name, and the served URL takes the place of run.url.
        val url = if (file != null) AppTestSupport.page("/" + File(file).name, File(file).readText())
        else System.getProperty("run.url")
        val intent = if (url.isNullOrBlank()) AppTestSupport.launcherIntent()
        else Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
            .setClassName("twitch.angelandroidapps.sushuoweb", MainActivity::class.java.name)
        val activity = AppTestSupport.launch(intent).get()
        AppTestSupport.connectTts()
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("run.seconds") ?: "5").toLong()
        while (System.currentTimeMillis() < end) {
            // Short idle slices with sleeps in between let background work post its results while
            // the main looper keeps running.
            AppTestSupport.idle(50)
            Thread.sleep(20)
        }
        val root = activity.window.decorView
        println("---- screen texts ----")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- window drawn to target/screen.png ----")
    }

    private fun printTexts(view: View) {
        // A hidden view is skipped together with everything under it.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
