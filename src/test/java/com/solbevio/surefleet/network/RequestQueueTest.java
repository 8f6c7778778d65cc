/*
 * Checks that the request queue held by VolleyManager keeps GET replies in its cache. The test
 * signs in with one announcement on the server, then reads the cached /api/messages body back as
 * JSON.
 */
package com.solbevio.surefleet.network;

import static org.junit.Assert.assertEquals;

import com.android.volley.Cache;
import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.VolleyManager;

import org.json.JSONArray;
import org.junit.Test;

public class RequestQueueTest extends AppTest {

    /** The app's requests run on the queue com.android.b.a.Volley builds, which keeps GET replies in its disk cache. */
    @Test
    public void appRequestsRunOnFactoryQueue() throws Exception {
        server.addAnnouncement("Depot closed", "Closed Monday", "<p>Closed</p>");
        signIn("ada@fleet.example", "secret123");
        Cache cache = VolleyManager.getInstance(app).getRequestQueue().getCache();
        // The cache is written when the response arrives, so the test polls until the one
        // announcement appears.
        waitFor(() -> cached(cache).length() == 1);
        assertEquals("Depot closed", cached(cache).getJSONObject(0).getString("title"));
    }

    private static JSONArray cached(Cache cache) {
        // The cache key is the full request URL. If the app used any other base URL, the entry
        // would stay null and the wait would never succeed.
        Cache.Entry entry = cache.get("https://fleet-api.example/api/messages");
        try {
            // A missing entry gives an empty array, so the poll keeps waiting instead of failing.
            // A decoding or parse error becomes a test failure.
            return entry == null ? new JSONArray() : new JSONArray(new String(entry.data, "UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
