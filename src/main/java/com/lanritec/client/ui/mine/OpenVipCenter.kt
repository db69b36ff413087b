/*
 * Opens the VIP index page through openAuthedWeb, titled 会员中心.
 */
package com.lanritec.client.ui.mine

/** 会员中心 -> /pages/vip/index */
internal suspend fun openVipCenter(openAuthedWeb: suspend (String, String) -> Unit) {
    openAuthedWeb("https://portal.example/#/pages/vip/index", "会员中心")
}
