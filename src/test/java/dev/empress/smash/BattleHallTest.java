/*
 * Checks how BattleHall wires its WebView: launch loads index.html from the app-assets origin, the
 * WebViewClient serves pack files with byte ranges and refuses everything else, a back press is
 * settled by the page's answer, and the window stays immersive. JUnit makes a new instance for
 * each test, so the field initialisers build a fresh resumed activity every time and @After
 * destroys it. Requests are PageRequest objects handed straight to the client, as the WebView
 * would hand them over.
 */
package dev.empress.smash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dev.empress.smash.host.PageRequest;
import dev.empress.smash.host.Start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BattleHallTest {
    private static final String ORIGIN = "https://appassets.androidplatform.net/";
    private final ActivityController<BattleHall> controller = Robolectric.buildActivity(BattleHall.class).setup();
    private final BattleHall hall = controller.get();
    private final WebView web = Start.web(hall);
    /**
     * The client that the activity set on its WebView; tests call it directly instead of loading
     * pages.
     */
    private final WebViewClient client = shadowOf(web).getWebViewClient();

    @After
    public void destroy() {
        controller.destroy();
    }

    private WebResourceResponse get(String url, String... headers) {
        // Headers are given as name, value pairs, as PageRequest reads them.
        return client.shouldInterceptRequest(web, new PageRequest(url, headers));
    }

    @Test
    public void launchServesIndexFromThePack() throws IOException {
        assertEquals(ORIGIN + "index.html", shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = get(shadowOf(web).getLastLoadedUrl());
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // The served bytes must match the file under src/main/player byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/player/index.html")), page.getData().readAllBytes());
        assertNotNull(shadowOf(web).getJavascriptInterface("EmpressGame"));
        assertNotNull(shadowOf(web).getJavascriptInterface("EmpressAudio"));
    }

    @Test
    public void assetAnswersRangesAndRefusesWhatIsNotInThePack() throws IOException {
        int length = Files.readAllBytes(Paths.get("src/main/player/empress.min.css")).length;
        // A lower-case header name is honoured too; the range is inclusive, so 10-19 gives ten
        // bytes and status 206.
        WebResourceResponse part = get(ORIGIN + "empress.min.css", "range", "bytes=10-19");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 10-19/" + length, part.getResponseHeaders().get("Content-Range"));
        assertEquals(10, part.getData().readAllBytes().length);
        WebResourceResponse tail = get(ORIGIN + "empress.min.css", "Range", "bytes=-5");
        // A suffix range of 5 is the last five bytes: for a 100-byte file the header would read
        // bytes 95-99/100.
        assertEquals("bytes " + (length - 5) + "-" + (length - 1) + "/" + length, tail.getResponseHeaders().get("Content-Range"));
        WebResourceResponse past = get(ORIGIN + "empress.min.css", "Range", "bytes=" + length + "-");
        assertEquals(416, past.getStatusCode());
        assertEquals("bytes */" + length, past.getResponseHeaders().get("Content-Range"));

        // Other hosts, plain http, a path climbing out with .. and names absent from the pack all
        // get a 404 response rather than null.
        assertEquals(404, get("https://example.com/index.html").getStatusCode());
        assertEquals(404, get("http://appassets.androidplatform.net/index.html").getStatusCode());
        assertEquals(404, get(ORIGIN + "assets/../index.html").getStatusCode());
        assertEquals(404, get(ORIGIN + "missing.js").getStatusCode());
        // Navigation off the origin is overridden, so the WebView does not open it; pages on the
        // origin load normally.
        assertTrue(client.shouldOverrideUrlLoading(web, new PageRequest("https://example.com/")));
        assertFalse(client.shouldOverrideUrlLoading(web, new PageRequest(ORIGIN + "index.html")));
    }

    @Test
    public void backFinishesUnlessThePageAnswersTrue() {
        hall.onBackPressed();
        // Back asks the page through evaluateJavascript; the answer "true" means the page handled
        // it, so the activity stays.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(hall.isFinishing());
        hall.onBackPressed();
        // Any other answer, here "false", finishes the activity.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(hall.isFinishing());
    }

    @Test
    public void immersiveOnCreateAndWhenFocusReturns() {
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        View decor = hall.getWindow().getDecorView();
        assertEquals(flags, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        // Losing focus leaves the flags as they are; regaining it sets all six again.
        hall.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        hall.onWindowFocusChanged(true);
        assertEquals(flags, decor.getSystemUiVisibility());
    }
}
