/*
 * Asks TaskMonitor to reload one platform's list and turns any failure other than cancellation
 * into the shown error text; a success leaves errorMessage untouched.
 */
package com.calnovik.toolkit

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun refreshTasks(
    monitor: TaskMonitor,
    platform: RemotePlatform,
    errorMessage: MutableState<String?>,
) {
    // Failures are stored, never thrown, and a cancellation goes on, like loadMoreTasks.
    runCatching { monitor.refresh(platform) }
        .onFailure { error ->
            if (error is CancellationException) throw error
            errorMessage.value = error.message
        }
}
