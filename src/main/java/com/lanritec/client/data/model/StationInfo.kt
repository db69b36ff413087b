/*
 * Describes a station's contacts, address, fees and coordinates; every field is nullable,
 * coordinates kept as strings.
 */
package com.lanritec.client.data.model

data class StationInfo(
    val stationName: String?,
    val stationTel: String?,
    val serviceTel: String?,
    val address: String?,
    val electricityFee: String?,
    val serviceFee: String?,
    val stationLat: String?,
    val stationLng: String?
)
