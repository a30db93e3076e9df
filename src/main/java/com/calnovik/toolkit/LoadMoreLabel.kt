/*
 * Renders the inside of a load-more control in a row: one text label, preceded by a small spinner
 * only while the loading flag is true.
 */
package com.calnovik.toolkit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.LoadMoreLabel(loadingMore: Boolean) {
    if (loadingMore) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        // The gap only accompanies the spinner, so the idle label starts flush in the row.
        Spacer(Modifier.size(8.dp))
    }
    Text(if (loadingMore) "加载中…" else "加载更多（+10）")
}
