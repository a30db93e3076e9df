/*
 * Shows a searchable list of users loaded through RemoteApi and lets the operator change each
 * user's grants: a super-admin flag plus two sets of school ids, one for admin and one for
 * teacher. All state is held in remembered MutableStates inside UserManagementScreen. load() fills
 * users and schools. Tapping a row opens a read-only detail dialog. The row menu or the detail
 * dialog's confirm button copies that user's grants into three draft states, then sets
 * editingUser, which opens the edit dialog. Saving sends the drafts and swaps the returned user
 * into the list in place, without reloading.
 */
package com.calnovik.toolkit

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Used by both the Scaffold container and the top bar, so the bar blends into the page.
 */
private val PageBackground = Color(0xFFF7F2E8)
private val CardBackground = Color.White

/**
 * Builds the screen and both dialogs. Which dialog shows depends only on whether detailUser or
 * editingUser is non-null.
 */
@Composable
fun UserManagementScreen(
    prefs: AppPreferences,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on prefs: a different prefs instance builds a new RemoteApi, while recomposition
    // reuses the existing one.
    val api = remember(prefs) { RemoteApi(prefs) }
    // Coroutines launched here are tied to this composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    // Empty until the first load succeeds, so the count heading starts at 0.
    val users = remember { mutableStateOf<List<JackieManagedUser>>(emptyList()) }
    val schools = remember { mutableStateOf<List<JackieSchoolOption>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Non-null while the detail dialog is open.
    val detailUser = remember { mutableStateOf<JackieManagedUser?>(null) }
    // Non-null while the edit dialog is open; it also fixes which user id the save call targets.
    val editingUser = remember { mutableStateOf<JackieManagedUser?>(null) }
    // The drafts are overwritten from the user every time editing starts, so changes from a
    // dismissed edit never carry over to the next one.
    val draftSuperAdmin = remember { mutableStateOf(false) }
    val draftAdminSchools = remember { mutableStateOf<Set<String>>(emptySet()) }
    val draftTeacherSchools = remember { mutableStateOf<Set<String>>(emptySet()) }
    // True while an update request is running. It disables both edit buttons and ignores outside
    // taps on the edit dialog.
    val saving = remember { mutableStateOf(false) }
    // Holds the running load so the next load() can cancel it.
    val loadJob = remember { mutableStateOf<Job?>(null) }

    // Fetches users matching the query and the school list; failures end up in the message line.
    fun load() {
        // A new search cancels the one still running, so an older answer can't overwrite the list
        // or end the spinner early.
        loadJob.value?.cancel()
        loadJob.value = scope.launch {
            // Set inside the new coroutine. A cancelled older job rethrows below and never reaches
            // the reset at the end, so only the latest job clears the spinner.
            loading.value = true
            runCatching {
                users.value = api.fetchJackieUsers(query.value)
                // The two fetches run in order. If the user fetch throws, schools keep their old
                // value. If only the school fetch throws, the new users are already stored and the
                // error still shows.
                schools.value = api.fetchJackieSchools()
                // The message is cleared only when both fetches succeed.
                message.value = null
            }.exceptionOrNull()?.let {
                // Cancellation is passed on rather than shown as an error text.
                if (it is CancellationException) throw it
                // An exception whose message is null leaves message null, so the message line
                // stays hidden.
                message.value = it.message
            }
            loading.value = false
        }
    }

    // The Unit key runs the first load once on entry, not on recomposition. Later loads come only
    // from the search button.
    LaunchedEffect(Unit) {
        load()
    }

    // System back calls the same onBack as the toolbar arrow.
    BackHandler(onBack = onBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PageBackground,
                    titleContentColor = Color(0xFF5C3D23),
                ),
            )
        },
        containerColor = PageBackground,
        modifier = modifier,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Typing only updates query. Nothing is fetched until the button calls load(), which
            // reads query.value when its coroutine runs.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("") },
                singleLine = true,
            )
            Button(
                onClick = { load() },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("")
            }
            message.value?.let {
                Text(it, color = Color(0xFF6B7280), style = MaterialTheme.typography.bodySmall)
            }
            // Counts whatever users holds, so during a reload it still shows the previous result's
            // size.
            Text("全部用户 · " + users.value.size, fontWeight = FontWeight.SemiBold)
            // While loading, the spinner replaces the whole list rather than sitting above it.
            if (loading.value) {
                CircularProgressIndicator(color = Accent)
            } else {
                // Every row is composed at once inside the scrolling Column, with no lazy list.
                users.value.forEach { user ->
                    UserRow(
                        user = user,
                        onClick = { detailUser.value = user },
                        onEdit = {
                            draftSuperAdmin.value = user.isSuperAdmin
                            draftAdminSchools.value = user.adminSchoolIds.toSet()
                            draftTeacherSchools.value = user.teacherSchoolIds.toSet()
                            editingUser.value = user
                        },
                    )
                }
            }
        }
    }

    // Read-only view. Its confirm button closes this dialog first, then primes the drafts and
    // opens the edit dialog for the same user.
    detailUser.value?.let { user ->
        AlertDialog(
            onDismissRequest = { detailUser.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        detailUser.value = null
                        draftSuperAdmin.value = user.isSuperAdmin
                        draftAdminSchools.value = user.adminSchoolIds.toSet()
                        draftTeacherSchools.value = user.teacherSchoolIds.toSet()
                        editingUser.value = user
                    },
                ) { Text("") }
            },
            dismissButton = {
                TextButton(onClick = { detailUser.value = null }) { Text("") }
            },
            title = { Text("用户 #" + user.id) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    user.displayName?.let { Text(it, fontWeight = FontWeight.SemiBold) }
                    user.identityLine?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Text(user.schoolsLine, style = MaterialTheme.typography.bodySmall)
                    // An empty roleSummary omits the line entirely instead of showing a blank row.
                    if (user.roleSummary.isNotEmpty()) {
                        Text(user.roleSummary, color = Accent, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }

    // Toggles only change the draft states; nothing reaches the server until confirm is pressed.
    editingUser.value?.let { user ->
        AlertDialog(
            onDismissRequest = { if (!saving.value) editingUser.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            saving.value = true
                            runCatching {
                                // The draft sets are converted to lists in their iteration order.
                                // For example, admin {a, b}, teacher {b} and super-admin false
                                // send exactly those values for user.id.
                                api.updateJackieUserGrants(
                                    user.id,
                                    draftSuperAdmin.value,
                                    draftAdminSchools.value.toList(),
                                    draftTeacherSchools.value.toList(),
                                )
                            }.onSuccess { updated ->
                                users.value = users.value.map { if (it.id == updated.id) updated else it }
                                message.value = null
                                // The dialog closes only on success. On failure it stays open with
                                // the drafts intact for a retry, and the error text shows in the
                                // message line behind it.
                                editingUser.value = null
                            }.onFailure {
                                message.value = it.message
                            }
                            // Runs after both outcomes, which re-enables the buttons.
                            saving.value = false
                        }
                    },
                    enabled = !saving.value,
                ) {
                    // While saving, the spinner stands in for the confirm label.
                    if (saving.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = Accent,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text("")
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { editingUser.value = null }, enabled = !saving.value) {
                    Text("")
                }
            },
            title = { Text("更改权限 · #" + user.id) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("超级管理员", modifier = Modifier.weight(1f))
                        Switch(
                            checked = draftSuperAdmin.value,
                            onCheckedChange = { draftSuperAdmin.value = it },
                        )
                    }
                    Text("俱乐部管理员", fontWeight = FontWeight.Medium)
                    // One checkbox per known school. A draft id absent from schools has no
                    // checkbox but is still sent on save.
                    schools.value.forEach { option ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = draftAdminSchools.value.contains(option.id),
                                onCheckedChange = { checked ->
                                    draftAdminSchools.value =
                                        if (checked) {
                                            // Set plus and minus make repeated toggles harmless:
                                            // adding an id already present, or removing one that
                                            // is absent, leaves the set as it was.
                                            draftAdminSchools.value + option.id
                                        } else {
                                            draftAdminSchools.value - option.id
                                        }
                                },
                            )
                            Text(option.name)
                        }
                    }
                    Text("俱乐部教师", fontWeight = FontWeight.Medium)
                    // This set is independent of the admin set, so the same school can be checked
                    // in both.
                    schools.value.forEach { option ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = draftTeacherSchools.value.contains(option.id),
                                onCheckedChange = { checked ->
                                    draftTeacherSchools.value =
                                        if (checked) {
                                            draftTeacherSchools.value + option.id
                                        } else {
                                            draftTeacherSchools.value - option.id
                                        }
                                },
                            )
                            Text(option.name)
                        }
                    }
                }
            },
        )
    }
}

