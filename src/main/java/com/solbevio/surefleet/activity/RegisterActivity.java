/*
 * Registration screen that sends the sign-up form as JSON through Volley. On success it stores the
 * returned session data and user, then signs in with the same email and password. onCreate must
 * run first, because it looks up every input and fills errorViews, and the submit path and its
 * error listeners read both. Each submit clears all field errors, shows the loading overlay and
 * disables the tapped view. Every error path hides the overlay and re-enables that view. A 422
 * reply puts the server's first message for each known field under that field, other failures show
 * snackbars whose retry action resubmits the whole form, and a successful login opens
 * ContactActivity and finishes this screen.
 */
package com.solbevio.surefleet.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solbevio.surefleet.App;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.VolleyManager;
import com.solbevio.surefleet.model.User;
import com.solbevio.surefleet.model.UserEvent;
import com.solbevio.surefleet.network.LoginRequest;
import com.solbevio.surefleet.network.RegisterRequest;
import com.solbevio.surefleet.utils.SnackbarUtils;
import com.google.gson.Gson;

import io.realm.Realm;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, but onCreate registers only the terms link with it.
 */
public class RegisterActivity extends TemplateActivity implements View.OnClickListener {

    /**
     * onRequestPermissionsResult acts only on this request code, opening VideoActivity when the
     * first result for it is granted.
     */
    public final int permissionRequestCode = 3;

