/*
 * Runs MainActivity under Robolectric and checks how its WebView shell handles start-up, tabs,
 * printing, link routing, downloads, file choosers, load errors, back presses, recreation and
 * destroy. Each test gets a fresh activity from launch, then reaches the activity's WebViewClient,
 * WebChromeClient and DownloadListener through the WebView's shadow and calls their callbacks
 * directly, as the WebView would. RecordingPrintManager stands in for the platform PrintManager
 * across the class, so print calls land in its shared jobs list, which launch empties. Outcomes
 * are read back from shadows: last loaded URL, next started activity, latest toast and queued
 * download requests.
 */
package id.lorlevia.store

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The tests treat this as the official site: every launch is expected to load it first, and the
 * URLs that must stay inline are built from it.
 */
private const val HOME = "https://shop.example/"

/** Test-only shadow: Robolectric's PrintManager keeps no jobs, so this records their names. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    /**
     * Only the job name is kept and null is returned, so no document is laid out; the tests
     * compare names and count calls.
     */
    @Implementation
    protected fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        jobs += name
        return null
    }

    companion object {
        /**
         * Lives in the companion object, so one list is shared by every instance and every test in
         * the JVM, which is why launch clears it.
         */
        val jobs = mutableListOf<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingPrintManager::class])
class MainActivityTest {
    /**
     * These three fields are reassigned by each launch, so after a relaunch they point at the new
     * activity and its WebView.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var web: WebView

    @Before
    fun start() = launch(null)

    /**
     * A null bundle gives a plain first start; a bundle is handed to setup so onCreate sees it as
     * saved state, the way a recreated activity would.
     */
    private fun launch(saved: Bundle?) {
        // Cleared first so print counts start at zero for every activity built here.
        RecordingPrintManager.jobs.clear()
        val built = Robolectric.buildActivity(MainActivity::class.java)
        controller = if (saved == null) built.setup() else built.setup(saved)
        activity = controller.get()
        web = activity.findViewById(R.id.webView)
    }

    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun client() = shadowOf(web).webViewClient
    private fun chrome() = shadowOf(web).webChromeClient
    /**
     * Takes the next recorded intent off the queue, so each call sees a later start, and returns
     * null once none is left.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * Only the URL and the main-frame flag vary; gesture, method and headers are fixed because the
     * routing checks here do not depend on them.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Returns the activity's decision: false lets the WebView load the URL itself, true means the
     * activity took it over.
     */
    private fun navigate(url: String, mainFrame: Boolean = true) =
        client().shouldOverrideUrlLoading(web, request(url, mainFrame))

