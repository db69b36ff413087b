/*
 * Callback that stores each received coordinate pair into shared state, replacing any earlier
 * value.
 */
package com.lanritec.client.ui.home

import androidx.compose.runtime.MutableState

private class CoordsUpdate(
    private val coords: MutableState<Pair<Double, Double>?>
) : (Pair<Double, Double>) -> Unit {
    override fun invoke(pair: Pair<Double, Double>) {
        coords.value = pair
    }
}
