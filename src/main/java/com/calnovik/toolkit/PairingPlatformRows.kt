/*
 * Lists every workbench platform with its paired or unpaired status and a pair button, then adds a
 * button that clears all pairing. The caller owns three shared states. pairingPlatform disables
 * every pair button while its value is non-null. pairingVersion is a counter handed to isPaired
 * and bumped after prefs change. message holds the text shown to the user. Each pair click
 * launches pairPlatform in the given scope with those same states.
 */
package com.calnovik.toolkit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PairingPlatformRows(
    prefs: AppPreferences,
    scope: CoroutineScope,
    api: RemoteApi,
    pairingVersion: MutableState<Int>,
    pairingPlatform: MutableState<RemotePlatform?>,
    message: MutableState<String?>,
) {
    RemotePlatform.workbenchPlatforms.forEach { platform ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(platform.title, fontWeight = FontWeight.SemiBold)
                // isPaired is evaluated twice per row, once for the label and once for its color:
                // green for paired, orange otherwise.
                Text(
                    if (isPaired(prefs, pairingVersion, platform)) "已配对" else "未配对",
                    color = if (isPaired(prefs, pairingVersion, platform)) Color(0xFF16A34A) else Color(0xFFEA580C),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Remembered per platform inside the loop, so each row keeps its own lambda until
            // scope, platform or api change.
            val action: () -> Unit = remember(scope, platform, api) {
                {
                    scope.launch {
                        pairPlatform(platform, pairingPlatform, api, pairingVersion, message)
                    }
                }
            }
            // Disabled while any platform is being paired
            OutlinedButton(
                onClick = action,
                enabled = pairingPlatform.value == null,
                content = { PlatformButtonLabel(platform = platform, pairingPlatform = pairingPlatform) },
            )
        }
    }
    val clearAction = remember(prefs) {
        {
            prefs.clearAllPairing()
            // Bumped after clearing, so the counter handed to every isPaired call changes along
            // with the stored pairing data.
            pairingVersion.value += 1
            message.value = "已清除全部配对信息"
        }
    }
    TextButton(
        onClick = clearAction,
        content = {
            ClearPairingLabel()
        },
    )
}
