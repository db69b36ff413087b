/*
 * Opens the withdraw page by passing its URL and title to openAuthedWeb.
 */
package com.lanritec.client.ui.mine

internal suspend fun openWithdraw(openAuthedWeb: suspend (String, String) -> Unit) {
    openAuthedWeb("https://app.example/#/pages/withdraw/withdraw", "退款")
}
