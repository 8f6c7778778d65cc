/*
 * Records user actions as UserEvent rows in the default Realm and uploads them through
 * UserEventRequest. logEvent does nothing unless a user id is stored. Otherwise it saves the new
 * event, and for every type except TERMINATED_APP it then queues one upload for each stored event.
 * Each successful upload deletes its row by UUID, while a row whose upload fails stays and is sent
 * again on a later call. LOGGED_OUT takes a separate path: it is never stored, and both of its
 * listeners clear the stored tokens and user id and delete the User and Announcement rows.
 */
package com.solbevio.surefleet.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solbevio.surefleet.App;
import com.solbevio.surefleet.MyFirebaseMessagingService;
import com.solbevio.surefleet.VolleyManager;
import com.solbevio.surefleet.network.UserEventRequest;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Has no primary key; rows are found again by the userEventUUID field, which logEvent fills with a
 * random UUID.
 */
public class UserEvent extends RealmObject {

    private String userEventUUID;
    private Date timestamp;
    private String description;
    private String eventType;

    public UserEvent(){}

    /**
     * Events are stored and sent by constant name, for example "ACCIDENT_DETECTED". Renaming a
     * constant changes what new events send, while rows already stored keep the old name.
     */
    public enum EventType {
        LOGGED_IN,
        LOGGED_OUT,
        REGISTERED,
        ADDED_TO_CONTACTS,
        STARTED_RECORDING,
        STOPPED_RECORDING,
        MANUALLY_RECORDED,
        ACCIDENT_DETECTED,
        ACCIDENT_CANCELLED,
        ACCIDENT_REPORT_INITIATED,
        ACCIDENT_REPORTED,
        IAP_PURCHASED,
        IAP_FAILED,
        NOT_LICENSED,
        IAP_CANCELLED,
        OPENED_TERMS_AND_CONDITIONS,
        TERMS_DECLINED,
        TERMS_ACCEPTED,
        OPENED_PRIVACY_POLICY,
        CHANGED_PASSWORD,
        UPDATED_ACCOUNT_DETAILS,
        VIEWED_TUTORIAL,
        OPENED_APP,
        CLOSED_APP,
        LAUNCHED_APP,
        TERMINATED_APP,
        ERROR,
        OTHER
    }

    public static void logEvent(String description, final EventType eventType, final Context context){

        // With no stored user id (null or empty), the event is dropped: nothing is saved and
        // nothing is sent.
        if(App.getInstance().getStoredUserId() == null || App.getInstance().getStoredUserId().equals("")){
            return;
        }

        // Serves as the row's lookup key and, on the LOGGED_OUT path, as part of the request tag.
        final String uuid = UUID.randomUUID().toString();
        if (eventType != EventType.LOGGED_OUT) {
            // Commit to Realm
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            // createObject inside the open transaction returns a managed row, so the setters below
            // write into Realm and become visible when the transaction commits.
            UserEvent userEvent = realm.createObject(UserEvent.class);
            userEvent.setUserEventUUID(uuid);
            userEvent.setTimestamp(Calendar.getInstance().getTime());
            userEvent.setDescription(description);
            userEvent.setEventType(eventType.toString());
            realm.commitTransaction();


            // A TERMINATED_APP event is only saved. It and any other pending rows wait for the
            // next logEvent call to be uploaded.
            if (eventType != EventType.TERMINATED_APP) {
                // Query Realm for all UserEvents
                RealmQuery<UserEvent> query = realm.where(UserEvent.class);
                // Takes every stored event, not only the new one, so rows left behind by earlier
                // failed uploads are retried here.
                RealmResults<UserEvent> results = query.findAll();

                for (final UserEvent event : results) {
                    // Copied into a plain String because the managed event cannot be read from the
                    // listeners once this Realm is closed.
                    final String tempUuid = event.getUserEventUUID();

                    // Create request
                    Map<String, String> params = new HashMap<>();
                    // event_time is Date.toString() of the stored timestamp, in the device's
                    // default time zone; event_type_const is the enum name saved earlier.
                    params.put("event_time", event.getTimestamp().toString());
                    params.put("description", event.getDescription());
                    params.put("event_type_const", event.getEventType());
                    JSONObject json = new JSONObject(params);

                    UserEventRequest request = new UserEventRequest(json, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Opens its own Realm, because the one the loop used is closed once
                            // all requests are queued.
                            final Realm realm = Realm.getDefaultInstance();
                            final UserEvent event = realm.where(UserEvent.class).equalTo("userEventUUID", tempUuid).findFirst();

                            // If the row is already gone, nothing is deleted and only this Realm
                            // is closed.
                            if (event != null) {

                                final String requestTag = "UserEvent_" + event.getUserEventUUID();

                                // Delete UserEvent
                                realm.executeTransactionAsync(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        // The delete runs on a background thread with its own
                                        // Realm, so the row is looked up again by UUID there
                                        // instead of reusing the event found above.
                                        UserEvent transactionEvent = realm.where(UserEvent.class).equalTo("userEventUUID", tempUuid).findFirst();
                                        if(transactionEvent != null){
                                            transactionEvent.deleteFromRealm();
                                        } else {
                                            Log.w("RealmDeletion", "UserEventDoesNotExist - " + tempUuid);
                                        }
                                    }
                                }, new Realm.Transaction.OnSuccess() {
                                    @Override
                                    public void onSuccess() {
                                        // removeTag runs only after the delete commits. If the
                                        // delete fails, onError just logs and the tag is not
                                        // removed.
                                        VolleyManager.removeTag(requestTag);
                                        Log.w("RealmDeletion", "Succeeded to delete UserEvent from Realm - " + tempUuid);
                                    }
                                }, new Realm.Transaction.OnError() {
                                    @Override
                                    public void onError(Throwable error) {
                                        Log.w("RealmDeletion", "Failed to delete UserEvent from Realm - " + tempUuid);
                                    }
                                });

                                VolleyManager.getInstance(context);
                            }
                            realm.close();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The row stays in Realm and its tag is released, so the next logEvent call sends it again.
                            VolleyManager.removeTag("UserEvent_" + tempUuid);
                            Log.d("UserEventUpload", "Failed to upload user event");
                        }
                    });

