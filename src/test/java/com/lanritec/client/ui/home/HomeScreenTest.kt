/*
 * Runs MainActivity under a compose rule on a tall screen, after BackendTest has set the backend
 * address and cleared the tokens. waitFor polls for an exact text. order reads the station names
 * by their vertical position. opened taps a label and returns the intent it started. The tests
 * cover the station list for the default point and its sort tabs, the location permission and city
 * choice, the shortcut pages with and without a login, and the charging button as the charge
 * changes.
 */
package com.lanritec.client.ui.home

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lanritec.client.BackendTest
import com.lanritec.client.MainActivity
import com.lanritec.client.ui.auth.LoginActivity
import com.lanritec.client.ui.web.WebViewActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Home tab of MainActivity against the backend stand-in (a tall screen shows every station). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class HomeScreenTest : BackendTest() {
    /**
     * The rule launches MainActivity only after the BackendTest constructor has run.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    /**
     * The prefix shared by most shortcut urls.
     */
    private val pages = "https://app.example/#/pages/"

    /**
     * onAllNodesWithText matches the whole text here, not a substring.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The station names, top to bottom. */
    private fun order() = rule.onAllNodes(hasText("充电站", substring = true)).fetchSemanticsNodes()
        .sortedBy { it.boundsInRoot.top }.map { it.config[SemanticsProperties.Text].joinToString() }
        .filter { it.endsWith("充电站") }.map { it.removeSuffix("充电站") }

    /**
     * peekNextStartedActivity waits without removing the intent, then nextStartedActivity takes
     * it. An intent left over from an earlier start would be returned instead.
     */
    private fun opened(label: String): Intent {
        rule.onNodeWithText(label).performClick()
        rule.waitUntil(10_000) { app.peekNextStartedActivity() != null }
        return app.nextStartedActivity
    }

    /**
     * No point is sent, so the list is for the backend's default point, where 人民广场 is at 0.00km.
     * The tabs then reorder the same six stations, by lowest price and then by most free guns.
     */
    @Test fun stationsOfTheDefaultPointShowWithBannersAndTheTabsSortThem() {
        waitFor("人民广场充电站")
        listOf("上海市黄浦区人民大道200号", "0.00km", "¥1.25/度", "空闲 5/12", "快充空闲 3/8").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        rule.onAllNodesWithText("停车免费").assertCountEquals(2)
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("新用户首充优惠").fetchSemanticsNodes().size == 1 }
        assertEquals(listOf("人民广场", "陆家嘴滨江", "虹桥枢纽", "钱江新城", "西湖文化广场", "国贸"), order())
        rule.onNodeWithText("价格最低").performClick()
        assertEquals(listOf("虹桥枢纽", "人民广场", "西湖文化广场", "陆家嘴滨江", "钱江新城", "国贸"), order())
        rule.onNodeWithText("空闲最多").performClick()
        assertEquals(listOf("国贸", "陆家嘴滨江", "人民广场", "钱江新城", "西湖文化广场", "虹桥枢纽"), order())
    }

    /**
     * Without the permission, tapping the city label requests it and opens no dialog. Granting it
     * makes the simulated position the point, labelled 当前位置, so the nearest station, 西湖文化广场, comes
     * first. Once the permission is held, the label opens the dialog, and picking 北京 reloads the
     * list around 国贸 and closes the dialog.
     */
    @Test fun cityButtonAsksForLocationThenUsesItAndWithPermissionPicksACity() {
        waitFor("人民广场充电站")
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.2775; longitude = 120.1650 }
        shadowOf(rule.activity.getSystemService(LocationManager::class.java)).simulateLocation(here)
        rule.onNodeWithText("上海").performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions)
        rule.onNodeWithText("选择城市").assertDoesNotExist()
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        rule.waitUntil(10_000) { order().firstOrNull() == "西湖文化广场" }
        rule.onNodeWithText("当前位置").performClick()
        rule.onNodeWithText("北京").performClick()
        rule.waitUntil(10_000) { order().firstOrNull() == "国贸" }
        rule.onNodeWithText("北京").assertExists()
        rule.onNodeWithText("选择城市").assertDoesNotExist()
    }

    /**
     * 在线客服 opens before any login. Only its url is checked, because the other shortcuts need a
     * token.
     */
    @Test fun searchAndShortcutsOpenTheirPagesWithTheLogin() {
        waitFor("人民广场充电站")
        assertEquals(pages + "kefu/kefu", opened("在线客服").getStringExtra("extra_url"))
        val token = logIn()
        mapOf(
            "搜索电站" to "https://station-portal.example/#/pages/search/stationSearch",
            "我的订单" to pages + "tabbar/mine/myOrder",
            "卡券中心" to pages + "discount/discount",
            "我要开票" to pages + "applyInvioce/applyInvioce",
        ).forEach { (label, url) ->
            val page = opened(label)
            assertEquals(WebViewActivity::class.java.name, page.component?.className)
            assertEquals(url, page.getStringExtra("extra_url"))
            assertEquals(token, page.getStringExtra("extra_inject_token"))
        }
        // A second control described as 我的订单 opens the same page. The wait removes queued intents
        // until that url comes up.
        rule.onNodeWithContentDescription("我的订单").performClick()
        rule.waitUntil(10_000) { app.nextStartedActivity?.getStringExtra("extra_url") == pages + "tabbar/mine/myOrder" }
        // Confirming the search shows only a toast with the keyword and closes the dialog.
        rule.onNodeWithText("输入关键词搜索").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("国贸")
        rule.onNodeWithText("搜索").performClick()
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "搜索：国贸" }
        rule.onNodeWithText("关键词搜索").assertDoesNotExist()
    }

    /**
     * With no token, openAuthedWebView starts LoginActivity and passes the page as redirect
     * extras.
     */
    @Test fun withoutATokenAnAuthedPageOpensTheLoginWithTheRedirect() {
        waitFor("人民广场充电站")
        val login = opened("我要开票")
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertEquals(pages + "applyInvioce/applyInvioce", login.getStringExtra("redirectUrl"))
        assertEquals("我要开票", login.getStringExtra("redirectTitle"))
    }

    /**
     * Logging in alone does not show the button; the pull over the first station reloads the
     * charge. Its connector id 310101000101 ends the chargingDetailUrl. Then a second user logs
     * in, and STARTED followed by RESUMED fires ON_RESUME, so the charge is looked up again. The
     * backend has none for that user, so the button goes away.
     */
    @Test fun chargingButtonFollowsTheChargeOnPullAndResumeAndOpensItsPage() {
        waitFor("人民广场充电站")
        rule.onNodeWithText("Şarj").assertDoesNotExist()
        val token = logIn()
        rule.onNodeWithText("人民广场充电站").performTouchInput {
            swipeDown(startY = top, endY = top + 1500f, durationMillis = 600)
        }
        waitFor("Şarj")
        val page = opened("Şarj")
        assertEquals("https://scanner.example/#/pages/station/charge/charging?id=310101000101", page.getStringExtra("extra_url"))
        assertEquals(token, page.getStringExtra("extra_inject_token"))
        logIn("13800000002", "abcdef")
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Şarj").fetchSemanticsNodes().isEmpty() }
    }
}
