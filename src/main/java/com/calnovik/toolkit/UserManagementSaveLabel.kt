/*
 * Renders the save action's text, switching to in-progress wording whenever the passed saving flag
 * reads true.
 */
package com.calnovik.toolkit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.UserManagementSaveLabel(saving: MutableState<Boolean>) {
    Text(if (saving.value) "保存中…" else "保存")
}
