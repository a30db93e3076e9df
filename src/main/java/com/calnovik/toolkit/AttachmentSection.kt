/*
 * Lets a user attach up to MAX_ATTACHMENTS images, picked from the gallery or taken with the
 * camera, and uploads each one as soon as it is added. Both sources hand a Bitmap to uploadBitmap.
 * It appends a LocalAttachment to the caller-owned list, then in a coroutine marks it uploading,
 * sends JPEG bytes to TaskMonitor.uploadAttachment, and either stores the returned URL or drops
 * the entry. Images already on the server come in as a caller-owned URL list, and removals from it
 * are reported through a callback rather than applied here. The read-only row and the remote strip
 * reuse the URL thumbnail for display.
 */
package com.calnovik.toolkit

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 附图数量上限。 */
const val MAX_ATTACHMENTS = 4

/** JPEG 压缩字节数组。 */
fun Bitmap.toJpegBytes(quality: Int = 82): ByteArray {
    // Compression writes into an in-memory buffer and the whole byte array is returned; quality is
    // on Bitmap.compress's 0–100 scale.
    val out = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, quality, out)
    return out.toByteArray()
}

/**
 * 附图编辑/新建区域。
 *
 * 可从相册多选或拍照添加图片；图片在选取时加入 [localAttachments]，
 * 并立即通过 [TaskMonitor.uploadAttachment] 上传，上传中显示
 * [CircularProgressIndicator]。已有的 URL 附图来自 [existingUrls]，
 * 移除时通过 [onExistingUrlsChange] 回报新列表。
 */
