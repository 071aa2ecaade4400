/*
 * Builds an OpenVPN profile on a background thread from a text template. It fills the template's
 * placeholders with the auth token, the endpoint, a fingerprint derived from the credentials and a
 * device-derived key. It then parses the result with ConfigParser, picks the app packages allowed
 * through the tunnel, and stores the profile in VpnProfileHolder. All literal text, including the
 * template and the placeholder patterns, is decoded by decryptString from the static character
 * table, so that table must be filled before any instance exists. The constructor only stores
 * inputs and decodes the template; run does the rest and must be started after construction.
 */
package com.lordatra.smi.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.lordatra.freezone.FreeZoneManager;
import com.lordatra.smi.config.SessionState;
import com.lordatra.smi.config.SmiConfig;
import com.lordatra.smi.core.DeviceReporter;
import com.lordatra.smi.core.StringCipher;
import com.lordatra.smi.core.TokenHasher;
import com.lordatra.smi.net.AppConfig;
import com.lordatra.smi.net.ConstantStrings;
import com.lordatra.smi.util.SharedPrefsStore;
import com.lordatra.smi.wrapper.VpnProfileHolder;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.List;

public final class VpnSetupThread extends Thread {
    /**
     * Multiplied by each character index in decryptString; only the low 16 bits of the XOR survive
     * the cast to char.
     */
    private static long mixKey = -9080915563297775964L;

    private static int flowCounter = 1;

    private static int flowState;

    // Packed character table that the encoded strings are read from
    private static char[] encodedChars;

    /**
     * Set in run to a decoded prefix followed by the key index and the hex fingerprint, then
     * trimmed into the config.
     */
    private String substitution;

    /**
     * Null or empty means the host app's own package is the one allowed through the tunnel.
     */
    private String allowedPackage = null;

    private String configTemplate;

    private Context context;

    private String username;

    private String password;

    private String authToken;

    private String endpoint;

    static {
        try {
            // Reads two bytes per char in big-endian order; indexes used later reach 3226, so all
            // 3227 chars are needed.
            char[] chars = new char[3227];
            ByteBuffer.wrap(new byte[6454]).asCharBuffer().get(chars, 0, 3227);
            encodedChars = chars;
        } catch (Throwable thrown) {
            // Any failure here propagates unchanged and fails class initialization.
            throw sneakyThrow(thrown);
        }
    }

    public VpnSetupThread(final Context context, final String username, final String password,
                          final String authToken, String endpoint, String allowedPackage) {
        decryptString(1467, '\0', 0).intern();
        // The template spans table positions 1467 through 2949, ending just before the first
        // placeholder pattern that run reads at 2950.
        configTemplate = decryptString(1483, '\uc66b', 1467).intern();
        this.context = context;
        this.username = username;
        this.password = password;
        this.authToken = authToken;
        this.endpoint = endpoint;
        this.allowedPackage = allowedPackage;
    }

