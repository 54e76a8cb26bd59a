package com.w38s;

import android.content.Intent;

import org.json.JSONObject;

/** A seeded user signed in, with the config and regions that the start stores (StartupActivity.storeStartupData). */
public final class SignedIn {
    private SignedIn() {
    }

    /** Returns the session token. */
    public static String as(ServerTest test, String username, String password) throws Exception {
        String token = test.signIn(username, password).getJSONObject("results").getString("token");
        JSONObject parts = test.post("api/v2/get", "requests[0]=config&requests[1]=regional");
        ServerTest.config().saveConfig(parts);
        ServerTest.config().saveRegional(parts.getJSONObject("regional").getJSONArray("results"));
        ServerTest.resetConfig();
        return token;
    }

    /** The screen the app opens for an in-app link; AppConfig is left for the screen to bind. */
    public static Intent link(String path) throws Exception {
        Intent intent = ServerTest.config().resolveIntent(path, path);
        ServerTest.resetConfig();
        return intent;
    }
}
