/*
 * Decodes, validates and normalizes URL strings. Validation tries Android's web URL pattern first,
 * then accepts a network URL that java.net.URL can parse. Normalization adds an http scheme unless
 * the URL already has one of the handled prefixes.
 */
package twitch.angelandroidapps.sushuoweb.animation

import android.util.Patterns
import android.webkit.URLUtil
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.regex.Pattern

object UrlUtils {
    // Android web url pattern.
    private var webUrlPattern: Pattern = Patterns.WEB_URL


    fun decodeUrl(url: String): String {
        // Turns '+' into a space and %XX sequences into UTF-8 characters; a malformed escape
        // throws IllegalArgumentException to the caller.
        return URLDecoder.decode(url, StandardCharsets.UTF_8.name())
    }

    fun isValidUrl(string: String): Boolean {
        var matched = false
        // Blank or empty input returns false with no matching attempt.
        if (!string.isBlank()) {
            val url = string.trim()
            // first try with regular expresssion.
            matched = webUrlPattern.matcher(url).matches()
            if (!matched) {
                // system utl patternとマッチングできない場合はnetworkUrl useもチェックする,
                if (URLUtil.isNetworkUrl(url)) {
                    matched =
                        try {
                            // Only whether construction throws matters; the parsed object is
                            // discarded.
                            val u = URL(url)
                            true
                        } catch (e: Exception) {
                            false
                        }
                }
                // それでもダメだったらfalseをセットして返す。
            }
        }
        return matched
    }

    fun normalizeUrl(url: String): String {
        var result = url.trim()
        if (result.startsWith("//")) {
            result = "http:$result"
        }else if (result.lowercase(Locale.US).startsWith("http://") ) {

        }else if (result.lowercase(Locale.US).startsWith("https://") ) {

        }else {
            result = "http://$result"
        }
        return  result
    }
}
