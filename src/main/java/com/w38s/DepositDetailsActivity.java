/*
 * Shows one deposit's details and lets the user cancel it, confirm its transfer or file a
 * complaint. onCreate reads the deposit id and calls loadDeposit, whose single request returns the
 * deposit and the payment methods. showDepositDetails then either fills the layout or hands the
 * deposit to a web page. Confirmation goes straight to confirmPayment for some banks and through
 * fetchCaptcha and showCaptchaDialog for the rest. A result that is not a success locks the
 * confirm button for 30 seconds, and the start time is saved in settings so a reload keeps the
 * lock. Reloads restart the activity with its own intent.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.DepositItemMapper;
import app.account.PaymentMethod;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.ui2.ApiClient;
import app.ui2.Toaster;
import app.ui2.WebAppInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import adapters.TransactionDetailsAdapter;

import app.dialog.LoginErrorDialogs;
import app.dialog.ThemedDialogBuilder;
import app.dialog.WebSheetDialog;

import app.dialog.LoadingDialog;

public class DepositDetailsActivity extends BaseActivity {

    /**
     * Filled by loadDeposit just before showDepositDetails runs, and the handlers that read it are
     * only wired up inside showDepositDetails.
     */
    DepositItemMapper deposit;
    ApiClient apiClient;
    ImageView arrowView;
    MaterialButton confirmButton;
    /**
     * The running confirm lockout timer, set back to null by its onFinish.
     */
    CountDownTimer countDownTimer;
    /**
     * loadDeposit sets this to an empty string on each successful load, and requestCaptcha fetches
     * a captcha whenever it is null or empty.
     */
    String captchaToken;
    SwipeRefreshLayout refreshLayout;
    /**
     * The toolbar menu, saved by onCreateOptionsMenu so that showDepositDetails can add the cancel
     * action once the deposit has loaded.
     */
    Menu menu;

    /**
     * Either redirects to the web deposit page and finishes, or reveals the content and builds the
     * detail list, help button and, for cancellable deposits only, the cancel action, account
     * block and confirm section.
     */
    private void showDepositDetails() {
        // Payment codes that are shown natively; a cancellable deposit with any other code is
        // shown on the website instead.
        String[] bankPayments = new String[] {
                "bank_bca","bank_bri","bank_bri2","bank_bris","bank_bni","bank_mandiri","bank_bsm",
                "bank_permata","bank_muamalat","bank_danamon","bank_cimb","bank_jatim","bank_bjb"
        };
        // && binds tighter than ||, so one specific host always redirects; otherwise only a
        // cancellable deposit whose code is outside bankPayments does. For example, a cancellable
        // "bank_bca" deposit stays in the app, and a deposit that can't be cancelled stays in the
        // app whatever its code.
        if (settings.getHost().equals("alpha-store.example") || deposit.isCancellable() && !Arrays.asList(bankPayments).contains(deposit.getPaymentCode())) {
            settings.openLink(settings.buildUrl("akun/deposit/view/" + deposit.getDepositId()));
            finish();
            return;
        }
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.title)).setText(settings.getCustomMessageRes("deposit_details", R.string.deposit_details));
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new TransactionDetailsAdapter(deposit.getDetails(), null));

        // Tombol bantuan
        findViewById(R.id.help).setOnClickListener(view -> showHelp());

        // menu must already be set here; this relies on onCreateOptionsMenu having run before the
        // deposit reply arrives.
        if (deposit.isCancellable()) {
            // Aksi batalkan deposit
            MenuItem cancelItem = menu.add(settings.getCustomMessageRes("cancel_deposit", R.string.cancel_deposit));
            cancelItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            cancelItem.setIcon(R.drawable.ic_close_white_24dp);
            cancelItem.setOnMenuItemClickListener(menuItem -> {
                confirmCancel();
                return true;
            });
            // Info rekening deposit
            if (deposit.getAccountInfo() != null) {
                TextView paymentTitle = findViewById(R.id.paymentName);
                paymentTitle.setText(deposit.getPaymentName());
                // If the logo loads, it replaces the text name. On failure the name stays visible,
                // so the error callback has nothing to do.
                if (!deposit.getPaymentLogoUrl().isEmpty()) {
                    ImageView paymentLogo = findViewById(R.id.paymentLogo);
                    Picasso.get().load(settings.appendThemeParam(deposit.getPaymentLogoUrl())).into(paymentLogo, new Callback() {
                        @Override
                        public void onSuccess() {
                            paymentLogo.setVisibility(View.VISIBLE);
                            paymentTitle.setVisibility(View.GONE);
                        }
                        @Override
                        public void onError(Exception e) {}
                    });
                }
                // Nomor rekening
                TextView accountNumber = findViewById(R.id.account);
                // The account info map is read as text under the keys "account" and "name"; the
                // same "account" value is what the tap below copies.
                accountNumber.setText((CharSequence) deposit.getAccountInfo().get("account"));
                accountNumber.setOnClickListener(v -> {
                    // Copy
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // getSystemService may return null, and then the tap does nothing and no toast
                    // appears.
                    if (clipboard != null) {
                        String text = getString(R.string.account_number);
                        clipboard.setPrimaryClip(ClipData.newPlainText(text, (CharSequence) deposit.getAccountInfo().get("account")));
                        Toaster.make(context, getString(R.string.account_number_copied), Toast.LENGTH_SHORT, Toaster.STYLE_DEFAULT).show();
                    }
                });
                // Atas nama
                ((TextView) findViewById(R.id.accountName)).setText((CharSequence) deposit.getAccountInfo().get("name"));
                // Jumlah transfer
                TextView amount = findViewById(R.id.paymentAmount);
                amount.setText(deposit.getAmountText());
                amount.setOnClickListener(v -> {
                    // Copy
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        String text = getString(R.string.transfer_amount);
                        clipboard.setPrimaryClip(ClipData.newPlainText(text, deposit.getAmountText()));
                        Toaster.make(context, getString(R.string.transfer_amount_copied), Toast.LENGTH_SHORT, Toaster.STYLE_DEFAULT).show();
                    }
                });
                ((TextView) findViewById(R.id.transfer_help)).setText(getResources().getString(R.string.transfer_help).replace("{DATE}", deposit.getExpiryDate()));
                findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
            }
            // Konfirmasi pembayaran
            if (isBankEnabled(deposit.getPaymentCode())) {
                // The confirm section appears only if the payment code is also an enabled method
                // in the list that loadDeposit saved.
                arrowView = findViewById(R.id.arrow);
                // post waits until layout so getHeight returns the measured height; read at once
                // it could still be zero. The arrow then keeps bouncing by its own height.
                arrowView.post(() -> moveArrowDown(arrowView.getHeight()));
                confirmButton = findViewById(R.id.confirm_button);
                // The listed codes confirm without a captcha. Every other code, such as
                // "bank_bri2", goes through requestCaptcha first.
                confirmButton.setOnClickListener(v -> {
                    // Bank yang dikonfirmasi tanpa kode keamanan
                    switch (deposit.getPaymentCode()) {
                        case "bank_bca":
                        case "bank_bni":
                        case "bank_bri":
                        case "bank_mandiri":
                        case "bank_jatim":
                        case "bank_danamon":
                        case "bank_muamalat":
                            confirmPayment(null, null, null);
                            break;
                        default:
                            requestCaptcha();
                    }
                });
                // Times are whole seconds. If the last confirmation was saved at second 1000 and
                // now is 1010, then 1000 > 980 holds and the countdown runs 1000 - 980 = 20
                // seconds, the rest of the 30-second lockout.
                long time = System.currentTimeMillis() / 1000;
                if (settings.getLastConfirmPayment() > time - 30) {
                    startConfirmCountdown((int) (settings.getLastConfirmPayment() - (time - 30)));
                }
                findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    // Konfirmasi pembatalan
    private void confirmCancel() {
        // "Yes" sits on the negative button and "no" on the positive one. Yes posts the cancel
        // request with the deposit id behind a loading dialog the user can't cancel, and
        // CancelDepositCallback dismisses it and handles the reply.
        new ThemedDialogBuilder(context)
                .setTitle(settings.getCustomMessageRes("cancel_deposit", R.string.cancel_deposit))
                .setMessage(settings.getCustomMessageRes("cancel_deposit_message", R.string.cancel_deposit_message))
                .setNegativeButtonRes(R.string.yes, (dialog, which) -> {
                    LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                            .setMessage(getString(R.string.processing)).setCancelable(false).build();
                    loadingDialog.show();
                    Map<String, String> params = settings.buildRequestParams();
                    params.put("id", String.valueOf(deposit.getDepositId()));
                    apiClient.post(settings.buildApiUrl("cancel_deposit"), params,
                            new CancelDepositCallback(this, loadingDialog));
                })
                .setPositiveButtonRes(R.string.no, (dialog, which) -> {
                })
                .show();
    }

    // Konfirmasi pembayaran
    private void confirmPayment(String captcha, String tokenKey, String token) {
        // Posts the confirmation to a path built from the payment code and deposit id. The captcha
        // answer and token pair are added only when present; the banks that skip the captcha pass
        // nulls.
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = settings.buildRequestParams();
        if (captcha != null) {
            params.put("captcha", captcha);
        }
        // tokenKey is used as the form field name, so the token decoded in fetchCaptcha decides
        // which parameter carries the value.
        if (tokenKey != null && token != null) {
            params.put(tokenKey, token);
        }
        apiClient.post(settings.buildUrl("/payment/" + deposit.getPaymentCode() + "/deposit/" + deposit.getDepositId() + "?format=json"),
                params, new ApiClient.ResultListener() {
                    @Override
                    public void onSuccess(String output) {
                        loadingDialog.dismiss();
                        // This flag only changes the outcome in the success branch. A false flag
                        // or an unparsable body falls through to the same lockout as a network
                        // error.
                        boolean success = true;
                        try {
                            JSONObject responseObj = new JSONObject(output);
                            success = responseObj.getBoolean("success");
                            // A success reloads the screen by restarting this activity with its
                            // own intent and finishing this instance, so none of the lockout below
                            // runs.
                            if (success) {
                                // Muat ulang
                                startActivity(getIntent());
                                finish();
                                return;
                            }
                        } catch (JSONException ignored) {}
                        // Any result that is not a success, a JSON error included, saves the time
                        // and locks the button for 30 seconds. It still shows the same
                        // success-styled result toast as onError.
                        settings.saveLastConfirmPayment(System.currentTimeMillis() / 1000);
                        startConfirmCountdown(30);
                        Toaster.make(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, Toaster.STYLE_SUCCESS).show();
                    }

                    @Override
                    public void onError(String errorMsg) {
                        loadingDialog.dismiss();
                        settings.saveLastConfirmPayment(System.currentTimeMillis() / 1000);
                        startConfirmCountdown(30);
                        Toaster.make(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, Toaster.STYLE_SUCCESS).show();
                    }
                });
    }

    // Dapatkan token kode keamanan untuk konfirmasi
    private void requestCaptcha() {
        // Minta kode keamanan untuk konfirmasi
        if (captchaToken != null && !captchaToken.isEmpty()) {
            return;
        }
        // Starts a fresh captcha by passing an empty token. Because loadDeposit resets
        // captchaToken to empty, this path runs on each confirm tap after a load.
        fetchCaptcha("");
    }

    // Dapatkan data deposit
    private void loadDeposit(int depositId) {
        // One "get" request bundles three named sub-requests: recaptcha_key, payments, and
        // deposit_details for this id. The reply holds a sub-object per request with its own
        // success flag. Each failure (outer flag false, deposit not found, a JSON error or a
        // network error) shows a toast and finishes the activity.
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = settings.buildRequestParams();
        params.put("requests[0]", "recaptcha_key");
        params.put("requests[1]", "payments");
        params.put("requests[deposit_details][id]", String.valueOf(depositId));
        apiClient.post(settings.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String output) {
                loadingDialog.dismiss();
                try {
                    JSONObject responseObj = new JSONObject(output);
                    if (responseObj.getBoolean("success")) {
                        captchaToken = "";
                        JSONObject data = responseObj.getJSONObject("deposit_details");
                        if (data.getBoolean("success")) {
                            deposit = DepositItemMapper.fromJson(context, data.getJSONObject("results"));
                            // Simpan data metode pembayaran
                            JSONObject paymentMethods = responseObj.getJSONObject("payments");
                            // Payment methods are saved before showDepositDetails so that
                            // isBankEnabled reads the list just fetched.
                            settings.savePayments(paymentMethods.getJSONArray("results"));
                            showDepositDetails();
                        } else {
                            Toaster.make(context, settings.getCustomMessageRes("deposit_not_found", R.string.deposit_not_found), Toast.LENGTH_LONG, Toaster.STYLE_ERROR).show();
                            finish();
                        }
                    } else {
                        Toaster.make(context, responseObj.getString("message"), Toast.LENGTH_LONG, Toaster.STYLE_ERROR).show();
                        finish();
                    }
                } catch (JSONException e) {
                    Toaster.make(context, e.getMessage(), Toast.LENGTH_LONG, Toaster.STYLE_ERROR).show();
                    finish();
                }
            }

            @Override
            public void onError(String errorMsg) {
                loadingDialog.dismiss();
                Toaster.make(context, errorMsg, Toast.LENGTH_LONG, Toaster.STYLE_ERROR).show();
                finish();
            }
        });
    }

    /**
     * One host goes straight to the contact screen. Otherwise a non-empty help URL (default
     * "help/deposit") gets the deposit id added and opens in a web sheet, while an empty config
     * value shows the local help dialog with two complaint choices.
     */
    private void showHelp() {
        if (settings.getHost().equals("beta-store.example")) {
            startActivity(new Intent(context, ContactUsActivity.class));
            return;
        }
        String helpUrl = (String) settings.getConfigValue("dep_help_url", "help/deposit");
        if (!helpUrl.isEmpty()) {
            // A URL containing "&" gets "&id=" and any other gets "?id="; with the default value,
            // deposit 42 gives "help/deposit?id=42" before it is made absolute.
            if (helpUrl.contains("&")) {
                helpUrl += "&id=" + deposit.getDepositId();
            } else {
                helpUrl += "?id=" + deposit.getDepositId();
            }
            new WebSheetDialog(this, loader).showHelp(settings.toAbsoluteUrl(helpUrl));
        } else {
            View dialogView = View.inflate(context, R.layout.deposit_help_dialog, null);
            ThemedDialogBuilder builder = new ThemedDialogBuilder(context);
            builder.setCustomTitleView(dialogView);
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            // Listeners are attached once the dialog is shown. Each help choice dismisses this
            // dialog and opens the complaint sheet with its own preset message.
            dialog.setOnShowListener(alertDialog -> {
                dialogView.findViewById(R.id.help1).setOnClickListener(v -> {
                    dialog.dismiss();
                    showComplaintDialog(getString(R.string.transaction_help1));
                });
                dialogView.findViewById(R.id.help2).setOnClickListener(v -> {
                    dialog.dismiss();
                    showComplaintDialog(getString(R.string.transaction_help2));
                });
                // Tombol close
                dialogView.findViewById(R.id.close).setOnClickListener(v -> dialog.dismiss());
            });
            dialog.show();
        }
    }

    /**
     * Refuses with a warning toast if a complaint was sent less than 120 seconds ago; one saved at
     * second 1000 blocks until second 1120, when 1000 > 1000 fails. Otherwise it shows a bottom
     * sheet form whose send button posts the complaint to "send-feedback", and
     * SendFeedbackCallback records the new send time on success.
     */
    private void showComplaintDialog(String message) {
        long lastSendFeedback = settings.getLastSendFeedback();
        if (lastSendFeedback > (System.currentTimeMillis() / 1000) - 120) {
            Toaster.make(context, getString(R.string.send_feedback_notice), Toast.LENGTH_LONG, Toaster.STYLE_WARNING).show();
            return;
        }
        View dialogView = View.inflate(context, R.layout.payment_help_dialog, null);
        ((TextView) dialogView.findViewById(R.id.message)).setText(message);
        AutoCompleteTextView bankName = dialogView.findViewById(R.id.bankName);
        TextInputEditText accountName = dialogView.findViewById(R.id.accountName);
        TextInputEditText accountNumber = dialogView.findViewById(R.id.accountNumber);
        TextInputEditText amount = dialogView.findViewById(R.id.amount);
        TextInputEditText date = dialogView.findViewById(R.id.date);
        MaterialButton button = dialogView.findViewById(R.id.button);
        // Daftar bank
        String[] banks = new String[] {
                "BANK BRI","BANK MANDIRI","BANK BCA","BANK BNI","BANK BTN","BANK CIMB NIAGA","BANK OCBC NISP","BANK MAYBANK",
                "BANK DANAMON","BANK PERMATA","BANK BJB","BANK HSBC","BANK DBS","BANK BUKOPIN","BANK MAYAPADA","BANK MEGA"
        };
        // The bank names are only suggestions in the dropdown; the auto-complete field still takes
        // any typed text.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, banks);
        bankName.setAdapter(adapter);
        // Tanggal transfer
        date.setInputType(InputType.TYPE_NULL);
        // The field has no input type, so the soft keyboard stays closed and the date is entered
        // through the calendar dialog that opens when the field gains focus.
        date.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // Pilih tanggal, maksimal hari ini
                CalendarView calendarView = new CalendarView(context);
                // Capped at the current moment, so a future transfer date can't be picked.
                calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
                Dialog dateDialog = new ThemedDialogBuilder(context)
                        .setTitleRes(R.string.transfer_date)
                        .setCustomTitleView(calendarView)
                        .setOnDismissListener(d -> {
                            // Clearing focus on dismiss lets the next tap focus the field again
                            // and reopen the calendar.
                            date.clearFocus();
                        })
                        .create();
                dateDialog.setOnShowListener(d -> {
                    // Fills the field as DD-MM-YYYY. The month is zero-based and one-digit values
                    // get a leading zero, so day 5 in month index 2 becomes "05-03-" followed by
                    // the year.
                    calendarView.setOnDateChangeListener((view1, year, month, dayOfMonth) -> {
                        String d2 = String.valueOf(dayOfMonth);
                        String m2 = String.valueOf(month + 1);
                        String y2 = String.valueOf(year);
                        d2 = d2.length() == 1 ? "0" + d2 : d2;
                        m2 = m2.length() == 1 ? "0" + m2 : m2;
                        String sDate = d2 + "-" + m2 + "-" + y2;
                        date.setText(sDate);
                        dateDialog.dismiss();
                    });
                });
                dateDialog.show();
            }
        });
        // Tampilkan dialog laporan
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(dialogView);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // The peek height is set to the form's height so the sheet opens showing the whole
                // form rather than part of it.
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(dialogView.getHeight());
            }
            // Tombol close
            dialogView.findViewById(R.id.close).setOnClickListener(view -> d.dismiss());
            // Tombol kirim
            button.setOnClickListener(view -> {
                // The complaint text is a configurable prefix, the deposit id, the preset message,
                // then one labelled line per form field.
                String message2 = settings.getCustomMessageValue("deposit_id_complaint", "Komplain Deposit ID:") + " " + deposit.getDepositId() + " > " + message;
                message2 += "\nBANK: " + bankName.getText().toString();
                message2 += "\nNAMA: " + Objects.requireNonNull(accountName.getText());
                message2 += "\nNO. REK: " + Objects.requireNonNull(accountNumber.getText());
                message2 += "\nJUMLAH: " + Objects.requireNonNull(amount.getText());
                message2 += "\nTANGGAL: " + Objects.requireNonNull(date.getText());
                String waNumber = (String) settings.getConfigValue("dep_help_wa", "");
                LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                        .setMessage(getString(R.string.processing)).setCancelable(false).build();
                loadingDialog.show();
                Map<String, String> params = settings.buildRequestParams();
                params.put("message", message2);
                // The invoice id goes with the message so the complaint can be matched to this
                // deposit's invoice.
                params.put("invoice_id", deposit.getInvoiceId());
                apiClient.post(settings.buildApiUrl("send-feedback"), params, new SendFeedbackCallback(this, loadingDialog, d));
            });
        });
        dialog.show();
    }

    /**
     * Scans the saved payment methods in order. It returns true for the first entry whose code
     * equals paymentCode and is enabled, and false for an empty list or no match.
     */
    private boolean isBankEnabled(String paymentCode) {
        ArrayList<PaymentMethod> payments = settings.getPayments();
        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).getCode().equals(paymentCode) && payments.get(i).isEnabled()) {
                return true;
            }
        }
        return false;
    }

    // Dapatkan token kode keamanan dari server
    private void fetchCaptcha(String token) {
        // Asks for a captcha for this deposit's payment code, passing the given token. The reply's
        // token is Base64. Decoded, it is split on ":" into a field name and its value, which
        // showCaptchaDialog later passes to confirmPayment along with the typed code.
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = settings.buildRequestParams();
        params.put("requests[payment_captcha][payment]", deposit.getPaymentCode());
        params.put("requests[payment_captcha][token]", token);
        apiClient.post(settings.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onSuccess(String output) {
                loadingDialog.dismiss();
                try {
                    JSONObject responseObj = new JSONObject(output);
                    if (responseObj.getBoolean("success")) {
                        JSONObject data = responseObj.getJSONObject("payment_captcha");
                        if (data.getBoolean("success")) {
                            String tokenBase64 = data.getJSONObject("results").getString("token");
                            byte[] tokenBytes = Base64.decode(tokenBase64, Base64.DEFAULT);
                            String[] tokenArray = new String(tokenBytes).split(":");
                            // Tampilkan dialog captcha
                            showCaptchaDialog(data.getJSONObject("results").getString("captcha"), tokenArray[0], tokenArray[1]);
                        } else {
                            LoginErrorDialogs.showErrorDialog(context, data.getString("message"), false);
                        }
                    } else {
                        LoginErrorDialogs.showErrorDialog(context, responseObj.getString("message"), false);
                    }
                } catch (JSONException e) {
                    LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String errorMsg) {
                loadingDialog.dismiss();
                LoginErrorDialogs.showErrorDialog(context, errorMsg, false);
            }
        });
    }

    // Tampilkan dialog kode keamanan
    private void showCaptchaDialog(String captcha, String tokenKey, String token) {
        // Only image data URLs are accepted; anything else shows a generic error toast and no
        // dialog.
        if (!captcha.startsWith("data:image/")) {
            Toaster.make(context, getString(R.string.error), Toast.LENGTH_SHORT, Toaster.STYLE_ERROR).show();
            return;
        }
        View dialogView = View.inflate(context, R.layout.captcha_dialog, null);
        ImageView image = dialogView.findViewById(R.id.image);
        TextInputEditText code = dialogView.findViewById(R.id.code);
        // Strips a PNG or JPEG data-URL prefix to leave raw Base64; the flag 0 equals
        // Base64.DEFAULT.
        String base64String = captcha.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");
        byte[] imageBytes = Base64.decode(base64String, 0);
        image.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes,0,imageBytes.length));
        // Bangun dan tampilkan dialog
        new ThemedDialogBuilder(context)
                .setTitleRes(R.string.security_code)
                .setMessage(getString(R.string.security_code_message))
                .setCustomTitleView(dialogView)
                .setNegativeButtonRes(R.string.send, (dialog, which) -> {
                    String codeString = Objects.requireNonNull(code.getText()).toString();
                    // Codes shorter than three characters are rejected with a toast and no request
                    // is sent.
                    if (codeString.length() >= 3) {
                        confirmPayment(codeString, tokenKey, token);
                    } else {
                        Toaster.make(context, getString(R.string.incorrect_security_code), Toast.LENGTH_SHORT, Toaster.STYLE_ERROR).show();
                    }
                })
                .setPositiveButtonRes(R.string.cancel, (dialog, which) -> {})
                .setCancelable(false)
                .show();
    }

    /**
     * Disables the confirm button and shows the seconds left in its label, then restores the
     * label, re-enables the button and clears countDownTimer after time seconds. confirmButton is
     * already set whenever this runs, because both callers are reached only after the confirm
     * section is built.
     */
    private void startConfirmCountdown(int time) {
        confirmButton.setEnabled(false);
        countDownTimer = new CountDownTimer(time * 1000L, 1000) {
            @Override
            public void onTick(long l) {
                // Integer division truncates, so 29,999 ms left shows as 29.
                long secondsLeft = l / 1000;
                String text = getString(R.string.payment_confirm) + " (" + secondsLeft + ")";
                confirmButton.setText(text);
            }

            @Override
            public void onFinish() {
                confirmButton.setText(R.string.payment_confirm);
                confirmButton.setEnabled(true);
                countDownTimer = null;
            }
        }.start();
    }

    /**
     * Each animation's end listener starts the other one, so the arrow moves down by moveY and
     * back up in 600 ms steps for as long as the animations keep completing.
     */
    private void moveArrowDown(int moveY) {
        arrowView.animate()
                .translationY(moveY)
                .alpha(1.0f)
                .setDuration(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        moveArrowUp(moveY);
                    }
                });
    }

    /**
     * The reverse of moveArrowDown: it returns the arrow to its resting position, then starts the
     * next downward move.
     */
    private void moveArrowUp(int moveY) {
        arrowView.animate()
                .translationY(0f)
                .alpha(1.0f)
                .setDuration(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        moveArrowDown(moveY);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing or zero "id" extra leaves nothing to load, so the not-found toast is shown and
        // the activity closes before any layout is set.
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("id", 0) == 0) {
            Toaster.make(context, settings.getCustomMessageRes("deposit_not_found", R.string.deposit_not_found), Toast.LENGTH_LONG, Toaster.STYLE_ERROR).show();
            finish();
            return;
        }
        // loader is set before any help sheet can open, because showHelp passes it to
        // WebSheetDialog.
        loader = new WebAppInterface(this);
        setContentView(R.layout.deposit_details_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        apiClient = new ApiClient(this);
        // apiClient must exist before this call, since loadDeposit posts through it.
        loadDeposit(getIntent().getIntExtra("id", 0));
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh reloads by restarting this activity, which repeats the whole fetch.
        refreshLayout.setOnRefreshListener(() -> {
            startActivity(getIntent());
            finish();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu. It starts empty, and showDepositDetails adds the cancel
        // item later for cancellable deposits.
        this.menu = menu;
        return true;
    }
}
