/*
 * Reuses TermsBottomSheet with the "privacy_policy" request part and its own title.
 */
package app.dialog;

import agenpulsa.expay.R;

import android.app.Activity;

/**
 * The terms sheet showing the privacy policy, read from get[privacy_policy].
 */
public class PrivacyPolicyDialog extends TermsBottomSheet {

    public interface PrivacyPolicyListener extends TermsListener {
    }

    public PrivacyPolicyDialog(Activity activity, boolean askAgreement) {
        super(activity, askAgreement, "privacy_policy", R.string.privacy_policy);
    }

    /**
     * Narrows the inherited setter's return type, so chained calls keep this class.
     */
    public PrivacyPolicyDialog setListener(PrivacyPolicyListener listener) {
        super.setListener(listener);
        return this;
    }
}
