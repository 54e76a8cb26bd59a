/*
 * Lets the user edit their name, gender and postal address. onCreate takes the profile from the
 * "account" intent extra or, when it is absent, fetches it from the server. populateForm then
 * fills the inputs, splits the stored address back into street, city, province, postal code and
 * country, and attaches the field watchers. The country and province watchers debounce typing
 * through the shared timer field and call updateProvinceList and updateCityList, which read
 * provinces, provinceNames and selectedProvinceIndex. submitProfile validates every field,
 * rebuilds the address in the same format populateForm parses, posts it, and on success returns to
 * AccountActivity.
 */
package com.w38s;

import agenpulsa.expay.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import app.account.City;
import app.account.Region;
import app.account.UserProfile;
import app.dialog.LoginErrorDialogs;
import app.ui2.ApiClient;
import app.ui2.Toaster;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends BaseActivity {

    /**
     * Position of the chosen province in provinces and provinceNames, or -1 when nothing matches.
     * It is set by populateForm and ProvinceSearchTask and read by updateCityList.
     */
    int selectedProvinceIndex = -1;
    /**
     * Region objects from settings; provinceNames holds their names in the same order, so one
     * index addresses both lists.
     */
    ArrayList provinces;
    TextInputEditText nameInput;
    TextInputEditText emailInput;
    TextInputEditText phoneInput;
    AutoCompleteTextView genderInput;
    AutoCompleteTextView countryInput;
    AutoCompleteTextView provinceInput;
    AutoCompleteTextView cityInput;
    TextInputEditText postalCodeInput;
    TextInputEditText addressInput;
    /**
     * Debounce timer shared by CountryWatcher and ProvinceWatcher; each cancels it and replaces it
     * with a new one.
     */
    Timer timer;
    private String[] genderOptions;
    /**
     * Profile being edited; on submit its phone value is sent as is, not the phone input's text.
     */
    UserProfile account;
    ArrayList provinceNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_activity);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Back plays the reverse slide animation before finishing. The toolbar arrow and every
        // error path below go through this dispatcher, so they all leave the screen the same way.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                finish();
            }
        });
        toolbar.setNavigationOnClickListener(view -> EditProfileActivity.this.getOnBackPressedDispatcher().onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Without a passed-in profile, the form can only be filled once the account_details
        // request succeeds. populateForm therefore runs inside onSuccess, and this branch returns
        // early.
        if (getIntent().getSerializableExtra("account") == null) {
            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.please_wait_)).setCancelable(false).build();
            loadingDialog.show();
            Map params = settings.buildRequestParams();
            params.put("requests[0]", "account_details");
            new ApiClient(this).post(settings.buildApiUrl("get"), params, new ApiClient.ResultListener() {
                @Override
                public void onError(String message) {
                    loadingDialog.dismiss();
                    Toaster.makeText(context, message, Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    // There is no profile to edit, so the screen closes.
                    getOnBackPressedDispatcher().onBackPressed();
                }

                @Override
                public void onSuccess(String response) {
                    loadingDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("success")) {
                            // Any missing key makes its getX call throw JSONException, which the
                            // catch below turns into a toast and a back press.
                            JSONObject accountJson = json.getJSONObject("account_details").getJSONObject("results");
                            account = new UserProfile();
                            account.setUserId(accountJson.getInt("id"));
                            account.setUsername(accountJson.getString("username"));
                            account.setName(accountJson.getString("name"));
                            account.setEmail(accountJson.getString("email"));
                            account.setGender(accountJson.getString("gender"));
                            account.setPhone(accountJson.getString("phone"));
                            account.setAddress(accountJson.getString("address"));
                            account.setBalance(accountJson.getInt("balance"));
                            account.setBalanceStr(accountJson.getString("balance_str"));
                            account.setStatus(accountJson.getString("status"));
                            account.setType(accountJson.getString("type"));
                            JSONObject verificationJson = accountJson.getJSONObject("data");
                            UserProfile.UserVerification verification = new UserProfile.UserVerification();
                            verification.setPhoneVerified(verificationJson.getBoolean("phone_verified"));
                            verification.setEmailVerified(verificationJson.getBoolean("email_verified"));
                            verification.setKtpVerified(verificationJson.getBoolean("ktp_verified"));
                            verification.setOtp(verificationJson.getString("otp"));
                            verification.setLoginNotify(verificationJson.getBoolean("login_notify"));
                            verification.setOrderVerifyPassword(verificationJson.getBoolean("order_verify_password"));
                            account.setVerification(verification);
                            account.setTotalTrx(accountJson.getInt("total_trx"));
                            account.setRegDate(accountJson.getString("reg_date"));
                            populateForm();
                        } else {
                            Toaster.makeText(context, json.getString("message"), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                            getOnBackPressedDispatcher().onBackPressed();
                        }
                    } catch (JSONException e) {
                        Toaster.makeText(context, e.getMessage(), Toast.LENGTH_SHORT, Toaster.ERROR).show();
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                }
            });
            return;
        }
        account = (UserProfile) getIntent().getSerializableExtra("account");
        populateForm();
    }

    private void populateForm() {
        // The names are copied in list order so that provinceNames.indexOf yields the matching
        // Region index.
        provinces = settings.getRegional();
        provinceNames = new ArrayList();
        genderOptions = new String[]{getString(R.string.male), getString(R.string.female)};
        for (int i = 0; i < provinces.size(); i++) {
            provinceNames.add(((Region) provinces.get(i)).getName());
        }
        nameInput = findViewById(R.id.namaLengkap);
        emailInput = findViewById(R.id.email);
        phoneInput = findViewById(R.id.nomorHP);
        genderInput = findViewById(R.id.jenisKelamin);
        countryInput = findViewById(R.id.negara);
        provinceInput = findViewById(R.id.provinsi);
        cityInput = findViewById(R.id.kota);
        postalCodeInput = findViewById(R.id.kodePos);
        addressInput = findViewById(R.id.alamat);
        nameInput.setText(account.getName());
        // Puts the cursor after the last character of the name.
        nameInput.setSelection(account.getName().length());
        emailInput.setText(account.getEmail());
        phoneInput.setText(account.getPhone());
        ((ImageView) findViewById(R.id.iconPhone)).setImageResource(R.drawable.ic_whatsapp);
        ((TextInputLayout) phoneInput.getParent().getParent()).setHint(R.string.wa_number);
        // For this host the name cannot be edited, yet it still goes through the length check and
        // is sent on submit.
        if (settings.getHost().equals("partner-store.example")) {
            nameInput.setFocusable(false);
            nameInput.setEnabled(false);
            nameInput.setCursorVisible(false);
        }
        genderInput.setText(account.getGender());
        // Stored address format: "street, city, province postal - country"
        String[] addressParts = account.getAddress().split(",");
        // Any other count of comma-separated parts leaves the street, city, province, postal code
        // and country inputs empty.
        if (addressParts.length == 3) {
            addressInput.setText(addressParts[0].trim());
            cityInput.setText(addressParts[1].trim());
            String[] regionParts = addressParts[2].split("-");
            // Only addressParts[2] is split on "-", so a hyphen in the street or city does not
            // affect parsing.
            if (regionParts.length == 2 && regionParts[0].length() >= 6) {
                // Text is set here before the watchers are attached at the end of this method, so
                // these calls schedule no debounce tasks.
                countryInput.setText(regionParts[1].trim());
                // The first region part holds the province, a space, the five-digit code and a
                // trailing space. For example, " Jawa Barat 40111 - Indonesia" gives " Jawa Barat
                // 40111 ", so dropping the last six characters leaves province "Jawa Barat". The
                // length check above keeps this index from going negative.
                String provinceName = regionParts[0].substring(0, regionParts[0].length() - 6).trim();
                // An unknown province gives -1, and updateCityList then offers no cities.
                selectedProvinceIndex = provinceNames.indexOf(provinceName);
                provinceInput.setText(provinceName);
                updateProvinceList();
                // The postal text keeps its trailing space ("40111 "); submitProfile trims it
                // before the five-character check.
                postalCodeInput.setText(regionParts[0].substring(regionParts[0].length() - 6));
                updateCityList();
            }
        }
        // Moving focus in or out of a field clears the error a failed submit left on it.
        View.OnFocusChangeListener listener = (view, hasFocus) -> ((TextInputLayout) view.getParent().getParent()).setErrorEnabled(false);
        nameInput.setOnFocusChangeListener(listener);
        genderInput.setOnFocusChangeListener(listener);
        countryInput.setOnFocusChangeListener(listener);
        provinceInput.setOnFocusChangeListener(listener);
        cityInput.setOnFocusChangeListener(listener);
        addressInput.setOnFocusChangeListener(listener);
        postalCodeInput.setOnFocusChangeListener(listener);
        countryInput.addTextChangedListener(new CountryWatcher(this));
        provinceInput.addTextChangedListener(new ProvinceWatcher(this));
        // Indonesia is the only suggested country, and both debounce tasks offer province or city
        // lists only when the country text equals it exactly.
        countryInput.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, new String[]{"Indonesia"}));
        genderInput.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, genderOptions));
        findViewById(R.id.button).setOnClickListener(view -> EditProfileActivity.this.submitProfile());
    }

    /**
     * Rebuilds the city suggestions from the Region at selectedProvinceIndex. With -1 the adapter
     * stays null, so no suggestions appear. Callers set the index first, as populateForm and
     * ProvinceSearchTask do.
     */
    final void updateCityList() {
        cityInput.setAdapter(null);
        if (selectedProvinceIndex >= 0 && provinceNames.get(selectedProvinceIndex) != null) {
            ArrayList cities = ((Region) provinces.get(selectedProvinceIndex)).getCities();
            ArrayList cityNames = new ArrayList();
            for (int i = 0; i < cities.size(); i++) {
                cityNames.add(((City) cities.get(i)).getName());
            }
            cityInput.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, cityNames));
        }
    }

    final void updateProvinceList() {
        // Suggestions come from provinceNames, so populateForm must have filled that list before
        // this is called.
        provinceInput.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, provinceNames));
    }

    private void submitProfile() {
        TextInputLayout textInputLayout;
        // The demo account may not change its profile, so the request stops before any validation.
        if (settings.getUsername().equals("demo")) {
            Toaster.makeText(context, getString(R.string.demo_account_forbidden), Toast.LENGTH_SHORT, Toaster.ERROR).show();
            return;
        }
        // Every check runs even after one fails, so all invalid fields show their errors together;
        // the name check gives the flag its first value.
        boolean hasError;
        String name = Objects.requireNonNull(nameInput.getText()).toString();
        if (name.length() < 3 || name.length() > 32) {
            textInputLayout = (TextInputLayout) nameInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_full_name_length));
            hasError = true;
        } else {
            hasError = false;
        }
        String gender = genderInput.getText().toString();
        // Only the two localized option strings pass, so free text typed into the gender field is
        // rejected.
        if (!Arrays.asList(genderOptions).contains(gender)) {
            textInputLayout = (TextInputLayout) genderInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_gender));
            hasError = true;
        }
        String country = countryInput.getText().toString().trim();
        if (country.length() < 3 || country.length() > 32) {
            textInputLayout = (TextInputLayout) countryInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_country_length));
            hasError = true;
        }
        // Commas become spaces because the stored address is split on commas when loaded; a comma
        // here would change the part count and the address would no longer parse.
        String province = provinceInput.getText().toString().trim().replace(",", " ");
        if (province.length() < 3 || province.length() > 32) {
            textInputLayout = (TextInputLayout) provinceInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_province_length));
            hasError = true;
        }
        String city = cityInput.getText().toString().trim().replace(",", " ");
        if (city.length() < 3 || city.length() > 32) {
            textInputLayout = (TextInputLayout) cityInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_city_length));
            hasError = true;
        }
        String postalCode = Objects.requireNonNull(postalCodeInput.getText()).toString().trim().replace(",", " ");
        // Exactly five characters, which is what populateForm relies on when it slices six
        // characters (the code plus a space) off the province part.
        if (postalCode.length() != 5) {
            textInputLayout = (TextInputLayout) postalCodeInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_postal_code_length));
            hasError = true;
        }
        String address = Objects.requireNonNull(addressInput.getText()).toString().trim().replace(",", " ");
        if (address.length() < 3 || address.length() > 32) {
            textInputLayout = (TextInputLayout) addressInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(getString(R.string.error_address_length));
            hasError = true;
        }
        if (!hasError) {
            Map params = settings.buildRequestParams();
            params.put("nama", name);
            // The localized label maps to the server's male or female value; validation has
            // already ensured gender is one of the two options.
            params.put("jenis_kelamin", gender.equals(getString(R.string.male)) ? "male" : "female");
            // Builds the format populateForm parses. Hyphens in province and country become spaces
            // so the region part splits on "-" into exactly two pieces. For example, street Jl
            // Mawar, city Bandung, province Jawa Barat, code 40111 and country Indonesia give "Jl
            // Mawar, Bandung, Jawa Barat 40111 - Indonesia".
            params.put("alamat", (address + ", " + city + ", " + province.replace("-", " ") + " " + postalCode + " - " + country.replace("-", " ")).trim());
            params.put("nomor_hp", account.getPhone());
            final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context).setMessage(getString(R.string.loading)).setCancelable(false).build();
            loadingDialog.show();
            new ApiClient(this).post(settings.buildApiUrl("update-profile"), params, new ApiClient.ResultListener() {
                @Override
                public void onError(String message) {
                    loadingDialog.dismiss();
                    // A null message just closes the loading dialog, with no error shown.
                    if (message != null) {
                        LoginErrorDialogs.showErrorDialog(context, message, false);
                    }
                }

                @Override
                public void onSuccess(String response) {
                    loadingDialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("success")) {
                            Toaster.makeText(context, getString(R.string.edit_profile_success), Toast.LENGTH_SHORT, Toaster.SUCCESS).show();
                            Intent intent = new Intent(context, AccountActivity.class);
                            // CLEAR_TOP together with NEW_TASK brings a running AccountActivity
                            // forward and closes the activities above it in its task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            return;
                        }
                        // When the server refuses, the form stays open with its input so the user
                        // can correct it and submit again.
                        LoginErrorDialogs.showErrorDialog(context, json.getString("message"), false);
                    } catch (JSONException e) {
                        LoginErrorDialogs.showErrorDialog(context, Objects.requireNonNull(e.getMessage()), false);
                    }
                }
            });
        }
    }
}
