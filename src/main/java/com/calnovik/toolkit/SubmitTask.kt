/*
 * Submits the drafted title, links and attachments as a task, clearing the draft only on success;
 * any failure just sets the error message.
 */
package com.calnovik.toolkit

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun submitTask(
    submitting: MutableState<Boolean>,
    attachments: SnapshotStateList<LocalAttachment>,
    fileLinks: SnapshotStateList<String>,
    monitor: TaskMonitor,
    platform: RemotePlatform,
    queueJump: Boolean,
    draftHolder: TaskDraftHolder,
    title: MutableState<String>,
    project: MutableState<ProjectTarget>,
    banner: MutableState<String?>,
    errorMessage: MutableState<String?>,
) {
    // The flag stays set for the whole await and is cleared after either outcome.
    submitting.value = true
    try {
        // Attachments still without a URL are skipped, not treated as errors.
        val attachmentUrls = attachments.mapNotNull { it.url }
        val prompt = composePrompt(title.value, fileLinks)
        val task = monitor.submit(
            platform,
            prompt,
            project.value,
            attachmentUrls,
            queueJump,
        )
        // Clearing happens after the submit returns, so a failure keeps the draft for retry.
        title.value = ""
        attachments.clear()
        fileLinks.clear()
        draftHolder.clearTitle(platform)
        banner.value = "任务已提交 #${task.id}"
        errorMessage.value = null
    } catch (err: Throwable) {
        errorMessage.value = err.message
    }
    submitting.value = false
}
