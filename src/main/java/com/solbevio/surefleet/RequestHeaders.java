/*
 * Builds a fresh header map for each API request from values stored in preferences.
 */
package com.solbevio.surefleet;

import java.util.HashMap;
import java.util.Map;

public class RequestHeaders {

    public static String subscriptionProductId = "com.solbevio.surefleet.subscription";

    public static Map<String,String> getHeaders() {
        Map<String,String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Token token=" + App.getInstance().preferences.getString(App.getInstance().getString(R.string.access_token), ""));
        String userID = App.getInstance().getStoredUserId();

        if(userID != null) {
            // The key is the resource prefix joined with the id, for example prefix + "42". The
            // device header is added only when that entry holds a non-empty value.
            String deviceKey = App.getInstance().preferences.getString(App.getInstance().getString(R.string.userDeviceIDForUserID_) + userID, "");
            if(!deviceKey.equals(""))
                headers.put("HTTP-X-WWW-user-device-id", deviceKey);
        }

        return headers;
    }
}
