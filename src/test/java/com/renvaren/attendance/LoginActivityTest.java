package com.renvaren.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void loginScreenInflatesEveryView() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int id : new int[] {R.id.email, R.id.password, R.id.apiBase, R.id.error, R.id.serverToggle, R.id.serverPanel,
                R.id.signIn, R.id.loginFields, R.id.passwordFields, R.id.currentPassword, R.id.newPassword}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.serverPanel).getVisibility());
    }
}
