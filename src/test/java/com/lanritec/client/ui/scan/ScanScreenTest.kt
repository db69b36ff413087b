package com.lanritec.client.ui.scan

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.lanritec.client.MainActivity
import com.lanritec.client.ui.web.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Each decoded code goes through extractId to the charging page. The camera is a device: the test hands the view a decoded result. */
@RunWith(AndroidJUnit4::class)
class ScanScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    private fun scanTab(grant: Boolean, block: (MainActivity) -> Unit) {
        if (grant) app.grantPermissions(Manifest.permission.CAMERA) else app.denyPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.onNodeWithText("扫码").performClick()
            rule.waitForIdle()
            scenario.onActivity(block)
        }
    }

    private fun View.barcodeView(): DecoratedBarcodeView? = this as? DecoratedBarcodeView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).barcodeView() } }

    private fun MainActivity.decode(text: String) {
        val view = window.decorView.barcodeView()!!.barcodeView
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view) as BarcodeCallback
        callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
    }

    /** The charger id of the WebViewActivity that the code opened, or null when none opened. */
    private fun openedId(): String? = app.nextStartedActivity?.let {
        assertEquals(WebViewActivity::class.java.name, it.component?.className)
        it.getStringExtra("extra_url")!!.substringAfter("/#/pages/station/charge/charging?id=")
    }

    @Test fun chargerCodeOpensTheChargingPageOnceAndShowsTheResult() = scanTab(grant = true) { activity ->
        activity.decode("https://qr.example/c?n=310101000101")
        assertEquals("310101000101", openedId())
        activity.decode("https://qr.example/c?n=310101000101")
        assertNull(openedId())
        rule.onNodeWithText("最近结果：310101000101").assertExists()
    }

    @Test fun extractIdReadsEachDocumentedPlace() = scanTab(grant = true) { activity ->
        val cases = listOf(
            "https://qr.example/c?n=11&id=12" to "11",
            "https://qr.example/c?id=21" to "21",
            "https://qr.example/#/pages/pile?x=1&id=31" to "31",
            "https://qr.example/#/pages/pile?" to "",
            "weird://x#N=41&y" to "41",
            "  5100 " to "5100",
        )
        for ((code, id) in cases) {
            activity.decode(code)
            if (id.isEmpty()) {
                assertNull(openedId())
                assertEquals("二维码不支持，请使用充电桩二维码", ShadowToast.getTextOfLatestToast())
            } else assertEquals(code, id, openedId())
        }
    }

    @Test fun deniedPermissionSaysSoAndShowsTheToast() = scanTab(grant = false) { activity ->
        val request = shadowOf(activity).lastRequestedPermission
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.onNodeWithText("请开启相机权限以使用扫码功能").assertExists()
        assertEquals("需要相机权限才能扫码", ShadowToast.getTextOfLatestToast())
    }
}
