/*
 * Adds a custom service by sending the whole extended list to the server and adopting the list the
 * server returns; the inputs are cleared only on success.
 */
package com.calnovik.toolkit

import androidx.compose.runtime.MutableState

internal suspend fun saveCustomService(
    saving: MutableState<Boolean>,
    api: RemoteApi,
    name: String,
    url: String,
    customServices: MutableState<List<ToolkitServiceEntry>>,
    newName: MutableState<String>,
    newUrl: MutableState<String>,
    message: MutableState<String?>
) {
    saving.value = true
    try {
        // New entries have null serverId and sortOrder.
        val next = customServices.value + ToolkitServiceEntry(
            serverId = null, name = name, url = url, sortOrder = null)
        val saved = api.saveToolkitServices(next)
        customServices.value = saved
        newName.value = ""
        newUrl.value = ""
        message.value = "已保存并同步到服务器"
    } catch (e: Throwable) {
        // On failure the inputs are kept, and the message may be null.
        message.value = e.message
    } finally {
        saving.value = false
    }
}
