/*
 * Renders the task desk's scrolling body and turns user actions into coroutines. The class keeps
 * no state of its own: it reads and writes the MutableState and SnapshotStateList objects it is
 * given. Each composition draws a dismissible banner, a status card, a submit form and a task
 * list, and builds the callbacks those cards need. Remote work (submit, load more, verify, retry,
 * pause) goes through companion helpers. Each helper launches a block object in the given scope
 * and returns at once. Results come back only through the banner, error and submitting states.
 */
package com.calnovik.toolkit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the task desk screen: banner, status, submit form and task list
 * in a scrolling column placed inside the given padding.
 */
internal class TaskDeskScreenContent(
    private val scrollState: ScrollState,
    private val prefs: AppPreferences,
    private val platform: RemotePlatform,
    private val tasks: List<RemoteTask>,
    private val titleDelegate: MutableState<String>,
    private val projectDelegate: MutableState<ProjectTarget>,
    private val monitor: TaskMonitor,
    private val attachments: SnapshotStateList<LocalAttachment>,
    private val fileLinks: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val draftHolder: TaskDraftHolder,
    private val displayedTasks: List<RemoteTask>,
    private val hasMore: Boolean,
    private val loadingMore: Boolean,
    private val bannerDelegate: MutableState<String?>,
    private val errorMessageDelegate: MutableState<String?>,
    private val submittingDelegate: MutableState<Boolean>,
    private val showAllTasksDelegate: MutableState<Boolean>,
    private val showTaskSearchDelegate: MutableState<Boolean>,
    private val taskSearchQueryDelegate: MutableState<String>,
    private val selectedTaskDelegate: MutableState<RemoteTask?>,
) {

    /**
     * As an operator, an instance is called like a composable function, for example
     * content(innerPadding). Every read of a delegate's value below subscribes this composition to
     * that state.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The scaffold's innerPadding is applied before verticalScroll, so it stays fixed outside
        // the scrolling area. The 16.dp padding comes after it, so it scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The value is copied into a local so the null check gives a non-null String. Tapping
            // the banner sets the state to null, which removes it on the next recomposition.
            val banner = bannerDelegate.value
            if (banner != null) {
                Text(
                    text = banner,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { bannerDelegate.value = null }
                        .background(Color(0xFFE7F6EB), RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    color = Color(0xFF166534),
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // This searches the full tasks list, not displayedTasks, so the status card is
            // unaffected by filtering or paging. The first match in list order wins. For example,
            // [done, queued, running] yields the queued task. If no task is running or queued, the
            // result is null.
            val currentRunning = tasks.firstOrNull { it.status == "running" || it.status == "queued" }
            StatusCard(
                connected = prefs.isPaired(platform),
                runningTask = currentRunning,
                errorMessage = errorMessageDelegate.value,
            )
            // Keying remember on the state object keeps the same lambda instance across
            // recompositions. A new lambda is built only when a different state object is passed
            // in.
            val onTitleChange: (String) -> Unit = remember(titleDelegate) {
                { s: String -> titleDelegate.value = s }
            }
            val onProjectChange: (ProjectTarget) -> Unit = remember(projectDelegate) {
                { s: ProjectTarget -> projectDelegate.value = s }
            }
            // Only Claude and CursorPc get their own labels. Every other platform falls through to
            // the Mac label.
            val ctaText = when (platform) {
                RemotePlatform.Claude -> "提交到 Mac Claude"
                RemotePlatform.CursorPc -> "提交到 PC"
                else -> "提交到 Mac"
            }
            val onError: (String) -> Unit = remember {
                { s: String -> errorMessageDelegate.value = s }
            }
            // The returned lambda takes queueJump from SubmitCard on each call, so one remembered
            // callback serves both the normal submit and the queue-jump submit.
            val onSubmit = remember(
                scope,
                attachments,
                titleDelegate,
                fileLinks,
                monitor,
                platform,
                projectDelegate,
                draftHolder,
            ) {
                { queueJump: Boolean ->
                    launchSubmit(
                        scope,
                        submittingDelegate,
                        attachments,
                        fileLinks,
                        monitor,
                        platform,
                        draftHolder,
                        titleDelegate,
                        projectDelegate,
                        bannerDelegate,
                        errorMessageDelegate,
                        queueJump,
                    )
                }
            }
            // The title, project and submitting flag are passed as current values, so typing or a
            // change in submitting recomposes this card with fresh values.
            SubmitCard(
                title = titleDelegate.value,
                onTitleChange = onTitleChange,
                project = projectDelegate.value,
                onProjectChange = onProjectChange,
                platform = platform,
                monitor = monitor,
                attachments = attachments,
                fileLinks = fileLinks,
                submitting = submittingDelegate.value,
                submitLabel = ctaText,
                onError = onError,
                onSubmit = onSubmit,
            )
            // Flips the flag on every call, so two calls restore the original value.
            val onToggleShowAll = remember {
                { showAllTasksDelegate.value = showAllTasksDelegate.value.not() }
            }
            val onToggleTaskSearch = remember {
                {
                    // The flag is flipped before it is read, so the check below sees the new
                    // value.
                    showTaskSearchDelegate.value = showTaskSearchDelegate.value.not()
                    if (!showTaskSearchDelegate.value) {
                        // The query is cleared only when search is being closed. Opening search
                        // keeps whatever query the state already holds.
                        taskSearchQueryDelegate.value = ""
                    }
                }
            }
            val onTaskSearchQueryChange = remember {
                { s: String -> taskSearchQueryDelegate.value = s }
            }
            // This is keyed on scope, monitor and platform, so a platform switch yields a load-more
            // bound to the new platform.
            val onLoadMore = remember(scope, monitor, platform) {
                { launchLoadMore(scope, monitor, platform, errorMessageDelegate) }
            }
            // This only records the selection in the shared state. It starts no coroutine.
            val onTaskClick = remember {
                { t: RemoteTask -> selectedTaskDelegate.value = t }
            }
            // Like load-more, this is rebuilt when the scope, monitor or platform changes, so the
            // toggle always targets the current platform.
            val onToggleVerified = remember(scope, monitor, platform) {
                { t: RemoteTask -> launchToggleVerified(scope, monitor, platform, errorMessageDelegate, t) }
            }
            val onRetry = remember(scope, monitor, platform) {
                { t: RemoteTask -> launchRetry(scope, monitor, platform, bannerDelegate, errorMessageDelegate, t) }
            }
            val onPause = remember(scope, monitor, platform) {
                { t: RemoteTask -> launchPause(scope, monitor, platform, bannerDelegate, errorMessageDelegate, t) }
            }
            // The list shows displayedTasks, while the status card above used the full tasks list.
            // hasMore and loadingMore pass through unchanged from the constructor.
            TaskListCard(
                tasks = displayedTasks,
                showAllTasks = showAllTasksDelegate.value,
                showTaskSearch = showTaskSearchDelegate.value,
                taskSearchQuery = taskSearchQueryDelegate.value,
                hasMore = hasMore,
                loadingMore = loadingMore,
                onToggleShowAll = onToggleShowAll,
                onToggleTaskSearch = onToggleTaskSearch,
                onTaskSearchQueryChange = onTaskSearchQueryChange,
                onLoadMore = onLoadMore,
                onTaskClick = onTaskClick,
                onToggleVerified = onToggleVerified,
                onRetry = onRetry,
                onPause = onPause,
            )
        }
    }

    /**
     * These helpers live in the companion and receive everything as parameters, so each launched
     * block depends only on its arguments. The Job returned by launch is dropped, so nothing here
     * can cancel or await these blocks.
     */
    companion object {
        /** Launches the submission of the current draft in [scope]. */
        private fun launchSubmit(
            scope: CoroutineScope,
            submittingState: MutableState<Boolean>,
            attachments: SnapshotStateList<LocalAttachment>,
            fileLinks: SnapshotStateList<String>,
            monitor: TaskMonitor,
            platform: RemotePlatform,
            draftHolder: TaskDraftHolder,
            titleState: MutableState<String>,
            projectState: MutableState<ProjectTarget>,
            bannerState: MutableState<String?>,
            errorMessageState: MutableState<String?>,
            queueJump: Boolean,
        ) {
            // This returns at once and runs SubmitTaskBlock in scope. The composable does not
            // wait for the submission. Any submitting, banner or error updates happen through the
            // passed states.
            scope.launch(
                block = SubmitTaskBlock(
                    submittingState,
                    attachments,
                    fileLinks,
                    monitor,
                    platform,
                    queueJump,
                    draftHolder,
                    titleState,
                    projectState,
                    bannerState,
                    errorMessageState,
                ),
            )
        }

        /**
         * Takes no banner state, so a successful load gives no banner message.
         */
        private fun launchLoadMore(
            scope: CoroutineScope,
            monitor: TaskMonitor,
            platform: RemotePlatform,
            errorMessageState: MutableState<String?>,
        ) {
            // Load-more errors can reach the screen only through errorMessageState. No banner state
            // is passed here.
            scope.launch(block = LoadMoreBlock(monitor, platform, errorMessageState))
        }

        /**
         * The block's constructor takes the task before the platform. Retry and pause take the
         * platform first, so check argument order when editing any of them.
         */
        private fun launchToggleVerified(
            scope: CoroutineScope,
            monitor: TaskMonitor,
            platform: RemotePlatform,
            errorMessageState: MutableState<String?>,
            task: RemoteTask,
        ) {
            // Unlike retry and pause, this receives no banner state. The only feedback it
            // can write is an error message.
            scope.launch(block = ToggleVerifiedBlock(monitor, task, platform, errorMessageState))
        }

        /**
         * Retry, like pause, gets both states, so the block can report success through the banner
         * or failure through the error message.
         */
        private fun launchRetry(
            scope: CoroutineScope,
            monitor: TaskMonitor,
            platform: RemotePlatform,
            bannerState: MutableState<String?>,
            errorMessageState: MutableState<String?>,
            task: RemoteTask,
        ) {
            // The task is the snapshot the user acted on, captured when the row was clicked. It is
            // not re-read from the list when the block runs.
            scope.launch(block = RetryTaskBlock(monitor, platform, task, bannerState, errorMessageState))
        }

        private fun launchPause(
            scope: CoroutineScope,
            monitor: TaskMonitor,
            platform: RemotePlatform,
            bannerState: MutableState<String?>,
            errorMessageState: MutableState<String?>,
            task: RemoteTask,
        ) {
            // Its arguments are identical in type and order to retry's, and only the block class
            // differs.
            scope.launch(block = PauseTaskBlock(monitor, platform, task, bannerState, errorMessageState))
        }
    }
}
