package com.calnovik.toolkit

import androidx.compose.runtime.MutableState

internal suspend fun loadMoreTasks(
    monitor: TaskMonitor,
    platform: RemotePlatform,
    errorMessage: MutableState<String?>,
) {
    // Failures are stored, never thrown. An exception without a message stores null.
    runCatching { monitor.loadMore(platform) }
        .onFailure { error ->
            errorMessage.value = error.message
        }
}
