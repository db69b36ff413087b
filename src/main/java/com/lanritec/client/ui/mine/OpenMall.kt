/*
 * Opens the mall page by passing its URL and title to openAuthedWeb.
 */
package com.lanritec.client.ui.mine

internal suspend fun openMall(openAuthedWeb: suspend (String, String) -> Unit) {
    openAuthedWeb("https://app.example/#/pages/pile/mall", "电桩商城")
}
