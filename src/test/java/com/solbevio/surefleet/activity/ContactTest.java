/*
 * Checks the screen that offers to save a contact to the phone book. It reads the batched writes
 * Robolectric records for the contacts authority instead of using a real provider. Granting or
 * withholding WRITE_CONTACTS decides whether "yes" writes or only asks. "No" stores a choice flag
 * and moves on. A "Parent" extra naming the settings fragment makes the screen finish instead of
 * opening the next one.
 */
package com.solbevio.surefleet.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.solbevio.surefleet.AppTest;
import com.solbevio.surefleet.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ContactTest extends AppTest {

    /**
     * Returns every ContentProviderOperation applied to the contacts authority through the app's
     * resolver, in the order applied; the list is empty when nothing was written.
     */
    private List<ContentProviderOperation> phoneBookWrites() {
        return shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
    }

    /** "yes" writes one contact (name, every number, the icon photo), logs ADDED_TO_CONTACTS, moves on. */
    @Test
    public void yesAddsOneContactWithAllNumbers() {
        signIn("ada@fleet.test", "engine1843");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        ContactActivity screen = launch(ContactActivity.class);
        tap(screen, R.id.btn_yes);

        List<ContentProviderOperation> ops = phoneBookWrites();
        // The first operation must insert the raw contact that every later data row points back
        // to.
        assertEquals(RawContacts.CONTENT_URI, ops.get(0).getUri());
        // A made-up result for that insert whose URI ends in 7, so any back reference to operation
        // 0 resolves to raw contact id 7.
        ContentProviderResult[] rawContact = {new ContentProviderResult(Uri.withAppendedPath(RawContacts.CONTENT_URI, "7"))};
        List<String> numbers = new ArrayList<>();
        byte[] photo = null;
        String name = null;
        for (ContentProviderOperation op : ops.subList(1, ops.size())) {
            assertEquals(Data.CONTENT_URI, op.getUri());
            // Index 1 resolves back references as if this operation came right after the fake
            // insert; a row that did not refer back to operation 0 would not come out with id 7.
            ContentValues row = op.resolveValueBackReferences(rawContact, 1);
            assertEquals(7L, (long) row.getAsLong(Data.RAW_CONTACT_ID));
            String kind = row.getAsString(Data.MIMETYPE);
            // Each data row is sorted by its MIME type; phone rows are collected, and the photo
            // and display name keep the last value seen.
            if (kind.equals(Phone.CONTENT_ITEM_TYPE)) numbers.add(row.getAsString(Phone.NUMBER));
            if (kind.equals(Photo.CONTENT_ITEM_TYPE)) photo = row.getAsByteArray(Photo.PHOTO);
            if (kind.equals(StructuredName.CONTENT_ITEM_TYPE)) name = row.getAsString(StructuredName.DISPLAY_NAME);
        }
        assertEquals("Roadguard", name);
        // Seventeen phone rows plus the raw contact, the name and the photo give the 20 writes
        // that the settings test expects.
        assertEquals(17, numbers.size());
        assertTrue(numbers.contains("01632960001") && numbers.contains("01632960017"));
        assertTrue(photo.length > 0);
        waitFor(() -> sentEvent("ADDED_TO_CONTACTS"));
        assertEquals(VideoActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
    }

    @Test
    public void withoutPermissionYesOnlyAsks() {
        ContactActivity screen = launch(ContactActivity.class);
        tap(screen, R.id.btn_yes);
        // Without the permission nothing is written, and the activity keeps running while the
        // system prompt is pending.
        assertTrue(phoneBookWrites().isEmpty());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CONTACTS},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void noMovesOnToVideo() {
        ContactActivity screen = launch(ContactActivity.class);
        tap(screen, R.id.btn_no);
        assertTrue(phoneBookWrites().isEmpty());
        // Even a refusal records that a choice was made, under the has_contact_chosen preference.
        assertTrue(app.preferences.getBoolean("has_contact_chosen", false));
        assertEquals(VideoActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
    }

    @Test
    public void fromSettingsReturns() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        ContactActivity screen = launch(ContactActivity.class,
                new Intent(app, ContactActivity.class).putExtra("Parent", "SettingsFragment"));
        tap(screen, R.id.btn_yes);
        assertEquals(20, phoneBookWrites().size());
        assertTrue(screen.isFinishing());
        // No onward intent is started when the screen was opened from settings.
        assertNull(nextScreen(screen));
    }
}
