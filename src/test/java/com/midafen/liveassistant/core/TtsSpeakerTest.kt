package com.midafen.liveassistant.core

import com.midafen.liveassistant.AppTest
import com.midafen.liveassistant.R
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import android.widget.EditText
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** TtsSpeaker as MainActivity configures it, against the speech stand-in in stubs/. */
class TtsSpeakerTest : AppTest() {

    companion object {
        private val stubDir = File("target/tts-stub")
        private lateinit var stub: Process
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun startStub() {
            port = ServerSocket(0).use { it.localPort }
            val java = File(System.getProperty("java.home"), "bin/java").path
            stub = ProcessBuilder(java, "stubs/TtsStub.java", "$port", "sk-good", stubDir.path).redirectErrorStream(true).start()
            val ready = stub.inputStream.bufferedReader().readLine()
            check(ready?.startsWith("speech stand-in") == true) { "stand-in: $ready" }
            val trusted = KeyStore.getInstance("PKCS12")
            File(stubDir, "stub.p12").inputStream().use { trusted.load(it, "changeit".toCharArray()) }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
        }

        @AfterClass
        @JvmStatic
        fun stopStub() {
            stub.destroy()
            System.clearProperty("tts.api.url")
        }
    }

    private val sample = "来看一下，29块9洗剪吹，到店直接用。"
    private val played = mutableListOf<DataSource>()

    private fun testVoice(url: String, key: String) {
        System.setProperty("tts.api.url", url)
        ShadowMediaPlayer.setMediaInfoProvider { played.add(it); ShadowMediaPlayer.MediaInfo(1000, 0) }
        launch()
        activity.findViewById<EditText>(R.id.apiKeyEdit).setText(key)
        click(R.id.btnTestVoice)
    }

    private fun stubRequests() = stubDir.listFiles { f -> f.name.endsWith(".wav") }!!.size

    @Test
    fun cloudVoiceIsPlayedThenReplayedFromCache() {
        val before = stubRequests()
        testVoice("https://127.0.0.1:$port/api/v1/services/audio/tts/SpeechSynthesizer", "sk-good")
        idleUntil { played.size == 1 }
        val cached = File(activity.cacheDir, "cosy_tts").listFiles()!!.single()
        assertEquals(DataSource.toDataSource(cached.absolutePath), played[0])
        assertEquals("RIFF", String(cached.readBytes().copyOf(4)))
        assertEquals(before + 1, stubRequests())

        click(R.id.btnTestVoice)
        idleUntil { played.size == 2 }
        assertEquals(played[0], played[1])
        assertEquals(before + 1, stubRequests())

        click(R.id.btnStart)
        idleUntil { played.size == 3 }
        assertEquals(before + 2, stubRequests())
        assertTrue(systemSpeech().spokenTextList.isEmpty())
    }

    private fun fallsBackToSystemSpeech(status: String) {
        idleUntil { systemSpeech().lastSpokenText == sample }
        idleUntil { text(R.id.statusText).startsWith("语音提示：") }
        assertTrue(text(R.id.statusText), text(R.id.statusText).startsWith(status))
        assertTrue(played.isEmpty())
    }

    @Test
    fun refusedKeyIsReportedAndSystemSpeaks() {
        testVoice("https://127.0.0.1:$port/api", "sk-bad")
        fallsBackToSystemSpeech("语音提示：云端合成失败 401：Invalid API-key provided.")
    }

    @Test
    fun unreachableServiceIsReportedAndSystemSpeaks() {
        val closed = ServerSocket(0).use { it.localPort }
        testVoice("https://127.0.0.1:$closed/api", "sk-good")
        fallsBackToSystemSpeech("语音提示：连不上云端语音服务：")
    }

    @Test
    fun answerWithoutAudioAddressIsReportedAndSystemSpeaks() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = """{"output":{"task_status":"SUCCEEDED"}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            testVoice("http://127.0.0.1:${server.address.port}/api", "sk-good")
            fallsBackToSystemSpeech("语音提示：云端没返回音频地址")
        } finally {
            server.stop(0)
        }
    }
}
