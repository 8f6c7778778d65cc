/*
 * Lets the user pick a crash sensitivity level from 0 to 5, stored as an int in shared preferences
 * under the key given by the gForce_Speed_Setting string. On open, the radio button at the stored
 * level is checked. Each change is saved at once, and the warning text is shown for any level
 * above 0 and hidden for 0.
 */
package com.solbevio.surefleet.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solbevio.surefleet.App;
import com.solbevio.surefleet.R;

public class CrashSensitivityActivity extends TemplateActivity {
    /**
     * Used both as the stored value and as a child index into the radio group, so the group's
     * children must be in level order 0 to 5.
     */
    int sensitivityLevel;
    private TextView warningView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_crash_sensitivity;
    }

    @Override
    public void onBackClick(View view){
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 0 when the key has never been written.
        sensitivityLevel = App.getInstance().preferences.getInt(getString(R.string.gForce_Speed_Setting), 0);
        warningView = findViewById(R.id.sensitivity_warning_text_view);

        RadioGroup rg = findViewById(R.id.sensitivity_radio_group);
        ((RadioButton) rg.getChildAt(sensitivityLevel)).setChecked(true);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                SharedPreferences.Editor editor;

                // apply() writes asynchronously. The value is readable from the same preferences
                // object straight away.
                switch(checkedId) {
                    case R.id.radio_button_default:
                        App.getInstance().preferences.edit().putInt(getString(R.string.gForce_Speed_Setting), 0).apply();
                        warningView.setVisibility(View.GONE);
                        break;
                    case R.id.radio_button_1:
                        editor = App.getInstance().preferences.edit();

                        editor.putInt(getString(R.string.gForce_Speed_Setting), 1).apply();
                        warningView.setVisibility(View.VISIBLE);
                        break;
                    case R.id.radio_button_2:
                        editor = App.getInstance().preferences.edit();

                        editor.putInt(getString(R.string.gForce_Speed_Setting), 2).apply();
                        warningView.setVisibility(View.VISIBLE);
                        break;
                    case R.id.radio_button_3:
                        editor = App.getInstance().preferences.edit();

                        editor.putInt(getString(R.string.gForce_Speed_Setting), 3).apply();
                        warningView.setVisibility(View.VISIBLE);
                        break;
                    case R.id.radio_button_4:
                        editor = App.getInstance().preferences.edit();

                        editor.putInt(getString(R.string.gForce_Speed_Setting), 4).apply();
                        warningView.setVisibility(View.VISIBLE);
                        break;
                    case R.id.radio_button_5:
                        editor = App.getInstance().preferences.edit();

                        editor.putInt(getString(R.string.gForce_Speed_Setting), 5).apply();
                        warningView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        findViewById(R.id.backImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashSensitivityActivity.super.onBackPressed();
            }
        });
    }
}
