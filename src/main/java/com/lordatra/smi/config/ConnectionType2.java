package com.lordatra.smi.config;

/** Which signature UrlSigner builds, by code. */
public enum ConnectionType2 {
    PRIMARY(1),
    SECONDARY(2),
    TERTIARY(3);

    private final int code;

    ConnectionType2(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
