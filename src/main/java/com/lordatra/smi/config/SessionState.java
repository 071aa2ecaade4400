/*
 * Holds one process-wide set of session values, namely identifiers, a token, network and locale
 * strings, timing values, a status code and a flag, behind a lazily created singleton. Callers get
 * the object through getInstance, read values through public getters and change them through
 * protected setters. resetInstance swaps in a fresh object with the constructor defaults. Timing
 * uses plain fields plus an AtomicLong clock that syncClock sets from the current time and a
 * server value minus the stored offset. Nearly every accessor also advances two static counters,
 * which are shared by all instances and change no value a getter returns.
 */
package com.lordatra.smi.config;

import com.strings.cipher.CharCipher;
import java.util.concurrent.atomic.AtomicLong;

public class SessionState
{
    /**
     * Starts as ConnectionType.DEFAULT and changes only through setConnectionType.
     */
    private ConnectionType connectionType;
    private long startTime;
    private String token;
    private String carrier;
    private long expiry;
    private long ttl;
    private String endpoint;
    private boolean enabled;
    private String deviceId;
    /**
     * Starts at -1, so getStatus returns -1 until setStatus runs.
     */
    private int status;
    /**
     * Holds the time that syncClock computes; it stays -1 until that method runs, and being atomic
     * it can be set and read across threads without a lock.
     */
    private AtomicLong clock;
    private String region;
    private long serverTime;
    /**
     * Subtracted from the server value in syncClock, so the default of 0 uses the server value
     * unchanged.
     */
    private long clockOffset;
    private String country;
    private String language;
    private String sessionId;
    private String host;
    private String apiKey;
    /**
     * Created once per SessionState and handed out by getHelper; after resetInstance the new
     * singleton carries its own new SmiConfig.
     */
    private SmiConfig helper;
    /**
     * Written only under the class lock, in getInstance and resetInstance.
     */
    private static SessionState instance;
    /**
     * Key passed to CharCipher and mixed into each decoded char in decrypt; the static initializer
     * sets it before any instance can exist.
     */
    private static long seedMask;
    /**
     * Rewritten by most accessors, and each write is reduced mod 128 so the value stays within
     * 0..127; these statics are updated without any lock.
     */
    private static int rotationIndex;
    private static int lastRotation;

    /**
     * Every string starts empty rather than null, the flag false and the times and offsets zero,
     * so a fresh object returns no null from its getters until a setter stores one.
     */
    private SessionState() {
        this.enabled = false;
        this.status = -1;
        this.startTime = 0L;
        this.serverTime = 0L;
        this.clockOffset = 0L;
        this.expiry = 0L;
        this.ttl = 0L;
        this.sessionId = "";
        this.token = "";
        this.deviceId = "";
        this.region = "";
        this.host = "";
        this.endpoint = "";
        this.apiKey = "";
        this.carrier = "";
        this.country = "";
        this.language = "";
        // Runs decrypt during construction, which needs seedMask already set by the static
        // initializer.
        decrypt("\u5350\u4891\u531e\uf90d\u3aee\u5906\uebaf\ufe93").intern();
        this.connectionType = ConnectionType.DEFAULT;
        this.clock = new AtomicLong(-1L);
        this.helper = new SmiConfig();
    }

    public final String getCarrier() {
        SessionState.lastRotation = (SessionState.rotationIndex + 47) % 128;
        final String s = this.carrier;
        SessionState.rotationIndex = (SessionState.lastRotation + 77) % 128;
        return s;
    }

    /**
     * Being static, it goes through getInstance and so creates the singleton on first use; both
     * branches return the same helper.
     */
    public static SmiConfig getHelper() {
        final int rotation = SessionState.rotationIndex + 125;
        SessionState.lastRotation = rotation % 128;
        if (rotation % 2 == 0) {
            return getInstance().helper;
        }
        final SmiConfig helper = getInstance().helper;
        return helper;
    }

