/*
 * Renders the login button's label inside a Row, choosing its text by registerMode.
 */
package com.lanritec.client.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LoginButtonLabel(
    private val registerMode: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading the state here makes the label recompose when the mode flips.
        Text(if (registerMode.value) "注册并登录" else "登录")
    }
}
