package com.calnovik.toolkit

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun loadMoreTasks(
    monitor: TaskMonitor,
    platform: RemotePlatform,
    errorMessage: MutableState<String?>,
) {
    // Failures are stored, never thrown; a cancellation goes on to the caller. An exception without
    // a message stores null.
    runCatching { monitor.loadMore(platform) }
        .onFailure { error ->
            if (error is CancellationException) throw error
            errorMessage.value = error.message
        }
}
