package com.lordatra.smi.core;

import org.json.JSONException;
import org.json.JSONObject;

/** The operator's config that the server hands the SDK (kept as JSON by DeviceReporter and OperatorConfigFetcher). */
public class RemoteConfig {

    public enum NetworkMode {
        MODE_A,
        MODE_B
    }

    /** Whether reporting to the operator is on, and where to. */
    public static final class Settings {
        private final boolean active;
        private final String url;

        Settings(JSONObject json) {
            active = json.optBoolean("active", false);
            url = json.optString("url", "");
        }

        public boolean isActive() {
            return active;
        }

        public String getUrl() {
            return url;
        }
    }

    /** Whether the server gives its own path for sync, and that path. */
    public static final class Server {
        private final boolean path;
        private final String key;

        Server(JSONObject json) {
            path = json.optBoolean("path", false);
            key = json.optString("key", "");
        }

        public boolean getPath() {
            return path;
        }

        public String getKey() {
            return key;
        }
    }

    private final JSONObject json;
    private Settings settings;
    private Server server;

    public RemoteConfig() {
        json = new JSONObject();
        load();
    }

    public RemoteConfig(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("no config");
        }
        this.json = json;
        load();
    }

    /** (Re)reads the settings and the server part of the config. */
    public void load() {
        JSONObject settingsJson = json.optJSONObject("settings");
        JSONObject serverJson = json.optJSONObject("server");
        settings = new Settings(settingsJson != null ? settingsJson : new JSONObject());
        server = new Server(serverJson != null ? serverJson : new JSONObject());
    }

    public boolean isEnabled() {
        return json.optBoolean("enabled", false);
    }

    public boolean isSecure() {
        return json.optBoolean("secure", false);
    }

    public Settings getSettings() {
        return settings;
    }

    public Server getServerConfig() {
        return server;
    }

    /** The operator's base URL followed by the given path; the path alone when the config names no base. */
    public String resolveUrl(String path) {
        return json.optString("baseUrl", "") + path;
    }
}
