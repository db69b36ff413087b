/*
 * Renders a CityOption's name as plain Text, callable only inside a Row scope.
 */
package com.lanritec.client.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CityLabel(city: CityOption) {
    Text(city.name)
}
