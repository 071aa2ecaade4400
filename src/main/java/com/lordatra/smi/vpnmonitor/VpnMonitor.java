/*
 * Tracks VPN link quality by registering one instance as a VpnStatus listener. It starts a
 * repeating VpnCheckTask timer when the VPN reports connected and monitoring is enabled, and
 * cancels the timer on disconnect. Each tick times an HTTP request to classify the link as FAST,
 * SLOW or UNKNOWN, and onLevelChanged decides when to adopt a new level. getLevelCode reports the
 * adopted level while polling runs, FAST when connected without polling, and UNKNOWN otherwise.
 * Starting, stopping and reading the level synchronize on the instance.
 */
package com.lordatra.smi.vpnmonitor;

import android.util.Log;

import com.lordatra.smi.config.SessionState;
import com.lordatra.smi.internal.SdController;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;

/**
 * Monitor for VPN Connectivity
 */
public final class VpnMonitor implements VpnStatus.StateListener
{
    /**
     * Non-null exactly while polling is scheduled. updateState and getLevelCode treat null as no
     * poll running.
     */
    private Timer pollTimer;

    private VpnCheckTask pollTask = null;

    // count of successive levels matching, upon which to switch to them
    private int numSameLevel = 0;
    // last connection status reported by VpnStatus, initially nothing
    private ConnectionStatus lastStatus = null;
    /**
     * Level reported by getLevelCode while polling. It starts as FAST and changes only in
     * onLevelChanged.
     */
    private VpnLevel currentLevel = VpnLevel.FAST;

    private static VpnMonitor instance;

    private VpnMonitor() {
        super();
    }

