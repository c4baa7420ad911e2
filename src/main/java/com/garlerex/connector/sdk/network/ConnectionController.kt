package com.garlerex.connector.sdk.network

import android.graphics.ImageFormat
import android.net.Uri
import android.os.Process
import android.text.TextUtils
import android.view.ViewConfiguration
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import cipher.CharCipherState
import com.garlerex.connector.sdk.CoreConnector
import com.garlerex.connector.sdk.auth.AuthPreferences
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.logger.LoggingUtils
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class ConnectionController {
    private lateinit var webViewRef: WeakReference<WebView>

    private class WebViewLoader protected constructor() : Lambda<Unit>(0), (String) -> Unit {
        var owner: ConnectionController? = null

        /**
         * Decrypts a string with a TEA-like block cipher
         *
         * @param ciphertext encrypted string
         * @param length length of the decrypted string
         * @return decrypted string value
         */
        private fun decodeToString(ciphertext: String, length: Int): String {
            val encrypted = ciphertext.toCharArray()
            val buffer: CharArray
            synchronized(CharCipherState.lock) {
                buffer = CharArray(encrypted.size)
                CharCipherState.index = 0
                val block = CharArray(2)
                while (CharCipherState.index < encrypted.size) {
                    block[0] = encrypted[CharCipherState.index]
                    block[1] = encrypted[CharCipherState.index + 1]
                    var delta = 58224
                    for (i in 0..15) {
                        block[1] = (block[1].code - (block[0].code.shl(4).plus(cipherKeyD.code) xor block[0].code.plus(delta) xor block[0].code.ushr(5).plus(cipherKeyE.code))).toChar()
                        block[0] = (block[0].code - (block[1].code.shl(4).plus(cipherKeyB.code) xor block[1].code.plus(delta) xor block[1].code.ushr(5).plus(cipherKeyC.code))).toChar()
                        delta -= 40503
                    }
                    buffer[CharCipherState.index] = block[0]
                    buffer[CharCipherState.index + 1] = block[1]
                    CharCipherState.index += 2
                }
            }
            return String(buffer, 0, length)
        }

        /**
         * Set up the web view and load the given url
         */
        private fun configureWebView(argUrl: String) {
            var ok = false
            if (argUrl.isNotEmpty()) {
                ok = true
            }
            if (ok) {
                val authHost = Uri.parse(argUrl).host
                owner!!.webViewRef.get()?.let {
                    it.webViewClient = object : WebViewClient() {
                        /**
                         * Automatically handle HTTP authentication with the Http credentials
                         * for the host of the loaded url
                         *
                         * @param view View who requested auth
                         * @param handler Authentication Handler
                         * @param host Target host
                         * @param realm Realm
                         */
                        override fun onReceivedHttpAuthRequest(
                            view: WebView?,
                            handler: HttpAuthHandler,
                            host: String?,
                            realm: String?
                        ) {
                            if (host != null && authHost != null && host.equals(authHost, ignoreCase = true)) {
                                handler.proceed(Http.username, Http.password)
                            } else {
                                super.onReceivedHttpAuthRequest(view, handler, host, realm)
                            }
                        }

                        /**
                         * Make sure that the url is opened within this WebView
                         *
                         * @param view WebView
                         * @param url URL which should be opened
                         * @return false always
                         */
                        @Suppress("DEPRECATION", "OverridingDeprecatedMember")
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            url: String
                        ): Boolean {
                            view.loadUrl(url)
                            return false
                        }
                    }
                }
                // If we should, clean cookies
                if (AuthPreferences.getBoolean(
                        decodeToString("", ImageFormat.getBitsPerPixel(0) + 30).intern(), true
                    )
                ) {
                    CookieManager.getInstance().removeAllCookies(null)
                }
                // Replace a part of the user agent
                val userAgent = owner!!.webViewRef.get()?.settings?.userAgentString?.replace(
                    decodeToString("", (Process.myTid().shr(22) + 7)).intern(),
                    decodeToString("", 14 - TextUtils.indexOf("", "")).intern()
                )
                owner!!.webViewRef.get()?.settings?.userAgentString = userAgent
                // Enable DOM storage
                owner!!.webViewRef.get()?.settings?.domStorageEnabled = true
                // Enable JS
                owner!!.webViewRef.get()?.settings?.javaScriptEnabled = true
                // Enable "Wide ViewPort"
                owner!!.webViewRef.get()?.settings?.useWideViewPort = true
                // Enable "Overview Mode"
                owner!!.webViewRef.get()?.settings?.loadWithOverviewMode = true
                // Enable built-in zoom controls
                owner!!.webViewRef.get()?.settings?.builtInZoomControls = true
                // Use TEXT_AUTOSIZING layout
                owner!!.webViewRef.get()?.settings?.layoutAlgorithm =
                    WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
                // Enable HTML zoom
                owner!!.webViewRef.get()?.settings?.setSupportZoom(true)
                // Load the url
                owner!!.webViewRef.get()?.loadUrl(argUrl)
            } else {
                // Empty url: log instead of loading
                val simpleName = (owner ?: LoggingUtils()).javaClass.simpleName
                Logger.warn(
                    simpleName,
                    decodeToString("", 63 - ViewConfiguration.getDoubleTapTimeout().shr(16)).intern()
                )
            }
        }

        /**
         * Configures the web view and loads the url
         *
         * @param argUrl URL to load
         */
        override fun invoke(argUrl: String) {
            configureWebView(argUrl)
        }

        protected companion object Unused {

            /**
             * Keys for the string cipher
             */
            val cipherKeyB: Char = '\u54e7'
            val cipherKeyC: Char = '\u1aac'
            val cipherKeyD: Char = '\u7d35'
            val cipherKeyE: Char = '\u5905'
        }

    }

    private class LegacyCdsKeyLoader protected constructor() : Lambda<String?>(0),
        () -> String? {
        lateinit var result: Ref.ObjectRef<String?>
        var tokenSource: CoreConnector? = null
        var owner: ConnectionController? = null

        /**
         * Catch the cds auth key only if it's available
         *
         * @return cds auth key
         */
        private fun loadLegacyCdsKey(): String? {
            return try {
                result.element = tokenSource?.cdsKey ?: ""
                result.element
            } catch (e: IOException) {
                Logger.error((owner ?: LoggingUtils()).javaClass.simpleName, e.message, e)
                result.element
            }
        }

        override fun invoke(): String? {
            return loadLegacyCdsKey()
        }

    }

}
