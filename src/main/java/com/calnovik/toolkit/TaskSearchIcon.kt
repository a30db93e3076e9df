/*
 * Shows the search toggle icon: a close icon with its description while task search is open,
 * otherwise a search icon, tinted with Accent.
 */
package com.calnovik.toolkit

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun TaskSearchIcon(showTaskSearch: Boolean) {
    Icon(
        imageVector = if (showTaskSearch) Icons.Filled.Close else Icons.Filled.Search,
        contentDescription = if (showTaskSearch) "关闭搜索" else "搜索",
        tint = Accent
    )
}
