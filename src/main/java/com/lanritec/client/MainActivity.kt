package com.lanritec.client

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lanritec.client.ui.theme.LanriTecTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait only, same as the splash screen.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContent {
            LanriTecTheme {
                // Given the application context, which outlives this activity instance.
                LanriTecApp(applicationContext)
            }
        }
    }
}
