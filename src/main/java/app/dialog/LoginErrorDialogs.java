/*
 * Shows a non-cancelable error dialog for a login failure. The title, the wording and the optional
 * action button are chosen from the message text. A null message shows nothing.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.content.Context;
import android.content.Intent;

import app.account.AppConfig;

import com.w38s.LoginActivity;
import com.w38s.VerificationsActivity;

import androidx.appcompat.content.res.AppCompatResources;

public abstract class LoginErrorDialogs {
    public static void showErrorDialog(Context context, String message, boolean showAction) {
        if (message != null) {
            String actionLabel = context.getString(R.string.re_login);
            String title = context.getString(R.string.error);
            // A message containing the verification phrase always gets the action button,
            // relabelled to lead to verification, even when the caller passed showAction false.
            if (message.contains("verifikasi akun kamu terlebih dahulu")) {
                actionLabel = context.getString(R.string.verifications);
                showAction = true;
            }
            if (message.equals("Akun anda diblokir")) {
                // For a blocked account, the configured text replaces the server message only when
                // that text is non-empty; the title changes either way.
                String blockedMessage = (String) AppConfig.getInstance(context).getConfigValue("account_blocked_message", "");
                if (!blockedMessage.isEmpty()) {
                    message = blockedMessage;
                }
                title = "Pemblokiran";
            }
            ThemedDialogBuilder themedDialogBuilder = new ThemedDialogBuilder(context);
            themedDialogBuilder.setIcon(AppCompatResources.getDrawable(context, R.drawable.bg_dialog_rounded));
            themedDialogBuilder.setTitle(title);
            themedDialogBuilder.setMessage(message);
            themedDialogBuilder.setCancelable(false);
            if (showAction) {
                // The copy is needed because message may be reassigned above, so the lambda cannot
                // read message itself. The check below therefore runs on the text actually shown.
                String shownMessage = message;
                themedDialogBuilder.setNegativeButton(actionLabel, (dialogInterface, which) -> {
                    if (shownMessage.contains("verifikasi akun kamu terlebih dahulu")) {
                        context.startActivity(new Intent(context, VerificationsActivity.class));
                    } else {
                        context.startActivity(new Intent(context, LoginActivity.class));
                    }
                });
            }
            themedDialogBuilder.setPositiveButtonRes(R.string.close, (dialogInterface, which) -> {
            });
            themedDialogBuilder.create().show();
        }
    }
}
