package com.lanritec.client.ui.mine

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanritec.client.BackendTest
import com.lanritec.client.MainActivity
import com.lanritec.client.ui.web.WebViewActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Mine tab's figures, its pages, reloads, logout and its login form. */
@RunWith(AndroidJUnit4::class)
class MineScreenTest : BackendTest() {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun mineTab(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("取消")
            rule.onNodeWithText("取消").performClick()
            rule.onNodeWithText("我的").performClick()
            block(it)
        }

    private fun logOutThere() {
        waitFor("退出登录")
        click("退出登录")
        waitFor("点击登录")
        click("点击登录")
    }

    @Test fun showsFiguresOpensPagesLogsOutAndLogsInAgain() {
        val token = logIn()
        mineTab {
            // The VIP figures come after the user's, from a second call.
            waitFor("有效期至 2026-12-31 23:59:59")
            listOf("张三", "13800000001", "128.50", "20.00", "服务费 8.0 折", "有效期至 2026-12-31 23:59:59")
                .forEach { text -> rule.onNodeWithText(text).assertExists() }
            click("我的钱包")
            // The screen's coroutines run on the main looper, which only an idle call turns.
            rule.waitUntil(10_000) { rule.waitForIdle(); app.peekNextStartedActivity() != null }
            val page = app.nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, page.component?.className)
            assertEquals("https://app.example/#/pages/myWallet/myWallet", page.getStringExtra("extra_url"))
            assertEquals(token, page.getStringExtra("extra_inject_token"))

            logOutThere()
            assertNull(runBlocking { tokenStore.accessToken() })
            rule.onAllNodes(hasText("0.00")).assertCountEquals(2)
            rule.onNodeWithText("手机号").performTextInput("1380000000199")
            rule.onNodeWithText("密码").performTextInput("123456")
            rule.onNode(isToggleable()).performClick()
            click("登录")
            waitFor("张三")
            rule.onNodeWithText("128.50").assertExists()
        }
    }

    @Test fun loginFormChecksEachFieldAndShowsTheBackendRefusal() {
        logIn()
        mineTab {
            logOutThere()
            click("登录")
            waitFor("请输入正确的手机号")
            rule.onNodeWithText("手机号").performTextInput("138a0000b0002")
            click("登录")
            waitFor("请先勾选用户协议")
            rule.onNode(isToggleable()).performClick()
            click("登录")
            waitFor("密码至少6位")
            rule.onNodeWithText("密码").performTextInput("123456")
            click("登录")
            waitFor("登录失败 code=500 msg=账号或密码错误")
        }
    }

    @Test fun backendErrorShowsItsMessage() {
        runBlocking { tokenStore.saveTokens("unknown", null) }
        mineTab {
            rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "登录已过期，请重新登录" }
        }
    }

    @Test fun resumeAndPullReloadTheFigures() {
        logIn()
        mineTab {
            waitFor("张三")
            logIn("13800000002", "abcdef")
            it.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            waitFor("李四")
            logIn()
            rule.onNodeWithText("钱包余额").performTouchInput {
                swipeDown(startY = centerY, endY = centerY + 1500f, durationMillis = 600)
            }
            waitFor("张三")
        }
    }
}
