/*
 * Sends one user's drafted super-admin flag and admin and teacher school sets to the remote API,
 * then puts the returned user into the list in place of the entry with the same id. On success it
 * reports the outcome and closes the editor; on failure it shows the error text instead.
 */
package com.calnovik.toolkit

import androidx.compose.runtime.MutableState

private suspend fun saveUserGrants(
    saving: MutableState<Boolean>,
    api: RemoteApi,
    user: JackieManagedUser,
    draftSuperAdmin: MutableState<Boolean>,
    draftAdminSchools: MutableState<Set<String>>,
    draftTeacherSchools: MutableState<Set<String>>,
    users: MutableState<List<JackieManagedUser>>,
    message: MutableState<String?>,
    editingUser: MutableState<JackieManagedUser?>,
) {
    saving.value = true
    try {
        val updated = api.updateJackieUserGrants(
            user.id,
            draftSuperAdmin.value,
            draftAdminSchools.value.toList(),
            draftTeacherSchools.value.toList(),
        )
        users.value = users.value.map { if (it.id == updated.id) updated else it }
        message.value = "已保存"
        editingUser.value = null
    } catch (e: Throwable) {
        message.value = e.message
    }
    // This runs after both success and failure, because the catch takes every Throwable.
    saving.value = false
}
