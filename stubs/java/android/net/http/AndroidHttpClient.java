// Stand-in for android.net.http.AndroidHttpClient, which left the Android SDK (API 23) and is not in
// the SDK 35 jar the app compiles against. Only Volley's pre-Gingerbread branch in
// com.android.b.a.Volley names it; that branch never runs on the SDK levels the app supports.
package android.net.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public final class AndroidHttpClient {

    /**
     * Unlike Android, returns a plain Apache client, not an AndroidHttpClient.
     */
    public static HttpClient newInstance(String userAgent) {
        return HttpClientBuilder.create().setUserAgent(userAgent).build();
    }
}
