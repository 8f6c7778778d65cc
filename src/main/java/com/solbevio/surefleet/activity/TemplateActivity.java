/*
 * Base activity that inflates the subclass's layout in onCreate and exposes the content view as a
 * root.
 */
package com.solbevio.surefleet.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base of the app's screens. Subclasses supply the layout through getLayoutId() and handle the
 * back image, which their layouts bind to onBackClick.
 */
public abstract class TemplateActivity extends AppCompatActivity {

    protected abstract int getLayoutId();

    public abstract void onBackClick(View view);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutId() is called during onCreate, so it must return a valid layout before the
        // subclass has set up its own state.
        setContentView(getLayoutId());
    }

    /** The activity's content frame, the anchor for snackbars. */
    protected View getRootView() {
        return findViewById(android.R.id.content);
    }
}
