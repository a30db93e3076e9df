/*
 * Adapts a row's pause tap into a coroutine in the screen's scope: calling it launches pauseTask
 * for that task and returns at once, so the list can hold it as a plain function value.
 */
package com.calnovik.toolkit

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PauseTaskClick(
    private val scope: CoroutineScope,
    private val monitor: TaskMonitor,
    private val platform: RemotePlatform,
    private val banner: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
) : (RemoteTask) -> Any {
    /**
     * Returns the launched Job, not Unit. The pause runs later and its outcome lands in banner or
     * errorMessage.
     */
    override operator fun invoke(task: RemoteTask): Any =
        scope.launch { pauseTask(monitor, platform, task, banner, errorMessage) }
}
