/*
 * Sign-in screen tests run against the test server. submit fills and taps the form, and requested
 * searches the server's request log by method and path. The cases are: a successful login (stored
 * session, device registration, announcements fetch, then a next screen chosen by the
 * has_contact_chosen preference), a PATCH for a device seen before, and server, password and
 * connection errors with snackbar retries. The forgotten-password dialog is also covered, and its
 * retry must resend the reset rather than a login.
 */
package com.solbevio.surefleet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonObject;
import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.model.User;

import io.realm.Realm;

import device.FleetServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends AppTest {

    /**
     * Launches a new screen on every call, so a second submit in one test runs on a new activity
     * instance.
     */
    private SignInActivity submit(String email, String password) {
        SignInActivity screen = launch(SignInActivity.class);
        type(screen, R.id.edit_email, email);
        type(screen, R.id.edit_password, password);
        tap(screen, R.id.btn_sign_in);
        return screen;
    }

    /**
     * Both the method and the exact path string must match the same logged request.
     */
    private boolean requested(String method, String path) {
        return server.received("requests").stream().anyMatch(r -> r.get("method").getAsString().equals(method)
                && r.get("path").getAsString().equals(path));
    }

    /** Signing in stores the session, registers the push token, fetches announcements, opens ContactActivity. */
    @Test
    public void signInRegistersDeviceAndOpensContact() {
        String id = server.addUser("Ada", "Driver", "ada@fleet.test", "engine1843", "AB12CDE");
        SignInActivity screen = submit("ada@fleet.test", "engine1843");
        // The three signals come from separate asynchronous steps in no fixed order, so they are
        // awaited together in one condition.
        waitFor(() -> screen.isFinishing() && sentEvent("LOGGED_IN") && requested("GET", "/api/messages"));

        // The id that addUser returned must be the stored user id, which ties the server record to
        // the local session.
        assertEquals(id, app.getStoredUserId());
        assertEquals("ada@fleet.test", Realm.getDefaultInstance().where(User.class).equalTo("id", id).findFirst().getEmail());
        // Index 0 is taken as this sign-in's registration, which holds only while no earlier
        // device was registered in the test.
        JsonObject device = server.received("devices").get(0);
        assertEquals(id, device.get("user_id").getAsString());
        assertFalse(device.get("token").getAsString().isEmpty());
        assertTrue(requested("POST", "/api/user_devices"));
        assertEquals(ContactActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
    }

    @Test
    public void chosenContactOpensVideo() {
        server.addUser("Ada", "Driver", "ada@fleet.test", "engine1843", "AB12CDE");
        // The preference is written before the screen launches, so the routing after sign-in picks
        // VideoActivity instead of ContactActivity.
        app.preferences.edit().putBoolean("has_contact_chosen", true).apply();
        SignInActivity screen = submit("ada@fleet.test", "engine1843");
        waitFor(screen::isFinishing);
        assertEquals(VideoActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
    }

    /** A device id stored by an earlier sign-in is updated (PATCH), not registered again. */
    @Test
    public void knownDeviceIsPatched() {
        // The first sign-in stores a device id. The second submit must reuse it, and the PATCH
        // path expects that id to be 1.
        signIn("ada@fleet.test", "engine1843");
        waitFor(() -> sentEvent("LOGGED_IN"));
        SignInActivity screen = submit("ada@fleet.test", "engine1843");
        waitFor(() -> screen.isFinishing() && requested("PATCH", "/api/user_devices/1"));
        // A single device record in total shows the repeat sign-in did not POST a second
        // registration.
        assertEquals(1, server.received("devices").size());
    }

    @Test
    public void wrongPasswordShowsServerErrors() {
        server.addUser("Ada", "Driver", "ada@fleet.test", "engine1843", "AB12CDE");
        SignInActivity screen = submit("ada@fleet.test", "wrong-one");
        waitFor(() -> shownText(screen).contains("Invalid email or password"));
        assertFalse(screen.isFinishing());
        assertEquals("", app.preferences.getString("access_token", ""));
    }

    @Test
    public void serverErrorOffersRetry() {
        server.addUser("Ada", "Driver", "ada@fleet.test", "engine1843", "AB12CDE");
        // failNext makes only the next request fail with 500, so the retry tapped below succeeds
        // and the screen finishes.
        server.failNext(500);
        SignInActivity screen = submit("ada@fleet.test", "engine1843");
        waitFor(() -> shownText(screen).contains("Server error, please try again"));
        // The snackbar action from the design support library resubmits the same credentials.
        tap(screen, android.support.design.R.id.snackbar_action);
        waitFor(screen::isFinishing);
    }

    @Test
    public void noConnectionOffersRetry() throws Exception {
        // The network is cut before submitting. The test then checks that the sign-in button is
        // still clickable, so the user can try again.
        cutNetwork();
        SignInActivity screen = submit("ada@fleet.test", "engine1843");
        waitFor(() -> shownText(screen).contains("No internet connection"));
        assertTrue(screen.findViewById(R.id.btn_sign_in).isClickable());
    }

    /**
     * The email must be typed before the forgotten-password link is tapped. The latest dialog is
     * taken to be the one that link opened, and its positive button confirms it.
     */
    private SignInActivity recover(String email) {
        SignInActivity screen = launch(SignInActivity.class);
        type(screen, R.id.edit_email, email);
        tap(screen, R.id.text_forgotten_password);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return screen;
    }

    /** The forgotten-password dialog posts the form's email and shows the reset notice. */
    @Test
    public void forgottenPasswordSendsReset() {
        server.addUser("Ada", "Driver", "ada@fleet.test", "engine1843", "AB12CDE");
        SignInActivity screen = recover("ada@fleet.test");
        waitFor(() -> shownText(screen).contains("Check your email for a link to reset your password."));
        JsonObject reset = server.received("password_resets").get(0);
        assertEquals("ada@fleet.test", reset.get("email").getAsString());
        // accepted is true because the account was added to the server first.
        assertTrue(reset.get("accepted").getAsBoolean());
    }

    /** Retry after a failed reset (no connection, then a server error) sends the reset again, not a sign-in. */
    @Test
    public void resetRetrySendsTheResetAgain() throws Exception {
        server.addUser("Ada", "Driver", "ada@fleet.test", "engine1843", "AB12CDE");
        cutNetwork();
        SignInActivity screen = recover("ada@fleet.test");
        waitFor(() -> shownText(screen).contains("No internet connection"));
        // The server is started again after the cut. failNext then makes the first retry fail with
        // 500, so the second retry is the one that succeeds.
        FleetServer.start();
        server.failNext(500);
        tap(screen, android.support.design.R.id.snackbar_action);
        waitFor(() -> shownText(screen).contains("Server error, please try again"));
        tap(screen, android.support.design.R.id.snackbar_action);
        waitFor(() -> shownText(screen).contains("Check your email for a link to reset your password."));
        // Only the successful attempt is recorded as a reset.
        assertEquals(1, server.received("password_resets").size());
        // No login POST shows that the snackbar retry kept the reset action instead of falling
        // back to the sign-in submit.
        assertFalse(requested("POST", "/api/login"));
    }

    @Test
    public void unknownEmailShowsItsMessage() {
        // No user was added, so the server knows no account for this email.
        SignInActivity screen = recover("nobody@fleet.test");
        waitFor(() -> shownText(screen).contains("We couldn't find an account with that email address"));
    }
}
