/*
 * Holds one shared composable lambda that renders the "稍后" label inside a button's row content.
 */
package com.lanritec.client

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivity {
    // Content of the "later" text button
    val laterButtonContent: @Composable RowScope.() -> Unit = { Text("稍后") }
}