/**
 * One card per user. Tapping the card calls onClick; the overflow menu's single item calls onEdit.
 */
@Composable
private fun UserRow(
    user: JackieManagedUser,
    onClick: () -> Unit,
    onEdit: () -> Unit,
) {
    // Remembered by the row's position in the forEach, which has no key.
    val menuOpen = remember { mutableStateOf(false) }
    // The whole card is clickable, but the icon button handles its own tap, so opening the menu
    // does not also open the detail dialog.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CardBackground, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text("#" + user.id, color = Accent, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.weight(1f))
            IconButton(onClick = { menuOpen.value = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = null)
            }
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false },
            ) {
                DropdownMenuItem(
                    text = { Text("") },
                    onClick = {
                        menuOpen.value = false
                        onEdit()
                    },
                )
            }
        }
        // Same fields as the detail dialog, with the identity and schools lines greyed.
        user.displayName?.let { Text(it, fontWeight = FontWeight.SemiBold) }
        user.identityLine?.let {
            Text(it, color = Color(0xFF6B7280), style = MaterialTheme.typography.bodySmall)
        }
        Text(user.schoolsLine, color = Color(0xFF6B7280), style = MaterialTheme.typography.bodySmall)
        if (user.roleSummary.isNotEmpty()) {
            Text(user.roleSummary, color = Accent, style = MaterialTheme.typography.bodySmall)
        }
    }
}
