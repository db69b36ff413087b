/*
 * Draws one homepage banner for a lazy row. The item at the given index is cast to HomepageBanner
 * and shown as an image inside a white card with rounded corners and no elevation. Width and
 * height come from the constructor, so every banner drawn by one instance has the same size.
 */
package com.lanritec.client.ui.home

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanritec.client.data.model.HomepageBanner

internal class BannerRowItem(
    private val items: List<Any?>,
    private val bannerWidth: Float,
    private val bannerHeight: Float,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        idx: Int,
    ) {
        // The cast throws ClassCastException if items holds anything other than a HomepageBanner
        // at this index.
        val banner = items[idx] as HomepageBanner
        Card(
            modifier = Modifier.width(bannerWidth.dp).height(bannerHeight.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            // Crop scales the image to fill the card and trims the overflow; a null title falls
            // back to a fixed description.
            AsyncImage(
                model = banner.imageUrl,
                contentDescription = banner.title ?: "首页广告",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
