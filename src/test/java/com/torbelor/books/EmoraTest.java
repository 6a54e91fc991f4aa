/*
 * Starts Emora with shared storage reported unknown and checks what start-up leaves behind. The
 * init singleton exists, the web view has loaded index.html from localhost:10443 with media
 * playable without a user gesture, and the Data plugin is registered. A second test asks the web
 * view client for index.html and compares the bytes with the packaged asset. It also checks that
 * an absent page gets null.
 */
package com.torbelor.books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts Emora with shared storage unavailable; DataTest and BackendFileTest start it with storage. */
@RunWith(RobolectricTestRunner.class)
public class EmoraTest {
    private static CordovaWebView start() {
        // The state is set before the activity is built, because setup runs Emora's start-up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        return Robolectric.buildActivity(Emora.class).setup().get().findViewById(100);
    }

    @Test
    public void startsCordovaTheBackendAndTheStartPage() {
        CordovaWebView web = start();
        assertNotNull(InitNative.getInstance());
        assertEquals("http://localhost:10443/index.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getMediaPlaybackRequiresUserGesture());
        assertTrue(web.pluginManager.getPlugin("Data") instanceof Data);
    }

    @Test
    public void servesWebAssetsOnPort10443() throws Exception {
        CordovaWebView web = start();
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, "http://localhost:10443/index.html");
        assertEquals("text/html", page.getMimeType());
        // The expected bytes are read relative to the working directory, so the test must run from
        // the module folder.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/www/index.html")), page.getData().readAllBytes());
        // Unlike a missing book file in BackendFileTest, an absent web asset gets null rather than
        // an empty text/plain response.
        assertNull(client.shouldInterceptRequest(web, "http://localhost:10443/missing.html"));
    }
}
