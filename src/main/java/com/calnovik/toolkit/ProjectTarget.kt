/*
 * Maps a list of project ids to one of four fixed scopes; projectId is the comma-joined form of
 * projectIds.
 */
package com.calnovik.toolkit

/** Project scope, matched by its set of project ids. */
enum class ProjectTarget(val label: String, val projectId: String, val projectIds: List<String>) {
    General("", "general", listOf("general")),
    App("", "app", listOf("app")),
    Mini("", "mini", listOf("mini")),
    AppMini("", "app,mini", listOf("app", "mini")),
    ;

    companion object {
        /**
         * Ids are lowercased and deduplicated, so order and case don't matter:
         * ["Mini","APP","app"] gives AppMini, while null, empty or ["app","web"] fall to General.
         */
        fun fromProjectIds(projectIds: List<String>?): ProjectTarget {
            val ids = projectIds.orEmpty().map { it.lowercase() }.toSet()
            return when {
                ids == setOf("app", "mini") -> AppMini
                ids == setOf("app") -> App
                ids == setOf("mini") -> Mini
                else -> General
            }
        }
    }
}
