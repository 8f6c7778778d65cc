/*
 * Exercises the registration form against the test server, using fillForm to enter a complete
 * valid user and set the terms box. A successful run posts the user, signs in, stores the session
 * and the user in Realm, registers the device token, logs events and opens the contact screen. The
 * other tests cover an unticked box, blank fields, a refused promo code, a refused follow-up
 * sign-in, a server error with retry and a lost connection. Server-side records are read from the
 * lists the test server keeps for each resource.
 */
package com.solbevio.surefleet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.google.gson.JsonObject;
import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.model.User;

import io.realm.Realm;

import org.junit.Test;

public class RegisterTest extends AppTest {

    /**
     * Fills every field with the same valid data and sets the terms box as asked; the caller taps
     * register or changes fields first.
     */
    private RegisterActivity fillForm(boolean terms) {
        RegisterActivity screen = launch(RegisterActivity.class);
        type(screen, R.id.edit_first_name, "Grace");
        type(screen, R.id.edit_surname, "Hopper");
        type(screen, R.id.edit_vehicle_reg, "GH19 ABC");
        type(screen, R.id.edit_mobile_number, "07700900123");
        type(screen, R.id.edit_email_address, "grace@fleet.test");
        type(screen, R.id.edit_address, "2 Navy Yard");
        type(screen, R.id.edit_insurer, "Acme");
        type(screen, R.id.edit_password, "cobol1959");
        type(screen, R.id.edit_password_confirm, "cobol1959");
        ((CheckBox) screen.findViewById(R.id.tc_check)).setChecked(terms);
        return screen;
    }

    /** A ticked, filled form registers, stores the session, logs the events and opens ContactActivity. */
    @Test
    public void registerStoresUserAndOpensContact() {
        RegisterActivity screen = fillForm(true);
        tap(screen, R.id.btn_register);
        // All three conditions are awaited together, so every later check sees the finished flow,
        // including the device registration.
        waitFor(() -> screen.isFinishing() && sentEvent("TERMS_ACCEPTED")
                && server.received("devices").get(0).has("token"));

        JsonObject user = server.received("users").get(0);
        assertEquals("grace@fleet.test", user.get("email").getAsString());
        assertEquals("GH19 ABC", user.get("vehicle_registration").getAsString());
        assertTrue(user.get("terms_accepted").getAsBoolean());
        assertTrue(sentEvent("REGISTERED"));
        String id = user.get("id").getAsString();
        // The stored user id is the one the server assigned in the posted record.
        assertEquals(id, app.getStoredUserId());
        assertEquals("Hopper", Realm.getDefaultInstance().where(User.class).equalTo("id", id).findFirst().getSurname());
        assertEquals(1, server.received("devices").size());
        // Registration is followed by a sign-in request to the login path.
        assertTrue(server.received("requests").stream().anyMatch(r -> r.get("path").getAsString().equals("/api/login")));
        assertEquals(ContactActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
    }

    @Test
    public void untickedTermsPostNothing() {
        RegisterActivity screen = fillForm(false);
        tap(screen, R.id.btn_register);
        assertTrue(shownText(screen).contains("Please accept Terms and Conditions"));
        // The box is checked on the device, so no request at all reaches the server.
        assertTrue(server.received("requests").isEmpty());
    }

    /** Empty required fields come back as a 422 whose messages show under each field. */
    @Test
    public void emptyFieldsShowEachMessage() {
        RegisterActivity screen = launch(RegisterActivity.class);
        ((CheckBox) screen.findViewById(R.id.tc_check)).setChecked(true);
        tap(screen, R.id.btn_register);
        waitFor(() -> shownText(screen).contains("Please fill in the required fields"));
        String shown = shownText(screen);
        assertTrue(shown.contains("First name can't be blank"));
        assertTrue(shown.contains("Email can't be blank"));
        assertTrue(shown.contains("Password can't be blank"));
        // The registration error has its own view, checked by visibility instead of by text.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.vehicle_reg_error).getVisibility());
        assertTrue(server.received("users").isEmpty());
    }

    /** A refused field without its own message view (the promo code) still gets the validation notice. */
    @Test
    public void refusedPromoCodeShowsNotice() {
        RegisterActivity screen = fillForm(true);
        type(screen, R.id.edit_code, "SPRING");
        tap(screen, R.id.btn_register);
        waitFor(() -> shownText(screen).contains("Please fill in the required fields"));
        // A promo code the server refuses yields the notice, and no user is created.
        assertTrue(server.received("users").isEmpty());
    }

    /** The sign-in after registering is refused (the password was changed meanwhile): its message shows. */
    @Test
    public void refusedSignInShowsItsMessage() {
        RegisterActivity screen = fillForm(true);
        // Clicking directly and then changing the password makes the follow-up sign-in send a
        // password that no longer matches; the user is still created once, as the count below
        // shows.
        screen.findViewById(R.id.btn_register).performClick();
        type(screen, R.id.edit_password, "cobol1960");
        waitFor(() -> shownText(screen).contains("Invalid email or password"));
        assertEquals(1, server.received("users").size());
    }

    @Test
    public void serverErrorOffersRetry() {
        RegisterActivity screen = fillForm(true);
        server.failNext(500);
        tap(screen, R.id.btn_register);
        waitFor(() -> shownText(screen).contains("Server error, please try again"));
        assertTrue(server.received("users").isEmpty());
        // The snackbar's action retries the registration; the failure was armed for one request,
        // so this attempt succeeds and the screen finishes.
        tap(screen, android.support.design.R.id.snackbar_action);
        waitFor(() -> screen.isFinishing());
        assertEquals(1, server.received("users").size());
    }

    @Test
    public void noConnectionOffersRetry() throws Exception {
        RegisterActivity screen = fillForm(true);
        cutNetwork();
        tap(screen, R.id.btn_register);
        waitFor(() -> shownText(screen).contains("No internet connection"));
        // The button stays clickable after the failure, so the user can submit again.
        assertTrue(screen.findViewById(R.id.btn_register).isClickable());
    }
}
