/*
 * Opens the wallet bill detail page through openAuthedWeb, titled 资金流水.
 */
package com.lanritec.client.ui.mine

/** 资金流水 -> /pages/myWallet/billDetail */
internal suspend fun openFundFlow(openAuthedWeb: suspend (String, String) -> Unit) {
    openAuthedWeb("https://portal.example/#/pages/myWallet/billDetail", "资金流水")
}
