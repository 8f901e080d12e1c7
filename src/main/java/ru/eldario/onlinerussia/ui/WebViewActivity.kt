/*
 * Shows one page in a WebView with JavaScript on and keeps link clicks inside that view. The back
 * key steps through the page history before it leaves the activity, and a close icon finishes the
 * activity.
 */
package ru.eldario.onlinerussia.ui

import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import ru.eldario.onlinerussia.R

/**
 * Shows the page whose address is passed in [EXTRA_WEB_VIEW_URL].
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // JavaScript and the client are set before loadUrl, so both already apply to the first
        // page.
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).webViewClient = MyWebViewClient()
        findViewById<WebView>(R.id.webview).loadUrl((intent.getStringExtra(EXTRA_WEB_VIEW_URL) as String?).toString())
        findViewById<ImageView>(R.id.close).setOnClickListener { finish() }
    }

    /**
     * Keeps link navigation inside this WebView.
     */
    inner class MyWebViewClient : WebViewClient() {
        /**
         * Returning false lets this WebView load the request itself instead of passing it to
         * another app.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return false
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return try {
            // Back first walks the page history; only when there is none does the key go to the
            // default handling.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && findViewById<WebView>(R.id.webview).canGoBack()) {
                findViewById<WebView>(R.id.webview).goBack()
                true
            }
            else
                super.onKeyDown(keyCode, event)
        } catch (e: Exception) {
            // Any exception while checking or walking the history falls back to the default key
            // handling.
            super.onKeyDown(keyCode, event)
        }
    }

    companion object {
        /**
         * Key under which callers put the page address.
         */
        const val EXTRA_WEB_VIEW_URL = "EXTRA_WEB_VIEW_URL"
    }
}
