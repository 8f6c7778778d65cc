/*
 * Lists unexpired announcements, newest first, in a swipe-to-refresh RecyclerView and shows a
 * placeholder text when there are none. Creating the screen deletes every stored Note. Each resume
 * opens a fresh Realm, runs the query again and hands the results to MessagesAdapter through a
 * MessageListAdapter. A pull to refresh calls Announcement.fetchAnnouncements and redraws when it
 * completes. A local "notification" receiver is registered in onResume and removed in onPause, so
 * broadcasts redraw the list only while the screen is in front.
 */
package com.solbevio.surefleet.activity.MessagesActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.solbevio.surefleet.BroadcastRecievers.ActivityReceiver;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.activity.TemplateActivity;
import com.solbevio.surefleet.model.Announcement;
import com.solbevio.surefleet.model.Note;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.OrderedRealmCollection;

import java.util.Calendar;
import java.util.Date;

public class MessagesActivity extends TemplateActivity {
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView noMessagesText;

    private MessagesAdapter adapter;
    /**
     * Opened in onResume and kept open so the adapter's results stay live. It is closed and
     * replaced on the next resume.
     */
    private Realm realm;

    BroadcastReceiver receiver;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_messages;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        noMessagesText = findViewById(R.id.no_messages_text);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The success flag is not checked, so the spinner stops and the list redraws
                // whether or not the fetch worked.
                Announcement.fetchAnnouncements(MessagesActivity.this, new Announcement.SyncCallback(){

                    @Override
                    public void onComplete(boolean success) {
                        swipeRefreshLayout.setRefreshing(false);
                        adapter.notifyDataSetChanged();
                        noMessagesText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                });

            }
        });
        // The adapter starts without data. Its getItemCount returns 0 until onResume supplies
        // results.
        adapter = new MessagesAdapter(this);
        recyclerView = findViewById(R.id.messages_recyclerview);
        recyclerView.addItemDecoration(new DividerDecoration(getApplicationContext()));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // This local instance hides the field and is used only to start the async delete of all
        // Note objects. Closing it in finally does not wait for that delete to finish.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.delete(Note.class);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            realm.close();
        }
    }

    @Override
    protected void onPause() {
        // Pairs with registerNotificationReceiver in onResume, which stores the receiver that is
        // removed here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The last resume's results are replaced below, so its realm is no longer needed.
        if (realm != null) realm.close();
        realm = Realm.getDefaultInstance();

        // Keeps announcements whose expireDate is later than now, so one that expired yesterday is
        // dropped. The sort on createdAt puts the newest first.
        RealmResults<Announcement> announcements = realm.where(Announcement.class).greaterThan("expireDate", new Date(Calendar.getInstance().getTimeInMillis())).findAll();
        announcements = announcements.sort("createdAt", Sort.DESCENDING);
        MessageListAdapter listAdapter = new MessageListAdapter(announcements);
        adapter.setAdapter(listAdapter);
        adapter.notifyDataSetChanged();

        // The same empty check as in the refresh callback decides whether the placeholder is
        // shown.
        if(announcements.size() == 0){
            noMessagesText.setVisibility(View.VISIBLE);
        }
        else {
            noMessagesText.setVisibility(View.GONE);
        }

        registerNotificationReceiver();
    }

    @Override
    public void onBackClick(View view) {
        super.onBackPressed();
    }


    private void registerNotificationReceiver(){
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("notification");
        intentFilter.setPriority(1000);
        // A new receiver is built on each resume, and onPause removes the one stored in the field,
        // so only one is registered at a time.
        receiver = new ActivityReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Broadcast", "Received");
                // Sets two boolean extras on the received intent and then redraws the list.
                intent.putExtra("shouldCancel", true);
                intent.putExtra("shouldDelete", true);
                adapter.notifyDataSetChanged();
            }
        };
        instance.registerReceiver(receiver, intentFilter);
    }

    public void onBackClicked(View view){
        super.onBackPressed();
    }
}
