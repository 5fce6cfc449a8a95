/*
 * Robolectric tests of the sign-in screen and of HomeActivity's sign-out, run against a new
 * ErpStubServer in each test. Results that background threads post back to the main looper only
 * arrive while waitFor() idles that looper, so every check on a later result goes through
 * waitFor() or started(). pool() takes a snapshot of the default executor threads before an
 * action. Waiting until that snapshot again holds every live pool thread shows that the action's
 * worker thread has ended.
 */
package com.renvaren.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import erp.ErpStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private ErpStubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = ErpStubServer.start(0);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 400 rounds of 25 ms, about ten seconds. Each round runs whatever was posted to the
        // main looper, such as HomeActivity's main.post, before the condition is checked again.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static Intent started(Activity a, Class<?> target) throws Exception {
        // peek leaves the recorded start in place; getNextStartedActivity below then takes it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(target.getName(), next.getComponent().getClassName());
        // The activity that opened the next screen must also have called finish().
        assertTrue(a.isFinishing());
        return next;
    }

    /** Live threads of Executors' default factory; a worker left idle after its task stays here. */
    static Set<Thread> pool() {
        Set<Thread> live = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Executors' default thread factory names its threads pool-N-thread-M; every other thread
        // is dropped.
        live.removeIf(t -> !t.getName().startsWith("pool-"));
        return live;
    }

    private LoginActivity signIn(String email, String password) {
        // setup() takes the activity through create, start and resume. The click's result is not
        // awaited here.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        text(a, R.id.apiBase, stub.baseUrl());
        text(a, R.id.email, email);
        text(a, R.id.password, password);
        a.findViewById(R.id.signIn).performClick();
        return a;
    }

    private static void text(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void savedTokenOpensHomeAtOnce() throws Exception {
        // The session is saved before LoginActivity is created, and the test expects it to open
        // HomeActivity without a sign-in.
        new ApiClient(RuntimeEnvironment.getApplication()).saveSession("saved", new JSONObject().put("name", "Amina Osei"));
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        started(a, HomeActivity.class);
    }

    @Test
    public void signInOpensHomeWithThatUser() throws Exception {
        Intent home = started(signIn("amina@example.com", "secret1"), HomeActivity.class);
        // HomeActivity is built from the very Intent LoginActivity started, and reads the user
        // that sign-in saved.
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals("Amina Osei", shown(h, R.id.navName));
        assertEquals("amina@example.com", shown(h, R.id.navMeta));
    }

    @Test
    public void refusedSignInShowsMessageAndEnablesButton() throws Exception {
        LoginActivity a = signIn("amina@example.com", " ");
        // Checked without waiting, so the activity must refuse a blank password during the click
        // itself; the password is only a space.
        assertEquals("Email and password are required.", shown(a, R.id.error));

        Set<Thread> before = pool();
        LoginActivity b = signIn("amina@example.com", "wrong");
        waitFor(() -> b.findViewById(R.id.signIn).isEnabled());
        // The worker thread used for the refused sign-in must have ended, not been left idle.
        waitFor(() -> before.containsAll(pool()));
        assertEquals("These credentials do not match our records.", shown(b, R.id.error));
        assertEquals(View.VISIBLE, b.findViewById(R.id.error).getVisibility());
        assertEquals("Sign in", shown(b, R.id.signIn));
        assertFalse(b.isFinishing());
    }

    @Test
    public void mustChangePasswordSwapsFieldsThenChangesIt() throws Exception {
        LoginActivity a = signIn("ben@example.com", "welcome");
        waitFor(() -> a.findViewById(R.id.passwordFields).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.loginFields).getVisibility());
        // The password used to sign in is carried into the current-password field.
        assertEquals("welcome", shown(a, R.id.currentPassword));
        assertEquals("Update password", shown(a, R.id.signIn));

        text(a, R.id.newPassword, " abc12 ");
        a.findViewById(R.id.signIn).performClick();
        // The value has seven characters with its spaces, so the activity must trim it to five
        // before checking. The message differs from the server's, so the check is on the device.
        assertEquals("New password must be at least 6 characters.", shown(a, R.id.error));

        Set<Thread> before = pool();
        text(a, R.id.newPassword, "better1");
        a.findViewById(R.id.signIn).performClick();
        started(a, HomeActivity.class);
        waitFor(() -> before.containsAll(pool()));
        ApiClient fresh = new ApiClient(RuntimeEnvironment.getApplication());
        // changePassword on the server clears must_change_password, so a new sign-in with the new
        // password reports false.
        assertEquals(false, fresh.login("ben@example.com", "better1").getBoolean("must_change_password"));
    }

    @Test
    public void serverToggleAndLocalAddressReplaced() throws Exception {
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        // The address saved here is one the activity replaces when it is created.
        api.setBaseUrl("http://10.0.2.2:7000/");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("http://localhost:8080/", shown(a, R.id.apiBase));
        // The replacement is stored as well, without a trailing slash, while the field shows it
        // with one.
        assertEquals("http://localhost:8080", api.getBaseUrl());

        View panel = a.findViewById(R.id.serverPanel);
        a.findViewById(R.id.serverToggle).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Hide server", shown(a, R.id.serverToggle));
        a.findViewById(R.id.serverToggle).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        api.setBaseUrl("https://erp.example.com");
        // A URL that is not replaced is shown as saved, with a trailing slash added.
        assertEquals("https://erp.example.com/", shown(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.apiBase));
    }

    @Test
    public void signOutRevokesTokenAndReturnsToLogin() throws Exception {
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        api.setBaseUrl(stub.baseUrl());
        api.login("chloe@example.com", "admin123");
        String token = api.getToken();
        // Built without an Intent; the name comes from the session that login saved.
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Chloe Mensah", shown(h, R.id.navName));
        Set<Thread> before = pool();
        h.findViewById(R.id.navSignOut).performClick();
        started(h, LoginActivity.class);
        // HomeActivity shuts its executor down once the logout task is handed to it, so the worker
        // thread must be gone after the task.
        waitFor(() -> before.containsAll(pool()));
        assertEquals("", api.getToken());
        assertEquals(stub.baseUrl(), api.getBaseUrl() + "/");

        // The old token is restored locally. The server removed it on logout, so the dashboard
        // call must be refused.
        api.saveSession(token, null);
        try {
            api.dashboard();
            throw new AssertionError("revoked token accepted");
        } catch (Exception e) {
            assertEquals("Unauthenticated.", e.getMessage());
        }
    }
}
