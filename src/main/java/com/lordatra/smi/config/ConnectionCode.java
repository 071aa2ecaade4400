package com.lordatra.smi.config;

/** The connection codes UrlSigner.buildUrl is given: each picks the signature it builds. */
public enum ConnectionCode {
    PRIMARY(1),
    SECONDARY(2),
    TERTIARY(3);

    private final int code;

    ConnectionCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
