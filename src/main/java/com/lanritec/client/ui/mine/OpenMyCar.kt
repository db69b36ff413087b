/*
 * Opens the portal's my-car page through openAuthedWeb, titled 我的车辆.
 */
package com.lanritec.client.ui.mine

/** 我的车辆 -> /pages/mine/car/index */
internal suspend fun openMyCar(openAuthedWeb: suspend (String, String) -> Unit) {
    openAuthedWeb("https://portal.example/#/pages/mine/car/index", "我的车辆")
}
