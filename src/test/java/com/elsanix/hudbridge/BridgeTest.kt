package com.elsanix.hudbridge

import android.app.Notification
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own freshly created and
     * started service.
     */
    private val bridge = Robolectric.buildService(BridgeService::class.java).create().startCommand(0, 1)

    @After
    fun stopBridge() {
        // The first test destroys the service itself, so only a service that is still running is
        // destroyed here.
        if (BridgeService.isRunning) bridge.destroy()
    }

    @Test
    fun hudGetsHelloAndPongAndThePortIsFreedOnStop() {
        val hud = HudClient.connect()
        assertEquals("hello", hud.next().getString("type"))
        hud.send("""{"type":"ping"}""")
        assertEquals("pong", hud.next().getString("type"))
        // A URL with a missing token or with a different token must fail to complete the handshake
        // within one second.
        for (url in listOf("ws://127.0.0.1:8765", "ws://127.0.0.1:8765/?token=other")) {
            assertFalse(url, HudClient(url).connectBlocking(1, TimeUnit.SECONDS))
        }
        bridge.destroy()
        // This bind succeeds only if destroy closed the server socket; reuseAddress keeps a
        // recently closed connection from failing the bind.
        ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress("127.0.0.1", BridgeService.PORT)) }
    }

    @Test
    fun supportedTurnNotificationsReachEveryHudOnceWithin1500ms() {
        val huds = listOf(HudClient.connect(), HudClient.connect())
        huds.forEach { it.next() } // hello
        // The listener is built directly, and its callback is called by hand as the system would
        // after a post.
        val listener = Robolectric.buildService(NavNotificationListener::class.java).create().get()
        fun post(pkg: String, title: String, text: String) {
            val n = Notification.Builder(RuntimeEnvironment.getApplication(), "nav")
                .setContentTitle(title).setContentText(text).build()
            listener.onNotificationPosted(
                StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0L)
            )
        }

        // The tmap package maps to app "tmap", and raw is the title and the text joined with " ·
        // ".
        post("com.skt.tmap.ku", "500m 앞 우회전", "테헤란로 · 15:30 도착")
        for (hud in huds) {
            val nav = hud.next()
            assertEquals("nav", nav.getString("type"))
            assertEquals("tmap", nav.getString("app"))
            assertEquals("right", nav.getString("direction"))
            assertEquals(500, nav.getInt("distance"))
            assertEquals("테헤란로", nav.getString("road"))
            assertEquals("15:30", nav.getString("eta"))
            assertEquals("500m 앞 우회전 · 테헤란로 · 15:30 도착", nav.getString("raw"))
        }
        // None of these three may reach a HUD: an unsupported package, text with no turn or
        // distance, and a repeat of the last update inside the window.
        post("com.example.other", "500m 앞 좌회전", "")
        post("com.skt.tmap.ku", "경로를 다시 찾는 중", "")
        post("com.skt.tmap.ku", "500m 앞 우회전", "테헤란로 · 15:30 도착")
        // Advancing the looper clock by 1500 ms lets the identical update through again, so the
        // next two messages are right, then left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        post("com.skt.tmap.ku", "500m 앞 우회전", "테헤란로 · 15:30 도착")
        post("com.google.android.apps.maps", "200 m", "Turn left onto Main St")
        val hud = huds[0]
        assertEquals(listOf("right", "left"), listOf(hud.next(), hud.next()).map { it.getString("direction") })
    }
}
