package com.elsanix.hudbridge

import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/** 알림 리스너. 내비 알림을 잡아 BridgeBus로 흘려보냅니다. */
class NavNotificationListener : NotificationListenerService() {

    private var lastJson: String = ""
    private var lastAt: Long = 0L

    override fun onListenerConnected() {
        super.onListenerConnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        sbn ?: return
        val pkg = sbn.packageName ?: return
        if (!NavParser.supported(pkg)) return

        val notif = sbn.notification ?: return
        val extras = notif.extras ?: return

        val update = runCatching { NavParser.parse(pkg, extras) }.getOrNull() ?: return

        // 같은 알림이 짧은 시간에 연달아 들어오는 경우 거르기(중복 송출 방지). 생성 시각(ts)은 빼고 비교합니다.
        val json = update.copy(timestamp = 0).toJson()
        val now = SystemClock.elapsedRealtime()
        if (json == lastJson && now - lastAt < 1500) return
        lastJson = json
        lastAt = now

        BridgeBus.push(update)
    }
}
