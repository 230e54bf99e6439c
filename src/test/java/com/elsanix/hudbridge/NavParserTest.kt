/*
 * Checks NavParser.parse on notification extras and NavUpdate.toJson, mostly through a helper that
 * puts one text into EXTRA_TEXT for the package that maps to "kakaonavi". The cases pin how the
 * title and text lines are joined and which direction keyword wins. They also pin when a
 * notification yields no update at all, and how distance, ETA, speed and road are extracted or
 * left null.
 */
package com.elsanix.hudbridge

import android.app.Notification
import android.os.Bundle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavParserTest {
    private fun parse(text: String) =
        NavParser.parse("com.locnall.KimGiSa", Bundle().apply { putCharSequence(Notification.EXTRA_TEXT, text) })

    @Test
    fun parsesTheJoinedNotificationText() {
        val extras = Bundle().apply {
            // The doubled space is collapsed, empty and null lines are dropped, and the remaining
            // line is trimmed before the parts are joined with " · ".
            putCharSequence(Notification.EXTRA_TITLE, "500m  앞")
            putCharSequenceArray(Notification.EXTRA_TEXT_LINES, arrayOf("", " 우회전 ", null))
        }
        val update = NavParser.parse("com.locnall.KimGiSa", extras)!!
        assertEquals("kakaonavi", update.app)
        assertEquals("right", update.direction)
        assertEquals(500, update.distance)
        assertEquals("500m 앞 · 우회전", update.raw)
    }

    @Test
    fun directionKeywordsMatchMostSpecificFirst() {
        assertEquals("uTurnLeft", parse("300m 앞 유턴")!!.direction)
        assertEquals("sharpLeft", parse("300m 앞 급좌회전")!!.direction)
        assertEquals("sharpRight", parse("Sharp right in 300 m")!!.direction)
        // "Keep left" is matched before "turn right", which gives slightLeft even though the
        // sentence ends in a right turn.
        assertEquals("slightLeft", parse("Keep left, then turn right")!!.direction)
        assertEquals("slightRight", parse("300m 앞 우측 방향")!!.direction)
        assertEquals("left", parse("300m 앞 왼쪽")!!.direction)
        assertEquals("merge", parse("300m 앞 고속도로 진입")!!.direction)
        assertEquals("arrive", parse("목적지 도착")!!.direction)
        // A distance with no direction keyword defaults to straight.
        assertEquals("straight", parse("1.2km")!!.direction)
    }

    @Test
    fun textWithoutDirectionOrDistanceAndBareStraightAreDropped() {
        assertNull(parse("경로를 다시 찾는 중"))
        // A bare 직진 yields null, yet the same word followed by an ETA part is kept.
        assertNull(parse("직진"))
        assertEquals("오후 3:45", parse("직진 · 오후 3:45")!!.eta)
    }

    @Test
    fun distanceUnitsCommaAndBounds() {
        // A comma counts as a decimal point, so 1,5 km becomes 1500 m; 1.75 m gives 1, not 2.
        assertEquals(1500, parse("1,5km 앞 좌회전")!!.distance)
        assertEquals(2000, parse("2 킬로미터 앞 좌회전")!!.distance)
        assertEquals(1, parse("1.75m 앞 좌회전")!!.distance)
        assertNull(parse("5 min 후 좌회전")!!.distance)
        // "min" and "kmh" are not distance units, and 2001 km is out of range, so distance is null
        // while the update itself survives.
        assertNull(parse("12kmh 좌회전")!!.distance)
        assertNull(parse("2001km 좌회전")!!.distance)
    }

    @Test
    fun etaAndSpeed() {
        assertEquals("15:30", parse("300m 앞 좌회전 · 15:30 도착")!!.eta)
        assertEquals("오전 9:05", parse("300m 앞 좌회전 · 오전 9:05")!!.eta)
        assertEquals(120, parse("300m 앞 좌회전 · 120km/h")!!.speed)
        // 999 km/h is out of range, so speed is null.
        assertNull(parse("300m 앞 좌회전 · 999km/h")!!.speed)
    }

    @Test
    fun roadPatternsInOrderSkippingNoise() {
        // A plain road segment wins over an "onto" phrase; in the cases below 방면 is stripped and a
        // 경로 안내 segment is skipped.
        assertEquals("강남대로", parse("Turn right onto Main St · 강남대로")!!.road)
        assertEquals("Main St", parse("Turn right onto Main St")!!.road)
        assertEquals("톨게이트 서울", parse("1km 앞 톨게이트 서울 방면")!!.road)
        assertEquals("강남대로", parse("경로 안내 · 500m 앞 강남대로")!!.road)
        assertNull(parse("500m 앞 좌회전")!!.road)
    }

    @Test
    fun jsonLeavesOutNullAndBlankFields() {
        // The null and blank arguments are absent from the keys, and type is added as "nav".
        val json = JSONObject(NavUpdate("p", "a", "left", null, " ", "", null, "raw", 7L).toJson())
        assertEquals(setOf("type", "app", "packageName", "direction", "raw", "ts"), json.keys().asSequence().toSet())
        assertEquals("nav", json.getString("type"))
        assertEquals(7L, json.getLong("ts"))
    }
}
