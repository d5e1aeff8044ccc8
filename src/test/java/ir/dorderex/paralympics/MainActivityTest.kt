/*
 * Robolectric tests drive MainActivity through its WebView, which each test instance finds by
 * searching the activity's decor view tree. navigate() plays the page by handing the installed
 * WebViewClient a request, and the shadow's lastLoadedUrl shows what the client loaded in
 * response. The tests cover the launcher entry and start page, tagging of dashboard links, links
 * left to the WebView, and back handling.
 */
package ir.dorderex.paralympics

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val dashboard = "https://dashboard.example/dashboard?app=Android-1-0-0"
    /**
     * JUnit makes a new test instance per test, so each test starts with a freshly set-up
     * activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = (activity.window.decorView as ViewGroup).findWebView()!!

    /**
     * Searches depth-first over children in order and returns the first WebView found, or null
     * when the subtree has none.
     */
    private fun ViewGroup.findWebView(): WebView? = (0 until childCount).map(::getChildAt)
        .firstNotNullOfOrNull { it as? WebView ?: (it as? ViewGroup)?.findWebView() }

    /** Plays the page's part: asks the app's client whether it takes over a navigation to [url]. */
    private fun navigate(url: String?): Boolean {
        val request = url?.let {
            // The proxy answers every call, getUrl() included, with the parsed Uri, and a null url
            // yields a null request.
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ ->
                Uri.parse(it)
            }
        }
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request as WebResourceRequest?)
    }

    @Test
    fun startsOnTheDashboardFromTheLauncher() {
        val launch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals(R.style.Theme_Paralympics, activity.applicationInfo.theme)
        assertEquals(activity.getString(R.string.app_name), activity.applicationInfo.loadLabel(activity.packageManager))
        assertEquals(dashboard, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
    }

    @Test
    fun dashboardNavigationsGetTheAppTag() {
        assertTrue(navigate("https://dashboard.example/results"))
        assertEquals("https://dashboard.example/results?app=Android-1-0-0", shadowOf(webView).lastLoadedUrl)
        // An existing query keeps its parameters, and the tag is appended after an ampersand.
        assertTrue(navigate("https://dashboard.example/results?day=3"))
        assertEquals("https://dashboard.example/results?day=3&app=Android-1-0-0", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun otherNavigationsLoadAsTheyAre() {
        assertFalse(navigate("https://elsewhere.example/dashboard"))
        // A dashboard link that already carries an app parameter is left alone, whatever its
        // value.
        assertFalse(navigate("https://dashboard.example/results?app=iOS"))
        assertFalse(navigate(null))
        // Refused navigations start no load of their own, so the start page stays the last loaded
        // URL.
        assertEquals(dashboard, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun backGoesThroughHistoryThenFinishes() {
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