    /**
     * Parent view for every snackbar this screen shows.
     */
    private View rootView;
    private RelativeLayout loadingLayout;
    private EditText firstNameInput, surnameInput, vehicleRegInput, mobileInput, emailInput, addressInput, insurerInput, passwordInput, passwordConfirmInput, promoCodeInput;
    private TextView termsLinkText;
    private AppCompatCheckBox termsCheckBox;
    /**
     * Maps each field name the server uses in its 422 messages to the TextView that shows that
     * field's error. bindErrorViews fills it once in onCreate, and every submit hides all of its
     * views.
     */
    private Map<String, TextView> errorViews = new HashMap<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    public void onBackClick(View view) {
        // Uses the inherited back handling unchanged.
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Only the terms link is dispatched; any other id falls to default and does nothing.
        switch(view.getId()){
            case R.id.tc_text:
                // The terms screen is opened with a previousScreen extra that names this activity.
                startActivity(new Intent(this, TermsAndConditionsActivity.class).putExtra("previousScreen", "RegisterActivity"));
                break;
            default: break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken from the template rather than found by id; SignInActivity instead looks up
        // R.id.root.
        rootView = super.getRootView();

        loadingLayout = findViewById(R.id.loading_layout);
        final ProgressBar progress = findViewById(R.id.progress);
        // The tint is applied only when the layout has a progress bar. Both drawables are tinted
        // white, so the bar is white in either mode.
        if (progress != null) {
            progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.app_white), PorterDuff.Mode.SRC_IN);
            progress.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.app_white), PorterDuff.Mode.SRC_IN);
        }

        firstNameInput = findViewById(R.id.edit_first_name);
        surnameInput = findViewById(R.id.edit_surname);
        vehicleRegInput = findViewById(R.id.edit_vehicle_reg);
        mobileInput = findViewById(R.id.edit_mobile_number);
        emailInput = findViewById(R.id.edit_email_address);
        addressInput = findViewById(R.id.edit_address);
        insurerInput = findViewById(R.id.edit_insurer);
        passwordInput = findViewById(R.id.edit_password);
        passwordConfirmInput = findViewById(R.id.edit_password_confirm);
        promoCodeInput = findViewById(R.id.edit_code);
        termsLinkText = findViewById(R.id.tc_text);
        termsCheckBox = findViewById(R.id.tc_check);

        // ORs the underline flag into the existing paint flags, so any flags already set are kept.
        termsLinkText.setPaintFlags(termsLinkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsLinkText.setOnClickListener(this);

        // Fills errorViews; onPostRegisterClick iterates that map, so this has to run before any
        // submit.
        bindErrorViews();
    }

    /**
     * anchor is the tapped view. It stays unclickable for the life of the request and is passed to
     * every retry, so each retry disables and re-enables the same view.
     */
    public void onPostRegisterClick(final View anchor) {
        JSONObject post;

        // Runs even when the terms check below stops the submit.
        hideKeyboard();

        // Unticked terms stop the submit before any state changes: no overlay, no disabled anchor
        // and no request.
        if(!termsCheckBox.isChecked()){
            SnackbarUtils.showNotice(rootView, "Please accept Terms and Conditions");
            return;
        }

        // Stays up until an error listener hides it; after a successful login the activity
        // finishes with it still shown.
        loadingLayout.setVisibility(View.VISIBLE);

        anchor.setClickable(false);
        // Clears errors from the previous attempt, so only fields named in this reply's 422 body
        // end up shown.
        for (Map.Entry<String, TextView> entry : errorViews.entrySet()) {
            entry.getValue().setVisibility(View.GONE);
        }

        post = null;

        try {
            // These keys are the names the 422 messages use, and so the keys of errorViews.
            // terms_accepted is always true here, because the unticked case has already returned.
            post = new JSONObject();
            post.put("forename", firstNameInput.getText().toString());
            post.put("surname", surnameInput.getText().toString());
            post.put("email", emailInput.getText().toString());
            post.put("telephone_number", mobileInput.getText().toString());
            post.put("vehicle_registration", vehicleRegInput.getText().toString());
            post.put("address", addressInput.getText().toString());
            post.put("insurer", insurerInput.getText().toString());
            post.put("password", passwordInput.getText().toString());
            post.put("password_confirmation", passwordConfirmInput.getText().toString());
            post.put("promo_code", promoCodeInput.getText().toString());
            post.put("terms_accepted", termsCheckBox.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first listener runs on a successful reply and the second on any Volley error.
        RegisterRequest registerRequest = new RegisterRequest(
                post,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // Session data and the user are stored only when the reply has an id, but
                        // the login below is queued either way.
                        if(jsonObject.has("id")){
                            try {
                                SharedPreferences.Editor editor = App.getInstance().preferences.edit();
                                // getString throws if any of these keys is missing. That skips the
                                // remaining puts and the apply, so none of the three values is
                                // saved, yet the Realm save below still runs.
                                editor.putString("access_token", jsonObject.getString("access_token"));
                                editor.putString("userID", jsonObject.getString("id"));
                                // The device id is stored under a key made of a string resource
                                // prefix plus the user id, giving one entry per user id.
                                editor.putString(App.getInstance().getString(R.string.userDeviceIDForUserID_) + jsonObject.getString("id"), jsonObject.getString("current_user_device_id"));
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
                            // Gson maps the whole reply onto User, so the names in the reply
                            // decide which fields get filled.
                            User user = gson.fromJson(jsonObject.toString(), User.class);

                            realm.beginTransaction();
                            // copyToRealmOrUpdate inserts or replaces by primary key, so a reply
                            // with an id already stored overwrites that user.
                            realm.copyToRealmOrUpdate(user);
                            realm.commitTransaction();
                            // user is the unmanaged Gson object, not the managed copy that
                            // copyToRealmOrUpdate returns, so reading it does not go through this
                            // Realm instance.
                            App.getInstance().setUserId(user.getId());
                            user.fetchPushToken(RegisterActivity.this);

                            // Closed only after the transaction and the last use of this instance.
                            realm.close();

                            // REGISTERED is logged before TERMS_ACCEPTED, each with null as the
                            // first argument.
                            UserEvent.logEvent(null, UserEvent.EventType.REGISTERED, RegisterActivity.this);
                            UserEvent.logEvent(null, UserEvent.EventType.TERMS_ACCEPTED, RegisterActivity.this);

                        }
                        // The login uses the values still in the form, not anything from the
                        // registration reply, so the fields must keep their text until this point.
                        JSONObject postLogin = new JSONObject();
                        try {
                            postLogin.put("email", emailInput.getText().toString());
                            postLogin.put("password", passwordInput.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        LoginRequest loginRequest = new LoginRequest(
                                postLogin,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            SharedPreferences.Editor editor = App.getInstance().preferences.edit();
                                            // Only the access token is overwritten, under a key
                                            // read from a string resource that is also used to
                                            // read the reply; the stored user id and device id
                                            // stay as saved above.
                                            editor.putString(getString(R.string.access_token), response.getString(getString(R.string.access_token)));
                                            editor.apply();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // Registration always continues to ContactActivity, and
                                        // finish removes this screen from the back stack.
                                        startActivity(new Intent(getApplicationContext(), ContactActivity.class));
                                        finish();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        // A failed login after a successful registration
                                        // re-enables the form. Retry actions from
                                        // handleRequestError call onPostRegisterClick, so they
                                        // resubmit the registration, not just the login.
                                        loadingLayout.setVisibility(View.INVISIBLE);

                                        anchor.setClickable(true);
                                        // handleRequestError shows a snackbar itself when there is
                                        // no response; with one, a 401 shows the body's "message".
                                        if(handleRequestError(error, anchor)){
                                            // Only 401 shows a message here; other statuses that
                                            // have a response show nothing.
                                            if(error.networkResponse.statusCode == HttpStatus.SC_UNAUTHORIZED){
                                                try {
                                                    // Decodes the body bytes with the charset named in
                                                    // the response headers.
                                                    JSONObject errorJson = new JSONObject(new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers)));
                                                    SnackbarUtils.showMessage(rootView, errorJson.getString("message"));
                                                } catch (UnsupportedEncodingException | JSONException exception) {
                                                    exception.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                        );

                        VolleyManager.getInstance(RegisterActivity.this).addToRequestQueue(loginRequest);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Same recovery as the login failure: hide the overlay, then let the view
                        // be tapped again.
                        loadingLayout.setVisibility(View.INVISIBLE);

                        anchor.setClickable(true);
                        if(handleRequestError(error, anchor)){
                            JSONObject responseBody;

                            // handleRequestError returned true, which guarantees error.networkResponse is
                            // non-null here.
                            switch(error.networkResponse.statusCode){
                                // Expects an errors array whose first element holds a messages
                                // object mapping field names to string arrays, and shows index 0
                                // of each. For example,
                                // {"errors":[{"messages":{"email":["taken"]}}]} shows "taken"
                                // under the email field.
                                case HttpStatus.SC_UNPROCESSABLE_ENTITY:
                                    try {
                                        responseBody = new JSONObject(new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers)));
                                        JSONObject firstError = responseBody.getJSONArray("errors").getJSONObject(0);
                                        JSONObject messages = firstError.getJSONObject("messages");

                                        // The try inside the loop lets one malformed entry be
                                        // skipped without losing the rest.
                                        Iterator<String> keys = messages.keys();
                                        while(keys.hasNext()) {
                                            String key = keys.next();
                                            try {
                                                // A key with no entry in errorViews (insurer, promo
                                                // code) has no view and is skipped.
                                                TextView errorView = errorViews.get(key);
                                                if (errorView == null) continue;
                                                errorView.setVisibility(View.VISIBLE);
                                                errorView.setText( messages.getJSONArray(key).getString(0) );

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // Shown once per 422, however many fields matched,
                                        // including none.
                                        SnackbarUtils.showValidationError(rootView, null);

                                    } catch (UnsupportedEncodingException | JSONException exception) {
                                        // A body that does not fit the expected shape ends here
                                        // with no field errors and no snackbar, though the form
                                        // was re-enabled above.
                                        exception.printStackTrace();
                                    }
                                    break;

                                // 500 and every other status both offer a retry that resubmits the
                                // whole form; only the snackbar text differs.
                                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                                    SnackbarUtils.showNetworkErrorServer(rootView, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            onPostRegisterClick(anchor);
                                        }
                                    });
                                    break;

                                default:
                                    SnackbarUtils.showNetworkErrorUnexpected(rootView, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            onPostRegisterClick(anchor);
                                        }
                                    });
                                    break;
                            }
                        }
                    }
                }
        );

        // Queued asynchronously, so this method returns at once with the overlay showing and the
        // anchor disabled.
        VolleyManager.getInstance(this).addToRequestQueue(registerRequest);
    }

    /**
     * Returns true only when error is not a NoConnectionError and has a networkResponse, read by callers
     * only in that case. In the other two cases it shows a retry snackbar here and returns false.
     */
    private boolean handleRequestError(VolleyError error, final View anchor){
        // Checked first, so a NoConnectionError is reported as no internet whatever
        // networkResponse holds.
        if (error instanceof NoConnectionError) {
            SnackbarUtils.showNetworkErrorInternet(rootView, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPostRegisterClick(anchor);
                }
            });
        } else{
            // Errors without a response get the generic snackbar, also with a full-form retry.
            if (error.networkResponse == null) {
                SnackbarUtils.showNetworkErrorUnexpected(rootView, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPostRegisterClick(anchor);
                    }
                });
            }else{
                return true;
            }
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any other request code is ignored.
        switch (requestCode){
            case permissionRequestCode:
                // An empty result array or a denial leaves the user on this screen.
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
     * Keys must match the field names in the server's 422 "messages" object, which are the names
     * the form is posted under. Insurer and promo code have no entry here, so they have no error
     * view.
     */
    private void bindErrorViews(){
        // For example, the mobile input is posted as telephone_number, so its error view goes
        // under that key.
        errorViews.put("forename", findViewById(R.id.first_name_error));
        errorViews.put("surname", findViewById(R.id.surname_error));
        errorViews.put("email", findViewById(R.id.email_error));
        errorViews.put("telephone_number", findViewById(R.id.mobile_error));
        errorViews.put("vehicle_registration", findViewById(R.id.vehicle_reg_error));
        errorViews.put("address", findViewById(R.id.address_error));
        errorViews.put("password", findViewById(R.id.password_error));
        errorViews.put("password_confirmation", findViewById(R.id.password_confirm_error));
    }

    /*
Utilities
*/
    private void hideKeyboard(){
        // Acts only when some view has focus; with none, it returns without the pause.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            try {
                // Pauses 200 ms after hiding the keyboard. This runs on the calling thread, so the
                // submit that follows waits that long.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