@Composable
fun AttachmentSection(
    platform: RemotePlatform,
    monitor: TaskMonitor,
    existingUrls: List<String>,
    onExistingUrlsChange: (List<String>) -> Unit,
    localAttachments: MutableList<LocalAttachment>,
    enabled: Boolean,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
    showEmptyHint: Boolean = false,
) {
    // This scope is tied to the composable, so uploads started from it are cancelled when the
    // section leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // This is counted once per composition; it drives the button enabling and is passed to
    // uploadBitmap, while the gallery callback recounts the live lists for each image.
    val totalCount = existingUrls.size + localAttachments.size

    // -----------------------------------------------------------------------
    // 相册多选 launcher
    // -----------------------------------------------------------------------
    val pickMedia = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(MAX_ATTACHMENTS),
    ) { uris: List<Uri> ->
        uris.forEach { uri ->
            if (existingUrls.size + localAttachments.size >= MAX_ATTACHMENTS) return@forEach
            // The recount above works because uploadBitmap appends synchronously: with one
            // existing URL and four picked images, the count goes 1, 2, 3, 4 and the fourth image
            // is skipped.
            val bitmap = runCatching {
                // A null stream, an undecodable image (decodeStream returns null) or any thrown
                // exception all end as null and skip this URI without calling onError.
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull() ?: return@forEach
            uploadBitmap(totalCount, localAttachments, scope, monitor, platform, onError, bitmap)
        }
    }

    // -----------------------------------------------------------------------
    // 拍照 launcher
    // -----------------------------------------------------------------------
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview(),
    ) { bitmap ->
        bitmap ?: return@rememberLauncherForActivityResult
        // TakePicturePreview yields a small preview bitmap, or null when the user backs out, which
        // ends the callback without an error.
        uploadBitmap(totalCount, localAttachments, scope, monitor, platform, onError, bitmap)
    }

    // -----------------------------------------------------------------------
    // 相机权限 launcher
    // -----------------------------------------------------------------------
    val requestCameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // A grant goes straight into capture, so the user does not have to tap the camera
            // button a second time.
            takePicture.launch(null)
        } else {
            // A denial is reported through the same onError channel as upload failures.
            onError("需要相机权限才能拍摄照片")
        }
    }

    // -----------------------------------------------------------------------
    // 可复用的"打开相机"动作
    // -----------------------------------------------------------------------
    fun openCamera() {
        // When the permission is already held, capture starts at once; otherwise the request runs
        // first and its callback starts the capture.
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            takePicture.launch(null)
        } else {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    // -----------------------------------------------------------------------
    // 按钮 + 缩略图
    // -----------------------------------------------------------------------
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both buttons are disabled when enabled is false or when totalCount has reached
            // MAX_ATTACHMENTS.
            OutlinedButton(
                onClick = {
                    val remaining = MAX_ATTACHMENTS - totalCount
                    if (remaining > 0) {
                        // remaining only gates the launch. The picker's own cap comes from the
                        // launcher contract, so a user may select more images than there are free
                        // slots; the callback drops the extras.
                        pickMedia.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    }
                },
                enabled = enabled && totalCount < MAX_ATTACHMENTS,
            ) {
                Icon(Icons.Outlined.Image, contentDescription = null)
                Text("添加照片")
            }
            OutlinedButton(
                onClick = { openCamera() },
                enabled = enabled && totalCount < MAX_ATTACHMENTS,
            ) {
                Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
                Text("拍照")
            }
            // The weighted spacer takes the row's leftover width, which pushes the limit hint to
            // the end.
            Spacer(Modifier.weight(1f))
            Text(
                "最多 $MAX_ATTACHMENTS 张",
                style = MaterialTheme.typography.labelSmall,
                color = Color(0xFF6B7280),
            )
        }

        // The hint appears only when the caller asks for it and both lists are empty; otherwise an
        // empty section shows just the buttons.
        if (showEmptyHint && existingUrls.isEmpty() && localAttachments.isEmpty()) {
            Text("暂无附图", style = MaterialTheme.typography.bodySmall, color = Color(0xFF6B7280))
        }

        if (existingUrls.isNotEmpty() || localAttachments.isNotEmpty()) {
            // Server URLs are listed before local images in one scrollable row. Removing a URL
            // filters out every equal entry, so duplicate URLs go together. Local entries are
            // removed by id.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 已上传的 URL 附图
                existingUrls.forEach { url ->
                    AttachmentThumbnail(
                        url = url,
                        onRemove = if (enabled) {
                            { onExistingUrlsChange(existingUrls.filter { it != url }) }
                        } else null,
                    )
                }
                // 本地附图：上传中显示进度圆圈，上传中不可移除
                localAttachments.forEach { attachment ->
                    LocalAttachmentThumbnail(
                        attachment = attachment,
                        onRemove = if (enabled && !attachment.isUploading) {
                            { localAttachments.removeAll { it.id == attachment.id } }
                        } else null,
                    )
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// 上传逻辑（相册与拍照 launcher 共用）
// ---------------------------------------------------------------------------

/**
 * 若未达上限，将 [bitmap] 加入 [localAttachments]，并立即调用
 * [TaskMonitor.uploadAttachment] 上传；上传过程中条目标记
 * [LocalAttachment.isUploading]，URL 就绪后写入 [LocalAttachment.url]。
 * 上传失败时移除条目并 [onError] 回报原因。
 */
private fun uploadBitmap(
    totalCount: Int,
    localAttachments: MutableList<LocalAttachment>,
    scope: CoroutineScope,
    monitor: TaskMonitor,
    platform: RemotePlatform,
    onError: (String) -> Unit,
    bitmap: Bitmap,
) {
    // The limit check uses the count passed in by the caller, not the list's current size.
    if (totalCount >= MAX_ATTACHMENTS) return
    val attachment = LocalAttachment(bitmap = bitmap)
    // The entry is appended before the coroutine runs, so its thumbnail shows at once and the
    // gallery loop's live count includes it.
    localAttachments.add(attachment)
    scope.launch {
        // The entry is found by id rather than held by index, because entries can be removed
        // before this body runs. A missing entry means it was removed, and nothing is uploaded.
        val index = localAttachments.indexOfFirst { it.id == attachment.id }
        if (index < 0) return@launch
        // The entry is replaced with a copy rather than changed in place, so the update is a write
        // to the list. While isUploading is true, AttachmentSection withholds the remove button.
        localAttachments[index] = localAttachments[index].copy(isUploading = true)
        // runCatching also catches CancellationException, which is why the failure branch checks
        // for it.
        val result = runCatching {
            monitor.uploadAttachment(platform, bitmap.toJpegBytes())
        }
        result.onSuccess { url ->
            val idx = localAttachments.indexOfFirst { it.id == attachment.id }
            if (idx >= 0) {
                localAttachments[idx] = localAttachments[idx].copy(url = url, isUploading = false)
            }
        }.onFailure { e ->
            localAttachments.removeAll { it.id == attachment.id }
            // A cancelled upload is dropped without an error: the section has left composition.
            if (e is CancellationException) throw e
            // An exception without a message reports the fallback text instead.
            onError(e.message ?: "图片上传失败")
        }
    }
}

// ---------------------------------------------------------------------------
// 缩略图 composable
// ---------------------------------------------------------------------------

/** 已上传 URL 附图缩略图。 */
@Composable
fun AttachmentThumbnail(
    url: String,
    onRemove: (() -> Unit)?,
    size: Int = 72,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // Coil loads the URL asynchronously. The background colour fills the rounded square until
        // the image arrives, and Crop fills the square by trimming the edges.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier
                .size(size.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF3EDE2)),
            contentScale = ContentScale.Crop,
        )
        // A null onRemove hides the button; this is how disabled and read-only uses turn removal
        // off.
        if (onRemove != null) {
            // The offset moves the button 4dp right and 4dp up, past the image's corner.
            IconButton(
                onClick = onRemove,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 4.dp, y = (-4).dp)
                    .size(24.dp),
            ) {
                Icon(Icons.Outlined.Close, contentDescription = "移除", modifier = Modifier.size(14.dp))
            }
        }
    }
}

