/*
 * Drives the transaction PIN screens against the test server and checks each outcome by asking the
 * server whether a PIN is accepted. The edit-pin link opens a chain of sheets, each with an OTP
 * field; filling one opens the next after 300 ms, and the last sends the change. In the forgot-PIN
 * case, a code taken from the account's latest message takes the place of the current PIN.
 */
package com.w38s;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import agenpulsa.expay.R;
import com.w38s.settings.PinTrxActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The transaction PIN sheet (link /in-app/settings/edit-pin): current PIN, new PIN, confirmation. */
@RunWith(RobolectricTestRunner.class)
public class TransactionPinTest extends ServerTest {
    /**
     * Set by sign-in at the start of each test and read by confirmWith, so confirmWith only works
     * after a sign-in.
     */
    private String token;

    private void openPinSheet() throws Exception {
        token = signInWithStartupData("budi", "rahasia123");
        Robolectric.buildActivity(SettingsActivity.class,
                link("/in-app/settings/edit-pin")).setup();
        // Waits for the OTP field itself, not just any dialog, so that type() finds the field on
        // the newest dialog.
        waitFor("the PIN sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.otp_view) != null);
    }

    /** Types the digits into the sheet on top, which opens the next one (or sends the change) 300 ms later. */
    private static void type(String digits) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.otp_view)).setText(digits);
        // Moving the clock past the 300 ms delay puts the next sheet on top. Without it, the
        // following digits would land in the same sheet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The server's answer to a settings change confirmed with this PIN. */
    private JSONObject confirmWith(String pin) throws Exception {
        // A right PIN also sets the print_footer setting to x on the server.
        return post("api/v2/get", "auth_username=budi&auth_token=" + token + "&requests[settings][action]=set"
                + "&requests[settings][key]=print_footer&requests[settings][value]=x&requests[settings][pin]=" + pin)
                .getJSONObject("settings");
    }

    /** The link /in-app/settings/pin-trx sets a new transaction PIN on its own screen. */
    @Test
    public void thePinTrxScreenSetsTheTransactionPin() throws Exception {
        token = signInWithStartupData("budi", "rahasia123");
        Robolectric.buildActivity(SettingsActivity.class, link("/in-app/settings/pin-trx")).setup();
        // The link hands off to PinTrxActivity, where four digits and a button press set the PIN,
        // unlike the six-digit sheets.
        PinTrxActivity screen = next(PinTrxActivity.class);
        ((TextView) screen.findViewById(R.id.otp_view)).setText("4321");
        screen.findViewById(R.id.button).performClick();
        waitFor("the new PIN", screen::isFinishing);
        assertEquals(true, confirmWith("4321").getBoolean("success"));
    }

    @Test
    public void rightCurrentPinChangesIt() throws Exception {
        openPinSheet();
        type("123456");
        type("246810");
        type("246810");
        waitFor("the answer", () -> "PIN berhasil diubah".equals(toast()));
        assertEquals(true, confirmWith("246810").getBoolean("success"));
        assertEquals("PIN salah", confirmWith("123456").getString("message"));
    }

    @Test
    public void wrongCurrentPinIsRefused() throws Exception {
        openPinSheet();
        type("111111");
        type("246810");
        type("246810");
        waitFor("the answer", () -> "PIN lama salah".equals(toast()));
        // The refused attempt left the old PIN, 123456, in force.
        assertEquals(true, confirmWith("123456").getBoolean("success"));
    }

    /** Forgot PIN on the first sheet: the server sends a code, which then stands in for the current PIN. */
    @Test
    public void forgottenPinIsResetWithTheSentCode() throws Exception {
        openPinSheet();
        ShadowDialog.getLatestDialog().findViewById(R.id.forgot_pin).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A one-element array lets the lambda hand back the view it found, because a lambda cannot
        // assign to a local variable.
        TextView[] message = new TextView[1];
        waitFor("the code sheet", () -> (message[0] = ShadowDialog.getLatestDialog().findViewById(R.id.message)) != null);
        assertEquals("Kode verifikasi telah dikirim ke 0812****890", message[0].getText().toString());
        // Keeps only the digits of the message, so text reading code 12-34 gives 1234, and enters
        // them where the current PIN would go.
        type(lastMessage("budi").replaceAll("\\D", ""));
        type("135790");
        type("135790");
        waitFor("the answer", () -> "PIN berhasil diubah".equals(toast()));
        assertEquals(true, confirmWith("135790").getBoolean("success"));
    }
}
