package com.midafen.liveassistant

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.speech.tts.TextToSpeech
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/**
 * The app's start. Robolectric stands in for the Android device: this launches the activity that
 * the manifest names as launcher (create, start, resume) on a phone-sized screen, types
 * -Dstart.key into its key box if given, and lets its main looper run for -Dstart.seconds (10 by
 * default), printing what its status line shows and what the device says or plays. Then it writes
 * a screenshot of its window to target/start.png.
 * Run it with `mvn -q test -Dtest=StartApp`; it is not a test, and `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // The device plays whatever audio file it is given, and its system speech has Chinese.
        ShadowMediaPlayer.setMediaInfoProvider { println("media player: " + ReflectionHelpers.getField<String>(it, "dataSource")); ShadowMediaPlayer.MediaInfo(1000, 0) }
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA)
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        println("started ${activityClass.simpleName}")
        val activity = controller.get()
        System.getProperty("start.key")?.let { activity.findViewById<EditText>(R.id.apiKeyEdit).setText(it) }
        var shown = ""
        var said = 0
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("start.seconds") ?: "10").toLong()
        while (System.currentTimeMillis() < end) {
            shadowMainLooper().idleFor(Duration.ofMillis(50))
            val now = listOf(R.id.statusBadge, R.id.statusText).joinToString(" | ") { activity.findViewById<TextView>(it).text }
            if (now != shown) println("screen: $now")
            shown = now
            speech.spokenTextList.drop(said).forEach { println("system speech: $it") }
            said = speech.spokenTextList.size
            Thread.sleep(50)
        }
        val window = activity.window.decorView
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        val file = File("target/start.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
        controller.pause().stop().destroy()
    }
}
