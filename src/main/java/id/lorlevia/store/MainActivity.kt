/*
 * Wraps one https website in a full-screen WebView with a bottom tab bar. onCreate binds the
 * views, and initBrowser configures the WebView and its two clients. Every main-frame link,
 * download and print request is checked against isOfficial before it stays in the app. Other
 * links, admin pages and non-web schemes go to external apps through openOutside. Page callbacks
 * drive the progress bar, the launch overlay, the error panel and the highlighted tab.
 * chooserCallback is the one state shared across calls: onShowFileChooser stores it, and
 * onActivityResult or onDestroy must answer and clear it exactly once.
 */
package id.lorlevia.store

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity() {
    private lateinit var browser: WebView
    private lateinit var progress: ProgressBar
    private lateinit var errorPanel: View
    private lateinit var errorMessage: TextView
    private lateinit var launchPanel: View
    private lateinit var navItems: List<TextView>
    /**
     * Pending file-chooser answer for the page; a non-null value must receive onReceiveValue once,
     * null meaning cancelled, before it is replaced or dropped.
     */
    private var chooserCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        browser = findViewById(R.id.webView)
        progress = findViewById(R.id.loadProgress)
        errorPanel = findViewById(R.id.errorBox)
        errorMessage = findViewById(R.id.errorDetail)
        launchPanel = findViewById(R.id.splashOverlay)
        // List order is the tab index used by destinations below and by setActiveNav, so the order
        // must stay the same.
        navItems = listOf(
            findViewById(R.id.tabHome),
            findViewById(R.id.tabProducts),
            findViewById(R.id.tabOrders),
            findViewById(R.id.tabChat)
        )

        // Runs before any loadUrl, so the settings and clients apply to the very first request.
        initBrowser()
        findViewById<View>(R.id.btnReload).setOnClickListener { browser.reload() }
        findViewById<View>(R.id.btnPrint).setOnClickListener { printPage() }
        // Retry brings the launch overlay back; onPageFinished hides it on success, and
        // showNetworkError hides it on another failure.
        findViewById<View>(R.id.btnRetry).setOnClickListener {
            errorPanel.visibility = View.GONE
            launchPanel.visibility = View.VISIBLE
            browser.loadUrl(HOME)
        }

        // Paths are relative to HOME; index 0 is empty, so the first tab loads HOME itself.
        val destinations = arrayOf("", "index.php?page=products", "index.php?page=orders", "index.php?page=chat")
        navItems.forEachIndexed { index, view ->
            view.setOnClickListener { browser.loadUrl(HOME + destinations[index]) }
        }

        // A fresh start loads HOME. When restoring, a null from restoreState means no usable
        // history, so HOME is loaded; otherwise the overlay is hidden right away.
        if (savedInstanceState == null) browser.loadUrl(HOME) else if (browser.restoreState(savedInstanceState) == null) browser.loadUrl(HOME) else launchPanel.visibility = View.GONE
    }

    private fun initBrowser() {
        WebView.setWebContentsDebuggingEnabled(false)
        CookieManager.getInstance().setAcceptCookie(true)
        // The site's own cookies are kept, while cookies from other origins embedded in its pages
        // are refused.
        CookieManager.getInstance().setAcceptThirdPartyCookies(browser, false)

        browser.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            allowFileAccess = false
            allowContentAccess = true
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
            builtInZoomControls = false
            displayZoomControls = false
            safeBrowsingEnabled = true
        }

        browser.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframe navigations are never intercepted; top-level ones go to
                // handleNavigation, and a false result lets the WebView load the page.
                if (!request.isForMainFrame) return false
                return handleNavigation(request.url)
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
                // Shows a small starting value until onProgressChanged reports real progress.
                progress.progress = 10
                errorPanel.visibility = View.GONE
                setActiveNav(url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
                launchPanel.visibility = View.GONE
                setActiveNav(url)
                // The script is injected after every finished official page, because each new
                // document starts without the earlier overrides.
                if (!url.isNullOrBlank() && isOfficial(Uri.parse(url))) addPrintBridge()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame failures show the panel; a failing image or script inside a page
                // is ignored.
                if (request?.isForMainFrame == true) showNetworkError("Website belum dapat dibuka. Periksa internet lalu coba kembali.")
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest?, response: WebResourceResponse?) {
                // Only 5xx errors on the main frame count; a 404 still shows the site's own page,
                // and a missing response maps to 0 and is ignored.
                if (request?.isForMainFrame == true && (response?.statusCode ?: 0) >= 500) {
                    showNetworkError("Website sedang mengalami gangguan sementara. Silakan coba kembali.")
                }
            }
        }

        browser.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (newProgress >= 100) progress.visibility = View.GONE else {
                    progress.visibility = View.VISIBLE
                    progress.progress = newProgress
                }
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Any earlier unanswered request is cancelled first, so that page is not left
                // waiting.
                chooserCallback?.onReceiveValue(null)
                chooserCallback = filePathCallback
                if (filePathCallback == null) return false

                val requestedTypes = fileChooserParams?.acceptTypes.orEmpty()
                    .flatMap { it.split(',') }
                    .map { it.trim() }
                    .filter { it.isNotBlank() && it.contains('/') }
                    .distinct()
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = if (requestedTypes.size == 1) requestedTypes[0] else "*/*"
                    if (requestedTypes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, requestedTypes.toTypedArray())
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // If no activity handles the intent, the callback is answered with null here and
                // true is still returned, since this method has already consumed it.
                return try {
                    startActivityForResult(intent, PICK_FILE)
                    true
                } catch (_: Exception) {
                    chooserCallback?.onReceiveValue(null)
                    chooserCallback = null
                    Toast.makeText(this@MainActivity, "Pemilih file tidak tersedia", Toast.LENGTH_SHORT).show()
                    true
                }
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Matches only the exact marker logged by the injected window.print, and only
                // while the current page is official.
                if (consoleMessage?.message() == PRINT_EVENT && isOfficial(Uri.parse(browser.url ?: ""))) {
                    printPage()
                    return true
                }
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                // Camera, microphone and other page permission requests are always refused.
                request?.deny()
            }
        }

        browser.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            download(url, userAgent, contentDisposition, mimeType)
        }
    }

    private fun isOfficial(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) && (host == HOST || host == "www.$HOST")
    }

    /**
     * Path suffixes and the page parameter are compared in lower case; for example
     * ?page=ADMIN_users becomes admin_users and matches.
     */
    private fun isAdmin(uri: Uri): Boolean {
        val path = uri.path?.lowercase().orEmpty()
        val page = uri.getQueryParameter("page")?.lowercase().orEmpty()
        return path.endsWith("/admin-login.php") || path.endsWith("/setup-admin.php") ||
                path.endsWith("/cek-instalasi.php") || page == "admin" || page.startsWith("admin_")
    }

    /**
     * Returns true when the WebView must not load the URI. Official non-admin pages return false
     * and load inline, while the site's admin pages go to an external browser like any other web
     * link.
     */
    private fun handleNavigation(uri: Uri): Boolean {
        if (isOfficial(uri) && !isAdmin(uri)) return false
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> { openOutside(uri); true }
            "mailto", "tel", "sms" -> { openOutside(uri); true }
            "intent" -> { Toast.makeText(this, "Gunakan browser untuk tautan aplikasi ini", Toast.LENGTH_SHORT).show(); true }
            else -> { Toast.makeText(this, "Tautan tidak didukung", Toast.LENGTH_SHORT).show(); true }
        }
    }

    private fun openOutside(uri: Uri) {
        try {
            // tel links open the dialer with the number filled in rather than placing a call;
            // BROWSABLE limits the target to activities that accept links.
            val action = if (uri.scheme == "tel") Intent.ACTION_DIAL else Intent.ACTION_VIEW
            startActivity(Intent(action, uri).apply { addCategory(Intent.CATEGORY_BROWSABLE) })
        } catch (_: Exception) {
            Toast.makeText(this, "Tidak ada aplikasi untuk membuka tautan", Toast.LENGTH_LONG).show()
        }
    }

    private fun download(url: String, userAgent: String?, disposition: String?, mime: String?) {
        val uri = Uri.parse(url)
        // Downloads from other origins are never fetched here: blob URLs get a hint toast, and
        // anything else is routed like a clicked link.
        if (!isOfficial(uri)) {
            if (uri.scheme == "blob") Toast.makeText(this, "Gunakan Chrome untuk unduhan QR berbasis blob", Toast.LENGTH_LONG).show()
            else handleNavigation(uri)
            return
        }
        // Below API 29 (Android 10), the download is handed to an external app through openOutside
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return openOutside(uri)
        try {
            // Example: "My Invoice (1).pdf" becomes "My_Invoice__1_.pdf". Leading dots are
            // stripped so the file is not hidden, names are capped at 90 characters, and an empty
            // result falls back to a fixed name.
            val fileName = URLUtil.guessFileName(url, disposition, mime)
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
                .trimStart('.')
                .take(90)
                .ifBlank { "sample-shop" }
            val request = DownloadManager.Request(uri)
                .setTitle(fileName)
                .setDescription("Unduhan dari Sample Shop")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            if (!mime.isNullOrBlank()) request.setMimeType(mime)
            if (!userAgent.isNullOrBlank()) request.addRequestHeader("User-Agent", userAgent)
            // DownloadManager does not share the WebView's cookie store, so the session cookie and
            // user agent are copied onto the request to fetch the file as the page would.
            CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(this, "File diunduh ke folder Downloads", Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            // Any failure building or enqueuing the request falls back to opening the link
            // externally.
            openOutside(uri)
        }
    }

    // Routes window.print() through the console so onConsoleMessage can start native printing,
    // and keeps target="_blank" links inside the WebView.
    private fun addPrintBridge() {
        // Passing true registers the listener in the capture phase, so target is rewritten before
        // page handlers or the default link action see the click.
        browser.evaluateJavascript(
            """(function(){
  window.print = function(){ console.log('$PRINT_EVENT'); };
  document.addEventListener('click', function(ev) {
    var el = ev.target.closest ? ev.target.closest('a[target="_blank"]') : null;
    if (el) el.target = '_self';
  }, true);
})();""", null
        )
    }

    private fun printPage() {
        // Re-checks the current URL, so the toolbar button also does nothing on non-official
        // pages.
        if (!isOfficial(Uri.parse(browser.url ?: ""))) return
        try {
            val manager = getSystemService(PRINT_SERVICE) as PrintManager
            manager.print(
                "Invoice_Sample_Shop",
                browser.createPrintDocumentAdapter("Sample_Shop"),
                PrintAttributes.Builder().build()
            )
        } catch (_: Exception) {
            Toast.makeText(this, "Cetak tidak tersedia pada perangkat ini", Toast.LENGTH_LONG).show()
        }
    }

    private fun setActiveNav(url: String?) {
        // A null URL is treated as HOME, which has no page parameter and selects tab 0;
        // ?page=order selects tab 2.
        val page = Uri.parse(url ?: HOME).getQueryParameter("page").orEmpty()
        val active = when (page) {
            "products", "product" -> 1
            "orders", "order" -> 2
            "chat" -> 3
            else -> 0
        }
        navItems.forEachIndexed { index, textView ->
            textView.setTextColor(getColor(if (index == active) R.color.orange else R.color.muted))
        }
    }

    private fun showNetworkError(message: String) {
        // Hides the overlay so it does not cover the error panel when the first load fails.
        launchPanel.visibility = View.GONE
        errorMessage.text = message
        errorPanel.visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // Back from the error panel reloads HOME instead of stepping back through history.
        if (errorPanel.visibility == View.VISIBLE) {
            errorPanel.visibility = View.GONE
            browser.loadUrl(HOME)
        } else if (browser.canGoBack()) {
            browser.goBack()
        } else {
            AlertDialog.Builder(this)
                .setTitle("Keluar dari Sample Shop?")
                .setNegativeButton("Batal", null)
                .setPositiveButton("Keluar") { _, _ -> finish() }
                .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_FILE) return
        val result = if (resultCode != RESULT_OK) {
            null
        } else {
            val clip = data?.clipData
            when {
                // Several picked files arrive in clipData and a single one in data; a cancelled or
                // empty result passes null, which the page treats as a cancelled chooser.
                clip != null -> Array(clip.itemCount) { index -> clip.getItemAt(index).uri }
                data?.data != null -> arrayOf(data.data!!)
                else -> null
            }
        }
        chooserCallback?.onReceiveValue(result)
        // Cleared after answering so the callback is never invoked twice.
        chooserCallback = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // This saved history is what restoreState in onCreate reads back.
        browser.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // Writes in-memory cookies to storage, so the login survives if the process is killed
        // while paused.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        // Answers any pending chooser first. Then loading stops, and plain clients replace the
        // custom ones, so late callbacks no longer reach this activity's views before destroy.
        chooserCallback?.onReceiveValue(null)
        chooserCallback = null
        browser.stopLoading()
        browser.loadUrl("about:blank")
        browser.webViewClient = WebViewClient()
        browser.webChromeClient = WebChromeClient()
        browser.destroy()
        super.onDestroy()
    }

    companion object {
        private const val HOME = "https://shop.example/"
        private const val HOST = "shop.example"
        /**
         * Request code linking startActivityForResult in onShowFileChooser to the check in
         * onActivityResult.
         */
        private const val PICK_FILE = 7421
        /**
         * The marker that the script in addPrintBridge logs in place of printing.
         */
        private const val PRINT_EVENT = "__TBM_PRINT_TRIGGER__"
    }
}
