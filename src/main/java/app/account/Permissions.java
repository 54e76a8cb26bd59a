package app.account;

import agenpulsa.expay.R;

import android.content.Context;

import org.json.JSONObject;

/**
 * What the app says and does about each runtime permission, from app_config
 * custom_messages.permissions: one object per permission ("location", "camera", "contacts") with
 * "enabled" (ask at all), "mandatory" (declining ends the flow), and the texts "request" (shown
 * before the system prompt), "denied", "service" (location service off) and "settings_hint".
 * Missing texts fall back to the app's own strings; location is off unless the config enables it.
 */
public class Permissions {
    private final PermissionMessages location;
    private final PermissionMessages camera;
    private final PermissionMessages contacts;

    public Permissions(Context context, JSONObject json) {
        location = new PermissionMessages(context, json.optJSONObject("location"), false,
                R.string.permission_location_request, R.string.permission_location_denied);
        camera = new PermissionMessages(context, json.optJSONObject("camera"), true,
                R.string.permission_camera_request, R.string.permission_camera_denied);
        contacts = new PermissionMessages(context, json.optJSONObject("contacts"), true,
                R.string.permission_contacts_request, R.string.permission_contacts_denied);
    }

    public PermissionMessages getLocation() { return location; }
    public PermissionMessages getCamera() { return camera; }
    public PermissionMessages getContacts() { return contacts; }

    /** Texts and policy of one permission. The callers' other names for a text are kept as aliases. */
    public static class PermissionMessages {
        private final Policy policy;
        private final String requestMessage;
        private final String deniedMessage;
        private final String serviceMessage;
        private final String settingsHint;

        PermissionMessages(Context context, JSONObject json, boolean enabledByDefault, int requestRes, int deniedRes) {
            if (json == null) json = new JSONObject();
            policy = new Policy(json.optBoolean("enabled", enabledByDefault), json.optBoolean("mandatory", false));
            requestMessage = json.optString("request", context.getString(requestRes));
            deniedMessage = json.optString("denied", context.getString(deniedRes));
            serviceMessage = json.optString("service", context.getString(R.string.permission_location_service));
            settingsHint = json.optString("settings_hint", context.getString(R.string.permission_settings_hint));
        }

        public Policy getPolicy() { return policy; }
        public Policy getOptions() { return policy; }
        public Policy getState() { return policy; }
        public Policy getStatus() { return policy; }
        public Policy getLocationRules() { return policy; }

        public String getRequestMessage() { return requestMessage; }
        public String getRationaleMessage() { return requestMessage; }
        public String getRationale() { return requestMessage; }
        public String getMessages() { return requestMessage; }

        public String getDeniedMessage() { return deniedMessage; }
        public String getSettingsHint() { return settingsHint; }

        public String getServiceMessage() { return serviceMessage; }
        public String getGpsMessage() { return serviceMessage; }
        public String getGpsDisabledMessage() { return serviceMessage; }
        public String getServiceDisabledMessage() { return serviceMessage; }
        public String getLocationServiceMessage() { return serviceMessage; }
    }

    /** Whether the app asks for the permission, and whether declining it ends the flow. */
    public static class Policy {
        private final boolean enabled;
        private final boolean mandatory;

        Policy(boolean enabled, boolean mandatory) {
            this.enabled = enabled;
            this.mandatory = mandatory;
        }

        public boolean isEnabled() { return enabled; }
        public boolean canRequest() { return enabled; }
        public boolean shouldRequest() { return enabled; }

        public boolean isMandatory() { return mandatory; }
        public boolean isRequired() { return mandatory; }
        public boolean isBlocked() { return mandatory; }
        public boolean shouldExit() { return mandatory; }
    }
}
