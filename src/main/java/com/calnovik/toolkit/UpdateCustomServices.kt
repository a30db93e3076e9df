/*
 * Removes a custom service by sending the filtered list to the server and adopting the list it
 * returns. On failure it shows the error and calls loadCustomServices, passing along the scope and
 * loading flag, to refresh the list.
 */
package com.calnovik.toolkit

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun updateCustomServices(
    saving: MutableState<Boolean>,
    api: RemoteApi,
    customServices: MutableState<List<ToolkitServiceEntry>>,
    entry: ToolkitServiceEntry,
    message: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>
) {
    saving.value = true
    try {
        // Drop every service matching the removed entry by name and url
        val next = customServices.value.filter {
            val matches = it.name == entry.name && it.url == entry.url
            !matches
        }
        val saved = api.saveToolkitServices(next)
        customServices.value = saved
        message.value = "已更新服务器列表"
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine stops instead of showing a message and
        // reloading.
        if (e is CancellationException) throw e
        message.value = e.message
        loadCustomServices(
            scope,
            loading,
            api,
            customServices,
            message)
    } finally {
        saving.value = false
    }
}
