/*
 * One page of remote tasks, with a flag telling whether more follow.
 */
package com.calnovik.toolkit

data class TaskPage(
    val tasks: List<RemoteTask>,
    val hasMore: Boolean
)
