package com.lordatra.smi;

/**
 * Told of every sponsored-data result; the host application implements it.
 */
public interface SdStateChangeListener {
    void onChange(SmiResult smiResult);
}
