/*
 * The start: the host's part under Robolectric and no more. It starts BattleHall, then, as the
 * WebView would, asks the activity's own WebViewClient for the page that it loaded and for the
 * stylesheet and script that the page names, and prints what came back. It is no test: run it with
 * `mvn test -Dtest=Start`.
 */
package dev.empress.smash.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import dev.empress.smash.BattleHall;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws IOException {
        BattleHall hall = Robolectric.buildActivity(BattleHall.class).create().start().resume().get();
        WebView web = web(hall);
        ShadowWebView shadow = shadowOf(web);
        String page = shadow.getLastLoadedUrl();
        // A real WebView parses the page; this only follows double-quoted href and src attributes,
        // so single-quoted or unquoted ones, and anything the script loads later, are never
        // fetched.
        Matcher names = Pattern.compile("(?:href|src)=\"([^\"]+)\"").matcher(fetch(web, page));
        while (names.find()) fetch(web, URI.create(page).resolve(names.group(1)).toString());
        System.out.println("EmpressGame registered: " + (shadow.getJavascriptInterface("EmpressGame") != null));
        System.out.println("EmpressAudio registered: " + (shadow.getJavascriptInterface("EmpressAudio") != null));
    }

    /** The WebView that BattleHall shows as its content. */
    public static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String fetch(WebView web, String url) throws IOException {
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new PageRequest(url));
        byte[] body = response.getData().readAllBytes();
        System.out.println(url + " " + response.getStatusCode() + " " + response.getMimeType() + " " + body.length + " bytes");
        return new String(body, StandardCharsets.UTF_8);
    }
}
