/*
 * Hosts a page inside a Compose-managed WebView with JavaScript and DOM storage turned on. It
 * routes the page's file inputs to a system picker and hands downloads to an external viewer. The
 * factory builds the WebView once. The update block runs on each recomposition: it picks a storage
 * script for the app id, installs a fresh client that runs that script after same-origin page
 * loads, and loads the url only when it differs from the current one.
 */
package com.calnovik.toolkit

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Android WebView shell around a domain app canvas. For known [app] ids the [token] is written into
 * the page's web storage each time a page from the origin of [url] finishes loading.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ToolkitWebView(url: String, token: String, app: String? = null, modifier: Modifier = Modifier) {
    // Holds the page's pending file-chooser callback between onShowFileChooser and the picker
    // result; null means no request is outstanding.
    val uploadCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = uploadCallback.value
        // Cleared before delivering, so the same callback is answered at most once even if another
        // result arrives.
        uploadCallback.value = null
        // A cancelled picker parses to null, which tells the page that no file was chosen.
        callback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
    }
    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                // The update block replaces this client; setting any client keeps navigation
                // inside the WebView instead of opening a browser.
                webViewClient = WebViewClient()
                webChromeClient = object : WebChromeClient() {
                    override fun onShowFileChooser(
                        webView: WebView?,
                        callback: ValueCallback<Array<Uri>>?,
                        params: FileChooserParams?,
                    ): Boolean {
                        // Cancels an earlier unanswered request first, so that page is not left
                        // waiting when a new chooser replaces it.
                        uploadCallback.value?.onReceiveValue(null)
                        uploadCallback.value = callback
                        // With no params from the page, it falls back to an openable image
                        // GET_CONTENT intent.
                        val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "image/*"
                        }
                        // Returning true tells the WebView that the stored callback will be
                        // answered through the launcher's result.
                        return try {
                            filePicker.launch(intent)
                            true
                        } catch (_: ActivityNotFoundException) {
                            uploadCallback.value = null
                            callback?.onReceiveValue(null)
                            false
                        }
                    }
                }
                setDownloadListener { downloadUrl, _, _, _, _ ->
                    try {
                        // Any download URL goes to whichever app handles ACTION_VIEW; if no app
                        // does, the download is silently dropped.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                    } catch (_: ActivityNotFoundException) {
                    }
                }
            }
        },
        update = { webView ->
            val escapedToken = token.replace("\\", "\\\\").replace("'", "\\'")
            val script = when (app) {
                "todo-board" -> """
                    localStorage.setItem('sb_todo_board_token','$escapedToken');
                """.trimIndent()
                "company-flow" -> """
                    localStorage.setItem('sb_company_flow_token','$escapedToken');
                """.trimIndent()
                "cursor" -> """
                    localStorage.setItem('sb_cursor_web_token','$escapedToken');
                    localStorage.setItem('sb_cursor_pair_done','1');
                    (function () {
                      var gate = document.getElementById('gate');
                      var input = document.getElementById('tokenInput');
                      var form = document.getElementById('gateForm');
                      if (gate && input && form && !gate.hidden) {
                        input.value = '$escapedToken';
                        form.requestSubmit();
                      }
                    })();
                """.trimIndent()
                "cursor-pc" -> """
                    localStorage.setItem('sb_cursor_pc_web_token','$escapedToken');
                    localStorage.setItem('sb_cursor_pc_pair_done','1');
                """.trimIndent()
                "claude" -> """
                    localStorage.setItem('sb_claude_web_token','$escapedToken');
                    localStorage.setItem('sb_claude_pair_done','1');
                """.trimIndent()
                "tech-roadmap" -> """
                    localStorage.setItem('sb_tech_roadmap_token','$escapedToken');
                """.trimIndent()
                "device-clip" -> """
                    sessionStorage.setItem('sb_device_clip_password','$escapedToken');
                """.trimIndent()
                "database-mobile" -> """
                    localStorage.setItem('sb_robin_db_token','$escapedToken');
                """.trimIndent()
                else -> ""
            }
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, finishedUrl: String?) {
                    // Skips unknown app ids, whose script is empty, and pages whose origin differs
                    // from url, so the token reaches only that origin's storage. Because this
                    // client is rebuilt on every update, the check always uses the latest token
                    // and url.
                    if (script.isNotEmpty() && sameOrigin(finishedUrl, url)) {
                        // The token sits inside single-quoted JS strings after escaping
                        // backslashes first and then quotes, so a'b\c becomes a\'b\\c and cannot
                        // end the literal early.
                        view?.evaluateJavascript(script, null)
                    }
                }
            }
            if (webView.url != url) webView.loadUrl(url)
        },
    )
}

private fun sameOrigin(candidate: String?, base: String): Boolean {
    // A null finished URL never matches, so no script runs.
    if (candidate == null) return false
    val a = Uri.parse(candidate)
    val b = Uri.parse(base)
    return a.scheme.equals(b.scheme, ignoreCase = true) &&
        a.host.equals(b.host, ignoreCase = true) &&
        a.port == b.port
}
