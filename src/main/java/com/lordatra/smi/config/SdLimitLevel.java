package com.lordatra.smi.config;

/** The quota that stopped sponsored data, as the value the controller keeps. */
public enum SdLimitLevel {
    USER_DAILY(1),
    USER_WEEKLY(2),
    USER_MONTHLY(3),
    USER_TOTAL(4),
    PROMO_DAILY(5),
    PROMO_WEEKLY(6),
    PROMO_MONTHLY(7),
    PROMO_TOTAL(8);

    private final int value;

    SdLimitLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
