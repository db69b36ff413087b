/*
 * Summarizes one station in a list: id, price, status, position, nested details, tags and gun
 * counts.
 */
package com.lanritec.client.data.model

/**
 * Every field is nullable; distance, nearest, tags and gun counts default to null.
 */
data class StationListItem(
    val stationId: String?,
    val currentPrice: String?,
    val stationStatus: Int?,
    val lat: String?,
    val lon: String?,
    val info: StationInfo?,
    val userDistance: Double? = null,
    val nearest: Boolean? = null,
    // Tags and availability metrics
    val tagList: List<StationTag>? = null,
    val totalFastGun: Int? = null,
    val freeFastGun: Int? = null,
    val totalGun: Int? = null,
    val freeGun: Int? = null
)
