/*
 * Speaks a text line aloud, preferring audio from a remote HTTP synthesis service and falling back
 * to the device's TextToSpeech engine. speak picks the route. With cloud enabled and a non-blank
 * key, a coroutine on the IO dispatcher calls synthesize, which posts JSON, reads an audio URL
 * from the reply and downloads the wav into a cache keyed by voice and text. playFile then plays
 * that file with MediaPlayer. Any failure records lastError, reports it through onError and
 * switches to speakSystem. The player field is swapped only under synchronized(this), so each new
 * line stops the one playing; shutdown releases the player and engine and cancels the scope.
 */
package com.midafen.liveassistant.core

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 直播话术语音。
 *
 * 优先云端「CosyVoice」在线合成，音色可选，需要 DashScope Key。
 * 未配置 Key、或云端失败时，降级为手机系统朗读。
 */
class TtsSpeaker(context: Context) {

    /**
     * synthesize sends only id as the voice; name and label are not read inside this class.
     */
    data class Voice(val id: String, val name: String, val label: String)

    private val app = context.applicationContext

    private var apiKey: String = ""
    private var voiceId: String = "longanchong"
    private var useCloud: Boolean = true

    /**
     * Trimming keeps a whitespace-only key from counting as configured. A blank voice keeps the
     * previous voiceId. New values apply from the next speak call.
     */
    fun configure(key: String, voice: String, cloud: Boolean) {
        this.apiKey = key.trim()
        if (voice.isNotBlank()) this.voiceId = voice
        this.useCloud = cloud
    }

    /**
     * SupervisorJob keeps one failed coroutine from cancelling later launches in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The init callback arrives asynchronously. Until it reports success with a usable Chinese
     * locale, systemReady stays false and speakSystem refuses to speak.
     */
    private var tts: TextToSpeech? = TextToSpeech(app) { status ->
        if (status == TextToSpeech.SUCCESS) {
            val result = tts?.setLanguage(Locale.CHINA)
            systemReady = result != TextToSpeech.LANG_MISSING_DATA &&
                result != TextToSpeech.LANG_NOT_SUPPORTED
        }
    }
    private var systemReady = false
    private val cacheDir = File(app.cacheDir, "cosy_tts").apply { mkdirs() }

    @Volatile private var player: MediaPlayer? = null

    /** 出错时的回调，参数为提示文字 */
    var onError: ((String) -> Unit)? = null

    /** 最近一次失败原因 */
    @Volatile private var lastError: String = ""

    fun speak(text: String) {
        if (text.isBlank()) return
        // Without cloud or key, the system engine speaks straight away on the caller's thread,
        // with no coroutine.
        if (!useCloud || apiKey.isBlank()) {
            speakSystem(text)
            return
        }
        scope.launch {
            val path = synthesize(text)
            // A null path (synthesis failed) and a file that won't play both lead here. A blank
            // lastError falls back to a generic message.
            if (path == null || !playFile(path)) {
                val msg = lastError.ifBlank { "云端语音失败，已切系统语音" }
                onError?.invoke(msg)
                speakSystem(text)
            }
        }
    }

