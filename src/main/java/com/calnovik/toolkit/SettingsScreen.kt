package com.calnovik.toolkit

import android.content.Intent
import android.net.Uri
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
import kotlinx.coroutines.launch

private val Accent = Color(0xFFC86B3C)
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
    val scope = rememberCoroutineScope()
    // Remembered so one RemoteApi serves all recompositions instead of being rebuilt on each one.
    val api = remember { RemoteApi(prefs) }

    // These fields are seeded from prefs once per composition entry. Changes made to prefs
    // elsewhere are not picked up while this screen stays composed.
    var baseUrl by remember { mutableStateOf(prefs.baseUrl) }
    var deskBaseUrl by remember { mutableStateOf(prefs.deskBaseUrl) }
    var webToken by remember { mutableStateOf(prefs.webToken) }
    var pairingPlatform by remember { mutableStateOf<RemotePlatform?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Prefs reads are not Compose state, so this counter is bumped after every pair or unpair to
    // force the paired labels and buttons to re-read prefs.
    var pairingVersion by remember { mutableStateOf(0) }

    // Reading pairingVersion makes callers recompose after pairing changes.
    fun isPaired(platform: RemotePlatform): Boolean {
        pairingVersion
        return prefs.isPaired(platform)
    }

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
                // Every keystroke is written straight to prefs without trimming or validation, so
                // partial or empty URLs are stored as typed.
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
            }

            SettingsSection(title = "任务通知") {
                NotificationPushContent()
            }

            SettingsSection(title = "设备配对") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("安卓 (Android)", fontWeight = FontWeight.Medium)
                        Text(
                            if (isPaired(RemotePlatform.ANDROID)) "已配对" else "未配对",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF6B7280),
                        )
                    }
                    // A paired platform offers unpairing. Otherwise the pair button opens the
                    // dialog for that platform.
                    if (isPaired(RemotePlatform.ANDROID)) {
                        TextButton(onClick = {
                            scope.launch {
                                // The server revoke runs before the local token is cleared. If the
                                // revoke throws, the token stays, pairingVersion is not bumped,
                                // and the row still shows as paired.
                                runCatching {
                                    api.revokePairing(RemotePlatform.ANDROID)
                                    prefs.clearPairToken(RemotePlatform.ANDROID)
                                    pairingVersion++
                                }.onSuccess { message = "已解除安卓配对" }
                                    .onFailure { message = it.message }
                            }
                        }) { Text("解除") }
                    } else {
                        Button(
                            onClick = { pairingPlatform = RemotePlatform.ANDROID },
                            colors = ButtonDefaults.buttonColors(containerColor = Accent),
                        ) { Text("配对") }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("桌面 (Desk)", fontWeight = FontWeight.Medium)
                        Text(
                            if (isPaired(RemotePlatform.DESK)) "已配对" else "未配对",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF6B7280),
                        )
                    }
                    if (isPaired(RemotePlatform.DESK)) {
                        TextButton(onClick = {
                            scope.launch {
                                runCatching {
                                    api.revokePairing(RemotePlatform.DESK)
                                    prefs.clearPairToken(RemotePlatform.DESK)
                                    pairingVersion++
                                }.onSuccess { message = "已解除桌面配对" }
                                    .onFailure { message = it.message }
                            }
                        }) { Text("解除") }
                    } else {
                        Button(
                            onClick = { pairingPlatform = RemotePlatform.DESK },
                            colors = ButtonDefaults.buttonColors(containerColor = Accent),
                        ) { Text("配对") }
                    }
                }

                // The dialog is always composed and shown only while pairingPlatform is non-null,
                // so a pairing button only has to set that field.
                PairingDialog(
                    visible = pairingPlatform != null,
                    prefs = prefs,
                    platform = pairingPlatform,
                    onDismiss = { pairingPlatform = null },
                    onPaired = {
                        pairingVersion++
                        message = "${pairingPlatform?.name ?: "设备"} 配对成功"
                    },
                )
            }

            SettingsSection(title = "关于") {
                // "1.0" is shown only when the package lookup throws.
                val version = runCatching {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                }.getOrDefault("1.0")
                MetaRow("版本", version)
                MetaRow("平台", "Android")
                TextButton(
                    onClick = {
                        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SENDTO).apply {
                            data = Uri.parse("mailto:feedback@mail.example")
                        }, "发送邮件"))
                    },
                ) { Text("发送反馈邮件") }
            }

            // This shows only the latest pair or unpair result. A null value shows nothing.
            message?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7280))
            }
        }
    }
}

/**
 * Wraps each group in a white card with a bold title, spacing the children 12dp apart.
 */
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
            content()
        }
    }
}

@Composable
private fun MetaRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // The label takes 35% of the row width and the value takes 65%, so values line up across
        // rows.
        Text(label, modifier = Modifier.weight(0.35f), style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7280))
        Text(value, modifier = Modifier.weight(0.65f), style = MaterialTheme.typography.bodySmall)
    }
}
