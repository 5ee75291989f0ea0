/*
 * Answers Parse REST cloud-function calls from an HTTP server in the test JVM. Every outcome,
 * failures included, is returned inside a 200 result.
 */
package com.parse.standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Parse stand-in: a small HTTP server in place of the maker's Parse cloud code, which can't be had.
 * It answers Parse's REST call POST <server>functions/<name> for the three cloud functions the app
 * calls, with {"result": {...}} in the shape ParseQueryManager reads: success true (sendCommand also
 * with a new objectId), or success false with error {code, message}. It keeps the sessions it was
 * told about, with their device, and the logged messages with their fields, and refuses a missing
 * parameter, a second newSession for an open session, and closeSession or sendCommand for a session
 * that is not open. A request without the application id it was started with gets 403.
 *
 * Tests start it in-process with start(); by hand (after mvn test-compile):
 * mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.parse.standin.ParseStandIn
 *     -Dexec.args="http://127.0.0.1:1337/parse/ YOUR_PARSE_APP_ID"
 */
object ParseStandIn {
    const val MISSING_PARAMETER = 142
    const val SESSION_OPEN = 137
    const val SESSION_NOT_OPEN = 101

    /**
     * Robolectric loads this class once per sandbox, so the one server of the JVM and what it keeps
     * live in JDK types under a system property, where every sandbox finds the same ones.
     */
    @Suppress("UNCHECKED_CAST")
    private val state: MutableMap<Any, Any>
        get() = System.getProperties().computeIfAbsent("parse.standin") { HashMap<Any, Any>() } as MutableMap<Any, Any>

    /** sessionId to its fields: device and open. */
    @Suppress("UNCHECKED_CAST")
    val sessions: MutableMap<String, Map<String, Any>>
        get() = synchronized(state) { state.getOrPut("sessions") { HashMap<String, Map<String, Any>>() } } as MutableMap<String, Map<String, Any>>

    /** The sendCommand parameters, each with its objectId. */
    @Suppress("UNCHECKED_CAST")
    val messages: MutableList<Map<String, Any>>
        get() = synchronized(state) { state.getOrPut("messages") { CopyOnWriteArrayList<Map<String, Any>>() } } as MutableList<Map<String, Any>>

    /** Starts the server at [server] (e.g. http://127.0.0.1:1337/parse/) unless it already runs. */
    fun start(server: String, appId: String) = synchronized(state) {
        if (state.containsKey("server")) return
        val url = URI(server)
        val http = HttpServer.create(InetSocketAddress(url.host, url.port), 0)
        http.createContext(url.path.trimEnd('/') + "/functions/") { handle(it, appId) }
        http.start()
        state["server"] = http
    }

    private fun handle(it: HttpExchange, appId: String) = try {
        val answer = if (it.requestHeaders.getFirst("X-Parse-Application-Id") != appId) {
            403 to mapOf("error" to "unauthorized")
        } else {
            @Suppress("UNCHECKED_CAST")
            val parameters = Gson().fromJson(InputStreamReader(it.requestBody), Map::class.java) as Map<String, Any>?
            200 to mapOf("result" to call(it.requestURI.path.substringAfterLast('/'), parameters.orEmpty()))
        }
        val bytes = Gson().toJson(answer.second).toByteArray()
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(answer.first, bytes.size.toLong())
        it.responseBody.write(bytes)
    } finally {
        it.close()
    }

    private fun call(function: String, parameters: Map<String, Any>): Map<String, Any> = synchronized(state) {
        val required = when (function) {
            "newSession" -> listOf("sessionId", "device")
            "sendCommand" -> listOf("sessionId", "command")
            else -> listOf("sessionId")
        }
        required.firstOrNull { parameters[it] !is String }?.let { return fail(MISSING_PARAMETER, "missing parameter $it") }
        val sessionId = parameters["sessionId"] as String
        val isOpen = sessions[sessionId]?.get("open") == true
        when (function) {
            "newSession" -> {
                if (isOpen) return fail(SESSION_OPEN, "session $sessionId is already open")
                sessions[sessionId] = mapOf("device" to parameters["device"]!!, "open" to true)
                mapOf("success" to true)
            }
            "closeSession" -> {
                if (!isOpen) return fail(SESSION_NOT_OPEN, "session $sessionId is not open")
                sessions[sessionId] = sessions[sessionId]!! + ("open" to false)
                mapOf("success" to true)
            }
            "sendCommand" -> {
                if (!isOpen) return fail(SESSION_NOT_OPEN, "session $sessionId is not open")
                val objectId = UUID.randomUUID().toString().replace("-", "").take(10)
                messages.add(parameters + ("objectId" to objectId))
                mapOf("success" to true, "objectId" to objectId)
            }
            else -> fail(141, "no function $function")
        }
    }

    private fun fail(code: Int, message: String) =
        mapOf("success" to false, "error" to mapOf("code" to code, "message" to message))

    @JvmStatic
    fun main(args: Array<String>) = start(args[0], args[1])
}
