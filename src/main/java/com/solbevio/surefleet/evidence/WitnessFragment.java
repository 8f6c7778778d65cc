/*
 * Adds or edits one witness of an accident, stored as a UserProfile in the default Realm. With no
 * witness id in the arguments, the form starts empty, and a submit creates a profile with a random
 * UUID in its firstName field and links it to the accident's Inspection. With an id, onCreateView
 * loads that profile into the fields and a submit updates it. After saving, the fragment pops the
 * back stack. The Realm field is shared by onCreateView, onClick and onDestroyView, which closes
 * it only if it is still open.
 */
package com.solbevio.surefleet.evidence;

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
import com.solbevio.surefleet.model.Inspection;
import com.solbevio.surefleet.model.UserProfile;
import com.solbevio.surefleet.utils.SnackbarUtils;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.UUID;

public class WitnessFragment extends BaseFormFragment implements View.OnClickListener {

    public String witnessUuid;
    public String accidentUuid;
    private Button submitButton;

    private EditText firstNameField;
    private EditText surnameField;
    private EditText addressField;
    private EditText contactField;
    private EditText postcodeField;

    /**
     * A managed object when loaded for editing in onCreateView, or a new unmanaged object created
     * in onClick.
     */
    private UserProfile witness;

    private Realm realm;

    /**
     * Stays -1 for a new witness and is read from the arguments only when editing.
     */
    private int position = -1;

    /**
     * witnessUuid may be null to open an empty form for a new witness.
     */
    public static WitnessFragment newInstance(String accidentUuid, String witnessUuid, int position) {
        WitnessFragment fragment = new WitnessFragment();

        Bundle args = new Bundle();
        args.putString("ACCIDENT_UUID", accidentUuid);
        args.putString("WITNESS_UUID", witnessUuid);
        args.putInt("position", position);

        fragment.setArguments(args);

        return fragment;
    }


    private void hideKeyboard() {
        if(getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ids are read before the base class builds the view.
        witnessUuid = getArguments().getString("WITNESS_UUID");
        accidentUuid = getArguments().getString("ACCIDENT_UUID");


        View superView = super.onCreateView(inflater, container, savedInstanceState);

        superView.findViewById(R.id.scroll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        /*
        Assign Views
         */
        firstNameField = superView.findViewById(R.id.witness_edit_first);
        surnameField = superView.findViewById(R.id.witness_edit_surname);
        addressField = superView.findViewById(R.id.witness_edit_address);
        contactField = superView.findViewById(R.id.witness_edit_contact);
        postcodeField = superView.findViewById(R.id.witness_edit_pc);
        submitButton = superView.findViewById(R.id.btn_add);

        /*
        Set data, listener e.c.t
         */
        submitButton.setOnClickListener(this);

        // When editing, the Realm opened here stays open and is reused and closed in onClick (or
        // in onDestroyView when the form is left unsaved), because the witness comes from it.
        if(witnessUuid != null) {
            realm = Realm.getDefaultInstance();
            // A profile is found by a firstName equal to the witness id. The form fields map to
            // other profile fields: first name to email, surname to phone, address to city,
            // contact to addressLine.
            witness = realm.where(UserProfile.class).equalTo("firstName", witnessUuid).findFirst();
            firstNameField.setText(witness.getEmail());
            surnameField.setText(witness.getPhone());
            addressField.setText(witness.getCity());
            contactField.setText(witness.getAddressLine());
            postcodeField.setText(witness.getPostcode());
            position = getArguments().getInt("position");
            submitButton.setText(R.string.witness_layout_edit);
        }

        return superView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the Realm only if onClick has not already closed it, so a saved form is not
        // closed twice.
        if (realm != null && !realm.isClosed()) realm.close();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_witness;
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_add) {


            hideKeyboard();

            // First name, surname and contact are required; address and postcode may be left
            // empty.
            if (firstNameField.getText().toString().isEmpty() || surnameField.getText().toString().isEmpty() || contactField.getText().toString().isEmpty()) {
                SnackbarUtils.showNotice(contentView, "Please make sure you fill in a first name, a surname and a contact number");
                return;
            }

            // For a new witness, both the object and the Realm are created here; when editing, the
            // ones from onCreateView are reused.
            if(witness == null) witness = new UserProfile();
            if(realm == null) realm = Realm.getDefaultInstance();

            Inspection inspection = realm.where(Inspection.class).equalTo("title", accidentUuid).findFirst();

            String witnessUUID = "";
            Boolean isNew = false;
            realm.beginTransaction();
            // A null firstName marks a profile that was never saved. It gets a fresh UUID as its
            // id, and isNew causes it to be linked to the inspection below; editing keeps the
            // existing id.
            if(witness.getFirstName() == null) {
                witnessUUID = UUID.randomUUID().toString();
                witness.setFirstName(witnessUUID);
                isNew = true;
            }

            // lastName holds the accident id, set on both new and edited profiles.
            witness.setLastName(accidentUuid);

            witness.setEmail(firstNameField.getText().toString());
            witness.setPhone(surnameField.getText().toString());
            witness.setCity(addressField.getText().toString());
            witness.setAddressLine(contactField.getText().toString());
            witness.setPostcode(postcodeField.getText().toString());

            realm.copyToRealmOrUpdate(witness);
            realm.commitTransaction();

            // Linking needs the stored copy, so a second transaction queries the profile again by
            // the new id. It appends that profile to the list read with getPhotos and stores the
            // list back with putPhotos.
            if (isNew){
                realm.beginTransaction();
                UserProfile savedWitness = realm.where(UserProfile.class).equalTo("firstName", witnessUUID).findFirst();

                RealmList<UserProfile> witnesses = inspection.getPhotos();
                witnesses.add(savedWitness);

                inspection.putPhotos(witnesses);
                realm.commitTransaction();
            }


            // Closing here makes the later onDestroyView skip its close.
            realm.close();

            // Hides the keyboard again, this time without the 200 ms wait of hideKeyboard().
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }

            // Popping the back stack removes this form and returns to the screen that added it.
            getFragmentManager().popBackStack();
        } else {
            if (id == R.id.backImage) {
                hideKeyboard();
            }

            super.onClick(view);
        }
    }
}
