/*
 * Runs the password-reset screen: the user types a username or email, and the submit button posts
 * it to the forgot-password API endpoint, then reads a JSON reply holding a boolean success and a
 * message. onCreate sets the layout and fields first, then wires the buttons, then builds the
 * speed-dial menu, and the last two depend on views that exist only after the layout is set. The
 * referrer extra is read once at start; it hides the footer and decides where a successful request
 * leads. Help, privacy and terms content open in dialogs or sheets over this screen.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import app.ui2.ApiClient;
import app.ui2.Toaster;
import app.ui2.WebAppInterface;

import app.dialog.LoginErrorDialogs;
import app.dialog.PrivacyPolicyDialog;
import app.dialog.TermsBottomSheet;
import app.dialog.WebSheetDialog;

import app.dialog.LoadingDialog;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ForgotPassActivity handles the forgot password flow
 * Allows user to request password reset via email or username
 */
public class ForgotPassActivity extends BaseActivity {

    /**
     * Holds the typed username or email; it is read only when the submit button is pressed.
     */
    private TextInputEditText usernameInput;
    /**
     * The layout that shows the length error; it is found by walking up from usernameInput, not by
     * id.
     */
    private TextInputLayout inputLayout;
    /**
     * Null when the screen was opened without a referrer extra; otherwise it hides the footer and
     * picks where a successful request leads.
     */
    private String referrer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setupListeners and setupSpeedDial, because it sets the content view that
        // their findViewById calls search.
        initializeUI();
        setupListeners();
        setupSpeedDial();
    }

    private void initializeUI() {
        // Set content view
        setContentView(R.layout.forgot_pass_activity);

        // Initialize WebAppInterface
        loader = new WebAppInterface(this);

        // Handle back button press with OnBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Closes the screen with a fade instead of the default transition; the back press
                // does nothing else here.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Hide action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Set activity transition animation
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Initialize views
        usernameInput = findViewById(R.id.username);
        // The two getParent calls assume the edit text sits exactly two levels below its
        // TextInputLayout in the layout file; any other nesting makes this cast throw
        // ClassCastException.
        inputLayout = (TextInputLayout) usernameInput.getParent().getParent();

        // Get intent extras
        referrer = getIntent().getStringExtra("referrer");
        // Any non-null referrer hides the footer, even a value that the success handler does not
        // match.
        if (referrer != null) {
            findViewById(R.id.footer).setVisibility(View.GONE);
        }
    }

    private void setupListeners() {
        // Submit button
        findViewById(R.id.button).setOnClickListener(view -> requestPasswordReset());

        // Back to login button
        findViewById(R.id.btn_login).setOnClickListener(view -> {
            // Starts login with the right animation extra and finishes this screen, so pressing
            // back on login does not return here.
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("animation", "right");
            startActivity(intent);
            finish();
        });

        // Help button
        MaterialButton helpButton = findViewById(R.id.helpBtn);
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener(view -> {
            // Uses the loader created in initializeUI, so this listener must not fire before that
            // step has run.
            WebSheetDialog webSheet = new WebSheetDialog(ForgotPassActivity.this, loader);

            // For the host shop.example the sheet shows the customer-service page; any other host
            // gets the forgot-password help page, and both paths become absolute URLs through
            // settings.
            String url;
            // getHost() must not return null here, since equals is called on its result.
            if(settings.getHost().equals("shop.example")){
                url = settings.toAbsoluteUrl("/customer-service");
            }else{
                url = settings.toAbsoluteUrl("/help/forgot-password");
            }

            webSheet.showTerms(
                    getString(R.string.help),
                    url
            );
        });
    }

    /**
     * Request password reset via API
     */
    private void requestPasswordReset() {

        Editable editTextContent = usernameInput.getText();
        // A null Editable fails here with a NullPointerException rather than later inside
        // toString.
        Objects.requireNonNull(editTextContent);
        String username = editTextContent.toString();

        // Demo account validation
        if (settings.getUsername().equals("demo")) {
            // Stops the request whenever the stored account username is demo, before the typed
            // value is checked at all.
            Toaster.makeText(context, getString(R.string.demo_account_forbidden),
                    Toast.LENGTH_SHORT, Toaster.WARNING).show();
            return;
        }

        // Validate username length
        if(username.length() < 4) {
            // Rejects inputs shorter than four characters: abc (length 3) stops here with the
            // error shown, while abcd (length 4) goes on to the request.
            inputLayout.setError(getString(R.string.error_user_email_length));
            inputLayout.setErrorEnabled(true);
            return;
        }

        // Show loading dialog
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        // The user cannot dismiss this dialog, so each callback below dismisses it before showing
        // any result.
        loadingDialog.show();

        // Prepare request parameters
        Map<String, String> parameters = settings.buildRequestParams();
        // Removes the session credentials from the shared parameter set, so the account is
        // identified only by the user value added next.
        parameters.remove("auth_username");
        parameters.remove("auth_token");
        parameters.put("user", username);

        // Make API request
        ApiClient apiClient = new ApiClient(this);
        // Both listener methods dismiss the loading dialog first, then report the outcome.
        apiClient.post(settings.buildApiUrl("forgot-password"), parameters,
                new ApiClient.ResultListener() {
                    @Override
                    public void onError(String message) {
                        loadingDialog.dismiss();
                        showMessage(message);
                    }

                    @Override
                    public void onSuccess(String result) {
                        loadingDialog.dismiss();
                        try {
                            // A body that is not JSON, or that lacks the success or message key,
                            // throws JSONException, and its message goes to the error dialog.
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getBoolean("success")) {
                                // Request successful
                                String successMessage = jsonObject.getString("message");
                                Toaster.makeText(context, successMessage,
                                        Toast.LENGTH_LONG, Toaster.SUCCESS).show();

                                // Navigate based on referrer
                                if (referrer == null) {
                                    // With no referrer, success opens login. With the referrer
                                    // forgot_password, back is dispatched and then finish is
                                    // called. Any other referrer leaves the user on this screen
                                    // after the toast.
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("animation", "right");
                                    startActivity(intent);
                                    finish();
                                } else if (referrer.equals("forgot_password")) {
                                    getOnBackPressedDispatcher().onBackPressed();
                                    ForgotPassActivity.this.finish();
                                }
                            } else {
                                // Request failed
                                showMessage(jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            showMessage(e.getMessage());
                        }
                    }
                });
    }

    /**
     * Show error or information message dialog
     */
    private void showMessage(String message) {
        // Every failure from the request goes through this one error dialog: server messages,
        // transport errors and JSON parse errors alike.
        LoginErrorDialogs.showErrorDialog(context, message, false);
    }

    /**
     * Setup SpeedDial FAB with Privacy Policy and Terms options
     */
    private void setupSpeedDial() {
        SpeedDialView speedDialView = findViewById(R.id.speedDial);
        speedDialView.getMainFab().setSize(FloatingActionButton.SIZE_MINI);

        // Create dialogs
        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(ForgotPassActivity.this, true);
        // Agreeing reopens the speed dial and closes it again after 1000 ms. Disagreeing
        // dispatches back, which the initializeUI callback turns into a fade-out finish, and then
        // calls finish as well.
        privacyPolicyDialog.setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
            @Override
            public void onAgree() {
                speedDialView.open();
                new Handler().postDelayed(() -> speedDialView.close(true), 1000);
            }

            @Override
            public void onDisagree() {
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        });

        // The terms sheet gets the same agree and disagree behaviour as the privacy dialog.
        TermsBottomSheet termsBottomSheet = new TermsBottomSheet(ForgotPassActivity.this, true);
        termsBottomSheet.setListener(new TermsBottomSheet.TermsListener() {
            @Override
            public void onAgree() {
                speedDialView.open();
                new Handler().postDelayed(() -> speedDialView.close(true), 1000);
            }

            @Override
            public void onDisagree() {
                getOnBackPressedDispatcher().onBackPressed();
                finish();
            }
        });

        // Add Privacy Policy action
        FabWithLabelView privacyAction = speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.buttonRefresh,
                R.drawable.baseline_privacy_tip_24).setLabel(R.string.privacy_policy).setLabelClickable(false).setLabelClickable(true)
                .setFabBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                .setLabelColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK))
                .setLabelBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme())).create());
        ((LinearLayout.LayoutParams) privacyAction.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);
        // Collapses the dial, then shows the privacy dialog built above; that same dialog object
        // is reused on every tap.
        privacyAction.setOnActionSelectedListener(actionItem -> {
            speedDialView.close(true);
            privacyPolicyDialog.show();
            return true;
        });

        // Add Terms of Service action
        FabWithLabelView tosAction = speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.button,
                R.drawable.ic_description_black_24dp).setLabel(R.string.tos).setLabelClickable(false).setLabelClickable(true)
                .setFabBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                .setLabelColor(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK))
                .setLabelBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.WHITE))
                .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme())).create());
        ((LinearLayout.LayoutParams) tosAction.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);
        tosAction.setOnActionSelectedListener(actionItem -> {
            speedDialView.close(true);
            termsBottomSheet.show();
            return true;
        });

        // Show SpeedDial and auto-collapse after delay
        speedDialView.open();
        // A Handler made with no argument binds to the looper of the thread that creates it, here
        // the UI thread, so the delayed close runs on that thread 1000 ms after the dial opens.
        new Handler().postDelayed(() -> speedDialView.close(true), 1000);
    }
}
