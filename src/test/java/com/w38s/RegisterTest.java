package com.w38s;

import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends ServerTest {

    /** A new user registers from the login screen, is sent back to it and logged in with the new account. */
    @Test
    public void newUserRegistersAndLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_register).performClick();
        RegisterActivity register = next(RegisterActivity.class);
        ((TextView) register.findViewById(R.id.username)).setText("tono");
        ((TextView) register.findViewById(R.id.email)).setText("tono@contoh.id");
        ((TextView) register.findViewById(R.id.phoneNumber)).setText("+62 813-5555-6666");
        ((TextView) register.findViewById(R.id.password)).setText("tono12345");
        ((CheckBox) register.findViewById(R.id.tosCheckBox)).setChecked(true);
        register.findViewById(R.id.button).performClick();
        LoginActivity back = next(LoginActivity.class);
        assertEquals("tono", back.getIntent().getStringExtra("username"));
        // The login screen logs the new account in by itself after a two-second wait.
        next(StartupActivity.class);
        assertEquals("tono", config().getUsername());
    }
}
