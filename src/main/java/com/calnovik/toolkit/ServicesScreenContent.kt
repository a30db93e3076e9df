/*
 * Renders the services screen as one scrolling column and turns taps into route changes or
 * background requests. ServicesScreenContent reads and writes only the MutableState holders it is
 * given, so the caller owns all screen state and the column recomposes when any of them changes.
 * Card taps just set route.value. The save button and each delete icon start coroutines in the
 * supplied scope, and the helpers those coroutines call get the same holders, with saving as the
 * shared in-flight flag.
 */
package com.calnovik.toolkit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every field is a caller-owned holder, and the helpers below receive these same holders, so their
 * writes appear here on the next recomposition.
 */
internal class ServicesScreenContent(
    private val scope: CoroutineScope,
    private val api: RemoteApi,
    private val builtInServices: List<ServiceItem>,
    private val loading: MutableState<Boolean>,
    private val route: MutableState<ServicesRoute>,
    private val newName: MutableState<String>,
    private val newUrl: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val customServices: MutableState<List<ToolkitServiceEntry>>,
    private val message: MutableState<String?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The spinner sits above the sections rather than replacing them, so the form and
            // lists stay visible and usable while loading is true.
            if (loading.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(
                        color = Accent
                    )
                }
            }
            SectionTitle("管理")

            ServiceCard(
                title = "用户管理",
                subtitle = "全部用户 · 超管 / 管理员 / 教师权限",
                onClick = { route.value = ServicesRoute.UserManagement }
            )

            SectionTitle("添加自定义服务")

            OutlinedTextField(
                value = newName.value,
                onValueChange = { newName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Name") },
                singleLine = true
            )

            OutlinedTextField(
                value = newUrl.value,
                onValueChange = { newUrl.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("URL") },
                singleLine = true
            )

            // Trimming means a name of "   " counts as empty: with that name, or while a save is
            // running, the button is disabled.
            val canSave: Boolean =
                !saving.value && newName.value.trim().isNotEmpty() && newUrl.value.trim().isNotEmpty()

            // A fresh SaveServiceClick is built on each recomposition from the current holders.
            Button(
                onClick = SaveServiceClick(scope, saving, newName, newUrl, api, customServices, message),
                modifier = Modifier.fillMaxWidth(),
                enabled = canSave,
            ) {
                // While saving is true the label switches to "..." and canSave keeps the button
                // disabled.
                Text(if (saving.value) "..." else "+")
            }

            // With no custom entries, the heading and the whole list are left out.
            if (customServices.value.isNotEmpty()) {
                SectionTitle("我的服务")

                for (entry in customServices.value) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ServiceCard(
                            title = entry.name,
                            subtitle = entry.url,
                            onClick = {
                                route.value = ServicesRoute.Web(
                                    ServiceItem(entry.name, entry.url, entry.url)
                                )
                            },
                            modifier = Modifier.weight(1f)
                        )

                        // Each row's lambda captures its own entry, so the icon removes only the
                        // entry shown in that row.
                        IconButton(onClick = {
                            onEntryDeleteClick(
                                scope,
                                saving,
                                api,
                                customServices,
                                entry,
                                message,
                                loading
                            )
                        }) {
                            Icon(Icons.Default.Delete, contentDescription = null)
                        }
                    }
                }
            }

            SectionTitle("内置服务")

            for (service in builtInServices) {
                ServiceCard(
                    title = service.title,
                    subtitle = service.subtitle,
                    onClick = { route.value = ServicesRoute.Web(service) }
                )
            }

            // The message line appears only when message is non-null and always comes last in the
            // column.
            message.value?.let {
                Text(
                    text = it,
                    color = Color(0xFF6B7280),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }

    /**
     * The call site passes in the class's own holders; this returns to the click handler as soon
     * as the coroutine is launched.
     */
    private fun onEntryDeleteClick(
        scope: CoroutineScope,
        saving: MutableState<Boolean>,
        api: RemoteApi,
        customServices: MutableState<List<ToolkitServiceEntry>>,
        entry: ToolkitServiceEntry,
        message: MutableState<String?>,
        loading: MutableState<Boolean>,
    ) {
        // The server keeps the whole list, so the entry is removed by saving the list without it.
        scope.launch { updateCustomServices(saving, api, customServices, entry, message, scope, loading) }
    }
}

/**
 * Checks and normalises the form input on the calling thread, then hands the network work to a
 * coroutine in scope.
 */
internal fun onSaveClick(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    newName: MutableState<String>,
    newUrl: MutableState<String>,
    api: RemoteApi,
    customServices: MutableState<List<ToolkitServiceEntry>>,
    message: MutableState<String?>,
) {
    // The trimmed values, not the raw field text, are what get saved.
    val name: String = newName.value.trim()
    var url: String = newUrl.value.trim()
    // The button is already disabled for blank input or a running save, but both are checked again
    // here: whitespace-only input, or a second tap before the screen recomposes, starts no request.
    if (saving.value || name.isEmpty() || url.isEmpty()) return
    // Addresses without a scheme default to https
    if (
        !url.startsWith("http://", ignoreCase = true) &&
        !url.startsWith("https://", ignoreCase = true)
    ) {
        url = "https://$url"
    }
    // Raised before the launch so that a repeat call returns at the check above, even before the
    // coroutine has started running.
    saving.value = true
    scope.launch { saveCustomService(saving, api, name, url, customServices, newName, newUrl, message) }
}
