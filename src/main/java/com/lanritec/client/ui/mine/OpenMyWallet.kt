/*
 * Opens the wallet page by passing its URL and title to openAuthedWeb.
 */
package com.lanritec.client.ui.mine

internal suspend fun openMyWallet(openAuthedWeb: suspend (String, String) -> Unit) {
    openAuthedWeb("https://app.example/#/pages/myWallet/myWallet", "我的钱包")
}
