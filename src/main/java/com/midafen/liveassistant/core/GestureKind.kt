/*
 * Closed set of three gesture kinds: ROD, HAND and NONE.
 */
package com.midafen.liveassistant.core

enum class GestureKind { ROD, HAND, NONE }
