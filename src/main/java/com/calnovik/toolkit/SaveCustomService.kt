package com.calnovik.toolkit

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal suspend fun saveCustomService(
    saving: MutableState<Boolean>,
    api: RemoteApi,
    name: String,
    url: Ref.ObjectRef<String>,
    customServices: MutableState<List<ToolkitServiceEntry>>,
    newName: MutableState<String>,
    newUrl: MutableState<String>,
    message: MutableState<String?>
  ) {
  saving.value = true
  try {
    // The new entry goes in with null serverId and sortOrder. The server's returned list then
    // replaces the local one, so ids come from the server.
    val next: kotlin.collections.List<com.calnovik.toolkit.ToolkitServiceEntry> = (customServices.value) + (ToolkitServiceEntry(
	serverId = null, name = name, url = url.element, sortOrder = null))
    val saved: kotlin.collections.List<com.calnovik.toolkit.ToolkitServiceEntry> = api.saveToolkitServices(next)
    customServices.value = saved
    newName.value = ""
    newUrl.value = ""
    message.value = "已保存并同步到服务器"
  } catch (e: kotlin.Throwable) {
    // The input fields are cleared only on success, so failed text stays for a retry.
    message.value = e.message
  } finally {
    saving.value = false
  }
}
