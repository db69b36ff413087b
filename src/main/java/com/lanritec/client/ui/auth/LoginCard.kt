/*
 * Shows a combined login and registration form in Jetpack Compose and passes its input to separate
 * submit and captcha-loading actions. LoginCard keeps every field as remembered MutableState, and
 * the same state objects are handed to LoginSubmitAction and CaptchaLoadLauncher, so any value
 * those actions write into them appears in the form on the next recomposition. loadCaptcha fetches
 * a captcha id and image, with a second endpoint as fallback, and writes them into two such
 * states. The image string is decoded to a bitmap while composing. md5Lower turns an MD5 digest of
 * a string's UTF-8 bytes into text, one formatted piece per byte.
 */
package com.lanritec.client.ui.auth

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanritec.client.data.model.unwrap
import com.lanritec.client.data.network.ApiService
import com.lanritec.client.data.storage.TokenStore
import java.security.MessageDigest

/**
 * Hashes the UTF-8 bytes of text with MD5, which always yields 16 bytes. Each byte is then turned
 * into text by HexByteFormatter and the pieces are joined with no separator, so the output length
 * depends on what HexByteFormatter returns for each byte.
 */
internal fun md5Lower(text: String): String {
    val bytes = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
    return bytes.joinToString("", transform = HexByteFormatter)
}

/**
 * Fetches a captcha and stores its uuid and image string in the given states, or reports an error
 * through showMessage. It suspends, so it must run inside a coroutine. runCatching turns any
 * exception thrown by either request into a null response instead of letting it propagate.
 */
internal suspend fun loadCaptcha(
    showMessage: (String) -> Unit,
    api: ApiService,
    captchaUuid: MutableState<String>,
    captchaImg: MutableState<String>
) {
    val firstResp = runCatching { api.fetchCaptcha() }.getOrNull()
    // Only a code of exactly 200 counts as success. A null response from a call that threw is not
    // equal to 200, so it also leads to the fallback request.
    val useFirst = firstResp?.code == 200
    // Falls back to the auth-prefixed captcha endpoint when the first request fails.
    val resp = if (useFirst) firstResp else runCatching { api.fetchCaptchaWithAuthPrefix() }.getOrNull()
    if (resp?.code == 200) {
        // On success both states are overwritten. A missing uuid or img becomes an empty string,
        // which clears any earlier captcha so the image box shows its refresh text again.
        val data = resp.unwrap()
        captchaUuid.value = data?.uuid ?: ""
        captchaImg.value = data?.img ?: ""
    } else {
        // The message is the first non-null of the fallback response's msg and message, then the
        // first response's msg and message, then a fixed text. Example: the first call returns
        // code 500 with msg set and the fallback throws, so resp is null and the first response's
        // msg is shown.
        showMessage(
            resp?.msg ?: resp?.message
                ?: firstResp?.msg
                ?: firstResp?.message
                ?: "获取图形验证码失败"
        )
    }
}