    /**
     * Blocks for up to two timeouts, connect and read, each getMaxRetries() seconds (a value of 5
     * gives 5000 ms each). Any exception, including a timeout, or any non-200 response leaves the
     * result UNKNOWN.
     */
    protected static VpnLevel connectionLevel()
    {
        unscrambleString(19, '\u6c40', 0).intern();
        VpnLevel level = VpnLevel.UNKNOWN;
        URL url;
        HttpURLConnection conn = null;
        try
        {
            int timeoutS = SessionState.getHelper().getMaxRetries();
            url = new URL(unscrambleString(40, '\0', 190).intern());
            unscrambleString(6, '\0', 230).intern();
            // Timing starts before openConnection, so it covers connecting plus waiting for the
            // response code. For example, 3200 ms gives FAST and 4100 ms gives SLOW.
            long timeS = System.currentTimeMillis();
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(timeoutS * 1000);
            conn.setConnectTimeout(timeoutS * 1000);
            conn.setRequestMethod(unscrambleString(3, '\u7b0f', 236).intern());
            int responseCode = conn.getResponseCode();
            long timeE = System.currentTimeMillis();
            unscrambleString(15, '\0', 239).intern();
            unscrambleString(14, '\0', 254).intern();
            // a successful answer within 4 seconds counts as fast
            if (HttpURLConnection.HTTP_OK == responseCode)
            {
                level = (timeE - timeS) <= 4000 ? VpnLevel.FAST : VpnLevel.SLOW;
            }
        }
        catch (Exception e)
        {
            // level stays UNKNOWN
            unscrambleString(12, '\u913c', 279).intern();
        }
        finally {
            // Disconnect runs after success and failure alike. A failure while disconnecting is
            // swallowed and does not change the level.
            if (conn != null)
            {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    unscrambleString(11, '\0', 268).intern();
                }
            }
        }
        unscrambleString(21, '\0', 291).intern();
        return level;
    }

    /**
     * Lazily creates the single instance and registers it with VpnStatus once. Locking on the
     * class keeps two threads from creating and registering two listeners.
     */
    public synchronized static VpnMonitor getInstance()
    {
        if (null == instance)
        {
            instance = new VpnMonitor();
            VpnStatus.addStateListener(instance);
        }

        return instance;
    }

    @Override
    public void setConnectedVPN(String uuid) {}

    @Override
    public synchronized void updateState(String state,
                            String logmessage,
                            int localizedResId,
                            ConnectionStatus level)
    {
        unscrambleString(19, '\u6c40', 0).intern();
        unscrambleString(13, '\0', 19).intern();
        unscrambleString(9, '\u8d2d', 32).intern();
        // Logs only when the status changes, so repeated callbacks with the same status add no log
        // lines.
        if (level != lastStatus)
        {
            lastStatus = level;
            SdController.getInstance().logDebug(unscrambleString(8, '\u333e', 41).intern() + state
                    + unscrambleString(14, '\u297f', 49).intern() + level);
        }

        if (ConnectionStatus.LEVEL_CONNECTED == level)
        {
            int pollFreqS = SessionState.getHelper().getHeartbeatSeconds();
            boolean vpnMonitorOn = SessionState.getHelper().isEnabled();
            // The null check keeps a second connected callback from starting a second timer. With
            // monitoring off, no timer is started.
            if (vpnMonitorOn && pollTimer == null)
            {
                unscrambleString(19, '\u6c40', 0).intern();
                unscrambleString(35, '\uc38a', 63).intern();
                pollTask = new VpnCheckTask();
                pollTimer = new Timer();
                // The first check runs after one second, then every getHeartbeatSeconds() seconds.
                // A value of 0 or less makes Timer.schedule throw IllegalArgumentException.
                pollTimer.schedule(pollTask, 1000, pollFreqS * 1000);
            }
        }
        else if (ConnectionStatus.LEVEL_NOTCONNECTED == level)
        {
            // Any other status leaves a running timer untouched.
            stopPolling();
        }
    }

    public synchronized int getLevelCode() {
        VpnLevel levelStatus = VpnLevel.UNKNOWN;

        // A disconnection seen here also stops a leftover timer, so no further checks run.
        if (!VpnStatus.isVPNConnected()) {
            stopPolling();
        } else if (pollTimer != null) {
            levelStatus = currentLevel;
        } else {
            unscrambleString(19, '\u6c40', 0).intern();
            unscrambleString(29, '\0', 135).intern();
            // Connected but not polling (monitoring off or not started yet) is reported as FAST
            // without measuring.
            levelStatus = VpnLevel.FAST;
        }
        return levelStatus.getCode();
    }


    /**
     * Does nothing when no timer exists. It is also called from the timer task itself, where
     * Timer.cancel lets the current run finish and prevents later ones.
     */
    protected final synchronized void stopPolling()
    {
        if (pollTimer != null)
        {
            unscrambleString(19, '\u6c40', 0).intern();
            unscrambleString(37, '\ud1b3', 98).intern();
            pollTimer.cancel();
            pollTimer = null;
        }
    }


    /**
     * Each output char is the table char at literalStart plus its position, XORed with the low 16
     * bits of position times xKey and with startChar. literalStart + literalLength must stay
     * within the 312-char table.
     */
    private static String unscrambleString(final int literalLength,
                                           final char startChar,
                                           final int literalStart)
    {
        /* XOR key, multiplied by the char position */
        long xKey = -308216500586807914L;
        /* encoded chars of all literals */
        char[] encodedData = new char[312];

        char[] resultWord =  new char[literalLength];
        for (int scration = 0; scration < literalLength; scration++) {
            resultWord[scration] =
                    (char) (encodedData[literalStart + scration] ^ (scration * xKey) ^ startChar);
        }
        String decryptedLiteral = new String(resultWord);
        return decryptedLiteral;
    }

    /**
     * Runs on the timer thread without the instance lock. Any two consecutive ticks that differ
     * from currentLevel switch it to the second tick's level. For example, with FAST current, SLOW
     * then SLOW switches to SLOW, and SLOW then UNKNOWN switches to UNKNOWN. SLOW, FAST, SLOW does
     * not switch, because the FAST tick resets the count.
     */
    protected final void onLevelChanged(VpnLevel newLevel)
    {
        unscrambleString(19, '\u6c40', 0).intern();
        unscrambleString(9, '\0', 164).intern();
        String sendThisLevelCode = String.valueOf(newLevel.getCode());
        if (currentLevel == newLevel)
        {
            // reset count for next
            numSameLevel = 0;
        }
        else if (2 == ++numSameLevel)
        {
            currentLevel = newLevel;
            numSameLevel = 0;
            Log.i(unscrambleString(19, '\u6c40', 0).intern(), unscrambleString(17, '\0', 173).intern() + sendThisLevelCode);
        }
    }

}
