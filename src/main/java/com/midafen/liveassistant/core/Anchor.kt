package com.midafen.liveassistant.core

/** An anchor point on a source image. */
data class Anchor(val id: String, val x: Float, val y: Float)