    public final long getTtl() {
        SessionState.rotationIndex = (SessionState.lastRotation + 15) % 128;
        final long ttl = this.ttl;
        SessionState.rotationIndex = (SessionState.lastRotation + 71) % 128;
        return ttl;
    }

    protected final void setCarrier(final String carrier) {
        SessionState.lastRotation = (SessionState.rotationIndex + 81) % 128;
        this.carrier = carrier;
    }

    protected final void setExpiry(final long expiry) {
        SessionState.lastRotation = (SessionState.rotationIndex + 43) % 128;
        this.expiry = expiry;
        SessionState.lastRotation = (SessionState.rotationIndex + 123) % 128;
    }

    protected final void setHost(final String host) {
        SessionState.lastRotation = (SessionState.rotationIndex + 7) % 128;
        this.host = host;
        SessionState.rotationIndex = (SessionState.lastRotation + 39) % 128;
    }

    /**
     * Both branches assign the same field, so the parity test only affects the counters.
     */
    public final String getEndpoint() {
        final int rotation = SessionState.rotationIndex + 107;
        SessionState.lastRotation = rotation % 128;
        String s;
        if (rotation % 2 == 0) {
            s = this.endpoint;
        }
        else {
            final String endpoint = this.endpoint;
            s = endpoint;
        }
        SessionState.lastRotation = (SessionState.rotationIndex + 93) % 128;
        return s;
    }

    public final String getToken() {
        SessionState.lastRotation = (SessionState.rotationIndex + 73) % 128;
        final String token = this.token;
        return token;
    }

    public final String getRegion() {
        SessionState.rotationIndex = (SessionState.lastRotation + 97) % 128;
        final String region = this.region;
        SessionState.lastRotation = (SessionState.rotationIndex + 21) % 128;
        return region;
    }

    /**
     * Unlike most accessors, it leaves the static counters untouched.
     */
    public final long getTimeOffset() {
        return clockOffset;
    }

    protected final void setClockOffset(final long clockOffset) {
        SessionState.lastRotation = (SessionState.rotationIndex + 109) % 128;
        this.clockOffset = clockOffset;
        final int rotation = SessionState.lastRotation + 75;
        SessionState.rotationIndex = rotation % 128;
    }

    protected final void setDeviceId(final String deviceId) {
        SessionState.lastRotation = (SessionState.rotationIndex + 109) % 128;
        this.deviceId = deviceId;
    }

    protected final void setEnabled(final boolean enabled) {
        SessionState.rotationIndex = (SessionState.lastRotation + 91) % 128;
        this.enabled = enabled;
        SessionState.rotationIndex = (SessionState.lastRotation + 5) % 128;
    }

    public final String getApiKey() {
        SessionState.rotationIndex = (SessionState.lastRotation + 29) % 128;
        final String apiKey = this.apiKey;
        return apiKey;
    }

    protected final void setConnectionType(final ConnectionType connectionType) {
        SessionState.rotationIndex = (SessionState.lastRotation + 25) % 128;
        this.connectionType = connectionType;
    }

    public final int getStatus() {
        final int rotation = SessionState.lastRotation + 115;
        SessionState.rotationIndex = rotation % 128;
        if (rotation % 2 != 0) {
            return this.status;
        }
        final int status = this.status;
        return status;
    }

    public final String getSessionId() {
        SessionState.lastRotation = (SessionState.rotationIndex + 113) % 128;
        final String sessionId = this.sessionId;
        SessionState.lastRotation = (SessionState.rotationIndex + 17) % 128;
        return sessionId;
    }

    protected final void setEndpoint(final String endpoint) {
        final int rotation = SessionState.rotationIndex + 21;
        SessionState.lastRotation = rotation % 128;
        if (rotation % 2 == 0) {
            this.endpoint = endpoint;
            return;
        }
        this.endpoint = endpoint;
    }

    /**
     * Returns the value that syncClock stored, which is -1 before the first sync; it is not
     * advanced between syncs.
     */
    public final long getElapsedTime() {
        SessionState.lastRotation = (SessionState.rotationIndex + 87) % 128;
        return this.clock.get();
    }

