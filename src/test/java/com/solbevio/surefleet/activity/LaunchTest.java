/*
 * Covers app start-up and the sign-in screen: the application's launch logging, the launcher
 * entry, a low-storage dialog and the no-network notice. It also covers how sign in and register
 * ask for storage, camera and audio permissions before going further. Robolectric records a
 * permission request as a started activity with the request-permissions action. So nextScreen
 * returns either that prompt or the screen opened after permissions are granted. Results are fed
 * back by calling onRequestPermissionsResult directly with the request code the screen used.
 */
package com.solbevio.surefleet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class LaunchTest extends AppTest {

    /**
     * The three permissions that sign in and register ask for together; granting all of them lets
     * those buttons go past the prompt.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * Action of the intent Android starts to show a runtime permission prompt.
     */
    private static final String PERMISSION_DIALOG = "android.content.pm.action.REQUEST_PERMISSIONS";

    /**
     * Clicks the first view in the window whose text matches the label; it throws if nothing
     * matches.
     */
    private static void press(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** A start with a stored user logs LAUNCHED_APP; the launcher intent opens LogInActivity. */
    @Test
    public void launchLogsEventAndOpensLogIn() {
        String id = signIn("ada@fleet.example", "password1");
        // Clearing the in-memory id and rerunning onCreate checks that start-up restores the id
        // from storage and logs the launch.
        app.setUserId(null);
        app.onCreate();
        assertEquals(id, app.getStoredUserId());
        waitFor(() -> server.received("events").stream()
                .anyMatch(e -> e.get("event_type_const").getAsString().equals("LAUNCHED_APP")));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LogInActivity.class.getName(), launch.getComponent().getClassName());
        LogInActivity screen = launch(LogInActivity.class, launch);
        assertTrue(screen.getWindow().getDecorView().isShown());
    }

    @Test
    public void lowStorageShowsMemoryDialogAndBlocksSignIn() {
        // Swaps the files directory for one that reports 42,000 bytes free, which is the figure
        // the screen's free-space check sees.
        ReflectionHelpers.setField(app, "appFilesDir", new File(app.getFilesDir().getPath()) {
            @Override
            public long getFreeSpace() {
                return 42_000;
            }
        });
        // Granting first keeps sign in from stopping at a permission prompt, so the null next
        // screen below is caused by the storage block alone.
        shadowOf(app).grantPermissions(PERMISSIONS);
        LogInActivity screen = launch(LogInActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message is expected with 42 in the first placeholder (the 42,000 bytes divided by a
        // thousand) and 150000 in the second.
        assertEquals(app.getString(R.string.memory_error_txt).replace("%1$d", "42").replace("%2$d", "150000"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        press(screen, "Sign in");
        assertNull(nextScreen(screen));
    }

    @Test
    public void noNetworkShowsNotice() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how Robolectric reports that there is no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        LogInActivity screen = launch(LogInActivity.class);
        waitFor(() -> true);
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.no_internet),
                View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match means the notice is shown once, not stacked.
        assertEquals(1, found.size());
    }

    @Test
    public void registerAsksForPermissionsFirst() {
        LogInActivity screen = launch(LogInActivity.class);
        press(screen, "Register");
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Register uses request code 2; sign in uses 1.
        assertEquals(2, asked.requestCode);
        assertEquals(3, asked.requestedPermissions.length);
        assertEquals(PERMISSION_DIALOG, nextScreen(screen).getAction());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Zero is PERMISSION_GRANTED; with all three granted, the register screen opens.
        screen.onRequestPermissionsResult(2, PERMISSIONS, new int[]{0, 0, 0});
        assertEquals(RegisterActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
    }

    @Test
    public void refusedPermissionsAreAskedAgain() {
        LogInActivity screen = launch(LogInActivity.class);
        press(screen, "Sign in");
        PermissionsRequest first = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, first.requestCode);
        assertEquals(PERMISSION_DIALOG, nextScreen(screen).getAction());
        // One denial among the three is enough to stop sign in, and no screen opens.
        screen.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        assertNull(nextScreen(screen));

        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog button posted to the main thread before checking for the second
        // request.
        shadowOf(Looper.getMainLooper()).idle();
        // A different request object with the same code shows the permissions were asked for
        // again, not the old request left over.
        assertNotSame(first, shadowOf(screen).getLastRequestedPermission());
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertFalse(dialog.isShowing());
    }
}
