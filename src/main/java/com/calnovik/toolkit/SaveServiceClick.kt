/*
 * Packs the services screen's save action into a plain () -> Unit for an onClick; the scope, the
 * saving flag, the name and URL fields, the service list and the message are shared screen state
 * handed straight to onSaveClick.
 */
package com.calnovik.toolkit

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler that forwards its captured screen state unchanged to onSaveClick, and holds no
 * state of its own.
 */
internal class SaveServiceClick(
    val scope: CoroutineScope,
    val saving: MutableState<Boolean>,
    val newName: MutableState<String>,
    val newUrl: MutableState<String>,
    val api: RemoteApi,
    val customServices: MutableState<List<ToolkitServiceEntry>>,
    val message: MutableState<String?>
) : () -> Unit {
    override fun invoke() = onSaveClick(
        scope,
        saving,
        newName,
        newUrl,
        api,
        customServices,
        message
    )
}
