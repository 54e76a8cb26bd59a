/*
 * Signs in a second test account and opens the phone card of the verifications screen. It asks for
 * a code, enters the digits from the account's latest message, and checks that the server reports
 * the phone as verified.
 */
package com.w38s;

import android.view.View;

import com.mukesh.OtpView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import agenpulsa.expay.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VerificationsTest extends ServerTest {

    /** The phone card opens the OTP screen; the code the server sent verifies the number. */
    @Test
    public void phoneIsVerifiedWithTheSentCode() throws Exception {
        signIn("dewi", "dewi12345");
        VerificationsActivity verifications = Robolectric.buildActivity(VerificationsActivity.class).setup().get();
        waitFor("the cards", () -> verifications.findViewById(R.id.verificationLayout).getVisibility() == View.VISIBLE);
        verifications.findViewById(R.id.phoneNumberCard).performClick();
        PhoneVerificationActivity phone = next(PhoneVerificationActivity.class);
        phone.findViewById(R.id.button).performClick();
        OtpView otp = phone.findViewById(R.id.otp_view);
        // Typing waits until the code field becomes enabled after the request.
        waitFor("the code field", otp::isEnabled);
        // No button is pressed after this, so filling the field is expected to send the code.
        otp.setText(lastMessage("dewi").replaceAll("\\D", ""));
        waitFor("the screen to close", phone::isFinishing);
        assertTrue(post("api/v2/my_verification", "auth_username=dewi&auth_token=" + config().getToken())
                .getJSONObject("results").getJSONObject("verifications").getJSONObject("phone").getBoolean("verified"));
    }
}
