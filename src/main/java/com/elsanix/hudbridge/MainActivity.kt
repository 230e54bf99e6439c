/*
 * Builds the bridge's control screen in code and shows whether BridgeService is running. onCreate
 * puts labels and buttons in a vertical layout and keeps the status label and the toggle button in
 * fields, so refresh can rewrite them later. onResume calls refresh, and so does a delayed post
 * after each toggle; refresh reads the static BridgeService.isRunning flag. The toggle starts or
 * stops the service, and another button opens the system notification-listener settings.
 */
package com.elsanix.hudbridge

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 브릿지 상태를 보여주고 켜고 끄는 첫 화면. R 에 레이아웃이 없어 뷰를 코드로 만듭니다.
 */
class MainActivity : Activity() {

    /**
     * Both are assigned in onCreate, which always runs before onResume, so refresh never reads
     * them uninitialized.
     */
    private lateinit var status: TextView
    private lateinit var toggle: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The texts start empty; refresh in onResume fills them, so the first state shown comes
        // from isRunning.
        status = label("", 20f)
        toggle = button("") { toggleBridge() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            setBackgroundColor(getColor(R.color.bg))
            addView(label(getString(R.string.app_name), 26f))
            addView(status)
            addView(toggle)
            addView(button("알림 접근 허용") {
                startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            })
            addView(label("HUD 주소", 14f).apply { setTextColor(getColor(R.color.muted)) })
            // Shows the HUD address with the token as a query parameter, and is selectable so it
            // can be copied into a browser.
            addView(label(getString(R.string.hud_url) + "/?token=" + BridgeService.token(this@MainActivity), 18f)
                .apply { setTextIsSelectable(true) })
        })
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun toggleBridge() {
        val intent = Intent(this, BridgeService::class.java)
        if (BridgeService.isRunning) {
            stopService(intent)
        } else {
            // 포그라운드 알림이 보이도록 Android 13 이상에서는 알림 권한을 먼저 묻습니다.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                // The request is asynchronous, and the service start below does not wait for the
                // user's answer.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
            }
            startForegroundService(intent)
        }
        // 서비스는 조금 뒤에 켜지고 꺼지므로 그 뒤에 상태를 다시 읽습니다.
        status.postDelayed({ refresh() }, 300)
    }

    private fun refresh() {
        val running = BridgeService.isRunning
        status.text = if (running) "브릿지 동작 중" else "브릿지 꺼짐"
        status.setTextColor(getColor(if (running) R.color.green else R.color.muted))
        status.setBackgroundColor(getColor(if (running) R.color.green_dim else R.color.panel))
        toggle.text = if (running) "브릿지 끄기" else "브릿지 켜기"
    }

    /**
     * Each label gets the same text colour and 16 px padding; size is in scaled pixels.
     */
    private fun label(text: String, size: Float) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(getColor(R.color.text))
        setPadding(16, 16, 16, 16)
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        setTextColor(getColor(R.color.text))
        setBackgroundColor(getColor(R.color.panel))
        setOnClickListener { onClick() }
    }
}
