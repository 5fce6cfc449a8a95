/*
 * Opened after sign-in. Shows the signed-in user that ApiClient keeps, and signs out through
 * navSignOut: the server call runs on its own single-thread executor, shut down once the call is
 * handed to it, then LoginActivity is opened again from the main-looper Handler.
 */
package com.renvaren.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    private ApiClient api;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = new ApiClient(this);
        setContentView(R.layout.activity_home);

        JSONObject user = api.getUser();
        if (user != null) {
            ((TextView) findViewById(R.id.navName)).setText(user.optString("name"));
            ((TextView) findViewById(R.id.navMeta)).setText(user.optString("email"));
        }

        findViewById(R.id.navSignOut).setOnClickListener(v -> {
            ExecutorService worker = Executors.newSingleThreadExecutor();
            worker.execute(() -> {
                api.logout();
                main.post(() -> {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                });
            });
            worker.shutdown();
        });
    }
}
