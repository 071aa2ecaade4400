package com.lordatra.smi.core;

import com.lordatra.smi.config.SessionState;
import com.lordatra.smi.config.SmiConfig;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.http.RequestType;
import com.lordatra.smi.util.SharedPrefsStore;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class is for the rewriting the urls for different request type
 * check for TYPE A B C and D
 *
 */
public final class UrlRewriter {
    private static char mixA = '\u88bf';
    private static char mixB = '\uc9a8';
    private static char mixC = '\uf20f';
    private static char mixD = '\u7669';

    // Decodes an obfuscated string two chars at a time; the first decoded char holds the length
    private static String decodeChars(String rawString) {
        char[] charIndexArray = (char[]) ((rawString == null) ? null : rawString.toCharArray());
        char[] result = new char[charIndexArray.length];
        char[] temp = new char[2];
        int index = 0;
        while (index < charIndexArray.length) {
            temp[0] = charIndexArray[index];
            temp[1] = charIndexArray[index + 1];
            com.strings.cipher.CharPairCipher.decode(temp, mixA, mixC, mixB, mixD);
            result[index] = temp[0];
            result[index + 1] = temp[1];
            index += 2;
        }
        return new String(result, 1, (int) result[0]);

    }

    /**
     * This method is for refining the url passed as argument based on
     * the specified api config (simply stated Requesting Format)
     *
     * @param url initial url passed
     * @param responseFormat api config enum
     * @returns refined url
     */
    public static String filterUrl(String url, RequestType responseFormat, int responseCode) {
        if (!UsageLimits.isLimited()) {
            if (RequestType.TYPE_A == responseFormat) {
                url = decodeChars("").intern();
                String key = decodeChars("");
                long timestamp = SharedPrefsStore.getLong(key.intern(), -1);
                SmiConfig conf = SessionState.getHelper();

                // No stored time and a matching batch size, or the stored time is already past
                if ((-1 == timestamp && conf.getBatchSize() == responseCode) || (-1 != timestamp && timestamp < System.currentTimeMillis())) {
                    url = decodeChars("").intern();
                }
                decodeChars("").intern();
                decodeChars("").intern();
            } else if (RequestType.TYPE_B == responseFormat || RequestType.TYPE_C == responseFormat
                    || RequestType.TYPE_D == responseFormat) {
                String key = decodeChars("");
                long timestamp = SharedPrefsStore.getLong(key.intern(), -1);
                SmiConfig conf = SessionState.getHelper();

                // No stored time and a different batch size, or the stored time is still ahead
                if ((-1 == timestamp && conf.getBatchSize() != responseCode) || (-1 != timestamp && timestamp > System.currentTimeMillis())) {
                    url = rewriteUrl(url);
                }
            }
        }

        return url;
    }

    /**
     * This method is for rewriting the url string as url object with protocol,
     * host and path info
     *
     * @param input initial url string
     * @returns modified url string
     */
    private static String rewriteUrl(String input) {
        String modifiedUrl;
        try {
            URL parsedUrl = new URL(input);
            String protocol = parsedUrl.getProtocol();
            String host = parsedUrl.getPort() != -1 ? parsedUrl.getHost() + ":" + parsedUrl.getPort() : parsedUrl.getHost();
            String path = parsedUrl.getFile();
            String urlPrefix = DeviceReporter.session.urlPrefix;
            if (urlPrefix == null) {
               return input;
            }
            modifiedUrl = new StringBuilder(protocol)
                    .append(decodeChars("")
                            .intern()).append(urlPrefix)
                    .append(host)
                    .append(path).toString();
        } catch (MalformedURLException e) {
            decodeChars("").intern();
            decodeChars("").intern();
            return input;
        }
        return modifiedUrl;
    }
}