@Composable
fun LoginCard(
    api: ApiService,
    tokenStore: TokenStore,
    showMessage: (String) -> Unit,
    onLoggedIn: () -> Unit = {}
) {
    // The scope is tied to this composition, so coroutines launched in it are cancelled when
    // LoginCard leaves the composition.
    val scope = rememberCoroutineScope()
    // All form state uses plain remember rather than a saveable variant, so it survives
    // recomposition but not leaving the composition. Switching between the login and register tabs
    // never resets a field.
    val mobile = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val isRegisterMode = remember { mutableStateOf(false) }
    val captchaCode = remember { mutableStateOf("") }
    val captchaUuid = remember { mutableStateOf("") }
    val captchaImg = remember { mutableStateOf("") }
    val agreed = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    // Both actions are remembered without keys, so each is built once. They keep the api,
    // tokenStore, showMessage and onLoggedIn from the first composition even if the caller later
    // passes different ones. They receive the same state objects declared above, not copies of
    // their values.
    val captchaLoader = remember { CaptchaLoadLauncher(scope, showMessage, api, captchaUuid, captchaImg) }
    val submit = remember {
        LoginSubmitAction(
            showMessage, scope, mobile, agreed, password, isRegisterMode, confirmPassword, captchaCode,
            captchaUuid, loading, tokenStore, onLoggedIn, api, captchaImg
        )
    }

    // Accepts either a data URI or bare base64, because substringAfter returns the whole string
    // when the base64, marker is absent. Example: data:image/png;base64,AAAA becomes AAAA. Invalid
    // base64 makes Base64.decode throw, and undecodable bytes make decodeByteArray return null;
    // both cases end as null, as does a null or blank input.
    fun decodeCaptchaImage(raw: String?): ImageBitmap? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val base64Str = raw.substringAfter("base64,", raw)
            val bytes = Base64.decode(base64Str, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFFF1F6FF),
                        Color(0xFFF8FBFF),
                        Color.White
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The column scrolls vertically, so the button can still be reached when the taller
        // register layout exceeds the screen height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "示例能源",
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontWeight = FontWeight.ExtraBold
                ),
                color = Color(0xFF1B3E66)
            )
            Spacer(modifier = Modifier.height(6.dp))
            // The subtitle follows the mode state and changes as soon as a tab is tapped.
            Text(
                text = if (isRegisterMode.value) "新用户注册" else "账号密码登录",
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF6B7E93)
            )
            Spacer(modifier = Modifier.height(18.dp))

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 460.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Builds a two-segment switch. Each Surface takes half the width through
                    // weight, and the selected one is filled blue with white text while the other
                    // stays transparent.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFF1F5FB), RoundedCornerShape(12.dp))
                            .padding(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Choosing login only flips the mode. The register-only fields leave the
                        // composition, but their states keep whatever was typed.
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { isRegisterMode.value = false },
                            shape = RoundedCornerShape(10.dp),
                            color = if (!isRegisterMode.value) Color(0xFF2D7FE3) else Color.Transparent
                        ) {
                            Text(
                                text = "登录",
                                modifier = Modifier.padding(vertical = 10.dp),
                                color = if (!isRegisterMode.value) Color.White else Color(0xFF3E5A63),
                                style = MaterialTheme.typography.labelLarge,
                                textAlign = TextAlign.Center
                            )
                        }
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable {
                                    // Every tap on the register tab invokes captchaLoader again,
                                    // even when register mode is already active.
                                    isRegisterMode.value = true
                                    captchaLoader()
                                },
                            shape = RoundedCornerShape(10.dp),
                            color = if (isRegisterMode.value) Color(0xFF2D7FE3) else Color.Transparent
                        ) {
                            Text(
                                text = "注册",
                                modifier = Modifier.padding(vertical = 10.dp),
                                color = if (isRegisterMode.value) Color.White else Color(0xFF3E5A63),
                                style = MaterialTheme.typography.labelLarge,
                                textAlign = TextAlign.Center
                            )
                        }
                    }

                    OutlinedTextField(
                        value = mobile.value,
                        onValueChange = { mobile.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("手机号") },
                        placeholder = { Text("请输入手机号") },
                        shape = RoundedCornerShape(12.dp)
                    )

                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("密码") },
                        placeholder = { Text("请输入密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        shape = RoundedCornerShape(12.dp)
                    )

                    // The confirm-password field and the captcha input exist only in register
                    // mode.
                    if (isRegisterMode.value) {
                        OutlinedTextField(
                            value = confirmPassword.value,
                            onValueChange = { confirmPassword.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("确认密码") },
                            placeholder = { Text("请再次输入密码") },
                            visualTransformation = PasswordVisualTransformation(),
                            shape = RoundedCornerShape(12.dp)
                        )

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            OutlinedTextField(
                                value = captchaCode.value,
                                onValueChange = { captchaCode.value = it },
                                modifier = Modifier.weight(1f),
                                singleLine = true,
                                label = { Text("图形验证码") },
                                placeholder = { Text("请输入") },
                                shape = RoundedCornerShape(12.dp)
                            )
                            // Tapping the box invokes the same captchaLoader that the register tab
                            // calls.
                            Box(
                                modifier = Modifier
                                    .size(width = 120.dp, height = 52.dp)
                                    .border(1.dp, Color(0xFFDCE6F2), RoundedCornerShape(10.dp))
                                    .clickable(onClick = captchaLoader),
                                contentAlignment = Alignment.Center
                            ) {
                                // Decoding runs during composition each time this Box recomposes,
                                // and no bitmap is cached. While captchaImg is empty or cannot be
                                // decoded, the box shows the refresh text instead.
                                val bmp = decodeCaptchaImage(captchaImg.value)
                                if (bmp != null) {
                                    Image(
                                        bitmap = bmp,
                                        contentDescription = "captcha"
                                    )
                                } else {
                                    Text(
                                        text = "刷新验证码",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = Color(0xFF5F7087)
                                    )
                                }
                            }
                        }
                    }

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = agreed.value,
                            onCheckedChange = remember { AgreedSetter(agreed) },
                            colors = CheckboxDefaults.colors(checkedColor = Color(0xFF2D7FE3))
                        )
                        Text(
                            text = "我已阅读并同意用户协议",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF607389)
                        )
                    }

                    // The loading state is shared with submit. While it is true the progress bar
                    // appears and the button is disabled, and a disabled Button does not fire
                    // onClick, so submit cannot run again from a second tap meanwhile.
                    if (loading.value) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }

                    Button(
                        onClick = submit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        enabled = !loading.value,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2D7FE3))
                    ) {
                        // A new LoginButtonLabel is built from the mode state on each
                        // recomposition of the button content and is invoked to supply the label.
                        with(LoginButtonLabel(isRegisterMode)) { invoke() }
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))
            // The footer text is the same in both login and register mode.
            Text(
                text = "登录即表示同意《服务协议》和《隐私政策》",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF8C9BB0)
            )
        }
    }
}
