/*
 * Opens the my-orders page by passing its URL and title to openAuthedWeb.
 */
package com.lanritec.client.ui.mine

internal suspend fun openMyOrders(openAuthedWeb: suspend (String, String) -> Unit) {
    openAuthedWeb("https://app.example/#/pages/tabbar/mine/myOrder", "我的订单")
}
