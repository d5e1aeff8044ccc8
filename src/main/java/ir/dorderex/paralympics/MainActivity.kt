/*
 * Shows a web dashboard full-screen in a Compose-hosted WebView and keeps an app query parameter
 * on pages under the dashboard's base address. MainActivity builds the start URL, base prefix and
 * parameter string and passes them to DashboardWebView. That composable creates the WebView once
 * and stores it in remembered state so the back handler can reach it. Its client rewrites
 * base-prefixed links that lack the parameter before they load.
 */
package ir.dorderex.paralympics

import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import ir.dorderex.paralympics.ui.theme.ParalympicsTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ParalympicsTheme {
                // These three values must agree: url starts with base and already carries
                // appParam, whose key app is the one the client checks.
                val url = "https://dashboard.example/dashboard?app=Android-1-0-0"
                val base = "https://dashboard.example"
                val appParam = "app=Android-1-0-0"

                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    DashboardWebView(url, base, appParam, modifier = Modifier.padding(innerPadding))
                }
            }
        }
    }
}

/* ---------------------------------------------------------------------- */
/*  Composable: WebView + مدیریت بازگشت + افزودن ?app= قبل از Redirect     */
/* ---------------------------------------------------------------------- */
@Composable
fun DashboardWebView(
    url: String,
    baseUrl: String,
    appParam: String,
    modifier: Modifier = Modifier
) {
    // Stays null until the factory runs; while null, a back press neither navigates nor finishes
    // the activity.
    val webViewState = remember { mutableStateOf<WebView?>(null) }

    // ✅ مدیریت دکمهٔ بازگشت فیزیکی
    BackHandler(enabled = true) {
        // Back steps through WebView history first and finishes the activity only when none is
        // left.
        val canGoBack = webViewState.value?.canGoBack() ?: false
        if (canGoBack) {
            webViewState.value?.goBack()
        } else {
            // اگر صفحهٔ قبلی نبود، اکتیویتی را ببند
            (webViewState.value?.context as? ComponentActivity)?.finish()
        }
    }

    AndroidView(
        modifier = modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true

                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean {
                        // A null request gives the string "null", which fails the prefix check, so
                        // the link loads unchanged.
                        val incoming = request?.url.toString()

                        // اگر سایت همچنان قصد ریدایرکت به baseUrl دارد و query app نداریم، اضافه کنیم
                        return if (incoming.startsWith(baseUrl)
                            && Uri.parse(incoming).getQueryParameter("app") == null
                        ) {
                            val beforeFragment = incoming.substringBefore('#')
                            val fragment = incoming.removePrefix(beforeFragment)
                            val newUrl = if (beforeFragment.contains("?"))
                                "$beforeFragment&$appParam$fragment"
                            else
                                "$beforeFragment?$appParam$fragment"
                            view?.loadUrl(newUrl)
                            // Returning true cancels the original navigation; the reissued URL now
                            // has app, so the check fails and it loads without looping.
                            true  // ✅ جلوگیری از ریدایرکت سایت
                        } else {
                            false // ℹ️ سایر لینک‌ها مستقیم باز شوند
                        }
                    }
                }

                // بارگذاری اولیه
                loadUrl(url)
                // update reassigns the same view on recomposition, keeping the back handler's
                // reference current.
                webViewState.value = this
            }
        },
        update = { webView ->
            webViewState.value = webView
        }
    )
}
