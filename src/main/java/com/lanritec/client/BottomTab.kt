/*
 * Defines the three bottom navigation tabs in declaration order, each pairing a label string with
 * a filled Material icon for the navigation bar.
 */
package com.lanritec.client

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.ui.graphics.vector.ImageVector

enum class BottomTab(val title: String, val icon: ImageVector) {
    Home("首页", Icons.Filled.Home),
    Scan("扫码", Icons.Filled.QrCodeScanner),
    Mine("我的", Icons.Filled.Person)
}
