/*
 * Keeps a per-platform list of remote tasks in state flows, along with per-platform flags for more
 * pages, a page load in progress and a refresh in progress. refresh re-reads the head of the list
 * from offset 0, sized to what is already loaded, and merges it ahead of older entries. loadMore
 * appends the next page at the current list size, and startPolling repeats refresh every five
 * seconds. Verified toggles are shown at once and remembered in pendingVerified, which merges and
 * replacements lay over incoming tasks until the server agrees. Mutating calls go to RemoteApi
 * first and then refresh.
 */
package com.calnovik.toolkit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TaskMonitor(private val prefs: AppPreferences) {
    private val api = RemoteApi(prefs)
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs
     * launched code without redispatch when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val pageSize = 10
    /**
     * Holds the one polling loop; a later startPolling cancels it, even for another platform.
     */
    private var pollJob: Job? = null

    // Verified states set locally that the server has not reflected yet, keyed by verifiedKey()
    private val pendingVerified = mutableMapOf<String, Boolean>()

    private val _tasks = MutableStateFlow<Map<RemotePlatform, List<RemoteTask>>>(emptyMap())
    val tasks: StateFlow<Map<RemotePlatform, List<RemoteTask>>> = _tasks.asStateFlow()

    private val _hasMore = MutableStateFlow<Map<RemotePlatform, Boolean>>(emptyMap())
    val hasMore: StateFlow<Map<RemotePlatform, Boolean>> = _hasMore.asStateFlow()

    private val _loadingMore = MutableStateFlow<Map<RemotePlatform, Boolean>>(emptyMap())
    val loadingMore: StateFlow<Map<RemotePlatform, Boolean>> = _loadingMore.asStateFlow()

    private val _refreshing = MutableStateFlow<Map<RemotePlatform, Boolean>>(emptyMap())
    val refreshing: StateFlow<Map<RemotePlatform, Boolean>> = _refreshing.asStateFlow()

    fun tasksFor(platform: RemotePlatform): List<RemoteTask> = _tasks.value[platform] ?: emptyList()
    fun hasMoreFor(platform: RemotePlatform): Boolean = _hasMore.value[platform] == true
    fun isLoadingMore(platform: RemotePlatform): Boolean = _loadingMore.value[platform] == true
    fun isRefreshing(platform: RemotePlatform): Boolean = _refreshing.value[platform] == true

    fun startPolling(platform: RemotePlatform) {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                // Errors are swallowed so a failed fetch does not end the loop; the loop ends only
                // through cancellation.
                refresh(platform, throwOnError = false)
                delay(5000)
            }
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    suspend fun refresh(platform: RemotePlatform, throwOnError: Boolean = true) {
        _refreshing.update { it + (platform to true) }
        try {
            // Fetches at least one page, or as many tasks as are loaded, so rows reached through
            // loadMore stay current; 25 loaded gives limit 25, 3 loaded gives limit 10.
            val currentCount = maxOf(tasksFor(platform).size, pageSize)
            val page = api.fetchTaskPage(platform, limit = currentCount, offset = 0)
            mergeHeadTasks(platform, page.tasks)
            // Older entries missing from the fresh page survive the merge. With a page of 10 and a
            // merged list of 12, hasMore stays true so loadMore can still run.
            val extraLoaded = maxOf(0, tasksFor(platform).size - page.tasks.size)
            _hasMore.update { it + (platform to (page.hasMore || extraLoaded > 0)) }
        } catch (e: Throwable) {
            // Polling and post-mutation refreshes pass false. Direct callers see the error, and
            // the finally block still clears the refreshing flag.
            if (throwOnError) throw e
        } finally {
            _refreshing.update { it + (platform to false) }
        }
    }

    suspend fun loadMore(platform: RemotePlatform) {
        // Refuses a load past the end or a second concurrent load; nothing suspends between this
        // check and setting the flag.
        if (!hasMoreFor(platform) || isLoadingMore(platform)) return
        _loadingMore.update { it + (platform to true) }
        try {
            val current = tasksFor(platform)
            // The offset is the local list size, so tasks merged in by refresh shift the window;
            // the id filter below removes the overlap.
            val page = api.fetchTaskPage(platform, limit = pageSize, offset = current.size)
            val knownIds = current.map { it.id }.toSet()
            val uniquePage = page.tasks.filter { it.id !in knownIds }
            // A page of only known ids appends nothing but still adopts the server's hasMore.
            if (uniquePage.isEmpty()) {
                _hasMore.update { it + (platform to page.hasMore) }
            } else {
                // Appended to the list as it stands now: a refresh or toggle may have changed it
                // while the page was awaited.
                _tasks.update { map ->
                    val latest = map[platform].orEmpty()
                    map + (platform to latest + uniquePage.filter { task -> latest.none { it.id == task.id } })
                }
                _hasMore.update { it + (platform to page.hasMore) }
            }
        } finally {
            // Fetch errors propagate to the caller; only the loading flag is reset.
            _loadingMore.update { it + (platform to false) }
        }
    }

    /**
     * Stores the new value in pendingVerified before changing the list, so a refresh landing
     * during the API call keeps showing it. On failure both are undone and a fixed-message
     * IllegalStateException is thrown.
     */
    suspend fun toggleVerified(task: RemoteTask, platform: RemotePlatform) {
        val verified = !task.isVerified
        val key = verifiedKey(platform, task.id)
        pendingVerified[key] = verified
        updateTaskVerified(platform, task.id, verified)
        try {
            api.setTaskVerified(platform, task.id, verified)
        } catch (e: Throwable) {
            // Roll back the optimistic change
            pendingVerified.remove(key)
            updateTaskVerified(platform, task.id, !verified)
            throw IllegalStateException("更新验证状态失败")
        }
    }

    suspend fun submit(
        platform: RemotePlatform,
        title: String,
        project: ProjectTarget,
        imageUrls: List<String> = emptyList(),
        queueJump: Boolean = false
    ): RemoteTask {
        // The new task reaches the list only through the refresh, whose errors are ignored so a
        // successful submit still returns it.
        val task = api.submitTask(platform, title, project, imageUrls, queueJump)
        refresh(platform, throwOnError = false)
        return task
    }

    suspend fun retry(platform: RemotePlatform, taskId: String): RemoteTask {
        val task = api.retryTask(platform, taskId)
        // Puts the server's copy in place at once, so the list reflects the retry even if the
        // refresh that follows fails.
        replaceTask(platform, task)
        refresh(platform, throwOnError = false)
        return task
    }

    suspend fun uploadAttachment(platform: RemotePlatform, imageBytes: ByteArray): String {
        return api.uploadAttachment(platform, imageBytes)
    }

    suspend fun uploadFile(platform: RemotePlatform, fileBytes: ByteArray, filename: String): String {
        return api.uploadFile(platform, fileBytes, filename)
    }

    suspend fun updateTask(
        platform: RemotePlatform,
        taskId: String,
        title: String,
        project: ProjectTarget,
        imageUrls: List<String>
    ): RemoteTask {
        val task = api.updateTask(platform, taskId, title, project, imageUrls)
        replaceTask(platform, task)
        refresh(platform, throwOnError = false)
        return task
    }

    suspend fun pause(platform: RemotePlatform, taskId: String): RemoteTask {
        val task = api.pauseTask(platform, taskId)
        replaceTask(platform, task)
        refresh(platform, throwOnError = false)
        return task
    }

    /**
     * Attachments upload as soon as they are picked (uploadAttachment), so none is left waiting
     * here.
     */
    fun awaitAttachmentUpload(attachment: LocalAttachment) = Unit

    /**
     * Swaps the task with the same id in place, or puts it at the head if it is absent. Pending
     * verified state is applied only to the incoming task.
     */
    private fun replaceTask(platform: RemotePlatform, task: RemoteTask) {
        val current = tasksFor(platform)
        if (current.isEmpty()) {
            _tasks.update { it + (platform to listOf(applyPendingVerified(platform, task))) }
            return
        }
        val replaced = current.map { if (it.id == task.id) applyPendingVerified(platform, task) else it }
        val exists = replaced.any { it.id == task.id }
        _tasks.update {
            it + (platform to if (exists) replaced else listOf(applyPendingVerified(platform, task)) + replaced)
        }
    }

    /**
     * Fresh tasks come first in server order, then current tasks whose ids were absent, in their
     * old order; current [A,B,C] with fresh [D,A] gives [D,A,B,C].
     */
    private fun mergeHeadTasks(platform: RemotePlatform, freshTasks: List<RemoteTask>) {
        val current = tasksFor(platform)
        if (current.isEmpty()) {
            _tasks.update { it + (platform to freshTasks.map { task -> applyPendingVerified(platform, task) }) }
            return
        }

        val freshIds = freshTasks.map { it.id }.toSet()
        val freshApplied = freshTasks.map { applyPendingVerified(platform, it) }
        val retainedOlder = current.filterNot { it.id in freshIds }.map { applyPendingVerified(platform, it) }
        val merged = freshApplied + retainedOlder
        _tasks.update { it + (platform to merged) }
    }

    private fun verifiedKey(platform: RemotePlatform, taskId: String): String {
        // Prefixing the platform name keeps equal task ids on different platforms apart.
        return platform.name + ":" + taskId
    }

    // Overlays a pending verified state; drops it once the server reports the same value
    private fun applyPendingVerified(platform: RemotePlatform, task: RemoteTask): RemoteTask {
        val key = verifiedKey(platform, task.id)
        // With pending true and the server still false, the task is shown as true. Once the server
        // reports true, the entry is removed and the task is returned unchanged.
        val pending = pendingVerified[key] ?: return task
        if (task.verified == pending) {
            pendingVerified.remove(key)
            return task
        }
        return task.withVerified(pending)
    }

    /**
     * Rewrites only the matching id within one atomic update. If the task is not in the list,
     * nothing changes here, while pendingVerified still holds the value.
     */
    private fun updateTaskVerified(platform: RemotePlatform, taskId: String, verified: Boolean) {
        _tasks.update {
            val current = it[platform] ?: emptyList()
            it + (platform to current.map { t -> if (t.id == taskId) t.withVerified(verified) else t })
        }
    }
}
