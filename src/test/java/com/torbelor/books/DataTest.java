/*
 * Drives the Data plugin of a started Emora through CordovaPlugin.execute, with JSON arguments and
 * a callback that queues every result it hears, then checks each status and message. The tests
 * cover putData then getData, listen with a kept callback, and bulk reads that skip absent names.
 * They also cover authenticate answering with device build details, and errors for an unknown
 * action and bad arguments. Results are read with a ten-second wait, so answers sent later or from
 * another thread are still caught.
 */
package com.torbelor.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calls the Data plugin as the page does; the backend's database lives for the whole JVM, so
 * each test uses request names of its own. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * Statuses are kept as ordinals because PluginResult.getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    private CordovaPlugin data;

    @Before
    public void start() {
        Emora emora = Robolectric.buildActivity(Emora.class).setup().get();
        // The plugin comes from the plugin manager of the web view with id 100, so calls reach the
        // instance Emora registered.
        data = ((CordovaWebView) emora.findViewById(100)).pluginManager.getPlugin("Data");
    }

    /** Runs an action; the queue gets each result that its callback hears. */
    private BlockingQueue<PluginResult> call(String action, Object... args) throws Exception {
        // A fresh queue per call keeps answers of separate calls apart; a listen call may add to
        // its queue many times.
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();
        // Arguments become a JSONArray in the given order; the callback id is the action name, and
        // no web view is passed because sendPluginResult is overridden and only queues the result.
        data.execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
        return results;
    }

    private static PluginResult next(BlockingQueue<PluginResult> results, int status) throws Exception {
        // poll gives null after ten seconds with no result, which the next line turns into a
        // failure.
        PluginResult result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer in time", result);
        // The result's own message is the failure text, so an unexpected status shows what the
        // plugin said.
        assertEquals(result.getStrMessage(), status, result.getStatus());
        return result;
    }

    @Test
    public void readsWhatIsWritten() throws Exception {
        next(call("putData", "read-1", "{\"page\":3}"), OK);
        assertEquals("{\"page\":3}", next(call("getData", "read-1"), OK).getStrMessage());
        // Reading a name never written answers ERROR with that name in the message.
        assertTrue(next(call("getData", "read-never"), ERROR).getStrMessage().contains("read-never"));
    }

    @Test
    public void listenHearsLaterWritesOfItsRequest() throws Exception {
        // listen starts before any write and its queue is kept, so each later putData of watch-1
        // should arrive there.
        BlockingQueue<PluginResult> heard = call("listen", "watch-1");
        next(call("putData", "watch-1", "first"), OK);
        PluginResult first = next(heard, OK);
        assertEquals("first", first.getStrMessage());
        // keepCallback must be set for the same callback to be answered a second time.
        assertTrue(first.getKeepCallback());
        // A write of another name must not reach this listener; the 200 ms poll at the end checks
        // that nothing extra arrived.
        next(call("putData", "watch-other", "other"), OK);
        next(call("putData", "watch-1", "second"), OK);
        assertEquals("second", next(heard, OK).getStrMessage());
        assertNull(heard.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void bulkReadsTheStoredRequests() throws Exception {
        next(call("putData", "bulk-1", "one"), OK);
        next(call("putData", "bulk-2", "two"), OK);
        // bulk takes one string holding a JSON array of names and answers a JSON object of those
        // found: here 2 of the 3.
        JSONObject all = new JSONObject(next(call("bulk", "[\"bulk-1\",\"bulk-2\",\"bulk-never\"]"), OK).getStrMessage());
        assertEquals(2, all.length());
        assertEquals("one", all.getString("bulk-1"));
        assertEquals("two", all.getString("bulk-2"));
    }

    @Test
    public void authenticateSignsInWithTheDevice() throws Exception {
        String platform = next(call("authenticate", "reader"), OK).getStrMessage();
        // The platform string doubles as the failure message, so a mismatch shows it in full.
        assertTrue(platform, platform.startsWith(Build.MANUFACTURER) && platform.contains(Build.FINGERPRINT));
    }

    @Test
    public void badCallsAnswerErrors() throws Exception {
        assertEquals("Invalid action", next(call("delete", "x"), ERROR).getStrMessage());
        // A getData with no name and a bulk with a cut-off JSON array both answer ERROR; their
        // messages are not checked.
        next(call("getData"), ERROR);
        next(call("bulk", "[\"bulk"), ERROR);
    }
}
