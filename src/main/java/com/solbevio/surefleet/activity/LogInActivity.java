/*
 * Entry screen offering sign in, registration or the tutorial video. Before opening sign-in or
 * registration it checks for 150 MB of free space and three runtime permissions. Missing
 * permissions are requested with a code per target screen. onRequestPermissionsResult then opens
 * that screen once all three are granted, or shows a dialog whose OK asks again. On open it warns
 * when there is no network and runs the storage check.
 */
package com.solbevio.surefleet.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.solbevio.surefleet.App;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.utils.SnackbarUtils;

import java.util.Locale;

public class LogInActivity extends AppCompatActivity{
    /**
     * Request codes that tell onRequestPermissionsResult which screen to open after the user
     * answers.
     */
    final int signInPermissionRequest = 1;
    final int registerPermissionRequest = 2;

    final String[] requiredPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * Returns false at the first permission not granted. It returns true when context or
     * permissions is null, or when the array is empty.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean hasEnoughStorage() {
        long availableBytes = App.getInstance().getAppFilesDir().getFreeSpace();

        // 150 * 1000 * 1000 = 150,000,000 bytes, decimal megabytes. The message shows both values
        // in kB: with 120,000,000 bytes free it reads 120000 against 150000, and the method
        // returns false.
        if (availableBytes < 150 * 1000 * 1000) {
            android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).create();

            alertDialog.setTitle(getString(R.string.memory_error));

            alertDialog.setMessage(String.format(Locale.ENGLISH, getString(R.string.memory_error_txt), availableBytes / 1000, 150 * 1000L));

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();

            return false;
        } else {
            return true;
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so it is checked before
        // isConnectedOrConnecting.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_in);

        if(!isNetworkAvailable()) {
            SnackbarUtils.showNotice(findViewById(R.id.root_view), getString(R.string.no_internet));
        }

        // The result is ignored here; this only warns early. Both buttons check again before going
        // on.
        hasEnoughStorage();
    }

    public void onRegisterClick(View v){
        if (hasEnoughStorage()) {
            if (!hasPermissions(this, requiredPermissions)) {
                ActivityCompat.requestPermissions(this, requiredPermissions, registerPermissionRequest);
            } else {
                Intent intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
            }
        }
    }

    public void onSignInClick(View v){
        if (hasEnoughStorage()) {
            if (!hasPermissions(this, requiredPermissions)) {
                ActivityCompat.requestPermissions(this, requiredPermissions, signInPermissionRequest);
            } else {
                Intent intent = new Intent(this, SignInActivity.class);

                startActivity(intent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Built for every result but shown only when permissions are still missing. Cancelable, so
        // dismissing it ends the request loop.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permissions");
        builder.setMessage("Roadguard Can Not Function Without These Permissions, Please Accept To Continue");
        builder.setCancelable(true);

        switch(requestCode) {
            case signInPermissionRequest:
                // hasPermissions checks all three, so any one refused brings up the dialog.
                if (hasPermissions(this, requiredPermissions)) {
                    Intent intent = new Intent(this, SignInActivity.class);
                    startActivity(intent);
                } else {
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reuses the same code, so the answer comes back to this same case.
                            ActivityCompat.requestPermissions(LogInActivity.this, requiredPermissions, signInPermissionRequest);

                            dialog.dismiss();
                        }
                    });

                    builder.create();
                    builder.show();
                }

                break;
            case registerPermissionRequest:
                if (hasPermissions(this, requiredPermissions)) {
                    Intent intent = new Intent(this, RegisterActivity.class);
                    startActivity(intent);
                } else {
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(LogInActivity.this, requiredPermissions, registerPermissionRequest);

                            dialog.dismiss();
                        }
                    });

                    builder.create();
                    builder.show();
                }

                break;
        }

    }

    public void onVideoClick(View v){
        Intent intent = new Intent(this, TutorialActivity.class);
        intent.putExtra("redirect_class", LogInActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the tutorial does not
        // return to it.
        finish();
    }
}
