/*
 * Keeps unsent task drafts per platform in memory, one title and one project each, with defaults
 * when nothing was saved.
 */
package com.calnovik.toolkit

class TaskDraftHolder {
    private val titles: MutableMap<RemotePlatform, String> = mutableMapOf()

    private val projects: MutableMap<RemotePlatform, ProjectTarget> = mutableMapOf()

    fun titleFor(platform: RemotePlatform): String = titles[platform] ?: ""

    fun projectFor(platform: RemotePlatform): ProjectTarget = projects[platform] ?: ProjectTarget.General

    fun saveTitle(platform: RemotePlatform, value: String) {
        titles[platform] = value
    }

    fun saveProject(platform: RemotePlatform, value: ProjectTarget) {
        projects[platform] = value
    }

    /**
     * Only the title is dropped, so a saved project stays for the platform.
     */
    fun clearTitle(platform: RemotePlatform) {
        titles.remove(platform)
    }
}
