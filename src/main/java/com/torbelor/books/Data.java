/*
 * Bridges JavaScript calls from Cordova to a native library: execute hands each call to an
 * AsyncTask, whose background thread matches the action name and calls one of five private
 * helpers. Each helper logs its first argument, reads its string arguments from the JSON array,
 * then passes them with the CallbackContext to a native method of the same name. Java sends only
 * error results itself, for an unknown action or a thrown exception. Any other reply has to come
 * from the native side through the callback context it is given.
 */
package com.torbelor.books;

import android.os.AsyncTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class Data extends CordovaPlugin {
    public static final String LISTEN = "listen";
    public static final String GET_DATA = "getData";
    public static final String PUT_DATA = "putData";
    public static final String AUTHENTICATE = "authenticate";
    public static final String BULK = "bulk";

    @Override
    public boolean execute(String action, final JSONArray args,
            final CallbackContext callbackContext) throws JSONException {
        // The action name, arguments and callback travel as untyped params and are cast back by
        // position in doInBackground, so their order here must match those casts.
        new Execute().execute(action, args, callbackContext);
        // Returning true tells Cordova the action is handled even when the name is unknown; that
        // case is reported later through callbackContext.error instead.
        return true;
    }
    /**
     * Runs the dispatch on an AsyncTask background thread rather than on the thread that called
     * execute, so the native calls do not hold up that thread.
     */
    private class Execute extends AsyncTask<Object, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            String action = (String)params[0];
            JSONArray args = (JSONArray)params[1];
            CallbackContext callbackContext = (CallbackContext)params[2];
            try {
                if (GET_DATA.equals(action)) {
                    return getData(callbackContext, args);
                }
                if (PUT_DATA.equals(action)) {
                    return putData(callbackContext, args);
                }
                if (AUTHENTICATE.equals(action)) {
                    return authenticate(callbackContext, args);
                }
                if (BULK.equals(action)) {
                    return bulk(callbackContext, args);
                }
                if (LISTEN.equals(action)) {
                    return listen(callbackContext, args);
                }
                callbackContext.error("Invalid action");
                return false;
            } catch (Exception e) {
                // Any exception, such as a missing entry in args, is reported to the caller.
                callbackContext.error(e.getMessage());
                return false;
            }
        }
    }

    private boolean getData(CallbackContext callbackContext, JSONArray args) throws JSONException {
        LOG.d("Service", "getData " + args.getString(0));
        getData(args.getString(0), callbackContext);
        return true;
    }
    public native boolean getData(String request, CallbackContext callbackContext);

    private boolean putData(CallbackContext callbackContext, JSONArray args) throws JSONException {
        LOG.d("Service", "putData " + args.getString(0));
        // putData is the only action that reads a second argument; with fewer than two entries
        // getString throws, and the catch in doInBackground sends that message to the caller.
        putData(args.getString(0), args.getString(1), callbackContext);
        return true;
    }
    public native boolean putData(String request, String data, CallbackContext callbackContext);

    private boolean authenticate(CallbackContext callbackContext, JSONArray args) throws JSONException {
        LOG.d("Service", "authenticate request " + args.getString(0));
        authenticate(args.getString(0), callbackContext);
        return true;
    }
    public native boolean authenticate(String request, CallbackContext callbackContext);

    private boolean bulk(CallbackContext callbackContext, JSONArray args) throws JSONException {
        LOG.d("Service", "bulk " + args.getString(0));
        bulk(args.getString(0), callbackContext);
        return true;
    }
    public native boolean bulk(String request, CallbackContext callbackContext);

    private boolean listen(CallbackContext callbackContext, JSONArray args) throws JSONException {
        LOG.d("Service", "listen " + args.getString(0));
        listen(args.getString(0), callbackContext);
        return true;
    }
    public native boolean listen(String request, CallbackContext callbackContext);

}
