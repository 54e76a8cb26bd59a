package com.w38s;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

class GoogleSignInCallback implements CredentialManagerCallback {
    final LoginActivity activity;
    GoogleSignInCallback(LoginActivity activity) {
        this.activity = activity;
    }
    /**
     * Errors go to handleResult, which does nothing, so a cancelled or failed sign-in leaves the
     * screen unchanged.
     */
    @Override
    public void onError(Object error) {
        handleResult((GetCredentialException) error);
    }
    public void handleResult(GetCredentialException result) {
        
    }
    public void handleCredential(GetCredentialResponse result) {
        GoogleIdTokenCredential credential = GoogleIdTokenCredential.createFrom(result.getCredential().getData());
        // This is called on the executor thread, so the network login and its dialogs are started
        // on the UI thread.
        activity.runOnUiThread(() -> activity.loginWithGoogle(credential.getId(), credential.getIdToken()));

    }
    @Override
    public void onResult(Object result) {
        handleCredential((GetCredentialResponse) result);
    }
}
