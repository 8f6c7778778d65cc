/*
 * Changes the account password. The update button builds a JSON body with the current, new and
 * confirmation values, clears the three fields, and queues a ChangePasswordRequest on Volley.
 * Success shows a confirmation and logs an event. Errors go through validateResponse first, then
 * 500 and 422 each show a snackbar whose retry calls submitPasswordChange. The connection-error
 * snackbars retry by clicking the update button.
 */
package com.solbevio.surefleet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solbevio.surefleet.R;
import com.solbevio.surefleet.VolleyManager;
import com.solbevio.surefleet.model.UserEvent;
import com.solbevio.surefleet.network.ChangePasswordRequest;
import com.solbevio.surefleet.utils.SnackbarUtils;

import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends TemplateActivity {

    private ProgressBar progressBar;
    private EditText currentPasswordField, newPasswordField, confirmPasswordField;
    private Button updateButton;
    private ImageView backImage;

    private void bindListeners() {
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordChange();
            }
        });

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PasswordActivity.super.onBackPressed();
            }
        });
    }

    private void submitPasswordChange() {
        // Disabled until either callback runs, which blocks double submits while a request is in
        // flight.
        updateButton.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);

        final JSONObject body = new JSONObject();

        try {
            body.put("current_password", currentPasswordField.getText().toString());
            body.put("new_password", newPasswordField.getText().toString());
            body.put("new_password_confirmation", confirmPasswordField.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The fields are cleared right after their text is copied into the body, so the passwords
        // do not stay on screen.
        currentPasswordField.setText("");
        newPasswordField.setText("");
        confirmPasswordField.setText("");

        final ChangePasswordRequest request = new ChangePasswordRequest(body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                updateButton.setClickable(true);

                SnackbarUtils.showPasswordUpdated(getRootView());
                UserEvent.logEvent(null, UserEvent.EventType.CHANGED_PASSWORD, PasswordActivity.this);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                updateButton.setClickable(true);

                // A true result guarantees networkResponse is non-null for the status checks
                // below.
                if (!validateResponse(error, updateButton)) return;

                // Two independent checks: only 500 and 422 produce a snackbar here.
                if (error.networkResponse.statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                    SnackbarUtils.showNetworkErrorServer(getRootView(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submitPasswordChange();
                        }
                    });
                }

                if (error.networkResponse.statusCode == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
                    SnackbarUtils.showValidationError(getRootView(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submitPasswordChange();
                        }
                    });
                }
            }
        });

        // 60 s timeout, one retry, and a backoff multiplier of 1, so the error callback can arrive
        // up to about 120 s later.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60), 1, 1f));
        VolleyManager.getInstance(this).addToRequestQueue(request);
    }

    /**
     * performClick fires retryView's own listener; for updateButton that is submitPasswordChange.
     * Returns true only when an HTTP status is available.
     */
    protected boolean validateResponse(VolleyError error, final View retryView) {
        if (error instanceof NoConnectionError) {
            SnackbarUtils.showNetworkErrorInternet(getRootView(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryView.performClick();
                }
            });
            return false;
        } else if (error.networkResponse == null) {
            SnackbarUtils.showNetworkErrorUnexpected(getRootView(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryView.performClick();
                }
            });
            return false;
        }
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_password;
    }

    @Override
    public void onBackClick(View view) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be found before bindListeners, which sets listeners on updateButton and backImage.
        updateButton = findViewById(R.id.btn_update);
        backImage = findViewById(R.id.backImage);

        progressBar = findViewById(R.id.progress);
        currentPasswordField = findViewById(R.id.edit_password);
        newPasswordField = findViewById(R.id.edit_new_password);
        confirmPasswordField = findViewById(R.id.edit_new_password_confirm);

        bindListeners();
    }
}
