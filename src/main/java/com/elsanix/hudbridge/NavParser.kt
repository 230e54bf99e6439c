/*
 * Turns the text of a navigation app's notification into one NavUpdate, or null. parse joins the
 * title, text, big text, sub text, summary and text lines into one string separated by " · " and
 * collapses whitespace. It then runs separate keyword and regex detectors for direction, distance,
 * ETA, speed and road over that same string. An update is returned only when a direction or a
 * distance is found. The object holds only fixed tables and precompiled patterns.
 */
package com.elsanix.hudbridge

import android.app.Notification
import android.os.Bundle

object NavParser {

    /** 지원 내비 앱 패키지명 → 앱 키 */
    val PACKAGES: Map<String, String> = mapOf(
        "com.locnall.KimGiSa" to "kakaonavi",
        "com.nhn.android.nmap" to "navermap",
        "com.google.android.apps.maps" to "googlemaps",
        "com.skt.tmap.ku" to "tmap",
    )

    /**
     * Only membership in PACKAGES is checked, so a caller can filter packages before calling
     * parse.
     */
    fun supported(pkg: String): Boolean = PACKAGES.containsKey(pkg)

    /**
     * Example: text "500m 앞 우회전" gives direction "right" and distance 500.
     */
    fun parse(pkg: String, extras: Bundle): NavUpdate? {
        val fragments = mutableListOf<String>()
        extras.getCharSequence(Notification.EXTRA_TITLE)?.let { fragments += it.toString() }
        extras.getCharSequence(Notification.EXTRA_TEXT)?.let { fragments += it.toString() }
        extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.let { fragments += it.toString() }
        extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.let { fragments += it.toString() }
        extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)?.let { fragments += it.toString() }
        // Null or blank lines are skipped here, while the single fields above are added whenever
        // they are present.
        extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.forEach { cs ->
            val s = cs?.toString()
            if (!s.isNullOrBlank()) fragments += s
        }

        val raw = fragments.joinToString(" · ").replace(WHITESPACE_RE, " ").trim()
        if (raw.isEmpty()) return null

        val direction = detectDirection(raw)
        val distance = detectDistance(raw)

        // 방향도 거리도 없으면 내비 정보가 아님
        if (direction == null && distance == null) return null
        // 직진인데 거리도 ETA도 없으면 버린다
        if (direction == "straight" && distance == null && detectEta(raw) == null) return null

        return NavUpdate(
            packageName = pkg,
            app = PACKAGES[pkg] ?: "bridge",
            direction = direction ?: "straight",
            distance = distance,
            road = detectRoad(raw),
            eta = detectEta(raw),
            speed = detectSpeed(raw),
            raw = raw,
        )
    }

    private val WHITESPACE_RE = Regex("""\s+""")

    // 구체적/긴 키워드를 먼저 매칭한다(예: "급좌"가 "좌회전"보다 먼저).
    private fun detectDirection(text: String): String? {
        // Lowercasing only affects the English keywords. The first matching branch wins, so "keep
        // left, then turn right" gives slightLeft.
        val t = text.lowercase()
        return when {
            "유턴" in t || "u-turn" in t || "uturn" in t -> "uTurnLeft"
            "급좌" in t || "sharp left" in t -> "sharpLeft"
            "급우" in t || "sharp right" in t -> "sharpRight"
            "좌측" in t || "slight left" in t || "keep left" in t -> "slightLeft"
            "우측" in t || "slight right" in t || "keep right" in t -> "slightRight"
            "좌회전" in t || "왼쪽" in t || "turn left" in t -> "left"
            "우회전" in t || "오른쪽" in t || "turn right" in t -> "right"
            "합류" in t || "진입" in t || "merge" in t || "ramp" in t || "나들목" in t -> "merge"
            "도착" in t || "arrive" in t || "destination" in t -> "arrive"
            "직진" in t || "straight" in t || "continue" in t -> "straight"
            else -> null
        }
    }

    /**
     * The lookahead rejects a unit that is followed by a Latin letter, so "5 min" is not read as 5
     * meters.
     */
    private val distanceRegex = Regex(
        """(\d+(?:[.,]\d+)?)\s*(킬로미터|키로미터|km|미터|m)(?![a-zA-Z])""",
        RegexOption.IGNORE_CASE,
    )

    private fun detectDistance(text: String): Int? {
        val m = distanceRegex.find(text) ?: return null
        // A comma is read as a decimal point, so "1,5km" becomes 1500 meters.
        val num = m.groupValues[1].replace(",", ".").toDoubleOrNull() ?: return null
        val unit = m.groupValues[2].lowercase()
        val meters = when {
            unit == "km" || unit.startsWith("킬로") || unit.startsWith("키로") -> num * 1000
            else -> num
        }
        // Values outside 0 to 2,000,000 meters give null. toInt truncates, so 1.75m becomes 1.
        return if (meters in 0.0..2_000_000.0) meters.toInt() else null
    }

    /**
     * Matches "오후 3:45" or "15:30 도착". detectEta strips "도착", giving "15:30", while the 오전/오후 form
     * keeps its prefix.
     */
    private val etaRegex = Regex("""(오전|오후)\s*\d{1,2}:\d{2}|\d{1,2}:\d{2}\s*도착""")

    private fun detectEta(text: String): String? =
        etaRegex.find(text)?.value?.replace("도착", "")?.trim()

    private val speedRegex = Regex("""(\d{2,3})\s*(?:km/h|kmh|키로|km\b)""", RegexOption.IGNORE_CASE)

    /**
     * Only values from 1 to 300 are kept, so "999km/h" gives null.
     */
    private fun detectSpeed(text: String): Int? =
        speedRegex.find(text)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 1..300 }

    /**
     * The patterns are tried in list order, so a Korean road name wins over an English "onto"
     * phrase even when the phrase comes earlier in the text.
     */
    private val roadRegexes = listOf(
        Regex("""[가-힣A-Za-z0-9]{1,12}(?:고속도로|대로|로|길)(?![가-힣])"""),
        Regex("""(?:IC|JC|TG|톨게이트)\s?[가-힣A-Za-z0-9]{0,8}"""),
        Regex("""(?:onto|toward)\s+([A-Za-z0-9 .'-]{2,40})""", RegexOption.IGNORE_CASE),
    )

    // 단어 전체가 이 집합에 해당하면 도로 이름이 아니다(오탐 방지).
    private val roadNoise = setOf("좌회전", "우회전", "직진", "유턴", "도착", "안내", "경로", "출발", "지도", "내비", "진행", "운행", "주행", "거리", "목적지", "현재", "다음", "남은", "회전")

    private fun detectRoad(text: String): String? {
        for (re in roadRegexes) {
            for (m in re.findAll(text)) {
                var candidate = m.groupValues[0].trim()
                // Only the third pattern contains "onto" and has a capture group. The others use
                // the whole match.
                if (re.pattern.contains("onto")) candidate = m.groupValues[1].trim()
                candidate = candidate.trim(' ', ',', '.', '·', '-')
                if (candidate.length < 2) continue
                // For example, "경로" matches the 로 suffix pattern but is skipped here, and the next
                // match is tried.
                if (candidate in roadNoise) continue
                if (candidate.all { it.isDigit() }) continue
                return candidate
            }
        }
        return null
    }
}
