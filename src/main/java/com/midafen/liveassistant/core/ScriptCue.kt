package com.midafen.liveassistant.core

// 每条话术 = { text, anchorId, durationMs }，anchorId 指向素材上的锚点。
data class ScriptCue(
    val text: String,
    val anchorId: String,
    val durationMs: Long
)
