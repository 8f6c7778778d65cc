/*
 * User is the Realm record of the signed-in account, filled by Gson from the JSON keys in each
 * @SerializedName and keyed by id. refreshIfStale uses the license flag and the last download time
 * in App's shared preferences to decide whether to call downloadUser. downloadUser re-fetches this
 * id, upserts the result, stamps the time and makes its id App's user id; after a three-day gap it
 * sends the user to login on failure. fetchPushToken obtains the Firebase token and hands it to
 * registerDevice, which creates or updates the server's device record and remembers its id per
 * user in preferences.
 */
package com.solbevio.surefleet.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solbevio.surefleet.App;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.VolleyManager;
import com.solbevio.surefleet.activity.LogInActivity;
import com.solbevio.surefleet.network.JsonRequest;
import com.solbevio.surefleet.network.UserFetchRequest;
import com.solbevio.surefleet.service.SendPendingVideosService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// The realmGet/realmSet accessors implement the generated Realm proxy interface
public class User extends RealmObject implements io.realm.com_solbevio_surefleet_model_UserRealmProxyInterface {

    @SerializedName("id")
    @PrimaryKey
    private String id;

    @SerializedName("email")
    private String email;

    @SerializedName("forename")
    private String forename;

    @SerializedName("surname")
    private String surname;

    @SerializedName("address")
    private String address;

    @SerializedName("insurer")
    private String insurer;

    @SerializedName("telephone_number")
    private String telephone;

    @SerializedName("vehicle_registration")
    private String vehicleRegistration;

    @SerializedName("access_token")
    private String accessToken;

    /**
     * Boxed, so it can hold null. a(Boolean) writes it, f_() reads it, and the constructor sets it
     * to false.
     */
    @SerializedName("license")
    private Boolean license;

    @SerializedName("date_last_logged_in")
    private Date lastLoggedIn;

    @SerializedName("date_last_checked_for_auth")
    private Date lastCheckedForAuth;

    @SerializedName("terms_accepted")
    private boolean termsAccepted;

    /**
     * Gson builds objects through this no-argument constructor. A parsed user therefore starts
     * with license and termsAccepted false and keeps those values when the JSON lacks the keys.
     */
    public User() {
        a(false);
        realmSetTermsAccepted(false);
    }

    public String getId() {
        return realmGetId();
    }

    /**
     * With license true, a gap of more than 3 days (259,200,000 ms) since the last download
     * refreshes with logout on failure. More than 6 hours (21,600,000 ms) refreshes without
     * logout, and otherwise nothing happens. A missing timestamp reads as 0, so the first call
     * takes the 3-day branch. Example: 10 hours after the last download only the 6-hour test
     * passes, so downloadUser(context, false) runs.
     */
    public void refreshIfStale(Context context) {
        if (f_()) {
            // 3 days since last download
            long lastDownload = App.getInstance().preferences
                    .getLong(context.getString(R.string.last_time_downloaded_user), 0);

            // The 3-day test must come first, because any gap above it also exceeds 6 hours and
            // would otherwise never reach the logout path.
            if (System.currentTimeMillis() > 1000 * 60 * 60 * 24 * 3 + lastDownload) {
                downloadUser(context, true);
                return;
            }

            if (System.currentTimeMillis() > 1000 * 60 * 60 * 6 + lastDownload) {
                downloadUser(context, false);
                return;
            }
        } else {
            // Without the license flag the user is downloaded on every call, whatever the time,
            // and a failure never logs out.
            downloadUser(context, false);
        }
    }

    @Override
    public void a(Boolean b) {
        license = b;
    }

    public void setEmail(String email) {
        realmSetEmail(email);
    }

    @Override
    public void realmSetLastLoggedIn(Date date) {
        lastLoggedIn = date;
    }

    public void setTermsAccepted(boolean terms) {
        realmSetTermsAccepted(terms);
    }

    public String getEmail() {
        return realmGetEmail();
    }

