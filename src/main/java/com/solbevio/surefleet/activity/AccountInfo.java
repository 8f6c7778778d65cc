/*
 * Lets a logged-in user edit their profile and send the changes to the server. onCreate reads the
 * stored user from Realm into seven fields, then binds the listeners and the field error views.
 * updateAccount builds a JSON body from the fields and queues a UserUpdateRequest on Volley. On
 * success the same body values are written back to the local User. On failure validateResponse
 * first handles the cases with no HTTP status, and then the status code picks a snackbar; a 422
 * also fills the per-field error views. Every error snackbar's retry calls updateAccount again.
 */
package com.solbevio.surefleet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.solbevio.surefleet.App;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.VolleyManager;
import com.solbevio.surefleet.model.User;
import com.solbevio.surefleet.model.UserEvent;
import com.solbevio.surefleet.network.UserUpdateRequest;
import com.solbevio.surefleet.utils.SnackbarUtils;

import io.realm.Realm;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo extends TemplateActivity {

    private ProgressBar progressBar;
    private EditText forenameField, surnameField, emailField, registrationField, addressField, telephoneField, insurerField;
    private Button updateButton;
    private ImageView backImage;

    /**
     * Keys are the same keys the request body and the server's validation messages use; "insurer"
     * has no entry. Filled in onCreate only when a user id is stored.
     */
    private Map<String, TextView> errorViews = new HashMap<>();

    /**
     * The view passed in is the one disabled here and re-enabled in either callback. On a retry it
     * is the snackbar action's view, not updateButton.
     */
    private void updateAccount(final View triggerView) {
        progressBar.setVisibility(View.VISIBLE);
        triggerView.setClickable(false);

        // Final so the success callback can copy the values that were actually sent, not whatever
        // the fields hold by the time the response arrives.
        final JSONObject body = new JSONObject();

        try {
            body.put("forename", forenameField.getText().toString());
            body.put("surname", surnameField.getText().toString());
            body.put("email", emailField.getText().toString());
            body.put("vehicle_registration", registrationField.getText().toString());
            body.put("address", addressField.getText().toString());
            body.put("telephone_number", telephoneField.getText().toString());
            body.put("insurer", insurerField.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The stored user id picks the account on the server, and the same id later picks the
        // local Realm row.
        final UserUpdateRequest request = new UserUpdateRequest(App.getInstance().getStoredUserId(), body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                triggerView.setClickable(true);

                Realm realm = Realm.getDefaultInstance();

                try {
                    // Looks up by the same stored id used in onCreate. Volley delivers responses
                    // on the main thread, so this Realm instance is opened on that thread.
                    User user = realm.where(User.class).equalTo("id", App.getInstance().getStoredUserId()).findFirst();

                    // Realm only allows changes to a managed object inside a transaction. Values
                    // come from the sent body, so the local copy matches what the server accepted.
                    realm.beginTransaction();

                    user.setEmail(body.getString("email"));
                    user.setForename(body.getString("forename"));
                    user.setSurname(body.getString("surname"));
                    user.setVehicleRegistration(body.getString("vehicle_registration"));
                    user.setAddress(body.getString("address"));
                    user.setTelephone(body.getString("telephone_number"));
                    user.realmSetInsurer(body.getString("insurer"));

                    realm.copyToRealmOrUpdate(user);
                    realm.commitTransaction();
                    realm.close();

                    SnackbarUtils.showUserUpdated(getRootView());
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    realm.close();
                }

                // Sits outside the try, so the event is logged even when reading the body threw a
                // JSONException.
                UserEvent.logEvent(null, UserEvent.EventType.UPDATED_ACCOUNT_DETAILS, AccountInfo.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                triggerView.setClickable(true);

                // A false result means a snackbar is already shown. A true result guarantees
                // networkResponse is non-null for the switch below.
                if (!validateResponse(error)) return;

                // 500 shows the server-error snackbar, 422 shows field messages, and any other
                // status shows the unexpected-error snackbar.
                switch (error.networkResponse.statusCode) {
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                        SnackbarUtils.showNetworkErrorServer(getRootView(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateAccount(v);
                            }
                        });
                        break;
                    case HttpStatus.SC_UNPROCESSABLE_ENTITY:
                        try {
                            // Decodes the raw bytes with the charset from the Content-Type header.
                            // Volley's parseCharset falls back to ISO-8859-1 when the header names
                            // none.
                            JSONObject json = new JSONObject(new String(error.networkResponse.data,
                                    HttpHeaderParser.parseCharset(error.networkResponse.headers)));


                            // Expects {"errors":[{"messages":{"email":["..."],...}}]}. Only the
                            // first error object and the first message of each field are used. A
                            // missing "errors" or "messages" throws, so the catch below runs and
                            // no validation snackbar appears.
                            JSONArray errors = json.getJSONArray("errors");
                            JSONObject firstError = errors.getJSONObject(0);
                            JSONObject errorMessages = firstError.getJSONObject("messages");

                            Iterator<String> iterator = errorMessages.keys();

                            while (iterator.hasNext()) {
                                String key = iterator.next();

                                // A field with no error view, or whose messages value is not an
                                // array, is skipped, so the remaining fields still get their text.
                                if (!errorViews.containsKey(key)) continue;
                                try {
                                    // Nothing in this class hides these views again, so a message
                                    // stays visible after later attempts.
                                    errorViews.get(key).setVisibility(View.VISIBLE);

                                    errorViews.get(key).setText(errorMessages.getJSONArray(key).getString(0));
                                } catch(JSONException e) {
                                    ;
                                }
                            }

                            SnackbarUtils.showValidationError(getRootView(), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateAccount(v);
                                }
                            });
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    default:
                        SnackbarUtils.showNetworkErrorUnexpected(getRootView(), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateAccount(v);
                            }
                        });
                        break;
                }
            }
        });

        // 60 s timeout, one retry, and a backoff multiplier of 1, so the retry also waits 60 s.
        // That allows up to about 120 s before an error callback.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60), 1, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Returns true only when an HTTP status is available. NoConnectionError gets the internet
     * snackbar. Any other error without a response, such as a timeout, gets the unexpected-error
     * snackbar.
     */
    private boolean validateResponse(VolleyError error) {
        if (error instanceof NoConnectionError) {
            SnackbarUtils.showNetworkErrorInternet(getRootView(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateAccount(v);
                }
            });
            return false;
        } else if (error.networkResponse == null) {
            SnackbarUtils.showNetworkErrorUnexpected(getRootView(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateAccount(v);
                }
            });
            return false;
        }
        return true;
    }

    private void bindListeners() {
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAccount(v);
            }
        });

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountInfo.super.onBackPressed();
            }
        });
    }

    /**
     * Must run after setContentView in super.onCreate so findViewById can resolve the ids; keys
     * must match the server's field names exactly.
     */
    private void bindErrorViews() {
        errorViews.put("forename", findViewById(R.id.first_name_error));
        errorViews.put("surname", findViewById(R.id.surname_error));
        errorViews.put("email", findViewById(R.id.email_error));
        errorViews.put("telephone_number", findViewById(R.id.mobile_error));
        errorViews.put("vehicle_registration", findViewById(R.id.vehicle_reg_error));
        errorViews.put("address", findViewById(R.id.address_error));
    }



    @Override
    protected int getLayoutId() {
        return R.layout.fragment_account_info;
    }

    @Override
    public void onBackClick(View view){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a stored id the screen finishes straight away, so no views are looked up and no
        // listeners are bound.
        if (App.getInstance().getStoredUserId() != null) {
            Realm realm = Realm.getDefaultInstance();

            // Realm objects read from an instance become invalid once it closes, so every getter
            // call happens before realm.close below.
            User user = realm.where(User.class).equalTo("id", App.getInstance().getStoredUserId()).findFirst();

            progressBar = findViewById(R.id.progress);
            forenameField = findViewById(R.id.edit_account_first_name);
            surnameField = findViewById(R.id.edit_account_surname);
            emailField = findViewById(R.id.edit_account_email);
            registrationField = findViewById(R.id.edit_account_reg);
            addressField = findViewById(R.id.edit_account_address);
            telephoneField = findViewById(R.id.edit_account_mobile);
            insurerField = findViewById(R.id.edit_insurer);

            forenameField.setText(user.getForename());
            surnameField.setText(user.getSurname());
            emailField.setText(user.getEmail());
            registrationField.setText(user.getVehicleRegistration());
            addressField.setText(user.getAddress());
            telephoneField.setText(user.getTelephone());
            insurerField.setText(user.getInsurer());
            // From here on the user object must not be read.
            realm.close();

            updateButton = findViewById(R.id.btn_update);
            backImage = findViewById(R.id.backImage);

            bindListeners();
            bindErrorViews();
        } else {
            Toast.makeText(App.getInstance(), "Error not logged in", Toast.LENGTH_SHORT).show();
            finish();
        }
    }


}
