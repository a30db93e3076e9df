/*
 * Renders the task desk for one remote platform: a form with draft title, project choice and file
 * links, and a task list that can be filtered and paged. TaskDeskScreen reads per-platform maps
 * from TaskMonitor's state flows and keeps the form draft in TaskDraftHolder. Whenever the
 * platform changes it starts polling, runs a first refresh and passes each pending share to
 * importSharedFile with the current link list. Choosing a task swaps the whole screen for
 * TaskDetailScreen, while the effects declared before that switch stay active. StatusCard,
 * SubmitCard, ProjectPicker and TaskListCard own no task data; they take values and callbacks, and
 * composePrompt builds one prompt string from a title plus links.
 */
package com.calnovik.toolkit

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Palette for the cards in this file. Accent is internal and visible across the module; the other
 * colors are private to this file.
 */
private val PageBackground = Color(0xFFF7F2E8)
internal val Accent = Color(0xFFC86B3C)
private val CardBackground = Color.White
private val TaskCardBackground = Color(0xFFFAF6EC)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskDeskScreen(
    platform: RemotePlatform,
    prefs: AppPreferences,
    monitor: TaskMonitor,
    draftHolder: TaskDraftHolder,
    modifier: Modifier = Modifier,
) {
    // Shared with the top bar's refresh action and with the content, so their launches end when
    // this screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Each monitor flow holds a map keyed by platform. Only this platform's entries are read, and
    // other platforms' data stays in the monitor.
    val tasksMap by monitor.tasks.collectAsState()
    val hasMoreMap by monitor.hasMore.collectAsState()
    val loadingMoreMap by monitor.loadingMore.collectAsState()
    val refreshingMap by monitor.refreshing.collectAsState()
    // A platform with no entry yet shows an empty list.
    val list = tasksMap[platform].orEmpty()
    // Comparing with true turns a missing key, which reads as null, into false. The two lines
    // below do the same.
    val hasMore = hasMoreMap[platform] == true
    val loadingMore = loadingMoreMap[platform] == true
    val refreshing = refreshingMap[platform] == true

    // These toggles are not keyed on platform, so the show-all choice and the search text carry
    // over to a new platform, unlike the drafts and links below.
    val showAllTasksDelegate = remember { mutableStateOf(false) }
    val showTaskSearchDelegate = remember { mutableStateOf(false) }
    val taskSearchQueryDelegate = remember { mutableStateOf("") }
    // The delegates themselves go to child composables, which write them; this function only reads
    // these two values.
    val showAllTasks by showAllTasksDelegate
    val taskSearchQuery by taskSearchQueryDelegate
    // Keyed on platform, so a platform switch loads that platform's title and project from
    // draftHolder instead of keeping the previous platform's text.
    val titleDelegate = remember(platform) { mutableStateOf(draftHolder.titleFor(platform)) }
    val projectDelegate = remember(platform) { mutableStateOf(draftHolder.projectFor(platform)) }
    val title by titleDelegate
    val project by projectDelegate
    // Each change to the title or project is written back to draftHolder for the current platform.
    // The first run also saves the value just loaded.
    LaunchedEffect(title) { draftHolder.saveTitle(platform, title) }
    LaunchedEffect(project) { draftHolder.saveProject(platform, project) }

    val submittingDelegate = remember { mutableStateOf(false) }
    // Attachments and links start empty again on every platform change, and nothing here saves
    // them as drafts.
    val attachments = remember(platform) { mutableStateListOf<LocalAttachment>() }
    val fileLinks = remember(platform) { mutableStateListOf<String>() }
    val errorMessageDelegate = remember { mutableStateOf<String?>(null) }
    val bannerDelegate = remember { mutableStateOf<String?>(null) }
    // A non-null selection makes this function render the detail screen instead of the scaffold.
    val selectedTaskDelegate = remember { mutableStateOf<RemoteTask?>(null) }
    var errorMessage by errorMessageDelegate
    var banner by bannerDelegate
    var selectedTask by selectedTaskDelegate
    val scrollState = rememberScrollState()

    // Hide the banner after a while unless it has been replaced meanwhile.
    LaunchedEffect(banner) {
        banner?.let { value ->
            delay(2500)
            if (banner == value) banner = null
        }
    }

    // Recomputed only when the list, the show-all flag or the query changes.
    val filtered = remember(list, showAllTasks, taskSearchQuery) {
        // The default view hides verified tasks. Example: with task 1 verified and task 2 not,
        // only task 2 shows unless showAllTasks is true.
        var result = if (showAllTasks) list else list.filterNot { it.isVerified }
        // The query is trimmed, so a query of only spaces applies no filter.
        val query = taskSearchQuery.trim()
        if (query.isNotEmpty()) {
            result = result.filter { it.matchesSearch(query) }
        }
        result
    }

    // On a platform change, Compose disposes the old effect before starting the new one.
    // stopPolling therefore runs before startPolling for the new platform, and leaving the screen
    // also stops polling.
    DisposableEffect(platform) {
        monitor.startPolling(platform)
        onDispose {
            monitor.stopPolling()
        }
    }
    // Load failures only populate the status card's error text. Nothing here retries. A refresh
    // cancelled by a platform change or by leaving the screen is no failure.
    LaunchedEffect(platform) {
        // runCatching also catches CancellationException, which is why the handler rethrows it
        // instead of showing it as an error.
        runCatching { monitor.refresh(platform) }
            .onFailure {
                if (it is CancellationException) throw it
                errorMessage = it.message
            }
    }
    LaunchedEffect(platform) {
        // collect handles one share at a time: the import's own consume() emits null, which must
        // not cancel the upload under way, as collectLatest would. Keying on platform restarts
        // collection with the current platform and its freshly reset link list.
        PendingShareStore.pending.collect { pending ->
            importSharedFile(pending, context, monitor, platform, fileLinks, bannerDelegate, errorMessageDelegate)
        }
    }

    // The detail screen replaces the scaffold entirely. The polling, refresh and share effects
    // above are already in composition, so they keep running while it shows. Its first callback
    // clears the selection to go back, and the second replaces the selection with another task.
    if (selectedTask != null) {
        TaskDetailScreen(
            selectedTask!!,
            platform,
            prefs,
            monitor,
            { selectedTask = null },
            { selectedTask = it },
            modifier,
        )
        return
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { TopBarTitle(platform) },
                actions = {
                    with(TopAppBarRefreshAction(refreshing, scope, monitor, platform, errorMessageDelegate)) { Content() }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = CardBackground),
            )
        },
        containerColor = PageBackground,
    ) { padding ->
        TaskDeskScreenContent(
            scrollState, prefs, platform, list, titleDelegate, projectDelegate, monitor, attachments, fileLinks, scope,
            draftHolder, filtered, hasMore, loadingMore, bannerDelegate, errorMessageDelegate, submittingDelegate,
            showAllTasksDelegate, showTaskSearchDelegate, taskSearchQueryDelegate, selectedTaskDelegate,
        )(padding)
    }
}

