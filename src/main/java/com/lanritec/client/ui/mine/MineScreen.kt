/*
 * Renders the 我的 tab: a header with avatar, nickname and mobile, an inline login form while logged
 * out, a figures card, a VIP card, a grid of 13 service entries and a logout button. Every piece
 * of screen data is a remembered MutableState created here. The same state objects are handed to
 * UserInfoLoader, loadUserInfo, refreshUserInfo, LoginClick and logout, while the layout below
 * only reads them. Whether the user counts as logged in is derived from access on each
 * recomposition. The screen sets access from TokenStore on first show and from a successful login,
 * and hands it to logout. All loads and page opens are launched in the main-dispatcher scope tied
 * to this composition.
 */
package com.lanritec.client.ui.mine

import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddCard
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import coil.compose.AsyncImage

import com.lanritec.client.data.network.ApiService
import com.lanritec.client.data.storage.TokenStore
import com.lanritec.client.ui.home.openAuthedWebView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 我的：用户信息、余额与会员、服务菜单、退出登录；退出后“点击登录”打开登录表单。
 * The figures load on first show, on resume and after a login; a pull reloads them.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun MineScreen(
    paddingValues: PaddingValues,
    tokenStore: TokenStore,
    apiService: ApiService,
    onLogout: () -> Unit
) {
    // The composition's context, used by showMessage to post toasts and passed on to LoginClick
    // and openAuthedWebView.
    val context = LocalContext.current
    // LoginClick and logout show toasts from these coroutines, so they resume on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // The DisposableEffect below is keyed on this owner, so a new owner disposes the old
    // registration and registers the observer on the new one.
    val lifecycleOwner = LocalLifecycleOwner.current

    // Holds the access token once it is read from TokenStore or returned by a login; it stays null
    // until the first LaunchedEffect finishes its read, so the screen first draws in its
    // logged-out form.
    val access = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Passed both to rememberPullRefreshState and to refreshUserInfo, so the pull gesture's
    // spinning state follows whatever that function writes here.
    val refreshing = remember { mutableStateOf(false) }
    // None of the profile states from here to msg is written in this file; they start at
    // logged-out defaults and are handed, as the same objects, to the loaders and to logout.
    val uid = remember { mutableStateOf<String?>(null) }
    // Doubles as the call to action: while no profile is loaded the header shows this text, and
    // when logged out, tapping the header opens the login form.
    val nickName = remember { mutableStateOf("点击登录") }
    val avatarUrl = remember { mutableStateOf<String?>(null) }
    val mobile = remember { mutableStateOf("") }
    // Shown with two decimals in the figures card, so the 0.0 default reads 0.00.
    val walletBalance = remember { mutableStateOf(0.0) }
    val couponCount = remember { mutableStateOf(0) }
    val giftCardBalance = remember { mutableStateOf(0.0) }
    val monthOrderCount = remember { mutableStateOf(0) }
    val vipActive = remember { mutableStateOf(false) }
    // Rendered as value × 10 with one decimal; the 1.0 default would read 10.0 折, but the discount
    // line is shown only while vipActive is true.
    val vipDiscount = remember { mutableStateOf(1.0) }
    val vipExpireTime = remember { mutableStateOf("") }
    // A non-null value is toasted by the LaunchedEffect keyed on it; the effect restarts only when
    // the value changes, so the same message set twice in a row toasts once.
    val msg = remember { mutableStateOf<String?>(null) }

    // 登录表单
    val showLogin = remember { mutableStateOf(false) }
    // Remembered at screen level rather than inside the form, so typed input survives the form
    // leaving and re-entering composition.
    val loginMobile = remember { mutableStateOf("") }
    val loginPassword = remember { mutableStateOf("") }
    // Shared between AgreedToggleHandler, which the checkbox calls, and LoginClick.
    val agreed = remember { mutableStateOf(false) }
    // While true, the login button is disabled and its label switches to 登录中...; it is handed to
    // LoginClick together with the other form states.
    val loginLoading = remember { mutableStateOf(false) }
    // Shown as a line under the login button whenever it is not blank.
    val loginToast = remember { mutableStateOf("") }

    // Recomputed on every recomposition; a null, empty or whitespace token all count as logged
    // out. This flag gates the header click, the login form, the VIP card, pull-to-refresh and the
    // logout button.
    val loggedIn = !access.value.isNullOrBlank()
    // Passed to logout and used by the msg effect; toasts are LENGTH_SHORT.
    val showMessage: (String) -> Unit = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    // Wraps context and tokenStore so the open* pages only need a url and title.
    val openAuthedWeb: suspend (String, String) -> Unit = { url, title ->
        openAuthedWebView(context, tokenStore, url, title)
    }

    // Remembered without keys, so the first apiService and these state objects are kept for the
    // composition's lifetime. Only the ON_RESUME observer uses it; the other load paths call
    // loadUserInfo directly with the same states.
    val userInfoLoader = remember {
        UserInfoLoader(
            loading, apiService, uid, nickName, avatarUrl, mobile, walletBalance, couponCount,
            giftCardBalance, monthOrderCount, vipActive, vipDiscount, vipExpireTime, msg
        )
    }
    // Also remembered without keys, so its context, scope and onSuccess stay those of the first
    // composition. The Button takes it as onClick, so it is invoked with no arguments on each tap.
    val loginClick = remember {
        LoginClick(
            context = context,
            scope = scope,
            mobileState = loginMobile,
            toastState = loginToast,
            agreedState = agreed,
            passwordState = loginPassword,
            loadingState = loginLoading,
            tokenStore = tokenStore,
            onSuccess = { token, _ ->
                access.value = token
                showLogin.value = false
                scope.launch {
                    // onSuccess first sets access, so loggedIn flips on the next recomposition,
                    // then hides the form and loads the profile in a new coroutine; the callback's
                    // second argument is ignored.
                    loadUserInfo(
                        loading, apiService, uid, nickName, avatarUrl, mobile, walletBalance, couponCount,
                        giftCardBalance, monthOrderCount, vipActive, vipDiscount, vipExpireTime, msg
                    )
                }
            },
            api = apiService,
        )
    }

    // 首次显示：读取 token，已登录则拉取个人信息
    LaunchedEffect(Unit) {
        // accessToken is a suspending read whose result, null included, replaces access; the
        // profile is loaded in the same coroutine only when that result is non-blank.
        access.value = tokenStore.accessToken()
        if (!access.value.isNullOrBlank()) {
            loadUserInfo(
                loading, apiService, uid, nickName, avatarUrl, mobile, walletBalance, couponCount,
                giftCardBalance, monthOrderCount, vipActive, vipDiscount, vipExpireTime, msg
            )
        }
    }

    // 回到前台时重新拉取。The ON_RESUME replayed when the observer is added comes before the
    // token is read, so the first show loads only once.
    DisposableEffect(lifecycleOwner) {
        // The listener reads access.value when the event arrives, not at registration, so a later
        // login or logout is seen by the next ON_RESUME.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && !access.value.isNullOrBlank()) {
                // UserInfoLoader is invoked with the launched coroutine's scope; each resume with
                // a token starts a fresh load, and nothing here cancels one still running.
                scope.launch { userInfoLoader(this) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect must return a DisposableEffectResult; this one is built from the same owner
        // and observer, and its disposal runs when lifecycleOwner changes or the screen leaves
        // composition.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // 后端的错误提示
    LaunchedEffect(msg.value) {
        // Only non-null messages are shown, so setting msg back to null produces nothing here.
        msg.value?.let(showMessage)
    }

    // Pulling past the threshold calls onRefresh, which launches refreshUserInfo in the screen
    // scope; the refreshing value passed in is re-read on each recomposition.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = refreshing.value,
        onRefresh = {
            scope.launch {
                refreshUserInfo(
                    refreshing, loading, apiService, uid, nickName, avatarUrl, mobile, walletBalance,
                    couponCount, giftCardBalance, monthOrderCount, vipActive, vipDiscount, vipExpireTime, msg
                )
            }
        }
    )

    // Rebuilt on every recomposition. Each entry pairs a label and icon with an action that
    // launches the matching open* function through openAuthedWeb. With 13 entries, chunked(4)
    // below yields rows of 4, 4, 4 and 1.
    val serviceMenu: List<Triple<String, ImageVector, () -> Unit>> = listOf(
        Triple("我的钱包", Icons.Filled.AccountBalanceWallet, { scope.launch { openMyWallet(openAuthedWeb) } }),
        Triple("充值", Icons.Filled.AddCard, { scope.launch { openRecharge(openAuthedWeb) } }),
        Triple("退款", Icons.Filled.MoneyOff, { scope.launch { openWithdraw(openAuthedWeb) } }),
        Triple("资金流水", Icons.Filled.Receipt, { scope.launch { openFundFlow(openAuthedWeb) } }),
        Triple("我的订单", Icons.Filled.Description, { scope.launch { openMyOrders(openAuthedWeb) } }),
        Triple("卡券中心", Icons.Filled.LocalOffer, { scope.launch { openDiscountPage(openAuthedWeb) } }),
        Triple("礼品卡", Icons.Filled.CardGiftcard, { scope.launch { openGiftCard(openAuthedWeb) } }),
        Triple("电桩商城", Icons.Filled.Storefront, { scope.launch { openMall(openAuthedWeb) } }),
        Triple("我的车辆", Icons.Filled.DirectionsCar, { scope.launch { openMyCar(openAuthedWeb) } }),
        Triple("个人信息", Icons.Filled.Person, { scope.launch { openPersonalInfo(openAuthedWeb) } }),
        Triple("会员中心", Icons.Filled.WorkspacePremium, { scope.launch { openVipCenter(openAuthedWeb) } }),
        Triple("意见反馈", Icons.Filled.Feedback, { scope.launch { openFeedback(openAuthedWeb) } }),
        Triple("设置中心", Icons.Filled.Settings, { scope.launch { openSettings(openAuthedWeb) } }),
    )

    // pullRefresh is enabled only when logged in, so a logged-out pull does nothing. Padding comes
    // before background, so the paddingValues area is left unpainted.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .background(Color(0xFFF5F7FA))
            .pullRefresh(pullRefreshState, enabled = loggedIn)
    ) {
        // verticalScroll emits the nested-scroll deltas that pullRefresh on the Box consumes, and
        // it lets the stacked cards scroll on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 头像、昵称、手机号；未登录时点击打开登录表单
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !loggedIn) { showLogin.value = true },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null or blank URL falls back to a tinted Person icon in the same 56dp circle,
                // so the header keeps its size either way.
                if (avatarUrl.value.isNullOrBlank()) {
                    Icon(
                        imageVector = Icons.Filled.Person,
                        contentDescription = "头像",
                        tint = Color.White,
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFB8C4D3))
                            .padding(8.dp)
                    )
                } else {
                    // Crop fills the 56dp circle clip whatever the image's aspect ratio.
                    AsyncImage(
                        model = avatarUrl.value,
                        contentDescription = "头像",
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                }
                Spacer(modifier = Modifier.size(12.dp))
                Column {
                    Text(
                        text = nickName.value,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF1F2329)
                    )
                    // The mobile line is left out while the value is blank, as it is by default,
                    // so the header then shows only the nickname.
                    if (mobile.value.isNotBlank()) {
                        Text(
                            text = mobile.value,
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color(0xFF6B7E93)
                        )
                    }
                }
            }

            // Both conditions are needed: the header tap sets showLogin, and once loggedIn turns
            // true the form is hidden whatever showLogin holds.
            if (!loggedIn && showLogin.value) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // These onValueChange handlers are remembered each time the form enters
                        // composition, and they write into the screen-level states, not into local
                        // ones.
                        OutlinedTextField(
                            value = loginMobile.value,
                            onValueChange = remember { MobileInputFilter(loginMobile) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("手机号") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            shape = RoundedCornerShape(12.dp)
                        )
                        // PasswordVisualTransformation masks only what is drawn; loginPassword
                        // holds the plain text that is handed to LoginClick.
                        OutlinedTextField(
                            value = loginPassword.value,
                            onValueChange = remember { PasswordInputHandler(loginPassword) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("密码") },
                            visualTransformation = PasswordVisualTransformation(),
                            shape = RoundedCornerShape(12.dp)
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = agreed.value,
                                onCheckedChange = remember { AgreedToggleHandler(agreed) }
                            )
                            Text(
                                text = "我已阅读并同意用户协议",
                                style = MaterialTheme.typography.bodySmall,
                                color = Color(0xFF607389)
                            )
                        }
                        // Disabled while loginLoading is true, so further taps do nothing until
                        // that state is set back to false.
                        Button(
                            onClick = loginClick,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !loginLoading.value,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2D7FE3))
                        ) {
                            Text(if (loginLoading.value) "登录中..." else "登录")
                        }
                        if (loginToast.value.isNotBlank()) {
                            Text(
                                text = loginToast.value,
                                style = MaterialTheme.typography.bodySmall,
                                color = Color(0xFF6B7E93)
                            )
                        }
                    }
                }
            }

            // 余额、优惠券、礼品卡、本月订单
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 16.dp)
                ) {
                    // Amounts use %.2f, so 12.5 shows as 12.50, while counts print as plain
                    // integers; each cell has weight 1f, so the four figures get equal widths.
                    listOf(
                        "%.2f".format(walletBalance.value) to "钱包余额",
                        couponCount.value.toString() to "优惠券",
                        "%.2f".format(giftCardBalance.value) to "礼品卡",
                        monthOrderCount.value.toString() to "本月订单",
                    ).forEach { (value, label) ->
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = value,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = Color(0xFF1F2329)
                            )
                            Text(
                                text = label,
                                style = MaterialTheme.typography.bodySmall,
                                color = Color(0xFF8F98A3)
                            )
                        }
                    }
                }
            }

            // 会员卡
            if (loggedIn) {
                // Shown only when logged in; the discount and expiry lines also need vipActive.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF2B2F3A))
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = if (vipActive.value) "VIP会员" else "未开通会员",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFFF2D39B)
                        )
                        if (vipActive.value) {
                            Text(
                                text = "服务费 ${"%.1f".format(vipDiscount.value * 10)} 折",
                                style = MaterialTheme.typography.bodyMedium,
                                color = Color.White
                            )
                            // vipExpireTime is printed exactly as stored, with no parsing or
                            // formatting.
                            Text(
                                text = "有效期至 ${vipExpireTime.value}",
                                style = MaterialTheme.typography.bodySmall,
                                color = Color(0xFFB8C4D3)
                            )
                        }
                    }
                }
            }

            // 服务菜单，每行四项
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(
                    modifier = Modifier.padding(vertical = 8.dp)
                ) {
                    // chunked(4) splits the 13 entries into lists of 4, 4, 4 and 1, and each list
                    // becomes one Row.
                    serviceMenu.chunked(4).forEach { rowItems ->
                        Row(modifier = Modifier.fillMaxWidth()) {
                            // The cell's click handler comes from serviceMenuAction(item) rather
                            // than from item.third directly; the whole cell, icon and label
                            // together, is the touch target.
                            rowItems.forEach { item ->
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clickable(onClick = serviceMenuAction(item))
                                        .padding(vertical = 10.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // The Text below is the entry's only accessible label, since
                                    // the icon has no contentDescription.
                                    Icon(
                                        imageVector = item.second,
                                        contentDescription = null,
                                        tint = Color(0xFF2D7FE3)
                                    )
                                    Spacer(modifier = Modifier.height(4.dp))
                                    Text(
                                        text = item.first,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Color(0xFF1F2329)
                                    )
                                }
                            }
                            // Pads a short last row with weighted spacers, so each cell keeps a
                            // quarter of the width; for 13 entries the last row gets 3 spacers.
                            repeat(4 - rowItems.size) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }

            // logout is handed access, showMessage and every profile state; onLogout runs only
            // after logout returns, in the same main-dispatcher coroutine.
            if (loggedIn) {
                Button(
                    onClick = {
                        scope.launch {
                            logout(
                                tokenStore, showMessage, access, uid, nickName, avatarUrl, mobile,
                                walletBalance, couponCount, giftCardBalance, monthOrderCount,
                                vipActive, vipDiscount, vipExpireTime
                            )
                            onLogout()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE5484D))
                ) {
                    Text("退出登录")
                }
            }
        }

        // The indicator spins for both a load and a pull-to-refresh.
        PullRefreshIndicator(
            refreshing = loading.value || refreshing.value,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter)
        )
    }
}