    public final String getCountry() {
        SessionState.lastRotation = (SessionState.rotationIndex + 125) % 128;
        final String country = this.country;
        SessionState.lastRotation = (SessionState.rotationIndex + 61) % 128;
        return country;
    }

    public final String getLanguage() {
        SessionState.lastRotation = (SessionState.rotationIndex + 57) % 128;
        final String language = this.language;
        SessionState.lastRotation = (SessionState.rotationIndex + 75) % 128;
        return language;
    }

    protected final void setStatus(final int status) {
        SessionState.rotationIndex = (SessionState.lastRotation + 53) % 128;
        this.status = status;
        SessionState.rotationIndex = (SessionState.lastRotation + 47) % 128;
    }

    protected final void setTtl(final long ttl) {
        final int rotation = SessionState.rotationIndex + 43;
        SessionState.lastRotation = rotation % 128;
        if (rotation % 2 != 0) {
            this.ttl = ttl;
            return;
        }
        this.ttl = ttl;
    }

    protected final void setToken(final String token) {
        final int rotation = SessionState.rotationIndex + 75;
        SessionState.lastRotation = rotation % 128;
        if (rotation % 2 != 0) {
            this.token = token;
        }
        else {
            this.token = token;
        }
        SessionState.rotationIndex = (SessionState.lastRotation + 77) % 128;
    }

    protected final void setRegion(final String region) {
        SessionState.lastRotation = (SessionState.rotationIndex + 103) % 128;
        this.region = region;
        SessionState.rotationIndex = (SessionState.lastRotation + 123) % 128;
    }

    public final ConnectionType getConnectionType() {
        SessionState.lastRotation = (SessionState.rotationIndex + 97) % 128;
        return this.connectionType;
    }

    protected final void setServerTime(final long serverTime) {
        SessionState.lastRotation = (SessionState.rotationIndex + 39) % 128;
        this.serverTime = serverTime;
        SessionState.lastRotation = (SessionState.rotationIndex + 1) % 128;
    }

    protected final void setCountry(final String country) {
        SessionState.rotationIndex = (SessionState.lastRotation + 45) % 128;
        this.country = country;
        SessionState.rotationIndex = (SessionState.lastRotation + 49) % 128;
    }

    public final long getServerTime() {
        SessionState.rotationIndex = (SessionState.lastRotation + 119) % 128;
        return this.serverTime;
    }

    protected final void setLanguage(final String language) {
        SessionState.lastRotation = (SessionState.rotationIndex + 59) % 128;
        this.language = language;
        SessionState.rotationIndex = (SessionState.lastRotation + 5) % 128;
    }

    // Shifts the local clock by the difference between the server value and the stored offset.
    protected final void syncClock(final long n) {
        SessionState.lastRotation = (SessionState.rotationIndex + 77) % 128;
        // With n = 5000 and clockOffset = 2000, n2 is 3000, so a clock read of 1,000,000 ms stores
        // 1,003,000; setClockOffset must run first for its offset to apply.
        final long n2 = n - this.clockOffset;
        this.clock.set(System.currentTimeMillis() + n2);
        SessionState.lastRotation = (SessionState.rotationIndex + 5) % 128;
    }

    protected final void setApiKey(final String apiKey) {
        SessionState.lastRotation = (SessionState.rotationIndex + 71) % 128;
        this.apiKey = apiKey;
        SessionState.lastRotation = (SessionState.rotationIndex + 47) % 128;
    }

    public final long getStartTime() {
        SessionState.rotationIndex = (SessionState.lastRotation + 13) % 128;
        final long startTime = this.startTime;
        final int rotation = SessionState.rotationIndex + 123;
        SessionState.lastRotation = rotation % 128;
        return startTime;
    }

    protected final void setSessionId(final String sessionId) {
        SessionState.lastRotation = (SessionState.rotationIndex + 125) % 128;
        this.sessionId = sessionId;
        SessionState.lastRotation = (SessionState.rotationIndex + 49) % 128;
    }

