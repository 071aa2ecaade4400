/*
 * Holds process-wide, static reporting state: a Context, one URL per status code, a usage format,
 * the last recorded status and a pending flag. The static initializer fills every URL with
 * defaults, and setUrls replaces them. getUrl and resolveUrl pick the URL for a status and record
 * that status. For the available status on cellular or roaming links, buildReport appends usage
 * figures. shouldReport and getLastStatus read and clear what getUrl recorded.
 */
package com.lordatra.smi.impl;

import android.content.Context;

import com.lordatra.smi.SdState;
import com.lordatra.smi.config.ConnectionType;
import com.lordatra.smi.config.SessionState;
import com.lordatra.smi.usage.UsageReporter;
import com.lordatra.smi.usage.UsageTimeTracker;

public final class SdStatusReporter {
    private static Context appContext;
    private static long seed;
    private static char[] table;
    // Rolling counters; their parity selects the branch that is taken
    private static int index;
    private static String clientId;
    private static String deviceId;
    private static String baseUrl;
    private static String proxyUrl;
    private static String pingUrl;
    private static String logUrl;
    private static String reportUrl;
    private static String sessionUrl;
    private static String usageFormat;
    private static int lastStatus;
    /**
     * Set only by getUrl for the available status and cleared only by getLastStatus; shouldReport
     * needs it true.
     */
    private static boolean pending;
    private static int counter;

    static {
        counter = 1;
        // Must run before any decode call, because decode reads seed and table.
        initialize();
        // Until setUrls runs, every URL field except clientId holds this same value.
        String defaultUrl = decode(25, '\u5183', 133).intern();
        decode(5, '\uc589', 100).intern();
        clientId = decode(28, '\0', 105).intern();
        deviceId = defaultUrl;
        baseUrl = defaultUrl;
        proxyUrl = defaultUrl;
        pingUrl = defaultUrl;
        logUrl = defaultUrl;
        reportUrl = defaultUrl;
        sessionUrl = defaultUrl;
        usageFormat = decode(9, '\0', 158).intern();
        // -1 means no status recorded yet, which shouldReport treats as nothing to report.
        lastStatus = -1;
        pending = false;
        int next = index + 37;
        counter = next % 128;
    }

    public static Context getContext()
    {
        int next = counter + 61;
        index = next % 128;
        return appContext;
    }

    public static String getUrl(int status)
    {
        decode(17, '\0', 0).intern();
        decode(18, '\0', 17).intern();
        lastStatus = status;
        String url;
        // The available code is tested first, so it wins even if it equals one of 4 to 9; with a
        // different available code, getUrl(6) returns pingUrl and records 6.
        if (status == SdState.SD_AVAILABLE.getStatusCode()) {
            url = clientId;
            ConnectionType type = SessionState.getInstance().getConnectionType();
            if (type == ConnectionType.CELLULAR || type == ConnectionType.ROAMING) {
                url = buildReport(url);
            }
            // Marks that the client URL was handed out, so a later change to another status can be
            // reported by shouldReport.
            pending = true;
        } else if (status == 4) {
            int next = index + 53;
            counter = next % 128;
            url = baseUrl;
        } else if (status == 5) {
            int next = index + 83;
            counter = next % 128;
            url = proxyUrl;
        } else if (status == 6) {
            int next = index + 37;
            counter = next % 128;
            url = pingUrl;
        } else if (status == 7) {
            int next = counter + 13;
            index = next % 128;
            url = logUrl;
        } else if (status == 8) {
            int next = counter + 49;
            index = next % 128;
            url = reportUrl;
        } else if (status == 9) {
            url = sessionUrl;
        } else {
            url = deviceId;
        }
        return url;
    }

    public static int getLastStatus()
    {
        int next = counter + 115;
        index = next % 128;
        // Reading the status ends the pending state, so shouldReport returns false until getUrl
        // hands out the available URL again.
        pending = false;
        decode(28, '\uba4a', 72).intern();
        int status = lastStatus;
        int next2 = counter + 57;
        index = next2 % 128;
        return status;
    }

    public static void setContext(Context context)
    {
        int next = counter + 65;
        index = next % 128;
        appContext = context;
    }

    /**
     * Replaces all nine configured values at once; the parameters shadow the fields, hence the
     * class-qualified assignments, and nulls are stored as given.
     */
    public static void setUrls(String clientId, String deviceId, String baseUrl, String proxyUrl, String pingUrl,
            String logUrl, String reportUrl, String sessionUrl, String usageFormat)
    {
        int next = counter + 53;
        index = next % 128;
        SdStatusReporter.clientId = clientId;
        SdStatusReporter.deviceId = deviceId;
        SdStatusReporter.baseUrl = baseUrl;
        SdStatusReporter.proxyUrl = proxyUrl;
        SdStatusReporter.pingUrl = pingUrl;
        SdStatusReporter.logUrl = logUrl;
        SdStatusReporter.sessionUrl = sessionUrl;
        SdStatusReporter.reportUrl = reportUrl;
        SdStatusReporter.usageFormat = usageFormat;
    }

