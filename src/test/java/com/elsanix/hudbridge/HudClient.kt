package com.elsanix.hudbridge

import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** A browser HUD's side of the socket: keeps every message it gets, in order. */
class HudClient(url: String = hudUrl()) : WebSocketClient(URI(url)) {
    private val messages = LinkedBlockingQueue<String>()

    override fun onOpen(handshake: ServerHandshake) {}
    override fun onMessage(message: String) { messages.add(message) }
    override fun onClose(code: Int, reason: String?, remote: Boolean) {}
    override fun onError(ex: Exception) {}

    fun next(): JSONObject = JSONObject(messages.poll(5, TimeUnit.SECONDS) ?: error("no message"))

    companion object {
        /** The address that the app shows, with its token. */
        fun hudUrl() = "ws://127.0.0.1:8765/?token=" + BridgeService.token(RuntimeEnvironment.getApplication())

        /** The server binds on its own thread, so the first tries may be refused. */
        fun connect(): HudClient {
            repeat(50) {
                val client = HudClient()
                if (client.connectBlocking(1, TimeUnit.SECONDS)) return client
                Thread.sleep(100)
            }
            error("no server on 127.0.0.1:8765")
        }
    }
}
