/*
 * Opens the recharge page; its from path is percent-encoded twice: %252F→%2F→/.
 */
package com.lanritec.client.ui.mine

internal suspend fun openRecharge(openAuthedWeb: suspend (String, String) -> Unit) {
    openAuthedWeb(
        "https://app.example/#/pages/pay/recharge?from=%252Fpages%252Ftabbar%252Fmine%252Fmy",
        "充值"
    )
}
