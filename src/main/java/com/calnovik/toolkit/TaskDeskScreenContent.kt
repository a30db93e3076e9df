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
     * The operator lets a held instance be called like a composable function with the scaffold's
     * padding.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Outer padding comes before verticalScroll, so the insets stay fixed while content
        // scrolls. The 16.dp padding comes after it, so it scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The banner shows only while the state is non-null. Tapping it sets the state back to
            // null, which removes it on the next composition.
            val w = bannerDelegate.value
            if (w != null) {
                Text(
                    text = w,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { bannerDelegate.value = null }
                        .background(Color(0xFFE7F6EB), RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    color = Color(0xFF166534),
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Read from tasks, not displayedTasks, so collapsing or searching the list never hides
            // the active task. This is null when no task is running or queued.
            val currentRunning = tasks.firstOrNull { it.status == "running" || it.status == "queued" }
            StatusCard(
                connected = prefs.isPaired(platform),
                runningTask = currentRunning,
                errorMessage = errorMessageDelegate.value,
            )
            val t = titleDelegate.value
            // Keyed on the state object rather than its value, so typing does not create a new
            // callback on every keystroke.
            val onTitle: (String) -> Unit = remember(titleDelegate) {
                { s: String -> titleDelegate.value = s }
            }
            val p = projectDelegate.value
            val onProj: (ProjectTarget) -> Unit = remember(projectDelegate) {
                { s: ProjectTarget -> projectDelegate.value = s }
            }
            val plat = platform
            val eng = monitor
            val att = attachments
            val fl = fileLinks
            val busy = submittingDelegate.value
            // Any platform other than Claude and CursorPc gets the plain Mac label.
            val ctaText = when (plat) {
                RemotePlatform.Claude -> "提交到 Mac Claude"
                RemotePlatform.CursorPc -> "提交到 PC"
                else -> "提交到 Mac"
            }
            // Unkeyed, so the lambda from the first composition is reused for the life of this
            // call site.
            val updateErr: (String) -> Unit = remember {
                { s: String -> errorMessageDelegate.value = s }
            }
            val sub = scope
            val hld = draftHolder
            // The callback is rebuilt only when one of these keys changes identity. Otherwise
            // SubmitCard keeps the same lambda across recompositions.
            val onSub = remember(
                sub,
                att,
                titleDelegate,
                fl,
                eng,
                plat,
                projectDelegate,
                hld,
            ) {
                { withSkin: Boolean ->
                    launchSubmit(
                        sub,
                        submittingDelegate,
                        att,
                        fl,
                        eng,
                        plat,
                        hld,
                        titleDelegate,
                        projectDelegate,
                        bannerDelegate,
                        errorMessageDelegate,
                        withSkin,
                    )
                    // The explicit Unit fixes the lambda type as (Boolean) -> Unit for
                    // onSubmit.
                    Unit
                }
            }
            SubmitCard(
                title = t,
                onTitleChange = onTitle,
                project = p,
                onProjectChange = onProj,
                platform = plat,
                monitor = eng,
                attachments = att,
                fileLinks = fl,
                submitting = busy,
                submitLabel = ctaText,
                onError = updateErr,
                onSubmit = onSub,
            )
            val show = showAllTasksDelegate.value
            val showSrch = showTaskSearchDelegate.value
            val search = taskSearchQueryDelegate.value
            val onTog = remember {
                { showAllTasksDelegate.value = showAllTasksDelegate.value.not() }
            }
            val onToggleSrch = remember {
                {
                    showTaskSearchDelegate.value = showTaskSearchDelegate.value.not()
                    // This reads the value after the flip, so the query is cleared only when
                    // search has just been closed. A reopened search then starts empty.
                    if (!showTaskSearchDelegate.value) {
                        taskSearchQueryDelegate.value = ""
                    }
                }
            }
            val onSrcChg = remember {
                { s: String -> taskSearchQueryDelegate.value = s }
            }
            // This is keyed on scope, monitor and platform, so a platform switch yields a refresh
            // bound to the new platform.
            val onRef = remember(sub, eng, plat) {
                { launchRefresh(sub, eng, plat, errorMessageDelegate) }
            }
            // Opening a detail only records the selection. Nothing is launched here.
            val onTaskDetail = remember {
                { t: RemoteTask -> selectedTaskDelegate.value = t }
            }
            val onAttachment = remember(sub, eng, plat) {
                { t: RemoteTask -> launchChangeAttachment(sub, eng, plat, errorMessageDelegate, t) }
            }
            val onEditTitle = remember(sub, eng, plat) {
                { t: RemoteTask -> launchEditTitle(sub, eng, plat, bannerDelegate, errorMessageDelegate, t) }
            }
            val onCategory = remember(sub, eng, plat) {
                { t: RemoteTask -> launchChangeCategory(sub, eng, plat, bannerDelegate, errorMessageDelegate, t) }
            }
            TaskListCard(
                tasks = displayedTasks,
                showAllTasks = show,
                showTaskSearch = showSrch,
                taskSearchQuery = search,
                hasMore = hasMore,
                loadingMore = loadingMore,
                onToggleShowAll = onTog,
                onToggleTaskSearch = onToggleSrch,
                onTaskSearchQueryChange = onSrcChg,
                onLoadMore = onRef,
                onTaskClick = onTaskDetail,
                onToggleVerified = onAttachment,
                onRetry = onEditTitle,
                onPause = onCategory,
            )
        }
    }

    /**
     * Companion functions cannot reach instance fields, so each launched block sees only the state
     * handles passed in as arguments.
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
            withSkin: Boolean,
        ) {
            // This returns at once and runs TaskDeskLaunch10 in scope. The composable does not
            // wait for the submission. Any submitting, banner or error updates happen through the
            // passed states.
            scope.launch(
                block = TaskDeskLaunch10(
                    submittingState,
                    attachments,
                    fileLinks,
                    monitor,
                    platform,
                    withSkin,
                    draftHolder,
                    titleState,
                    projectState,
                    bannerState,
                    errorMessageState,
                ),
            )
        }

        private fun launchRefresh(
            scope: CoroutineScope,
            monitor: TaskMonitor,
            platform: RemotePlatform,
            errorMessageState: MutableState<String?>,
        ) {
            // Refresh errors can reach the screen only through errorMessageState. No banner state
            // is passed here.
            scope.launch(block = TaskDeskLaunch18(monitor, platform, errorMessageState))
        }

        private fun launchChangeAttachment(
            scope: CoroutineScope,
            monitor: TaskMonitor,
            platform: RemotePlatform,
            errorMessageState: MutableState<String?>,
            task: RemoteTask,
        ) {
            // Unlike title and category edits, this receives no banner state. The only feedback it
            // can write is an error message.
            scope.launch(block = TaskDeskLaunch12(monitor, task, platform, errorMessageState))
        }

        private fun launchEditTitle(
            scope: CoroutineScope,
            monitor: TaskMonitor,
            platform: RemotePlatform,
            bannerState: MutableState<String?>,
            errorMessageState: MutableState<String?>,
            task: RemoteTask,
        ) {
            scope.launch(block = TaskDeskLaunch13(monitor, platform, task, bannerState, errorMessageState))
        }

        private fun launchChangeCategory(
            scope: CoroutineScope,
            monitor: TaskMonitor,
            platform: RemotePlatform,
            bannerState: MutableState<String?>,
            errorMessageState: MutableState<String?>,
            task: RemoteTask,
        ) {
            scope.launch(block = TaskDeskLaunch14(monitor, platform, task, bannerState, errorMessageState))
        }
    }
}
