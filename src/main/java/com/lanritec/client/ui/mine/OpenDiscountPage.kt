/*
 * Opens the discount page by passing its URL and title to openAuthedWeb.
 */
package com.lanritec.client.ui.mine

internal suspend fun openDiscountPage(openAuthedWeb: suspend (String, String) -> Unit) {
    openAuthedWeb("https://app.example/#/pages/discount/discount", "卡券中心")
}
