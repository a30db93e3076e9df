/*
 * Renders the save button's text inside a row, switching to an in-progress label whenever saving
 * is true.
 */
package com.calnovik.toolkit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SaveButtonLabel(saving: MutableState<Boolean>) {
    Text(text = if (saving.value) "保存中…" else "保存")
}
