/*
 * Records the user's answer to the terms. onCreate logs the opening, and the accept and decline
 * handlers log their choice and finish. Accepting also writes the flag on the first User in the
 * default Realm.
 */
package com.solbevio.surefleet.activity;

import android.os.Bundle;
import android.view.View;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.model.User;
import com.solbevio.surefleet.model.UserEvent;

import io.realm.Realm;

/**
 * Shows the terms and conditions. Accepting stores the acceptance on the stored user; either
 * answer is logged and returns to the screen that opened this one.
 */
public class TermsAndConditionsActivity extends TemplateActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_terms_and_conditions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserEvent.logEvent(null, UserEvent.EventType.OPENED_TERMS_AND_CONDITIONS, this);
    }

    @Override
    public void onBackClick(View view) {
        super.onBackPressed();
    }

    public void onAcceptClick(View view) {
        // A Realm instance is opened for each click and closed below whether or not a user exists.
        Realm realm = Realm.getDefaultInstance();
        User user = realm.where(User.class).findFirst();
        // With no stored user nothing is written, but the acceptance is still logged.
        if (user != null) {
            realm.beginTransaction();
            user.setTermsAccepted(true);
            realm.commitTransaction();
        }
        realm.close();
        UserEvent.logEvent(null, UserEvent.EventType.TERMS_ACCEPTED, this);
        finish();
    }

    public void onDeclineClick(View view) {
        UserEvent.logEvent(null, UserEvent.EventType.TERMS_DECLINED, this);
        finish();
    }
}
