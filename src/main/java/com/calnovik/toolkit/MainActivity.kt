/*
 * Hosts the whole app in one Compose activity. onCreate builds the preferences, task monitor and
 * draft holder once and hands the same instances to every tab, so switching tabs keeps one monitor
 * and one draft holder. ACTION_SEND shares, from the launch intent or a later one, are parked in
 * PendingShareStore for the desk to pick up. The selected tab decides which screen fills the
 * scaffold, and the Cursor and Pc tabs reuse one desk screen with a different platform.
 */
package com.calnovik.toolkit

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.core.content.IntentCompat

/** 应用入口：底部导航切换各个标签页。 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = AppPreferences(this)
        val monitor = TaskMonitor(prefs)
        val draftHolder = TaskDraftHolder()
        // Runs before setContent, so a share that launched the app is already stored when the desk
        // first composes.
        receiveShare(intent)
        setContent {
            MaterialTheme { WorkbenchApp(prefs, monitor, draftHolder) }
        }
    }

    /**
     * A share sent while this activity already exists arrives here rather than through onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receiveShare(intent)
    }

    // A file shared from another app waits in PendingShareStore until the desk imports it.
    private fun receiveShare(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        // A send without a stream uri, such as plain text, is dropped.
        val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) ?: return
        PendingShareStore.set(uri, displayName(this, uri))
    }
}

@Composable
private fun WorkbenchApp(prefs: AppPreferences, monitor: TaskMonitor, draftHolder: TaskDraftHolder) {
    // rememberSaveable keeps the chosen tab across recreation; a fresh start opens the Cursor
    // desk.
    var tab by rememberSaveable { mutableStateOf(JackieTab.Cursor) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Items follow enum order, and each testTag is the entry's name, which the tests
                // click by.
                JackieTab.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = tab == entry,
                        onClick = { tab = entry },
                        icon = { Icon(entry.icon, contentDescription = entry.label) },
                        label = { Text(entry.label) },
                        modifier = Modifier.testTag(entry.name),
                    )
                }
            }
        },
    ) { padding ->
        val modifier = Modifier.padding(padding)
        when (tab) {
            JackieTab.Cursor -> TaskDeskScreen(RemotePlatform.Cursor, prefs, monitor, draftHolder, modifier)
            JackieTab.Pc -> TaskDeskScreen(RemotePlatform.CursorPc, prefs, monitor, draftHolder, modifier)
            JackieTab.LiveDev -> ToolkitWebView(prefs.cursorChatUrl(), prefs.webToken, "cursor", modifier)
            JackieTab.Services -> ServicesScreen(prefs, modifier)
            JackieTab.Settings -> SettingsScreen(prefs, modifier)
        }
    }
}

/** The display name of a content uri, else its last path segment. */
internal fun displayName(context: Context, uri: Uri): String =
    runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment.orEmpty()
