/*
 * Checks that the chosen crash-sensitivity level is stored in preferences under the
 * gForce_Speed_Setting key. It also checks that the dashcam screen reads the level back, reusing
 * the video screen helpers to drive a recording with simulated motion.
 */
package com.solbevio.surefleet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;

import com.solbevio.surefleet.R;

import org.junit.Test;

public class CrashSensitivityTest extends VideoScreenTest {

    /** The chosen level is stored, warned about, and shown when the screen opens again. */
    @Test
    public void chosenLevelIsStored() {
        CrashSensitivityActivity settings = launch(CrashSensitivityActivity.class);
        tap(settings, R.id.radio_button_3);
        // The default of -1 means a missing value fails the check instead of matching some level.
        assertEquals(3, app.preferences.getInt(app.getString(R.string.gForce_Speed_Setting), -1));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.sensitivity_warning_text_view).getVisibility());
        // Launching again builds a fresh activity, so the checked button can only come from stored
        // preferences.
        settings = launch(CrashSensitivityActivity.class);
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_button_3)).isChecked());
    }

    /** Each level raises the dashcam's thresholds by 0.2 g: at level 5 the Y axis needs 3 g. */
    @Test
    public void levelRaisesCrashThresholds() throws Exception {
        tap(launch(CrashSensitivityActivity.class), R.id.radio_button_5);
        driver(true);
        open();
        fix(10f);
        tap(screen, R.id.btn_record);
        // A 2.9 g shake sits just below the 3 g level-5 threshold, so no processing dialog
        // appears; 3.1 g crosses it and opens the dialog.
        shake(2.9f);
        assertNull(dialog("processing_dialog"));
        shake(3.1f);
        assertNotNull(dialog("processing_dialog"));
    }
}
