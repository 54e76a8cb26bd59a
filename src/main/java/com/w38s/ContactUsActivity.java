/*
 * Sends a feedback message to the "send-feedback" endpoint, prefixed with transaction details when
 * a Transaction is passed in the intent. Sends are throttled by a 120-second cooldown based on the
 * last send time kept in settings. onCreate fills the transaction card and resumes any remaining
 * cooldown before wiring the send button. A successful send stores the time, starts the cooldown,
 * shows the server message and closes the screen.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import app.dialog.LoginErrorDialogs;
import app.dialog.LoadingDialog;
import app.account.Transaction;
import app.ui2.ApiClient;
import app.ui2.Toaster;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends BaseActivity {

    Transaction transaction;
    ApiClient apiClient;
    MaterialButton sendButton;
    CountDownTimer cooldownTimer;
    /**
     * Measured in seconds and compared against epoch seconds from System.currentTimeMillis() /
     * 1000, matching the stored last-send time.
     */
    int cooldownSeconds = 120;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed () {
                finish();
            }
        });
        toolbar.setNavigationOnClickListener((v) -> {
            getOnBackPressedDispatcher().onBackPressed();
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getIntent().getSerializableExtra("transaction") != null) {
            transaction = (Transaction) getIntent().getSerializableExtra("transaction");
        }
        apiClient = new ApiClient(this);
        if (transaction != null) {
            ImageView image = findViewById(R.id.image);
            // The image appears only when settings allow product images and the transaction has a
            // non-empty URL, which is made absolute before loading.
            if (settings.shouldShowProductImage() && !transaction.getImageUrl().isEmpty()) {
                Glide.with(context).load(settings.toAbsoluteUrl(transaction.getImageUrl())).placeholder(R.drawable.image_default).error(R.drawable.image_broken).into(image);
                image.setVisibility(View.VISIBLE);
            }
            TextView product = findViewById(R.id.product);
            product.setText(transaction.getProductName());
            TextView provider = findViewById(R.id.provider);
            provider.setText(transaction.getProviderName());
            TextView voucher = findViewById(R.id.voucher);
            voucher.setText(transaction.getVoucherName());
            String transactionIdFormat = getString(R.string.transaction_id_);
            TextView transactionId = findViewById(R.id.transactionId);
            transactionId.setText(transactionIdFormat.replace("{ID}", String.valueOf(transaction.getTransactionId())));
            String statusFormat = getString(R.string.status_);
            TextView status = findViewById(R.id.status);
            status.setText(statusFormat.replace("{STATUS}", transaction.getStatus()));
            // This local card view hides the transaction field inside the block; tapping the card
            // closes the screen.
            MaterialCardView transaction = findViewById(R.id.transaction);
            transaction.setOnClickListener((v) -> {
                getOnBackPressedDispatcher().onBackPressed();
            });
            transaction.setVisibility(View.VISIBLE);
        }
        TextInputEditText message = findViewById(R.id.message);
        sendButton = findViewById(R.id.button);
        long now = System.currentTimeMillis() / 1000;
        // Remaining time = last send - (now - 120). For example, with the last send at 1000 and
        // now at 1050, 1000 > 930, so the button stays disabled for 70 more seconds.
        if (settings.getLastSendFeedback() > now - cooldownSeconds) {
            startCooldown((int) (settings.getLastSendFeedback() - (now - cooldownSeconds)));
        }
        sendButton.setOnClickListener((v) -> {
            // Messages shorter than two characters are ignored with no feedback to the user.
            if (message.getText() != null && message.getText().toString().length() > 1) {
                sendFeedback(message.getText().toString());
            }
        });
    }

    private void sendFeedback (String content) {
        String helpWhatsapp = (String) settings.getConfigValue("trx_help_wa", "");
        // A non-cancellable dialog covers the screen during the request and is dismissed in both
        // callbacks.
        LoadingDialog loader = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.processing)).setCancelable(false).build();
        loader.show();
        Map params = settings.buildRequestParams();
        params.put("message", buildMessage(content).toString());
        apiClient.post(settings.buildUrl("send-feedback"), params, new ApiClient.ResultListener() {
            @Override
            public void onError (String errorMessage) {
                loader.dismiss();
                LoginErrorDialogs.showErrorDialog(context, errorMessage, false);
            }
            @Override
            public void onSuccess (String result) {
                loader.dismiss();
                try {
                    JSONObject jObject = new JSONObject(result);
                    if (jObject.getBoolean("success")) {
                        // Stored in seconds, so reopening the screen within 120 seconds resumes
                        // the cooldown through the check in onCreate.
                        settings.saveLastSendFeedback(System.currentTimeMillis() / 1000);
                        startCooldown(cooldownSeconds);
                        Toaster.makeToast(context, jObject.getString("message"), Toast.LENGTH_LONG, Toaster.SUCCESS).show();
                        getOnBackPressedDispatcher().onBackPressed();
                    } else {
                        LoginErrorDialogs.showErrorDialog(context, jObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    /**
     * Disables the send button and counts down once per second, showing whole seconds left next to
     * the label. It restores the label and re-enables the button when done, then clears the timer
     * field.
     */
    private void startCooldown (int seconds) {
        sendButton.setEnabled(false);
        // The long multiplier keeps the millisecond total in long arithmetic.
        cooldownTimer = new CountDownTimer(seconds * 1000L, 1000) {
            @Override public void onTick (long millisUntilFinished) {
                // Integer division truncates, so 69500 ms left shows as 69.
                long sec = millisUntilFinished / 1000;
                String text = getString(R.string.send) + " (" + sec + ")";
                sendButton.setText(text);
            }
            @Override
            public void onFinish () {
                sendButton.setText(R.string.send);
                sendButton.setEnabled(true);
                cooldownTimer = null;
            }
        }.start();
    }

    /**
     * Without a transaction the message is just the user's text. With one, the text is preceded by
     * a header block of transaction fields between dashed rules.
     */
    private StringBuilder buildMessage (String content) {
        StringBuilder message = new StringBuilder();
        if (transaction != null) {
            message.append("*Komplain Trx*\n\n").append("---------------------\n").append("ID Trx: ").append(transaction.getTransactionId()).append("\n").append("Jenis Produk: ").append(transaction.getProductName()).append("\n").append("Kategori: ").append(transaction.getProviderName()).append("\n").append("Nominal: ").append(transaction.getVoucherName()).append("\n").append("No Tujuan: ").append(transaction.getPhone()).append("\n");
            // The customer id line is left out when the value is null, empty or the literal string
            // "null".
            if (transaction.getCustomerId() != null && !transaction.getCustomerId().isEmpty() && !transaction.getCustomerId().equals("null")) {
                message.append("ID Pelanggan: ").append(transaction.getCustomerId()).append("\n");
            }
            message.append("---------------------\n\n");
        }
        message.append(content);
        return message;
    }

}
