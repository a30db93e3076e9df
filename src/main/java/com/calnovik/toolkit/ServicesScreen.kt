/*
 * Renders the toolkit's services tab: a Home list of preset web services plus user-defined ones
 * fetched from RemoteApi, and two sub-screens chosen through a shared route state. On first
 * composition it requests any missing media permissions, then checks every three seconds whether
 * the device is on the local media Wi-Fi. Preset service URLs are built from the desk and tools
 * base URLs in AppPreferences, with the web token trimmed and URL-encoded by the small helpers
 * below. The custom list is loaded once via loadCustomServices, which writes its outcome into the
 * loading, list and message states handed to ServicesScreenContent.
 */
package com.calnovik.toolkit

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServicesScreen(prefs: AppPreferences, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on prefs, so a new RemoteApi is built only when a different preferences instance is
    // passed in; otherwise the same client survives recomposition.
    val api = remember(prefs) { RemoteApi(prefs) }
    val scope = rememberCoroutineScope()
    // Kept as the state object itself, not only the delegate, so it can be handed to
    // ServicesScreenContent; a write through either path changes which branch the when below
    // renders.
    val routeState = remember { mutableStateOf<ServicesRoute>(ServicesRoute.Home) }
    var route by routeState
    val customServices = remember { mutableStateOf<List<ToolkitServiceEntry>>(emptyList()) }
    val customTitle = remember { mutableStateOf("") }
    val customUrl = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val showAddDialog = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val localMediaWifi = remember { mutableStateOf(MediaUrlResolver.isLocalMediaWifi(context)) }
    // The result callback ignores which permissions were granted and simply re-reads the Wi-Fi
    // state, so the Home list reflects a grant without waiting for the next poll.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { localMediaWifi.value = MediaUrlResolver.isLocalMediaWifi(context) }

    // Keyed on Unit, so this runs once while ServicesScreen stays in composition, including while
    // a sub-route is shown; the endless loop ends only when Compose cancels the effect on leaving
    // composition.
    LaunchedEffect(Unit) {
        val missing = MediaUrlResolver.requiredPermissions().filter {
            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
        // Re-check the local media Wi-Fi state periodically.
        while (true) {
            localMediaWifi.value = MediaUrlResolver.isLocalMediaWifi(context)
            delay(3_000)
        }
    }

    fun reload() {
        loadCustomServices(scope, loading, api, customServices, message)
    }

    // Starts the first fetch in its own effect, because the polling effect above never returns and
    // anything placed after its loop would never run.
    LaunchedEffect(Unit) { reload() }

    // Binding to val current lets the Web branch smart-cast and read item; both sub-screens return
    // to Home by writing the route.
    when (val current = route) {
        is ServicesRoute.UserManagement -> UserManagementScreen(
            prefs = prefs,
            onBack = { route = ServicesRoute.Home },
            modifier = modifier,
        )
        is ServicesRoute.Web -> ServiceWebScreen(
            item = current.item,
            webToken = prefs.webToken,
            onBack = { route = ServicesRoute.Home },
            modifier = modifier,
        )

        ServicesRoute.Home -> {
            val desk = prefs.deskBaseUrl.trimEnd(*charArrayOf())
            val tools = prefs.baseUrl.trimEnd(*charArrayOf())
            val webToken = prefs.webToken
            val mediaUrl = MediaUrlResolver.resolveMediaUrl(context, desk)
            val mediaSubtitle = when {
                localMediaWifi.value -> ""
                else -> ""
            }
            // The v query holds the current Unix time in seconds, so the URL differs on each
            // recomposition that happens at least a second after the previous one.
            val iosBetaUrl = "${AppPreferences.APP_INSTALL_PAGE_URL}?v=${System.currentTimeMillis() / 1000}"
            val publicServices = listOf(
                ServiceItem(
                    title = "",
                    subtitle = "",
                    url = "$desk/cursor/",
                    tokenInjection = "cursor",
                ),
                ServiceItem(
                    title = "",
                    subtitle = "Mac 轮询 · Claude Code",
                    url = "$desk/claude/",
                    tokenInjection = "claude",
                ),
                ServiceItem(
                    title = "",
                    subtitle = "PostgreSQL · 手机端浏览",
                    url = "$desk/database/mobile",
                    tokenInjection = "database-mobile",
                ),
                ServiceItem(
                    title = "",
                    subtitle = "",
                    url = "$desk/cursor-pc/",
                    tokenInjection = "cursor-pc",
                ),
                ServiceItem(
                    title = "",
                    subtitle = "",
                    url = todoBoardUrl(desk, webToken),
                    tokenInjection = "todo-board",
                ),
                ServiceItem(
                    title = "",
                    subtitle = "个体户 → 有限公司 · 迁移 checklist",
                    url = companyFlowUrl(tools, webToken),
                    tokenInjection = "company-flow",
                ),
                ServiceItem(
                    title = "",
                    subtitle = "",
                    url = techRoadmapUrl(tools, webToken),
                    tokenInjection = "tech-roadmap",
                ),
                ServiceItem(
                    title = "",
                    subtitle = "俱乐部课程 · 动作编排",
                    url = "$tools/course-manager/",
                ),
                ServiceItem(
                    title = "",
                    subtitle = "文字 / 照片 / 视频",
                    url = deviceClipUrl(deviceClipBaseUrl(desk), webToken),
                    tokenInjection = "device-clip",
                ),
                ServiceItem(
                    title = "",
                    subtitle = mediaSubtitle,
                    url = mediaUrl,
                ),
                ServiceItem(
                    title = "",
                    subtitle = "SwingBook + Jackie 测试包",
                    url = iosBetaUrl,
                ),
            )
            // ServicesScreenContent returns a function of the scaffold padding, which is invoked
            // here with innerPadding so the content can be offset by the top bar.
            Scaffold(
                modifier = modifier,
                topBar = {
                    TopAppBar(
                        title = { Text("服务") },
                    )
                },
                containerColor = Color(0xFFF7F2E8),
            ) { innerPadding ->
                ServicesScreenContent(
                    scope, api, publicServices, loading, routeState, customTitle, customUrl, saving, customServices, message,
                )(innerPadding)
            }
        }
    }
}

/**
 * Fetches the custom service list on scope and reports through the passed states: loading is true
 * during the call, a success replaces the list and clears message, and any thrown error keeps the
 * previous list and stores the error's message, which may itself be null.
 */
internal fun loadCustomServices(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    api: RemoteApi,
    customServices: MutableState<List<ToolkitServiceEntry>>,
    message: MutableState<String?>,
) {
    scope.launch {
        loading.value = true
        runCatching {
            customServices.value = api.fetchToolkitServices()
            message.value = null
        }
            .onFailure { message.value = it.message }
        // Reset after runCatching so loading returns to false whether the fetch succeeded or
        // failed.
        loading.value = false
    }
}

@Composable
internal fun SectionTitle(text: String) {
    Text(text = text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

/**
 * Falls back to the default desk URL when the configured desk base is empty, so the device clip
 * link is not built on an empty base.
 */
private fun deviceClipBaseUrl(deskBase: String): String {
    val trimmed = deskBase.trimEnd(*charArrayOf())
    return trimmed.ifEmpty { AppPreferences.DEFAULT_DESK_BASE_URL }
}

/**
 * Unlike the other helpers, this passes the token as a password query parameter; a token that is
 * blank after trimming gives the plain /device-clip/ path.
 */
private fun deviceClipUrl(base: String, password: String): String {
    val token = password.trim()
    return if (token.isEmpty()) {
        "$base/device-clip/"
    } else {
        val encoded = URLEncoder.encode(token, StandardCharsets.UTF_8.toString())
        "$base/device-clip/?password=$encoded"
    }
}

private fun todoBoardUrl(desk: String, password: String): String {
    val token = password.trim()
    return if (token.isEmpty()) {
        "$desk/todo-board/"
    } else {
        val encoded = URLEncoder.encode(token, StandardCharsets.UTF_8.toString())
        "$desk/todo-board/?token=$encoded"
    }
}

private fun techRoadmapUrl(toolsBase: String, token: String): String {
    val value = token.trim()
    return if (value.isEmpty()) {
        "$toolsBase/tech-roadmap/"
    } else {
        val encoded = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
        "$toolsBase/tech-roadmap/?token=$encoded"
    }
}

/**
 * Same pattern for the company-flow page on the tools base; whitespace-only tokens are treated as
 * absent and add no query.
 */
private fun companyFlowUrl(toolsBase: String, token: String): String {
    val value = token.trim()
    return if (value.isEmpty()) {
        "$toolsBase/company-flow/"
    } else {
        val encoded = URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
        "$toolsBase/company-flow/?token=$encoded"
    }
}

@Composable
internal fun ServiceCard(title: String, subtitle: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The whole card is the click target and spans the full available width; the caller's modifier
    // is applied first, with width and clickability chained after it.
    Card(modifier = modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleSmall)
            Text(
                text = subtitle,
                color = Color(0xFF6B7280),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
