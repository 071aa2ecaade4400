package com.lordatra.smi.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lordatra.smi.SmiIntentService;
import com.lordatra.smi.SmiManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class is for building device and application information for SMI Server
 *
 */
public final class RequestInfo {
    private String infoString;
    private RemoteConfig.NetworkMode connectionType;
    private boolean flag;

    public RequestInfo(boolean flags, String source, RemoteConfig.NetworkMode networkMode) {
        this.flag = flags;
        this.connectionType = networkMode;
        this.infoString = buildInfo(source);
    }

    public boolean isFlag() {
        return this.flag;
    }

    public String getInfoString() {
        return this.infoString;
    }


    private String buildInfo(String url) {
        // Build the url-encoded device and application parameters appended to the url
        String infoString = "";
        String infoStringDelim = decodeChars(1, '\0', 34).intern();
        if(null == url){
            return "";
        }
        if(!url.isEmpty()) {
            try {
                String appVersion = "";
                Context context = SmiManager.getInstance().getContext();
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                if(pInfo != null) {
                    appVersion = pInfo.versionName;
                }
                StringBuilder strBuilder = new StringBuilder()
                        .append(decodeChars(13, '\0', 21).intern()).append(infoStringDelim)
                        .append(SmiIntentService.getSdkKey()).append(decodeChars(1, '\u1347', 11).intern())
                        .append(decodeChars(9, '\u2c43', 35).intern()).append(infoStringDelim)
                        .append(Constants.Decoder.prefix + Build.VERSION.RELEASE).append(decodeChars(1, '\u1347', 11).intern())
                        .append(decodeChars(9, '\0', 44).intern()).append(infoStringDelim)
                        .append(appVersion).append(decodeChars(1, '\u1347', 11).intern());
                if(connectionType == RemoteConfig.NetworkMode.MODE_A) {
                    strBuilder.append(decodeChars(11, '\0', 0).intern()).append(DeviceReporter.androidId).append(decodeChars(1, '\u1347', 11).intern());
                }else if(connectionType == RemoteConfig.NetworkMode.MODE_B){
                    strBuilder.append(decodeChars(11, '\0', 0).intern()).append(DeviceReporter.androidId).append(decodeChars(5, '\ue4d8', 12).intern()).append(DeviceReporter.androidId).append(decodeChars(1, '\u1347', 11).intern());
                }else{
                    strBuilder.append(decodeChars(4, '\0', 17).intern()).append(DeviceReporter.androidId).append(decodeChars(1, '\u1347', 11).intern());
                }
                strBuilder.append(decodeChars(6, '\0', 53).intern()).append(infoStringDelim).append(SmiManager.getInstance().getPackageName()).append(decodeChars(1, '\u1347', 11).intern())
                        .append(decodeChars(15, '\u94ce', 59).intern()).append(infoStringDelim).append(decodeChars(17, '\ub04f', 74).intern());
                infoString = URLEncoder.encode(strBuilder.toString(), decodeChars(5, '\ue5bd', 91).intern());
            } catch (PackageManager.NameNotFoundException | UnsupportedEncodingException e) {
                Log.i(decodeChars(20, '\0', 96).intern(), decodeChars(52, '\0', 116).intern() + e);
            }

            return url + infoString;
        }
        return "";
    }

    private static char[] stringTable = {};

    private static long xorKey = -7870635547014390631L;

    // Decodes a string from the table, xoring each char with a position-based key and the seed
    private static String decodeChars(int length, char seed, int charIndexOffset) {
        char[] charArray = new char[length];
        for (int index = 0; index < length; index++) {
            charArray[index] = (char) ((long) stringTable[charIndexOffset + index] ^ ((long) index * xorKey) ^ (long) seed);
        }
        return new String(charArray);
    }


}
