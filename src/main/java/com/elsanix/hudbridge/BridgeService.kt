/*
 * Keeps a foreground notification up while relaying parsed navigation updates from BridgeBus to a
 * loopback WebSocket server. onCreate registers the bus listener before any server exists, so
 * updates pushed before the first start command reach nothing. onStartCommand promotes the service
 * to the foreground and creates the server once. onDestroy unregisters from the bus and stops the
 * server.
 */
package com.elsanix.hudbridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.UUID

/**
 * 알림 리스너가 잡아낸 내비 이벤트를 BridgeBus로 받아 WebSocket으로 쏘는 포그라운드 서비스.
 */
class BridgeService : Service() {

    private var server: LocalWebSocketServer? = null
    private val listenerId = "websocket"

    override fun onCreate() {
        super.onCreate()
        createChannel()

        // The lambda reads server each time an update arrives, so it picks up the instance
        // assigned later in onStartCommand.
        BridgeBus.addListener(listenerId) { update ->
            server?.broadcastToAll(update.toJson())
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startAsForeground()
        // Repeated start commands reuse the existing server, so only one socket is bound per
        // service instance.
        if (server == null) {
            // The failure callback stops the whole service, and its onDestroy then clears server
            // and isRunning.
            val ws = LocalWebSocketServer(PORT, token(this)) { stopSelf() }
            runCatching { ws.start() }
            server = ws
        }
        isRunning = true
        return START_STICKY
    }

    override fun onDestroy() {
        BridgeBus.removeListener(listenerId)
        runCatching { server?.stop() }
        server = null
        isRunning = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startAsForeground() {
        val notif = buildNotification()
        // On API 34 and newer the data-sync foreground type is passed explicitly; older versions
        // use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(
                this,
                NOTI_ID,
                notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTI_ID, notif)
        }
    }

    private fun buildNotification(): Notification {
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("HUD 브릿지 동작 중")
            .setContentText("내비 알림을 127.0.0.1:$PORT 로 전달합니다")
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setContentIntent(openApp)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL_ID,
            "HUD 브릿지",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "내비 알림을 웹 HUD로 전달하는 동안 표시됩니다."
        }
        nm.createNotificationChannel(ch)
    }

    companion object {
        const val PORT = 8765
        private const val CHANNEL_ID = "hud_bridge"
        private const val NOTI_ID = 8765

        /**
         * Volatile so that other threads see the flag's latest value.
         */
        @Volatile
        var isRunning = false
            private set

        /** HUD 주소에 붙는 토큰. 한 번 만들어 두고 계속 씁니다. */
        fun token(context: Context): String {
            val prefs = context.getSharedPreferences(CHANNEL_ID, Context.MODE_PRIVATE)
            return prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
        }
    }
}
