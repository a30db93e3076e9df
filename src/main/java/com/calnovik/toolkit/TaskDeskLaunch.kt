/*
 * Each class is a launch block for the task desk. It captures the screen state and the task it
 * needs when it is built, and when the coroutine runs it hands them to the matching suspend
 * helper. The CoroutineScope parameter only satisfies the launch signature and goes unused.
 * Because a block captures its task, it acts on the row it was built for even if the list changes
 * before it runs.
 */
package com.calnovik.toolkit

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/** Launched block of the desk's submit buttons; queueJump is set by 运行. */
internal class SubmitTaskBlock(
    private val submitting: MutableState<Boolean>,
    private val attachments: SnapshotStateList<LocalAttachment>,
    private val fileLinks: SnapshotStateList<String>,
    private val monitor: TaskMonitor,
    private val platform: RemotePlatform,
    private val queueJump: Boolean,
    private val draftHolder: TaskDraftHolder,
    private val title: MutableState<String>,
    private val project: MutableState<ProjectTarget>,
    private val banner: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * As DeskTest checks, the 提交到 button submits with priority 0, and 运行, which sets queueJump,
     * submits with priority 1.
     */
    override suspend fun invoke(scope: CoroutineScope) = submitTask(
        submitting, attachments, fileLinks, monitor, platform, queueJump, draftHolder, title, project, banner, errorMessage,
    )
}

/** Launched block of a done task's verify chip. */
internal class ToggleVerifiedBlock(
    private val monitor: TaskMonitor,
    private val task: RemoteTask,
    private val platform: RemotePlatform,
    private val errorMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * If the server rejects the change, the chip reverts and the error text is set, as
     * aFailedVerifyRollsBackWithAnError shows.
     */
    override suspend fun invoke(scope: CoroutineScope) = toggleVerifiedTask(monitor, task, platform, errorMessage)
}

/** Launched block of a failed task's retry chip. */
internal class RetryTaskBlock(
    private val monitor: TaskMonitor,
    private val platform: RemotePlatform,
    private val task: RemoteTask,
    private val banner: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The server puts the same task id back to queued and drops its error.
     */
    override suspend fun invoke(scope: CoroutineScope) = retryTask(monitor, platform, task, banner, errorMessage)
}

/** Launched block of a running or queued task's pause button. */
internal class PauseTaskBlock(
    private val monitor: TaskMonitor,
    private val platform: RemotePlatform,
    private val task: RemoteTask,
    private val banner: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = pauseTask(monitor, platform, task, banner, errorMessage)
}

/** Launched block of the list's load-more button. */
internal class LoadMoreBlock(
    private val monitor: TaskMonitor,
    private val platform: RemotePlatform,
    private val errorMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Appends the next page; once none is left, the button gives way to the all-loaded note.
     */
    override suspend fun invoke(scope: CoroutineScope) = loadMoreTasks(monitor, platform, errorMessage)
}
