/*
 * Defines the app's five tabs, each pairing a label with a Material filled icon.
 */
package com.calnovik.toolkit

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entries follow declaration order, so iterating JackieTab.entries yields Cursor first and
 * Settings last.
 */
enum class JackieTab(val label: String, val icon: ImageVector) {
    Cursor("Cursor", Icons.Filled.Terminal),
    Pc("", Icons.Filled.Computer),
    LiveDev("", Icons.Filled.Forum),
    Services("", Icons.Filled.Dashboard),
    Settings("", Icons.Filled.Settings),
}
