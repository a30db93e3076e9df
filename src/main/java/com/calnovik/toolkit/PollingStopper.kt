/*
 * Stops the task monitor's polling when the owning Compose disposable effect is disposed.
 */
package com.calnovik.toolkit

import androidx.compose.runtime.DisposableEffectResult

class PollingStopper(private val monitor: TaskMonitor) : DisposableEffectResult {
    override fun dispose() = monitor.stopPolling()
}
