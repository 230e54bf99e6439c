/*
 * Holds one parsed navigation state and serializes it to a JSON string tagged with type "nav".
 */
package com.elsanix.hudbridge

import org.json.JSONObject

/** 내비 상태 한 장면. */
data class NavUpdate(
    val packageName: String,
    val app: String,
    val direction: String,
    val distance: Int?,
    val road: String?,
    val eta: String?,
    val speed: Int?,
    val raw: String,
    val timestamp: Long = System.currentTimeMillis(),
) {
    /**
     * Distance and speed are written only when non-null. Road and eta must also be non-blank.
     * Absent fields are left out, not written as null. ts is the creation time in epoch
     * milliseconds.
     */
    fun toJson(): String = JSONObject().apply {
        put("type", "nav")
        put("app", app)
        put("packageName", packageName)
        put("direction", direction)
        distance?.let { put("distance", it) }
        road?.takeIf { it.isNotBlank() }?.let { put("road", it) }
        eta?.takeIf { it.isNotBlank() }?.let { put("eta", it) }
        speed?.let { put("speed", it) }
        put("raw", raw)
        put("ts", timestamp)
    }.toString()
}
