/*
 * Sign-in screen: the button posts email and password as JSON through Volley. A success stores the
 * access token and user id in preferences and saves the user to Realm. It then starts the
 * push-token and announcement fetches and opens VideoActivity or ContactActivity, depending on the
 * has_contact_chosen flag. A failure hides the overlay, re-enables the tapped view and shows a
 * snackbar: handleRequestError covers no connection and no response, and the listeners cover 500
 * and 401. A dialog can also send a password reset for an email prefilled from the form, with its
 * own 500 and 422 handling.
 */
package com.solbevio.surefleet.activity;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solbevio.surefleet.App;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.VolleyManager;
import com.solbevio.surefleet.model.Announcement;
import com.solbevio.surefleet.model.User;
import com.solbevio.surefleet.network.LoginRequest;
import com.solbevio.surefleet.network.PasswordResetRequest;
import com.solbevio.surefleet.utils.SnackbarUtils;
import com.google.gson.Gson;

import io.realm.Realm;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign In Screen
 * Lets a user login.
 * Displays error messages otherwise.
 */
public class SignInActivity extends TemplateActivity implements View.OnClickListener {

    //used to receive result from system permissions dialogs
    public final int requestCodeFirst = 1;
    /**
     * All three request codes get the same handling in onRequestPermissionsResult.
     */
    public final int requestCodeSecond = 2;
    public final int requestCodeThird = 3;

