/*
 * Shows one service page in ToolkitWebView under a top bar that carries the service's title,
 * passing along the service's url, the web token and its tokenInjection value.
 */
package com.calnovik.toolkit

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** One service in the in-app web view; back, from the bar or the system, returns home. */
@Composable
fun ServiceWebScreen(item: ServiceItem, webToken: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // While this screen is composed, the system back press calls onBack instead of finishing the
    // activity.
    BackHandler(onBack = onBack)
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(item.title) },
                navigationIcon = { UserManagementBackButton(onBack) },
            )
        },
    ) { padding ->
        ToolkitWebView(item.url, webToken, item.tokenInjection, Modifier.padding(padding))
    }
}
