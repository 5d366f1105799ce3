/*
 * Drives MainActivity through its screens: the step tabs and the next button, picking background
 * files through faked activity results, the gesture spinner, tapping anchors with their naming
 * dialog, keeping scripts and voice settings across a relaunch, and the live loop of spoken cues.
 * Scene state is read back through a new SceneStore on the activity. The preview is checked by
 * calling LiveRenderView's private drawFrame by reflection, and its private videoFrames list is
 * replaced to control what gets drawn.
 */
package com.midafen.liveassistant

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.core.content.ContextCompat
import com.midafen.liveassistant.core.GestureKind
import com.midafen.liveassistant.core.SceneStore
import com.midafen.liveassistant.core.UserAnchor
import com.midafen.liveassistant.render.LiveRenderView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper.shadowMainLooper

class MainActivityTest : AppTest() {

    /**
     * Builds a new store on each call. It needs the launched activity, so call it only after
     * launch.
     */
    private fun store() = SceneStore(activity)

    @Test
    fun startsConfiguringOnStepOne() {
        launch()
        assertEquals("配置中", text(R.id.statusBadge))
        assertEquals("选背景", text(R.id.stepTitle))
        assertTrue(shown(R.id.panelBg))
        assertFalse(shown(R.id.panelRunning))
        assertTrue(text(R.id.statusText).startsWith("就绪："))
        // The summary has three lines: the default material, zero anchors with four scripts, and a
        // voice line whose name may be any text.
        assertTrue(text(R.id.stepSummary), text(R.id.stepSummary).matches(Regex("素材：内置演示图\n锚点：0 个 · 话术：4 条\n音色：.+")))
    }

    @Test
    fun stepBlocksNextButtonAndTabsSwitchStep() {
        launch()
        click(R.id.stepScript)
        assertEquals("写话术", text(R.id.stepTitle))
        assertTrue(shown(R.id.panelScript))
        assertFalse(shown(R.id.panelBg))
        assertEquals("下一步：选音色 →", text(R.id.primaryAction))
        // Two presses move from the script step past the voice step to the live step, where the
        // next button is hidden.
        click(R.id.primaryAction)
        click(R.id.primaryAction)
        assertEquals("准备开播", text(R.id.stepTitle))
        assertTrue(shown(R.id.panelLive))
        assertFalse(shown(R.id.primaryAction))
        click(R.id.navVoice)
        assertEquals("选音色", text(R.id.stepTitle))
        assertTrue(shown(R.id.panelVoice))
        // The selected bottom tab takes the brand red, and an unselected tab must show a different
        // colour.
        val red = ContextCompat.getColor(activity, R.color.brand_red)
        assertEquals(red, activity.findViewById<android.widget.TextView>(R.id.navVoice).currentTextColor)
        assertTrue(red != activity.findViewById<android.widget.TextView>(R.id.navConfig).currentTextColor)
        click(R.id.navConfig)
        assertEquals("选背景", text(R.id.stepTitle))
    }

    /**
     * Clicks the picker button, takes the intent it started for a result, and answers it with a
     * content uri whose stream the shadow resolver serves. The uptime suffix makes each uri differ
     * from one pick to the next. Returns the request so callers can check its action and type.
     */
    private fun pick(button: Int, stream: InputStream): Intent {
        click(button)
        val request = shadowOf(activity).nextStartedActivityForResult
        val uri = Uri.parse("content://picker/item${SystemClock.uptimeMillis()}")
        shadowOf(activity.contentResolver).registerInputStream(uri, stream)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowMainLooper().idle()
        return request.intent
    }

