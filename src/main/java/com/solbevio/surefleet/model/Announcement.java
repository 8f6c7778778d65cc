/*
 * Announcement is a Realm-stored server message whose fields Gson fills from the JSON keys named
 * in each @SerializedName. fetchAnnouncements queues a MessagesRequest through VolleyManager and
 * returns at once, and the listeners run later. On a response, each array element is parsed and
 * upserted by id. A sweep then deletes every stored announcement whose expireDate is before the
 * current time, with each write in its own transaction. The callback, when given, gets true once a
 * response has been processed and false when Volley reports an error.
 */
package com.solbevio.surefleet.model;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solbevio.surefleet.VolleyManager;
import com.solbevio.surefleet.network.MessagesRequest;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

// The realmGet/realmSet accessors implement the generated Realm proxy interface
public class Announcement extends RealmObject implements io.realm.com_solbevio_surefleet_model_AnnouncementRealmProxyInterface {
    /**
     * Primary key: copyToRealmOrUpdate replaces the stored row with the same id, so fetching the
     * same announcement twice leaves one row.
     */
    @SerializedName("id")
    @PrimaryKey
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("body")
    private String body;

    @SerializedName("content")
    private String content;

    /**
     * Gson fills this from the expires key, and the sweep in fetchAnnouncements deletes rows whose
     * value is earlier than now.
     */
    @SerializedName("expires")
    private Date expireDate;

    @SerializedName("created_at")
    private String createdAt;

    public String getId() {
        return realmGetId();
    }

    @Override
    public void realmSetTitle(String t) {
        title = t;
    }

    @Override
    public void realmSetExpireDate(Date t) {
        expireDate = t;
    }

    public String getTitle() {
        return realmGetTitle();
    }

    @Override
    public void realmSetBody(String t) {
        body = t;
    }

    public String getBody() {
        return realmGetBody();
    }

    @Override
    public void realmSetContent(String t) {
        content = t;
    }

    public String getContent() {
        return realmGetContent();
    }

    @Override
    public void realmSetCreatedAt(String t) {
        createdAt = t;
    }

    @Override
    public String realmGetId() {
        return id;
    }

    @Override
    public String realmGetTitle() {
        return title;
    }

    @Override
    public String realmGetBody() {
        return body;
    }

    @Override
    public String realmGetContent() {
        return content;
    }

    @Override
    public Date realmGetExpireDate() {
        return expireDate;
    }

    @Override
    public String realmGetCreatedAt() {
        return createdAt;
    }

    public interface SyncCallback {
        public void onComplete(boolean success);
    }

    public static void fetchAnnouncements(final Context context, final SyncCallback callback) {
        MessagesRequest messagesRequest = new MessagesRequest(
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    Gson gson = new Gson();
                    Realm realm = Realm.getDefaultInstance();

                    // The try sits inside the loop, so an element that fails to parse or write is
                    // logged and skipped while the rest are still stored.
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            Announcement announcement = gson.fromJson(response.getJSONObject(i).toString(), Announcement.class);
                            realm.beginTransaction();
                            realm.copyToRealmOrUpdate(announcement);
                            realm.commitTransaction();

                            // Clear old announcements
                            RealmResults expired = realm.where(Announcement.class)
                                    .lessThan("expireDate", new Date(Calendar.getInstance().getTimeInMillis()))
                                    .findAll();
                            // The sweep runs after the insert in every iteration, so an
                            // announcement already past its expiry is written and then deleted at
                            // once. For an empty array no sweep runs at all.
                            realm.beginTransaction();
                            expired.deleteAllFromRealm();
                            realm.commitTransaction();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Closing after the loop releases the instance opened at the start of
                    // onResponse, and the rows already committed stay in the database.
                    realm.close();

                    if (callback != null) {
                        // This is reached even when every element failed, so true means a response
                        // arrived, not that anything was stored.
                        callback.onComplete(true);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();

                    if (callback != null) {
                        callback.onComplete(false);
                    }
                }
            }
        );

        VolleyManager.getInstance(context).addToRequestQueue(messagesRequest);
    }
}
