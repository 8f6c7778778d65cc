/*
 * Opens an accident report by showing the logged-in user's registration on a number plate and
 * offering two paths. Confirm copies that registration into ReportAccidentActivity and adds
 * DriversListFragment. Other adds VehicleDetailsFragment so a different vehicle can be entered.
 * onCreateView finishes the activity with a toast when no stored user is found, and a layout
 * listener stacks the two buttons vertically when they overlap side by side.
 */
package com.solbevio.surefleet.evidence;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solbevio.surefleet.App;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.activity.ReportAccidentActivity;
import com.solbevio.surefleet.model.User;
import com.solbevio.surefleet.view.NumberPlateView;

import io.realm.Realm;

import java.lang.ref.WeakReference;

public class YourVehicleFragment extends BaseFormFragment implements View.OnClickListener {

    public String videoUuid;
    public String accidentUuid;
    private NumberPlateView numberPlateView;
    private Button otherButton;
    private Button confirmButton;

    private WeakReference<ReportAccidentActivity> activityRef;

    public static YourVehicleFragment newInstance(String videoUuid, String accidentUuid) {
        YourVehicleFragment fragment = new YourVehicleFragment();

        Bundle args = new Bundle();
        args.putString("VIDEO_UUID", videoUuid);
        args.putString("ACCIDENT_UUID", accidentUuid);
        fragment.setArguments(args);

        return fragment;
    }

    private void showFragment(Fragment fragment) {
        // Skips the transaction while the activity is finishing, so nothing is added to a closing
        // screen.
        if (!getActivity().isFinishing())
            getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "other_drivers_details").addToBackStack(null).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoUuid = getArguments().getString("VIDEO_UUID");
        accidentUuid = getArguments().getString("ACCIDENT_UUID");
        View superView = super.onCreateView(inflater, container, savedInstanceState);

        activityRef = new WeakReference<>((ReportAccidentActivity) getActivity());

        // The instance is closed in finally, so it is released even if the query throws.
        Realm realm = Realm.getDefaultInstance();
        User user = null;
        try {
            user = realm.where(User.class).equalTo("id", App.getInstance().getStoredUserId()).findFirst();
        } finally {
            realm.close();
        }

        // With no stored user, a toast is shown, the activity is finished and null is returned, so
        // no view is created.
        if (user == null) {
            Toast.makeText(App.getInstance(), "Error not logged in", Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return null;
        }

        String userReg = user.getVehicleRegistration();

        numberPlateView = superView.findViewById(R.id.number_plate);

        if (userReg != null) {
            // The plate shows the registration in upper case with spaces removed, for example
            // "ab12 cde" becomes "AB12CDE"; a null registration leaves the plate as laid out.
            numberPlateView.setPlateText(getActivity(), userReg.toUpperCase().replace(" ", ""));
        }






        otherButton = superView.findViewById(R.id.btn_other);
        confirmButton = superView.findViewById(R.id.btn_confirm);





        // Runs after each layout pass until the Other button's right edge reaches the Confirm
        // button's left edge. Then both buttons become full width with a 15 px top margin, Confirm
        // goes below Other, the plate stays above them, and the listener is removed.
        otherButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // For example, Other at x 40 with width 300 ends at 340; if Confirm starts at 320,
                // then 340 >= 320 and the buttons are restacked.
                float right = otherButton.getX() + otherButton.getWidth();


                if (right >= confirmButton.getX()) {

                    RelativeLayout.LayoutParams params;

                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // setMargins takes raw pixels, so the gap is 15 px whatever the screen
                    // density.
                    params.setMargins(0, 15, 0, 0);
                    otherButton.setLayoutParams(params);

                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 15, 0, 0);
                    // BELOW needs Other's id, which it has because it was found by id above.
                    params.addRule(RelativeLayout.BELOW, otherButton.getId());
                    confirmButton.setLayoutParams(params);

                    ((RelativeLayout.LayoutParams) numberPlateView.getLayoutParams()).addRule(RelativeLayout.ABOVE, otherButton.getId());
                    // Without removal, the layout pass triggered by the new params would run this
                    // check again.
                    otherButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);


                }
            }
        });


        /*
        Set data, listener e.c.t
         */
        otherButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        return superView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_your_vehicle;
    }

    @Override
    public void onClick(View view) {
        // The base class handles every click before the two buttons are checked.
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.btn_confirm) {

            // Confirm uses the stored user's registration as vehicleRegistration, then opens the
            // drivers list.
            if (activityRef.get() != null) {
                Realm realm = Realm.getDefaultInstance();
                try {
                    // The user is queried again in a fresh Realm instance, which stays open while
                    // the registration is read.
                    User user = realm.where(User.class).equalTo("id", App.getInstance().getStoredUserId()).findFirst();
                    activityRef.get().vehicleRegistration = user.getVehicleRegistration();
                } finally {
                    realm.close();
                }
                showFragment(DriversListFragment.newInstance(accidentUuid));
            }
        } else if (id == R.id.btn_other) {

            // Added on top with the tag "vehicles_details" and a back-stack entry; unlike
            // showFragment, this does not check whether the activity is finishing.
            getFragmentManager().beginTransaction().add(R.id.fragment_container, VehicleDetailsFragment.newInstance(accidentUuid), "vehicles_details").addToBackStack(null).commit();

        }
    }
}
