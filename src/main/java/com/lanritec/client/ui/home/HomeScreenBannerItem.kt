/*
 * Builds a lazy-list item that shows the banner list held in shared mutable state.
 */
package com.lanritec.client.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lanritec.client.data.model.HomepageBanner

/**
 * Reading banners.value inside the lambda makes the row recompose when the list is replaced.
 */
internal fun HomeScreenBannerItem(
    banners: MutableState<List<HomepageBanner>>
): @Composable LazyItemScope.() -> Unit = {
    BannerRow(banners.value)
}
