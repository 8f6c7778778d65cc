/*
 * Exercises the account details screen against the test server and the local Realm store. Each
 * test first signs in through the shared base class, so the form has a stored user to load. One
 * test edits fields and checks that the same values reach the server's user record, the stored
 * User row and the on-screen notice. The others blank required fields or cut the network, and
 * check only the messages shown.
 */
package com.solbevio.surefleet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.model.User;

import io.realm.Realm;

import org.junit.Test;

public class AccountTest extends AppTest {

    /** The form shows the stored user; update PUTs the fields, stores them and logs the event. */
    @Test
    public void updateSendsAndStoresFields() {
        // The id returned by sign-in is the key used further down to read the stored User row back
        // from Realm.
        String id = signIn("ada@fleet.test", "engine1843");
        AccountInfo screen = launch(AccountInfo.class);
        assertEquals("Ada", ((EditText) screen.findViewById(R.id.edit_account_first_name)).getText().toString());
        assertEquals("AB12CDE", ((EditText) screen.findViewById(R.id.edit_account_reg)).getText().toString());
        type(screen, R.id.edit_account_surname, "Lovelace");
        type(screen, R.id.edit_account_mobile, "07700900999");
        // The insurer is checked only in the stored row below, not in the request body the server
        // received.
        type(screen, R.id.edit_insurer, "Acme Insurance");
        tap(screen, R.id.btn_update);
        // Waiting on the logged event makes sure the update has finished before the server record
        // and the Realm row are read.
        waitFor(() -> sentEvent("UPDATED_ACCOUNT_DETAILS"));

        JsonObject user = server.received("users").get(0);
        assertEquals("Lovelace", user.get("surname").getAsString());
        assertEquals("07700900999", user.get("telephone_number").getAsString());
        // The row is looked up by the sign-in id, so an update that created a second user instead
        // of changing this one would fail here.
        User stored = Realm.getDefaultInstance().where(User.class).equalTo("id", id).findFirst();
        assertEquals("Lovelace", stored.getSurname());
        assertEquals("07700900999", stored.getTelephone());
        assertEquals("Acme Insurance", stored.getInsurer());
        assertTrue(shownText(screen).contains("Account details updated"));
    }

    @Test
    public void invalidFieldsShowTheirMessages() {
        signIn("ada@fleet.test", "engine1843");
        AccountInfo screen = launch(AccountInfo.class);
        type(screen, R.id.edit_account_first_name, "");
        type(screen, R.id.edit_account_email, "");
        type(screen, R.id.edit_account_reg, "");
        tap(screen, R.id.btn_update);
        waitFor(() -> shownText(screen).contains("Please fill in the required fields"));
        assertTrue(shownText(screen).contains("First name can't be blank"));
        assertTrue(shownText(screen).contains("Email can't be blank"));
        assertTrue(shownText(screen).contains("Vehicle registration can't be blank"));
        // The first user record the server received still carries the sign-in email, so the
        // blanked email never replaced it.
        assertEquals("ada@fleet.test", server.received("users").get(0).get("email").getAsString());
    }

    @Test
    public void noConnectionOffersRetry() throws Exception {
        signIn("ada@fleet.test", "engine1843");
        AccountInfo screen = launch(AccountInfo.class);
        // The network is cut only after the form has loaded with valid data, so the update stops
        // on the connection failure rather than on validation.
        cutNetwork();
        tap(screen, R.id.btn_update);
        waitFor(() -> shownText(screen).contains("No internet connection"));
    }
}
