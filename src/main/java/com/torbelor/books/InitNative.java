/*
 * Loads the app's native libraries and starts the native side once per process, guarded by the
 * static instance, so later constructions do nothing. It passes a storage folder, the asset
 * manager and a device description to native init, then starts four threads that each run native
 * capture.
 */
package com.torbelor.books;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;

public class InitNative {
    private static InitNative instance;
    public InitNative(Context c, AssetManager mgr) {
	if (instance == null) {
	    System.loadLibrary("c++_shared");
	    System.loadLibrary("boost");
	    System.loadLibrary("sqlite3");
	    System.loadLibrary("EMData");
        // getExternalFilesDir(null) returns null when shared storage is unavailable; the app's
        // internal files folder is used then.
        File dir = c.getExternalFilesDir(null);
        // The description reads "manufacturer brand model (product fingerprint)".
        init((dir != null ? dir : c.getFilesDir()).getAbsolutePath(), mgr, Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL + " (" + Build.PRODUCT + " " + Build.FINGERPRINT + ")");
	    instance = this;
        for (int i = 0; i < 4; i++) {
            new Thread(new Runnable() {
                    public void run() {
                        capture();
                    }
                }).start();
        }
	}
    }
    public static InitNative getInstance() {
	return instance;
    }
    private static native void init(String path, AssetManager assetMgr, String platform);
    private static native void capture();
}
