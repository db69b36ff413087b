package com.lanritec.client

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import com.lanritec.client.data.network.NetworkModule
import stubs.BackendStub
import java.nio.file.Files
import java.nio.file.Paths
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanritec.client.ui.auth.LoginActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The splash hand-over, the bottom bar, and the update check on start. */
@RunWith(AndroidJUnit4::class)
class SplashTest {
    /**
     * SplashTest does not extend BackendTest, so no base URL is set and no token reset runs before
     * this rule launches SplashActivity.
     */
    @get:Rule val rule = createAndroidComposeRule<SplashActivity>()
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    @Test fun countsDownAndOpensMainOnce() {
        rule.onNodeWithText("跳过 2s").assertExists()
        // Advances the main looper's clock by one second, running the tick that turns 2s into 1s;
        // nothing has been started yet, as the next assertion checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        rule.onNodeWithText("跳过 1s").assertExists()
        assertNull(app.nextStartedActivity)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // After the second tick, MainActivity is started and the splash activity finishes.
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
        assertTrue(rule.activity.isFinishing)
    }

    @Test fun skipOpensMainOnceAndStopsTheCountDown() {
        rule.onNodeWithText("跳过 2s").performClick()
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component?.className)
        // Three more seconds pass with no further start, which shows the skip also stopped the
        // countdown.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertNull(app.nextStartedActivity)
    }
}

@RunWith(AndroidJUnit4::class)
class MainShellTest : BackendTest() {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    @Test fun cancelClosesTheUpdateAndMineAsksForLoginWithoutToken() {
        // The stub reports a newer version, so the update dialog with 取消 appears; waitUntil polls
        // for up to 10 000 ms.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("取消")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("发现新版本 1.1.0").assertDoesNotExist()
        rule.onNodeWithText("我的").performClick()
        // With tokens cleared by BackendTest, opening 我的 starts LoginActivity instead of showing
        // the profile.
        rule.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, app.nextStartedActivity.component?.className)
        // logIn stores tokens directly, so the second tap on 我的 shows the stub's nickname 张三.
        logIn()
        rule.onNodeWithText("我的").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("张三")).fetchSemanticsNodes().isNotEmpty() }
        // No camera permission is granted in this test, so tapping 扫码 shows the permission prompt
        // text.
        rule.onNodeWithText("扫码").performClick()
        rule.onNodeWithText("请开启相机权限以使用扫码功能").assertExists()
    }

    @Test fun updateCopiesTheAppsOwnApkForAMockUrlAndOpensTheInstaller() {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("发现新版本 1.1.0")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("首页充电站按距离排序", substring = true).assertExists()
        rule.onNodeWithText("去更新").performClick()
        // Waits until an ACTION_VIEW intent is queued, then checks that it carries the APK MIME
        // type and a URI from the app's FileProvider authority.
        rule.waitUntil(10_000) { app.peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = app.nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.lanritec.client.fileprovider", install.data?.authority)
    }
}

@RunWith(AndroidJUnit4::class)
class ForcedUpdateTest : BackendTest() {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun forcedUpdateHasNoCancelAndDownloadsThroughDownloadManager() {
        // Copies the stub data to a temp directory and overwrites version.properties there with
        // force=true, leaving stubs/data untouched for the shared backend.
        val data = Files.createTempDirectory("stub-data")
        Paths.get("stubs/data").toFile().copyRecursively(data.toFile())
        data.resolve("version.properties").toFile().writeText(
            "versionCode=9\nversionName=9.0.0\ndownloadUrl=http://127.0.0.1:1/app.apk\nforce=true\n"
        )
        val forced = BackendStub.start(0, data)
        // Replacing baseUrl after BackendTest's init points this launch at the forced stub;
        // createEmptyComposeRule means no activity starts before this line.
        NetworkModule.baseUrl = forced.baseUrl()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("发现新版本 9.0.0")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("取消").assertDoesNotExist()
            rule.onNodeWithText("去更新").performClick()
            val dm = ApplicationProvider.getApplicationContext<Application>().getSystemService(DownloadManager::class.java)
            // Robolectric's DownloadManager shadow records the enqueued request instead of
            // downloading it, so exactly one request is counted.
            assertEquals(1, shadowOf(dm).requestCount)
            rule.onAllNodes(hasText("下载中...")).onFirst().assertExists()
        }
        forced.stop()
    }
}
