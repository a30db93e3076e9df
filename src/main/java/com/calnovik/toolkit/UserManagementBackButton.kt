/*
 * An icon button showing a left arrow that calls the caller-supplied onBack callback when tapped.
 */
package com.calnovik.toolkit

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun UserManagementBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Text("←") }
}
