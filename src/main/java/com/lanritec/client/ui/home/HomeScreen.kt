package com.lanritec.client.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lanritec.client.R
import com.lanritec.client.data.model.HomepageBanner
import com.lanritec.client.data.model.StationListItem
import com.lanritec.client.data.model.unwrap
import com.lanritec.client.data.network.ApiService
import com.lanritec.client.data.storage.TokenStore
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * The Home tab: the stations around the chosen point (the first city of R.array.home_cities until another
 * city is picked or the location permission is granted), banners, shortcuts, pull to refresh, and
 * the charging button while the logged-in user has a charge under way.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun HomeScreen(paddingValues: PaddingValues, apiService: ApiService, tokenStore: TokenStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val cities = remember { homeCities(context) }

    val cityText = remember { mutableStateOf(cities.first().name) }
    // Null sends no point: the backend then answers for its default one, the first city.
    val coords = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val permissionGranted = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val showCityDialog = remember { mutableStateOf(false) }
    val showSearchDialog = remember { mutableStateOf(false) }
    val searchKeyword = remember { mutableStateOf("") }
    val banners = remember { mutableStateOf<List<HomepageBanner>>(emptyList()) }
    // Tab i sorts by rule i of sortedStations: distance, price, free guns.
    val sortTabs = remember { listOf("距离最近", "价格最低", "空闲最多") }
    val selectedSort = remember { mutableStateOf(0) }
    val stations = remember { mutableStateOf<List<StationListItem>>(emptyList()) }
    // True from the start, as the first load starts at once.
    val loadingStations = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val showChargingBtn = remember { mutableStateOf(false) }
    val chargingConnectorId = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionGranted.value = granted
    }
    val pullRefreshState = rememberPullRefreshState(
        refreshing = refreshing.value,
        onRefresh = PullRefreshLaunch(
            scope, refreshing, coords, loadingStations, apiService, toast, stations,
            tokenStore, showChargingBtn, chargingConnectorId
        )
    )

    // With the permission, at start or once granted, the device's position becomes the point.
    DisposableEffect(permissionGranted.value) {
        if (permissionGranted.value) useDeviceLocation(context, cityText, coords)
        NoOpDisposable()
    }
    // Every new point reloads the list; a reload still running for the old one is cancelled.
    LaunchedEffect(coords.value) {
        loadStations(coords, loadingStations, apiService, toast, refreshing, stations)
    }
    LaunchedEffect(Unit) {
        runCatching { apiService.homepageBanners().unwrap() }.getOrNull()?.let { banners.value = it }
    }
    // The charge is looked up on every resume, the first one included.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch { loadChargingEntryOnResume(tokenStore, showChargingBtn, chargingConnectorId, apiService) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    LaunchedEffect(toast.value) {
        toast.value?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            toast.value = null
        }
    }

    Column(Modifier.fillMaxSize().padding(paddingValues)) {
        KeywordSearchBar { showSearchDialog.value = true }
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f).pullRefresh(pullRefreshState)) {
            HomeScreenBoxContent(
                pullRefreshState = pullRefreshState,
                tokenStore = tokenStore,
                context = context,
                // A pull keeps the list in place; any other load shows the skeleton instead.
                showSkeleton = loadingStations.value && !refreshing.value,
                cityText = cityText,
                permissionLauncher = permissionLauncher,
                permissionGranted = permissionGranted,
                showCityDialog = showCityDialog,
                scope = scope,
                banners = banners,
                sortTabs = sortTabs,
                selectedSort = selectedSort,
                stations = stations,
                loadingStations = loadingStations,
                refreshing = refreshing,
                showChargingBtn = showChargingBtn,
                chargingConnectorId = chargingConnectorId
            )
        }
    }

    if (showCityDialog.value) {
        CityDialog(cities, cityText, coords, showCityDialog)
    }
    if (showSearchDialog.value) {
        SearchDialog(searchKeyword, toast, showSearchDialog)
    }
}

