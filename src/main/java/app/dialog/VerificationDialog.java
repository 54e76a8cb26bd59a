/*
 * Shows a non-cancelable bottom sheet that asks the user to send a verification message through
 * WhatsApp or SMS. The constructor stores the activity and a VerificationInfo holder. show() then
 * inflates the layout, fills in the HTML help texts and the message, wires the send, copy and
 * cancel buttons, and starts a countdown before displaying the sheet. The cancel button stays
 * disabled until the countdown finishes, so the sheet can be closed only after expiryMinutes have
 * passed.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.account.AppConfig;

import app.ui2.Toaster;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VerificationDialog extends BottomSheetDialog {

    Activity activity;
    VerificationInfo info;

    /**
     * Membuat dialog untuk verifikasi pesan.
     * @param activity aktivitas
     * @param info informasi verifikasi
     */
    public VerificationDialog(Activity activity, VerificationInfo info) {
        super(activity);
        this.activity = activity;
        this.info = info;
        // Turning off cancelation blocks dismissal by back press or by tapping outside, which
        // leaves the timed cancel button as the way out.
        super.setCancelable(false);
    }

    @Override
    public void show() {
        View popup = View.inflate(activity, R.layout.verification_message_dialog, null);
        TextView title = popup.findViewById(R.id.title);
        title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        title.setText(R.string.verifications);

        String fh = info.firstHelp;
        TextView fhv = popup.findViewById(R.id.help1);
        // From API 24 the flagged fromHtml overload is used; older devices fall back to the
        // one-argument form.
        fhv.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)? Html.fromHtml(fh, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(fh));
        TextView msg = popup.findViewById(R.id.message);
        msg.setText(info.message);

        // Bantuan ke-2 dapat dihilangkan
        if (!info.secondHelp.isEmpty()) {
            String sh = info.secondHelp;
            TextView shv = popup.findViewById(R.id.help2);
            shv.setText((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)? Html.fromHtml(sh, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(sh));
        } else {
            popup.findViewById(R.id.help2).setVisibility(View.GONE);
        }

        // Whatsapp dijadikan tombol hyperlink
        if (info.channel.equalsIgnoreCase("whatsapp")) {
            popup.findViewById(R.id.button).setOnClickListener(view -> {
                // Only type 0 acts on a tap; for any other type the WhatsApp button does nothing.
                if (info.type == 0) {
                    try {
                        String phone = info.phone.replace("+", "");
                        String message = URLEncoder.encode(info.message, "UTF-8");
                        AppConfig.getInstance(activity).openLink("https://wa.me/" + phone + "?text=" + message);
                    } catch (UnsupportedEncodingException e) {
                        Toaster.makeText(activity, "Tidak dapat mengirim pesan!", Toast.LENGTH_SHORT, Toaster.ERROR).show();
                    }
                }
            });
        } else {    // Untuk metode SMS
            popup.findViewById(R.id.button).setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("vnd.android-dir/mms-sms");    // For sending sms
                // The address and sms_body extras prefill the recipient and the text in the
                // messaging app.
                intent.putExtra("address", info.phone);
                intent.putExtra("sms_body", info.message);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                activity.startActivity(intent);
            });
        }

        MaterialButton cancel = popup.findViewById(R.id.cancel);
        cancel.setOnClickListener(view -> dismiss());
        cancel.setEnabled(false);

        // The two clock reads cancel out, leaving expiryMinutes in milliseconds: the default of 2
        // gives 120 * 1000 = 120000 ms, ticking once per second.
        final long timeout = ((System.currentTimeMillis() / 1000L + (info.expiryMinutes * 60L)) - (System.currentTimeMillis() / 1000L)) * 1000L;
        new CountDownTimer(timeout, 1000) {
            public void onFinish() {
                cancel.setText(R.string.cancel);
                cancel.setEnabled(true);
            }
            public void onTick(long millisUntilFinished) {
                // Minutes and seconds are each taken within the next larger unit, so 95000 ms
                // gives 1 minute and 35 seconds, shown as 01:35; whole hours are dropped from the
                // label.
                String hmsTime = String.format(Locale.getDefault(), "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                cancel.setText(String.format("%s (%s)", activity.getString(R.string.cancel), hmsTime));
            }
        }.start();

        popup.findViewById(R.id.copy).setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // If there is no clipboard service, the tap is ignored without any message.
            if (clipboard == null) return;

            ClipData clip = ClipData.newPlainText(activity.getString(R.string.verifications), info.message);
            clipboard.setPrimaryClip(clip);
            // The {STR} placeholder in the copied-text string is replaced by the message string
            // resource.
            Toast.makeText(activity, activity.getString(R.string.str_copied).replace("{STR}", activity.getString(R.string.message)), Toast.LENGTH_SHORT).show();
        });

        // The content view is set only here, so each call to show() inflates and wires a fresh
        // layout and starts another countdown.
        super.setContentView(popup);
        super.show();

    }

    /**
     * The caller fills this plain holder before the dialog is shown; phone, channel and message
     * have no defaults, while both help texts start empty and the wait starts at 2 minutes.
     */
    public static class VerificationInfo {
        public int type;                                    // Nilai 0 mengaktifkan tautan WhatsApp
        public String phone;                                // Nomor tujuan
        public String channel;                              // Channel,misal whatsapp atau sms
        public String message;                              // Pesan verifikasi
        public String firstHelp = "";           // Bantuan ke-1 (html)
        public String secondHelp = "";          // Bantuan ke-2 (html)
        public int expiryMinutes = 2;                     // Waktu tunggu tombol batal dalam menit
    }
}
