package com.calnovik.toolkit

import android.net.Uri

/** Shared file waiting to be consumed. */
data class PendingShare(
    val uri: Uri,
    val filename: String,
)
