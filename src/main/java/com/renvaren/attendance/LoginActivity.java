/*
 * Signs a user in against a configurable server and then opens HomeActivity, or skips straight
 * there when a saved token is already present. A single button drives two modes: normally it calls
 * api.login, but if the response sets must_change_password, changingPassword flips, the login
 * fields are swapped for the password fields, and later clicks go to submitNewPassword instead.
 * Each network call runs on its own single-thread executor. Every view update is posted back
 * through the main-looper Handler.
 */
package com.renvaren.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private ApiClient api;
    /**
     * Background results are posted through this handler because views may only be touched on the
     * UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean serverOpen = false;
    /**
     * Once set, every later sign-in click is routed to submitNewPassword. Nothing in this class
     * clears it again.
     */
    private boolean changingPassword = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = new ApiClient(this);
        // Checked before setContentView, and the return keeps the layout from being inflated for
        // an activity that is already finishing.
        if (!api.getToken().isEmpty()) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);

        TextInputEditText email = findViewById(R.id.email);
        TextInputEditText pass = findViewById(R.id.password);
        TextInputEditText apiBase = findViewById(R.id.apiBase);
        TextView err = findViewById(R.id.error);
        TextView serverToggle = findViewById(R.id.serverToggle);
        TextInputLayout serverPanel = findViewById(R.id.serverPanel);
        MaterialButton signIn = findViewById(R.id.signIn);

        // Replace missing or local development addresses with the bundled default
        String saved = api.getBaseUrl();
        if (saved.isEmpty() || saved.contains("10.0.2.2") || saved.contains("192.168.") || saved.contains(":7000")) {
            saved = getString(R.string.default_api_base);
            api.setBaseUrl(saved);
        }
        apiBase.setText(saved.endsWith("/") ? saved : saved + "/");

        serverToggle.setOnClickListener(v -> {
            serverOpen = !serverOpen;
            serverPanel.setVisibility(serverOpen ? View.VISIBLE : View.GONE);
            serverToggle.setText(serverOpen ? R.string.login_server_hide : R.string.login_server_show);
        });

        signIn.setOnClickListener(v -> {
            err.setVisibility(View.GONE);
            if (changingPassword) {
                submitNewPassword(signIn, err);
                return;
            }
            String base = text(apiBase), e = text(email), p = text(pass);
            if (e.isEmpty() || p.isEmpty()) {
                show(err, "Email and password are required.");
                return;
            }
            // The field's text is stored before logging in, so edits in the server panel apply
            // even when the panel is hidden.
            api.setBaseUrl(base);
            // Disabling the button blocks duplicate login requests while one is in flight.
            signIn.setEnabled(false);
            signIn.setText(R.string.login_signing_in);
            ExecutorService worker = Executors.newSingleThreadExecutor();
            worker.execute(() -> {
                try {
                    JSONObject res = api.login(e, p);
                    // A missing flag is treated as false, which leads straight to goHome.
                    boolean mustChange = res.optBoolean("must_change_password", false);
                    main.post(() -> {
                        if (mustChange) {
                            changingPassword = true;
                            findViewById(R.id.loginFields).setVisibility(View.GONE);
                            findViewById(R.id.passwordFields).setVisibility(View.VISIBLE);
                            ((TextInputEditText) findViewById(R.id.currentPassword)).setText(p);
                            signIn.setEnabled(true);
                            signIn.setText(R.string.login_update_password);
                            show(err, res.optString("message", "Set a new password to continue."));
                        } else {
                            goHome();
                        }
                    });
                } catch (Exception ex) {
                    main.post(() -> {
                        signIn.setEnabled(true);
                        signIn.setText(R.string.login_sign_in);
                        show(err, ex.getMessage());
                    });
                }
            });
            worker.shutdown();
        });
    }

    private void submitNewPassword(MaterialButton signIn, TextView err) {
        String current = text(findViewById(R.id.currentPassword));
        String next = text(findViewById(R.id.newPassword));
        // Only the trimmed new password is checked. For example, "abc12" has 5 characters and is
        // rejected before any network call.
        if (next.length() < 6) {
            show(err, "New password must be at least 6 characters.");
            return;
        }
        signIn.setEnabled(false);
        signIn.setText(R.string.login_updating);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            try {
                api.changePassword(current, next);
                main.post(this::goHome);
            } catch (Exception ex) {
                main.post(() -> {
                    signIn.setEnabled(true);
                    signIn.setText(R.string.login_update_password);
                    show(err, ex.getMessage());
                });
            }
        });
        worker.shutdown();
    }

    private void goHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * A null Editable becomes "", and the value is trimmed, so whitespace-only input fails the
     * emptiness check in the click handler.
     */
    private String text(TextInputEditText v) {
        return v.getText() == null ? "" : v.getText().toString().trim();
    }

    private void show(TextView tv, String msg) {
        tv.setText(msg);
        tv.setVisibility(View.VISIBLE);
    }
}