/** Loads the stations around coords (null: the backend's default point) into stations. */
internal suspend fun loadStations(
    coords: MutableState<Pair<Double, Double>?>,
    loadingStations: MutableState<Boolean>,
    api: ApiService,
    toast: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    stations: MutableState<List<StationListItem>>
) {
    loadingStations.value = true
    try {
        val resp = api.stationList(coords.value?.first, coords.value?.second)
        val list = resp.unwrap()
        if (list != null) stations.value = list else toast.value = resp.msg ?: resp.message ?: "电站加载失败"
    } catch (e: CancellationException) {
        // Cancelled by a newer point, whose load clears the flags itself.
        throw e
    } catch (e: Exception) {
        toast.value = "网络异常，请稍后重试"
    }
    loadingStations.value = false
    refreshing.value = false
}

/** Shows the charging button when the logged-in user has a charge under way, and hides it otherwise. */
internal suspend fun loadChargingEntry(
    tokenStore: TokenStore,
    showChargingBtn: MutableState<Boolean>,
    chargingConnectorId: MutableState<String?>,
    api: ApiService
) {
    // Without a login there is no charge to look up.
    val connectorId = if (tokenStore.accessToken().isNullOrBlank()) {
        null
    } else {
        runCatching { api.chargingOrder().unwrap()?.connectorId }.getOrNull()
    }
    chargingConnectorId.value = connectorId
    showChargingBtn.value = !connectorId.isNullOrBlank()
}

/** The H5 page of the charge on a connector, the one the scan screen opens for a charger. */
internal fun chargingDetailUrl(connectorId: String): String =
    "https://scanner.example/#/pages/station/charge/charging?id=$connectorId"

/** The cities of the city dialog, from R.array.home_cities ("name,lat,lon" each). */
private fun homeCities(context: Context): List<CityOption> =
    context.resources.getStringArray(R.array.home_cities).map {
        val (name, lat, lon) = it.split(',')
        CityOption(name, lat.toDouble(), lon.toDouble())
    }

/**
 * Makes the device's last known position the point, labelled "当前位置". With none known the point
 * is cleared, so the backend's default one is used.
 */
@SuppressLint("MissingPermission")
private fun useDeviceLocation(
    context: Context,
    cityText: MutableState<String>,
    coords: MutableState<Pair<Double, Double>?>
) {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val location = locationManager.getProviders(true).firstNotNullOfOrNull { locationManager.getLastKnownLocation(it) }
    LocationResultHandler(cityText)(location?.provider.orEmpty())
    CoordsResultHandler(coords)(location?.let { Pair(it.latitude, it.longitude) })
}

/** The keyword search field above the list; a tap opens the keyword dialog. */
@Composable
private fun KeywordSearchBar(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.Search, contentDescription = null, tint = Color(0xFF8F98A3), modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("输入关键词搜索", color = Color(0xFF8F98A3), fontSize = 14.sp)
    }
}

@Composable
private fun CityDialog(
    cities: List<CityOption>,
    cityText: MutableState<String>,
    coords: MutableState<Pair<Double, Double>?>,
    showCityDialog: MutableState<Boolean>
) {
    AlertDialog(
        onDismissRequest = CloseCityDialog(showCityDialog),
        title = { Text("选择城市") },
        text = {
            Column {
                cities.forEach { city ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = SelectCity(city, cityText, coords, showCityDialog))
                            .padding(vertical = 12.dp)
                    ) {
                        CityLabel(city)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = CloseCityDialog(showCityDialog)) { Text("取消") } }
    )
}

@Composable
private fun SearchDialog(
    searchKeyword: MutableState<String>,
    toast: MutableState<String?>,
    showSearchDialog: MutableState<Boolean>
) {
    AlertDialog(
        onDismissRequest = CloseSearchDialogAction(showSearchDialog),
        title = { Text("关键词搜索") },
        text = {
            OutlinedTextField(
                value = searchKeyword.value,
                onValueChange = SearchKeywordChangeHandler(searchKeyword),
                placeholder = { Text("电站名称或地址") },
                singleLine = true
            )
        },
        confirmButton = {
            TextButton(onClick = SearchConfirmAction(searchKeyword, toast, showSearchDialog)) { Text("搜索") }
        },
        dismissButton = { TextButton(onClick = CloseSearchDialogAction(showSearchDialog)) { Text("取消") } }
    )
}
