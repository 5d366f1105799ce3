/*
 * Paints a scene onto the TextureView surface from a background thread that loops while `running`
 * is set, polling until the surface exists. showScene, startLive and previewBackground set the
 * shared scene state (gesture, video flag, anchors, edit mode, director) and load the background,
 * then ensureRenderLoop starts the thread; stopLive and surface destruction interrupt it. Each
 * frame, drawFrame paints black, then the still image or the cycling video frame, numbered anchor
 * markers in edit mode, the rod or hand sprite posed by HandMotion toward the current cue's
 * anchor, and the cue subtitle in live mode. In edit mode, taps are reported as normalized
 * coordinates through onAnchorTapped.
 */
package com.midafen.liveassistant.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TextureView
import com.midafen.liveassistant.core.GestureKind
import com.midafen.liveassistant.core.SceneConfig
import com.midafen.liveassistant.core.SceneStore
import com.midafen.liveassistant.core.ScriptDirector
import com.midafen.liveassistant.core.UserAnchor
import kotlin.math.cos
import kotlin.math.sin

/**
 * The live stage. A TextureView drawn from its own render thread.
 *
 * Per frame: draw scene background → slow drift (the 呼吸) → anchor
 * dots (edit mode) → the pointer/hand (director → motion) → subtitle overlay.
 */
class LiveRenderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextureView(context, attrs), TextureView.SurfaceTextureListener {

    // --- scene state ---
    private var background: Bitmap? = null          // still image
    /**
     * Volatile because loadBackground replaces it on the caller's thread while the render thread
     * reads it; drawMaterial steps through it every 400 ms.
     */
    @Volatile private var videoFrames: List<Bitmap> = emptyList() // pre-decoded looping clip
    /**
     * Set before loadBackground is called, because that method branches on it.
     */
    private var isVideo = false
    var scene: SceneConfig? = null
    var gesture: GestureKind = GestureKind.ROD
    var director: ScriptDirector? = null
    private val handMotion = HandMotion()
    /**
     * Decoded on first use; a null result makes drawStick use its line-drawn fallback.
     */
    private val pointerBitmap: Bitmap? by lazy { loadAssetBitmap("pointer_hand.png") }
    private val gloveBitmap: Bitmap? by lazy { loadAssetBitmap("hand_glove.png") }

    /**
     * Drawn as numbered markers only while anchorEditMode is true; x and y are fractions of the
     * view width and height.
     */
    var editAnchors: List<UserAnchor> = emptyList()
    /**
     * When true, the background is fitted rather than zoomed, no cue or subtitle is drawn, and
     * taps are reported.
     */
    var anchorEditMode = false

    /**
     * Receives the tap position as fractions from 0 to 1 of width and height, only in edit mode
     * and only on ACTION_UP.
     */
    var onAnchorTapped: ((Float, Float) -> Unit)? = null

    // --- render thread ---
    private var running = false
    /**
     * Set by the surface callbacks; while it is false the render loop polls every 30 ms instead of
     * locking a canvas.
     */
    private var surfaceReady = false
    private var renderThread: Thread? = null

    init {
        surfaceTextureListener = this
        // Lets onTouchEvent receive taps in anchor edit mode.
        isClickable = true
    }

