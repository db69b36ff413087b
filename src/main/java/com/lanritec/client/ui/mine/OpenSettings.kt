/*
 * Opens the portal's settings page through openAuthedWeb, titled 设置中心.
 */
package com.lanritec.client.ui.mine

/** 设置中心 -> /pages/mine/setting/setting */
internal suspend fun openSettings(openAuthedWeb: suspend (String, String) -> Unit) {
    openAuthedWeb("https://portal.example/#/pages/mine/setting/setting", "设置中心")
}
