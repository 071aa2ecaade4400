package com.lordatra.smi;

/**
 * State of sponsored data, with the status code the gateway answers with.
 */
public enum SdState {
    SD_AVAILABLE(2),
    SD_NOT_AVAILABLE(3),
    WIFI(4);

    private final int statusCode;

    SdState(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    // Maps a status code back to its state; a code with no state of its own means SD is not available.
    public static SdState valueOf(int statusCode) {
        for (SdState state : values()) {
            if (state.statusCode == statusCode) {
                return state;
            }
        }
        return SD_NOT_AVAILABLE;
    }
}
