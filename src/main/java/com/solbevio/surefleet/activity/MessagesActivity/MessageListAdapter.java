/*
 * Wraps a live result set of announcements in the shared RealmItemAdapter so that MessagesAdapter
 * can take its items and count from it.
 */
package com.solbevio.surefleet.activity.MessagesActivity;

import com.solbevio.surefleet.RealmItemAdapter;
import com.solbevio.surefleet.model.Announcement;

import io.realm.RealmResults;

public class MessageListAdapter extends RealmItemAdapter<Announcement> {

    public MessageListAdapter(RealmResults<Announcement> realmResults){
        super(realmResults);
    }
}
