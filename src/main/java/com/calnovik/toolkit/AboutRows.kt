/*
 * Shows the app name and version as label rows, then a button whose click opens the install page
 * URL from AppPreferences through a view intent.
 */
package com.calnovik.toolkit

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun AboutRows(context: Context) {
    MetaRow("应用", "Alex工作台")
    MetaRow("版本", "1.0.62 (66)")
    // Keyed on context, so recompositions reuse one click lambda until the Context changes.
    val betaAction: () -> Unit = remember(context) {
        { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppPreferences.APP_INSTALL_PAGE_URL))) }
    }
    Button(
        onClick = betaAction,
        colors = ButtonDefaults.buttonColors(containerColor = Accent),
        content = { BetaDownloadLabel() },
    )
}

@Composable
private fun BetaDownloadLabel() {
    Text("安装 iOS Beta")
}
