/*
 * Main Cordova activity: it loads the native libraries through InitNative, opens the start page
 * and lets media play without a user gesture. Its WebView client intercepts each request addressed
 * to port 10443. Paths of the form /identifier/:qN:/file are fetched from native code through a
 * BackendInputStream, and other paths on that port are read from the bundled www assets.
 * BackendInputStream is a blocking queue of byte chunks: the producer must call setMime first,
 * since that creates the queue, then putData any number of times, then finish, while the WebView
 * reads from the stream on its own thread.
 */
package com.torbelor.books;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.IceCreamCordovaWebViewClient;
import org.apache.cordova.LOG;

public class Emora extends CordovaActivity
{
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.init();
        // Native libraries are set up before the start page loads, since that page's requests on
        // port 10443 can reach native code.
        new InitNative(this, this.getAssets());
        super.loadUrl(Config.getStartUrl(), 30000);
        WebSettings ws = appView.getSettings();
        // setMediaPlaybackRequiresUserGesture exists only from API level 17, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ws.setMediaPlaybackRequiresUserGesture(false);
        }
    }

/**
 * Requests on port 10443 are served either by the native backend
 * or from the local www assets.
 */
@Override
protected CordovaWebViewClient makeWebViewClient(CordovaWebView webView) {
    return new IceCreamCordovaWebViewClient(this, webView) {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            URI u = URI.create(url);
            if (u.getPort() == 10443) {
                // "/abc/:q80:/img/p.png" gives identifier "abc", quality 80 and file "img/p.png".
                Pattern url_pattern = Pattern.compile("/([^:]*)/:q([0-9]+):/(.*)");
                Matcher match = url_pattern.matcher(u.getPath());
                if (match.matches()) {
                    // The constructor starts the native fetch, and getResponse then blocks this
                    // request thread until a MIME type arrives.
                    return (new BackendInputStream(match.group(1), Integer.parseInt(match.group(2), 10), match.group(3))).getResponse();
                }
                // Other paths on this port come from the www assets, labelled by their extension or
                // else text/html; a missing asset falls through to default handling.
                String mime = URLConnection.guessContentTypeFromName(u.getPath());
                try {
                    return new WebResourceResponse(mime != null ? mime : "text/html", "utf-8", Emora.this.getAssets().open("www" + u.getPath()));
                } catch (IOException e) {
                    LOG.e("INTER", "Unable to open local asset", e);
                }
            }
            return super.shouldInterceptRequest(view, url);
        }
        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    };
}

    public class BackendInputStream extends InputStream {
        /**
         * Chunks from putData in arrival order; null until setMime creates it.
         */
        private Queue<byte[]> buffers;
        /**
         * Offset of the next unread byte in the chunk at the head of the queue.
         */
        private int curIndex;
        private String file;
        private String mime = null;
        /**
         * Starts true and is cleared by setMime; together with an empty queue it marks the end of
         * the stream.
         */
        private boolean done = true;

        public BackendInputStream(String identifier, int quality, String file) {
            this.file = file;
            getFile(identifier, quality, file);
        }

        public native void getFile(String identifier, int quality, String file);

        public synchronized void setMime(String mime) {
            // Only the part before the first semicolon is kept, so "image/png; charset=binary"
            // becomes "image/png". A second call replaces the queue and drops any unread chunks.
            this.mime = mime.split(" *;")[0];
            this.buffers = new LinkedList<byte[]>();
            this.curIndex = 0;
            this.done = false;
            this.notify();
        }

        public synchronized void putData(byte[] data) {
            this.buffers.add(data);
            this.notify();
        }

        public synchronized void finish() {
            this.done = true;
            this.notify();
        }

        public synchronized WebResourceResponse getResponse() {
            while (mime == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    throw new IllegalStateException("Interrupted while waiting for data", e);
                }
            }
            LOG.d("Data", "Returning response.");
            return new WebResourceResponse(mime, "utf-8", this);
        }

        public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            // Waits while nothing is queued and finish has not run; once done is set and the queue
            // is empty, the stream reports its end with -1.
            while (buffers.size() == 0 && !done) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    throw new IllegalStateException("Interrupted while waiting for data", e);
                }
            }
            if (buffers.size() == 0) {
                return -1;
            }
            byte[] data = buffers.peek();
            // Each call copies from the head chunk only, never across chunks: with a 10-byte head
            // chunk, curIndex 6 and byteCount 8, count is 4 and the chunk is then removed.
            int count = Math.min(data.length - curIndex, byteCount);
            System.arraycopy(data, curIndex, buffer, byteOffset, count);
            curIndex += count;
            if (curIndex == data.length) {
                this.buffers.remove();
                this.curIndex = 0;
            }
            return count;
        }

        public synchronized int read() throws IOException {
            while (buffers.size() == 0 && !done) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    throw new IllegalStateException("Interrupted while waiting for data", e);
                }
            }
            if (buffers.size() == 0) {
                return -1;
            }
            byte[] data = buffers.peek();
            byte result = data[curIndex];
            curIndex++;
            if (curIndex == data.length) {
                this.buffers.remove();
                this.curIndex = 0;
            }
            // Masking turns the signed byte into 0 to 255, so a byte of -1 returns 255 and is not
            // mistaken for end of stream.
            return result & 0xFF;
        }
    }
}
