package com.lanritec.client

import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Not a test: starts the app from SplashActivity under Robolectric against the backend stand-in
 * (`mvn -o test -Dtest=Launcher`, excluded from the normal run). As the host, it only starts the
 * activity that the app asks for, and prints what each screen shows.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class Launcher : BackendTest() {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() {
        println("backend stand-in: ${backend.baseUrl()}")
        ActivityScenario.launch(SplashActivity::class.java).use {
            println("== SplashActivity\n" + rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        }
        val next = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        ActivityScenario.launch<Activity>(next).use {
            runCatching { rule.waitUntil(10_000) { rule.onAllNodes(hasText("发现新版本", substring = true)).fetchSemanticsNodes().isNotEmpty() } }
            rule.waitForIdle()
            println("== ${next.component?.shortClassName}\n" + rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
        }
    }
}
