/*
 * Shows a tutorial screen and logs that it was viewed; any back action starts the activity class
 * named in the launching intent, then finishes.
 */
package com.solbevio.surefleet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.model.UserEvent;

/**
 * Shows how the dashcam is used, then returns to the screen passed under redirect_class.
 */
public class TutorialActivity extends TemplateActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tutorial;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserEvent.logEvent(null, UserEvent.EventType.VIEWED_TUTORIAL, this);
    }

    @Override
    public void onBackClick(View view) {
        // The extra must hold a Class object, because it is cast and used directly as the Intent
        // target.
        Class<?> redirectClass = (Class<?>) getIntent().getSerializableExtra("redirect_class");
        startActivity(new Intent(this, redirectClass));
        finish();
    }

    @Override
    public void onBackPressed() {
        onBackClick(null);
    }
}
