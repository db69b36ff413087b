/*
 * Applies a chosen CityOption: shows its name, moves the coordinates to its latitude and
 * longitude, then closes the city dialog.
 */
package com.lanritec.client.ui.home

import androidx.compose.runtime.MutableState

internal class SelectCity(
    private val city: CityOption,
    private val cityText: MutableState<String>,
    private val coords: MutableState<Pair<Double, Double>?>,
    private val showCityDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        cityText.value = city.name
        coords.value = Pair(city.lat, city.lon)
        showCityDialog.value = false
    }
}
