package com.lanritec.client.data.model

/** The logged-in user's charge under way, by the connector it runs on. */
data class ChargingOrder(
    val connectorId: String?
)
