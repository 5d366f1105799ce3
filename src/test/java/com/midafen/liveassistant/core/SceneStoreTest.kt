/*
 * Saves a user scene, converts it with toSceneConfig, and checks which anchor each cue is given.
 */
package com.midafen.liveassistant.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SceneStoreTest {

    @Test
    fun linesGoToTheAnchorOfTheirPriceAndTheRestRoundTheAnchors() {
        val store = SceneStore(RuntimeEnvironment.getApplication())
        store.save(UserScene(
            anchors = mutableListOf(UserAnchor("a", "42.9", 0.1f, 0.2f), UserAnchor("b", "29.9", 0.3f, 0.4f)),
            scripts = mutableListOf("29块9 洗剪吹", "42块9 修一次", "地址在下面", "到店出示团购码", "99块 三次卡"),
        ))
        val config = store.toSceneConfig()
        // The 29块9 and 42块9 lines go to the anchor with that price (b, then a). The other three
        // lines, including 99块 which matches no anchor, take the anchors in turn: a, b, a.
        assertEquals(listOf("b", "a", "a", "b", "a"), config.cues.map { it.anchorId })
        assertEquals(listOf(Anchor("a", 0.1f, 0.2f), Anchor("b", 0.3f, 0.4f)), config.materials.single().anchors)
    }
}
