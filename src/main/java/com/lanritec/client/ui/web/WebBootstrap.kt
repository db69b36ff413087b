package com.lanritec.client.ui.web

// loginRecoveryDone：当前页面是否已执行过登录恢复。
internal data class WebBootstrap(
    val js: String,
    val originUrl: String,
    val token: String,
    val uuid: String,
    var loginRecoveryDone: Boolean = false
)
