/*
 * Adds the rows of the Home list to a lazy list, reading and writing the MutableStates its caller
 * passes in. Four fixed rows (top bar, banners, shortcuts, sort tabs) come first, followed by a
 * body that is chosen from showSkeleton, the station list and loadingStations. The sort tabs only
 * write selectedSort. The stations are sorted again from the unsorted list on each composition, so
 * a reload keeps the chosen order. The other composables draw the top bar, banner row, shortcut
 * cells, station cards and their skeleton, and StationCardFrame gives cards and skeletons the same
 * shell.
 */
package com.lanritec.client.ui.home

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanritec.client.data.model.HomepageBanner
import com.lanritec.client.data.model.StationListItem
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * The Home list: top bar, banners, shortcuts and sort tabs, then the stations in the chosen tab's
 * order, their skeleton while they load, or a note when there are none.
 */
internal fun LazyListScope.homeScreenListContent(
    showSkeleton: Boolean,
    cityText: MutableState<String>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionGranted: MutableState<Boolean>,
    showCityDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    openAuthedWeb: suspend (url: String, title: String?) -> Unit,
    banners: MutableState<List<HomepageBanner>>,
    context: Context,
    sortTabs: List<String>,
    selectedSort: MutableState<Int>,
    stations: MutableState<List<StationListItem>>,
    loadingStations: MutableState<Boolean>
) {
    // None of these items gets a key or content type, and the four fixed rows always come first,
    // so the body's first row is always at index 4.
    item(content = HomeScreenTopBarItem(cityText, permissionLauncher, permissionGranted, showCityDialog, scope, openAuthedWeb))
    item(content = HomeScreenBannerItem(banners))
    // The five shortcuts share the row width equally through weight(1f) in Shortcut. The first
    // four are built with scope and openAuthedWeb, and customer service takes only the context.
    item {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            Shortcut("搜索电站", Icons.Filled.Search, SearchStationAction(scope, openAuthedWeb))
            Shortcut("我的订单", Icons.AutoMirrored.Filled.ReceiptLong, OpenMyOrderAction(scope, openAuthedWeb))
            Shortcut("卡券中心", Icons.Filled.ConfirmationNumber, OpenDiscountAction(scope, openAuthedWeb))
            Shortcut("我要开票", Icons.Filled.Receipt, OpenInvoiceAction(scope, openAuthedWeb))
            Shortcut("在线客服", Icons.Filled.SupportAgent, OpenCustomerServiceAction(context))
        }
    }
    // Tab i is drawn in colour and bold when selectedSort equals i. A tap goes through
    // SortTabSelect with a setter for selectedSort and this index, and the body below sorts again
    // on the next composition.
    item {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            sortTabs.forEachIndexed { index, tab ->
                val selected = selectedSort.value == index
                Text(
                    text = tab,
                    modifier = Modifier
                        .clickable(onClick = SortTabSelect({ selectedSort.value = it }, index))
                        .padding(vertical = 6.dp),
                    color = if (selected) Color(0xFF2F80D3) else Color(0xFF8F98A3),
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
    when {
        // The skeleton is checked first, so while it shows, any stations already loaded are
        // hidden.
        showSkeleton -> items(3) { StationSkeleton() }
        // The note also needs the load to be finished. An empty list during a pull to refresh
        // (loading and refreshing both true, so no skeleton) falls through to the else branch and
        // shows no rows instead of the note.
        stations.value.isEmpty() && !loadingStations.value -> item {
            Text(
                "附近暂无电站",
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                color = Color(0xFF8F98A3),
                fontSize = 14.sp
            )
        }
        else -> items(sortedStations(stations.value, selectedSort.value)) { StationCard(it) }
    }
}

/** Sort tab 1: cheapest first; 2: most free guns first; otherwise nearest first. Unknown values go last. */
private fun sortedStations(list: List<StationListItem>, sort: Int): List<StationListItem> = when (sort) {
    // Prices arrive as strings, and a missing or unparsable one maps to Double.MAX_VALUE and sorts
    // last. Example: "1.2", null, "0.9" sorts to 0.9, 1.2, then the null one.
    1 -> list.sortedBy { it.currentPrice?.toDoubleOrNull() ?: Double.MAX_VALUE }
    // The sort is descending, so a missing freeGun, counted as -1, lands after every real count, 0
    // included. Equal counts keep their list order because the sort is stable.
    2 -> list.sortedByDescending { it.freeGun ?: -1 }
    else -> list.sortedBy { it.userDistance ?: Double.MAX_VALUE }
}

/** The city button (a tap picks a city or asks for the location) and the my-orders button. */
@Composable
internal fun TopBar(cityText: String, onCityClick: () -> Unit, onMyOrderClick: () -> Unit) {
    // The Spacer with weight 1 takes all the free width, which pushes the my-orders button to the
    // far end however long the city name is.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Clip comes before clickable, so the ripple stays inside the pill shape. The padding
        // after clickable is part of the touch area.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .clickable(onClick = onCityClick)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.LocationOn, contentDescription = null, tint = Color(0xFF2F80D3), modifier = Modifier.size(18.dp))
            Text(cityText, color = Color(0xFF1F2329), fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = Color(0xFF8F98A3))
        }
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onMyOrderClick) {
            Icon(Icons.AutoMirrored.Filled.ReceiptLong, contentDescription = "我的订单", tint = Color(0xFF1F2329))
        }
    }
}

