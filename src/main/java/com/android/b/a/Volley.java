/*
 * Builds and starts a request queue backed by a disk cache and a network layer. The public
 * overloads choose the HTTP stack, either the caller's or one picked by platform level, and wrap
 * it in a BasicNetwork. They pass it to a private overload that sets the cache directory,
 * constructs the queue and starts it, so callers always get a queue that is already running.
 */
package com.android.b.a;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import java.io.File;

/**
 * Creates started request queues.
 */
public class Volley {
    /**
     * Creates a started request queue that uses the default HTTP stack.
     *
     * @param context      A {@link Context} to use for creating the cache dir.
     * @return A started request queue.
     */
    public static com.android.volley.RequestQueue newRequestQueue(Context context) {
        // Delegates with a null stack, which picks the default stack by platform level.
        return newRequestQueue(context, (com.android.volley.toolbox.BaseHttpStack) null);
    }
    /**
     * Creates a started request queue.
     *
     * @param stack The HTTP stack to use, or null for the default one.
     * @return A started request queue.
     */
    public static com.android.volley.RequestQueue newRequestQueue(Context context,
                                               com.android.volley.toolbox.BaseHttpStack stack) {
        com.android.volley.Network network;
        // A supplied stack is used as is, and the platform check is skipped.
        if(stack==null) {
            // API 9 and above use HurlStack. Older releases use AndroidHttpClient with a user agent of
            // package name and version code, e.g. "com.example/12".
            if (Build.VERSION.SDK_INT >= 9) {
                network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HurlStack());
            } else {
                String userAgent = "volley/0";
                // If the package lookup fails, the user agent stays "volley/0".
                try {
                    String packageName = context.getPackageName();
                    // userAgent is assigned only after getPackageInfo succeeds, so a lookup
                    // failure leaves the earlier value untouched.
                    userAgent = packageName + "/" + context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }
                // The user agent string is given to AndroidHttpClient, and HttpClientStack wraps
                // that client.
                network = new com.android.volley.toolbox.BasicNetwork(new com.android.volley.toolbox.HttpClientStack(AndroidHttpClient.newInstance(
                        userAgent)));
            }
        }else {
            // Wrapping in BasicNetwork matches the default branches, so every path yields the same
            // Network type.
            network = new com.android.volley.toolbox.BasicNetwork(stack);
        }
        return newRequestQueue(context,network);

    }

    private static com.android.volley.RequestQueue newRequestQueue(Context context,
                                             com.android.volley.Network network) {
        // The cache sits in a "volley" folder under the app cache directory. The queue is started
        // before it is returned, so requests can be added at once.
        File cacheDir = new File(context.getCacheDir(), "volley");
        // The queue reads and writes responses through this disk cache and fetches misses through
        // network.
        com.android.volley.RequestQueue queue = new com.android.volley.RequestQueue(new com.android.volley.toolbox.DiskBasedCache(cacheDir), network);
        queue.start();
        return queue;
    }
}
