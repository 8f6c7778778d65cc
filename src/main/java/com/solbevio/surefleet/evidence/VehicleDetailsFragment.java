/*
 * Collects the vehicle registration for an accident report inside ReportAccidentActivity. The
 * accident id arrives in the arguments, and onCreateView reads it and wires the submit button. On
 * submit, onClick rejects an empty registration, copies it to the activity, writes it into the
 * matching Inspection and then stacks DriversListFragment over this form. The activity is held
 * only weakly, and submit does nothing once it is gone.
 */
package com.solbevio.surefleet.evidence;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.activity.ReportAccidentActivity;
import com.solbevio.surefleet.model.Inspection;
import com.solbevio.surefleet.utils.SnackbarUtils;

import io.realm.Realm;

import java.lang.ref.WeakReference;

public class VehicleDetailsFragment extends BaseFormFragment implements View.OnClickListener {

    private EditText registrationField;
    private EditText typeField;
    private EditText makeField;
    public String accidentUuid;

    /**
     * Set in onCreateView, where the cast requires the host to be a ReportAccidentActivity or a
     * ClassCastException is thrown.
     */
    private WeakReference<ReportAccidentActivity> activityRef;

    public static VehicleDetailsFragment newInstance(String accidentUuid) {
        VehicleDetailsFragment fragment = new VehicleDetailsFragment();

        Bundle args = new Bundle();
        args.putString("ACCIDENT_UUID", accidentUuid);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Adds rather than replaces, so this form stays underneath in the container, and the
     * back-stack entry lets Back remove the added fragment.
     */
    private void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment, "other_drivers_details")
                .addToBackStack(null)
                .commit();
    }

    private void hideKeyboard() {
        if (activityRef.get() != null) {
            View view = activityRef.get().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activityRef.get().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                try {
                    // Blocks the calling thread for 200 ms after the keyboard is asked to hide;
                    // from onClick that is the UI thread.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View superView = super.onCreateView(inflater, container, savedInstanceState);
        activityRef = new WeakReference<>((ReportAccidentActivity) getActivity());


        // Returning true consumes the touches that reach the scroll view itself, so its own
        // onTouchEvent, which does drag scrolling, is never called.
        superView.findViewById(R.id.scroll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Expects the arguments set by newInstance(), under the same "ACCIDENT_UUID" key.
        accidentUuid = getArguments().getString("ACCIDENT_UUID");

        registrationField = superView.findViewById(R.id.edit_vehicle_details_reg);
        typeField = superView.findViewById(R.id.edit_vehicle_details_type);
        makeField = superView.findViewById(R.id.edit_vehicle_details_make);
        superView.findViewById(R.id.btn_submit).setOnClickListener(this);

        return superView;
    }




    @Override
    protected int getLayoutId() {
        return R.layout.fragment_vehicle_details;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_submit) {





            if (activityRef.get() != null) {
                if (registrationField.getText().toString().isEmpty()) {
                    // The retry action re-runs this same click with the original view, so the
                    // empty check repeats until the field is filled.
                    SnackbarUtils.showValidationError(contentView, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VehicleDetailsFragment.this.onClick(view);
                        }
                    });
                    return;
                }

                // The registration goes to the activity as vehicleRegistration before the inspection
                // is written.
                activityRef.get().vehicleRegistration = registrationField.getText().toString();

                /*
                Save Entered data to inspection
                 */
                Realm realm = Realm.getDefaultInstance();
                // Inspections are matched by a title equal to the accident id, and findFirst()
                // takes the first match.
                Inspection inspection = realm.where(Inspection.class).equalTo("title", accidentUuid).findFirst();

                // Realm rejects writes outside a transaction, so the setter and insertOrUpdate
                // must stay between begin and commit.
                realm.beginTransaction();

                // The registration is stored in the inspection through setLocation.
                inspection.setLocation(registrationField.getText().toString());
                realm.insertOrUpdate(inspection);

                realm.commitTransaction();
                realm.close();

                hideKeyboard();
                showFragment(DriversListFragment.newInstance(accidentUuid));
            }
        } else if (id == R.id.backImage) {
            hideKeyboard();
            super.onClick(view);
        } else {
            super.onClick(view);
        }
    }
}
