/*
 * Decodes a raw JSON message, dispatches on its type field and returns the reply as a JSON string.
 * Command types are passed to onCommand before the ACK is built, so the callback runs
 * synchronously on the caller's thread and any exception it throws escapes handleMessage. status
 * builds an outbound STATUS message with the current timestamp, independent of incoming traffic.
 */
package com.midafen.liveassistant.control

import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone-side message protocol handler. It only decodes a raw message and
 * returns a JSON reply to send back.
 *
 * HELLO → HELLO_ACK, START_LIVE/STOP_LIVE/SET_SCENE/PING → ACK. Unknown types → error.
 */
class ControlAgent(
    private val deviceId: String,
    private val onCommand: (type: String, msg: JSONObject) -> Unit,
) {
    fun handleMessage(raw: String): String {
        val msg = try {
            JSONObject(raw)
        } catch (e: Exception) {
            // Any parse failure, including a JSON array instead of an object, becomes an
            // invalid_json ERROR rather than an exception.
            return error("invalid_json")
        }

        // A missing type reads as "" and falls through to unsupported_type; HELLO is answered
        // without calling onCommand.
        return when (msg.optString("type", "")) {
            "HELLO" -> hello()
            "START_LIVE", "STOP_LIVE", "SET_SCENE", "PING" -> {
                onCommand(msg.optString("type"), msg)
                ack(msg.optString("type"))
            }
            else -> error("unsupported_type")
        }
    }

    fun status(state: String, extra: Map<String, Any?> = emptyMap()): String {
        val o = JSONObject()
        o.put("type", "STATUS")
        o.put("deviceId", deviceId)
        o.put("state", state)
        o.put("timestamp", System.currentTimeMillis())
        val data = JSONObject()
        extra.forEach { (k, v) -> data.put(k, v) }
        o.put("data", data)
        return o.toString()
    }

    private fun hello(): String {
        val o = JSONObject()
        o.put("type", "HELLO_ACK")
        o.put("deviceId", deviceId)
        o.put("role", "PHONE")
        o.put("protocol", "v1")
        o.put("capabilities", JSONArray(listOf("render", "tts", "gesture", "status")))
        return o.toString()
    }

    private fun ack(type: String): String {
        val o = JSONObject()
        o.put("type", "ACK")
        o.put("for", type)
        o.put("deviceId", deviceId)
        return o.toString()
    }

    private fun error(code: String): String {
        val o = JSONObject()
        o.put("type", "ERROR")
        o.put("code", code)
        return o.toString()
    }
}
