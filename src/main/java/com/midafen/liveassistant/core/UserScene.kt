package com.midafen.liveassistant.core

/**
 * 用户每个场景「自己的」配置：背景、手势、锚点与脚本。
 */
data class UserScene(
    var backgroundPath: String = "",          // 背景文件路径
    var backgroundIsVideo: Boolean = false,   // 背景是否为视频
    var gesture: GestureKind = GestureKind.ROD,
    var anchors: MutableList<UserAnchor> = mutableListOf(),
    var scripts: MutableList<String> = mutableListOf(),
)