    /** One 360 × 640 frame of the preview, drawn as its render thread draws it. */
    private fun previewFrame(now: Long = 0L): Bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888).also {
        // drawFrame is private. Calling it by reflection draws one frame onto the bitmap on the
        // test thread, with now as the clock reading.
        LiveRenderView::class.java.getDeclaredMethod("drawFrame", Canvas::class.java, Long::class.java)
            .apply { isAccessible = true }.invoke(activity.findViewById<LiveRenderView>(R.id.renderView), Canvas(it), now)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedBackgroundIsCopiedIntoSceneKeepingAnchorsAndScripts() {
        launch()
        // Adds an anchor before picking, so the test can show that a new background keeps the
        // anchors and the four default scripts.
        store().apply { save(load().apply { anchors.add(UserAnchor("a1", "29.9", 0.5f, 0.5f)) }) }
        // A 90 × 160 solid blue picture, drawn into a 360 × 640 frame of the preview
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val request = pick(R.id.btnPickImage, ByteArrayInputStream(png))
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("image/*", request.type)
        assertTrue(text(R.id.statusText).startsWith("背景图已换好"))
        assertTrue(text(R.id.stepSummary).startsWith("素材：background.jpg"))
        val scene = store().load()
        // The picked PNG is stored byte for byte, even though the summary names the file
        // background.jpg.
        assertTrue(png.contentEquals(File(scene.backgroundPath).readBytes()))
        assertEquals(1, scene.anchors.size)
        assertEquals(4, scene.scripts.size)
        val frame = previewFrame()
        // The 90 × 160 picture has the same 9:16 shape as the 360 × 640 frame. So every corner
        // pixel and the top centre are blue, which means it fills the whole frame.
        for ((x, y) in listOf(2 to 2, 357 to 2, 180 to 40, 2 to 637, 357 to 637)) assertEquals("($x, $y)", Color.BLUE, frame.getPixel(x, y))

        // A one-byte stream is enough to be saved as the video; only the stored file name is
        // checked.
        val video = pick(R.id.btnPickVideo, ByteArrayInputStream(byteArrayOf(4)))
        assertEquals("video/*", video.type)
        assertTrue(text(R.id.statusText).startsWith("背景视频已换好"))
        assertTrue(store().load().backgroundPath.endsWith("background.mp4"))
        // The render thread finds video frames, then the UI thread loads another background before
        // it takes one: the frame it found is still drawn.
        val view = activity.findViewById<LiveRenderView>(R.id.renderView)
        val frames = LiveRenderView::class.java.getDeclaredField("videoFrames").apply { isAccessible = true }
        val green = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        // Reading size swaps the field to an empty list during that same call, while get on this
        // object still returns green. So the frame the drawing code already holds is drawn, even
        // though the field has changed.
        frames.set(view, object : AbstractList<Bitmap>() {
            override val size: Int get() = 1.also { frames.set(view, emptyList<Bitmap>()) }
            override fun get(index: Int) = green
        })
        assertEquals(Color.GREEN, previewFrame().getPixel(2, 2))
        // A clock reading of 2020-06-01 12:00:00.400 UTC picks a frame too.
        frames.set(view, listOf(green, green))
        // With two frames in the list, a real clock value must still pick one of them and draw
        // green.
        assertEquals(Color.GREEN, previewFrame(1_591_012_800_400L).getPixel(2, 2))

        // A stream that throws on its first read makes the import fail, and the status line shows
        // the exception's message.
        pick(R.id.btnPickImage, object : InputStream() {
            override fun read(): Int = throw IOException("unreadable")
        })
        assertEquals("导入失败：unreadable", text(R.id.statusText))
    }

    @Test
    fun gestureIsSavedAtOnceAndLiveOnlySwapsIt() {
        launch()
        val spinner = activity.findViewById<Spinner>(R.id.gestureSpinner)
        val render = activity.findViewById<LiveRenderView>(R.id.renderView)
        // In the spinner's order, position 1 is HAND and position 2 is NONE.
        spinner.setSelection(1)
        shadowMainLooper().idle()
        assertEquals(GestureKind.HAND, store().load().gesture)
        assertEquals(GestureKind.HAND, render.gesture)
        assertNull(render.director)
        // Going live creates a director. Changing the gesture while live must keep that same
        // instance (===) and only update gesture.
        click(R.id.btnStart)
        val director = render.director
        spinner.setSelection(2)
        shadowMainLooper().idle()
        assertEquals(GestureKind.NONE, store().load().gesture)
        assertEquals(GestureKind.NONE, render.gesture)
        assertTrue(director != null && render.director === director)
    }

    private fun tapPreview() {
        val render = activity.findViewById<LiveRenderView>(R.id.renderView)
        val t = SystemClock.uptimeMillis()
        // A down and an up at (10, 20) with equal times make a tap.
        render.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
        render.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10f, 20f, 0))
        shadowMainLooper().idle()
    }

    private fun dialogInput(dialog: AlertDialog): EditText = shadowOf(dialog).view as EditText

    @Test
    fun anchorModeTapNamesAndClearsAnchors() {
        launch()
        click(R.id.stepPrice)
        click(R.id.btnAnchorMode)
        assertEquals("✎ 打点模式：开", text(R.id.btnAnchorMode))
        assertTrue(text(R.id.statusText).startsWith("锚点模式已开"))
        tapPreview()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The first dialog is filled in with 42.9. Submitting a lone space still saves 42.9, so a
        // blank name falls back to the suggested one.
        assertEquals("42.9", dialogInput(dialog).text.toString())
        dialogInput(dialog).setText(" ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowMainLooper().idle()
        assertEquals("42.9", text(R.id.anchorText))
        assertEquals("已添加锚点「42.9」。", text(R.id.statusText))
        assertEquals("已标 1 个", text(R.id.stepState))
        val anchor = store().load().anchors.single()
        assertTrue(anchor.x in 0f..1f && anchor.y in 0f..1f)

        // After the script box is replaced by a line with no number, the second dialog suggests a
        // numbered default label ending in 2.
        activity.findViewById<EditText>(R.id.scriptEdit).setText("地址在下面")
        tapPreview()
        val second = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("价格点 2", dialogInput(second).text.toString())
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowMainLooper().idle()
        // The labels are listed with two spaces between them.
        assertEquals("42.9  价格点 2", text(R.id.anchorText))

        click(R.id.btnClearAnchors)
        assertTrue(text(R.id.anchorText).startsWith("锚点：无"))
        assertEquals("已标 0 个", text(R.id.stepState))
        click(R.id.btnAnchorMode)
        assertEquals("✎ 打点模式：关", text(R.id.btnAnchorMode))
        assertTrue(text(R.id.statusText).startsWith("锚点模式已关"))
    }

    @Test
    fun savedScriptLinesAreCountedAndSurviveRestart() {
        launch()
        store().apply { save(load().apply { anchors.add(UserAnchor("a1", "29.9", 0.5f, 0.5f)) }) }
        // Lines are trimmed and blank ones dropped, so five raw lines (one of them empty) plus a
        // trailing newline save as three. Of those three, only the 29块9 line matches the 29.9
        // anchor, which gives one automatic match.
        activity.findViewById<EditText>(R.id.scriptEdit).setText("  29块9 洗剪吹 \n\n 99块 三次卡\n地址在下面\n")
        click(R.id.btnSave)
        assertEquals("已保存：3 条话术，1 个锚点，1 条按价格自动匹配。", text(R.id.statusText))
        // close then launch rebuilds the activity, so the script box is filled again from what was
        // saved.
        close()
        launch()
        assertEquals("29块9 洗剪吹\n99块 三次卡\n地址在下面", text(R.id.scriptEdit))
    }

    @Test
    fun voiceChoiceKeyAndCloudBoxAreKeptAndTestSpeaks() {
        launch()
        val voices = activity.findViewById<Spinner>(R.id.voiceSpinner)
        assertEquals(11, voices.adapter.count)
        click(R.id.btnTestVoice)
        assertEquals("来看一下，29块9洗剪吹，到店直接用。", systemSpeech().lastSpokenText)
        assertEquals("正在试听当前音色。", text(R.id.statusText))

        // Saves voice 5 with the cloud box cleared and a key entered; the sample sentence still
        // reaches system speech. The voice, the checkbox and the key must all come back after the
        // relaunch.
        voices.setSelection(5)
        activity.findViewById<android.widget.CheckBox>(R.id.cloudTtsCheck).isChecked = false
        activity.findViewById<EditText>(R.id.apiKeyEdit).setText("sk-1")
        click(R.id.btnSave)
        click(R.id.btnTestVoice)
        assertEquals("来看一下，29块9洗剪吹，到店直接用。", systemSpeech().lastSpokenText)
        close()
        launch()
        assertEquals(5, activity.findViewById<Spinner>(R.id.voiceSpinner).selectedItemPosition)
        assertFalse(activity.findViewById<android.widget.CheckBox>(R.id.cloudTtsCheck).isChecked)
        assertEquals("sk-1", text(R.id.apiKeyEdit))
    }

    @Test
    fun liveSpeaksCueEveryTickAndStopsBackToConfiguring() {
        launch()
        click(R.id.btnStart)
        assertEquals("直播中", text(R.id.statusBadge))
        assertTrue(shown(R.id.panelRunning))
        assertFalse(shown(R.id.panelLive))
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.pointAnchors).childCount)
        val spoken = systemSpeech().spokenTextList
        // Going live speaks one cue at once, and it is the one shown in the current-cue view.
        assertEquals(1, spoken.size)
        assertEquals(text(R.id.currentCueText), spoken[0])
        // 4.2 s of looper time yields exactly one more spoken cue. After stop, 9 s more yields
        // none.
        shadowMainLooper().idleFor(Duration.ofMillis(4200))
        assertEquals(2, systemSpeech().spokenTextList.size)
        click(R.id.btnStop)
        assertEquals("配置中", text(R.id.statusBadge))
        assertFalse(shown(R.id.panelRunning))
        shadowMainLooper().idleFor(Duration.ofMillis(9000))
        assertEquals(2, systemSpeech().spokenTextList.size)

        click(R.id.btnStart)
        // Leaving through the screen tab while live returns to configuring and opens the
        // price-anchor step.
        click(R.id.navScreen)
        assertEquals("配置中", text(R.id.statusBadge))
        assertEquals("标价格锚点", text(R.id.stepTitle))
        assertTrue(shown(R.id.panelPrice))
    }
}
