package com.midafen.liveassistant.control

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * The controller's way in to [ControlAgent]: a TCP listener on [PORT]. Each line a controller
 * sends is one JSON message, and the agent's reply goes back as one line. Connections are served
 * one after another.
 */
class ControlServer(private val agent: ControlAgent) {

    private var server: ServerSocket? = null

    fun start() {
        val socket = try {
            ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(PORT)) }
        } catch (e: IOException) {
            Log.w("ControlServer", "port $PORT not available: ${e.message}")
            return
        }
        server = socket
        Thread({
            while (!socket.isClosed) {
                try {
                    socket.accept().use { client ->
                        val out = client.getOutputStream().bufferedWriter(Charsets.UTF_8)
                        client.getInputStream().bufferedReader(Charsets.UTF_8).forEachLine { line ->
                            out.write(agent.handleMessage(line))
                            out.newLine()
                            out.flush()
                        }
                    }
                } catch (_: IOException) {
                }
            }
        }, "control-server").apply { isDaemon = true }.start()
    }

    fun close() {
        server?.close()
    }

    companion object {
        const val PORT = 9527
    }
}