    public final long getExpiry() {
        SessionState.lastRotation = (SessionState.rotationIndex + 15) % 128;
        return this.expiry;
    }

    protected final void setStartTime(final long startTime) {
        SessionState.lastRotation = (SessionState.rotationIndex + 11) % 128;
        this.startTime = startTime;
        SessionState.rotationIndex = (SessionState.lastRotation + 29) % 128;
    }

    public final boolean isEnabled() {
        SessionState.rotationIndex = (SessionState.lastRotation + 3) % 128;
        final boolean enabled = this.enabled;
        SessionState.lastRotation = (SessionState.rotationIndex + 33) % 128;
        return enabled;
    }

    public final String getDeviceId() {
        SessionState.lastRotation = (SessionState.rotationIndex + 53) % 128;
        final String deviceId = this.deviceId;
        SessionState.lastRotation = (SessionState.rotationIndex + 13) % 128;
        return deviceId;
    }

    /**
     * The first call builds the object and later calls return that same object until resetInstance
     * replaces it.
     */
    public static SessionState getInstance() {
        // Creation and the read run under the class lock, which resetInstance takes too.
        synchronized (SessionState.class) {
            if (SessionState.instance == null) {
                SessionState.instance = new SessionState();
            }
            return SessionState.instance;
        }
    }

    public final String getHost() {
        SessionState.rotationIndex = (SessionState.lastRotation + 85) % 128;
        final String host = this.host;
        final int rotation = SessionState.lastRotation + 87;
        SessionState.rotationIndex = rotation % 128;
        if (rotation % 2 != 0) {
            return host;
        }
        return host;
    }

    /**
     * A static synchronized method takes the same class lock as getInstance, so no caller can see
     * null between the two assignments; references obtained before the reset still point to the
     * old object and its values.
     */
    public static synchronized void resetInstance() {
        SessionState.instance = null;
        SessionState.instance = new SessionState();
        final int rotation = SessionState.rotationIndex + 1;
        SessionState.lastRotation = rotation % 128;
    }

    // Decodes an obfuscated string literal; the first four decoded chars are a header and are skipped.
    private static String decrypt(final String s) {
        SessionState.lastRotation = (SessionState.rotationIndex + 67) % 128;
        // A null argument passes a null array on to CharCipher.
        final char[] chars = s != null ? s.toCharArray() : null;
        final char[] decoded = CharCipher.doCharencryption(SessionState.seedMask, chars);
        SessionState.rotationIndex = (SessionState.lastRotation + 83) % 128;
        // Starts past the four header chars, so decoded[index % 4] always picks one of them.
        int index = 4;
        // lastRotation is not written inside the loop, so the parity test picks the same branch on
        // every pass.
        while (index < decoded.length) {
            final int rotation = SessionState.lastRotation + 101;
            SessionState.rotationIndex = rotation % 128;
            if (rotation % 2 != 0) {
                // For index 5 the char is XORed with header char 1 and with 1 × seedMask; the cast
                // keeps only the low 16 bits.
                decoded[index] = (char)(int)(decoded[index] ^ decoded[index % 4] ^ (index - 4) * SessionState.seedMask);
                index++;
                continue;
            }
            decoded[index] = (char)(int)((decoded[index] | decoded[index * 3]) & index + 4 - SessionState.seedMask);
            index += 76;
        }
        // Drops the four header chars from the result.
        return new String(decoded, 4, decoded.length - 4);
    }

    /**
     * Package-private, so other code in the package can set the key again.
     */
    static void initSeedMask() {
        SessionState.seedMask = 8675614580557656531L;
    }

    /**
     * SessionState does not override hashCode, so this returns the same value as hashCode().
     */
    private int superHashCode() {
        return super.hashCode();
    }

    static {
        // Seeds the counters and sets seedMask before getInstance can run the constructor;
        // lastRotation ends as (1 + 19) % 128 = 20.
        SessionState.rotationIndex = 1;
        initSeedMask();
        SessionState.instance = null;
        SessionState.lastRotation = (SessionState.rotationIndex + 19) % 128;
    }
}
