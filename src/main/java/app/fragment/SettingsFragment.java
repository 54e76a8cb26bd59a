/*
 * Builds a settings screen from a JSON array whose entries are either names of built-in sections
 * (display, PIN, print, security) or server-defined categories of typed items, and turns each edit
 * into a server request. onCreatePreferences reads the account and the settings JSON from the
 * arguments, registers the logo image picker, then calls buildScreen. buildScreen clears the
 * screen, adds sections in array order, and then appends every built-in section the array did not
 * name. Server-defined items show the new value at once, may ask for a PIN, and then go through
 * sendSetting, which restores the server value through applyDefaultValue on cancel, error or
 * rejection and may replace the array and rebuild. Security rows post to a separate endpoint
 * through sendSecurityUpdate and roll back through restoreSecurityValue, using confirmedOtp as the
 * last value the server accepted.
 */
package app.fragment;

import agenpulsa.expay.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;

import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import app.account.AppConfig;
import app.account.UserProfile;
import app.dialog.PinSettingsDialog;
import app.dialog.PinVerifyDialog;
import app.ui2.ApiClient;
import app.ui2.Toaster;
import app.dialog.LoadingDialog;

import com.w38s.SettingsActivity;
import com.w38s.settings.PasswordActivity;
import com.w38s.utils.ImagePreference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Set from requireActivity in onCreatePreferences. Every builder, dialog and preference
     * constructor uses it as the context, so none of them can run before that call.
     */
    Activity activity;

    /**
     * Shows a preference's current value as its summary. For a ListPreference it shows the label
     * of the matching entry, or an empty summary when findIndexOfValue returns -1. For an
     * EditTextPreference it shows the raw text. Example: values {"a","b"} with labels {"A","B"}
     * given "b" finds index 1 and shows "B". Returning true lets the framework store the new
     * value.
     */
    Preference.OnPreferenceChangeListener summaryListener = (preference, value) -> {
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index].toString() : "");
        } else if (preference instanceof EditTextPreference) {
            preference.setSummary(stringValue);
        }

        return true;
    };

    /**
     * Assigned in addPrintSection and read by the image picker callback. The picker is only
     * launched from this row's click, so the field is set by the time the callback runs.
     */
    ImagePreference logoPreference;

    AppConfig appConfig;

    /**
     * Registered in onCreatePreferences while the fragment is being created, because
     * registerForActivityResult has to be called at that point and not from inside a click
     * listener.
     */
    ActivityResultLauncher imagePicker;

    /**
     * Read from the arguments. addSecuritySection reads its verification data without a null
     * check, which is why onCreatePreferences leaves the screen when this is null.
     */
    UserProfile account;

    /**
     * The current section list. It is parsed from the arguments, replaced by the "results" array
     * of a successful sendSetting reply, and filled with the four built-in names by buildScreen
     * when still null.
     */
    JSONArray settings;

    ApiClient apiClient;

    /**
     * The last OTP method the server is known to hold. It is taken from the account when the
     * security section is built and updated after each successful security update.
     * restoreSecurityValue puts the list back to it.
     */
    private String confirmedOtp;

    /**
     * Sends one server-defined setting to the "get" endpoint as a settings "set" request. With
     * refresh, a non-cancelable dialog is shown and the whole screen is rebuilt after success.
     * Without refresh, only the given preference gets setEnabled(false) while the request runs,
     * and setEnabled(true) once any answer arrives. Preference may be null.
     */
    final void sendSetting(Preference preference, String key, JSONObject defaults, String value, String pin, boolean refresh, ResultCallback callback) {
        // The dialog is built on every call but only shown and dismissed when refresh is true.
        LoadingDialog progressDialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();

        // With refresh the whole screen is blocked, because buildScreen will replace every row
        // afterwards. Without refresh only this row is disabled, so a second change to it can't
        // start while the first request is pending.
        if (refresh) {
            progressDialog.show();
        } else if (preference != null) {
            preference.setEnabled(false);
        }

        // Base parameters come from AppConfig, and the setting is nested under requests[settings].
        // Example: a switch turned on without a PIN sends value "true" (Boolean.toString), pin ""
        // and refresh "0".
        Map<String, String> params = appConfig.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", value);
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", refresh ? "1" : "0");

        // Both the reply and the request go through the generic "get" endpoint, with the action
        // "set" carried in the parameters.
        apiClient.post(appConfig.buildApiUrl("get"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {
                // Drops whatever setChecked, setValue or setText wrote under the "custom_set_"
                // key, on both error and success, so the local store does not keep the optimistic
                // value and the server copy stays the record.
                appConfig.getPrefs().edit().remove("custom_set_" + key).apply();

                if (refresh) {
                    progressDialog.dismiss();
                } else if (preference != null) {
                    preference.setEnabled(true);
                }

                // Restores the server-provided value after a transport error. A JSONException
                // while restoring is swallowed so the error toast below still shows. toggleSetting
                // passes null defaults, so applyDefaultValue returns at once for its switches.
                if (preference != null) {
                    try {
                        applyDefaultValue(preference, defaults);
                    } catch (JSONException ignored) {

                    }
                }

                Toaster.makeText(getContext(), message, Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
            }

            @Override
            public void onSuccess(String responseBody) {
                appConfig.getPrefs().edit().remove("custom_set_" + key).apply();

                if (refresh) {
                    progressDialog.dismiss();
                } else if (preference != null) {
                    preference.setEnabled(true);
                }

                // When a callback is given, the raw reply is handed over and none of the parsing
                // below runs. toggleSetting depends on this to flip its own switch.
                if (callback != null) {
                    callback.onResult(responseBody);
                    return;
                }

                // The reply is read as a top-level success flag and message, plus an optional
                // "settings" object with its own success, message and results.
                try {
                    JSONObject json = new JSONObject(responseBody);

                    if (json.getBoolean("success")) {
                        // When the top level succeeds but there is no "settings" object, nothing
                        // is restored and only the refresh rebuild below can run.
                        if (json.has("settings")) {
                            if (json.getJSONObject("settings").getBoolean("success")) {
                                if (json.getJSONObject("settings").has("results")) {
                                    // New results replace the whole section list, so the rebuild
                                    // below draws the server's current layout and values instead
                                    // of the optimistic ones.
                                    settings = json.getJSONObject("settings").getJSONArray("results");
                                }

                                if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    Toaster.makeText(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, Toaster.TYPE_SUCCESS).show();
                                }
                            } else {
                                // Rejected by the server: restore the server-provided value
                                if (preference != null) {
                                    applyDefaultValue(preference, defaults);
                                }

                                if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    Toaster.makeText(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
                                }
                            }
                        }

                        // The rebuild runs after any top-level success, also when the "settings"
                        // object reported failure. A malformed new list throws JSONException into
                        // the catch below.
                        if (refresh) {
                            buildScreen();
                        }
                    } else {
                        if (preference != null) {
                            applyDefaultValue(preference, defaults);
                        }

                        // A top-level failure must carry "message". If it is missing, getString
                        // throws and the catch shows the exception text instead.
                        Toaster.makeText(getContext(), json.getString("message"), Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    // Any parse failure, including a body that is not JSON, ends here and shows
                    // the exception message as an error toast.
                    Toaster.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
                }
            }
        });
    }

    /**
     * Reads key, title, enable, summary and defaultValue from the setting. Each one is required: a
     * missing one throws JSONException, which propagates out of buildScreen. The "custom_set_"
     * prefix keeps these stored keys apart from built-in ones such as print_size or pref_otp.
     */
    private void addSwitchPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        SwitchPreference preference = new SwitchPreference(activity);
        String key = setting.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(setting.getString("title"));
        preference.setEnabled(setting.getBoolean("enable"));

        // An empty summary leaves the row without one instead of showing a blank line.
        if (!setting.getString("summary").isEmpty()) {
            preference.setSummary(setting.getString("summary"));
        }

        applyDefaultValue(preference, setting);

        preference.setIconSpaceReserved(false);
        // A click removes the stored copy before the change listener runs. Returning false means
        // the click is not consumed, so the normal toggle still happens.
        preference.setOnPreferenceClickListener(pref -> {
            appConfig.getPrefs().edit().remove(preference.getKey()).apply();
            return false;
        });

        // Both flags are optional and count as false when absent. pinVerification puts a PIN
        // dialog before the request, and refreshOnChange makes sendSetting block the screen and
        // rebuild it afterwards.
        boolean pinRequired = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshRequired = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");

        preference.setOnPreferenceChangeListener((pref, v) -> {
            // v goes into the preference before any PIN check or request. The cancel, error and
            // rejection paths therefore have to restore it through applyDefaultValue.
            preference.setChecked((Boolean) v);

            // With PIN verification the request is only sent after a PIN is entered. Cancelling
            // restores the server value, because the switch was already changed above.
            if (pinRequired) {
                new PinVerifyDialog(activity).setListener(new PinVerifyDialog.PinListener() {
                    @Override
                    public void onPinEntered(PinVerifyDialog dialog, String pin) {
                        dialog.dismiss();
                        // The PIN dialog is dismissed before the request starts, so it never sits
                        // on top of the loading dialog that sendSetting may show.
                        sendSetting(preference, key, setting, v.toString(), pin, refreshRequired, null);
                    }

                    @Override
                    public void onCancelled(PinVerifyDialog dialog) {
                        try {
                            applyDefaultValue(pref, setting);
                        } catch (JSONException ignored) {

                        }

                        dialog.dismiss();
                    }
                }).show();
            } else {
                sendSetting(preference, key, setting, v.toString(), "", refreshRequired, null);
            }

            // Returning false stops the framework from applying v a second time, since setChecked
            // above already did it.
            return false;
        });

        category.addPreference(preference);
    }

    /**
     * Has no key, so nothing is stored for it. The setting's defaultValue holds the link that a
     * click opens, and there is no change listener.
     */
    private void addUrlPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        Preference preference = new Preference(activity);
        preference.setTitle(setting.getString("title"));
        preference.setEnabled(setting.getBoolean("enable"));

        if (!setting.getString("summary").isEmpty()) {
            preference.setSummary(setting.getString("summary"));
        }

        preference.setIconSpaceReserved(false);

        // The link is read once at build time. A changed link only shows up after buildScreen runs
        // again with new results.
        String url = setting.getString("defaultValue");

        preference.setOnPreferenceClickListener(pref -> {
            appConfig.openLink(url);
            return false;
        });

        category.addPreference(preference);
    }

    /**
     * Same flow as the switch type: optimistic value, optional PIN, server request, rollback on
     * cancel, error or rejection.
     */
    private void addCheckBoxPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        CheckBoxPreference preference = new CheckBoxPreference(activity);
        String key = setting.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(setting.getString("title"));
        preference.setEnabled(setting.getBoolean("enable"));

        if (!setting.getString("summary").isEmpty()) {
            preference.setSummary(setting.getString("summary"));
        }

        // The CheckBox branch of applyDefaultValue sets both the default and the checked state
        // from the boolean defaultValue.
        applyDefaultValue(preference, setting);

        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(pref -> {
            appConfig.getPrefs().edit().remove(preference.getKey()).apply();
            return false;
        });

        boolean pinRequired = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshRequired = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");

        preference.setOnPreferenceChangeListener((pref, v) -> {
            // The new state is shown before any PIN check or request, so every failure path below
            // restores it through applyDefaultValue.
            preference.setChecked((Boolean) v);

            if (pinRequired) {
                new PinVerifyDialog(activity).setListener(new PinVerifyDialog.PinListener() {
                    @Override
                    public void onPinEntered(PinVerifyDialog dialog, String pin) {
                        dialog.dismiss();
                        sendSetting(preference, key, setting, v.toString(), pin, refreshRequired, null);
                    }

                    @Override
                    public void onCancelled(PinVerifyDialog dialog) {
                        try {
                            applyDefaultValue(pref, setting);
                        } catch (JSONException ignored) {

                        }

                        dialog.dismiss();
                    }
                }).show();
            } else {
                sendSetting(preference, key, setting, v.toString(), "", refreshRequired, null);
            }

            return false;
        });

        category.addPreference(preference);
    }

    /**
     * An empty items array skips the row entirely, so the list never opens a dialog with no
     * choices. The entries and values are filled by applyDefaultValue from each item's label and
     * value.
     */
    private void addListPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        if (setting.getJSONArray("items").length() == 0) {
            return;
        }

        ListPreference preference = new ListPreference(activity);
        String key = setting.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(setting.getString("title"));
        // The dialog title copies the title that was just set, so both show the server's text.
        preference.setDialogTitle(preference.getTitle());

        if (!setting.getString("summary").isEmpty()) {
            preference.setSummary(setting.getString("summary"));
        }

        preference.setEnabled(setting.getBoolean("enable"));

        applyDefaultValue(preference, setting);

        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(pref -> {
            appConfig.getPrefs().edit().remove(preference.getKey()).apply();
            return false;
        });

        boolean pinRequired = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshRequired = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");

        preference.setOnPreferenceChangeListener((pref, v) -> {
            // The new selection is stored before the request, and restored by applyDefaultValue on
            // cancel, error or rejection, as with the switch.
            preference.setValue(v.toString());

            if (pinRequired) {
                new PinVerifyDialog(activity).setListener(new PinVerifyDialog.PinListener() {
                    @Override
                    public void onPinEntered(PinVerifyDialog dialog, String pin) {
                        dialog.dismiss();
                        sendSetting(preference, key, setting, v.toString(), pin, refreshRequired, null);
                    }

                    @Override
                    public void onCancelled(PinVerifyDialog dialog) {
                        try {
                            applyDefaultValue(pref, setting);
                        } catch (JSONException ignored) {

                        }

                        dialog.dismiss();
                    }
                }).show();
            } else {
                sendSetting(preference, key, setting, v.toString(), "", refreshRequired, null);
            }

            // Returning false keeps the framework from setting the value a second time.
            return false;
        });

        category.addPreference(preference);
    }

    /**
     * Same flow as the list type, shown as a spinner instead of a dialog. DropDownPreference
     * extends ListPreference, so applyDefaultValue has to test for it first.
     */
    private void addDropDownPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        if (setting.getJSONArray("items").length() == 0) {
            return;
        }

        DropDownPreference preference = new DropDownPreference(activity);
        String key = setting.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(setting.getString("title"));
        preference.setDialogTitle(preference.getTitle());

        if (!setting.getString("summary").isEmpty()) {
            preference.setSummary(setting.getString("summary"));
        }

        preference.setEnabled(setting.getBoolean("enable"));

        // applyDefaultValue fills the entries and values and selects defaultValue. The empty-items
        // case has already returned above.
        applyDefaultValue(preference, setting);

        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(pref -> {
            appConfig.getPrefs().edit().remove(preference.getKey()).apply();
            return false;
        });

        boolean pinRequired = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshRequired = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");

        preference.setOnPreferenceChangeListener((pref, v) -> {
            // The chosen value is applied at once and restored on any failure path, as with the
            // other item types.
            preference.setValue(v.toString());

            if (pinRequired) {
                new PinVerifyDialog(activity).setListener(new PinVerifyDialog.PinListener() {
                    @Override
                    public void onPinEntered(PinVerifyDialog dialog, String pin) {
                        dialog.dismiss();
                        sendSetting(preference, key, setting, v.toString(), pin, refreshRequired, null);
                    }

                    @Override
                    public void onCancelled(PinVerifyDialog dialog) {
                        try {
                            applyDefaultValue(pref, setting);
                        } catch (JSONException ignored) {

                        }

                        dialog.dismiss();
                    }
                }).show();
            } else {
                sendSetting(preference, key, setting, v.toString(), "", refreshRequired, null);
            }

            return false;
        });

        category.addPreference(preference);
    }

    /**
     * Unlike the list types, this one still adds the row when items is empty. The value is sent as
     * a comma-joined string, and applyDefaultValue splits the server's defaultValue on the same
     * separator.
     */
    private void addMultiSelectPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        MultiSelectListPreference preference = new MultiSelectListPreference(activity);
        String key = setting.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(setting.getString("title"));
        preference.setDialogTitle(preference.getTitle());

        if (!setting.getString("summary").isEmpty()) {
            preference.setSummary(setting.getString("summary"));
        }

        preference.setEnabled(setting.getBoolean("enable"));

        applyDefaultValue(preference, setting);

        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(pref -> {
            appConfig.getPrefs().edit().remove(preference.getKey()).apply();
            return false;
        });

        boolean pinRequired = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshRequired = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");

        preference.setOnPreferenceChangeListener((pref, v) -> {
            // For this preference type the framework passes the set of checked entry values.
            Set<String> newSet = (Set<String>) v;
            preference.setValues(newSet);

            // The set is copied into an array only so TextUtils.join can build the request value.
            // The order follows the set's iteration, so {"a","b"} may go out as "a,b" or "b,a".
            String[] setArray = new String[newSet.size()];

            int i = 0;

            for (String element : newSet) {
                setArray[i] = element;
                i++;
            }

            if (pinRequired) {
                new PinVerifyDialog(activity).setListener(new PinVerifyDialog.PinListener() {
                    @Override
                    public void onPinEntered(PinVerifyDialog dialog, String pin) {
                        dialog.dismiss();
                        // The join happens when the PIN is entered, but setArray was already fixed
                        // when the change happened.
                        sendSetting(preference, key, setting, TextUtils.join(",", setArray), pin, refreshRequired, null);
                    }

                    @Override
                    public void onCancelled(PinVerifyDialog dialog) {
                        try {
                            applyDefaultValue(pref, setting);
                        } catch (JSONException ignored) {

                        }

                        dialog.dismiss();
                    }
                }).show();
            } else {
                sendSetting(preference, key, setting, TextUtils.join(",", setArray), "", refreshRequired, null);
            }

            // Returning false stops the framework from storing the set again after setValues
            // above.
            return false;
        });

        category.addPreference(preference);
    }

    /**
     * The title is passed both to setTitle and to setDialogTitle. The value sent is the entered text unchanged.
     */
    private void addEditTextPreference(PreferenceCategory category, JSONObject setting) throws JSONException {
        EditTextPreference preference = new EditTextPreference(activity);
        String key = setting.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(setting.getString("title"));
        preference.setDialogTitle(setting.getString("title"));
        preference.setEnabled(setting.getBoolean("enable"));

        if (!setting.getString("summary").isEmpty()) {
            preference.setSummary(setting.getString("summary"));
        }

        // The EditText branch of applyDefaultValue puts the server's defaultValue in as the text.
        applyDefaultValue(preference, setting);

        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(pref -> {
            appConfig.getPrefs().edit().remove(preference.getKey()).apply();
            return false;
        });

        boolean pinRequired = setting.has("pinVerification") && setting.getBoolean("pinVerification");
        boolean refreshRequired = setting.has("refreshOnChange") && setting.getBoolean("refreshOnChange");

        preference.setOnPreferenceChangeListener((pref, v) -> {
            // The entered text is applied at once, and restored on cancel, error or rejection like
            // the other types.
            preference.setText(v.toString());

            if (pinRequired) {
                new PinVerifyDialog(activity).setListener(new PinVerifyDialog.PinListener() {
                    @Override
                    public void onPinEntered(PinVerifyDialog dialog, String pin) {
                        dialog.dismiss();
                        sendSetting(preference, key, setting, v.toString(), pin, refreshRequired, null);
                    }

                    @Override
                    public void onCancelled(PinVerifyDialog dialog) {
                        try {
                            applyDefaultValue(pref, setting);
                        } catch (JSONException ignored) {

                        }

                        dialog.dismiss();
                    }
                }).show();
            } else {
                sendSetting(preference, key, setting, v.toString(), "", refreshRequired, null);
            }

            return false;
        });

        category.addPreference(preference);
    }

    /**
     * Either argument may be null. Its key is then left out of the bundle, and onCreatePreferences
     * closes the screen. settings is the JSON array as text. account goes through putSerializable,
     * so UserProfile has to be Serializable.
     */
    public static SettingsFragment newInstance(UserProfile account, String settings) {
        Bundle args = new Bundle();

        if (account != null) {
            args.putSerializable("account", account);
        }

        if (settings != null) {
            args.putString("settings", settings);
        }

        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Sets up the shared fields first, because every builder method below uses activity,
        // appConfig and apiClient.
        activity = requireActivity();
        appConfig = AppConfig.getInstance(getContext());
        apiClient = new ApiClient(activity);

        Bundle args = getArguments();

        if (args != null) {
            account = (UserProfile) args.getSerializable("account");
            String json = args.getString("settings");

            if (json != null) {
                try {
                    // Malformed JSON is ignored, which leaves settings null. The check below then
                    // treats it as missing and closes the screen.
                    settings = new JSONArray(json);
                } catch (JSONException ignored) {

                }
            }
        }

        // Leaving through the back dispatcher closes the screen instead of showing an empty one.
        // The return skips picker registration and building.
        if (settings == null || account == null) {
            Toaster.makeText(activity, "Pengaturan tidak ditemukan", Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
            return;
        }

        // GetContent hands back a null uri when the user leaves the picker without choosing, and
        // nothing changes in that case.
        imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri == null) {
                return;
            }

            Bitmap bitmap;

            try {
                bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);

                // The width-to-height ratio keeps the aspect for both sizes. Example: a 1000x500
                // image gives a ratio of 2.0, a 252x126 thumbnail for the row and a 320x160 copy
                // that gets stored.
                float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                int thumbWidth = 252;

                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 252, Math.round(thumbWidth / ratio), false);

                int width = 320;

                bitmap = Bitmap.createScaledBitmap(bitmap, 320, Math.round(width / ratio), false);

                // The stored copy goes in as Base64 PNG text through encodeBitmap, and
                // print_use_logo is switched on in the same edit.
                appConfig.getPrefs().edit().putBoolean("print_use_logo", true).putString("logo", encodeBitmap(bitmap)).apply();

                logoPreference.setSpannableSummary(SpannableString.valueOf(getString(R.string.used)), true);
                // The thumbnail only updates the row. The stored 320-wide copy is what is kept.
                logoPreference.setImage(thumb, true);
            } catch (IOException ignored) {

            }

        });

        // buildScreen calls removeAll on this screen, so rows from the XML resource don't stay.
        // The resource supplies the root PreferenceScreen that getPreferenceScreen returns.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        try {
            // A malformed section or item makes the whole screen close with the JSON error message
            // instead of showing a partial build.
            buildScreen();
        } catch (JSONException e) {
            Toaster.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Rebuilds the whole screen from the settings array. It runs on creation and again after a
     * refresh reply from sendSetting. String entries pick built-in sections by name. Object
     * entries become a category filled with typed items.
     */
    public void buildScreen() throws JSONException {
        if (settings == null) {
            // Only reached when the array was never set. The default then lists all four built-in
            // sections in a fixed order.
            settings = new JSONArray();
            settings.put("display").put("pin").put("print").put("security");
        }

        PreferenceScreen screen = getPreferenceScreen();
        // Clearing first keeps a rebuild from duplicating rows that were added on an earlier pass.
        screen.removeAll();
        List<String> modesList = new ArrayList<>();

        for (int i = 0; i < settings.length(); i++) {
            // Every string is recorded, also names with no case below. This is how a built-in
            // section is hidden: listing "_print" draws nothing here and also stops the check at
            // the end from appending the print section.
            if (settings.get(i) instanceof String) {
                modesList.add(settings.getString(i));

                switch (settings.getString(i)) {
                    case "display":
                        addDisplaySection(screen);
                        break;

                    case "pin":
                        addPinSection(screen);
                        break;

                    case "print":
                        addPrintSection(screen);
                        break;

                    case "security":
                        addSecuritySection(screen);
                        break;
                }
            } else if (settings.get(i) instanceof JSONObject) {
                // An object entry needs title, enable and items, and each item needs a type. A
                // missing field throws out of buildScreen.
                JSONObject section = settings.getJSONObject(i);

                PreferenceCategory category = new PreferenceCategory(activity);
                category.setTitle(section.getString("title"));
                category.setEnabled(section.getBoolean("enable"));
                category.setIconSpaceReserved(false);
                screen.addPreference(category);

                JSONArray items = section.getJSONArray("items");

                for (int e = 0; e < items.length(); e++) {
                    JSONObject item = items.getJSONObject(e);

                    // Unknown item types add nothing and raise no error.
                    switch (item.getString("type")) {
                        case "editText":
                            addEditTextPreference(category, item);
                            break;

                        case "checkbox":
                            addCheckBoxPreference(category, item);
                            break;

                        case "list":
                            addListPreference(category, item);
                            break;

                        case "dropDown":
                            addDropDownPreference(category, item);
                            break;

                        case "multiSelectList":
                            addMultiSelectPreference(category, item);
                            break;

                        case "url":
                            addUrlPreference(category, item);
                            break;

                        case "switch":
                            addSwitchPreference(category, item);
                            break;
                    }
                }
            }
        }

        // Built-in sections not listed (plainly or with a leading underscore) are appended at the end
        if (!modesList.contains("display") && !modesList.contains("_display")) {
            addDisplaySection(screen);
        }

        if (!modesList.contains("pin") && !modesList.contains("_pin")) {
            addPinSection(screen);
        }

        if (!modesList.contains("print") && !modesList.contains("_print")) {
            addPrintSection(screen);
        }

        if (!modesList.contains("security") && !modesList.contains("_security")) {
            addSecuritySection(screen);
        }
    }

    /**
     * The PIN section has no other setup, so it only delegates to addPinPreferences.
     */
    private void addPinSection(PreferenceScreen screen) {
        addPinPreferences(screen);
    }

    /**
     * Builds the theme list. The stored app_theme_id picks the selected index, and an id past the
     * end of the name array falls back to index 0. Example: with three names and a stored id of 5,
     * the summary shows themes[0] and index 0 is selected.
     */
    private void addDisplaySection(PreferenceScreen screen) {
        PreferenceCategory displayCategory = new PreferenceCategory(activity);
        displayCategory.setTitle(R.string.display);
        displayCategory.setIconSpaceReserved(false);
        screen.addPreference(displayCategory);

        String[] themes = appConfig.getThemeNames();
        int selectedPosition = appConfig.getPrefs().getInt("app_theme_id", AppConfig.defaultThemeId);

        ListPreference theme = new ListPreference(activity);
        theme.setKey("app_theme_name");
        theme.setTitle(R.string.theme);
        theme.setDialogTitle(R.string.theme);
        theme.setIconSpaceReserved(false);
        theme.setSummary(selectedPosition < themes.length ? themes[selectedPosition] : themes[0]);

        theme.setEntries(themes);
        // Entries and values are the same strings, so the change listener receives a label, not an
        // id.
        theme.setEntryValues(themes);
        theme.setValueIndex(selectedPosition < themes.length ? selectedPosition : 0);
        // The new value is matched against localized labels, so it depends on getThemeNames
        // returning those same strings. The activity must be a SettingsActivity or the cast
        // throws.
        theme.setOnPreferenceChangeListener((pref, newValue) -> {
            if (newValue.toString().equals(getString(R.string.default_system))) {
                ((SettingsActivity) activity).applyTheme(0);
            } else if (newValue.toString().equals(getString(R.string.light))) {
                ((SettingsActivity) activity).applyTheme(1);
            } else if (newValue.toString().equals(getString(R.string.dark))) {
                ((SettingsActivity) activity).applyTheme(2);
            }

            // Returning false keeps the chosen label from being stored under app_theme_name. The
            // choice only takes effect through applyTheme.
            return false;
        });

        displayCategory.addPreference(theme);
    }

    /**
     * Builds the PIN and fingerprint category: a row that opens the PIN change dialog, two PIN
     * switches that only flip after a PIN check and a server reply, and a fingerprint switch that
     * only flips after a biometric prompt.
     */
    private void addPinPreferences(PreferenceScreen screen) {
        PreferenceCategory prefPin = new PreferenceCategory(activity);
        prefPin.setTitle(R.string.pin_and_finger_print);
        prefPin.setIconSpaceReserved(false);
        screen.addPreference(prefPin);

        Preference changePassword = new Preference(activity);
        changePassword.setTitle(R.string.change_pin);
        changePassword.setIconSpaceReserved(false);
        changePassword.setOnPreferenceClickListener(preference -> {
            new PinSettingsDialog(activity).showPinDialog();
            return false;
        });

        prefPin.addPreference(changePassword);

        // When the activity was started with the extra action "edit-pin", the PIN dialog opens as
        // soon as this section is built. Because buildScreen can run again, it also opens on each
        // rebuild while the intent still carries that extra.
        String intentAction = activity.getIntent().getStringExtra("action");

        if (intentAction != null && intentAction.equals("edit-pin")) {
            new PinSettingsDialog(activity).showPinDialog();
        }

        SwitchPreferenceCompat usePinPrefs = new SwitchPreferenceCompat(activity);
        usePinPrefs.setKey("pref_use_pin_trx");
        usePinPrefs.setTitle(R.string.pin_trx);
        usePinPrefs.setIconSpaceReserved(false);
        usePinPrefs.setSummary(getString(R.string.pin_trx_summary));
        // The tap itself never flips the switch, since the listener returns false. The switch only
        // changes in toggleSetting, after the PIN is entered and the server accepts.
        usePinPrefs.setOnPreferenceChangeListener((preference, newValue) -> {
            new PinVerifyDialog(activity).setListener(new PinVerifyDialog.PinListener() {
                @Override
                public void onPinEntered(PinVerifyDialog dialog, String pin) {
                    dialog.dismiss();
                    toggleSetting(usePinPrefs, pin);
                }

                @Override
                public void onCancelled(PinVerifyDialog dialog) {
                    // Cancelling needs no rollback, because nothing has changed yet.
                    dialog.dismiss();
                }
            }).show();

            return false;
        });

        prefPin.addPreference(usePinPrefs);

        SwitchPreferenceCompat usePinApp = new SwitchPreferenceCompat(activity);
        usePinApp.setKey("pref_use_pin_app");
        usePinApp.setTitle(R.string.pin_app);
        usePinApp.setIconSpaceReserved(false);
        usePinApp.setSummary(getString(R.string.pin_app_summary));
        usePinApp.setOnPreferenceChangeListener((preference, newValue) -> {
            new PinVerifyDialog(activity).setListener(new PinVerifyDialog.PinListener() {
                @Override
                public void onPinEntered(PinVerifyDialog dialog, String pin) {
                    dialog.dismiss();
                    toggleSetting(usePinApp, pin);
                }

                @Override
                public void onCancelled(PinVerifyDialog dialog) {
                    dialog.dismiss();
                }
            }).show();

            return false;
        });

        prefPin.addPreference(usePinApp);

        SwitchPreferenceCompat appFingerPrint = new SwitchPreferenceCompat(activity);
        appFingerPrint.setKey("pref_fingerprint");
        appFingerPrint.setTitle(R.string.finger_print);
        appFingerPrint.setIconSpaceReserved(false);
        // Disabled by default and only enabled by the biometric check below.
        appFingerPrint.setEnabled(false);
        appFingerPrint.setSummary(getString(R.string.finger_print_summary));

        prefPin.addPreference(appFingerPrint);

        BiometricManager biometricManager = BiometricManager.from(activity);

        // Fingerprint can only be turned on when the device can authenticate
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            appFingerPrint.setEnabled(true);
        } else {
            // When the device can't authenticate, the stored flag is forced to false so that an
            // earlier "on" value does not stay on.
            appFingerPrint.setChecked(false);
            appConfig.getPrefs().edit().putBoolean(appFingerPrint.getKey(), false).apply();
        }

        // Returning false keeps the tap from flipping the switch. Only a successful prompt flips
        // it and stores it.
        appFingerPrint.setOnPreferenceChangeListener((pref, newValue) -> {
            showFingerprintPrompt(appFingerPrint);
            return false;
        });
    }

    /**
     * Builds the receipt printing category: paper size, header and footer text, a switch to show
     * the form, and the logo row. All of them except the logo store straight into preferences
     * under their own keys.
     */
    private void addPrintSection(PreferenceScreen screen) {
        PreferenceCategory prefPrintSettings = new PreferenceCategory(activity);
        prefPrintSettings.setTitle(R.string.print_receipt);
        prefPrintSettings.setIconSpaceReserved(false);
        screen.addPreference(prefPrintSettings);

        ListPreference printSize = new ListPreference(activity);
        printSize.setKey("print_size");
        printSize.setTitle(R.string.paper_size);

        // A paper size that was never stored counts as "58mm".
        String val = appConfig.getPrefs().getString("print_size", "58mm");

        printSize.setSummary(val);
        printSize.setEntries(appConfig.getPaperSizes());
        printSize.setEntryValues(appConfig.getPaperSizes());
        printSize.setDialogTitle(R.string.paper_size);
        // Any stored size other than "58mm" selects index 1. This relies on getPaperSizes listing
        // "58mm" first.
        printSize.setValueIndex(!val.equals("58mm") ? 1 : 0);
        printSize.setIconSpaceReserved(false);
        prefPrintSettings.addPreference(printSize);

        EditTextPreference headerSettings = new EditTextPreference(activity);
        headerSettings.setKey("print_header");
        headerSettings.setTitle(R.string.header);
        headerSettings.setDialogTitle(R.string.header);
        // bindValueSummary below then replaces this summary with the value read from
        // PreferenceManager's default SharedPreferences.
        headerSettings.setSummary(appConfig.getPrefs().getString("print_header", ""));
        headerSettings.setIconSpaceReserved(false);
        bindValueSummary(headerSettings);
        prefPrintSettings.addPreference(headerSettings);

        EditTextPreference footerSettings = new EditTextPreference(activity);
        footerSettings.setKey("print_footer");
        footerSettings.setDialogTitle(getString(R.string.footer));
        footerSettings.setTitle(getString(R.string.footer));
        footerSettings.setSummary(appConfig.getPrefs().getString("print_footer", ""));
        footerSettings.setIconSpaceReserved(false);
        bindValueSummary(footerSettings);
        prefPrintSettings.addPreference(footerSettings);

        // Has no change listener, so toggling stores print_show_form directly, with no server
        // call.
        Preference printForm = new SwitchPreferenceCompat(activity);
        printForm.setKey("print_show_form");
        printForm.setTitle(getString(R.string.show_settings));
        printForm.setSummary(getString(R.string.help_print_message));
        printForm.setIconSpaceReserved(false);
        prefPrintSettings.addPreference(printForm);

        // The logo row opens the picker registered in onCreatePreferences, whose callback stores the
        // picked image and updates this row.
        logoPreference = new ImagePreference(activity);
        logoPreference.setTitle(getString(R.string.print_logo));
        logoPreference.setSpannableSummary(SpannableString.valueOf(appConfig.getPrefs().getBoolean("print_use_logo", false) ? getString(R.string.used) : ""), false);
        logoPreference.setImage(appConfig.getLogo(0), false);
        logoPreference.setIconSpaceReserved(false);
        logoPreference.setOnPreferenceClickListener(preference -> {
            imagePicker.launch("image/*");
            return false;
        });
        prefPrintSettings.addPreference(logoPreference);
    }

    /**
     * Builds the security category: a password row that opens PasswordActivity, the OTP method
     * list, and two switches. The values come from the account's verification data, and every
     * change is sent as the full security state.
     */
    private void addSecuritySection(PreferenceScreen screen) {
        PreferenceCategory prefSecurity = new PreferenceCategory(activity);
        prefSecurity.setTitle(R.string.security);
        prefSecurity.setIconSpaceReserved(false);
        screen.addPreference(prefSecurity);

        Preference prefPassword = new Preference(activity);
        prefPassword.setTitle(R.string.password);
        prefPassword.setSummary(R.string.change_password);
        prefPassword.setIconSpaceReserved(false);
        prefPassword.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(activity, PasswordActivity.class);
            activity.startActivity(intent);
            return false;
        });
        prefSecurity.addPreference(prefPassword);

        // The three labels line up by index with the values email, sms and none that are declared
        // below.
        String[] verificationMethodEntries = new String[3];
        String smsLabel = getString(R.string.otp_to_sms);

        if (appConfig.getHost().equals("reseller.example")) {

        }

        // The replacement runs on every host, so the second label always reads "WhatsApp" where
        // the resource text says "SMS". The value that is sent stays "sms".
        smsLabel = smsLabel.replace("SMS", "WhatsApp");

        verificationMethodEntries[0] = getString(R.string.otp_to_email);
        verificationMethodEntries[1] = smsLabel;
        verificationMethodEntries[2] = getString(R.string.otp_disabled);

        String[] verificationMethodValues = new String[]{"email", "sms", "none"};

        ListPreference pinMethod = new ListPreference(activity);
        pinMethod.setKey("pref_otp");
        pinMethod.setTitle(R.string.otp_label);
        pinMethod.setDialogTitle(R.string.otp_label);
        // A null or empty OTP method on the account maps to "none".
        pinMethod.setValue((account.getVerification().getOtp() == null || account.getVerification().getOtp().isEmpty()) ? "none" : account.getVerification().getOtp());
        // The summary is looked up by the value's index. This requires the account's OTP value to
        // be one of email, sms or none, because any other value gives index -1.
        pinMethod.setSummary(verificationMethodEntries[Arrays.asList(verificationMethodValues).indexOf(pinMethod.getValue())]);
        pinMethod.setIconSpaceReserved(false);
        pinMethod.setEntries(verificationMethodEntries);
        pinMethod.setEntryValues(verificationMethodValues);
        // The starting point that restoreSecurityValue goes back to if the first change is
        // rejected.
        confirmedOtp = pinMethod.getValue();
        prefSecurity.addPreference(pinMethod);

        SwitchPreference loginNotify = new SwitchPreference(activity);
        loginNotify.setKey("pref_login_notify");
        loginNotify.setTitle(R.string.login_notify);
        loginNotify.setIconSpaceReserved(false);
        loginNotify.setSummary(R.string.login_notify_label);
        // The account value only acts as a default, so it applies when nothing is stored under
        // pref_login_notify yet.
        loginNotify.setDefaultValue(account.getVerification().isLoginNotify());
        loginNotify.setChecked(loginNotify.isChecked());
        prefSecurity.addPreference(loginNotify);

        SwitchPreference orderVerify = new SwitchPreference(activity);
        orderVerify.setKey("pref_order_verify");
        orderVerify.setTitle(R.string.order_verify_title);
        orderVerify.setIconSpaceReserved(false);
        orderVerify.setSummary(R.string.order_verify_label);
        orderVerify.setDefaultValue(account.getVerification().isOrderVerifyPassword());
        orderVerify.setChecked(orderVerify.isChecked());
        prefSecurity.addPreference(orderVerify);

        // Each of the three listeners reads the other two rows and sends all three values, because
        // the endpoint takes the whole security state in one request.
        pinMethod.setOnPreferenceChangeListener((preference, newValue) -> {
            pinMethod.setValue(newValue.toString());
            pinMethod.setSummary(verificationMethodEntries[Arrays.asList(verificationMethodValues).indexOf(newValue.toString())]);

            // The stored copy is removed right away, so the value kept locally comes only from the
            // account or from the server.
            appConfig.getPrefs().edit().remove(pinMethod.getKey()).apply();
            sendSecurityUpdate(pinMethod, pinMethod.getValue(), loginNotify.isChecked(), orderVerify.isChecked());

            return false;
        });

        loginNotify.setOnPreferenceChangeListener((preference, newValue) -> {
            loginNotify.setChecked((Boolean) newValue);

            appConfig.getPrefs().edit().remove(loginNotify.getKey()).apply();
            sendSecurityUpdate(loginNotify, pinMethod.getValue(), loginNotify.isChecked(), orderVerify.isChecked());

            return false;
        });

        orderVerify.setOnPreferenceChangeListener((preference, newValue) -> {
            orderVerify.setChecked((Boolean) newValue);

            appConfig.getPrefs().edit().remove(orderVerify.getKey()).apply();
            sendSecurityUpdate(orderVerify, pinMethod.getValue(), loginNotify.isChecked(), orderVerify.isChecked());

            return false;
        });
    }

    /**
     * Attaches summaryListener and calls it once with the stored string, or "" when nothing is
     * stored, so the summary is correct before the first edit.
     */
    private void bindValueSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(activity).getString(preference.getKey(), ""));
    }

    /**
     * Copies the server-given defaultValue, and the item lists where there are any, into a
     * preference. It runs both when a row is built and when a change is rolled back. A null
     * setting returns at once, which is the toggleSetting path. DropDownPreference is tested
     * before ListPreference because it is a subclass of ListPreference.
     */
    final void applyDefaultValue(Preference preference, JSONObject setting) throws JSONException {
        if (setting == null) {
            return;
        }

        if (preference instanceof DropDownPreference) {
            DropDownPreference dropDown = (DropDownPreference) preference;
            JSONArray items = setting.getJSONArray("items");

            // With no items the method returns without selecting anything. addDropDownPreference
            // has already skipped this case before building the row.
            if (items.length() == 0) {
                return;
            }

            String[] itemEntries = new String[items.length()];
            String[] itemValues = new String[items.length()];

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                itemEntries[i] = item.getString("label");
                itemValues[i] = item.getString("value");
            }

            dropDown.setEntries(itemEntries);
            dropDown.setEntryValues(itemValues);
            // defaultValue must be present as a string. It selects the entry whose value equals
            // it.
            dropDown.setValue(setting.getString("defaultValue"));
        } else if (preference instanceof SwitchPreference) {
            SwitchPreference switchPreference = (SwitchPreference) preference;
            // Both the default and the current state are set, so a rollback also resets what a
            // later default reset would use.
            switchPreference.setDefaultValue(setting.getBoolean("defaultValue"));
            switchPreference.setChecked(setting.getBoolean("defaultValue"));
        } else if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference checkBox = (CheckBoxPreference) preference;
            checkBox.setDefaultValue(setting.getBoolean("defaultValue"));
            checkBox.setChecked(setting.getBoolean("defaultValue"));
        } else if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            JSONArray items = setting.getJSONArray("items");

            if (items.length() == 0) {
                return;
            }

            String[] itemEntries = new String[items.length()];
            String[] itemValues = new String[items.length()];

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                itemEntries[i] = item.getString("label");
                itemValues[i] = item.getString("value");
            }

            listPreference.setEntries(itemEntries);
            listPreference.setEntryValues(itemValues);
            listPreference.setValue(setting.getString("defaultValue"));
        } else if (preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiSelect = (MultiSelectListPreference) preference;
            JSONArray items = setting.getJSONArray("items");
            // defaultValue holds the selected values joined with commas. Example: "a,c" becomes
            // the set {"a","c"}.
            Set<String> selections = new HashSet<>(Arrays.asList(setting.getString("defaultValue").split(",")));

            String[] itemEntries = new String[items.length()];
            String[] itemValues = new String[items.length()];

            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                itemEntries[i] = item.getString("label");
                itemValues[i] = item.getString("value");
            }

            multiSelect.setEntries(itemEntries);
            multiSelect.setEntryValues(itemValues);
            multiSelect.setValues(selections);
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference editText = (EditTextPreference) preference;
            // Replaces whatever text the user entered with the server's value.
            editText.setText(setting.getString("defaultValue"));
        }
    }

    /**
     * Sends the whole security state to "update-security". The changed preference goes through
     * setEnabled(false) while the request runs and setEnabled(true) on any reply.
     */
    private void sendSecurityUpdate(Preference preference, String pinMethod, boolean loginNotify, boolean orderVerify) {
        preference.setEnabled(false);

        Map<String, String> params = appConfig.buildRequestParams();
        // The three values are sent in different formats: the OTP method as it is, login_notify as
        // "1"/"0", and password_verify as "yes"/"no".
        params.put("otp", pinMethod);
        params.put("login_notify", loginNotify ? "1" : "0");
        params.put("password_verify", orderVerify ? "yes" : "no");

        apiClient.post(appConfig.buildApiUrl("update-security"), params, new ApiClient.ResultListener() {
            @Override
            public void onError(String message) {
                preference.setEnabled(true);
                // The row that changed is put back before the error toast shows.
                restoreSecurityValue(preference);
                Toaster.makeText(getContext(), message, Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
            }

            @Override
            public void onSuccess(String responseBody) {
                preference.setEnabled(true);

                try {
                    JSONObject json = new JSONObject(responseBody);

                    if (!json.getBoolean("success")) {
                        restoreSecurityValue(preference);
                        Toaster.makeText(getContext(), json.getString("message"), Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
                    } else {
                        // The OTP method that was sent becomes the new rollback point, also when
                        // the change was to one of the switches, because pinMethod always carries
                        // the list's current value.
                        confirmedOtp = pinMethod;
                    }
                } catch (JSONException e) {
                    // A reply that can't be parsed shows the exception text and does not roll
                    // back.
                    Toaster.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
                }
            }
        });
    }

    /**
     * Undoes one rejected security change. The OTP list goes back to confirmedOtp and takes that
     * entry's label as its summary. A switch is flipped back by negation, because its listener
     * applied exactly one flip. The stored copy under the row's key is then removed.
     */
    private void restoreSecurityValue(Preference preference) {
        if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            list.setValue(confirmedOtp);
            list.setSummary(list.getEntry());
        } else if (preference instanceof SwitchPreference) {
            SwitchPreference switchPreference = (SwitchPreference) preference;
            switchPreference.setChecked(!switchPreference.isChecked());
        }

        appConfig.getPrefs().edit().remove(preference.getKey()).apply();
    }

    /**
     * Shows a biometric prompt that allows only strong biometrics and has a cancel button. Errors
     * and failed attempts leave the switch and the stored flag unchanged. Only success flips both.
     */
    private void showFingerprintPrompt(SwitchPreferenceCompat preference) {
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The stored boolean is computed from isChecked before setChecked is called with the
                // same negation.
                appConfig.getPrefs().edit().putBoolean(preference.getKey(), !preference.isChecked()).apply();
                preference.setChecked(!preference.isChecked());
            }
        };

        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, callback);

        // The description text has its {APP_NAME} placeholder replaced with the app's name before
        // the prompt is built.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(getString(R.string.finger_print)).setDescription(getString(R.string.finger_print_description).replace("{APP_NAME}", getString(R.string.app_name))).setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG).setNegativeButtonText(getString(R.string.cancel)).build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Sends the opposite of the switch's current state, "0" when isChecked is true and "1" otherwise,
     * together with the verified PIN. No rebuild and no dialog are used.
     */
    final void toggleSetting(SwitchPreferenceCompat preference, String pin) {
        String key = preference.getKey();
        String newVal = preference.isChecked() ? "0" : "1";

        // Defaults are null, so sendSetting has nothing to roll back, and the callback makes
        // sendSetting skip its own parsing.
        sendSetting(preference, key, null, newVal, pin, false, response -> {
            try {
                JSONObject json = new JSONObject(response);

                if (json.getBoolean("success")) {
                    if (json.has("settings")) {
                        if (json.getJSONObject("settings").getBoolean("success")) {
                            // The switch only flips when both the top-level and the settings
                            // success flags are true. Example: a switch that is off sends "1", and
                            // on acceptance true is stored and the switch is checked.
                            appConfig.getPrefs().edit().putBoolean(preference.getKey(), !preference.isChecked()).apply();
                            preference.setChecked(!preference.isChecked());

                            if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                Toaster.makeText(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, Toaster.TYPE_SUCCESS).show();
                            }
                        } else {
                            if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                Toaster.makeText(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, Toaster.TYPE_ERROR).show();
                            }
                        }
                    }
                }
            } catch (JSONException ignored) {

            }
        });
    }

    /**
     * Encodes the bitmap as PNG and then as Base64 text. PNG is lossless, so the quality value of
     * 100 has no effect. Base64.DEFAULT inserts line breaks into long output.
     */
    private String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Receives the raw reply body from sendSetting instead of letting sendSetting parse it.
     */
    interface ResultCallback {
        void onResult(String response);
    }
}
