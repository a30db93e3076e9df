/*
 * Resubmits a task through the monitor and reports the result.
 */
package com.calnovik.toolkit

import androidx.compose.runtime.MutableState

internal suspend fun retryTask(
    monitor: TaskMonitor,
    platform: RemotePlatform,
    task: RemoteTask,
    banner: MutableState<String?>,
    errorMessage: MutableState<String?>,
) {
    // The banner and error updates sit inside runCatching, so they run only after retry returns.
    runCatching {
        monitor.retry(platform, task.id)
        banner.value = "已重新提交 #${task.id}"
        errorMessage.value = null
    }
        .onFailure { error ->
            errorMessage.value = error.message
        }
}
