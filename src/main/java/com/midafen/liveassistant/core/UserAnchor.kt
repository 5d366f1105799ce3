/*
 * A user-placed anchor, stored in scene.json as id, label, x and y.
 */
package com.midafen.liveassistant.core

data class UserAnchor(
    val id: String,
    val label: String,
    val x: Float,
    val y: Float
)