                    // Built the same way as the tag the listeners pass to removeTag from tempUuid,
                    // so the two match.
                    String requestTag = "UserEvent_" + event.getUserEventUUID();
                    request.setTag(requestTag);

                    // Make request
                    VolleyManager.getInstance(context).addToRequestQueue(request, requestTag);
                }
            }
            // Closed only after the loop has read every field it needs from the managed results.
            realm.close();
        } else {
            // LOGGED_OUT bypasses Realm: the event is sent once and never saved, so a failed
            // upload is not retried.
            Map<String, String> params = new HashMap<>();
            params.put("event_time", Calendar.getInstance().getTime().toString());
            params.put("description", description);
            params.put("event_type_const", eventType.toString());
            JSONObject json = new JSONObject(params);

            // The session is cleared whether the upload succeeds or fails
            UserEventRequest request = new UserEventRequest(json, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Sets both tokens and the userID preference to empty strings, calls
                    // setUserId(null), and removes all User and Announcement rows, leaving
                    // UserEvent rows in Realm.
                    SharedPreferences.Editor e = App.getInstance().preferences.edit();
                    e.putString("access_token", "").putString("refresh_token", "").putString("userID", "").apply();
                    App.getInstance().setUserId(null);

                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.delete(User.class);
                            realm.delete(Announcement.class);
                        }
                    });
                    realm.close();

                    MyFirebaseMessagingService.deleteFirebaseInstance();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Repeats the success branch step for step, so the logout finishes on the
                    // device even when the server cannot be reached.
                    SharedPreferences.Editor e = App.getInstance().preferences.edit();
                    e.putString("access_token", "").putString("refresh_token", "").putString("userID", "").apply();
                    App.getInstance().setUserId(null);

                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            realm.delete(User.class);
                            realm.delete(Announcement.class);
                        }
                    });
                    realm.close();

                    MyFirebaseMessagingService.deleteFirebaseInstance();
                }
            });

            String requestTag = "UserEvent_" + uuid;
            request.setTag(requestTag);

            // Make request
            VolleyManager.getInstance(context).addToRequestQueue(request, uuid);
        }
    }

    public String getUserEventUUID() {
        return userEventUUID;
    }

    public void setUserEventUUID(String userEventUUID) {
        this.userEventUUID = userEventUUID;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}
