package com.calnovik.toolkit

/**
 * One page of tasks. hasMore tells whether another page can be requested.
 */
data class TaskPage(
    public final val tasks: List<RemoteTask>,
    public final val hasMore: Boolean
)