    private fun speakSystem(text: String) {
        if (!systemReady) {
            onError?.invoke("系统语音也不可用，请检查手机 TTS 数据")
            return
        }
        // Releases any cloud audio first. QUEUE_FLUSH drops what the engine was still saying, so
        // only the newest line is heard.
        synchronized(this) {
            val current = player
            if (current != null) {
                releasePlayer(current)
                player = null
            }
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "live_cue")
        }
    }

    /**
     * 调 CosyVoice，返回本地 wav 缓存路径；失败返回 null 并写入 [lastError]。
     */
    private fun synthesize(text: String): String? {
        lastError = ""
        // The lookup returns the same id whether or not it is listed, so any configured id is sent
        // unchanged.
        val voice = voiceById(voiceId)?.id ?: voiceId
        // Hashing voice and text together gives one file per pair, so the same line in two voices
        // is cached twice.
        val key = md5("$voice|$text")
        val cached = File(cacheDir, "$key.wav")
        // A cached file of 2000 bytes or less is treated as broken and synthesized again.
        if (cached.exists() && cached.length() > 2000) return cached.absolutePath

        val body = JSONObject().apply {
            put("model", MODEL)
            put("input", JSONObject().apply {
                put("text", text)
                put("voice", voice)
                put("format", "wav")
                put("sample_rate", 24000)
            })
        }.toString()

        val conn = (URL(API_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 120_000
            setRequestProperty("Authorization", "Bearer $apiKey")
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream can be null, which leaves response empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

            if (code !in 200..299) {
                lastError = "云端合成失败 $code：${parseError(response)}"
                return null
            }

            // A success body that is not JSON makes JSONObject throw, and the catch below reports
            // it as a connection error.
            val url = extractAudioUrl(JSONObject(response))
            if (url.isBlank()) {
                lastError = "云端没返回音频地址"
                return null
            }

            // Downloading to a random temporary name keeps a partial file from ever sitting under
            // the cache name that the size check above trusts.
            val tmp = File(cacheDir, "tmp_${UUID.randomUUID().hex()}.wav")
            URL(url).openConnection().apply {
                connectTimeout = 15_000
                readTimeout = 180_000
            }.inputStream.use { input ->
                FileOutputStream(tmp).use { output ->
                    input.copyTo(output, bufferSize = 1024 * 64)
                }
            }

            if (tmp.length() < 2000) {
                tmp.delete()
                lastError = "云端音频下载不完整"
                return null
            }
            if (!tmp.renameTo(cached)) {
                // 改名失败时先删旧缓存再试，仍没有缓存文件就直接用临时文件
                if (cached.delete()) tmp.renameTo(cached)
                if (!cached.exists()) return tmp.absolutePath
            }
            return cached.absolutePath
        } catch (e: Exception) {
            lastError = "连不上云端语音服务：${e.message ?: e.javaClass.simpleName}"
            return null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Prefers message, then code. If both are blank or the body is not JSON, it uses the first 120
     * characters of the raw body.
     */
    private fun parseError(response: String): String =
        try {
            val o = JSONObject(response)
            o.optString("message").ifBlank { o.optString("code") }.ifBlank { response.take(120) }
        } catch (_: Exception) {
            response.take(120)
        }

    /** False when the file does not play; it is then deleted, so the line is synthesized anew. */
    private fun playFile(path: String): Boolean {
        synchronized(this) {
            player?.let { releasePlayer(it) }
            player = null
            val mp = MediaPlayer()
            try {
                mp.setDataSource(path)
                mp.prepare()
                mp.start()
            } catch (e: Exception) {
                releasePlayer(mp)
                File(path).delete()
                lastError = "云端音频无法播放：${e.message ?: e.javaClass.simpleName}"
                return false
            }
            player = mp
            return true
        }
    }

    /**
     * Separate try blocks let release still run when isPlaying or stop throws on a player in a bad
     * state.
     */
    private fun releasePlayer(mp: MediaPlayer) {
        try {
            if (mp.isPlaying) mp.stop()
        } catch (_: Exception) {
        }
        try {
            mp.release()
        } catch (_: Exception) {
        }
    }

    private fun extractAudioUrl(payload: JSONObject): String {
        val output = payload.optJSONObject("output") ?: return ""
        val candidates = mutableListOf<String>()
        output.optJSONObject("audio")?.optString("url")?.let { candidates.add(it) }
        output.optString("audio_url").let { candidates.add(it) }
        output.optString("url").let { candidates.add(it) }
        (output.opt("audio") as? String)?.let { candidates.add(it) }
        return candidates.firstOrNull { it.isNotBlank() && it.startsWith("http") }
            ?.let { if (it.startsWith("http://")) "https://" + it.substring(7) else it }
            ?: ""
    }

    private fun md5(value: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
        val hex = StringBuilder()
        // The mask avoids sign extension of negative bytes, so each byte gives exactly two
        // lowercase hex digits and the key is 32 characters.
        for (b in bytes) hex.append("%02x".format(Locale.US, b.toInt() and 0xff))
        return hex.toString()
    }

    private fun UUID.hex(): String = toString().replace("-", "")

    /**
     * Once the scope is cancelled, later cloud speak calls launch coroutines that never run. With
     * systemReady false, the system path only reports that speech is unavailable.
     */
    fun shutdown() {
        synchronized(this) {
            player?.let { releasePlayer(it) }
            player = null
        }
        tts?.shutdown()
        tts = null
        systemReady = false
        scope.cancel()
    }

    companion object {
        /** The system property tts.api.url points it at another speech service. */
        val API_URL: String
            get() = System.getProperty("tts.api.url")
                ?: "https://dashscope.aliyuncs.com/api/v1/services/audio/tts/SpeechSynthesizer"
        /**
         * Sent as the model field of every synthesis request.
         */
        const val MODEL = "cosyvoice-v2"

        /** 可选的云端音色 */
        val CLOUD_VOICES: List<Voice> = listOf(
            Voice("longxiaochun_v2", "龙小淳", "女 · 温柔亲切"),
            Voice("longxiaoxia_v2", "龙小夏", "女 · 知性成熟"),
            Voice("longwan_v2", "龙婉", "女 · 甜美女声"),
            Voice("longanran", "龙安燃", "女 · 活泼有劲（带货）"),
            Voice("loongstella_v2", "Stella", "女 · 飒爽利落"),
            Voice("longcheng_v2", "龙橙", "男 · 阳光青年"),
            Voice("longshu_v2", "龙书", "男 · 沉稳播音"),
            Voice("longlaotie_v2", "龙老铁", "男 · 东北直爽"),
            Voice("longanchong", "龙安冲", "男 · 激情推销（带货）"),
            Voice("longjiayi_v2", "龙嘉怡", "女 · 粤语知性"),
            Voice("longtao_v2", "龙桃", "女 · 粤语活泼")
        )

        /**
         * Linear search over CLOUD_VOICES; returns null for an id that is not listed.
         */
        fun voiceById(id: String): Voice? = CLOUD_VOICES.firstOrNull { it.id == id }
    }
}
