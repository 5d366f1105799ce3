/*
 * The current cue's decorated text, anchor, and elapsed and total milliseconds.
 */
package com.midafen.liveassistant.core

data class SpokenCue(
    val text: String,
    val anchorId: String,
    val elapsedMs: Long,
    val durationMs: Long
)
