/*
 * Overlay panel that loads a DuckDuckGo HTML search for a query into a WebView and hands the next
 * link the user follows to a callback. search shows the progress bar and clears the loading flag;
 * the WebViewClient hides the bar and sets the flag once the page finishes or fails. Only after
 * that are navigations intercepted: the URL goes to onLinkClicked and the panel closes, while
 * earlier navigations are left to the WebView.
 */
package twitch.angelandroidapps.sushuoweb.ui.main.controls;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import twitch.angelandroidapps.sushuoweb.R;

public final class SearchResultHolder extends OverlayPanel {
    public static final SearchLogger logger = new SearchLogger(null);

    private final WebView webView;
    private final ProgressBar progressBar;

    /**
     * False from search until the page finishes or reports an error; while false, navigations are
     * not intercepted.
     */
    private boolean loading;

    public SearchResultHolder(
        View parent,
        Function0<Unit> onClosed,
        Function1<? super String, Unit> onLinkClicked
    ) {
        super(parent, onClosed);
        this.webView = parent.findViewById(R.id.search_result);
        this.progressBar = parent.findViewById(R.id.progress_bar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                loading = true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                progressBar.setVisibility(View.GONE);
                loading = true;
            }

            // Newer WebView versions call this request-based overload and older ones the string
            // overload below; both apply the same rule.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean handled = false;
                if (loading) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        String url = request.getUrl().toString();
                        logger.logDebug("Clicked URL LINK 1: " + url);
                        onLinkClicked.invoke(url);
                    }
                    close();
                    // Returning true stops the WebView from loading the URL itself; returning
                    // false while loading lets navigations of the results page proceed.
                    handled = true;
                } else logger.logDebug("page still loading 1.");
                return handled;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                if (loading) {
                    logger.logDebug("Clicked URL LINK 2: " + url);
                    onLinkClicked.invoke(url);
                    close();
                    handled = true;
                } else logger.logDebug("page still loading 2.");
                return handled;
            }
        });
    }

    public static final class SearchLogger {
        private SearchLogger() {
        }

        public /* synthetic */ SearchLogger(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns the result of Log.d; although private, it is callable from the outer class
         * because the class is nested.
         */
        private final int logDebug(String message) {
            return Log.d("Jordan: SearchVH", message);
        }
    }

    public final void search(String query) {
        this.progressBar.setVisibility(View.VISIBLE);
        // Clearing the flag before loading means clicks during the new load are not intercepted.
        this.loading = false;
        webView.loadUrl(buildSearchUrl(query));
    }

    private String buildSearchUrl(String query) {
        try {
            // URLEncoder uses form encoding, so "two words" becomes "two+words". UTF-8 is always
            // supported, so the catch only satisfies the checked exception.
            return "https://duckduckgo.com/html/?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
