/*
 * Callback that stores the received coordinates in coords; a null argument clears any previous
 * pair.
 */
package com.lanritec.client.ui.home

import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class CoordsResultHandler(
    private val coords: MutableState<Pair<Double, Double>?>,
) : (Pair<Double, Double>?) -> Unit {
    override fun invoke(it: Pair<Double, Double>?) {
        coords.value = it
    }
}
