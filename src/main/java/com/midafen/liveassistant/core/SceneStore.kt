/*
 * Keeps one user scene in app-private storage under filesDir/scene: settings as JSON in
 * scene.json, background media beside it. Each read goes through load(), which re-parses the file
 * on every call and falls back to a default scene. save() rewrites the whole file,
 * importBackground() copies media then records its path, and toSceneConfig() builds the engine
 * config with anchors assigned to cues.
 */
package com.midafen.liveassistant.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * 持久化用户画面。
 * 文件: filesDir/scene/background.jpg|mp4, scene.json
 */
class SceneStore(private val context: Context) {

    /**
     * Evaluated on every access, so the directory is recreated if it has been deleted.
     */
    private val sceneDir: File
        get() = File(context.filesDir, "scene").apply { mkdirs() }

    /**
     * Calls load() each time, so the extension follows whatever backgroundIsVideo scene.json holds
     * at that moment.
     */
    val backgroundFile: File
        get() = File(sceneDir, if (load().backgroundIsVideo) "background.mp4" else "background.jpg")

    private val configFile: File
        get() = File(sceneDir, "scene.json")

    fun load(): UserScene {
        if (!configFile.exists()) return defaultScene()
        // Any parse error, including a missing id, x or y on a single anchor, discards the whole
        // file and returns the default scene.
        return try {
            val o = JSONObject(configFile.readText())
            val anchors = mutableListOf<UserAnchor>()
            // optString yields the stored array's text, which JSONArray parses back; an absent key
            // parses as an empty list.
            JSONArray(o.optString("anchors", "[]")).let { arr ->
                for (i in 0 until arr.length()) {
                    val a = arr.getJSONObject(i)
                    anchors.add(
                        UserAnchor(
                            id = a.getString("id"),
                            label = a.optString("label", ""),
                            x = a.getDouble("x").toFloat(),
                            y = a.getDouble("y").toFloat()
                        )
                    )
                }
            }
            val scripts = mutableListOf<String>()
            JSONArray(o.optString("scripts", "[]")).let { arr ->
                for (i in 0 until arr.length()) scripts.add(arr.getString(i))
            }
            // An unknown gesture name falls back to ROD instead of failing the whole load.
            UserScene(
                backgroundPath = o.optString("backgroundPath", ""),
                backgroundIsVideo = o.optBoolean("backgroundIsVideo", false),
                gesture = runCatching { GestureKind.valueOf(o.optString("gesture", GestureKind.ROD.name)) }.getOrDefault(GestureKind.ROD),
                anchors = anchors,
                scripts = scripts
            )
        } catch (e: Exception) {
            defaultScene()
        }
    }

    fun save(scene: UserScene) {
        val o = JSONObject().apply {
            put("backgroundPath", scene.backgroundPath)
            put("backgroundIsVideo", scene.backgroundIsVideo)
            put("gesture", scene.gesture.name)
            put("anchors", JSONArray(scene.anchors.map { a ->
                JSONObject().apply {
                    put("id", a.id)
                    put("label", a.label)
                    put("x", a.x)
                    put("y", a.y)
                }
            }))
            put("scripts", JSONArray(scene.scripts))
        }
        configFile.writeText(o.toString())
    }

    /** 把外部路径的文件复制进 App 私有目录，返回最终路径 */
    @Throws(IOException::class)
    fun importBackground(sourcePath: String, isVideo: Boolean): String {
        val ext = if (isVideo) "mp4" else "jpg"
        val dest = File(sceneDir, "background.$ext")
        // The copy runs before the config is touched, so if it throws, the stored scene stays as
        // it was.
        File(sourcePath).copyTo(dest, overwrite = true)
        val scene = load()
        scene.backgroundPath = dest.absolutePath
        scene.backgroundIsVideo = isVideo
        save(scene)
        return dest.absolutePath
    }

    private fun defaultScene(): UserScene = UserScene(
        scripts = mutableListOf(
            "42块9 修一次，团购直接拍",
            "29块9 洗剪吹，划算",
            "99块 三次卡，老客户都在用",
            "地址在下面，到店出示团购码"
        )
    )

    /** 转为引擎可用的 SceneConfig；未绑定锚点的话术按顺序轮流分配锚点 */
    fun toSceneConfig(): SceneConfig {
        val scene = load()
        val anchors = scene.anchors.map { Anchor(it.id, it.x, it.y) }
        // An empty script list is replaced with the default scripts before matching.
        val scripts = scene.scripts.ifEmpty { defaultScene().scripts }
        val matched = AnchorMatcher.bind(scripts, scene.anchors)
        val cues = matched.mapIndexed { index, pair ->
            val anchorId = pair.second.ifBlank {
                // A blank anchor from the matcher is filled round-robin by cue position: with 3
                // anchors, cue 4 gets anchors[1]. With no anchors, coerceAtLeast(1) avoids a
                // modulo by zero and getOrNull yields null, so the id is empty.
                anchors.getOrNull(index % anchors.size.coerceAtLeast(1))?.id.orEmpty()
            }
            // Every cue gets the same fixed 4200 ms duration.
            ScriptCue(pair.first, anchorId, 4200L)
        }
        return SceneConfig(
            width = 1080,
            height = 1920,
            materials = listOf(Material("user_bg", scene.backgroundPath, anchors)),
            cues = cues
        )
    }
}
