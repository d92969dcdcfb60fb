/*
 * Serves arcade web content to a WebView from the app's bundled assets folder, answering each
 * request itself instead of using the network.
 */
package ir.velmenia.client.ui.screens

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream

class ArcadeAssetWebViewClient(private val ctx: Context) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // A null request returns null, which leaves the load to the WebView's default handling.
        val uri = request?.url ?: return null
        if (uri.host != "arcade.rehab.local") {
            // Only the bundled arcade assets are served; any other host is blocked
            return WebResourceResponse("text/plain", "utf-8", 403, "Offline Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }
        // Leading slashes are trimmed, so "/js/a.js" maps to the asset "arcade/js/a.js".
        val relPath = (uri.path ?: "").trimStart('/')
        // Any failure to open the asset becomes null and so an empty 404 response.
        val inputStream = runCatching { ctx.assets.open("arcade/$relPath") }.getOrNull()
            ?: return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        return WebResourceResponse(guessMimeType(relPath), "UTF-8", inputStream)
    }
}
