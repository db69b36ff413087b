/*
 * Hosts the portrait main screen and an in-app update flow. MainActivity sets LanriTecApp as its
 * content; LanriTecApp builds the token store and API client once, switches between the tab
 * screens, and asks the server once for a newer version. A newer version sets upgradeInfo, which
 * shows the update dialog. Confirming either enqueues a DownloadManager job, whose id starts a
 * polling effect that tracks progress and opens the installer on success, or, for app-mock URLs,
 * copies the installed APK and opens that. The downloading, downloadProgress, downloadId and
 * downloadedUri states are shared by the dialog and the polling loop.
 */
package com.lanritec.client

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.lanritec.client.data.model.UpgradeInfo
import com.lanritec.client.data.network.ApiService
import com.lanritec.client.data.network.NetworkModule
import com.lanritec.client.data.storage.TokenStore
import com.lanritec.client.ui.auth.LoginActivity
import com.lanritec.client.ui.home.HomeScreen
import com.lanritec.client.ui.mine.MineScreen
import com.lanritec.client.ui.scan.ScanScreen
import com.lanritec.client.ui.theme.LanriTecTheme
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContent {
            LanriTecTheme {
                // The remembered network objects get the application context, not the Activity;
                // the Activity context is still read separately through LocalContext.
                LanriTecApp(applicationContext)
            }
        }
    }
}

@Composable
fun LanriTecApp(appContext: Context) {
    var selectedTab by remember { mutableStateOf(BottomTab.Home) }
    // remember keeps one TokenStore and ApiService across recompositions; the OkHttp client is
    // built from tokenStore, so the store must exist first.
    val tokenStore: TokenStore = remember { NetworkModule.tokenStore(appContext) }
    val apiService: ApiService = remember {
        val okHttp = NetworkModule.okHttp(tokenStore, appContext)
        NetworkModule.apiService(okHttp)
    }
    var upgradeInfo by remember { mutableStateOf<UpgradeInfo?>(null) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var downloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf(0) }
    var downloadId by remember { mutableStateOf<Long?>(null) }
    var downloadedUri by remember { mutableStateOf<Uri?>(null) }
    // Read once per composition; longVersionCode is cut to Int, and any failure yields 0, so any
    // server versionCode above 0 then counts as newer.
    val currentVersionCode = remember {
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode.toInt() }.getOrElse { 0 }
    }

    // Keyed on Unit, so the check runs once when LanriTecApp enters composition; a network failure
    // is only logged and no dialog appears.
    LaunchedEffect(Unit) {
        runCatching {
            apiService.fetchAppVersion(versionCode = currentVersionCode)
        }.onSuccess { resp ->
            val data = resp.data
            // All three must hold: with currentVersionCode 12, a server versionCode of 13 shows
            // the dialog, while 12 or a non-200 code shows nothing.
            if (resp.code == 200 && data != null && data.versionCode > currentVersionCode) {
                upgradeInfo = data
            }
        }.onFailure {
            Log.w("LanriTecApp", "check update failed: ${it.message}")
        }
    }

    // Restarts whenever downloadId changes; clearing it inside the loop cancels this run and
    // starts a new one that returns at once on the null check.
    LaunchedEffect(downloadId) {
        if (downloadId == null) return@LaunchedEffect
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        var polling = true
        // The loop ends when downloading turns false, the id is cleared, or a terminal status sets
        // polling to false.
        while (downloading && downloadId != null && polling) {
            val query = DownloadManager.Query().setFilterById(downloadId!!)
            // query can return null, which skips this round; use closes the cursor each time.
            dm.query(query)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val downloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    // Example: 5,000,000 of 20,000,000 bytes gives 25; while the total is still
                    // unknown (0 or less) the previous progress is kept.
                    if (total > 0) downloadProgress = (downloaded * 100f / total).toInt()
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // The URI is fetched before downloadId is cleared below, because this
                        // lookup still needs the id.
                        val uri = dm.getUriForDownloadedFile(downloadId!!)
                        downloadedUri = uri
                        downloading = false
                        downloadId = null
                        if (uri != null) openApk(ctx, uri)
                        polling = false
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        downloading = false
                        downloadId = null
                        polling = false
                    }
                }
            }
            // Pending, running or paused statuses fall through and are checked again every 800 ms.
            delay(800)
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = Color.White,
                tonalElevation = 0.dp
            ) {
                // Tabs appear in the enum's declaration order.
                BottomTab.entries.forEach { tab ->
                    val selected = selectedTab == tab
                    NavigationBarItem(
                        selected = selected,
                        onClick = {
                            if (tab == BottomTab.Mine) {
                                // Intercept "我的" — check login first
                                scope.launch {
                                    // The token is read in a coroutine from the click; a null or
                                    // blank token opens LoginActivity and leaves the current tab
                                    // unchanged.
                                    val token = tokenStore.accessToken()
                                    if (token.isNullOrBlank()) {
                                        // Not logged in — jump to LoginActivity
                                        ctx.startActivity(
                                            Intent(ctx, LoginActivity::class.java)
                                        )
                                    } else {
                                        // Already logged in — switch to MineScreen
                                        selectedTab = tab
                                    }
                                }
                            } else {
                                selectedTab = tab
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = tab.title, tint = if (selected) Color.White else Color(0xFF8F98A3)) },
                        label = { Text(tab.title, color = if (selected) Color(0xFF1F2329) else Color(0xFF8F98A3)) },
                        alwaysShowLabel = true,
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Color.White,
                            selectedTextColor = Color(0xFF1F2329),
                            indicatorColor = Color(0x1A2F80ED),
                            unselectedIconColor = Color(0xFF8F98A3),
                            unselectedTextColor = Color(0xFF8F98A3)
                        )
                    )
                }
            }
        }
    ) { innerPadding ->
        when (selectedTab) {
            BottomTab.Home -> HomeScreen(paddingValues = innerPadding, apiService = apiService, tokenStore = tokenStore)
            BottomTab.Scan -> ScanScreen(innerPadding = innerPadding)
            BottomTab.Mine -> MineScreen(paddingValues = innerPadding, tokenStore = tokenStore, apiService = apiService, onLogout = { })
        }
    }

    // Copied to a local val because a delegated var cannot be smart-cast to non-null.
    val info = upgradeInfo
    if (info != null) {
        // Rebuilt only when a different UpgradeInfo arrives; for a forced update, back press or
        // outside taps leave the dialog open.
        val dismissClick = remember(info) {
            {
                if (!info.force) {
                    upgradeInfo = null
                }
            }
        }
        AlertDialog(
            onDismissRequest = dismissClick,
            title = { Text("发现新版本 ${info.versionName}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null or blank changelog falls back to the default message.
                    Text(info.changelog?.takeIf { it.isNotBlank() } ?: "建议更新以获得最佳体验")
                    if (downloading) {
                        // Progress is kept as 0 to 100, so 25 maps to 0.25f.
                        LinearProgressIndicator(progress = downloadProgress / 100f)
                        Text("下载中... $downloadProgress%")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val uri = downloadedUri
                    if (uri != null) {
                        // Once a file exists, the button reopens the installer instead of
                        // downloading again.
                        openApk(ctx, uri)
                    } else {
                        // While a download runs, further clicks do nothing.
                        if (!downloading) {
                            // Only the URL scheme decides the path; DownloadManager.Request
                            // rejects schemes other than http and https.
                            val isMock = Uri.parse(info.downloadUrl).scheme == "app-mock"
                            if (isMock) {
                                // Mock environment — DownloadManager can't handle app-mock:// URIs,
                                // so copy the running app's own APK into external Downloads,
                                // then hand it to the system package installer.
                                downloading = true
                                // State is set before the coroutine starts, so the button shows
                                // "下载中..." at once.
                                downloadProgress = 0
                                scope.launch {
                                    val result = copySelfApk(ctx, info.versionName)
                                    downloadedUri = result
                                    downloading = false
                                    // Progress goes to 100 even when the copy fails; a null result
                                    // leaves downloadedUri null, so the button reverts to "去更新".
                                    downloadProgress = 100
                                    if (result != null) openApk(ctx, result)
                                }
                            } else {
                                // A null id means enqueueing failed, and the state stays
                                // untouched.
                                val enqId = startDownload(ctx, info)
                                if (enqId != null) {
                                    // downloadId and downloading are set in the same click
                                    // handler, so the restarted polling effect sees both, and its
                                    // loop condition holds.
                                    downloadId = enqId
                                    downloading = true
                                    downloadProgress = 0
                                }
                            }
                        }
                    }
                }) {
                    // Label priority: a downloaded file wins over an active download, which wins
                    // over the default.
                    Text(if (downloadedUri != null) "安装" else if (downloading) "下载中..." else "去更新")
                }
            },
            dismissButton = if (info.force) null else {
                { TextButton(onClick = { upgradeInfo = null }) { Text("取消") } }
            }
        )
    }
}

