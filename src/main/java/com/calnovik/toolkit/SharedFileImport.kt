package com.calnovik.toolkit

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CancellationException

// The pending value only triggers the import; the share itself is taken from the store.
internal suspend fun importSharedFile(
    pending: PendingShare?,
    context: Context,
    monitor: TaskMonitor,
    platform: RemotePlatform,
    fileLinks: SnapshotStateList<String>,
    banner: MutableState<String?>,
    errorMessage: MutableState<String?>,
) {
    if (pending == null) return
    // Returns quietly when the store yields no share, even if pending was set.
    val share = PendingShareStore.consume() ?: return
    try {
        // A null stream becomes an error, reported through errorMessage like upload failures.
        val bytes = context.contentResolver.openInputStream(share.uri)?.use { it.readBytes() }
            ?: error("无法读取分享文件")
        val url = monitor.uploadFile(platform, bytes, share.filename)
        fileLinks.add(url)
        banner.value = "已从分享导入文件"
        errorMessage.value = null
    } catch (err: Throwable) {
        errorMessage.value = err.message
    }
}

// A file picked on the desk is uploaded under its display name and kept as a link.
internal suspend fun attachFile(
    context: Context,
    uri: Uri,
    monitor: TaskMonitor,
    platform: RemotePlatform,
    fileLinks: MutableList<String>,
    onError: (String) -> Unit,
) {
    try {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("无法读取文件")
        fileLinks.add(monitor.uploadFile(platform, bytes, displayName(context, uri)))
    } catch (err: Throwable) {
        if (err is CancellationException) throw err
        onError(err.message ?: "文件上传失败")
    }
}
