/*
 * Pairs a city name with its latitude and longitude.
 */
package com.lanritec.client.ui.home

/**
 * As a data class, options with equal fields compare equal.
 */
internal data class CityOption(val name: String, val lat: Double, val lon: Double)
