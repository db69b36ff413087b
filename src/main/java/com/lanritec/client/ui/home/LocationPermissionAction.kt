/*
 * Click action that opens the city dialog if location permission is already granted. Otherwise it
 * asks for fine location permission through the launcher and leaves the dialog closed in that
 * call.
 */
package com.lanritec.client.ui.home

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class LocationPermissionAction(
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val permissionGranted: MutableState<Boolean>,
    private val showCityDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (permissionGranted.value) {
            showCityDialog.value = true
        } else {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }
}
