/*
 * Opens the portal's feedback list page through openAuthedWeb, titled 意见反馈.
 */
package com.lanritec.client.ui.mine

/** 意见反馈 -> /pages/mine/feedback/list */
internal suspend fun openFeedback(openAuthedWeb: suspend (String, String) -> Unit) {
    openAuthedWeb("https://portal.example/#/pages/mine/feedback/list", "意见反馈")
}