    // paints
    private val subtitleBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#CC111111") }
    private val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 54f; isFakeBoldText = true; textAlign = Paint.Align.CENTER
    }
    private val rodOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // light halo so the black pointer still reads on dark ground
        color = Color.parseColor("#F5F5F5"); strokeWidth = 30f; strokeCap = Paint.Cap.ROUND
    }
    private val rodPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1A1A1A"); strokeWidth = 18f; strokeCap = Paint.Cap.ROUND
    }
    private val rodShadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#55000000"); strokeWidth = 40f; strokeCap = Paint.Cap.ROUND
    }
    private val glovePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F7F7F7") }
    private val gloveEdgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#777777"); style = Paint.Style.STROKE; strokeWidth = 3f
    }
    private val skinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E8B48C") }
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }
    private val anchorDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFEB3B") }
    private val anchorRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E53935"); style = Paint.Style.STROKE; strokeWidth = 6f
    }
    private val anchorLabelBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#AA000000") }
    private val anchorLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 34f; isFakeBoldText = true
    }

    /** Loads a bitmap from the app assets; null if missing or undecodable. */
    private fun loadAssetBitmap(name: String): Bitmap? = try {
        // A missing asset throws and is caught below, and undecodable data decodes to null, so
        // both cases return null.
        context.assets.open(name).use { BitmapFactory.decodeStream(it) }
    } catch (_: Exception) { null }

    // ---------------- public API ----------------

    fun showScene(store: SceneStore) {
        // Opens anchor edit mode with no director, so drawFrame shows neither a cue nor a
        // subtitle.
        val s = store.load()
        gesture = s.gesture
        // An empty path never counts as video; loadBackground then shows the bundled asset
        // instead.
        isVideo = s.backgroundIsVideo && s.backgroundPath.isNotEmpty()
        scene = store.toSceneConfig()
        director = null
        editAnchors = s.anchors
        anchorEditMode = true
        loadBackground(s.backgroundPath)
        ensureRenderLoop()
    }

    fun startLive(store: SceneStore) {
        val s = store.load()
        gesture = s.gesture
        isVideo = s.backgroundIsVideo && s.backgroundPath.isNotEmpty()
        scene = store.toSceneConfig()
        // A new director is built from the scene's cues on every call; drawFrame asks it for the
        // cue at the current time.
        director = ScriptDirector(scene!!.cues)
        editAnchors = s.anchors
        anchorEditMode = false
        loadBackground(s.backgroundPath)
        ensureRenderLoop()
    }

    /**
     * Replaces only the background; scene, gesture, director and anchors keep their earlier
     * values, and edit mode is switched off.
     */
    fun previewBackground(path: String, video: Boolean) {
        isVideo = video
        anchorEditMode = false
        loadBackground(path)
        ensureRenderLoop()
    }

    /**
     * Clearing the flag and interrupting the current sleep makes the loop exit; the thread is not
     * joined.
     */
    fun stopLive() {
        running = false
        renderThread?.interrupt()
        renderThread = null
    }

    /** Current cue text the director would auto-play (debug/status). */
    fun currentCueText(): String = director?.current()?.text ?: ""

    // ---------------- internals ----------------

    private fun ensureRenderLoop() {
        // Set before the check, so a thread that is still alive keeps looping; a new thread starts
        // only when there is none, it has finished, or it is flagged as interrupted.
        running = true
        val t = renderThread
        if (t == null || !t.isAlive || t.isInterrupted) {
            renderThread = Thread(renderLoop, "live-render").also { it.start() }
        }
    }

    private fun loadBackground(path: String) {
        // Both sources are cleared first, so a failed load leaves the frame black (drawMaterial
        // returns early) instead of keeping the old picture.
        videoFrames = emptyList()
        background = null
        if (path.isEmpty()) {
            background = loadAssetBitmap("menu_demo.png")
            return
        }
        if (isVideo) {
            videoFrames = extractVideoFrames(path)
        } else {
            background = decodeSampledBitmap(path)
        }
    }

    /** Decode a still image downsampled to roughly screen size (avoid OOM). */
    private fun decodeSampledBitmap(path: String): Bitmap? = try {
        // This first pass reads only the size; outWidth and outHeight stay non-positive when the
        // file cannot be decoded.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            null
        } else {
            var sample = 1
            // Doubles while both sides exceed 1440×2560. For example, 5760×10240 tries sample 2
            // (2880×5120), then sample 4 (1440×2560, no longer above), so it decodes at 4. A
            // 6000×2000 image stays at 1 because only one side is too large.
            while (opts.outWidth / sample > 1440 && opts.outHeight / sample > 2560) sample *= 2
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    } catch (_: Exception) { null }

    /** Pull a handful of frames spread across the clip for the looping background. */
    private fun extractVideoFrames(path: String): List<Bitmap> = try {
        val mmr = MediaMetadataRetriever()
        // A path that is not a readable video throws here; the retriever is released first.
        try { mmr.setDataSource(path) } catch (e: Exception) { mmr.release(); throw e }
        // Duration is in milliseconds; missing or unparsable metadata assumes 8000 ms.
        val durMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 8000L
        val frames = mutableListOf<Bitmap>()
        val samples = 12
        for (i in 0 until samples) {
            // The time is in microseconds, with 12 evenly spaced samples starting at 0. For 8000
            // ms, i=1 gives 666666 µs and i=11 gives 7333333 µs.
            val us = (1000L * durMs * i) / samples
            // Null frames are skipped, so the list can hold fewer than 12 frames or none at all.
            mmr.getFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST)?.let { frames.add(it) }
        }
        mmr.release()
        frames
    } catch (_: Exception) { emptyList() }

    /**
     * Runs on the render thread. An interrupt during any sleep breaks the loop, and this is how
     * stopLive and onSurfaceTextureDestroyed end it.
     */
    private val renderLoop = Runnable {
        while (running) {
            if (!surfaceReady) {
                try { Thread.sleep(30) } catch (_: InterruptedException) { break }
                continue
            }
            // Null when the surface cannot be locked right now; the loop retries after 30 ms.
            val canvas = lockCanvas()
            if (canvas == null) {
                try { Thread.sleep(30) } catch (_: InterruptedException) { break }
                continue
            }
            try {
                drawFrame(canvas, System.currentTimeMillis())
            } finally {
                // Placed in finally so the locked canvas is always posted back, even when drawing
                // throws.
                unlockCanvasAndPost(canvas)
            }
            // The 33 ms pause comes on top of the drawing time, so the rate is at most about 30
            // fps.
            try { Thread.sleep(33) } catch (_: InterruptedException) { break } // ~30 fps
        }
    }

    private fun drawFrame(canvas: Canvas, now: Long) {
        val w = canvas.width
        val h = canvas.height
        canvas.drawColor(Color.BLACK)
        drawMaterial(canvas, w, h, now)

        // The pointer aims at the first material's anchors, not at editAnchors; when there are
        // none, it aims at (0.5, 0.62).
        val anchors = scene?.materials?.firstOrNull()?.anchors.orEmpty()
        if (anchorEditMode) drawAnchors(canvas, w, h)

        // The director is asked only in live mode; in edit mode cue is null, so the pointer goes
        // to the first anchor.
        val cue = if (!anchorEditMode) director?.current(now) else null
        // A cue whose anchorId matches no anchor also falls back to the first anchor.
        val targetAnchor = cue?.let { ca -> anchors.firstOrNull { it.id == ca.anchorId } } ?: anchors.firstOrNull()
        val target = if (targetAnchor != null) PointF(targetAnchor.x, targetAnchor.y) else PointF(0.5f, 0.62f)
        // Passed to HandMotion.update together with the target; "preview" is used whenever there
        // is no cue.
        val motionKey = cue?.anchorId ?: "preview"

        // NONE skips both the HandMotion update and the sprite.
        if (gesture != GestureKind.NONE) {
            val pose = handMotion.update(now, target, motionKey)
            when (gesture) {
                GestureKind.ROD -> drawStick(canvas, pose)
                GestureKind.HAND -> drawHand(canvas, pose)
                else -> {}
            }
        }

        // Drawn last so it sits above the pointer.
        if (!anchorEditMode && cue != null) drawSubtitle(canvas, cue.text, w, h)
    }

    // ---- background + breathing ----

    private fun drawMaterial(canvas: Canvas, w: Int, h: Int, now: Long) {
        // Read once: the UI thread may swap in another list while this frame is drawn.
        val frames = videoFrames
        val bmp: Bitmap = if (isVideo && frames.isNotEmpty()) {
            // Advances one frame every 400 ms and wraps. With 12 frames at now=10000: 10000/400=25
            // and 25%12=1, so frame 1 is shown.
            frames[((now / 400) % frames.size).toInt()]
        } else {
            background ?: return
        }
        // anchor-edit: fit (no zoom) so every tap maps 1:1; live: cover + breathe
        val scale = if (anchorEditMode) {
            // Fit uses the smaller ratio. A 2160×2160 image in a 1080×1920 view gets 0.5 and is
            // drawn 1080×1080, centred.
            minOf(w.toFloat() / bmp.width, h.toFloat() / bmp.height)
        } else {
            // Cover uses the larger ratio plus 3.5% so the drift never exposes an edge. The same
            // image gets 0.889×1.035 ≈ 0.92, about 1987×1987.
            maxOf(w.toFloat() / bmp.width, h.toFloat() / bmp.height) * 1.035f
        }
        val bw = bmp.width * scale
        val bh = bmp.height * scale
        // Drift is at most ±5 px horizontally and ±4 px vertically, with periods of roughly 57 s
        // and 74 s; it also applies in edit mode.
        val dx = (w - bw) / 2f + sin(now / 9100f) * 5f
        val dy = (h - bh) / 2f + cos(now / 11700f) * 4f
        canvas.drawBitmap(bmp, null, RectF(dx, dy, dx + bw, dy + bh), bitmapPaint)
    }

    // ---- anchors ----

    private fun drawAnchors(canvas: Canvas, w: Int, h: Int) {
        editAnchors.forEachIndexed { i, a ->
            val x = a.x * w
            val y = a.y * h
            canvas.drawCircle(x, y, 18f, anchorDotPaint)
            canvas.drawCircle(x, y, 27f, anchorRingPaint)
            // The number shown is the 1-based position in editAnchors.
            val label = "${i + 1}. ${a.label}"
            val tw = anchorLabelPaint.measureText(label)
            // The box's right edge stays 12 px inside the view; the text itself is not clipped.
            val right = (x + 34f + tw).coerceAtMost(w - 12f)
            canvas.drawRoundRect(x + 20f, y - 50f, right, y + 2f, 12f, 12f, anchorLabelBg)
            canvas.drawText(label, x + 27f, y - 16f, anchorLabelPaint)
        }
    }

    // ---- the pointer / hand sprite placed at the pose tip ----

    private fun drawStick(canvas: Canvas, pose: HandPose) {
        val bmp = pointerBitmap
        if (bmp == null) { drawStickFallback(canvas, pose); return }
        val w = canvas.width
        val h = canvas.height
        val sprW = w * 0.80f
        // The sprite is drawn at 80% of the view width, keeping its aspect ratio.
        val scale = sprW / bmp.width
        // tip (art coords) lands exactly on the pose:
        // draw with pure translate+scale so the tip offset scales with the art.
        val tipBmpX = bmp.width * 0.02f
        val tipBmpY = bmp.height * 0.03f
        // Subtracting the scaled tip offset (2% and 3% of the bitmap) places that art point at the
        // pose tip, which is given as fractions of the view.
        val dx = pose.tip.x * w - tipBmpX * scale
        val dy = pose.tip.y * h - tipBmpY * scale
        canvas.save()
        canvas.translate(dx, dy)
        canvas.scale(scale, scale)
        canvas.drawBitmap(bmp, 0f, 0f, bitmapPaint)
        canvas.restore()
    }

    private fun drawHand(canvas: Canvas, pose: HandPose) {
        val bmp = gloveBitmap
        if (bmp == null) { drawHandFallback(canvas, pose); return }
        val w = canvas.width
        val h = canvas.height
        // The glove is drawn at 62% of the view height; its tip point is centred horizontally, 4%
        // down from the top.
        val sprH = h * 0.62f
        val scale = sprH / bmp.height
        val tipBmpX = bmp.width * 0.50f
        val tipBmpY = bmp.height * 0.04f
        val dx = pose.tip.x * w - tipBmpX * scale
        val dy = pose.tip.y * h - tipBmpY * scale
        canvas.save()
        canvas.translate(dx, dy)
        canvas.scale(scale, scale)
        canvas.drawBitmap(bmp, 0f, 0f, bitmapPaint)
        canvas.restore()
    }

    private fun drawStickFallback(canvas: Canvas, pose: HandPose) {
        val w = canvas.width
        val h = canvas.height
        val pivot = PointF(pose.pivot.x * w, pose.pivot.y * h)
        val tip = PointF(pose.tip.x * w, pose.tip.y * h)
        // The 30 px light stroke goes first, so the 18 px rod on top leaves a 6 px halo on each
        // side.
        canvas.drawLine(pivot.x, pivot.y, tip.x, tip.y, rodOutlinePaint)
        canvas.drawLine(pivot.x, pivot.y, tip.x, tip.y, rodPaint)
        canvas.drawCircle(tip.x, tip.y, 26f, glovePaint)
    }

    /** Drawn when the glove asset is missing: a skin-coloured arm from pivot to tip. */
    private fun drawHandFallback(canvas: Canvas, pose: HandPose) {
        val w = canvas.width
        val h = canvas.height
        val wrist = PointF(pose.pivot.x * w, pose.pivot.y * h)
        val tip = PointF(pose.tip.x * w, pose.tip.y * h)
        // A copy, so the stroke settings do not change skinPaint, which fills the circle below.
        val armPaint = Paint(skinPaint).apply { strokeWidth = 34f; strokeCap = Paint.Cap.ROUND }
        canvas.drawLine(wrist.x, wrist.y, tip.x, tip.y, armPaint)
        canvas.drawCircle(tip.x, tip.y, 22f, skinPaint)
    }

    // ---- subtitle ----

    private fun drawSubtitle(canvas: Canvas, text: String, w: Int, h: Int) {
        // Size is 5.2% of the width, clamped to 34–62; a 1080 px wide view gets about 56.
        subtitlePaint.textSize = (w * 0.052f).coerceIn(34f, 62f)
        // The box runs from 250 px to 90 px above the bottom with 60 px side margins; the baseline
        // is 105 px below its top.
        val top = h - 250f
        canvas.drawRoundRect(60f, top, w - 60f, h - 90f, 28f, 28f, subtitleBg)
        // Leaves 80 px on each side for the text.
        canvas.drawText(fitText(text, w - 160f), w / 2f, top + 105f, subtitlePaint)
    }

    private fun fitText(text: String, maxWidth: Float): String {
        if (subtitlePaint.measureText(text) <= maxWidth) return text
        var s = text
        // Drops characters from the end until the text plus the ellipsis fits; if nothing fits,
        // only "…" is returned.
        while (s.isNotEmpty() && subtitlePaint.measureText("$s…") > maxWidth) s = s.dropLast(1)
        return "$s…"
    }

    // ---------------- input & surface callbacks ----------------

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Outside edit mode, touches get the normal view handling.
        if (!anchorEditMode) return super.onTouchEvent(event)
        // Only a finger lift is reported, and only once layout has given the view a size.
        if (event.action == MotionEvent.ACTION_UP && width > 0 && height > 0) {
            val nx = (event.x / width).coerceIn(0f, 1f)
            val ny = (event.y / height).coerceIn(0f, 1f)
            onAnchorTapped?.invoke(nx, ny)
            performClick()
        }
        // In edit mode every event is consumed, so the later ACTION_UP is still delivered here.
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        // Marked ready before the loop is ensured, so a thread that is already waiting stops
        // polling on its next check.
        surfaceReady = true
        ensureRenderLoop()
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        // The surface is gone: mark it unusable and interrupt the render thread.
        surfaceReady = false
        renderThread?.interrupt()
        renderThread = null
        // Returning true tells the TextureView that the SurfaceTexture may be released.
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
