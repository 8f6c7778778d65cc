/*
 * Shows long-duration Snackbar messages anchored to a given view. The network-error variants load
 * their text through the App singleton's resources and always add a retry action that runs the
 * given listener. The other variants show plain text. The validation message gets the same retry
 * action only when a listener is passed.
 */
package com.solbevio.surefleet.utils;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.solbevio.surefleet.App;
import com.solbevio.surefleet.R;

public class SnackbarUtils {
    /**
     * The listener becomes the action, so the snackbar retries nothing by itself; the caller
     * decides what a tap does.
     */
    public static void showNetworkErrorUnexpected(View view, View.OnClickListener listener) {
        Snackbar.make(view, App.getInstance().getResources().getString(R.string.network_error_unexpected),
                Snackbar.LENGTH_LONG)
                .setAction(App.getInstance().getResources().getString(R.string.network_error_retry), listener)
                .show();
    }

    public static void showNetworkErrorServer(View view, View.OnClickListener listener) {
        Snackbar.make(view, App.getInstance().getResources().getString(R.string.network_error_server),
                Snackbar.LENGTH_LONG)
                .setAction(App.getInstance().getResources().getString(R.string.network_error_retry), listener)
                .show();
    }

    public static void showNetworkErrorInternet(View view, View.OnClickListener listener) {
        Snackbar.make(view, App.getInstance().getResources().getString(R.string.network_error_internet),
                Snackbar.LENGTH_LONG)
                .setAction(App.getInstance().getResources().getString(R.string.network_error_retry), listener)
                .show();
    }

    public static void showPasswordUpdated(View view) {
        // The resource id goes straight to Snackbar.make, which resolves it through the view's
        // resources rather than the App instance.
        Snackbar.make(view, R.string.user_password_updated, Snackbar.LENGTH_LONG).show();
    }

    public static void showUserUpdated(View view) {
        Snackbar.make(view, R.string.user_updated, Snackbar.LENGTH_LONG).show();
    }

    public static void showValidationError(View view, View.OnClickListener listener) {
        Snackbar snack = Snackbar.make(view, R.string.validation_error, Snackbar.LENGTH_LONG);
        if (listener != null) {
            // A null listener leaves the snackbar with no action button.
            snack.setAction(App.getInstance().getResources().getString(R.string.network_error_retry), listener);
        }

        snack.show();
    }

    public static void showNotice(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showMessage(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showMessageFor(View view, String message, int length) {
        // length is passed to Snackbar.make unchanged, so callers use values such as the Snackbar
        // LENGTH constants.
        Snackbar.make(view, message, length).show();
    }
}
