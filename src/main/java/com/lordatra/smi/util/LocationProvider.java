package com.lordatra.smi.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public final class LocationProvider {
    private static char[] cipherData;
    private static long cipherKey;

    private static boolean gpsEnabled;
    private static boolean networkEnabled;

    static {
        initCipher();
        gpsEnabled = false;
        networkEnabled = false;
    }

    @SuppressLint("MissingPermission")
    public static SmiLocation getBestLocation(Context context) {
        if (context == null) {
            return null;
        }
        LocationManager locService = null;
        try {
            locService = (LocationManager) context.getSystemService(decrypt(8, '\ub7a2', 0).intern());
        } catch (Exception e) {
            return null;
        }
        try {
            gpsEnabled = locService.isProviderEnabled(decrypt(3, '\0', 49).intern());
        } catch (Exception e) {

        }
        try {
            networkEnabled = locService.isProviderEnabled(decrypt(7, '\ud47f', 82).intern());
        } catch (Exception e) {

        }
        if (!gpsEnabled && !networkEnabled) {
            return null;
        }
        Location gpsLoc = null;
        Location nwLoc = null;

        if (gpsEnabled) {
            try {
                gpsLoc = locService.getLastKnownLocation(decrypt(3, '\0', 49).intern());
            } catch (Exception e) {

            }
        }

        if (networkEnabled) {
            try {
                nwLoc = locService.getLastKnownLocation(decrypt(7, '\ud47f', 82).intern());
            } catch (Exception e) {

            }
        }
        if (gpsLoc == null || nwLoc == null) {
            if (gpsLoc != null) {
                nwLoc = gpsLoc;
            } else if (nwLoc == null) {
                nwLoc = null;
            }
        } else {
            nwLoc = gpsLoc.getAccuracy() > nwLoc.getAccuracy() ? nwLoc : gpsLoc;
        }
        if (nwLoc != null) {
            SmiLocation location = null;
            try {
                location = SmiLocation.getInstance();
                location.setLatitude(nwLoc.getLatitude());
                location.setLongitude(nwLoc.getLongitude());
            } catch (Exception e) {
                return null;
            }
            return location;
        } else {
            return null;
        }
    }

    // Decodes a string stored in the obfuscated character table.
    private static String decrypt(int length, char mask, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (cipherData[offset + i] ^ i * cipherKey ^ mask);
        }
        return new String(chars);
    }

    static void initCipher() {
        cipherKey = 4090570375748120218L;
        cipherData = new char[]{};
    }
}
