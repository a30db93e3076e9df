/*
 * Holds at most one shared file in process memory: set replaces any earlier share, and consume
 * hands it out once and then clears it.
 */
package com.calnovik.toolkit

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PendingShareStore {
    private val _pending = MutableStateFlow<PendingShare?>(null)
    val pending: StateFlow<PendingShare?> = _pending.asStateFlow()

    fun set(uri: Uri, filename: String) {
        _pending.value = PendingShare(uri, filename)
    }

    fun consume(): PendingShare? = _pending.value.also { _pending.value = null }
}