/**
 * Returns the DownloadManager id, or null after logging when parsing, building or enqueueing
 * throws.
 */
private fun startDownload(ctx: Context, info: UpgradeInfo): Long? {
    return runCatching {
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadUri = Uri.parse(info.downloadUrl)
        val req = DownloadManager.Request(downloadUri)
            .setAllowedOverRoaming(true)
            .setAllowedOverMetered(true)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setTitle("下载更新 ${info.versionName}")
            .setMimeType("application/vnd.android.package-archive")
            .setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, "app-${info.versionName}.apk")
        dm.enqueue(req)
    }.getOrElse {
        Log.w("LanriTecApp", "start download failed: ${it.message}")
        null
    }
}

private fun openApk(ctx: Context, uri: Uri) {
    // file: URIs are wrapped as content URIs through the packageName.fileprovider authority;
    // content URIs, such as DownloadManager returns, pass through unchanged.
    val contentUri = if (uri.scheme == "file") {
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", File(uri.path ?: ""))
    } else uri
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(contentUri, "application/vnd.android.package-archive")
        // NEW_TASK allows starting from a non-Activity context, and the read grant lets the
        // installer open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Launch failures, such as no app handling the intent, are swallowed silently.
    runCatching { ctx.startActivity(intent) }
}

/**
 * Fallback for the mock environment: copy the currently-installed APK
 * into external Downloads, and return a FileProvider content URI that openApk can install from.
 */
private suspend fun copySelfApk(ctx: Context, versionName: String): Uri? = withContext(Dispatchers.IO) {
    runCatching {
        // packageCodePath points at the APK of the app now running.
        val srcPath = File(ctx.packageCodePath)
        val destFile = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-$versionName.apk")
        // Copies the whole source channel from position 0 into the destination file.
        FileInputStream(srcPath).channel.use { input ->
            FileOutputStream(destFile).channel.use { output ->
                output.transferFrom(input, 0, input.size())
            }
        }
        // Any exception in the block is logged and turned into null.
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", destFile)
    }.onFailure { e ->
        Log.w("LanriTecApp", "copy self apk failed: ${e.message}")
    }.getOrNull()
}
