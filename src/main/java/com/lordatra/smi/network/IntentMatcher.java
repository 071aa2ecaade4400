/*
 * Defines a single predicate that decides whether a given Android Intent is accepted.
 */
package com.lordatra.smi.network;

import android.content.Intent;

public interface IntentMatcher {

    boolean accepts(Intent intent);
}
