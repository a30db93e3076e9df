/*
 * Lists the remote workbench platforms, each with an API path prefix and display texts;
 * supportsPause is true for all three.
 */
package com.calnovik.toolkit

/** 远程平台 — 路径前缀 + 能力开关 */
enum class RemotePlatform(
    val apiPrefix: String,
    val title: String,
    val subtitle: String,
) {
    Cursor("cursor", "Cursor", "Mac 轮询 · Cursor Agent"),
    CursorPc("cursor-pc", "Cursor PC", "Windows 轮询 · Cursor Agent"),
    Claude("claude", "Claude", "Mac 轮询 · Claude Code"),
    ;

    val supportsPause: Boolean get() = true

    companion object {
        val workbenchPlatforms = listOf(Cursor, CursorPc, Claude)
    }
}
