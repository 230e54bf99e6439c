package com.elsanix.hudbridge

import java.net.InetSocketAddress
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * 내비 알림을 내보내는 로컬 WebSocket 서버.
 * 127.0.0.1 에만 붙습니다 -> 외부 인터넷에서는 절대 접근 불가.
 * 브라우저에서 ws://127.0.0.1:8765 로 연결합니다.
 */
class LocalWebSocketServer(port: Int) :
    WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    @Volatile var clientCount: Int = 0
        private set

    init {
        // 재시작 시 같은 포트를 바로 다시 쓸 수 있게
        setReuseAddr(true)
        connectionLostTimeout = 30   // 30초 응답 없으면 정리
    }

    override fun onStart() {
        // 서버 가동!
        clientCount = 0
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        clientCount = connections.count { it.isOpen }
        conn.send(hello())
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        clientCount = connections.count { it.isOpen }
    }

    override fun onMessage(conn: WebSocket, message: String) {
        // ping 에만 응답합니다
        if (message.contains("\"ping\"")) {
            conn.send("{\"type\":\"pong\",\"ts\":${System.currentTimeMillis()}}")
        }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        // 오류는 조용히 무시합니다.
    }

    /** 연결된 모든 브라우저에 같은 JSON 을 한 번에 밀어넣기. */
    fun broadcastToAll(json: String) {
        for (ws in connections) {
            runCatching { if (ws.isOpen) ws.send(json) }
        }
    }

    private fun hello(): String =
        """{"type":"hello","app":"hud-bridge","version":"1.0.0","ts":${System.currentTimeMillis()}}"""
}
