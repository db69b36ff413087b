/*
 * Builds the home screen's top-bar lazy-list item, which shows the current city text and wires two
 * taps: the city tap either opens the city dialog or asks for location permission, and the other
 * tap opens the order page through the authenticated web opener.
 */
package com.lanritec.client.ui.home

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun HomeScreenTopBarItem(
    cityText: MutableState<String>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionGranted: MutableState<Boolean>,
    showCityDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    openAuthedWeb: suspend (url: String, title: String?) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        // The second callback wraps openAuthedWeb in scope.launch because it suspends and the
        // click handler cannot.
        TopBar(
            cityText.value,
            {
                // The permission result is not handled here; it arrives through the launcher's own
                // callback.
                if (permissionGranted.value) {
                    showCityDialog.value = true
                } else {
                    // Only fine location is requested.
                    permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            },
            { scope.launch { openAuthedWeb("https://app.example/#/pages/tabbar/mine/myOrder", "我的订单") } }
        )
    }
}
