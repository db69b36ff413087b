/*
 * Pull-to-refresh handler: each invocation starts a coroutine in the given scope that marks the
 * screen as refreshing, reloads the station list and then refreshes the charging entry, all
 * through shared Compose state.
 */
package com.lanritec.client.ui.home

import androidx.compose.runtime.MutableState
import com.lanritec.client.data.model.StationListItem
import com.lanritec.client.data.network.ApiService
import com.lanritec.client.data.storage.TokenStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PullRefreshLaunch(
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val coords: MutableState<Pair<Double, Double>?>,
    private val loadingStations: MutableState<Boolean>,
    private val api: ApiService,
    private val toast: MutableState<String?>,
    private val stations: MutableState<List<StationListItem>>,
    private val tokenStore: TokenStore,
    private val showChargingBtn: MutableState<Boolean>,
    private val chargingConnectorId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Set before loading so the refresh indicator shows at once; the same state is handed
            // to loadStations below.
            refreshing.value = true
            loadStations(coords, loadingStations, api, toast, refreshing, stations)
            // Runs only after loadStations returns, because both calls share one coroutine.
            loadChargingEntry(tokenStore, showChargingBtn, chargingConnectorId, api)
        }
    }
}
