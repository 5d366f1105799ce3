/*
 * Tests the control protocol in two ways. The first goes over a real socket to the listener the
 * launched app opens on ControlServer.PORT. The second calls a ControlAgent directly; its command
 * callback records each handed-on type in commands. Commands are answered with ACK carrying for
 * and deviceId, HELLO with HELLO_ACK, and bad input with ERROR carrying a code.
 */
package com.midafen.liveassistant.control

import com.midafen.liveassistant.AppTest
import com.midafen.liveassistant.R
import java.net.Socket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper.shadowMainLooper

class ControlTest : AppTest() {

    @Test
    fun controllerOnThePortStartsAndStopsTheShow() {
        launch()
        Socket("127.0.0.1", ControlServer.PORT).use { socket ->
            val input = socket.getInputStream().bufferedReader()
            val output = socket.getOutputStream().bufferedWriter()
            // Writes one line and reads one reply line, matching the server's line-in, line-out
            // loop. Idling after the reply lets main-thread work run before the view checks.
            fun send(line: String): JSONObject {
                output.write(line + "\n")
                output.flush()
                return JSONObject(input.readLine()).also { shadowMainLooper().idle() }
            }
            assertEquals("PHONE", send("""{"type":"HELLO"}""").getString("role"))
            assertEquals("ACK", send("""{"type":"START_LIVE"}""").getString("type"))
            assertEquals("直播中", text(R.id.statusBadge))
            assertEquals(text(R.id.currentCueText), systemSpeech().lastSpokenText)
            assertEquals("ACK", send("""{"type":"STOP_LIVE"}""").getString("type"))
            assertEquals("配置中", text(R.id.statusBadge))
            // An error reply leaves the connection open, so later lines on the same socket are
            // still answered.
            assertEquals("invalid_json", send("not json").getString("code"))
        }
    }

    private val commands = mutableListOf<String>()
    /**
     * JUnit makes a new instance for each test method, so commands starts empty in every test.
     */
    private val agent = ControlAgent("dev-1") { type, _ -> commands.add(type) }

    @Test
    fun commandsAreAckedAndHandedOn() {
        for (type in listOf("START_LIVE", "STOP_LIVE", "SET_SCENE", "PING")) {
            val reply = JSONObject(agent.handleMessage("""{"type":"$type"}"""))
            assertEquals("ACK", reply.getString("type"))
            assertEquals(type, reply.getString("for"))
            assertEquals("dev-1", reply.getString("deviceId"))
        }
        // PING is handed on like the other commands, and all of them arrive in the order sent.
        assertEquals(listOf("START_LIVE", "STOP_LIVE", "SET_SCENE", "PING"), commands)
    }

    @Test
    fun badMessagesGetErrorsAndAreNotHandedOn() {
        assertEquals("""{"type":"ERROR","code":"invalid_json"}""", agent.handleMessage("{type"))
        assertEquals("""{"type":"ERROR","code":"unsupported_type"}""", agent.handleMessage("""{"type":"REBOOT"}"""))
        // A message without a type counts as unsupported, not as invalid JSON. The exact expected
        // strings also fix the key order and spacing.
        assertEquals("""{"type":"ERROR","code":"unsupported_type"}""", agent.handleMessage("{}"))
        assertTrue(commands.isEmpty())
    }

    @Test
    fun helloAndStatusCarryTheirFields() {
        val hello = JSONObject(agent.handleMessage("""{"type":"HELLO"}"""))
        assertEquals("HELLO_ACK", hello.getString("type"))
        assertEquals("dev-1", hello.getString("deviceId"))
        assertEquals("v1", hello.getString("protocol"))
        assertEquals("render", hello.getJSONArray("capabilities").getString(0))
        assertTrue(commands.isEmpty())

        val status = JSONObject(agent.status("LIVE", mapOf("cue" to "29块9")))
        assertEquals("STATUS", status.getString("type"))
        assertEquals("LIVE", status.getString("state"))
        // The timestamp is the current wall-clock time in milliseconds, allowed 5 s of slack.
        assertTrue(System.currentTimeMillis() - status.getLong("timestamp") < 5000)
        assertEquals("29块9", status.getJSONObject("data").getString("cue"))
    }
}
