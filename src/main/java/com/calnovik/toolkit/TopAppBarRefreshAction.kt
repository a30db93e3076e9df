/*
 * Renders the refresh slot of a top app bar row: while refreshing it shows a small spinner,
 * otherwise an accent-coloured clickable label that launches refreshTasks in the given scope. The
 * refreshing flag is fixed for each instance, so a new instance must be built when it changes for
 * the row to switch.
 */
package com.calnovik.toolkit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TopAppBarRefreshAction(
    private val refreshing: Boolean,
    private val scope: CoroutineScope,
    private val monitor: TaskMonitor,
    private val platform: RemotePlatform,
    private val errorMessage: MutableState<String?>,
) {
    @Composable
    fun RowScope.Content() {
        if (refreshing) {
            CircularProgressIndicator(
                modifier = Modifier.padding(end = 16.dp).size(20.dp),
                strokeWidth = 2.dp,
            )
            return
        }
        // Keyed on scope, monitor and platform, so the click handler is recreated only when one of
        // them changes; each click launches a separate coroutine.
        val onRefresh: () -> Unit = remember(scope, monitor, platform) {
            { scope.launch { refreshTasks(monitor, platform, errorMessage) } }
        }

        Text(
            text = "刷新",
            modifier = Modifier
                .clickable(onClick = onRefresh)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            color = Accent,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
