/*
 * Draws the splash without state of its own: the caller counts down and passes the seconds left in
 * remainSec, and the skip button only forwards its tap to onSkipClick, so stopping the timer and
 * leaving the splash are the caller's work.
 */
package com.lanritec.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The splash: the app's name in the middle and a "跳过 Ns" button at the top right. */
@Composable
fun SplashView(remainSec: Int, onSkipClick: () -> Unit) {
    // The Box fills the screen so that its children can be placed with align: the title in the
    // centre and the button at the top end.
    Box(Modifier.fillMaxSize().background(Color(0xFF2D7FE3))) {
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("示例能源", color = Color.White, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.ExtraBold)
            Text("绿色出行，随充随行", color = Color.White, style = MaterialTheme.typography.bodyMedium)
        }
        // Padding comes before background in the chain, so the rounded backdrop is drawn inside a
        // 16dp margin from the screen edges.
        TextButton(
            onClick = onSkipClick,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp)
                .background(Color(0x66000000), RoundedCornerShape(16.dp))
        ) {
            // The label is rebuilt from each new remainSec, so remainSec 3 reads 跳过 3s.
            Text("跳过 ${remainSec}s", color = Color.White)
        }
    }
}
