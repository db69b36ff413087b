/*
 * Suspending wrapper that passes its token store, both state holders and the API service unchanged
 * to loadChargingEntry, so it must be called from a coroutine.
 */
package com.lanritec.client.ui.home

import androidx.compose.runtime.MutableState
import com.lanritec.client.data.network.ApiService
import com.lanritec.client.data.storage.TokenStore

internal suspend fun loadChargingEntryOnResume(
    tokenStore: TokenStore,
    showChargingBtn: MutableState<Boolean>,
    chargingConnectorId: MutableState<String?>,
    api: ApiService,
) {
    loadChargingEntry(
        tokenStore,
        showChargingBtn,
        chargingConnectorId,
        api,
    )
}
