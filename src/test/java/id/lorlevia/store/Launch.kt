package id.lorlevia.store

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.webkit.WebView

/**
 * The start: Robolectric plays the Android host and launches MainActivity as the launcher would,
 * then prints the address that its WebView was asked to load. Run with `mvn -B test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println(shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
