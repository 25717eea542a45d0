/*
 * Hosts the game's web page in a full-screen WebView and answers every page request from a
 * PlayerArchive under one fixed https host, handling byte-range requests itself. Once the archive
 * opens, it builds ArenaAudio and exposes it and a GameBridge to page script, then forwards pause,
 * resume and teardown to them. The back key first asks the page to close its topmost screen. A
 * document picker lets the player export a zip stored in the archive.
 */
package dev.empress.smash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class BattleHall extends Activity {
    /**
     * Virtual host for the page; shouldInterceptRequest always returns a response, so requests to
     * this or any other address are answered locally and never fetched.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final int SAVE_COMMUNITY = 1;

    private WebView web;
    private GameBridge bridge;
    private ArenaAudio audio;
    private PlayerArchive archive;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        fullscreen();
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access are turned off, so the page reaches data only through the
        // intercepted host.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setTextZoom(100);

        bridge = new GameBridge(this);
        setContentView(web);
        try {
            // If the pack cannot be opened, a static error page is shown and setup stops before
            // audio and the interfaces are attached; the lifecycle methods allow for a null audio
            // or archive.
            archive = new PlayerArchive(getAssets().openFd("Empress.pack"));
        } catch (IOException error) {
            web.loadData("<html><body><h1>Game data could not be verified.</h1>"
                    + "<p>Reinstall Empress Pokémon Smash to restore the game files.</p></body></html>",
                    "text/html", "UTF-8");
            return;
        }
        audio = new ArenaAudio(this, archive);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        web.addJavascriptInterface(audio, "EmpressAudio");
        web.addJavascriptInterface(bridge, "EmpressGame");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return asset(request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels navigation to any other scheme or host.
                return !trusted(request.getUrl());
            }
        });
        web.loadUrl("https://" + HOST + "/index.html");
    }

    private WebResourceResponse asset(WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!trusted(url)) return missing();
        String path = url.getPath();
        // Paths containing ".." are rejected, so no entry name can climb directories.
        if (path == null || !path.startsWith("/") || path.contains("..")) return missing();
        try {
            // "/" maps to index.html; otherwise the leading slash is dropped, so "/assets/a.png"
            // becomes "assets/a.png".
            String entry = path.equals("/") ? "index.html" : path.substring(1);
            if (archive == null) return missing();
            byte[] data = archive.bytes(entry);
            if (data == null) return missing();
            int length = data.length;
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Ranges", "bytes");
            headers.put("Cache-Control", "no-store");
            String range = null;
            // Header names are compared without regard to case, and the last Range header wins.
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                if ("Range".equalsIgnoreCase(header.getKey())) range = header.getValue();
            }
            // Only one range is accepted, in the form "start-end", "start-" or a suffix "-n"; any
            // other value is ignored and the full body is served.
            if (range != null && range.matches("bytes=(?:[0-9]+-[0-9]*|-[0-9]+)")) {
                String[] bounds = range.substring(6).split("-", -1);
                // For a length of 1000: "bytes=100-199" gives 100..199, "bytes=900-" gives
                // 900..999, "bytes=-300" gives 700..999 and "bytes=-5000" gives 0..999. An end
                // past the data is clamped to 999, and a number too large for a long throws
                // NumberFormatException, which becomes a 404.
                long start = bounds[0].isEmpty()
                        ? Math.max(0, length - Long.parseLong(bounds[1]))
                        : Long.parseLong(bounds[0]);
                long finish = bounds[0].isEmpty() || bounds[1].isEmpty()
                        ? length - 1L : Math.min(length - 1, Long.parseLong(bounds[1]));
                if (start > finish) {
                    headers.put("Content-Range", "bytes */" + length);
                    headers.put("Content-Length", "0");
                    return new WebResourceResponse(mime(entry), null, 416,
                            "Range Not Satisfiable", headers, new ByteArrayInputStream(new byte[0]));
                }
                headers.put("Content-Range", "bytes " + start + "-" + finish + "/" + length);
                headers.put("Content-Length", Integer.toString((int) (finish - start + 1)));
                return new WebResourceResponse(mime(entry), null, 206, "Partial Content", headers,
                        new ByteArrayInputStream(data, (int) start, (int) (finish - start + 1)));
            }
            headers.put("Content-Length", Integer.toString(length));
            return new WebResourceResponse(mime(entry), null, 200, "OK", headers,
                    new ByteArrayInputStream(data));
        } catch (IOException | NumberFormatException error) {
            return missing();
        }
    }

    private WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private static boolean trusted(Uri value) {
        return "https".equals(value.getScheme()) && HOST.equals(value.getAuthority());
    }

    private static String mime(String path) {
        // Takes the text after the last dot in lower case; a path with no dot uses the whole path
        // and falls through to the default type.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "html": return "text/html";
            case "css": return "text/css";
            case "js": return "text/javascript";
            case "json": return "application/json";
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "svg": return "image/svg+xml";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "ogg": return "audio/ogg";
            case "webm": return "video/webm";
            case "mp4": return "video/mp4";
            case "wasm": return "application/wasm";
            case "ttf": return "font/ttf";
            case "woff2": return "font/woff2";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    @Override
    public void onBackPressed() {
        // The script tries each of these in turn: tapping the boot screen, closing an open dialog,
        // clicking a duel return, later or reveal button, the home button inside #screen, then the
        // pause button. The result is the JSON text "true" only when one of them was acted on;
        // otherwise the activity finishes.
        web.evaluateJavascript("(function(){var g=document.getElementById('boot-screen');if(g){g.click();return true}var d=document.querySelector('dialog[open]');if(d){d.close();return true}var b=document.querySelector('[data-act=duel-return],[data-act=duel-later],[data-act=duel-reveal]');if(b){b.click();return true}var h=document.querySelector('#screen [data-act=home]');if(h){h.click();return true}var p=document.querySelector('#pause');if(p){p.click();return true}return false})()",
                value -> { if (!"true".equals(value)) finish(); });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Continues only for the export request, and only when the user picked a destination.
        if (request == SAVE_COMMUNITY && result == RESULT_OK && data != null && data.getData() != null) {
            Uri destination = data.getData();
            // Reading the archive and writing the file happen on a background thread, and the
            // toasts are posted back to the UI thread.
            new Thread(() -> {
                try {
                    byte[] materials = archive.bytes("assets/community-materials.zip");
                    if (materials == null) throw new IOException("Missing community materials");
                    // Mode "wt" truncates an existing document, so a shorter write leaves no old
                    // bytes at its end.
                    try (OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
                        if (output == null) throw new IOException("Could not open destination");
                        output.write(materials);
                    }
                    runOnUiThread(() -> Toast.makeText(BattleHall.this,
                            "Community materials saved.", Toast.LENGTH_SHORT).show());
                } catch (IOException | SecurityException error) {
                    runOnUiThread(() -> Toast.makeText(BattleHall.this,
                            "Could not save community materials.", Toast.LENGTH_LONG).show());
                }
            }, "Empress community export").start();
        }
    }

    void saveCommunityMaterials() {
        // Does nothing while the activity is finishing or when the archive failed to open.
        if (isFinishing() || archive == null) return;
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, "Empress-Community-Materials.zip");
        try {
            startActivityForResult(request, SAVE_COMMUNITY);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "A document picker is required to save this file.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // The immersive flags are applied again each time the window regains focus, for example
        // after the picker closes.
        if (focused) fullscreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Audio pauses before the WebView does, and on resume it starts after the WebView.
        if (audio != null) audio.pause();
        web.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        web.onResume();
        if (audio != null) audio.resume();
    }

    @Override
    public void onDestroy() {
        // The interfaces are removed and audio is closed before the WebView is destroyed, and the
        // archive is closed last because audio and asset serving both read from it.
        web.removeJavascriptInterface("EmpressGame");
        web.removeJavascriptInterface("EmpressAudio");
        if (audio != null) audio.close();
        web.destroy();
        bridge.close();
        if (archive != null) {
            try {
                archive.close();
            } catch (IOException error) {
                // Failure to close is ignored during teardown.
            }
        }
        super.onDestroy();
    }

    private void fullscreen() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
