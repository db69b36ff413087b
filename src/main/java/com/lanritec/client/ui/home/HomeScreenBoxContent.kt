/*
 * Draws the home body inside a constrained box: a LazyColumn filled by homeScreenListContent, a
 * pull-to-refresh indicator above it, and a draggable "Şarj" pill. The pill shows only while
 * showChargingBtn is true and chargingConnectorId is non-blank. The pill's position lives in
 * saveable pixel offsets, so it survives recreation. It is clamped on every composition to the box
 * size minus the pill size, and it returns to the bottom-right default each time the pill
 * reappears. List links and pill taps both go through one suspend wrapper around
 * openAuthedWebView, launched on the caller's scope.
 */
package com.lanritec.client.ui.home

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanritec.client.R
import com.lanritec.client.data.model.HomepageBanner
import com.lanritec.client.data.model.StationListItem
import com.lanritec.client.data.storage.TokenStore
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Ana sayfa içeriği: liste, pull-to-refresh göstergesi ve yalnızca şarj aktifken görünen sürüklenebilir FAB
@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun BoxWithConstraintsScope.HomeScreenBoxContent(
    pullRefreshState: PullRefreshState,
    tokenStore: TokenStore,
    context: Context,
    showSkeleton: Boolean,
    cityText: MutableState<String>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionGranted: MutableState<Boolean>,
    showCityDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    banners: MutableState<List<HomepageBanner>>,
    sortTabs: List<String>,
    selectedSort: MutableState<Int>,
    stations: MutableState<List<StationListItem>>,
    loadingStations: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    showChargingBtn: MutableState<Boolean>,
    chargingConnectorId: MutableState<String?>
) {
    // Offsets and bounds are all kept in pixels, so every dp constant below is converted once here
    // with the current density.
    val density = LocalDensity.current
    // maxWidth and maxHeight come from the BoxWithConstraintsScope receiver, so these are the
    // enclosing box's bounds rather than the physical display's.
    val screenWpx =
        density.run { maxWidth.toPx() }
    val screenHpx =
        density.run { maxHeight.toPx() }

    // pad is the right inset and navBarMargin the bottom inset for the default pill position. For
    // example, at density 2.0, 16.dp becomes 32px and 94.dp becomes 188px.
    val pad = density.run { 16.dp.toPx() }
    val navBarMargin = density.run { 94.dp.toPx() }
    val defaultFabW = density.run { 98.dp.toPx() }
    val fabH = density.run { 40.dp.toPx() }

    // Ölçüm için
    val fabSize = remember { mutableStateOf(IntSize.Zero) }

    // Ekran boyutu değişince clamp et ama ilk seferde “sağ/alt” default’u koru
    val offX = rememberSaveable { mutableStateOf(0f) }
    // Vertical pill offset in pixels from the box's top edge; it is saveable like offX.
    val offY = rememberSaveable { mutableStateOf(0f) }
    // Records whether the default corner has already been applied. Because it is saved, a restored
    // or dragged position is not overwritten by the default on the next composition.
    val posInited = rememberSaveable { mutableStateOf(false) }
    // Holds System.currentTimeMillis() of the last tap or drag start. It uses remember rather than
    // rememberSaveable, so it is lost on recreation.
    val pulseTick = remember { mutableStateOf(0L) }

    // A single infinite transition drives both the ring pulse and the icon blink.
    val pulse = rememberInfiniteTransition(
        label = "charging-fab-pulse"
    )
    // Runs 0→1 in 1200 ms, then reverses back to 0. A full out-and-back cycle therefore takes 2400
    // ms.
    val pulseScale = pulse.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200),
            repeatMode = RepeatMode.Reverse
        ),
        label = "charging-fab-pulse-value"
    )
    // Blinks the icon between 0.35 and 1 alpha in 420 ms legs, noticeably faster than the ring.
    val boltAlpha = pulse.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 420),
            repeatMode = RepeatMode.Reverse
        ),
        label = "charging-bolt-blink"
    )

    // openAuthedWeb is suspend, so every caller must run it inside a coroutine. The pill does this
    // through scope.launch.
    val openAuthedWeb: suspend (String, String?) -> Unit = { url, title ->
        openAuthedWebView(context, tokenStore, url, title)
    }

    // Items come entirely from homeScreenListContent; this block only sets the list's padding and
    // its 10.dp item spacing.
    LazyColumn(
        contentPadding = PaddingValues(top = 8.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        homeScreenListContent(
            showSkeleton = showSkeleton,
            cityText = cityText,
            permissionLauncher = permissionLauncher,
            permissionGranted = permissionGranted,
            showCityDialog = showCityDialog,
            scope = scope,
            openAuthedWeb = openAuthedWeb,
            banners = banners,
            context = context,
            sortTabs = sortTabs,
            selectedSort = selectedSort,
            stations = stations,
            loadingStations = loadingStations
        )
    }

    // Spins while either the station load or a pull refresh is in progress; align is available
    // because this runs in a box scope.
    PullRefreshIndicator(
        refreshing = loadingStations.value || refreshing.value,
        state = pullRefreshState,
        modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp)
    )

    // A null or blank connector id hides the pill even when showChargingBtn is true, because the
    // click needs an id to build chargingDetailUrl.
    if (showChargingBtn.value && !chargingConnectorId.value.isNullOrBlank()) {
        // Fallback: fabSize henüz set edilmemişse defaultFabW/fabH kullan
        val measuredW =
            if (fabSize.value.width > 0) fabSize.value.width.toFloat() else defaultFabW
        // Before the first onSizeChanged report, fabSize is zero, so the fixed 98×40 dp fallback
        // sizes the bounds. The next recomposition then uses the measured size.
        val measuredH =
            if (fabSize.value.height > 0) fabSize.value.height.toFloat() else fabH
        // coerceAtLeast(0f) keeps maxX and maxY non-negative when the pill is larger than the box;
        // coerceIn throws if max is below min. For example, a 1080px box and a 196px pill give
        // maxX = 884.
        val maxX = (screenWpx - measuredW).coerceAtLeast(0f)
        val maxY = (screenHpx - measuredH).coerceAtLeast(0f)

        // İlk açılışta sağ/alt default ver
        if (!posInited.value) {
            // Example: with a 1080×2000px box, a 196×80px pill and density 2.0, defaultX =
            // 1080-196-32 = 852 and defaultY = 2000-80-188 = 1732. Both stay within maxX 884 and
            // maxY 1920.
            val defaultX = (screenWpx - measuredW - pad).coerceIn(0f, maxX)
            val defaultY = (screenHpx - measuredH - navBarMargin) // navbar üstü payı
                .coerceIn(0f, maxY)

            // These writes happen during composition; the offset lambda reads them at placement.
            offX.value = defaultX
            offY.value = defaultY
            posInited.value = true
        } else {
            // Re-clamps a saved or dragged position after the bounds change, for example after a
            // size change, so the pill stays fully inside the box.
            offX.value = offX.value.coerceIn(0f, maxX)
            offY.value = offY.value.coerceIn(0f, maxY)
        }

        // Modifier order matters here. offset runs first, so onSizeChanged reports the pill's own
        // size. pointerInput is keyed on maxX and maxY, so the drag handler restarts with fresh
        // bounds instead of clamping to stale captured ones. The drag detector only starts after
        // touch slop, so a plain tap still reaches clickable.
        Box(
            modifier = Modifier
                .offset {
                    // Positions are stored as floats so small drag deltas accumulate, then rounded
                    // to whole pixels here.
                    IntOffset(
                        x = offX.value.roundToInt(),
                        y = offY.value.roundToInt()
                    )
                }
                .onSizeChanged { fabSize.value = it }
                .clickable(
                    onClick = {
                        pulseTick.value = System.currentTimeMillis()
                        val connectorId = chargingConnectorId.value
                        if (!connectorId.isNullOrBlank()) {
                            // The connector id is re-read at click time. The page opens in a
                            // coroutine because openAuthedWeb suspends.
                            scope.launch {
                                openAuthedWeb(chargingDetailUrl(connectorId), "Şarj")
                            }
                        }
                    }
                )
                .pointerInput(
                    showChargingBtn.value,
                    chargingConnectorId.value,
                    maxX,
                    maxY
                ) {
                    // FAB'ı ekran sınırları içinde sürükle
                    detectDragGestures(
                        onDragStart = { pulseTick.value = System.currentTimeMillis() },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            offX.value = (offX.value + dragAmount.x).coerceIn(0f, maxX)
                            offY.value = (offY.value + dragAmount.y).coerceIn(0f, maxY)
                        }
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            // 1) dış halka (yumuşak “yanıp sönen” efekt)
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        // Grows the ring up to 1.08× the pill size. For example, pulseScale 0.5
                        // gives a scale of 1.04.
                        scaleX = 1f + 0.08f * pulseScale.value
                        scaleY = 1f + 0.08f * pulseScale.value
                        // Fades the ring from 0.35 alpha to 0 as it expands. At pulseScale 0.5 the
                        // alpha is 0.175.
                        alpha = 0.35f * (1f - pulseScale.value)
                    }
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0xFF2F80D3))
            )

            // 2) pill şarj butonu
            Card(
                shape = RoundedCornerShape(999.dp),
                colors = CardDefaults.cardColors(
                    containerColor = Color(0xFF2F80D3)
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                // This padding sets the pill's size, which onSizeChanged then measures for the
                // bounds.
                Row(
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon alpha follows boltAlpha, so only the 10.dp bolt blinks while the
                    // label stays solid.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_home_screen_power_faq),
                        contentDescription = "Şarj",
                        tint = Color.White,
                        modifier = Modifier
                            .size(10.dp)
                            .alpha(boltAlpha.value)
                    )
                    // Gap between the icon and the label.
                    Spacer(modifier = Modifier.size(4.dp))
                    // Text and icon use the same white on the blue container.
                    Text(
                        text = "Şarj",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    } else {
        // Resets the flag while the pill is hidden. When it shows again, it goes back to the
        // default corner instead of its last dragged spot.
        posInited.value = false
    }
}