/**
 * 本地附图缩略图：显示 bitmap；
 * [LocalAttachment.isUploading]==true 时叠加半透明遮罩 + [CircularProgressIndicator]。
 */
@Composable
private fun LocalAttachmentThumbnail(
    attachment: LocalAttachment,
    onRemove: (() -> Unit)?,
    size: Int = 72,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // The image is drawn from the in-memory bitmap, so it shows before any URL exists.
        Image(
            bitmap = attachment.bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .size(size.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop,
        )
        if (attachment.isUploading) {
            // The overlay has the same size and corner radius as the image, so it covers it
            // exactly.
            Box(
                modifier = Modifier
                    .size(size.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(alpha = 0.25f)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
        }
        // AttachmentSection passes null while uploading, so the spinner and the remove button
        // never appear together there.
        if (onRemove != null) {
            IconButton(
                onClick = onRemove,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 4.dp, y = (-4).dp)
                    .size(24.dp),
            ) {
                Icon(Icons.Outlined.Close, contentDescription = "移除", modifier = Modifier.size(14.dp))
            }
        }
    }
}

// ---------------------------------------------------------------------------
// 只读附图行（只展示不编辑）
// ---------------------------------------------------------------------------
/** 只读模式下的附图展示行；无图时返回不占位。 */
@Composable
fun ReadOnlyAttachmentRow(
    urls: List<String>,
    modifier: Modifier = Modifier,
) {
    // Returning before the Row means an empty list emits nothing, so the caller's modifier adds no
    // space.
    if (urls.isEmpty()) return
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Read-only thumbnails are larger, at 96dp, and never show a remove button.
        urls.forEach { url ->
            AttachmentThumbnail(url = url, onRemove = null, size = 96)
        }
    }
}

/** 远程附图行：showDelete 时每张图可移除，并以其 URL 回报 [onDelete]。 */
@Composable
fun RemoteImageStrip(
    imageUrls: List<String>,
    modifier: Modifier = Modifier,
    showDelete: Boolean = false,
    onDelete: (String) -> Unit = {},
) {
    // Without delete, the strip is exactly the read-only row, including its 96dp size and its
    // early return on an empty list.
    if (!showDelete) return ReadOnlyAttachmentRow(imageUrls, modifier)
    // With delete, thumbnails use the default 72dp, and an empty list still emits the Row.
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // onDelete only reports the URL. The image stays on screen until the caller passes an
        // updated imageUrls.
        imageUrls.forEach { url ->
            AttachmentThumbnail(url = url, onRemove = { onDelete(url) })
        }
    }
}
