/*
 * Shows one remote task and lets the user edit it or pause it, holding all screen state in Compose
 * state. currentTask drives the read-only view. The edit* fields and pendingAttachments are a
 * draft that is copied from currentTask when editing starts. Save and pause run on a coroutine
 * from rememberCoroutineScope and go through TaskMonitor. Their results reach the caller through
 * onUpdated, and a successful save then also calls onBack. DetailSection, MetaRow and statusColor
 * are small helpers used only for layout and colour.
 */
package com.calnovik.toolkit

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Fills the Scaffold behind the sections, while CardBackground is shared by the top bar and every
 * DetailSection card.
 */
private val PageBackground = Color(0xFFF7F2E8)
private val CardBackground = Color.White

@Composable
fun TaskDetailScreen(
    task: RemoteTask,
    platform: RemotePlatform,
    preferences: AppPreferences,
    monitor: TaskMonitor,
    onBack: () -> Unit,
    onUpdated: (RemoteTask) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Keyed on task.id, so passing a task with a different id resets the shown task, while the
    // same id keeps any value set here by a pause.
    var currentTask by remember(task.id) { mutableStateOf(task) }
    var editing by remember { mutableStateOf(false) }
    var pausing by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    // These draft fields are not keyed, but the edit button re-seeds all of them from currentTask
    // before editing turns on, so their initial values only matter before the first edit.
    var editPrompt by remember { mutableStateOf(task.displayPrompt) }
    var editProject by remember { mutableStateOf(ProjectTarget.fromProjectIds(task.projectIds)) }
    // Kept image URLs from the task, kept apart from pendingAttachments so that save and delete
    // can tell existing images from newly added ones.
    val editImageUrls = remember { mutableStateListOf<String>() }
    val pendingAttachments = remember { mutableStateListOf<LocalAttachment>() }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Read again on every recomposition and passed to imageUrls, so the image URLs are resolved
    // against the preference current at that moment.
    val apiBase = preferences.apiBaseUrl(platform)

    // Back leaves edit mode first and clears the error without touching the draft, and only a back
    // press outside edit mode calls onBack.
    BackHandler {
        if (editing) {
            editing = false
            errorMessage = null
        } else {
            onBack()
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Text(text = currentTask.displayId, style = MaterialTheme.typography.titleMedium, color = Color(0xFF0F172A))
                },
                navigationIcon = {
                    val icon = @Composable {
                        Text("\u2190", fontSize = 22.sp, color = Color.Black)
                    }
                    if (editing) {
                        // Mirrors BackHandler: while editing, the navigation icon only leaves edit
                        // mode, so it never skips past an unsaved draft.
                        IconButton(onClick = {
                            editing = false
                            errorMessage = null
                        }) { icon() }
                    } else {
                        IconButton(onClick = onBack) { icon() }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = CardBackground),
            )
        },
        containerColor = PageBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Both the chip text and its tinted background come from statusColor, with the
            // background at 12% alpha.
            DetailSection(title = "\u72b6\u6001") {
                val status = currentTask.status
                Text(
                    text = currentTask.statusLabel,
                    modifier = Modifier
                        .background(color = statusColor(status).copy(alpha = 0.12f), shape = MaterialTheme.shapes.extraLarge)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = statusColor(status),
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            DetailSection(title = "\u4efb\u52a1\u6307\u4ee4") {
                if (editing) {
                    OutlinedTextField(
                        value = editPrompt,
                        onValueChange = { editPrompt = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("\u4efb\u52a1\u63cf\u8ff0") },
                        minLines = 4,
                    )
                } else {
                    // A blank prompt shows a dash, so the section never renders empty.
                    Text(text = currentTask.displayPrompt.ifBlank { "-" })
                }
            }

            if (editing) {
                // Lists every ProjectTarget entry as a radio option, and exactly one entry is
                // selected because editProject holds a single value.
                DetailSection(title = "\u6267\u884c\u5e73\u53f0") {
                    ProjectTarget.entries.forEach { option ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = editProject == option,
                                onClick = { editProject = option },
                            )
                            Text(option.name)
                        }
                    }
                }
            }

            // The feedback and error sections appear only when their text is non-null and not
            // blank.
            currentTask.feedbackText?.takeIf { it.isNotBlank() }?.let { feedback ->
                DetailSection(title = "\u4efb\u52a1\u53cd\u9988") {
                    Text(text = feedback)
                }
            }

            currentTask.error?.takeIf { it.isNotBlank() }?.let { errorText ->
                DetailSection(title = "\u9519\u8bef\u4fe1\u606f") {
                    Text(
                        text = errorText,
                        color = Color(0xFFDC2626),
                    )
                }
            }

            // While editing, show the kept images plus the uploaded pending attachments
            val attachmentUrls = if (editing) {
                // Pending attachments without a url are left out, so an item still uploading does
                // not appear in the strip yet.
                editImageUrls.toList() + pendingAttachments.mapNotNull { it.url }
            } else {
                currentTask.imageUrls(apiBase)
            }

            // The section stays visible in edit mode even with no images, but in view mode it is
            // hidden when there are none.
            if (editing || attachmentUrls.isNotEmpty()) {
                DetailSection(title = "\u9644\u4ef6\u622a\u56fe") {
                    if (editing) {
                        RemoteImageStrip(
                            imageUrls = attachmentUrls,
                            modifier = Modifier.fillMaxWidth(),
                            showDelete = true,
                            onDelete = { url ->
                                if (!editImageUrls.remove(url)) {
                                    // Delete first tries the kept URLs and falls back to pending
                                    // attachments only when the URL was not a kept one. If the
                                    // same URL is in both lists, one delete removes just the kept
                                    // copy.
                                    pendingAttachments.removeAll { it.url == url }
                                }
                            },
                        )
                    } else {
                        RemoteImageStrip(
                            imageUrls = attachmentUrls,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            // Each value comes from a localized* accessor on the task, and some of them take the
            // platform.
            DetailSection(title = "\u5176\u4ed6\u4fe1\u606f") {
                MetaRow("\u4efb\u52a1ID", currentTask.id)
                MetaRow("\u4efb\u52a1\u6765\u6e90", currentTask.localizedSource(platform))
                MetaRow("\u6267\u884c\u5e73\u53f0", currentTask.localizedProject())
                MetaRow("\u521b\u5efa\u65f6\u95f4", currentTask.localizedCreatedAt(platform))
                MetaRow("\u9884\u8ba1\u65f6\u95f4", currentTask.localizedEstimated())
                MetaRow("\u4efb\u52a1\u8017\u65f6", currentTask.localizedDuration())
            }

            // Shows failures from save and pause, and is cleared when edit mode is entered or
            // left.
            errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
                Text(
                    text = message,
                    color = Color(0xFFDC2626),
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            if (editing) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Disabled while saving, so the draft cannot be dropped while a save is still
                    // running.
                    OutlinedButton(
                        onClick = {
                            editing = false
                            errorMessage = null
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !saving,
                    ) {
                        Text("\u53d6\u6d88")
                    }
                    Button(
                        onClick = {
                            scope.launch {
                                // saving is set before any await, which disables both buttons for
                                // the whole save. It is cleared after runCatching on both the
                                // success and the failure path.
                                saving = true
                                errorMessage = null
                                runCatching {
                                    // Waits on each attachment still flagged as uploading before
                                    // the error check, so the check sees their final state.
                                    pendingAttachments
                                        .filter { it.isUploading }
                                        .forEach(monitor::awaitAttachmentUpload)
                                    // An attachment with hasError but a null errorMessage is
                                    // dropped by mapNotNull, so it does not block the save.
                                    val failed = pendingAttachments
                                        .filter { it.hasError }
                                        .mapNotNull { it.errorMessage }
                                    if (failed.isNotEmpty()) {
                                        // Returning here skips updateTask and keeps edit mode
                                        // open, with every failure message joined into one line.
                                        errorMessage = failed.joinToString(separator = "\uff1b", prefix = "\u9644\u4ef6\u4e0a\u4f20\u5931\u8d25\uff1a")
                                        return@runCatching
                                    }

                                    // Duplicates are removed twice, once among uploads and once
                                    // after merging with the kept URLs. For example, kept [a, b]
                                    // and uploaded [b, c] are sent as [a, b, c].
                                    val uploadedUrls = pendingAttachments
                                        .mapNotNull { it.url }
                                        .distinct()
                                    val updated = monitor.updateTask(
                                        platform,
                                        currentTask.id,
                                        editPrompt,
                                        editProject,
                                        (editImageUrls + uploadedUrls).distinct(),
                                    )
                                    // An updated task that is queued or running is also passed to
                                    // monitor.retry. If retry throws, updateTask has already
                                    // succeeded, but the error shows and the screen stays in edit
                                    // mode.
                                    if (updated.status == "queued" || updated.status == "running") {
                                        monitor.retry(platform, updated.id)
                                    }
                                    editing = false
                                    onUpdated(updated)
                                    // currentTask is not replaced after a save, because the screen
                                    // hands the result to onUpdated and then leaves through
                                    // onBack.
                                    onBack()
                                }.onFailure { error ->
                                    errorMessage = error.message ?: "\u4fdd\u5b58\u4efb\u52a1\u5931\u8d25"
                                }
                                saving = false
                            }
                        },
                        modifier = Modifier.weight(1f).height(48.dp),
                        enabled = !saving && editPrompt.trim().isNotEmpty() && pendingAttachments.none { it.isUploading },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Accent,
                        ),
                    ) {
                        if (saving) {
                            Text("\u4fdd\u5b58\u4e2d\u2026")
                        } else {
                            Text("\u4fdd\u5b58")
                        }
                    }
                }
            } else {
                // Entering edit mode rebuilds the whole draft from currentTask and clears
                // pendingAttachments, so a draft left by an earlier cancel or back press is thrown
                // away.
                if (currentTask.canEditContent) {
                    Button(
                        onClick = {
                            editPrompt = currentTask.displayPrompt
                            editProject = ProjectTarget.fromProjectIds(currentTask.projectIds)
                            editImageUrls.clear()
                            editImageUrls.addAll(currentTask.imageUrls(apiBase))
                            pendingAttachments.clear()
                            errorMessage = null
                            editing = true
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Accent,
                        ),
                    ) {
                        Text("\u7f16\u8f91")
                    }
                }

                // Shown only when the platform supports pause and the status is exactly "running"
                // or "queued".
                if (platform.supportsPause && (currentTask.status == "running" || currentTask.status == "queued")) {
                    Button(
                        onClick = {
                            scope.launch {
                                pausing = true
                                runCatching {
                                    val updated = monitor.pause(platform, currentTask.id)
                                    // Replacing currentTask re-evaluates the condition above, so
                                    // the button disappears once the returned status is neither
                                    // value.
                                    currentTask = updated
                                    onUpdated(updated)
                                }.onFailure { error ->
                                    errorMessage = error.message ?: "\u4efb\u52a1\u6682\u505c\u5931\u8d25"
                                }
                                pausing = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = !pausing,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFDC2626),
                        ),
                    ) {
                        if (pausing) {
                            Text("\u6682\u505c\u4e2d\u2026")
                        } else {
                            Text("\u6682\u505c")
                        }
                    }
                }
            }

        }
    }
}

@Composable
private fun DetailSection(title: String, content: @Composable () -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = CardBackground),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(text = title, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
internal fun MetaRow(label: String, value: String) {
    Row(
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(end = 12.dp).weight(0.35f),
            color = Color(0xFF6B7280),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.65f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Matches status strings exactly. "done", "failed", "running" and "paused" each get their own
 * colour, and any other value, including "queued" or a different letter case, falls to the else
 * colour.
 */
private fun statusColor(status: String): Color {
    return when (status) {
        "done" -> Color(0xFF16A34A)
        "failed" -> Color(0xFFDC2626)
        "running" -> Color(0xFF2563EB)
        "paused" -> Color(0xFF8B5CF6)
        else -> Color(0xFFEA580C)
    }
}
