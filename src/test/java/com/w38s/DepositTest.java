/*
 * Robolectric tests for deposits: a request is made, its details open, cancelling it shows
 * "Dibatalkan" in the history, and an amount above the chosen method's limit is refused on the
 * device. Each screen is opened through open, which pauses frames and holds the server's store
 * while the screen sets up, so the menu exists before any answer arrives. The payment method is
 * picked from the drop-down by its position in the list.
 */
package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import agenpulsa.expay.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A deposit request, its details, and cancelling it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "h1600dp")
public class DepositTest extends ServerTest {

    /**
     * On a device the toolbar's menu is made on the first frame, before the server can answer; under Robolectric an
     * answer may come first. The stand-in answers each request holding its store, so the test holds it until then.
     */
    <T extends Activity> T open(Class<T> type, Intent intent) {
        // Frames come with the looper's clock, not ahead of it: the details' arrow bounces for ever.
        ShadowChoreographer.setPaused(true);
        T activity;
        // The store is read by reflection from the inherited server, and locking it stops the
        // server from answering until setup and 100 ms of looper time have run.
        synchronized (ReflectionHelpers.getField(server, "store")) {
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // The ChoreographerShadow stays paused after this returns, so later frames still come
            // only as the looper clock moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return activity;
    }

    @Test
    public void depositRequestOpensItsDetailsAndCancellingChangesItsStatus() throws Exception {
        signInWithStartupData("budi", "rahasia123");
        DepositActivity deposits = open(DepositActivity.class, config().getDepositIntent());
        // The request form needs the deposit terms from the server before an amount can be checked
        // against them.
        waitFor("the deposit terms", () -> deposits.depositTerms != null);
        ((TextView) deposits.findViewById(R.id.amount)).setText("50000");
        AutoCompleteTextView payment = deposits.findViewById(R.id.payment);
        payment.showDropDown();
        // Showing the drop-down and letting 50 ms pass fills its list, so the selection below has
        // rows to pick from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        payment.setListSelection(1);
        // performCompletion writes the selected entry, position 1, into the field, which must read
        // "Transfer BRI".
        payment.performCompletion();
        assertEquals("Transfer BRI", payment.getText().toString());
        deposits.findViewById(R.id.button).performClick();
        // peek leaves the started intent in place, so getNextStartedActivity can take it when the
        // details screen is built.
        waitFor("the deposit", () -> shadowOf(deposits).peekNextStartedActivity() != null);

        DepositDetailsActivity details = open(DepositDetailsActivity.class, shadowOf(deposits).getNextStartedActivity());
        RecyclerView rows = details.findViewById(R.id.recyclerView);
        waitFor("the details", () -> rows.getChildCount() > 0);
        String text = TransactionDetailsTest.text(details.findViewById(R.id.content));
        // The details must show the amount, the method, the account number "0987654321" and the
        // waiting status together.
        assertTrue(text, text.contains("Rp 50.000") && text.contains("Transfer BRI") && text.contains("0987654321")
                && text.contains("Menunggu Pembayaran"));

        // The first menu item is the cancel action; it exists only because open kept the server's
        // answer back until the menu was made.
        assertEquals("Batalkan Deposit", details.menu.getItem(0).getTitle().toString());
        details.menu.performIdentifierAction(details.menu.getItem(0).getItemId(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the cancel", details::isFinishing);
        // After cancelling, the details screen starts the deposit list, whose history shows the
        // new status.
        DepositActivity after = open(DepositActivity.class, shadowOf(details).getNextStartedActivity());
        RecyclerView history = after.findViewById(R.id.recyclerView);
        waitFor("the history", () -> history.getChildCount() > 0);
        assertTrue(TransactionDetailsTest.text(history), TransactionDetailsTest.text(history).contains("Dibatalkan"));
    }

    @Test
    public void anAmountAboveThePaymentMethodsLimitIsRefusedBeforeItIsSent() throws Exception {
        String token = signInWithStartupData("budi", "rahasia123");
        DepositActivity deposits = open(DepositActivity.class, config().getDepositIntent());
        waitFor("the deposit terms", () -> deposits.depositTerms != null);
        ((TextView) deposits.findViewById(R.id.amount)).setText("3000000");
        AutoCompleteTextView payment = deposits.findViewById(R.id.payment);
        payment.showDropDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Position 2 is the QRIS method, which the error message names.
        payment.setListSelection(2);
        payment.performCompletion();
        deposits.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Deposit melalui QRIS minimal Rp10.000 dan maksimal Rp2.000.000"));
        // An empty first page of deposit history shows that the refused request never reached the
        // server.
        assertEquals(0, post("api/v2/get", "auth_username=budi&auth_token=" + token + "&requests[deposit_history][page]=1")
                .getJSONObject("deposit_history").getJSONArray("results").length());
    }
}
