package com.elsanix.hudbridge

import android.net.Uri
import java.net.InetSocketAddress
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer

/**
 * 내비 알림을 내보내는 로컬 WebSocket 서버.
 * 127.0.0.1 에만 붙습니다 -> 외부 인터넷에서는 절대 접근 불가.
 * 같은 기기의 다른 앱·웹 페이지도 이 포트에 닿으므로, 주소에 token 이 맞는 연결만 받습니다.
 * 브라우저에서 ws://127.0.0.1:8765/?token=... 로 연결합니다.
 * 서버 자체가 멈추면(포트 사용 중 등) onFailed 를 부릅니다.
 */
class LocalWebSocketServer(port: Int, private val token: String, private val onFailed: () -> Unit) :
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

    override fun onWebsocketHandshakeReceivedAsServer(
        conn: WebSocket, draft: Draft, request: ClientHandshake
    ): ServerHandshakeBuilder {
        if (Uri.parse(request.resourceDescriptor).getQueryParameter("token") != token) {
            throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "bad token")
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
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
        // 연결 하나의 오류는 조용히 무시합니다. conn 이 없으면 서버가 멈춘 것입니다.
        if (conn == null) onFailed()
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