    /**
     * Found by R.id.root in onCreate; parent for every snackbar on this screen.
     */
    private View rootView;
    private RelativeLayout loadingLayout;
    private EditText emailInput, passwordInput;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sign_in;
    }

    @Override
    public void onBackClick(View view) {
        super.onBackPressed();
    }

    /**
     * Any view registered with this listener starts a sign-in; onCreate registers only the sign-in
     * button.
     */
    @Override
    public void onClick(final View anchor) {

        View view = getCurrentFocus();
        if(view != null){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // anchor stays unclickable until the error listener runs. On success the activity finishes
        // instead.
        anchor.setClickable(false);

        loadingLayout.setVisibility(View.VISIBLE);

        JSONObject post = new JSONObject();
        try {
            post.put("email", emailInput.getText().toString());
            post.put("password", passwordInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LoginRequest loginRequest = new LoginRequest(
                post,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            SharedPreferences.Editor editor = App.getInstance().preferences.edit();
                            // Both keys must be present. A missing one makes getString throw
                            // before apply, so neither value is saved, though the user is still
                            // stored and the next screen still opens.
                            editor.putString("access_token", response.getString("access_token"));
                            editor.putString("userID", response.getString("id"));
                            editor.apply();
                            editor.commit();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Gson gson = new Gson();
                        /*
                          Realm
                         */
                        Realm realm = Realm.getDefaultInstance();
                        // Gson maps the whole reply onto User, so the names in the reply decide
                        // which fields get filled.
                        User user = gson.fromJson(response.toString(), User.class);
                        realm.beginTransaction();
                        // copyToRealmOrUpdate replaces any stored user with the same primary key.
                        realm.copyToRealmOrUpdate(user);
                        realm.commitTransaction();

                        // user is the unmanaged Gson object, not the managed copy, so using it
                        // does not depend on this Realm instance.
                        App.getInstance().setUserId(user.getId());
                        user.fetchPushToken(SignInActivity.this);
                        Announcement.fetchAnnouncements(SignInActivity.this, null);

                        realm.close();

                        Intent intent = new Intent();
                        // Defaults to false when the flag was never stored, so a device without it
                        // goes to ContactActivity.
                        boolean hasContact = App.getInstance().preferences.getBoolean("has_contact_chosen", false);
                        intent.setClass(getApplicationContext(), hasContact ? VideoActivity.class : ContactActivity.class);
                        startActivity(intent);
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("SIGNIN", "Error");
                        loadingLayout.setVisibility(View.INVISIBLE);

                        anchor.setClickable(true);
                        // Retry signs in again with the same anchor, kept unclickable meanwhile.
                        final View.OnClickListener retry = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SignInActivity.this.onClick(anchor);
                            }
                        };
                        // True only when networkResponse is non-null, so reading its statusCode
                        // below cannot hit a null.
                        if(handleRequestError(error, retry)){
                            // Statuses other than 500 and 401 fall through without any message.
                            switch(error.networkResponse.statusCode){
                                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                                    SnackbarUtils.showNetworkErrorServer(rootView, retry);
                                    break;
                                case HttpStatus.SC_UNAUTHORIZED:
                                    try {
                                        // On 401 the snackbar shows the body's errors value as a
                                        // string, where RegisterActivity reads message. A body
                                        // that is not JSON or lacks errors is only logged.
                                        JSONObject errorJson = new JSONObject(new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers)));
                                        SnackbarUtils.showMessage(rootView, errorJson.getString("errors"));
                                    } catch (UnsupportedEncodingException | JSONException exception) {
                                        exception.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    }
                }
        );

        // Queued asynchronously; the overlay and the disabled anchor stay until a listener runs.
        VolleyManager.getInstance(this).addToRequestQueue(loginRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView =  findViewById(R.id.root);

        loadingLayout = findViewById(R.id.loading_layout);
        final ProgressBar progress = findViewById(R.id.progress);
        if (progress != null) {
            progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.app_white), PorterDuff.Mode.SRC_IN);
            progress.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.app_white), PorterDuff.Mode.SRC_IN);
        }

        emailInput = findViewById(R.id.edit_email);
        passwordInput = findViewById(R.id.edit_password);
        // The sign-in button is the only view this screen registers with its onClick.
        findViewById(R.id.btn_sign_in).setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each case opens VideoActivity and finishes only when the first result is granted. An
        // empty or denied result keeps this screen, and other codes are ignored.
        switch (requestCode){
            case requestCodeFirst:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), VideoActivity.class);
                    startActivity(intent);
                    finish();
                }
                return;
            case requestCodeSecond:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), VideoActivity.class);
                    startActivity(intent);
                    finish();
                }
                return;
            case requestCodeThird:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), VideoActivity.class);
                    startActivity(intent);
                    finish();
                }
                return;
        }
    }

    /**
     * The dialog's field is prefilled with the current email input, so a user who already typed it
     * can send at once.
     */
    public void onForgottenPasswordClick(final View anchor) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle("Enter your Email Address");

        final EditText emailField = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        emailField.setLayoutParams(lp);
        emailField.setText(emailInput.getText());
        alert.setView(emailField);

        alert.setPositiveButton("Recover", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                    // The entered text is sent as typed, with no check that it is non-empty.
                    sendPasswordReset(anchor, emailField.getText().toString());
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelled.
                InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
            }
        });

        alert.show();
    }

    /**
     * Posts an object with one email key. Success shows the password_reset string for LENGTH_LONG.
     * Unlike sign-in, no overlay is shown and no anchor is disabled.
     */
    private void sendPasswordReset(final View anchor, final String email) throws JSONException {
        JSONObject post = new JSONObject();
        post.put("email", email);

        PasswordResetRequest passwordResetRequest = new PasswordResetRequest(
                post,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        SnackbarUtils.showMessageFor(rootView, getString(R.string.password_reset), Snackbar.LENGTH_LONG);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Retry sends the same reset again.
                        final View.OnClickListener retry = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    sendPasswordReset(anchor, email);
                                } catch (JSONException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        };

                        if(handleRequestError(error, retry)){
                            // 500 offers a retry that resends the reset. 422 shows the first entry
                            // of the body's email array, so {"email":["not found"]} shows "not
                            // found". Other statuses show nothing.
                            switch(error.networkResponse.statusCode){
                                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                                    SnackbarUtils.showNetworkErrorServer(rootView, retry);
                                    break;
                                case HttpStatus.SC_UNPROCESSABLE_ENTITY:
                                    try {
                                        JSONObject responseBody = new JSONObject(new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers)));
                                        SnackbarUtils.showNotice(rootView, responseBody.getJSONArray("email").getString(0));
                                    } catch (UnsupportedEncodingException exception) {
                                        exception.printStackTrace();
                                    } catch (JSONException exception) {
                                        exception.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    }
                }
        );

        // Queued asynchronously; the reply arrives on a listener after the dialog has closed.
        VolleyManager.getInstance(this).addToRequestQueue(passwordResetRequest);
    }

    /**
     * Returns true only when error is not a NoConnectionError and has a networkResponse. Otherwise it shows a
     * snackbar whose action is the given retry, then returns false.
     */
    protected boolean handleRequestError(VolleyError error, final View.OnClickListener retry){
        // Checked first, so a NoConnectionError is reported as no internet whatever
        // networkResponse holds.
        if (error instanceof NoConnectionError) {
            SnackbarUtils.showNetworkErrorInternet(rootView, retry);
        } else{
            // Both false paths use retry as the snackbar action, so each caller decides what a
            // retry does: sign in again or resend the reset.
            if (error.networkResponse == null) {
                SnackbarUtils.showNetworkErrorUnexpected(rootView, retry);
            }else{
                return true;
            }
        }

        return false;
    }

}
