package com.lordatra.smi.core;

/** The SDK's fixed settings for its server requests. */
public final class SdkConfig {

    /** Loaded once before the first request. */
    public enum Holder {
        INSTANCE
    }

    /** The sync URL as given, with https when it names no scheme. */
    public static String buildUrl(String url) {
        return url.contains("://") ? url : "https://" + url;
    }
}
