package com.solbevio.surefleet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.evidence.SettingsFragment;

/**
 * Settings Screen
 */
public class SettingsActivity extends TemplateActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    public void onBackClick(View v) {
        // Sends the on-screen back control through the same logic as the system back key.
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated screen gets its fragment and back stack back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new SettingsFragment(), "settings")
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // When the back stack holds 1 entry or less, back leaves for VideoActivity and finishes
        // instead of stepping back within settings.
        if(getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            Intent intent = new Intent(this, VideoActivity.class);
            startActivity(intent);
            finish();
        }else{
            getSupportFragmentManager().popBackStack();
        }
    }
}
