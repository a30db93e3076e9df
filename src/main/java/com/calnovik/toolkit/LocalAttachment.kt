/*
 * Holds one picked bitmap with its upload state; the random default id keeps attachments distinct
 * even when their bitmaps match.
 */
package com.calnovik.toolkit

import android.graphics.Bitmap
import java.util.UUID

/** 本地图片附件 */
data class LocalAttachment(
    val id: String = UUID.randomUUID().toString(),
    val bitmap: Bitmap,
    var url: String? = null,
    var isUploading: Boolean = false,
    var errorMessage: String? = null,
) {
    val hasError: Boolean
        get() = errorMessage != null
}
