/*
 * Plays cues by wall-clock time: current() finds the due cue from the time since the active cue
 * started, stepping through a shuffled order that is reshuffled after each full round. Decorated
 * text is cached until the cue or its anchor changes.
 */
package com.midafen.liveassistant.core

import kotlin.random.Random

/**
 * 按时间轴调度话术。
 * - 每轮把话术顺序打乱，保证内容每轮不重复
 * - 逐条特效：随机前缀/后缀 + 当前锚点
 */
class ScriptDirector(
    private val cues: List<ScriptCue>,
    seed: Long = System.nanoTime()
) {
    private val random = Random(seed)
    private var order = shuffledOrder()
    private var index = 0
    private var cueStartedAt = System.currentTimeMillis()
    private var currentText = ""
    private var currentAnchor = ""

    fun current(now: Long = System.currentTimeMillis()): SpokenCue {
        if (cues.isEmpty()) return SpokenCue("", "", 0L, 1L)
        var cue = cues[order[index % order.size]]
        var elapsed = now - cueStartedAt
        // 跳过已播完的话术，下一条从上一条结束的时刻开始计时
        while (elapsed >= cue.durationMs) {
            // With 4200 ms cues and 9000 ms elapsed, two cues are skipped, leaving 600 ms into the
            // third; each start is dated to its predecessor's end.
            elapsed -= cue.durationMs
            nextCue(now - elapsed)
            cue = cues[order[index % order.size]]
        }
        // nextCue clears currentText, so each newly due cue gets a fresh random prefix and suffix
        // even on the same anchor.
        if (currentAnchor != cue.anchorId || currentText.isEmpty()) {
            currentText = decorate(cue.text)
            currentAnchor = cue.anchorId
        }
        return SpokenCue(
            text = currentText,
            anchorId = cue.anchorId,
            elapsedMs = elapsed,
            durationMs = cue.durationMs
        )
    }

    fun nextCue(now: Long = System.currentTimeMillis()) {
        index += 1
        // Past the last position, a new shuffle starts the next round.
        if (index >= order.size) {
            order = shuffledOrder()
            index = 0
        }
        cueStartedAt = now
        currentText = ""
        currentAnchor = ""
    }

    /** 重排下一轮顺序 */
    fun reset() {
        order = shuffledOrder()
        index = 0
        cueStartedAt = System.currentTimeMillis()
        currentText = ""
        currentAnchor = ""
    }

    private fun decorate(text: String): String {
        val prefix = prefixes[random.nextInt(prefixes.size)]
        val suffix = suffixes[random.nextInt(suffixes.size)]
        return "$prefix$text$suffix"
    }

    private fun shuffledOrder(): MutableList<Int> =
        cues.indices.toMutableList().apply { shuffle(random) }

    private val prefixes = listOf("来看一下，", "重点来了，", "给大家说清楚，", "别划走，", "这个很关键，")
    private val suffixes = listOf("，到店直接用。", "，先看价格。", "，不懂打在公屏。", "，团购划算。", "，想来直接拍。")
}
