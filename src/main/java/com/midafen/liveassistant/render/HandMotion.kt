/*
 * Computes the normalized hand pose for each frame. When the anchor id changes, the hand flies
 * from the previous target to the new one along a cubic ease curve, over a random 700–1499 ms. A
 * small breathing offset is always added. After arrival, a vertical tap offset runs for a while
 * and is also returned separately.
 */
package com.midafen.liveassistant.render

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * 手势的逐帧调度器。
 * 目标锚点一变就「抓起→飞到新锚点」缓入缓出；到点后轻微呼吸 + 点/戳。
 */
class HandMotion(seed: Long = System.nanoTime()) {
    private val random = Random(seed)
    private var from = PointF(0.5f, 0.72f)
    private var to = PointF(0.5f, 0.72f)
    private var startedAt = 0L
    private var duration = 900L
    private var lastAnchor = ""
    private val jitterSeed = random.nextDouble(0.0, 1000.0).toFloat()
    /** 到点后点/戳的次数（构造时随机取 1 或 2）。 */
    private val tapBurst = random.nextInt(1, 3)

    /** 逐帧调用：返回本帧要画的位置。 */
    fun update(now: Long, target: PointF, anchorId: String): HandPose {
        if (anchorId != lastAnchor) {
            // 新目标 → 从当前位置飞向新锚点
            from = PointF(to.x, to.y)
            to = PointF(target.x, target.y)
            lastAnchor = anchorId
            startedAt = now
            duration = random.nextLong(700, 1500)
        }
        // Example: 450 ms into a 900 ms flight gives t = 0.5, and the ease also gives 0.5, so the
        // hand is halfway.
        val t = ((now - startedAt).toFloat() / duration).coerceIn(0f, 1f)
        val e = easeInOutCubic(t)

        // 任何阶段都轻微呼吸
        val breath = now.toFloat() / 520f
        val bx = sin(breath + jitterSeed) * 0.004f
        val by = cos(now.toFloat() / 470f + jitterSeed) * 0.003f

        // 到点后：短暂的点/戳
        val sinceArrival = now - startedAt - duration
        val tapWindow = sinceArrival.toFloat() / 260f
        // The sine period is 520 ms, so a window of 2·tapBurst covers exactly tapBurst full
        // up-and-down cycles (520 or 1040 ms).
        val tap = if (t >= 1f && tapWindow in 0f..(tapBurst * 2f)) {
            sin(PI.toFloat() * tapWindow) * 0.010f
        } else 0f

        // 轨迹：缓入缓出地飞向目标
        val x = from.x + (to.x - from.x) * e
        val y = from.y + (to.y - from.y) * e
        return HandPose(
            PointF(x + bx, y + by + tap),
            PointF(0.5f, 1.12f),
            tap
        )
    }

    /**
     * Accelerates until t = 0.5, then mirrors. Both branches give 0.5 at the midpoint, 0 at t = 0
     * and 1 at t = 1.
     */
    private fun easeInOutCubic(t: Float): Float =
        if (t < 0.5f) 4f * t * t * t else 1f - (-2f * t + 2f).let { it * it * it } / 2f
}