    // Decodes length characters of the packed table starting at offset
    private static String decryptString(int length, char mask, int offset) {
        int step = flowCounter + 87;
        flowState = step % 128;
        int parity = step % 2;
        char[] chars = new char[length];
        int i = 0;
        while (i < length) {
            // Each table char is XORed with i times mixKey and with the mask, so at i = 0 only the
            // mask changes it.
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * mixKey ^ mask);
            i++;
            int loopStep = flowCounter + 33;
            flowState = loopStep % 128;
            int loopParity = loopStep % 2;
        }
        return new String(chars);
    }

    // Writes every char as hex, single digits padded with a prefix
    private static String toHex(String str) {
        StringBuilder builder = new StringBuilder();
        char[] charArray = str.toCharArray();
        int length = charArray.length;

        for (int i = 0; i < length; i++) {
            int step = flowState + 105;
            flowCounter = step % 128;
            int parity = step % 2;
            // toHexString drops leading zeros, so 0x0a gives "a" and gets the one-char prefix,
            // 0x41 stays "41", and chars above 0xff give three or four digits with no padding.
            String tmp = Integer.toHexString(charArray[i]);
            if (tmp.length() == 1) {
                builder.append(decryptString(1, '\0', 3226).intern() + tmp);
            } else {
                builder.append(tmp);
            }
        }

        String result = builder.toString();
        int step = flowCounter + 57;
        flowState = step % 128;
        int parity = step % 2;
        return result;
    }

    @Override
    public final void run() {
        String TAG = decryptString(14, '\0', 3043).intern();
        super.run();
        try {
            // A null authToken or endpoint makes replaceAll throw NullPointerException, which
            // neither catch below handles, so the thread ends with no profile stored.
            String vpnConfig = configTemplate
                    .replaceAll(decryptString(10, '\0', 2950).intern(), authToken)
                    .replaceAll(decryptString(12, '\u29d0', 2960).intern(), endpoint);
            StringBuilder append = new StringBuilder().append(username);
            // Flag 0 is Base64.DEFAULT, which breaks lines every 76 output characters and appends
            // a newline; the two one-character removals act on that output.
            String base64Creds = Base64.encodeToString((append
                    .append(decryptString(1, '\u9f51', 2972).intern())
                    .append(password).toString().getBytes(
                            decryptString(5, '\0', 2973).intern())),
                    0)
                    .replaceAll(decryptString(1, '\ucd29', 2978).intern(), "")
                    .replaceAll(decryptString(1, '\0', 2979).intern(), "");

            final StringBuilder padString = new StringBuilder();
            padString.append(base64Creds);
            // The encoded credentials are reversed before being XORed with the key.
            padString.reverse();
            decryptString(14, '\0', 3043).intern();
            decryptString(9, '\uaa63', 3184).intern();

            // The same index k selects the key and prefixes the fingerprint, so the key choice
            // travels with it.
            int k = AppConfig.getKeyIndex();

            final byte[] keyBytes = ConstantStrings.lookupString(k).getBytes();
            final byte[] inputBytes = padString.toString().getBytes();
            final byte[] xored = StringCipher.xorBytes(keyBytes, inputBytes);

            // new String decodes the XORed bytes with the default charset, so byte runs that do
            // not decode become U+FFFD and reach toHex as "fffd".
            String xoredHex = toHex(new String(xored));
            StringBuilder fpBuilder = new StringBuilder();
            // For example, k = 3 and xoredHex "4a0b" give "34a0b".
            final String fp = fpBuilder.append(k).append(xoredHex).toString();

            decryptString(14, '\0', 3043).intern();
            decryptString(12, '\0', 3193).intern();
            decryptString(21, '\uffb1', 3205).intern();
            StringBuilder tokenBuilder = new StringBuilder();
            tokenBuilder.append(decryptString(27, '\u2421', 2980).intern());
            tokenBuilder.append(fp);
            this.substitution = tokenBuilder.toString();
            vpnConfig = vpnConfig.replaceAll(
                    decryptString(18, '\0', 3007).intern(),
                    this.substitution.trim());
            // Read again, so the device key carries the index current at this point.
            k = AppConfig.getKeyIndex();
            final String androidId = DeviceReporter.androidId;
            // A failure here is only printed; the placeholder stays unreplaced and the profile is
            // still built.
            try {
                StringBuilder t = new StringBuilder();
                t.append(androidId);
                t.append(k);
                t.append(decryptString(1, '\u9f51', 2972).intern());
                // Joins the device id, the key index, the same one-char separator used between
                // username and password, and a key derived from the device id and the indexed key
                // string.
                t.append(TokenHasher.deriveKey(androidId, ConstantStrings.lookupString(k)));
                vpnConfig = vpnConfig.replaceAll(
                        decryptString(18, '\udb5b', 3025).intern(), t.toString().trim());
                decryptString(20, '\0', 3057).intern();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            StringReader stringReader = new StringReader(vpnConfig);
            ConfigParser configParser = new ConfigParser();
            // A parse failure or read error jumps to the catches below, and VpnProfileHolder keeps
            // whatever profile it had before.
            configParser.parseConfig(stringReader);
            VpnProfile vpnProfile = configParser.convertProfile();

            SmiConfig helper = SessionState.getHelper();
            // The allowed-app list is built here only when the session helper is online with
            // FreeZone enabled, or when SdController enables the VPN for allowedPackage.
            if ((helper != null && helper.isOnline() && FreeZoneManager.getInstance().isEnabled())
                    || SdController.getInstance().isVpnEnabled(allowedPackage)) {
                String message;
                // With no allowedPackage, or with FreeZone on, the host package is allowed;
                // otherwise only allowedPackage is.
                if (allowedPackage == null || allowedPackage.isEmpty()) {
                    vpnProfile.mAllowedAppsVpn.add(context.getPackageName());
                    message = decryptString(18, '\u034c', 3077).intern();
                } else if (FreeZoneManager.getInstance().isEnabled()) {
                    vpnProfile.mAllowedAppsVpn.add(context.getPackageName());
                    message = decryptString(18, '\u034c', 3077).intern();
                } else {
                    vpnProfile.mAllowedAppsVpn.add(allowedPackage);
                    message = decryptString(13, '\uee21', 3095).intern() + allowedPackage;
                }
                Log.i(
                        TAG,
                        message);
                List<String> extraApps = SdController.getInstance().getExtraApps();
                if (extraApps != null && extraApps.size() > 0) {
                    vpnProfile.mAllowedAppsVpn.addAll(extraApps);
                    Log.i(
                            TAG,
                            decryptString(14, '\0', 3108).intern()
                                    + extraApps.toString());
                }
                Log.i(
                        TAG,
                        decryptString(18, '\0', 3122).intern() + vpnProfile.mAllowedAppsVpn.toString());
            }
            // Runs even when the block above was skipped, so the host package is allowed whenever
            // allowedPackage is empty or names it, ignoring case.
            if (TextUtils.isEmpty(allowedPackage) || allowedPackage.equalsIgnoreCase(context.getPackageName())) {
                vpnProfile.mAllowedAppsVpn.add(context.getPackageName());
            }
            // The stored value is split on a one-character separator; empty pieces are skipped and
            // the rest are trimmed and added.
            String mSubnet = SharedPrefsStore.getString(
                    decryptString(22, '\u3ff8', 3161).intern(), null);

            String[] split = null;
            if (mSubnet != null && !mSubnet.isEmpty()) {
                split = mSubnet.split(decryptString(1, '\ua45d', 3183).intern());
            }

            if (split != null) {
                for (String add : split) {
                    if (!add.isEmpty()) {
                        vpnProfile.mAllowedAppsVpn.add(add.trim());
                        Log.i(
                                TAG,
                                decryptString(15, '\uab2f', 3140).intern() + add.trim());
                    }
                }
            }

            // False makes the list the apps routed through the tunnel rather than the apps
            // excluded from it.
            vpnProfile.mAllowedAppsVpnAreDisallowed = false;
            vpnProfile.mName = decryptString(6, '\ua74f', 3155).intern();
            // The profile is published only after every step above succeeds.
            VpnProfileHolder.getInstance().setProfile(vpnProfile);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } catch (ConfigParser.ConfigParseError e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so a checked throwable escapes without being declared; the return
        // type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
