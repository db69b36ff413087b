/*
 * Describes a release to download; changelog defaults to null, force to false.
 */
package com.lanritec.client.data.model

data class UpgradeInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val changelog: String? = null,
    val force: Boolean = false
)
