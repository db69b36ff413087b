/*
 * Holds one homepage banner's picture address and title, both nullable.
 */
package com.lanritec.client.data.model

data class HomepageBanner(
    val imageUrl: String?,
    val title: String?
)
