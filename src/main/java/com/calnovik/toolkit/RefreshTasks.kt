package com.calnovik.toolkit

import androidx.compose.runtime.MutableState

internal suspend fun refreshTasks(
    monitor: TaskMonitor,
    platform: RemotePlatform,
    errorMessage: MutableState<String?>,
) {
    // Failures are stored, never thrown, like loadMoreTasks.
    runCatching { monitor.refresh(platform) }
        .onFailure { error ->
            errorMessage.value = error.message
        }
}
