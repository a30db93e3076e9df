package com.calnovik.toolkit

/**
 * Keeps one draft title and project per platform in memory. Missing entries read as an empty title
 * and ProjectTarget.General.
 */
class TaskDraftHolder {
  private val titles: MutableMap<RemotePlatform, String> = mutableMapOf()

  private val projects: MutableMap<RemotePlatform, ProjectTarget> = mutableMapOf()

  public fun titleFor(platform: RemotePlatform): String = titles.get(platform) ?: ""

  public fun projectFor(platform: RemotePlatform): ProjectTarget = projects.get(platform) ?: ProjectTarget.General

  public fun saveTitle(platform: RemotePlatform, value: String) {
    titles.put(platform, value)
  }

  public fun saveProject(platform: RemotePlatform, value: ProjectTarget) {
    projects.put(platform, value)
  }

  /**
   * Only the title is dropped, so the chosen project carries over to the next draft.
   */
  public fun clearTitle(platform: RemotePlatform) {
    titles.remove(platform)
  }
}
