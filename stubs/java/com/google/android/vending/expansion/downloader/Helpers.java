package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** Stand-in for the APK expansion downloader library's Helpers: where and under which name an expansion file lies. */
public class Helpers {

    /**
     * The path of fileName in the app's OBB folder, Android/obb/&lt;package&gt; on external storage;
     * with "" the folder itself, ending with a separator.
     */
    public static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName() + File.separator + fileName;
    }

    /** For example main.141.com.obvilor.riven.obb. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The library's state strings are not part of this stand-in: 0, no string resource, for every state. */
    public static int getDownloaderStringResourceIDFromState(int state) {
        return 0;
    }
}