    /**
     * createIntent returns an empty Intent, so any chooser intent the tests inspect was built by
     * the activity from the mode and accept types.
     */
    private fun chooser(types: Array<String>, mode: Int = FileChooserParams.MODE_OPEN, callback: ValueCallback<Array<Uri>>) =
        chrome().onShowFileChooser(web, callback, object : FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = types
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })

    /**
     * Records every delivery, nulls included, so a test can tell a callback answered once from one
     * answered twice or never.
     */
    private class Answers : ValueCallback<Array<Uri>> {
        val values = mutableListOf<Array<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { values += value }
    }

    @Test
    fun startLoadsHomeThenFirstOfficialPageHidesOverlayAndAddsPrintBridge() {
        assertEquals(HOME, shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, view(R.id.splashOverlay).visibility)
        // A page finishing on another origin must neither inject script nor hide the splash; only
        // HOME does both.
        client().onPageFinished(web, "https://other.example/")
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        client().onPageFinished(web, HOME)
        assertEquals(View.GONE, view(R.id.splashOverlay).visibility)
        // The injected script logs this marker to the console, which onConsoleMessage uses as the
        // trigger to print.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("console.log('__TBM_PRINT_TRIGGER__')"))
        assertTrue(web.settings.javaScriptEnabled)
        assertFalse(web.settings.allowFileAccess)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
    }

    @Test
    fun tabsLoadTheirPagesAndPageStartHighlightsTheMatchingTab() {
        val tabs = listOf(R.id.tabHome, R.id.tabProducts, R.id.tabOrders, R.id.tabChat)
        val paths = listOf("", "index.php?page=products", "index.php?page=orders", "index.php?page=chat")
        tabs.forEachIndexed { index, id ->
            view(id).performClick()
            assertEquals(HOME + paths[index], shadowOf(web).lastLoadedUrl)
        }
        // Worked cases: "?page=product" lights tab 1, so matching is not tied to the full
        // "products" value, while "?page=x" and a null URL fall back to the home tab at index 0.
        val pages = mapOf("?page=product" to 1, "?page=order" to 2, "?page=chat" to 3, "?page=x" to 0, null to 0)
        for ((query, active) in pages) {
            client().onPageStarted(web, query?.let { HOME + it }, null)
            tabs.forEachIndexed { index, id ->
                val colour = if (index == active) R.color.orange else R.color.muted
                assertEquals("$query tab $index", activity.getColor(colour), (view(id) as TextView).currentTextColor)
            }
        }
    }

    @Test
    fun reloadButtonReloads() {
        view(R.id.btnReload).performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun printsOnlyOnOfficialPages() {
        val marker = ConsoleMessage("__TBM_PRINT_TRIGGER__", "", 1, ConsoleMessage.MessageLevel.LOG)
        view(R.id.btnPrint).performClick()
        assertTrue(chrome().onConsoleMessage(marker))
        assertEquals(listOf("Invoice_Sample_Shop", "Invoice_Sample_Shop"), RecordingPrintManager.jobs)
        web.loadUrl("https://other.example/")
        view(R.id.btnPrint).performClick()
        assertFalse(chrome().onConsoleMessage(marker))
        assertEquals(2, RecordingPrintManager.jobs.size)
    }

    @Test
    fun linksStayInlineOrGoToTheMatchingApp() {
        // Official pages return false and start nothing; every case below returns true because the
        // activity handled the link.
        assertFalse(navigate(HOME + "index.php?page=products"))
        assertNull(started())
        assertTrue(navigate("https://other.example/a"))
        started().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
            assertEquals("https://other.example/a", it.dataString)
        }
        assertTrue(navigate("tel:0812"))
        assertEquals(Intent.ACTION_DIAL, started().action)
        for (url in listOf("mailto:a@b.c", "sms:0812")) {
            assertTrue(navigate(url))
            assertEquals(url, started().dataString)
        }
        // intent: and market: links open nothing; they end with a toast instead.
        assertTrue(navigate("intent://scan#Intent;end"))
        assertEquals("Gunakan browser untuk tautan aplikasi ini", ShadowToast.getTextOfLatestToast())
        assertTrue(navigate("market://details"))
        assertEquals("Tautan tidak didukung", ShadowToast.getTextOfLatestToast())
        // A subframe pointing off-site is left to the WebView, so no app is started.
        assertFalse(navigate("https://other.example/frame", mainFrame = false))
        assertNull(started())
        // From here Robolectric fails startActivity when no activity resolves, which drives the
        // no-app toast path.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(navigate("https://other.example/"))
        assertEquals("Tidak ada aplikasi untuk membuka tautan", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyOfficialNonAdminHttpsPagesStay() {
        // Host matching ignores case and accepts the www form, and "administrasi" stays inline
        // even though it starts with "admin".
        val inline = listOf(HOME, "https://WWW.shop.example/x", "https://shop.example/index.php?page=administrasi")
        // Plain http, a lookalike host, admin paths in any case, setup-admin, cek-instalasi and
        // admin page values all go to an outside VIEW intent carrying the unchanged URL.
        val outside = listOf(
            "http://shop.example/", "https://fakeshop.example/", "https://shop.example/ADMIN-LOGIN.php",
            "https://shop.example/a/setup-admin.php", "https://shop.example/cek-instalasi.php",
            "https://shop.example/?page=Admin", "https://shop.example/?page=ADMIN_users"
        )
        inline.forEach { assertFalse(it, navigate(it)) }
        outside.forEach { assertTrue(it, navigate(it)); assertEquals(it, started().dataString) }
    }

    @Test
    fun officialDownloadIsQueuedWithCleanedNameCookieAndAgent() {
        // The cookie set for the official URL must come back as the request's Cookie header, next
        // to the listener's user agent.
        android.webkit.CookieManager.getInstance().setCookie(HOME, "session=abc")
        shadowOf(web).downloadListener.onDownloadStart(
            HOME + "f", "Agent/1", "attachment; filename=\"My Invoice (1).pdf\"", "application/pdf", 10
        )
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        // From "My Invoice (1).pdf", the space, the parenthesis and the closing parenthesis each
        // become an underscore, giving "My_Invoice__1_.pdf".
        assertEquals("My_Invoice__1_.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/My_Invoice__1_.pdf"))
        assertEquals("application/pdf", request.mimeType)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals("Agent/1", headers["User-Agent"])
        assertEquals("session=abc", headers["Cookie"])
        assertEquals("File diunduh ke folder Downloads", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadNameRulesAndOtherOrigins() {
        val listener = shadowOf(web).downloadListener
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Leading dots are stripped: "..hidden.txt" becomes "hidden.txt".
        listener.onDownloadStart(HOME + "f", null, "attachment; filename=\"..hidden.txt\"", null, 1)
        assertEquals("hidden.txt", shadowOf(manager.getRequest(0)).title)
        // 95 letters plus ".txt" is 99 characters; the name is cut to 90, leaving only letters and
        // dropping the extension.
        listener.onDownloadStart(HOME + "f", null, "attachment; filename=\"${"a".repeat(95)}.txt\"", null, 1)
        assertEquals("a".repeat(90), shadowOf(manager.getRequest(1)).title)
        // blob URLs queue nothing and only toast; off-site URLs go to a VIEW intent, so just two
        // requests are queued.
        listener.onDownloadStart("blob:https://shop.example/1", null, null, null, 1)
        assertEquals("Gunakan Chrome untuk unduhan QR berbasis blob", ShadowToast.getTextOfLatestToast())
        listener.onDownloadStart("https://other.example/f.pdf", null, null, null, 1)
        assertEquals("https://other.example/f.pdf", started().dataString)
        assertEquals(2, manager.requestCount)
    }

    @Test
    fun pickedFileReachesThePageOnce() {
        val answers = Answers()
        // With MODE_OPEN and one type, that type becomes the intent type and multiple selection is
        // off.
        assertTrue(chooser(arrayOf("image/*"), callback = answers))
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.action)
        assertEquals("image/*", asked.type)
        assertFalse(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        val picked = Uri.parse("content://docs/1")
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(picked))
        // A second result for the same request must not reach the page, so the callback is dropped
        // after its first answer.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(1, answers.values.size)
        assertArrayEquals(arrayOf(picked), answers.values[0])
    }

    @Test
    fun chooserTypesMultipleCancelAndReplacement() {
        val first = Answers()
        // Accept entries are split on commas and trimmed, entries without a slash such as ".jpg"
        // are dropped, and duplicates are removed.
        chooser(arrayOf("image/png, application/pdf", ".jpg", "image/png"), FileChooserParams.MODE_OPEN_MULTIPLE, first)
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("*/*", asked.type)
        assertArrayEquals(arrayOf("image/png", "application/pdf"), asked.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val files = listOf(Uri.parse("content://docs/1"), Uri.parse("content://docs/2"))
        val clip = ClipData.newRawUri("", files[0]).apply { addItem(ClipData.Item(files[1])) }
        // Multiple picks arrive through ClipData, not the data URI, and reach the page in one
        // array.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(files.toTypedArray(), first.values.single())

        val cancelled = Answers()
        chooser(arrayOf(), callback = cancelled)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled chooser is answered with null so the page's input is not left waiting.
        assertEquals(listOf<Array<Uri>?>(null), cancelled.values)

        val replaced = Answers()
        chooser(arrayOf(), callback = replaced)
        // Opening a chooser while one is pending answers the older callback with null first.
        chooser(arrayOf(), callback = Answers())
        assertEquals(listOf<Array<Uri>?>(null), replaced.values)
    }

    @Test
    fun mainFrameFailuresShowTheErrorPanelAndRetryLoadsHome() {
        val panel = view(R.id.errorBox)
        // A failed subframe request and a 404 on the main frame leave the panel hidden; a 503
        // shows it.
        client().onReceivedError(web, request(HOME + "img.png", mainFrame = false), null)
        client().onReceivedHttpError(web, request(HOME), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertEquals(View.GONE, panel.visibility)
        client().onReceivedHttpError(web, request(HOME), WebResourceResponse("text/html", "utf-8", 503, "Busy", null, null))
        assertEquals(View.VISIBLE, panel.visibility)
        // The panel also hides the splash so the message is visible.
        assertEquals(View.GONE, view(R.id.splashOverlay).visibility)
        assertEquals("Website sedang mengalami gangguan sementara. Silakan coba kembali.",
            (view(R.id.errorDetail) as TextView).text.toString())
        // A main-frame network error replaces the server-trouble text with the connection message.
        client().onReceivedError(web, request(HOME), null)
        assertEquals("Website belum dapat dibuka. Periksa internet lalu coba kembali.",
            (view(R.id.errorDetail) as TextView).text.toString())
        web.loadUrl("https://shop.example/x")
        // Retry clears the panel, shows the splash again and loads HOME, not the page that was
        // current.
        view(R.id.btnRetry).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, view(R.id.splashOverlay).visibility)
        assertEquals(HOME, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun backLeavesTheErrorPanelThenGoesBackThenAsksToLeave() {
        client().onReceivedError(web, request(HOME), null)
        web.loadUrl("https://shop.example/x")
        // First back press only dismisses the error panel and reloads HOME, without using history.
        activity.onBackPressed()
        assertEquals(View.GONE, view(R.id.errorBox).visibility)
        assertEquals(HOME, shadowOf(web).lastLoadedUrl)
        shadowOf(web).setCanGoBack(true)
        // With history, back calls goBack exactly once; without it, a confirm dialog appears.
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs tasks posted to the main looper so the finish from the positive button takes effect
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationRestoresHistoryInsteadOfLoadingHome() {
        // Saved state with no history still yields a HOME load.
        launch(Bundle().also { controller.saveInstanceState(it) })
        assertEquals(HOME, shadowOf(web).lastLoadedUrl)
        val page = HOME + "index.php?page=orders"
        shadowOf(web).pushEntryToHistory(page)
        // Once history holds a page, recreation restores it instead of HOME and the splash stays
        // hidden.
        launch(Bundle().also { controller.saveInstanceState(it) })
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, view(R.id.splashOverlay).visibility)
    }

    @Test
    fun pagePermissionIsDeniedAndDestroyAnswersPendingChooser() {
        var denied = false
        // The page's request for a video capture resource is denied; grant throws so any grant
        // fails the test.
        chrome().onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(HOME)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>?) = throw AssertionError("granted")
            override fun deny() { denied = true }
        })
        assertTrue(denied)
        val pending = Answers()
        chooser(arrayOf(), callback = pending)
        // Destroying the activity answers the pending chooser with null and destroys the WebView.
        controller.pause().stop().destroy()
        assertEquals(listOf<Array<Uri>?>(null), pending.values)
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
