/*
 * Opens the profile info page through openAuthedWeb, titled 个人信息.
 */
package com.lanritec.client.ui.mine

/** 个人信息 -> /pages/mine/profile/myInfo */
internal suspend fun openPersonalInfo(openAuthedWeb: suspend (String, String) -> Unit) {
    openAuthedWeb("https://portal.example/#/pages/mine/profile/myInfo", "个人信息")
}
