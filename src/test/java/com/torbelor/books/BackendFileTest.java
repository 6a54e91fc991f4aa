/*
 * Checks that a started Emora's web view client serves files written into a book folder under the
 * app's external files directory. It answers localhost:10443 requests with each file's bytes and
 * MIME type. A random PNG and a CSS file are written first. Then shouldInterceptRequest is called
 * directly for them, for a missing file and for a path with a bare :q: segment.
 */
package com.torbelor.books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The only test of its JVM that builds Emora: the backend serves files from that Emora's folder. */
@RunWith(RobolectricTestRunner.class)
public class BackendFileTest {
    @Test
    public void servesBackendFilesOnPort10443() throws Exception {
        Emora emora = Robolectric.buildActivity(Emora.class).setup().get();
        // The web view is found by id 100, as in the other tests of this package.
        WebView web = emora.findViewById(100);
        WebViewClient client = shadowOf(web).getWebViewClient();
        File book = new File(emora.getExternalFilesDir(null), "book1");
        new File(book, "img").mkdirs();
        byte[] image = new byte[20000];
        // A fixed seed gives the same 20000 image bytes on each run, so a failure can be repeated.
        new Random(1).nextBytes(image);
        Files.write(new File(book, "img/p.png").toPath(), image);
        Files.write(new File(book, "book.css").toPath(), "p { margin: 0 }".getBytes("UTF-8"));

        // The path is the book folder, then a :q80: segment, then the file's path inside that
        // folder.
        WebResourceResponse png = client.shouldInterceptRequest(web, "http://localhost:10443/book1/:q80:/img/p.png");
        assertEquals("image/png", png.getMimeType());
        assertArrayEquals(image, png.getData().readAllBytes());
        WebResourceResponse css = client.shouldInterceptRequest(web, "http://localhost:10443/book1/:q100:/book.css");
        assertEquals("text/css", css.getMimeType());
        assertEquals("p { margin: 0 }", new String(css.getData().readAllBytes(), "UTF-8"));

        // A missing file in a well-formed request still gets a response: text/plain, whose stream
        // is empty, so read returns -1 at once.
        WebResourceResponse missing = client.shouldInterceptRequest(web, "http://localhost:10443/book1/:q80:/none.png");
        assertEquals("text/plain", missing.getMimeType());
        assertEquals(-1, missing.getData().read());
        // With :q: in place of :q80: the client returns null, which leaves the request to the
        // WebView itself.
        assertNull(client.shouldInterceptRequest(web, "http://localhost:10443/book1/:q:/img/p.png"));
    }
}
