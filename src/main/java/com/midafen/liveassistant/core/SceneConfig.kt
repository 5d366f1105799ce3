/*
 * Parses a scene JSON document into a canvas size, materials with their anchors, and script cues,
 * keeping array order. Required keys use getters that throw JSONException when a key is missing or
 * has the wrong type, so one bad entry fails the whole parse.
 */
package com.midafen.liveassistant.core

import org.json.JSONObject

/** Scene configuration parsed from JSON. */
data class SceneConfig(
    val width: Int,
    val height: Int,
    val materials: List<Material>,
    val cues: List<ScriptCue>,
) {
    companion object {
        fun parse(json: String): SceneConfig {
            val root = JSONObject(json)
            val size = root.getJSONObject("size")

            val materials = mutableListOf<Material>()
            val ma = root.getJSONArray("materials")
            for (i in 0 until ma.length()) {
                val o = ma.getJSONObject(i)
                val anchors = mutableListOf<Anchor>()
                val aa = o.getJSONArray("anchors")
                for (j in 0 until aa.length()) {
                    val a = aa.getJSONObject(j)
                    anchors.add(
                        Anchor(
                            a.getString("id"),
                            a.getDouble("x").toFloat(),
                            a.getDouble("y").toFloat(),
                        )
                    )
                }
                materials.add(Material(o.getString("id"), o.getString("file"), anchors))
            }

            val cues = mutableListOf<ScriptCue>()
            val ca = root.getJSONArray("cues")
            for (i in 0 until ca.length()) {
                val o = ca.getJSONObject(i)
                // A cue's anchor is stored as a raw string and is not checked against the parsed
                // anchor ids; durationMs defaults to 4500.
                cues.add(ScriptCue(o.getString("text"), o.getString("anchor"), o.optLong("durationMs", 4500)))
            }

            // The size object is required, but width and height inside it default to 1080 and
            // 1920.
            return SceneConfig(size.optInt("width", 1080), size.optInt("height", 1920), materials, cues)
        }
    }
}
