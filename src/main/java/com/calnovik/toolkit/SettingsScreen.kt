/*
 * Renders the settings page as a scrolling column of cards for server settings, task
 * notifications, device pairing and about. SettingsScreen creates the shared state holders, and
 * the pairing helpers and PairingPlatformRows receive them. pairPlatform marks a platform as in
 * flight, calls RemoteApi, then bumps pairingVersion on success. isPaired reads that counter so
 * its callers recompose when a pairing lands. The outcome text goes into message, which is shown
 * at the bottom of the page.
 */
package com.calnovik.toolkit

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

/**
 * Fill colour for every card drawn by SettingsSection.
 */
private val CardBackground = Color.White

/**
 * 设置页。
 *
 * 服务器配置、任务通知和配对集中在这里。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    prefs: AppPreferences,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Scope tied to this composition and handed to PairingPlatformRows, so coroutines launched in
    // it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // remember has no key, so one RemoteApi is built per entry into composition and keeps the
    // prefs passed at that time.
    val api = remember { RemoteApi(prefs) }

    // Seeded once from prefs; after that these local states drive the fields, and later outside
    // changes to prefs are not picked up.
    var baseUrl by remember { mutableStateOf(prefs.baseUrl) }
    var deskBaseUrl by remember { mutableStateOf(prefs.deskBaseUrl) }
    var webToken by remember { mutableStateOf(prefs.webToken) }
    var localMediaUrl by remember { mutableStateOf(prefs.localMediaUrl) }
    // Null means no pairing call is in flight; a platform value means that platform's call is
    // running.
    val pairingPlatform = remember { mutableStateOf<RemotePlatform?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    // Only changes to this counter matter, not its value; pairPlatform increments it after each
    // successful pairing.
    val pairingVersion = remember { mutableStateOf(0) }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("设置", fontWeight = FontWeight.Bold) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
        containerColor = Color(0xFFF7F2E8)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SettingsSection(title = "服务器") {
                // Every keystroke writes straight through to prefs, so there is no separate save
                // step; the three fields below do the same.
                OutlinedTextField(
                    value = baseUrl,
                    onValueChange = {
                        baseUrl = it
                        prefs.baseUrl = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Base URL") },
                )
                OutlinedTextField(
                    value = deskBaseUrl,
                    onValueChange = {
                        deskBaseUrl = it
                        prefs.deskBaseUrl = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Desk Base URL") },
                )
                OutlinedTextField(
                    value = webToken,
                    onValueChange = {
                        webToken = it
                        prefs.webToken = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Web Token") },
                )
                OutlinedTextField(
                    value = localMediaUrl,
                    onValueChange = {
                        localMediaUrl = it
                        prefs.localMediaUrl = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Local Media URL") },
                )
            }

            SettingsSection(title = "任务通知") {
                NotificationPushContent()
            }

            SettingsSection(title = "设备配对") {
                // The MutableState holders themselves are passed, not their values, so the called
                // code can both read and write the shared pairing state.
                PairingPlatformRows(prefs, scope, api, pairingVersion, pairingPlatform, message)
            }

            SettingsSection(title = "关于") {
                AboutRows(context)
                MetaRow("平台", "Android")
                TextButton(
                    onClick = {
                        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SENDTO).apply {
                            data = Uri.parse("mailto:feedback@mail.example")
                        }, "发送邮件"))
                    },
                ) { Text("发送反馈邮件") }
            }

            // Shows the last string written into message, such as a pairing outcome; null hides
            // the line.
            message.value?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7280))
            }
        }
    }
}

@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = CardBackground),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, fontWeight = FontWeight.Bold)
            // Content shares the title's column, so the 12dp spacing also applies between the
            // title and the first child.
            content()
        }
    }
}

// Reading pairingVersion makes callers recompose after pairing changes.
internal fun isPaired(prefs: AppPreferences, pairingVersion: MutableState<Int>, platform: RemotePlatform): Boolean {
    // The value is discarded; the read alone is what makes the caller depend on the counter.
    pairingVersion.value
    return prefs.isPaired(platform)
}

// The buttons stay disabled while pairingPlatform is set; the message tells how it ended.
internal suspend fun pairPlatform(
    platform: RemotePlatform,
    pairingPlatform: MutableState<RemotePlatform?>,
    api: RemoteApi,
    pairingVersion: MutableState<Int>,
    message: MutableState<String?>,
) {
    // Set before the network call so the matching label reads 配对中… for the whole call.
    pairingPlatform.value = platform
    // runCatching catches every Throwable, cancellation included, so every outcome reaches
    // onSuccess or onFailure and execution continues to the reset below.
    runCatching { api.pairDevice(platform) }
        .onSuccess {
            // Bumping the counter, for example from 0 to 1, recomposes every isPaired reader so
            // they re-query prefs.
            pairingVersion.value += 1
            message.value = "${platform.title} 配对成功"
        }
        .onFailure { message.value = it.message }
    // Runs after both outcomes, which re-enables the buttons.
    pairingPlatform.value = null
}

@Composable
internal fun PlatformButtonLabel(platform: RemotePlatform, pairingPlatform: MutableState<RemotePlatform?>) {
    // Only the button whose platform equals the one in flight shows the progress label; every
    // other button shows 配对.
    Text(if (pairingPlatform.value == platform) "配对中…" else "配对")
}

@Composable
internal fun ClearPairingLabel() {
    Text("清除全部配对")
}

/** Whether the app may post task notifications, and the request for it where Android asks. */
@Composable
internal fun NotificationPushContent() {
    val context = LocalContext.current
    // Enabled requires the app-level notification switch, and from API 33 the runtime
    // POST_NOTIFICATIONS grant as well; below 33 that permission check is skipped.
    fun allowed() = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    // Computed once per entry into composition; a change made in system settings while the screen
    // is open is not reflected until the launcher callback runs.
    var enabled by remember { mutableStateOf(allowed()) }
    // The granted flag is ignored and allowed() is re-run, so a grant still shows off if the app's
    // notifications are switched off.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { enabled = allowed() }
    Text(if (enabled) "任务通知已开启" else "任务通知未开启", style = MaterialTheme.typography.bodySmall)
    // The request button appears only on API 33+, the only versions where this runtime permission
    // can be requested; older versions show just the status text.
    if (!enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        TextButton(onClick = { launcher.launch(Manifest.permission.POST_NOTIFICATIONS) }) { Text("开启通知") }
    }
}
