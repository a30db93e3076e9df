/*
 * Pauses a remote task through the monitor, then sets a banner with its id and clears the error; a
 * failure stores its message instead.
 */
package com.calnovik.toolkit

import androidx.compose.runtime.MutableState

internal suspend fun pauseTask(
    monitor: TaskMonitor,
    platform: RemotePlatform,
    task: RemoteTask,
    banner: MutableState<String?>,
    errorMessage: MutableState<String?>,
) {
    runCatching { monitor.pause(platform, task.id) }
        .onSuccess {
            banner.value = "已暂停任务 #${task.id}"
            errorMessage.value = null
        }
        .onFailure { error ->
            errorMessage.value = error.message
        }
}