/** The banners side by side, one fixed-size card each, scrolled sideways. */
@Composable
internal fun BannerRow(list: List<HomepageBanner>) {
    // The fixed size is handed to BannerRowItem once, and the function it returns draws card idx
    // within the LazyRow's item scope.
    val bannerItem = BannerRowItem(list, bannerWidth = 300f, bannerHeight = 120f)
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // No key is passed, so Compose identifies the banner cards by their position in the list.
        items(count = list.size, contentType = BannerRowContentType(BannerRowNoKey, list)) { idx ->
            bannerItem(this, idx)
        }
    }
}

/**
 * Shortcut must sit in a Row because weight(1f) comes from RowScope, and the clip before clickable
 * keeps the ripple inside the rounded square.
 */
@Composable
private fun RowScope.Shortcut(title: String, icon: ImageVector, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, contentDescription = null, tint = Color(0xFF2F80D3), modifier = Modifier.size(26.dp))
        Spacer(Modifier.height(4.dp))
        Text(title, color = Color(0xFF1F2329), fontSize = 12.sp)
    }
}

/** One station: name and distance, address, price and free/total guns, tags. */
@Composable
private fun StationCard(station: StationListItem) {
    // A missing name or address shows as empty text, a missing price as --, and missing gun counts
    // as 0.
    StationCardFrame {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                station.info?.stationName.orEmpty(),
                modifier = Modifier.weight(1f),
                color = Color(0xFF1F2329),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            // Distance is shown only when it is known, with two decimals and Locale.ROOT so that
            // the separator is always a dot: 1.234 becomes 1.23km.
            station.userDistance?.let {
                Text(String.format(Locale.ROOT, "%.2fkm", it), color = Color(0xFF8F98A3), fontSize = 12.sp)
            }
        }
        Text(station.info?.address.orEmpty(), color = Color(0xFF8F98A3), fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "¥${station.currentPrice ?: "--"}/度",
                modifier = Modifier.weight(1f),
                color = Color(0xFFE4572E),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // Fast guns and all guns are shown as free/total pairs, so freeFastGun 2 and
            // totalFastGun 4 read 快充空闲 2/4.
            Text("快充空闲 ${station.freeFastGun ?: 0}/${station.totalFastGun ?: 0}", color = Color(0xFF1F2329), fontSize = 12.sp)
            Spacer(Modifier.width(10.dp))
            Text("空闲 ${station.freeGun ?: 0}/${station.totalGun ?: 0}", color = Color(0xFF1F2329), fontSize = 12.sp)
        }
        // Null tag lists, null names and blank names are dropped, so a station whose tags are all
        // blank gets no tag row at all.
        val tags = station.tagList.orEmpty().mapNotNull { it.tagName }.filter { it.isNotBlank() }
        if (tags.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                tags.forEach {
                    Text(
                        it,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0x1A2F80D3))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Color(0xFF2F80D3),
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}

/** Grey bars in the shape of a station card, shown while the stations load. */
@Composable
private fun StationSkeleton() {
    // Draws three bars at 60%, 90% and 40% of the width inside the same frame that StationCard
    // uses.
    StationCardFrame {
        listOf(0.6f, 0.9f, 0.4f).forEach {
            Box(
                Modifier
                    .fillMaxWidth(it)
                    .height(14.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFFE9EDF2))
            )
        }
    }
}

/**
 * This shell is shared by StationCard and StationSkeleton. It has 12dp side padding and no
 * elevation, and it stacks the content in a Column spaced 6dp apart, so each composable a caller
 * emits becomes its own line.
 */
@Composable
private fun StationCardFrame(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            content()
        }
    }
}
