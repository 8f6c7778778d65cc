/*
 * Form for adding or editing one other driver of an accident, stored as a Realm Contact. In edit
 * mode onCreateView looks up the Contact whose firstName equals the driver UUID and fills the four
 * fields from it; otherwise the form starts empty. Saving in onClick checks the registration and
 * name and writes the fields into the Contact. For a new driver it also appends the Contact to the
 * contact list of the Inspection whose title is the accident UUID, then pops the back stack.
 */
package com.solbevio.surefleet.evidence;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.model.Contact;
import com.solbevio.surefleet.model.Inspection;
import com.solbevio.surefleet.utils.SnackbarUtils;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.UUID;

public class DriverFormFragment extends BaseFormFragment implements View.OnClickListener {
    private EditText regField;
    private EditText nameField;
    private EditText insuranceField;
    private EditText policyNumberField;
    public String accidentUUID;
    public String driverUUID;

    private Button addButton;

    private Contact driver;

    private Realm realm;

    /**
     * Stays -1 unless the form was opened to edit a driver.
     */
    private int position = -1;

    /**
     * driverUUID is stored as DRIVER_UUID; pass null to create a new driver. position is read only
     * when editing.
     */
    public static DriverFormFragment newInstance(String accidentUUID, String driverUUID, int position) {
        DriverFormFragment f = new DriverFormFragment();

        Bundle args = new Bundle();
        args.putString("ACCIDENT_UUID", accidentUUID);
        args.putString("DRIVER_UUID", driverUUID);
        args.putInt("position", position);
        f.setArguments(args);

        return f;
    }

    /**
     * Hides the soft keyboard for whichever view has focus and then pauses 200 ms; nothing happens
     * when the fragment is detached or no view is focused.
     */
    private void hideKeyboard() {
        if( getActivity() != null ) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        driverUUID = getArguments().getString("DRIVER_UUID");
        accidentUUID = getArguments().getString("ACCIDENT_UUID");

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Returning true consumes every touch on the scroll view before the view itself can handle
        // it.
        rootView.findViewById(R.id.scroll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        regField =      rootView.findViewById(R.id.driver_edit_reg);
        nameField =     rootView.findViewById(R.id.driver_edit_name);
        insuranceField= rootView.findViewById(R.id.driver_edit_insurance);
        policyNumberField = rootView.findViewById(R.id.driver_edit_policy_number);
        addButton =     rootView.findViewById(R.id.btn_add);

        addButton.setOnClickListener(this);

        if( driverUUID != null ) { // we're editing
            // This realm stays open until a save in onClick or onDestroyView closes it.
            realm = Realm.getDefaultInstance();
            driver = realm.where(Contact.class)
                    .equalTo("firstName", driverUUID)
                    .findFirst();

            // The Contact fields hold the form values this way: postcode is the registration,
            // address the name, phone the insurer and country the policy number; the save in
            // onClick writes them back the same way.
            regField.setText(driver.getPostcode());
            nameField.setText(driver.getAddress());
            insuranceField.setText(driver.getPhone());
            policyNumberField.setText(driver.getCountry());

            position = getArguments().getInt("position");

            addButton.setText(R.string.other_drivers_layout_edit);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (realm != null && !realm.isClosed()) realm.close();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_other_drivers;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.backImage) {
            hideKeyboard();
        } else if( viewId == R.id.btn_add) {
            hideKeyboard();
            // Registration and name are required; insurer and policy number may be empty. On
            // failure the form stays open and the base click handler is skipped.
            if( regField.getText().toString().isEmpty() || nameField.getText().toString().isEmpty()) {
                SnackbarUtils.showNotice(contentView, "Please make sure you fill in a registration number and s driver name");
                return;
            } else {
                // A new driver starts as a plain Contact that enters Realm only through
                // copyToRealmOrUpdate below; an edited one is the object already loaded in
                // onCreateView.
                if (driver == null) {
                    driver = new Contact();
                }

                // When editing, the realm is still open; a new driver opens it here.
                if (realm == null) {
                    realm = Realm.getDefaultInstance();
                }

                Inspection inspection = realm.where(Inspection.class)
                        .equalTo("title", accidentUUID).findFirst();

                Boolean isNewDriver = false;

                realm.beginTransaction();
                String newDriverUUID = "";
                // A null firstName marks a Contact not yet saved; it gets a random UUID as
                // firstName, the key used later to find it again.
                if (driver.getFirstName() == null) { // New Object
                    newDriverUUID = UUID.randomUUID().toString();
                    driver.setFirstName(newDriverUUID);
                    isNewDriver = true;
                }
                // lastName holds the accident UUID, tying the driver to this accident.
                driver.setLastName(accidentUUID);
                driver.setPostcode(regField.getText().toString());
                driver.setAddress(nameField.getText().toString());
                driver.setPhone(insuranceField.getText().toString());
                driver.setCountry(policyNumberField.getText().toString());

                realm.copyToRealmOrUpdate(driver);
                realm.commitTransaction();

                if( isNewDriver ) {
                    // Runs in a second transaction after the Contact is committed; the copy found
                    // by its new UUID is the stored one, so that is what gets appended to the
                    // Inspection's contacts. Edited drivers skip this step.
                    realm.beginTransaction();
                    Contact savedDriver = realm.where(Contact.class)
                            .equalTo("firstName", newDriverUUID).findFirst();
                    RealmList<Contact> driverList = inspection.getContacts();
                    driverList.add(savedDriver);
                    inspection.putContacts(driverList);
                    realm.commitTransaction();
                }
                // Because the realm is closed here, the isClosed check in onDestroyView skips a
                // second close.
                realm.close();

                View v = getActivity().getCurrentFocus();
                if (v != null) {
                    ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                getFragmentManager().popBackStack();
            }
        }
        // For the back image the base pops the back stack; for the add button it does nothing.
        super.onClick(view);
    }
}
