/*
 * Shows a full-screen camera scanner that asks for camera permission once, decodes barcodes
 * continuously, pulls an ID out of each decoded text and opens a web page for that ID. The
 * permission flag decides whether the scanner runs: the launcher callback sets it, and the
 * factory, the update block and the DisposableEffect each resume or pause the view to match. The
 * view built in the factory is kept in state so the effect can reach it later. extractId tries
 * standard query parameters, then parameters inside the fragment, then a regex, then a digits-only
 * fallback, using queryParam for fragment parsing.
 */
package com.lanritec.client.ui.scan

import android.Manifest
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanritec.client.ui.web.WebViewActivity
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

@Composable
fun ScanScreen(innerPadding: PaddingValues) {
     val context: Context = LocalContext.current
     // Starts false, so the scanner stays paused until the permission result arrives.
     val hasPermission = remember { mutableStateOf(false) }
     // Serves two purposes: it blocks repeat opens from continuous decoding, and it feeds the
     // bottom label. In this code it is only replaced by a different ID.
     val lastResult = remember { mutableStateOf<String?>(null) }


    // 保存 factory 中创建的 DecoratedBarcodeView，供后续 resume/pause 使用
    val barcodeView = remember { mutableStateOf<DecoratedBarcodeView?>(null) }

     val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted: Boolean ->
        hasPermission.value = granted
        if (!granted) {
            Toast.makeText(context, "需要相机权限才能扫码", Toast.LENGTH_SHORT).show()
        }
    }

    // The Unit key makes the request fire once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    Box(
        Modifier
            .fillMaxSize()
            .padding(innerPadding), contentAlignment = Alignment.TopStart) {

        // 使用 AndroidView 来包装 DecoratedBarcodeView
        AndroidView(
            factory = { ctx ->
                // 在 factory 中创建控件并绑定回调
                val view = DecoratedBarcodeView(ctx).apply {
                    // 绑定连续解码回调
                    this.decodeContinuous(object : BarcodeCallback {
                        override fun barcodeResult(result: BarcodeResult?) {
                            // A null result or null text ends the callback without feedback.
                            val text = result?.text ?: return
                            val id = extractId(text)
                            if (id.isBlank()) {
                                Toast.makeText(ctx, "二维码不支持，请使用充电桩二维码", Toast.LENGTH_SHORT).show()
                                return
                            }
                            // 与上次结果相同则忽略
                            if (id == lastResult.value) return
                            // This is set before starting the activity, so later frames of the
                            // same code return at the comparison above.
                            lastResult.value = id
                            // 根据二维码中的 ID 构建跳转链接并打开 WebView
                            val targetUrl = "https://scanner.example/#/pages/station/charge/charging?id=" + id
                            Toast.makeText(ctx, "扫码成功，打开充电页…", Toast.LENGTH_SHORT).show()
                            WebViewActivity.start(ctx, targetUrl, "充电中")
                        }
                        // Candidate points are ignored, so no viewfinder hints are drawn from
                        // them.
                        override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {}
                    })
                    // 初始化时根据权限决定是否 resume/pause
                    if (hasPermission.value) this.resume() else this.pause()
                }
                barcodeView.value = view
                view
            },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                if (hasPermission.value) view.resume() else view.pause()
            }
        )

        // 权限未授予时显示提示
        if (!hasPermission.value) {
            Text(
                "请开启相机权限以使用扫码功能",
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(16.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        // 在屏幕底部显示最近一次扫码结果
        if (!lastResult.value.isNullOrBlank()) {
            Text(
                "最近结果：${lastResult.value}",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // 当权限变化时，确保 resume/pause 正确调用
        DisposableEffect(hasPermission.value) {
            // The effect is keyed on the permission flag, so it reruns whenever permission flips.
            // The safe calls cover the case where no view has been stored yet.
            if (hasPermission.value) barcodeView.value?.resume() else barcodeView.value?.pause()
            onDispose {
                // This runs before each rerun with a new key and when the screen leaves
                // composition, so the camera is paused in both cases.
                barcodeView.value?.pause()
            }
        }
    }
}

private fun extractId(text: String): String {
    val raw = text.trim()
    if (raw.isBlank()) return ""
    // getQueryParameter throws for opaque URIs such as "tel:123". The catch then falls back to the
    // digits-only check.
    return try {
        val uri = Uri.parse(raw)
        // 优先从标准查询参数获取 n 或 id
        uri.getQueryParameter("n") ?: uri.getQueryParameter("id") ?: run {
            // 如果 hash 中带有参数
            val frag = uri.fragment ?: ""
            val qIndex = frag.indexOf('?')
            // The bound requires at least one character after '?'. A fragment ending in '?' skips
            // straight to the regex.
            val fromFrag = if (qIndex >= 0 && qIndex < frag.length - 1) {
                val q = frag.substring(qIndex + 1)
                q.queryParam("n") ?: q.queryParam("id")
            } else null
            fromFrag ?: run {
                // Unlike getQueryParameter, this match ignores case. For "x#a&ID=42&b" it captures
                // "42", stopping at the next '&' or '#', and then URL-decodes it.
                val m = Regex("(?:[?&#](?:n|id)=)([^&#]+)", RegexOption.IGNORE_CASE).find(raw)
                val fromRegex = m?.groupValues?.getOrNull(1)?.let(Uri::decode)
                // 兜底：纯数字直接作为 ID
                fromRegex ?: if (raw.all { it.isDigit() }) raw else ""
            }
        }
    } catch (_: Exception) {
        // 非标准 URI 时，纯数字兜底，否则返回空
        if (raw.all { it.isDigit() }) raw else ""
    }
}

/**
 * Splits on '&' and drops parts that have no '=' or an empty name. It compares decoded names
 * exactly and returns the first non-blank value, so "id=&id=5" gives "5".
 */
private fun String.queryParam(key: String): String? {
    return this.split("&")
        .mapNotNull { part ->
            val idx = part.indexOf('=')
            if (idx <= 0) {
                null
            } else {
                val name = Uri.decode(part.substring(0, idx))
                val value = Uri.decode(part.substring(idx + 1))
                if (name == key) value else null
            }
        }
        .firstOrNull { it.isNotBlank() }
}
