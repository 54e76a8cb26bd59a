/*
 * Shows the account verification screen: phone, email and KTP status, loaded from the server.
 * onCreate sets the layout, header text, back handling and help button, then requests the data;
 * onResume requests it again, so the data is reloaded each time the screen comes back.
 * loadVerificationData posts to my_verification and, on success, stores the "results" object in
 * verificationData before calling showVerificationStatus. That method fills the cards, links
 * unverified phone and email cards to their verification screens by passing verificationData as a
 * JSON string, and swaps the progress bar for the content. It then builds a speed dial with
 * privacy and terms actions and an optional bottom message whose links open the same dialogs.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.card.MaterialCardView;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import app.ui2.ApiClient;
import app.ui2.WebAppInterface;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.WebSheetDialog;
import app.dialog.LoginErrorDialogs;
import app.dialog.PrivacyPolicyDialog;
import app.dialog.TermsBottomSheet;

public class VerificationsActivity extends BaseActivity {

    /**
     * Holds the server's "results" object; showVerificationStatus reads its "required" and
     * "verifications" objects, and the verification screens receive it as text.
     */
    JSONObject verificationData;

    private void loadVerificationData() {
        ApiClient apiClient = new ApiClient(this);
        // The endpoint comes from settings.buildApiUrl, and the parameters come from
        // settings.buildRequestParams.
        apiClient.post(settings.buildApiUrl("my_verification"), settings.buildRequestParams(), new ApiClient.ResultListener() {
            @Override
            public void onError(String error) {
                LoginErrorDialogs.showErrorDialog(context, error, true);
            }

            @Override
            public void onSuccess(String message) {
                try {
                    JSONObject result = new JSONObject(message);
                    // A false "success" shows the server's "message" text instead of the cards.
                    if (result.getBoolean("success")) {
                        verificationData = result.getJSONObject("results");
                        showVerificationStatus();
                    } else {
                        LoginErrorDialogs.showErrorDialog(context, result.getString("message"), true);
                    }
                } catch (JSONException e) {
                    // This also catches JSONException thrown inside showVerificationStatus, so any
                    // missing key in the results ends in this error dialog.
                    LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    /**
     * Expects "required" to hold booleans phone, email and ktp, and "verifications" to hold
     * objects phone, email and ktp, each with "data" and/or "verified"; any missing key throws to
     * the caller.
     */
    private void showVerificationStatus() throws JSONException {

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final NestedScrollView verificationLayout = findViewById(R.id.verificationLayout);

        final MaterialCardView phoneNumberCard = findViewById(R.id.phoneNumberCard);
        final TextView phoneNumber = findViewById(R.id.phoneNumber);
        final TextView phoneNumberInfo = findViewById(R.id.phoneNumberInfo);
        final MaterialCardView emailCard = findViewById(R.id.emailCard);
        final TextView email = findViewById(R.id.email);
        final TextView emailInfo = findViewById(R.id.emailInfo);
        final MaterialCardView ktpCard = findViewById(R.id.ktpCard);
        final TextView ktpInfo = findViewById(R.id.ktpInfo);
        final MaterialCardView selfieKtpCard = findViewById(R.id.selfieKtpCard);
        final TextView selfieKtpInfo = findViewById(R.id.selfieKtpInfo);


        // The config value is cast to boolean, so it has to be stored as a Boolean; true hides the
        // KTP card.
        if ((boolean) settings.getAppConfigValue("hide_ktp_verification_button", false)) {
            ktpCard.setVisibility(View.GONE);
        }

        JSONObject required = verificationData.getJSONObject("required");
        JSONObject verifications = verificationData.getJSONObject("verifications");

        ((ImageView) findViewById(R.id.icon1)).setImageResource(R.drawable.ic_whatsapp);
        ((TextView) findViewById(R.id.text2)).setText(R.string.wa_number);
        phoneNumber.setText(verifications.getJSONObject("phone").getString("data"));
        phoneNumberInfo.setText(required.getBoolean("phone") ? getString(R.string.required) : getString(R.string.option));
        // A verified item gets a check icon with its tint cleared so the icon keeps its own
        // colors; an unverified one gets a click that opens PhoneVerificationActivity.
        if (verifications.getJSONObject("phone").getBoolean("verified")) {
            final ImageView chevron1 = findViewById(R.id.chevron1);
            chevron1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_success_24dp));
            chevron1.setImageTintList(null);
        } else {
            phoneNumberCard.setOnClickListener(v -> {
                startActivity(new Intent(context, PhoneVerificationActivity.class)
                        .putExtra("verification_data", verificationData.toString())
                );
            });
        }

        email.setText(verifications.getJSONObject("email").getString("data"));
        emailInfo.setText(required.getBoolean("email") ? getString(R.string.required) : getString(R.string.option));
        if (verifications.getJSONObject("email").getBoolean("verified")) {
            final ImageView chevron2 = findViewById(R.id.chevron2);
            chevron2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_success_24dp));
            chevron2.setImageTintList(null);
        } else {
            emailCard.setOnClickListener(v -> {
                startActivity(new Intent(context, EmailVerificationActivity.class)
                        .putExtra("verification_data", verificationData.toString())
                );
            });
        }

        // When KTP is required it reads "required"; otherwise one specific host shows the "option"
        // text and every other host shows "not required".
        ktpInfo.setText(required.getBoolean("ktp") ? getString(R.string.required) : (settings.getHost().equals("shop-one.example") ? getString(R.string.option) : getString(R.string.not_required)));
        if (verifications.getJSONObject("ktp").getBoolean("verified")) {
            final ImageView chevron3 = findViewById(R.id.chevron3);
            chevron3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_success_24dp));
            chevron3.setImageTintList(null);
        }
        // Unlike phone and email, the KTP card stays clickable even when verified, and it opens
        // the link from getKtpVerificationUrl.
        ktpCard.setOnClickListener(v -> {
            settings.openLink(settings.getKtpVerificationUrl());
        });

        selfieKtpCard.setVisibility(View.GONE);


        // On these two hosts the email and KTP cards are hidden, overriding any earlier visibility
        // set above.
        if (settings.getHost().equals("shop-two.example") || settings.getHost().equals("shop-three.example")) {
            emailCard.setVisibility(View.GONE);
            ktpCard.setVisibility(View.GONE);
        }

        findViewById(R.id.buttonHome).setOnClickListener(v -> {
            getOnBackPressedDispatcher().onBackPressed();
        });

        // The content replaces the progress bar only after every field has been filled without a
        // JSON error.
        progressBar.setVisibility(View.GONE);
        verificationLayout.setVisibility(View.VISIBLE);

        final SpeedDialView speedDial = findViewById(R.id.speedDial);
        speedDial.getMainFab().setSize(1);

        final PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, true);
        privacyPolicyDialog.setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
            @Override
            public void onAgree() {
                speedDial.open();
                // Runs the same open() and delayed close(true) sequence as the end of setup below.
                new Handler().postDelayed(() -> speedDial.close(true), 1000);
            }

            @Override
            public void onDisagree() {
                // Back dispatch runs the callback from onCreate, which finishes this screen and
                // restarts StartupActivity in a cleared task.
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        });

        final TermsBottomSheet termsBottomSheet = new TermsBottomSheet(this, true);
        termsBottomSheet.setListener(new TermsBottomSheet.TermsListener() {
            @Override
            public void onAgree() {
                speedDial.open();
                new Handler().postDelayed(() -> speedDial.close(true), 1000);
            }

            @Override
            public void onDisagree() {
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        });

        // The action uses R.id.buttonRefresh as its item id; of the two setLabelClickable calls,
        // the later true is the one in effect.
        FabWithLabelView speedDialActionPrivacyPolicy = speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.buttonRefresh, R.drawable.baseline_privacy_tip_24)
                .setLabel(R.string.privacy_policy).setLabelClickable(false)
                .setLabelClickable(true)
                .setFabBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                .setLabelColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK))
                .setLabelBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                .create());
        ((LinearLayout.LayoutParams) speedDialActionPrivacyPolicy.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);
        // Runs close(true) on the dial before opening the dialog. Returning true marks the selection
        // as handled.
        speedDialActionPrivacyPolicy.setOnActionSelectedListener(actionItem -> {
            speedDial.close(true);
            privacyPolicyDialog.show();
            return true;
        });

        // The terms action is built the same way as the privacy one; the id R.id.button tells it
        // apart and its own listener handles it.
        FabWithLabelView speedDialActionTerms = speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.button, R.drawable.ic_description_black_24dp)
                .setLabel(R.string.tos)
                .setLabelClickable(false)
                .setLabelClickable(true)
                .setFabBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                .setLabelColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK))
                .setLabelBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                .create());
        ((LinearLayout.LayoutParams) speedDialActionTerms.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);
        speedDialActionTerms.setOnActionSelectedListener(actionItem -> {
            speedDial.close(true);
            termsBottomSheet.show();
            return true;
        });

        // Opens the dial so its two actions are shown before the delayed close below.
        speedDial.open();
        // close(true) runs one second after open(), on the thread that created the Handler.
        new Handler().postDelayed(() -> speedDial.close(true), 1000);


        final TextView tosContent = findViewById(R.id.tosContent);
        // An empty message hides the text view; otherwise {APP_NAME} is replaced with the app_name
        // string before the HTML is parsed.
        String bottomMessage = settings.getCustomMessage("verification_bottom_message", "");
        if (!bottomMessage.isEmpty()) {
            String bottomMessageHtml = bottomMessage.replace("{APP_NAME}", getString(R.string.app_name));
            // On API 24 and above the flagged fromHtml is used with FROM_HTML_MODE_LEGACY; older
            // versions call the one-argument form.
            tosContent.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(bottomMessageHtml, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(bottomMessageHtml));
            // Opens the matching dialog when the "tos" or "privacy-policy" link in the message is touched
            tosContent.setOnTouchListener((v, event) -> {
                Spanned buffer = (Spanned) tosContent.getText();
                // Turns the touch coordinates into a character offset, so the URLSpan under the
                // finger can be found.
                int off = settings.charOffsetForPoint(tosContent, event.getX(), event.getY());
                URLSpan[] spans = buffer.getSpans(off, off, URLSpan.class);
                if (spans.length > 0) {
                    // Span URLs are matched as plain text: "tos" opens the terms sheet,
                    // "privacy-policy" opens the privacy dialog, and any other link opens nothing
                    // here.
                    if (spans[0].getURL().equals("tos")) {
                        termsBottomSheet.show();
                        return false;
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        privacyPolicyDialog.show();
                    }
                    return false;
                }
                // A touch that is not on a link returns true and is consumed; touches on a link
                // return false so the TextView still handles them.
                return true;
            });
            tosContent.setVisibility(View.VISIBLE);
        } else {
            tosContent.setVisibility(View.GONE);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in the inherited loader field and passed to WebSheetDialog when the help button is
        // used.
        loader = new WebAppInterface(this);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.verifications_activity_v2);

        if (getSupportActionBar() != null) getSupportActionBar().hide();

        final TextView message = findViewById(R.id.message);

        // The "verification" custom message falls back to the verify_account_subtitle string and
        // is shown as HTML; the LinkMovementMethod set below makes its links clickable.
        String verifyHeader = settings.getCustomMessage("verification", getString(R.string.verify_account_subtitle));
        message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(verifyHeader, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(verifyHeader));

        // Back always finishes this screen and starts StartupActivity with CLEAR_TASK and
        // NEW_TASK, so no earlier screen is left in the back stack.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
                Intent intent = new Intent(context, StartupActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        message.setMovementMethod(LinkMovementMethod.getInstance());

        // First request; onResume requests again, so on first display the data is fetched twice.
        loadVerificationData();

        String waNumber = (String) settings.getAppConfigValue("login_help_wa", "");

        MaterialButton helpBtn = findViewById(R.id.helpBtn);
        helpBtn.setVisibility(View.VISIBLE);
        helpBtn.setOnClickListener(v -> {
            // On one specific host the button opens a chat link built from the trx_help_wa config
            // value; other hosts show a help page in a WebSheetDialog, with a path that depends on
            // the host.
            if (settings.getHost().equals("shop-one.example")) {
                settings.openLink("https://wa.me/" + settings.getConfigValue("trx_help_wa", ""));
                return;
            }
            WebSheetDialog webSheetDialog = new WebSheetDialog(this, loader);
            webSheetDialog.showTerms(getString(R.string.help), settings.toAbsoluteUrl(settings.getHost().equals("shop-four.example") ? "/customer-service" : "/help/account-verification"));
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here refreshes the cards when the user comes back, for example from
        // PhoneVerificationActivity or EmailVerificationActivity, so new verified states show up.
        loadVerificationData();
    }

}
