package com.midafen.liveassistant.core

import com.midafen.liveassistant.AppTest
import com.midafen.liveassistant.R
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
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
import org.robolectric.util.ReflectionHelpers

/** TtsSpeaker as MainActivity configures it, against the speech stand-in in stubs/. */
class TtsSpeakerTest : AppTest() {

    companion object {
        private val stubDir = File("target/tts-stub")
        private lateinit var stub: Process
        private var port = 0
        private val stubKeys = KeyStore.getInstance("PKCS12")

        @BeforeClass
        @JvmStatic
        fun startStub() {
            port = ServerSocket(0).use { it.localPort }
            val java = File(System.getProperty("java.home"), "bin/java").path
            stub = ProcessBuilder(java, "stubs/TtsStub.java", "$port", "sk-good", stubDir.path).redirectErrorStream(true).start()
            val ready = stub.inputStream.bufferedReader().readLine()
            check(ready?.startsWith("speech stand-in") == true) { "stand-in: $ready" }
            File(stubDir, "stub.p12").inputStream().use { stubKeys.load(it, "changeit".toCharArray()) }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(stubKeys) }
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
        // The device plays WAV files; anything else fails in MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val file = File(ReflectionHelpers.getField<String>(source, "dataSource"))
            // Returning null for a file that does not start with RIFF is what makes playback fail;
            // only playable sources are recorded.
            ShadowMediaPlayer.MediaInfo(1000, 0).takeIf { String(file.readBytes().copyOf(4)) == "RIFF" }?.also { played.add(source) }
        }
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
        // Exactly one cached file must exist, and it must be the file that was played.
        val cached = File(activity.cacheDir, "cosy_tts").listFiles()!!.single()
        assertEquals(DataSource.toDataSource(cached.absolutePath), played[0])
        assertEquals("RIFF", String(cached.readBytes().copyOf(4)))
        assertEquals(before + 1, stubRequests())

        // Playing the same sample again plays the same cached file and sends no new request.
        click(R.id.btnTestVoice)
        idleUntil { played.size == 2 }
        assertEquals(played[0], played[1])
        assertEquals(before + 1, stubRequests())

        // Going live costs one new request, goes through the cloud path and leaves system speech
        // unused.
        click(R.id.btnStart)
        idleUntil { played.size == 3 }
        assertEquals(before + 2, stubRequests())
        assertTrue(systemSpeech().spokenTextList.isEmpty())
    }

    private fun fallsBackToSystemSpeech(status: String) {
        // Waits for both the fallback speech and the status prefix before checking the exact
        // status and that nothing was played.
        idleUntil { systemSpeech().lastSpokenText == sample }
        idleUntil { text(R.id.statusText).startsWith("语音提示：") }
        assertTrue(text(R.id.statusText), text(R.id.statusText).startsWith(status))
        assertTrue(played.isEmpty())
    }

    @Test
    fun refusedKeyIsReportedAndSystemSpeaks() {
        testVoice("https://127.0.0.1:$port/api", "sk-bad")
        // The status must carry the server's HTTP code and its message.
        fallsBackToSystemSpeech("语音提示：云端合成失败 401：Invalid API-key provided.")
    }

    @Test
    fun unreachableServiceIsReportedAndSystemSpeaks() {
        // Binding and then closing leaves a port with nothing listening on it.
        val closed = ServerSocket(0).use { it.localPort }
        testVoice("https://127.0.0.1:$closed/api", "sk-good")
        fallsBackToSystemSpeech("语音提示：连不上云端语音服务：")
    }

    /** Runs [test] with the port of [server], which answers each request with [body] of its path. */
    private fun serving(server: HttpServer, body: (String) -> ByteArray, test: (Int) -> Unit) {
        server.createContext("/") { exchange ->
            val bytes = body(exchange.requestURI.path)
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            test(server.address.port)
        } finally {
            server.stop(0)
        }
    }

    /**
     * An answer that reports success but has no audio URL in its output must be reported.
     */
    @Test
    fun answerWithoutAudioAddressIsReportedAndSystemSpeaks() =
        serving(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0), { """{"output":{"task_status":"SUCCEEDED"}}""".toByteArray() }) { port ->
            testVoice("http://127.0.0.1:$port/api", "sk-good")
            fallsBackToSystemSpeech("语音提示：云端没返回音频地址")
        }

    @Test
    fun downloadThatDoesNotPlayIsDroppedAndSystemSpeaks() {
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(stubKeys, "changeit".toCharArray()) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        // The API path answers with an audio URL on this same server. That URL returns HTML, which
        // fails the RIFF check, so playback fails.
        serving(server, { path ->
            if (path == "/page.wav") "<html>busy</html>".repeat(200).toByteArray()
            else """{"output":{"audio":{"url":"https://127.0.0.1:${server.address.port}/page.wav"}}}""".toByteArray()
        }) { port ->
            testVoice("https://127.0.0.1:$port/api", "sk-good")
            fallsBackToSystemSpeech("语音提示：云端音频无法播放：")
            // The download that would not play must not be left in the cache.
            assertTrue(File(activity.cacheDir, "cosy_tts").listFiles()!!.isEmpty())
        }
    }
}
