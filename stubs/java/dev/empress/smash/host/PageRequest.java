/*
 * Stand-in for the request that the WebView hands its WebViewClient: a GET of one URL with the
 * given headers, from the main frame.
 */
package dev.empress.smash.host;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

public final class PageRequest implements WebResourceRequest {
    private final Uri url;
    private final Map<String, String> headers = new HashMap<>();

    public PageRequest(String url, String... headers) {
        this.url = Uri.parse(url);
        for (int index = 0; index + 1 < headers.length; index += 2) this.headers.put(headers[index], headers[index + 1]);
    }

    @Override public Uri getUrl() { return url; }
    /**
     * True even for subresources such as Start's stylesheet and script, which a real WebView marks
     * as not for the main frame.
     */
    @Override public boolean isForMainFrame() { return true; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
