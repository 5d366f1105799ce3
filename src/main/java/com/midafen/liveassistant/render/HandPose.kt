package com.midafen.liveassistant.render

import android.graphics.PointF

/** 手势逐帧姿态（归一化）：指尖 tip 是高亮点；pivot 是抓手支点；tap 是点/戳偏移量。 */
data class HandPose(val tip: PointF, val pivot: PointF, val tap: Float)
