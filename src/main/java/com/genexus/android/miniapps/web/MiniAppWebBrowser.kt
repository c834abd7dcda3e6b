/*
 * Shows a mini app's web content in a Compose column: a top bar with the app name and a back
 * button that calls onCloseClicked, a progress bar while a page loads, and a web view filling the
 * rest. The entry URL and any security headers are captured at first composition and fed into the
 * web view state. The caller gets the created web view once, then a callback with the URL each
 * time a page starts loading.
 */
package com.genexus.android.miniapps.web

import android.graphics.Bitmap
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.genexus.android.R
import com.genexus.android.core.common.HttpHeaders
import com.genexus.android.core.superapps.MiniApp
import com.genexus.android.core.utils.ThemeUtils
import com.google.accompanist.web.AccompanistWebViewClient
import com.google.accompanist.web.LoadingState
import com.google.accompanist.web.WebView
import com.google.accompanist.web.rememberWebViewNavigator
import com.google.accompanist.web.rememberWebViewState

@Composable
fun WebMiniAppBrowser(miniApp: MiniApp, entryPoint: String, onWebViewReady: (WebView) -> Unit, onPageStarted: (url: String?) -> Unit, onCloseClicked: () -> Unit) {
	// Remembered and never reassigned, so a later change to entryPoint does not reload the page.
	val url by remember { mutableStateOf(entryPoint) }
	// Computed once; for a mini app that is not secure, no extra headers go with the request.
	val securityHeaders = remember {
		(if (miniApp.isSecure) HttpHeaders.getSecurityHeaders(miniApp) else emptyMap()) }
	val webViewState = rememberWebViewState(url = url, additionalHttpHeaders = securityHeaders)
	val webViewNavigator = rememberWebViewNavigator()

	Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

		TopAppBar(
			backgroundColor = Color(ThemeUtils.getAndroidThemeColorId(LocalContext.current, R.attr.colorPrimary)),
			elevation = 10.dp
		) {
			IconButton(onClick = { onCloseClicked() }) {
				Icon(
					imageVector = Icons.Filled.ArrowBack,
					contentDescription = null
				)
			}
			Text(miniApp.name, style = TextStyle(Color.White, fontSize = MaterialTheme.typography.h6.fontSize, fontWeight = MaterialTheme.typography.h6.fontWeight))
		}

		// Our own UI for the loading screen
		val loadingState = webViewState.loadingState
		// The bar only appears while loading; the progress value comes from the web view state.
		if (loadingState is LoadingState.Loading) {
			LinearProgressIndicator(
				progress = loadingState.progress,
				modifier = Modifier.fillMaxWidth()
			)
		}

		// Remembered so recompositions reuse one client, which keeps the onPageStarted callback
		// from the first composition.
		val webClient = remember {
			object : AccompanistWebViewClient() {
				override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
					// Calling super first lets the library update its own loading state before the
					// caller is notified.
					super.onPageStarted(view, url, favicon)
					onPageStarted.invoke(url)
				}
			}
		}

		// The weight makes the web view take whatever height is left under the bar and progress
		// indicator.
		WebView(state = webViewState,
			modifier = Modifier.weight(1f),
			client = webClient,
			navigator = webViewNavigator,
			onCreated = { view ->
				// Allows storing data on browser side
				view.settings.domStorageEnabled = true
				onWebViewReady.invoke(view)
			}
		)
	}
}
