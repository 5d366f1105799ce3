/*
 * Base for the activity tests. launch builds MainActivity through create, start and resume, marks
 * Chinese as available for the shadow text-to-speech engine, fires its init listener with success
 * and then drains the main looper. The helpers read, check and click views of the launched
 * activity, and idleUntil polls until a condition holds. close runs after each test and also
 * resets the controller, so one test can close and launch again to see what the first run saved.
 */
package com.midafen.liveassistant

import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper.shadowMainLooper
import org.robolectric.shadows.ShadowTextToSpeech

/** Launches MainActivity as Android does, on a device whose system speech has Chinese. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Null before launch and after close; reading activity then fails with a NullPointerException.
     */
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA)
        // This has to come after setup, because getLastTextToSpeechInstance returns the engine
        // that the activity created while it was being set up.
        systemSpeech().onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowMainLooper().idle()
        return activity
    }

    @After
    fun close() {
        // Does nothing if the test never launched; resetting to null lets the same test launch
        // again.
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    fun systemSpeech(): ShadowTextToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun shown(id: Int): Boolean = activity.findViewById<View>(id).visibility == View.VISIBLE

    fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowMainLooper().idle()
    }

    /** Runs the main looper until [done] holds, for at most [seconds]. */
    fun idleUntil(seconds: Long = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        // done is checked before the deadline, so a condition that already holds returns without
        // idling. Each pass moves looper time on by 20 ms and also sleeps 20 ms of real time, so
        // background threads can post their results.
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowMainLooper().idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
