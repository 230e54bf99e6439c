/*
 * Drives MainActivity under Robolectric by finding its code-built views through their visible text
 * and clicking them. Robolectric only records service starts and stops, so startBridge and the
 * stop test create and destroy BridgeService by hand from the recorded intents. After each toggle
 * they advance the main looper 300 ms so the activity's delayed refresh runs. The tests cover the
 * theme and colours, the foreground notification, stopping, and the settings shortcut.
 */
package com.elsanix.hudbridge

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is set only once a test starts the bridge; after each test a service that is still
     * running is destroyed, which frees its port for the next test.
     */
    private var bridge: ServiceController<BridgeService>? = null

    @After
    fun stopBridge() {
        if (BridgeService.isRunning) bridge?.destroy()
    }

    private fun launch(): MainActivity {
        // Launching from the package's launcher intent also checks that MainActivity is the
        // launcher entry; setup runs through onResume, so refresh has already filled the status
        // texts.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun MainActivity.view(text: String): TextView {
        val root = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Buttons are TextViews, so every child of the root layout can be cast. first throws when
        // no child has exactly this text, so calling view on its own asserts that the text is
        // shown.
        return (0 until root.childCount).map { root.getChildAt(it) as TextView }.first { it.text.toString() == text }
    }

    /** Plays the system: the service that the start control asked for is created and started. */
    private fun MainActivity.startBridge() {
        view("브릿지 켜기").performClick()
        // Takes the intent the toggle passed to startForegroundService and builds the service from
        // it.
        val intent = shadowOf(app).nextStartedService
        bridge = Robolectric.buildService(BridgeService::class.java, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun launcherOpensTheScreenInTheAppsThemeAndColours() {
        val activity = launch()
        assertEquals(R.style.Theme_HudBridge, activity.applicationInfo.theme)
        val root = activity.view("HUD Bridge").parent as ViewGroup
        // Compares against resolved colour values, so a change to the colour resources fails here.
        assertEquals(0xFF101418.toInt(), (root.background as ColorDrawable).color)
        activity.view(HudClient.hudUrl())
        assertEquals(0xFF8A96A3.toInt(), activity.view("브릿지 꺼짐").currentTextColor)
    }

    @Test
    fun startControlRunsTheBridgeInTheForeground() {
        val activity = launch()
        activity.startBridge()
        assertTrue(BridgeService.isRunning)
        // The notification given to startForeground must use the hud_bridge channel and a content
        // intent that reopens MainActivity.
        val notification = shadowOf(bridge!!.get()).lastForegroundNotification
        assertEquals("hud_bridge", notification.channelId)
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // Connecting and closing shows that the server accepts HUDs once the bridge is started
        // from the screen.
        HudClient.connect().closeBlocking()
        assertEquals(0xFF3DDC84.toInt(), activity.view("브릿지 동작 중").currentTextColor)
    }

    @Test
    fun stopControlStopsTheBridge() {
        val activity = launch()
        activity.startBridge()
        activity.view("브릿지 끄기").performClick()
        assertEquals(BridgeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Robolectric records the stop without destroying the service, so the test destroys it;
        // destroy must clear isRunning before the delayed refresh reads it.
        bridge!!.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(BridgeService.isRunning)
        activity.view("브릿지 꺼짐")
    }

    @Test
    fun accessControlOpensNotificationListenerSettings() {
        val activity = launch()
        activity.view("알림 접근 허용").performClick()
        val opened: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, opened.action)
    }
}
