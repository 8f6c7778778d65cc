/*
 * Shows the settings menu, where each row opens another screen, a browser page or the login
 * screen. It also keeps a badge with the number of Note records stored in the default Realm. The
 * badge is refreshed once in onResume() and again each time a local broadcast with the action
 * "notification" arrives. The receiver exists only between onResume() and onPause(), and the views
 * must be looked up in onCreateView() before either refresh path touches the badge.
 */
package com.solbevio.surefleet.evidence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solbevio.surefleet.BroadcastRecievers.ActivityReceiver;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.activity.AccountInfo;
import com.solbevio.surefleet.activity.ContactActivity;
import com.solbevio.surefleet.activity.CrashSensitivityActivity;
import com.solbevio.surefleet.activity.LogInActivity;
import com.solbevio.surefleet.activity.MessagesActivity.MessagesActivity;
import com.solbevio.surefleet.activity.PasswordActivity;
import com.solbevio.surefleet.activity.TermsAndConditionsActivity;
import com.solbevio.surefleet.model.Note;
import com.solbevio.surefleet.model.UserEvent;

import io.realm.Realm;

public class SettingsFragment extends BaseFormFragment implements View.OnClickListener {

    TextView crashSensitivityText;
    TextView accountText;
    TextView messagesText;
    TextView passwordText;
    TextView addContactText;
    TextView termsText;
    TextView privacyPolicyText;
    TextView logoutText;

    TextView notificationCountText;

    /**
     * Holds the receiver from the latest onResume(); onPause() unregisters whatever this field
     * refers to at that moment.
     */
    BroadcastReceiver notificationReceiver;

    /**
     * A new receiver replaces the field on every call, so each registration here must be matched
     * by the unregister in onPause() before the next one.
     */
    private void registerReceiver(){
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());

        // The filter matches only the action string "notification", and the receiver is registered
        // with LocalBroadcastManager, so it hears only broadcasts sent through that in-process
        // manager.
        IntentFilter intentFilter = new IntentFilter("notification");
        intentFilter.setPriority(1000);

        notificationReceiver = new ActivityReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("SettingsFragment", "Broadcast Received");
                // The extra is put on the received intent object itself; this receiver reads
                // nothing from it afterwards.
                intent.putExtra("shouldCancel", true);
                updateNotificationBadge();
            }
        };

        broadcastManager.registerReceiver(notificationReceiver, intentFilter);

    }

    /**
     * Counts every Note in the default Realm. For example, 3 notes show the text "3", and 0 notes
     * set GONE so the badge takes no space. The Realm instance is closed before returning, so no
     * query results outlive this call.
     */
    private void updateNotificationBadge(){
        Realm realm = Realm.getDefaultInstance();
        int count = realm.where(Note.class).findAll().size();
        if (count > 0){
            notificationCountText.setVisibility(View.VISIBLE);
            notificationCountText.setText(String.valueOf(count));
        } else {
            notificationCountText.setVisibility(View.GONE);
        }
        realm.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every row below is looked up in the view returned by the base class, so the ids must
        // exist in that view or the setOnClickListener calls throw.
        View superView = super.onCreateView(inflater, container, savedInstanceState);



        /*
        Assign Views
         */
        crashSensitivityText = superView.findViewById(R.id.crash_sensitivity);
        accountText = superView.findViewById(R.id.account);
        // updateNotificationBadge uses this view without a null check, so it has to be assigned
        // before onResume() or a broadcast triggers an update.
        notificationCountText = superView.findViewById(R.id.notification_text_view);
        messagesText = superView.findViewById(R.id.messages);
        passwordText = superView.findViewById(R.id.password);
        addContactText = superView.findViewById(R.id.add_contact);
        termsText = superView.findViewById(R.id.terms_and_conditions);
        privacyPolicyText = superView.findViewById(R.id.privacy_policy);
        logoutText = superView.findViewById(R.id.logout);


        /*
        Set Listeners
         */
        crashSensitivityText.setOnClickListener(this);
        accountText.setOnClickListener(this);
        messagesText.setOnClickListener(this);
        passwordText.setOnClickListener(this);
        addContactText.setOnClickListener(this);
        termsText.setOnClickListener(this);
        privacyPolicyText.setOnClickListener(this);
        logoutText.setOnClickListener(this);


        return superView;



    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first for every click, including the rows handled below.
        super.onClick(v);
        // Stays null only on the fallback branch, which returns early.
        Intent intent = null;

        int id = v.getId();
        if(id == R.id.crash_sensitivity) {

            intent = new Intent(getContext(), CrashSensitivityActivity.class);

        } else if(id == R.id.account) {

            intent = new Intent(getContext(), AccountInfo.class);

        }
        else if(id == R.id.messages) {

            intent = new Intent(getContext(), MessagesActivity.class);

        }else if(id == R.id.password) {

            intent = new Intent(getContext(), PasswordActivity.class);

        } else if(id == R.id.add_contact) {

            // The launch carries "Parent" = "SettingsFragment"; the terms screen below gets the
            // same value under the key "previousScreen".
            intent = new Intent(getContext(), ContactActivity.class).putExtra("Parent","SettingsFragment");

        } else if(id == R.id.terms_and_conditions) {

            intent = new Intent(getContext(), TermsAndConditionsActivity.class).putExtra("previousScreen", "SettingsFragment");

        } else if(id == R.id.privacy_policy) {

            // The opening is logged with a null first argument before the browser intent is built.
            UserEvent.logEvent(null, UserEvent.EventType.OPENED_PRIVACY_POLICY, getContext());

            // ACTION_VIEW on the URL from the string resources lets the system choose an app that
            // can show it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else if(id == R.id.logout) {

            // The logout event is logged before the login screen is started.
            UserEvent.logEvent(null, UserEvent.EventType.LOGGED_OUT, getContext());


            intent = new Intent(getActivity(), LogInActivity.class);
            // setFlags replaces any earlier flags. NEW_TASK together with CLEAR_TASK clears the
            // current task, so the login screen becomes its only activity and Back cannot return
            // here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);




        } else {
            // Unhandled ids leave intent null, so the method returns before startActivity(intent).
            return;
        }
        startActivity(intent);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The badge is filled before the receiver is registered, so a count shows even if no
        // broadcast ever arrives.
        updateNotificationBadge();
        registerReceiver();
    }

    @Override
    public void onPause() {
        // The receiver is removed before the super call, the reverse order of onResume(), which registers
        // after it.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(notificationReceiver);
        super.onPause();
    }
}
