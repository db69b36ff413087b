/*
 * Click action that starts a coroutine in scope to open the station search page through
 * openAuthedWeb with a fixed title, returning without waiting for it.
 */
package com.lanritec.client.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SearchStationAction(
    private val scope: CoroutineScope,
    private val openAuthedWeb: suspend (url: String, title: String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            openAuthedWeb(
                "https://station-portal.example/#/pages/search/stationSearch",
                "搜索电站",
            )
        }
    }
}
