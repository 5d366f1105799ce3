package com.midafen.liveassistant.core

/** One material: a file plus the anchors declared on it. */
data class Material(val id: String, val file: String, val anchors: List<Anchor>)