@Composable
private fun TopBarTitle(platform: RemotePlatform) {
    Column {
        Text(platform.title, fontWeight = FontWeight.Bold)
        Text(platform.subtitle, style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7280))
    }
}

/**
 * Shows the pairing state, the running task or a placeholder, and an error line only while
 * errorMessage is non-null.
 */
@Composable
internal fun StatusCard(connected: Boolean, runningTask: RemoteTask?, errorMessage: String?) {
    Card(colors = CardDefaults.cardColors(CardBackground)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("当前状态", fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (connected) "已配对" else "未配对",
                    color = if (connected) Color(0xFF16A34A) else Color(0xFFEA580C),
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                Text(
                    runningTask?.let { "#${it.id} · ${it.statusLabel}" } ?: "暂无执行中任务",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            errorMessage?.let {
                Text(it, color = Color(0xFFDC2626), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Builds one prompt string: the trimmed title, a blank line, then one "[附件] " line per link.
 * Example: title " fix " with links a and b gives "fix\n\n[附件] a\n[附件] b". With no links it
 * returns only "fix"; with a blank title it returns only the link lines.
 */
internal fun composePrompt(title: String, fileLinks: List<String>): String {
    val trimmed = title.trim()
    if (fileLinks.isEmpty()) return trimmed
    val linkBlock = fileLinks.joinToString("\n") { "[附件] $it" }
    return if (trimmed.isEmpty()) linkBlock else "$trimmed\n\n$linkBlock"
}

/**
 * Form card for a new task. Edits go out through onTitleChange and onProjectChange, and both
 * submit buttons call onSubmit; the card holds no draft state of its own.
 */
@Composable
internal fun SubmitCard(
    title: String,
    onTitleChange: (String) -> Unit,
    project: ProjectTarget,
    onProjectChange: (ProjectTarget) -> Unit,
    platform: RemotePlatform,
    monitor: TaskMonitor,
    attachments: MutableList<LocalAttachment>,
    fileLinks: MutableList<String>,
    submitting: Boolean,
    submitLabel: String,
    onError: (String) -> Unit,
    onSubmit: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Any attachment that is still uploading disables both submit buttons.
    val anyUploading = attachments.any { it.isUploading }

    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The upload runs in this card's scope and is cancelled if the card leaves composition.
        // attachFile receives fileLinks and onError.
        scope.launch {
            attachFile(context, uri, monitor, platform, fileLinks, onError)
        }
    }

    Card(colors = CardDefaults.cardColors(CardBackground)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("新任务", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                Text(
                    "清空",
                    color = Accent,
                    modifier = Modifier.clickable(enabled = title.isNotBlank()) {
                        onTitleChange("")
                    },
                )
            }
            OutlinedTextField(
                value = title, onValueChange = onTitleChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("输入任务内容") },
                minLines = 3,
            )

            ProjectPicker(project, onProjectChange)

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { pickFile.launch(arrayOf("*/*")) }, enabled = !submitting) {
                    Text("选择文件")
                }
            }

            if (fileLinks.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    fileLinks.forEach { link ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(link, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                            // remove drops the first equal entry, so duplicate links are removed
                            // one per tap.
                            IconButton(onClick = { fileLinks.remove(link) }) {
                                Text("×")
                            }
                        }
                    }
                }
            }

            AttachmentSection(
                platform,
                monitor,
                emptyList(),
                {},
                attachments,
                !submitting,
                onError,
            )

            // Matches composePrompt: submitting needs a non-blank title or at least one link, so
            // the prompt is never empty. Example: a title of "   " with no links leaves both
            // buttons disabled.
            val canSubmit = !submitting && !anyUploading && (title.trim().isNotEmpty() || fileLinks.isNotEmpty())
            // The primary button passes false and the run button below passes true. Both use
            // canSubmit.
            Button(
                onClick = { onSubmit(false) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
                colors = ButtonDefaults.buttonColors(Accent),
            ) {
                // The spinner replaces the label while submitting; the button is disabled then
                // too.
                if (submitting) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text(submitLabel)
                }
            }

            OutlinedButton(
                onClick = { onSubmit(true) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Accent),
            ) { Text("运行") }
        }
    }
}

