/*
 * Wraps one nullable tag name; StationListItem holds a list of these.
 */
package com.lanritec.client.data.model

data class StationTag(
    val tagName: String?
)