    /**
     * The token request is asynchronous. On failure only a warning is logged and no device
     * registration is attempted.
     */
    public void fetchPushToken(final Context context) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("FirebaseID", "getInstanceId failed", task.getException());
                } else {
                    String token = task.getResult().getToken();
                    registerDevice(context, token);
                }
            }
        });
    }

    private void registerDevice(final Context context, String pushToken) {
        // Uses the user id stored in App, not this object's id, both for the preference key and
        // for deciding whether to save the response.
        final String userId = App.getInstance().getStoredUserId();

        String userDeviceId = App.getInstance().preferences.
                getString(App.getInstance().getString(R.string.userDeviceIDForUserID_) + userId, "");

        String url;
        int method;

        // No stored device id for this user means POST creates a new device record. Otherwise
        // PATCH updates the stored record with the new token.
        if (userDeviceId.equals("")) {
            url = "https://fleet.example/api/user_devices";
            method = Request.Method.POST;
        } else {
            url = "https://fleet.example/api/user_devices/" + userDeviceId;
            method = Request.Method.PATCH;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", pushToken);
        // Sent as a fixed literal rather than read from the installed package.
        params.put("app_version", "2.01.18");
        params.put("system_name", "Android");
        params.put("system_version", Build.VERSION.RELEASE);
        params.put("device_model", SendPendingVideosService.getDeviceName());

        JSONObject body = new JSONObject(params);

        JsonRequest request = new JsonRequest(
            url,
            method,
            body,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // With no stored user id, the returned device id is not saved and no login
                    // event is logged.
                    if (userId != null) {
                        try {
                            String userDeviceId = response.getString("id");

                            SharedPreferences.Editor preferencesEditor = App.getInstance().preferences.edit();
                            // Keyed by the prefix plus the user id, so each user on this device
                            // keeps their own device record, and later calls PATCH it.
                            preferencesEditor.putString(App.getInstance().getString(R.string.userDeviceIDForUserID_) + userId, userDeviceId);
                            preferencesEditor.apply();

                            // Logged only after the id is saved. If the response lacks id,
                            // getString throws and neither happens.
                            UserEvent.logEvent(null, UserEvent.EventType.LOGGED_IN, context);
                        } catch (Exception e) {
                            Log.d("Exception", "Could Not Save To Shared Preferences");
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Failure is only logged, and the stored device id is left unchanged.
                    Log.d("Error:", "Failed to connect to server - sending pushToken");
                }
            }
        );

        VolleyManager.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Fetches the user whose id realmGetId() returns. On success the parsed user is written
     * through a Realm instance, and its id becomes App's user id. logoutOnFailure decides whether
     * a failed fetch sends the user to login.
     */
    private void downloadUser(final Context context, final boolean logoutOnFailure) {
        UserFetchRequest userFetchRequest = new UserFetchRequest(
                realmGetId(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Set last downloaded
                        App.getInstance().preferences.edit().putLong(context.getString(R.string.last_time_downloaded_user), System.currentTimeMillis()).apply();

                        Gson gson = new Gson();
                        Realm realm = Realm.getDefaultInstance();

                        // Gson fills a new, unmanaged User, and keys absent from the JSON keep
                        // their constructor or default values. The upsert then writes those values
                        // over the stored row.
                        User u = gson.fromJson(response.toString(), User.class);

                        realm.beginTransaction();
                        realm.copyToRealmOrUpdate(u);
                        realm.commitTransaction();

                        // Set after the commit, so App points at the id just written. The Realm is
                        // closed only afterwards, on the listener's thread where it was opened.
                        App.getInstance().setUserId(u.getId());
                        realm.close();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("User", "failed to download user object");

                        // Only the 3-day branch of refreshIfStale passes true, so a failure after
                        // a shorter gap keeps the user signed in.
                        if (logoutOnFailure) {
                            UserEvent.logEvent(null, UserEvent.EventType.LOGGED_OUT, App.getInstance().getApplicationContext());

                            Intent intent = new Intent(context, LogInActivity.class);
                            // NEW_TASK lets a non-activity context start the activity, and
                            // CLEAR_TASK removes the existing activities so back does not return
                            // to them.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                        }
                    }
                }
        );

        VolleyManager.getInstance(context).addToRequestQueue(userFetchRequest);
    }

    public void setForename(String forename) {
        realmSetForename(forename);
    }

    @Override
    public void realmSetLastCheckedForAuth(Date date) {
        lastCheckedForAuth = date;
    }

    @Override
    public void realmSetTermsAccepted(boolean b) {
        termsAccepted = b;
    }

    public String getForename() {
        return realmGetForename();
    }

    public void setSurname(String surname) {
        realmSetSurname(surname);
    }

    public String getSurname() {
        return realmGetSurname();
    }

    public void setAddress(String address) {
        realmSetAddress(address);
    }

    public String getAddress() {
        return realmGetAddress();
    }

    public void setTelephone(String telephone) {
        realmSetTelephone(telephone);
    }

    public String getInsurer() {
        return realmGetInsurer();
    }

    public void setVehicleRegistration(String reg) {
        realmSetVehicleRegistration(reg);
    }

    @Override
    public Boolean f_() {
        return license;
    }

    public String getTelephone() {
        return realmGetTelephone();
    }

    @Override
    public void realmSetEmail(String email) {
        this.email = email;
    }

    @Override
    public boolean realmGetTermsAccepted() {
        return termsAccepted;
    }

    public String getVehicleRegistration() {
        return realmGetVehicleRegistration();
    }

    @Override
    public void realmSetForename(String forename) {
        this.forename = forename;
    }

    public Boolean getLicense() {
        return f_();
    }

    @Override
    public void realmSetSurname(String surname) {
        this.surname = surname;
    }

    @Override
    public void realmSetAddress(String address) {
        this.address = address;
    }

    public boolean getTermsAccepted() { return realmGetTermsAccepted(); }

    @Override
    public String realmGetId() {
        return id;
    }

    @Override
    public void realmSetInsurer(String insurer) {
        this.insurer = insurer;
    }

    @Override
    public String realmGetEmail() {
        return email;
    }

    @Override
    public void realmSetTelephone(String telephone) {
        this.telephone = telephone;
    }

    @Override
    public String realmGetForename() {
        return forename;
    }

    @Override
    public void realmSetVehicleRegistration(String reg) {
        vehicleRegistration = reg;
    }

    @Override
    public String realmGetSurname() {
        return surname;
    }

    @Override
    public void realmSetAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String realmGetAddress() {
        return address;
    }

    @Override
    public String realmGetInsurer() {
        return insurer;
    }

    @Override
    public String realmGetTelephone() {
        return telephone;
    }

    @Override
    public String realmGetVehicleRegistration() {
        return vehicleRegistration;
    }

    @Override
    public String realmGetAccessToken() {
        return accessToken;
    }

    @Override
    public Date realmGetLastLoggedIn() {
        return lastLoggedIn;
    }

    @Override
    public Date realmGetLastCheckedForAuth() {
        return lastCheckedForAuth;
    }
}