/**
 * One pill per ProjectTarget entry, in declaration order, with the selected pill found by equality
 * with project. Tapping any pill calls onProjectChange, including the pill already selected.
 */
@Composable
fun ProjectPicker(project: ProjectTarget, onProjectChange: (ProjectTarget) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("执行平台", style = MaterialTheme.typography.labelMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            ProjectTarget.entries.forEach { entry ->
                val isSelected = project == entry
                // clickable comes before background and padding, so the whole padded pill takes
                // the tap. The 999.dp radius exceeds half the pill's height, which makes both ends
                // fully round.
                Text(
                    entry.label,
                    color = if (isSelected) Accent else Color(0xFF5C3D23),
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier
                        .clickable { onProjectChange(entry) }
                        .background(if (isSelected) Accent.copy(alpha = 0.15f) else Color(0xFFF3EDE2), RoundedCornerShape(999.dp))
                        .border(1.dp, if (isSelected) Accent else Color(0xFFD8C6A7), RoundedCornerShape(999.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/**
 * Renders the list exactly as passed in, which the screen has already filtered. Search, show-all,
 * paging and per-task actions all go out through the callbacks.
 */
@Composable
internal fun TaskListCard(
    tasks: List<RemoteTask>,
    showAllTasks: Boolean,
    showTaskSearch: Boolean,
    taskSearchQuery: String,
    hasMore: Boolean,
    loadingMore: Boolean,
    onToggleShowAll: () -> Unit,
    onToggleTaskSearch: () -> Unit,
    onTaskSearchQueryChange: (String) -> Unit,
    onLoadMore: () -> Unit,
    onTaskClick: (RemoteTask) -> Unit,
    onToggleVerified: (RemoteTask) -> Unit,
    onRetry: (RemoteTask) -> Unit,
    onPause: (RemoteTask) -> Unit,
) {
    Card(colors = CardDefaults.cardColors(CardBackground)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // While search is open, the query field takes the place of the title.
                if (showTaskSearch) {
                    OutlinedTextField(
                        value = taskSearchQuery,
                        onValueChange = onTaskSearchQueryChange,
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("搜索任务") },
                        singleLine = true,
                    )
                } else {
                    Text("任务清单", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                }
                IconButton(onClick = onToggleTaskSearch) {
                    Text(if (showTaskSearch) "×" else "搜")
                }
                // The label names the mode that a tap switches to, not the current mode.
                Text(
                    if (showAllTasks) "展示未验证任务" else "展示所有任务",
                    color = Accent,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.clickable(onClick = onToggleShowAll),
                )
            }

            // The empty message depends on why the list is empty.
            if (tasks.isEmpty()) {
                Text(
                    when {
                        taskSearchQuery.isNotBlank() -> "没有匹配的任务"
                        showAllTasks -> "暂无任务"
                        else -> "暂无未验证任务"
                    },
                    color = Color(0xFF6B7280),
                )
            } else {
                tasks.forEach { task ->
                    TaskRow(
                        task = task,
                        onClick = { onTaskClick(task) },
                        onToggleVerified = { onToggleVerified(task) },
                        onRetry = { onRetry(task) },
                    )
                    // Only running or queued tasks get a pause button, placed under their row.
                    if (task.status == "running" || task.status == "queued") {
                        OutlinedButton(
                            onClick = { onPause(task) },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = Color(0xFFDC2626),
                            ),
                        ) { Text("暂停") }
                    }
                }
            }

            // When hasMore is true, a load-more button shows and is disabled while loadingMore is
            // true. Otherwise the end note shows only if tasks is non-empty; because tasks is the
            // filtered list, the note also hides when the filter leaves nothing.
            if (hasMore) {
                OutlinedButton(
                    onClick = onLoadMore,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loadingMore,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF5C3D23)),
                ) {
                    if (loadingMore) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Text("加载更多")
                    }
                }
            } else if (tasks.isNotEmpty()) {
                Text(
                    "已加载全部任务",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFF6B7280),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * One task card. Tapping the card calls onClick, while the chips inside it carry their own
 * actions.
 */
@Composable
private fun TaskRow(
    task: RemoteTask,
    onClick: () -> Unit,
    onToggleVerified: () -> Unit,
    onRetry: () -> Unit,
) {
    // Verified tasks get a different border, whatever their status.
    val borderColor = if (task.isVerified) Color(0xFF7BB66D) else Color(0xFFE2CFAF)
    Column(
        Modifier
            .fillMaxWidth()
            .background(TaskCardBackground, RoundedCornerShape(10.dp))
            .border(2.dp, borderColor, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("#${task.id}", fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Only failed tasks get a retry chip, and only done tasks get a verify toggle; other
            // statuses show just the status pill. Each chip has its own clickable, which takes the
            // tap, so the card's onClick does not fire for it.
            when (task.status) {
                "failed" -> {
                    Text(
                        "重新执行",
                        color = Color(0xFF1D4ED8),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier
                            .clickable(onClick = onRetry)
                            .background(Color(0xFFDBEAFE), RoundedCornerShape(999.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                    Spacer(Modifier.size(6.dp))
                }
                "done" -> {
                    // The label and colors show the current verified state, and each tap calls
                    // onToggleVerified.
                    Text(
                        if (task.isVerified) "已验证" else "未验证",
                        color = if (task.isVerified) Color(0xFF245C22) else Color(0xFF9A3412),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier
                            .clickable(onClick = onToggleVerified)
                            .background(if (task.isVerified) Color(0xFFDFF0D8) else Color(0xFFFDE8CC), RoundedCornerShape(999.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                    Spacer(Modifier.size(6.dp))
                }
            }
            // The pill's background is its status color at 15% alpha.
            Text(
                task.statusLabel,
                color = taskStatusColor(task.status),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .background(taskStatusColor(task.status).copy(alpha = 0.15f), RoundedCornerShape(999.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
            Icon(Icons.Default.ChevronRight, null, tint = Color(0xFF9CA3AF))
        }
        // Long prompts are cut to six lines with an ellipsis.
        Text(
            task.displayPrompt,
            maxLines = 6,
            overflow = TextOverflow.Ellipsis,
        )
        // Feedback shows only when it is present and not blank, and is cut to three lines.
        task.feedbackText?.takeIf(String::isNotBlank)?.let {
            Text(it, maxLines = 3, overflow = TextOverflow.Ellipsis, color = Color(0xFF6B7280), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Maps a status to its pill color. Any status other than running, done or failed, queued included,
 * gets the last color.
 */
private fun taskStatusColor(status: String): Color = when (status) {
    "running" -> Color(0xFF2563EB)
    "done" -> Color(0xFF16A34A)
    "failed" -> Color(0xFFDC2626)
    else -> Color(0xFFEA580C)
}
