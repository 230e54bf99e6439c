package com.elsanix.hudbridge

/**
 * 알림 리스너와 WebSocket 서버를 잇는 가벼운 내부 버스.
 * 어느 쪽이 먼저 살아 있든 상관없이 파스된 NavUpdate를 흘려보냅니다.
 */
object BridgeBus {

    private val listeners = LinkedHashMap<String, (NavUpdate) -> Unit>()

    @Synchronized
    fun addListener(id: String, listener: (NavUpdate) -> Unit) {
        listeners[id] = listener
    }

    @Synchronized
    fun removeListener(id: String) {
        listeners.remove(id)
    }

    fun push(update: NavUpdate) {
        // 콜백 도중 리스너가 바뀌어도 안전하도록 스냅샷을 돕니다.
        val snapshot = synchronized(this) { listeners.values.toList() }
        for (l in snapshot) runCatching { l(update) }
    }
}
