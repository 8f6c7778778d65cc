/*
 * Hosts the accident report flow as a stack of fragments. The stack starts with
 * YourVehicleFragment, built from the video and accident ids in the launch intent. Adding a
 * witness starts SendPendingVideosService, then shows a success or failure dialog chosen only by
 * whether a network is connected at that moment. onDismiss and back at the first stack entry both
 * open VideoActivity and finish this screen.
 */
package com.solbevio.surefleet.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.solbevio.surefleet.R;
import com.solbevio.surefleet.dialog.FailureDialog;
import com.solbevio.surefleet.dialog.SuccessDialog;
import com.solbevio.surefleet.evidence.WitnessDetailsFragment;
import com.solbevio.surefleet.evidence.YourVehicleFragment;
import com.solbevio.surefleet.service.SendPendingVideosService;

import java.util.List;

public class ReportAccidentActivity extends TemplateActivity implements DialogInterface.OnDismissListener, WitnessDetailsFragment.OnAddWitnessListener {

    /**
     * Created in onCreate as non-cancelable, so onAddWitness needs onCreate to have run.
     */
    private ProgressDialog progressDialog;

    /**
     * videoUuid and accidentUuid stay null unless the launch intent carries the matching extra.
     */
    public String videoUuid;
    public String vehicleRegistration;
    public String accidentUuid;

    private View contentView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_accident;
    }

    @Override
    public void onAddWitness() {

        // startService only asks the system to start the service and returns, so the dialog is
        // dismissed right away while the sending runs in SendPendingVideosService.
        progressDialog.show();

        Intent sendVideosIntent = new Intent(this, SendPendingVideosService.class);
        startService(sendVideosIntent);

        progressDialog.dismiss();

        // Chosen by current connectivity only: connected shows the success dialog, otherwise the
        // failure dialog.
        if(isNetworkConnected())
            new SuccessDialog().show(getSupportFragmentManager(), "success_dialog");
        else
            new FailureDialog().show(getSupportFragmentManager(), "failure_dialog");
    }

    @Override
    public void onBackClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        // When the back stack holds 1 entry or less, back leaves for VideoActivity instead of
        // stepping back within the flow.
        if(getSupportFragmentManager().getBackStackEntryCount() <= 1){
            Intent intent = new Intent(this, VideoActivity.class);
            startActivity(intent);
            finish();
        }else{
            List<Fragment> fragmentsList = getSupportFragmentManager().getFragments();
            if (fragmentsList != null) {
                for(Fragment fragment : fragmentsList){
                    // Fragments implementing ActivityCallback get onComplete before popBackStack() runs.
                    if (fragment instanceof ActivityCallback) {
                        ActivityCallback callback = (ActivityCallback) fragment;
                        callback.onComplete();
                    }
                }
            }
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Non-cancelable, so back cannot dismiss it while it is showing.
        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setMessage("Uploading your report ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        contentView = findViewById(android.R.id.content);

        // A missing extra leaves its field null, and that null is passed on to
        // YourVehicleFragment.newInstance.
        if(getIntent().hasExtra("VIDEO_UUID")) { videoUuid    = getIntent().getStringExtra("VIDEO_UUID"); }
        if(getIntent().hasExtra("ACCIDENT_UUID")) { accidentUuid = getIntent().getStringExtra("ACCIDENT_UUID"); }

        // A recreated screen gets its fragments and back stack back from the saved state.
        if (savedInstanceState == null) {
            // replace plus addToBackStack makes the first fragment back stack entry 1, which is
            // why onBackPressed treats a count of 1 or less as the start of the flow.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container,
                            YourVehicleFragment.newInstance(videoUuid, accidentUuid),
                            "your_vehicle")
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * A null active network means no connection; otherwise isConnected decides.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Any dialog dismissal reported here leaves the flow for VideoActivity and finishes this
        // screen.
        Intent intent = new Intent(this, VideoActivity.class);
        startActivity(intent);
        finish();
    }
}
