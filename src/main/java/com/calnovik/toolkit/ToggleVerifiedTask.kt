/*
 * Calls the monitor's toggleVerified for the task and platform; a failure stores its message,
 * while success leaves errorMessage as it was.
 */
package com.calnovik.toolkit

import androidx.compose.runtime.MutableState

internal suspend fun toggleVerifiedTask(
    monitor: TaskMonitor,
    task: RemoteTask,
    platform: RemotePlatform,
    errorMessage: MutableState<String?>,
) {
    runCatching { monitor.toggleVerified(task, platform) }
        .onFailure { error ->
            errorMessage.value = error.message
        }
}
