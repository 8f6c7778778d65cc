/*
 * Offers to add a single contact holding a fixed set of phone numbers to the device's address
 * book. The Yes button checks the WRITE_CONTACTS permission and, if it is granted, applies one
 * content-provider batch that inserts a raw contact plus its name, numbers and photo. No, Back and
 * a successful insert share one exit rule: when the "Parent" extra is "SettingsFragment" the
 * screen just goes back. Otherwise it opens VideoActivity, records a preference flag and finishes.
 */
package com.solbevio.surefleet.activity;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.solbevio.surefleet.App;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.model.UserEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ContactActivity extends TemplateActivity implements View.OnClickListener {
    /**
     * Taken from the "Parent" extra in onCreate; null when the extra is absent, which takes the
     * video path.
     */
    String parentScreen;
    /**
     * Seventeen entries, each inserted as its own work-type phone row on the same contact.
     */
    private String[] emergencyNumbers = {"01632960001", "01632960002", "01632960003", "01632960004", "01632960005",
            "01632960006", "01632960007", "01632960008", "01632960009", "01632960010",
            "01632960011", "01632960012", "01632960013", "01632960014", "01632960015",
            "01632960016", "01632960017"};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_contact;
    }

    @Override
    public void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Because it runs on every exit that is not back to settings, the "has_contact_chosen" flag is
     * set whether the user chose Yes or No.
     */
    private void goToVideo() {
        Intent intent = new Intent(this, VideoActivity.class);

        startActivity(intent);

        App.getInstance().preferences.edit().putBoolean("has_contact_chosen", true).apply();
    }

    @Override
    public void onBackPressed() {

        // The null check comes first so that a missing "Parent" extra falls through to the video
        // path instead of throwing.
        if (parentScreen != null && parentScreen.equals("SettingsFragment")) {
            super.onBackPressed();
        } else {
            goToVideo();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_no:
                if (parentScreen != null && parentScreen.equals("SettingsFragment")) {
                    super.onBackPressed();
                } else {
                    goToVideo();
                    finish();
                }

                //SKIP
                break;
            case R.id.btn_yes:
                //add contact
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                        Toast.makeText(this, "Write contacts permission needed for this app to add emergency contact numbers to your phone book. Please allow in App Settings.", Toast.LENGTH_LONG).show();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS}, 10);
                    }
                } else {
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                    // Always 0, the index of the raw-contact insert. Later rows use
                    // withValueBackReference to take the new raw contact's id from that result,
                    // because the id exists only once the batch runs.
                    int backReferenceIndex = operations.size();

                    operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                            .withValue(RawContacts.ACCOUNT_TYPE, "accountType")
                            .withValue(RawContacts.ACCOUNT_NAME, "authAccount")
                            .build());
                    operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(StructuredName.RAW_CONTACT_ID, backReferenceIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(StructuredName.DISPLAY_NAME, "Roadguard")
                            .build());

                    // With 17 numbers the batch holds 20 operations: index 0 is the raw contact, 1
                    // the name, 2 to 18 the numbers, and 19 the photo.
                    for (String s : emergencyNumbers) {
                        operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                                .withValueBackReference(StructuredName.RAW_CONTACT_ID, backReferenceIndex)
                                .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(CommonDataKinds.Phone.NUMBER, s)
                                .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_WORK)
                                .build());
                    }

                    // Decodes the app icon resource and stores it as JPEG bytes in the contact's
                    // photo row.
                    operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(StructuredName.RAW_CONTACT_ID, backReferenceIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Photo.PHOTO, compressBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon)))
                            .build());

                    // On failure the screen stays open with a toast, and no event follows.
                    try {
                        getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                        if (parentScreen != null && parentScreen.equals("SettingsFragment")) {
                            super.onBackPressed();
                        } else {
                            goToVideo();
                            finish();
                        }
                        Toast.makeText(this, "Contact added", Toast.LENGTH_LONG).show();
                        UserEvent.logEvent(null, UserEvent.EventType.ADDED_TO_CONTACTS, this);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Contact could not be added", Toast.LENGTH_LONG).show();
                    }
                }

                break;
        }
    }

    /**
     * Quality 80 of 100. bmp must not be null. A ByteArrayOutputStream needs no closing.
     */
    public byte[] compressBitmap(Bitmap bmp) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);

        return bos.toByteArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks when the screen opens, so that a later Yes tap usually finds the permission
        // granted. Uses the same request code 10 as the Yes path.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                Toast.makeText(this, "Write contacts permission needed for this app to add emergency contact numbers to your phone book. Please allow in App Settings.", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS}, 10);
            }
        }

        parentScreen = getIntent().getStringExtra("Parent");
        findViewById(R.id.btn_no).setOnClickListener(this);
        findViewById(R.id.btn_yes).setOnClickListener(this);
    }
}