    static void initialize()
    {
        seed = -6465715228323184496L;
        // The table size bounds the sequential reads in decode: decode(9, '\0', 158) in the static
        // block reads indices 158 to 166, the last slot.
        table = new char[167];
    }

    public static void setLastStatus(int status)
    {
        int next = index + 45;
        counter = next % 128;
        decode(18, '\0', 17).intern();
        lastStatus = status;
        int next2 = index + 51;
        counter = next2 % 128;
    }

    // Decodes a string of the given length from the table, starting at the given position
    private static String decode(int length, char key, int start)
    {
        int next = index + 9;
        counter = next % 128;
        char[] buf;
        int i;
        // The parity of the updated counter decides whether filling starts at position 0 or 1; a
        // slot that is never reached stays '\0'.
        if (next % 2 != 0) {
            buf = new char[length];
            i = 0;
        } else {
            buf = new char[length];
            i = 1;
        }
        while (i < length) {
            int step = index + 89;
            counter = step % 128;
            if (step % 2 == 0) {
                buf[i] = (char) (int) ((table[start >> i] | i ^ seed) + key);
                i += 13;
                continue;
            }
            // Each character is the table entry XORed with the position times seed and with key,
            // keeping the low 16 bits of the long result.
            buf[i] = (char) (int) (table[start + i] ^ i * seed ^ key);
            i++;
        }
        return new String(buf);
    }

    /**
     * Returns true only when pending is set and lastStatus is neither the available code nor -1;
     * for example, getUrl(available) followed by setLastStatus(5) gives true, and getLastStatus
     * then makes it false.
     */
    public static boolean shouldReport()
    {
        int next = index + 31;
        counter = next % 128;
        if (pending && lastStatus != SdState.SD_AVAILABLE.getStatusCode()) {
            int next2 = index + 59;
            counter = next2 % 128;
            if (lastStatus != -1) {
                int next3 = index + 113;
                counter = next3 % 128;
                decode(26, '\u8c36', 46).intern();
                return true;
            }
        }
        int next4 = index + 79;
        counter = next4 % 128;
        decode(26, '\u8c36', 46).intern();
        return false;
    }

    /**
     * Picks the same URL as getUrl, but the available branch does not set pending, so resolving
     * the client URL never arms shouldReport.
     */
    protected static String resolveUrl(int n)
    {
        int next = index + 63;
        counter = next % 128;
        String requestUrl;
        if (n != SdState.SD_AVAILABLE.getStatusCode()) {
            requestUrl = getUrl(n);
        } else {
            int next2 = index + 91;
            counter = next2 % 128;
            requestUrl = clientId;
            ConnectionType type = SessionState.getInstance().getConnectionType();
            if (type == ConnectionType.CELLULAR || type == ConnectionType.ROAMING) {
                requestUrl = buildReport(requestUrl);
            }
        }
        decode(18, '\0', 17).intern();
        // For other codes getUrl has already stored n, so this repeats the value; for the
        // available code this is the only store.
        lastStatus = n;
        return requestUrl;
    }

    // Appends the formatted usage figures to the given url when a usage format is configured
    private static String buildReport(String url)
    {
        long totalMinutes = UsageReporter.getInstance().getCounters().getTotalMinutes();
        UsageReporter.getInstance().getSettings();
        long usageMb = UsageTimeTracker.getUsageMb();
        if (usageFormat != null) {
            int next = counter + 15;
            index = next % 128;
            if (!usageFormat.isEmpty()) {
                int next2 = index + 43;
                counter = next2 % 128;
                // Appending needs positive minutes and megabytes and a format containing both
                // tokens; with totalMinutes 0, url comes back unchanged.
                if (totalMinutes > 0L) {
                    int next3 = counter + 41;
                    index = next3 % 128;
                    if (usageMb > 0L && usageFormat.contains(decode(2, '\u9a39', 35).intern())
                            && usageFormat.contains(decode(2, '\u976a', 37).intern())) {
                        int next4 = index + 57;
                        counter = next4 % 128;
                        // Both tokens are swapped for the same third token before String.format
                        // fills them with totalMinutes and then usageMb.
                        String usageText = String.format(usageFormat.replace(decode(2, '\u9a39', 35).intern(), decode(2, '\u5d8a', 39).intern())
                                .replace(decode(2, '\u976a', 37).intern(), decode(2, '\u5d8a', 39).intern()),
                                totalMinutes, usageMb);
                        // The decoded pattern receives the original url first and the usage text
                        // second.
                        url = String.format(decode(5, '\0', 41).intern(), url, usageText);
                    }
                }
            }
        }
        int next5 = index + 67;
        counter = next5 % 128;
        return url;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
