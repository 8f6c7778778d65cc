package com.solbevio.surefleet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solbevio.surefleet.AppTest;

import org.junit.Test;

public class LaunchTest extends AppTest {

    /** J1: the launcher intent opens LogInActivity. */
    @Test
    public void launcherOpensLogIn() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LogInActivity.class.getName(), launch.getComponent().getClassName());
        LogInActivity screen = launch(LogInActivity.class, launch);
        assertTrue(screen.getWindow().getDecorView().isShown());
    }
}
