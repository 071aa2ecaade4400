package com.jalrinex.reachall.events;

import android.os.Bundle;

import java.util.Locale;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalrinex.reachall.ReachAllApplication;

public class LordatraFirebaseAnalyticsManager {

    private static final LordatraFirebaseAnalyticsManager sInstance = new LordatraFirebaseAnalyticsManager();

    private LordatraFirebaseAnalyticsManager() {
    }

    public static LordatraFirebaseAnalyticsManager getInstance() {
        return sInstance;
    }

    public void trackEvent(EventType eventType, Bundle params) {
        FirebaseAnalytics.getInstance(ReachAllApplication.getInstance())
                .logEvent(eventType.name().toLowerCase(Locale.ROOT), params);
    }
}
