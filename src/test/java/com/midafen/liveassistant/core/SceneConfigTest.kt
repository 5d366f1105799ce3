/*
 * Parses a scene from JSON and checks defaults and required fields. A missing height and a cue
 * without durationMs are filled in, while an anchor without x or a material without id throws
 * JSONException.
 */
package com.midafen.liveassistant.core

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Test

class SceneConfigTest {

    private val json = """
        {"size": {"width": 720},
         "materials": [{"id": "user_bg", "file": "/bg.jpg",
                        "anchors": [{"id": "a1", "x": 0.25, "y": 0.5}, {"id": "a2", "x": 1, "y": 0}]}],
         "cues": [{"text": "29块9 洗剪吹", "anchor": "a1", "durationMs": 3000}, {"text": "地址", "anchor": "a2"}]}
    """

    @Test
    fun parsesMaterialsAnchorsAndCues() {
        val scene = SceneConfig.parse(json)
        assertEquals(720, scene.width)
        // Only width is given in the JSON, so the height of 1920 and the second cue's 4500 ms come
        // from the parser's defaults.
        assertEquals(1920, scene.height)
        assertEquals(listOf(Material("user_bg", "/bg.jpg", listOf(Anchor("a1", 0.25f, 0.5f), Anchor("a2", 1f, 0f)))), scene.materials)
        assertEquals(listOf(ScriptCue("29块9 洗剪吹", "a1", 3000), ScriptCue("地址", "a2", 4500)), scene.cues)
    }

    @Test(expected = JSONException::class)
    fun anchorWithoutCoordinateIsRejected() {
        SceneConfig.parse(json.replace(""""x": 0.25, """, ""))
    }

    @Test(expected = JSONException::class)
    fun materialWithoutIdIsRejected() {
        SceneConfig.parse(json.replace(""""id": "user_bg", """, ""))
    }
}
