/*
 * Drives LoginActivity through the semantics tree of its own view root, with no compose rule.
 * Helpers find a node by its exact text, then click it, toggle it or set its text, and run the
 * main looper for one frame after each action. Answers from the backend arrive on other threads,
 * so await polls with real sleeps and frames until a toast, a node or a started activity shows up.
 * newCaptcha reads the captcha codes from BackendTest's backend by reflection. Each test must call
 * launch first, because every helper reads root.
 */
package com.lanritec.client.ui.auth

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanritec.client.BackendTest
import com.lanritec.client.MainActivity
import com.lanritec.client.ui.web.WebViewActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Login and register from LoginActivity against the backend stand-in. The card runs on the
 * activity's own main-thread composition (a compose test rule would resume its coroutines on the
 * OkHttp threads, where the app's toasts can't be shown), so the test works its semantics itself.
 */
@RunWith(AndroidJUnit4::class)
class LoginTest : BackendTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set inside launch's onActivity. Every node lookup goes through it.
     */
    private lateinit var root: ViewRootForTest
    private lateinit var scenario: ActivityScenario<LoginActivity>

    /**
     * Waits until the composition has at least one semantics node, so the card is drawn before the
     * test types or taps.
     */
    private fun launch(intent: Intent = Intent(app, LoginActivity::class.java)) {
        scenario = ActivityScenario.launch<LoginActivity>(intent).onActivity { root = it.window.decorView.composeRoot()!! }
        await { nodes().isNotEmpty() }
    }

    /** Runs what the test left queued: the main dispatcher that compose shares across tests stays usable. */
    @After fun close() {
        scenario.close()
        ShadowLooper.idleMainLooper()
    }

    /**
     * A depth-first search of the view tree for the first view that is a ViewRootForTest. It
     * returns null if there is none, and launch's !! then fails.
     */
    private fun View.composeRoot(): ViewRootForTest? =
        this as? ViewRootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.composeRoot() }

    /**
     * Merged semantics fold a button's text into its clickable node, so a lookup by label returns
     * a node that carries OnClick.
     */
    private fun nodes(): List<SemanticsNode> = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    /**
     * Takes the last match in traversal order, so when a label shows more than once the later node
     * wins. It throws if no node matches.
     */
    private fun node(text: String) = nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
    private fun click(node: SemanticsNode) = node.config[SemanticsActions.OnClick].action!!().also { frame() }
    private fun tap(text: String) = click(node(text))
    /**
     * Toggles the first toggleable node. The tests use it for the agreement check that "请先勾选用户协议"
     * asks for.
     */
    private fun tick() = click(nodes().first { SemanticsProperties.ToggleableState in it.config })
    /**
     * SetText replaces the field's whole text rather than appending, so a retyped field holds only
     * the new value.
     */
    private fun type(label: String, text: String) = node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(text)).also { frame() }
    private fun captchaPicture() = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("captcha") }
    /**
     * Runs the main-looper tasks that fall due within 16 ms of shadow time.
     */
    private fun frame() = ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)

    /**
     * Sleeps 10 ms of real time between checks, then advances the looper. It fails after 10 s and
     * puts the latest toast in the message.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; latest toast: ${ShadowToast.getTextOfLatestToast()}" }
            Thread.sleep(10)
            frame()
        }
    }

    private fun awaitToast(part: String) = await { ShadowToast.getTextOfLatestToast()?.contains(part) == true }

    /**
     * nextStartedActivity removes intents from the queue as it reads them, so any other activities
     * started meanwhile are dropped while waiting.
     */
    private fun awaitStarted(activity: Class<*>): Intent {
        var started: Intent? = null
        await { started = shadowOf(app).nextStartedActivity; started?.component?.className == activity.name }
        return started!!
    }

    /** Runs [action] and returns the code of the captcha the backend issues upon it. */
    private fun newCaptcha(action: () -> Unit): String {
        @Suppress("UNCHECKED_CAST")
        val captchas = backend.javaClass.getDeclaredField("captchas").apply { isAccessible = true }
            .get(backend) as Map<String, String>
        val before = captchas.keys.toSet()
        action()
        await { captchas.keys.any { it !in before } }
        return captchas.entries.first { it.key !in before }.value
    }

    @Test fun logsInAndOpensMain() {
        launch()
        type("手机号", "13800000002"); type("密码", "abcdef"); tick()
        tap("登录")
        awaitStarted(MainActivity::class.java)
        assertNotNull(runBlocking { tokenStore.accessToken() })
    }

    /**
     * Each step fixes just one field, so the next check in order gives its message. In register
     * mode the confirm, match and captcha checks follow the login ones.
     */
    @Test fun eachCheckShowsItsMessageThenTheBackendsOwn() {
        launch()
        tap("登录"); awaitToast("请输入正确的手机号")
        type("手机号", "13800000002"); tap("登录"); awaitToast("请先勾选用户协议")
        tick(); type("密码", "abcde"); tap("登录"); awaitToast("密码至少6位")
        type("密码", "abcdeX"); tap("登录"); awaitToast("账号或密码错误")
        tap("注册")
        type("密码", "abcdef"); tap("注册并登录"); awaitToast("请确认密码")
        type("确认密码", "abcdeg"); tap("注册并登录"); awaitToast("两次输入密码不一致")
        type("确认密码", "abcdef"); tap("注册并登录"); awaitToast("请先输入图形验证码")
    }

    /**
     * The final logIn uses data!!, so it fails unless the new account accepts that password.
     */
    @Test fun registersWithTheCaptchaAndLogsIn() {
        launch()
        val code = newCaptcha { tap("注册") }
        await { captchaPicture() != null }
        type("手机号", "13912345678"); type("密码", "secret"); type("确认密码", "secret"); tick()
        type("图形验证码", code); tap("注册并登录")
        awaitToast("注册并登录成功")
        awaitStarted(MainActivity::class.java)
        logIn("13912345678", "secret")
    }

    /**
     * Both tapping the picture and submitting the wrong code "x" must issue a fresh captcha.
     */
    @Test fun tappingThePictureOrAWrongCodeLoadsANewCaptcha() {
        launch()
        newCaptcha { tap("注册") }
        await { captchaPicture() != null }
        newCaptcha { click(captchaPicture()!!) }
        type("手机号", "13912340000"); type("密码", "secret"); type("确认密码", "secret"); tick()
        type("图形验证码", "x")
        newCaptcha { tap("注册并登录") }
        awaitToast("验证码错误")
    }

    /**
     * After the login, WebViewActivity must start with the redirect url and the stored token.
     */
    @Test fun redirectExtrasOpenThatPageWithTheToken() {
        val url = "https://app.example/#/pages/order/list"
        launch(Intent(app, LoginActivity::class.java).putExtra("redirectUrl", url).putExtra("redirectTitle", "我的订单"))
        type("手机号", "13800000001"); type("密码", "123456"); tick()
        tap("登录")
        val page = awaitStarted(WebViewActivity::class.java)
        assertEquals(url, page.getStringExtra("extra_url"))
        assertEquals(runBlocking { tokenStore.accessToken() }, page.getStringExtra("extra_inject_token"))
    }
}
