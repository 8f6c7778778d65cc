/*
 * Process-wide singleton that owns one Volley request queue, built lazily from the application
 * context so that no activity is kept alive. A static tag list de-duplicates tagged submissions: a
 * request whose tag is already listed is dropped, and the tag stays listed until removeTag is
 * called.
 */
package com.solbevio.surefleet;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.util.ArrayList;

public class VolleyManager {

    private static VolleyManager instance;

    private RequestQueue requestQueue;
    private static ArrayList<String> tags = new ArrayList<>();

    private Context context;

    private VolleyManager(Context context) {
        this.context = context.getApplicationContext();

        requestQueue = getRequestQueue();
    }

    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public static void removeTag(String tag) {
        if(tags.contains(tag)) {
            tags.remove(tag);
            Log.d("Tags", "Deleted tag - " + tag);
        }
        Log.d("Tags", "Tags in tags - " + tags);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = com.android.b.a.Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // For example, adding with tag "sync" queues the request, and a second add with "sync" is
        // dropped until removeTag("sync") runs. Untagged requests skip this check.
        if(tags.contains(tag)) {
            Log.d("Tags", "Ignored adding tag, already exists - " + tag);
            return;
        }
        tags.add(tag);
        Log.d("Tags", "Added tag - " + tag);
        getRequestQueue().add(req);
    }
}
