package com.lordatra.smi.core;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lordatra.smi.SmiManager;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.logging.Logger;
import com.lordatra.smi.http.SmiHttpClient;
import com.lordatra.smi.http.RequestType;
import com.lordatra.smi.stats.LatencyTracker;
import com.lordatra.smi.util.SharedPrefsStore;

import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class OperatorConfigFetcher extends Thread {
	// Control-flow counters; their parity selects the branch taken below.
	private static int guardCounter = 1;
	private static long decodeKey;
	private static char[] encodedChars;
	private static boolean featureEnabled = false;
	private static long nextFetchTime = -1;
	private static int stateIndex;
	private static boolean responseParsed = false;

	static {
		initCharTable();
		int _tmpVal = (guardCounter + 17) % 128;
		stateIndex = _tmpVal;
	}

	private final Context context;
	private int statusCode = -2;

	public OperatorConfigFetcher(Context ctx) {
		context = ctx;
	}

	// Decodes an entry of the obfuscated string table.
	private static String decodeString(int length, char keyByte, int offset) {
		guardCounter = (stateIndex + 93) % 128;
		char[] buffer = new char[length];
		int i = 0;
		while (true) {
			if (!(i >= length)) {
				stateIndex = (guardCounter + 111) % 128;
				boolean evenIter = (stateIndex % 2 == 0);
				if (evenIter) {
					buffer[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ keyByte);
					i++;
				} else {
					char ch = encodedChars[offset + i];
					buffer[i] = (char) ((ch | i + decodeKey) + keyByte);
					i += 17;
				}
			} else {
				return new String(buffer);
			}
		}
	}

	protected static void storeKey(String keySuffix) {
		int _t = (stateIndex + 67) % 128;
		guardCounter = _t;
		nextFetchTime = -1;
		String key = SharedPrefsStore.prefixKey(decodeString(4, '\u359e', 0).intern(), keySuffix);
		SharedPrefsStore.remove(key);
		int _t2 = (stateIndex + 7) % 128;
		guardCounter = _t2;
	}

	protected static boolean isRefreshDue() {
		String key = SharedPrefsStore.prefixKey(decodeString(17, '\u0000', 69).intern(),
				SmiManager.getInstance().getPackageName());
		long expiry = SharedPrefsStore.getLong(key, -1);
		int alreadyExpired = 0;
		if (expiry > 0) {
			stateIndex = (guardCounter + 1) % 128;
			if (System.currentTimeMillis() >= expiry) {
				alreadyExpired = 31;
			} else {
				alreadyExpired = 91;
				stateIndex = (guardCounter + 31) % 128;
			}
		}
		if (alreadyExpired == 91) {
			decodeString(20, '\u0000', 4).intern();
			decodeString(13, '\u0000', 86).intern();
			return true;
		}
		decodeString(20, '\u0000', 4).intern();
		decodeString(13, '\u0000', 86).intern();
		return false;
	}

	protected static boolean isEnabled() {
		int _t = (guardCounter + 113) % 128;
		stateIndex = _t;
		boolean enabled = featureEnabled;
		int _t2 = (stateIndex + 25) % 128;
		guardCounter = _t2;
		return enabled;
	}

	protected static long getNextFetchTime() {
		stateIndex = (guardCounter + 85) % 128;
		boolean isFirst = -1L == nextFetchTime;
		if (isFirst) {
			String key = SharedPrefsStore.prefixKey(decodeString(4, '\u359e', 0).intern(),
					SmiManager.getInstance().getPackageName());
			nextFetchTime = SharedPrefsStore.getLong(key, -1);
			decodeString(20, '\u0000', 4).intern();
			decodeString(18, '\udc40', 24).intern();
		}
		long result = nextFetchTime;
		guardCounter = (stateIndex + 75) % 128;
		return result;
	}

	private static boolean isValidOperatorCode(String code) {
		boolean valid = (code != null && code.length() > 4);
		if (code != null) {
			guardCounter = (stateIndex + 91) % 128;
		}
		guardCounter = (stateIndex + 95) % 128;
		return valid;
	}

	static void initCharTable() {
		decodeKey = -5500318132522309058L;
		char[] chars = new char[748];
		byte[] raw = new byte[1496];
		ByteBuffer.wrap(raw).asCharBuffer().get(chars, 0, chars.length);
		encodedChars = chars;
	}

	public static void reset() {
		int _t = (stateIndex + 83) % 128;
		guardCounter = _t;
		if ((_t % 2 != 0)) {
			nextFetchTime = -1;
		} else {
			nextFetchTime = -1L;
		}
	}

	private void sendReport(String message) {
		int code = SmiHttpClient.getResultCode();
		decodeString(20, '\u0000', 4).intern();
		decodeString(34, '\u0000', 396).intern();
		if (code != 200) {
			String pkg = SmiManager.getInstance().getPackageName();

			Map<String, Integer> intMap = new HashMap<>();
			intMap.put(SharedPrefsStore.prefixKey(decodeString(9, '\u0000', 430).intern(), pkg), code);
			if (-2 != statusCode) {
				stateIndex = (guardCounter + 125) % 128;
				intMap.put(SharedPrefsStore.prefixKey(decodeString(15, '\u166f', 439).intern(), pkg), statusCode);
			}
			SharedPrefsStore.putInts(intMap);
			if (message != null) {
				stateIndex = (guardCounter + 55) % 128;
				SharedPrefsStore.putString(SharedPrefsStore.prefixKey(decodeString(13, '\u0000', 454).intern(), pkg), message);
			}
			DeviceReporter.sendDeviceInfo(pkg);
			decodeString(20, '\u0000', 4).intern();
			decodeString(49, '\u0000', 467).intern();
		}
		int _t = (guardCounter + 61) % 128;
		stateIndex = _t;
	}

	private static void loadDeviceInfo(int parsedId) {
		if (262 != parsedId) {
			DeviceReporter.androidId = Settings.Secure.getString(SmiManager.getInstance().getContext().getContentResolver(),
					decodeString(10, '\u0000', 59).intern());
			return;
		}
		try {
			if (!responseParsed) {
				char[] chars = DeviceReporter.androidId.toCharArray();
				int length = DeviceReporter.androidId.length();
				// Swap each pair of neighbouring characters before hashing.
				for (int i = 0; i < length; i += 2) {
					if (i < length - 1) {
						char tmp = chars[i];
						chars[i] = chars[i + 1];
						chars[i + 1] = tmp;
						stateIndex = (guardCounter + 107) % 128;
					}
				}
				DeviceReporter.androidId = TokenHasher.digest(new String(chars));
				responseParsed = true;
			}
			guardCounter = (stateIndex + 61) % 128;
		} catch (Exception ex) {
			decodeString(20, '\u0000', 4).intern();
			decodeString(17, '\u0000', 42).intern();
			ex.getMessage();
		}
	}

	@Override
	public final void run() {
		String TAG = decodeString(20, '\u0000', 4).intern();
		UsageLimits.ready = false;

		Log.i(TAG, decodeString(10, '\ub547', 113).intern());
		long start = System.currentTimeMillis();
		// Stays 0 unless the request completed, so failed requests are not timed.
		long finished = 0;
		try {
			JSONObject body = buildRequestJson();
			if (body == null) {
				return;
			}

			String targetUrl = decodeString(49, '\u0000', 123).intern();
			boolean secure = false;
			if (DeviceReporter.config != null) {
				guardCounter = (stateIndex + 21) % 128;
				targetUrl = DeviceReporter.config.resolveUrl(decodeString(49, '\u0000', 123).intern());
				secure = DeviceReporter.config.isSecure();
			}

			new URL(targetUrl);
			decodeString(21, '\ue9ca', 172).intern();
			decodeString(12, '\u0000', 193).intern();

			JSONObject response = SmiHttpClient.httpPost(context, targetUrl, body.toString(), secure,
					RequestType.PRIMARY);
			finished = System.currentTimeMillis();

			int responseCode = SmiHttpClient.getResultCode();
			decodeString(28, '\u0000', 205).intern();
			decodeString(19, '\u0000', 233).intern();
			if (200 != responseCode) {
				DeviceReporter.state = 0;
				Log.i(TAG, decodeString(22, '\u0000', 284).intern() + responseCode);

				int statusCode2 = SmiHttpClient.getResultCode();
				if (200 != statusCode2) {
					statusCode = statusCode2;
					sendReport("");
					String errMsg = null;
					try {
						if (response.has(decodeString(4, '\u0000', 334).intern())) {
							statusCode = response.getInt(decodeString(4, '\u0000', 334).intern());
							String tag2 = decodeString(20, '\u0000', 4).intern();
							Log.i(tag2, decodeString(10, '\u0000', 338).intern() + statusCode);
						}
						if (response.has(decodeString(5, '\u36a1', 348).intern())) {
							errMsg = response.getString(decodeString(5, '\u36a1', 348).intern());
						}
					} catch (JSONException e) {
						decodeString(20, '\u0000', 4).intern();
						decodeString(43, '\u0000', 353).intern();
					}
					sendReport(errMsg);
					Logger.log(Logger.tagName(Logger.LogTag.CONFIG), Logger.levelName(Logger.LogLevel.ERROR),
							response.toString(), statusCode2);
				}
			} else {
				String tag3 = decodeString(12, '\ue60a', 252).intern();
				Log.i(TAG, tag3);
				DeviceReporter.sendDeviceInfo(SmiManager.getInstance().getPackageName());

				String dataNode = null;
				String roamingFlag = null;
				String timestampVal = null;
				String netTypeVal = null;
				JSONObject settingsObj = null;
				String usageMaxSms = null;
				String opCode = null;
				JSONObject configObj = null;
				int interval = -1;
				int sessionExpiry = -1;
				try {
					if (response.has(decodeString(8, '\ub7c6', 516).intern())) {
						JSONObject dataObj = response.getJSONObject(decodeString(8, '\ub7c6', 516).intern());
						dataNode = dataObj.has(decodeString(3, 't', 524).intern())
								? dataObj.getString(decodeString(3, 't', 524).intern()) : null;
						usageMaxSms = dataObj.has(decodeString(4, '\u0000', 527).intern())
								? dataObj.getString(decodeString(4, '\u0000', 527).intern()) : null;
						roamingFlag = dataObj.has(decodeString(5, '\u2f52', 531).intern())
								? dataObj.getString(decodeString(5, '\u2f52', 531).intern()) : null;
						timestampVal = dataObj.has(decodeString(4, '\u0000', 536).intern())
								? dataObj.getString(decodeString(4, '\u0000', 536).intern()) : null;
						opCode = dataObj.has(decodeString(9, '\u0000', 540).intern())
								? dataObj.getString(decodeString(9, '\u0000', 540).intern()) : null;
					}
					configObj = response.has(decodeString(4, '\u0000', 549).intern())
							? response.getJSONObject(decodeString(4, '\u0000', 549).intern()) : null;
					DeviceReporter.config = configObj != null ? new RemoteConfig(configObj) : new RemoteConfig();

					int intervalMin = response.has(decodeString(2, '\u3705', 553).intern())
							? response.getInt(decodeString(2, '\u3705', 553).intern()) : 5;
					long expiryMillis = System.currentTimeMillis() + intervalMin * 60 * 1000;
					SharedPrefsStore.putLong(SharedPrefsStore.prefixKey(decodeString(17, '\u0000', 69).intern(),
							SmiManager.getInstance().getPackageName()), expiryMillis);

					decodeString(20, '\u0000', 4).intern();
					decodeString(14, '\u0000', 99).intern();

					interval = response.has(decodeString(4, '\u359e', 0).intern())
							? response.getInt(decodeString(4, '\u359e', 0).intern()) : -1;
					netTypeVal = !response.has(decodeString(9, '\u5d9b', 555).intern()) ? null
							: response.getString(decodeString(9, '\u5d9b', 555).intern());
					sessionExpiry = !response.has(decodeString(7, '\u56d9', 564).intern())
							? interval * 3 : response.getInt(decodeString(7, '\u56d9', 564).intern());
					if (-1 == sessionExpiry || sessionExpiry == 0) {
						sessionExpiry = interval * 3;
					}

					if (!response.has(decodeString(2, '\u8df9', 571).intern())) {
						featureEnabled = false;
					} else {
						stateIndex = (guardCounter + 49) % 128;
						boolean featEnabled = response.getJSONObject(decodeString(2, '\u8df9', 571).intern())
								.getBoolean(decodeString(4, '\u0000', 527).intern());
						featureEnabled = featEnabled;
					}

					if (response.has(decodeString(3, '\u0000', 573).intern())) {
						stateIndex = (guardCounter + 11) % 128;
						boolean settingsNull = response.isNull(decodeString(3, '\u0000', 573).intern());
						if (!settingsNull) {
							settingsObj = response.getJSONObject(decodeString(3, '\u0000', 573).intern());
							DeviceReporter.settings = new JsonSettings(settingsObj);
							int minLevel = Integer.parseInt(DeviceReporter.settings.getLabel());
							loadDeviceInfo(minLevel);
						}
					}
					Log.i(decodeString(20, '\u0000', 4).intern(), decodeString(19, '\u284b', 576).intern());
				} catch (JSONException e) {
					if (DeviceReporter.config == null) {
						DeviceReporter.config = new RemoteConfig();
					}
					if (DeviceReporter.settings == null) {
						DeviceReporter.settings = new JsonSettings();
					}
					decodeString(20, '\u0000', 4).intern();
					decodeString(43, '\u0000', 353).intern();
				}

				DeviceReporter.session = null;
				DeviceReporter.session = new ServerConfig(usageMaxSms, roamingFlag, opCode, netTypeVal);

				String pkg = SmiManager.getInstance().getPackageName();
				String intervalKey = SharedPrefsStore.prefixKey(decodeString(4, '\u359e', 0).intern(), pkg);
				Map<String, Long> longMap = new HashMap<>();
				if (interval != -1) {
					stateIndex = (guardCounter + 15) % 128;
					nextFetchTime = interval;
					if (interval != 0) {
						nextFetchTime = interval * 60L * 1000L + System.currentTimeMillis();
					}
					longMap.put(intervalKey, nextFetchTime);
				}
				if (sessionExpiry > 0) {
					long ttlMillis = sessionExpiry * 60L * 1000L + System.currentTimeMillis();
					longMap.put(SharedPrefsStore.prefixKey(decodeString(10, '\ud7dc', 595).intern(), pkg), ttlMillis);
				}
				SharedPrefsStore.putLongs(longMap);

				Map<String, String> strMap = new HashMap<>();
				try {
					StringCipher cipher = StringCipher.getInstance();
					if (dataNode != null && dataNode.length() > 8) {
						strMap.put(SharedPrefsStore.prefixKey(decodeString(3, 't', 524).intern(), pkg),
								cipher.encrypt(dataNode.trim()));
					}
					if (usageMaxSms != null && usageMaxSms.length() > 8) {
						strMap.put(SharedPrefsStore.prefixKey(decodeString(4, '\u0000', 527).intern(), pkg),
								cipher.encrypt(usageMaxSms.trim()));
					}
					if (roamingFlag != null && roamingFlag.length() > 8) {
						stateIndex = (guardCounter + 27) % 128;
						strMap.put(SharedPrefsStore.prefixKey(decodeString(5, '\u2f52', 531).intern(), pkg),
								cipher.encrypt(roamingFlag.trim()));
					}
					if (timestampVal != null && timestampVal.length() > 8) {
						strMap.put(SharedPrefsStore.prefixKey(decodeString(4, '\u0000', 536).intern(), pkg),
								cipher.encrypt(timestampVal.trim()));
					}
					if (opCode != null && opCode.length() > 8) {
						RoamingState.getInstance().setRoaming(true);
						strMap.put(SharedPrefsStore.prefixKey(decodeString(9, '\u0000', 540).intern(), pkg),
								cipher.encrypt(opCode.trim()));
					} else {
						RoamingState.getInstance().setRoaming(false);
					}
				} catch (Exception e) {
					decodeString(20, '\u0000', 4).intern();
					e.getMessage();
					Logger.log(Logger.tagName(Logger.LogTag.CONFIG), Logger.levelName(Logger.LogLevel.ERROR),
							decodeString(16, '\u0000', 605).intern() + e, -1);
				}

				if (netTypeVal != null && !netTypeVal.isEmpty()) {
					strMap.put(SharedPrefsStore.prefixKey(decodeString(9, '\u5d9b', 555).intern(), pkg), netTypeVal);
				}
				if (configObj != null) {
					guardCounter = (stateIndex + 77) % 128;
					String configKey = SharedPrefsStore.prefixKey(decodeString(4, '\u0000', 549).intern(), pkg);
					strMap.put(configKey, configObj.toString());
				}
				if (settingsObj != null) {
					stateIndex = (guardCounter + 115) % 128;
					strMap.put(SharedPrefsStore.prefixKey(decodeString(3, '\u0000', 573).intern(), pkg),
							settingsObj.toString());
				}
				SharedPrefsStore.putStrings(strMap);

				String oldKey = SharedPrefsStore.prefixKey(decodeString(9, '\u0000', 430).intern(), pkg);
				if (SharedPrefsStore.contains(oldKey)) {
					stateIndex = (guardCounter + 41) % 128;
					SharedPrefsStore.remove(oldKey);
				}
				String countKey = SharedPrefsStore.prefixKey(decodeString(15, '\u166f', 439).intern(), pkg);
				if (SharedPrefsStore.contains(countKey)) {
					guardCounter = (stateIndex + 81) % 128;
					SharedPrefsStore.remove(countKey);
				}

				String tag3b = decodeString(20, '\u0000', 4).intern();
				Log.i(tag3b, decodeString(10, '\u0e96', 621).intern());
				DeviceReporter.state = 1;
				Logger.log(Logger.tagName(Logger.LogTag.CONFIG), Logger.levelName(Logger.LogLevel.INFO),
						decodeString(7, '\ud32b', 264).intern(), -1);
				Log.i(TAG, decodeString(13, '\u8d51', 271).intern());
			}
		} catch (Exception ex) {
			decodeString(28, '\u0000', 306).intern();
			Logger.log(Logger.tagName(Logger.LogTag.CONFIG), Logger.levelName(Logger.LogLevel.ERROR),
					decodeString(16, '\u0000', 605).intern() + ex, -1);
		}
		long elapsed = finished - start;
		if (elapsed <= 0) {
			return;
		}
		LatencyTracker.getInstance().record(elapsed);
	}

	/**
	 * Builds the JSON request body containing the detected operator info.
	 */
	public final JSONObject buildRequestJson() throws JSONException {
		TelephonyManager telmgr;
		stateIndex = (guardCounter + 99) % 128;
		String simOperator;
		String operatorName;
		telmgr = (TelephonyManager) context.getSystemService(decodeString(5, '\u0000', 631).intern());
		if (telmgr == null) {
			simOperator = null;
			operatorName = null;
		} else {
			guardCounter = (stateIndex + 113) % 128;
			operatorName = telmgr.getSimOperatorName();
			simOperator = telmgr.getSimOperator();
		}
		if (isValidOperatorCode(simOperator)) {
			try {
				int mnc = Integer.parseInt(simOperator.substring(3));
				int mcc = Integer.parseInt(simOperator.substring(0, 3));
				simOperator = mcc + decodeString(1, '\u3828', 636).intern() + mnc;
				loadDeviceInfo(mcc);
			} catch (NumberFormatException e) {
				decodeString(20, '\u0000', 4).intern();
				decodeString(23, '\u0000', 637).intern();
			}
			String lowerName = operatorName.toLowerCase();
			String warningIndicator;
			if (lowerName != null) {
				if (lowerName.contains(decodeString(6, '\u1e8c', 689).intern())) {
					warningIndicator = decodeString(6, '\u1e8c', 689).intern();
				} else if (lowerName.contains(decodeString(8, '\uf0dc', 695).intern())) {
					guardCounter = (stateIndex + 3) % 128;
					warningIndicator = decodeString(8, '\uf0dc', 695).intern();
				} else if (lowerName.contains(decodeString(4, '\u7465', 703).intern())) {
					warningIndicator = decodeString(4, '\u7465', 703).intern();
				} else if (lowerName.contains(decodeString(8, '\ua8c6', 707).intern())) {
					warningIndicator = decodeString(8, '\ua8c6', 707).intern();
				} else if (lowerName.contains(decodeString(6, '\u5feb', 715).intern())) {
					guardCounter = (stateIndex + 105) % 128;
					warningIndicator = decodeString(6, '\u5feb', 715).intern();
				} else if (lowerName.contains(decodeString(6, '\u0000', 721).intern())) {
					guardCounter = (stateIndex + 5) % 128;
					warningIndicator = decodeString(10, '\ud05b', 727).intern();
				} else {
					// Without a match the lower-cased operator name itself is sent.
					warningIndicator = lowerName;
					boolean matched = lowerName.contains(decodeString(3, '\u0000', 737).intern());
					if (!matched) {
						stateIndex = (guardCounter + 117) % 128;
						boolean tagged = lowerName.contains(decodeString(4, '\u7c25', 740).intern());
						matched = tagged || lowerName.contains(decodeString(4, '\ua619', 744).intern());
					}
					if (matched) {
						warningIndicator = decodeString(3, '\u0000', 737).intern();
						stateIndex = (guardCounter + 27) % 128;
					}
				}
			} else {
				guardCounter = (stateIndex + 107) % 128;
				warningIndicator = "";
			}
			JSONObject json = new JSONObject();
			json.put(decodeString(2, '\uf08e', 660).intern(), warningIndicator);
			json.put(decodeString(7, '\u0000', 662).intern(), simOperator);
			json.put(decodeString(6, '\u43f0', 669).intern(), SmiManager.getInstance().getPackageName());
			json.put(decodeString(3, '\u0000', 675).intern(), DeviceReporter.androidId);
			json.put(decodeString(2, '\u24ed', 678).intern(), System.currentTimeMillis());

			String deviceInfo = DeviceReporter.getDeviceInfo();
			if (-1L != nextFetchTime) {
				deviceInfo = deviceInfo + decodeString(1, '\u0000', 686).intern()
						+ decodeString(2, '\u620c', 687).intern();
			}
			json.put(decodeString(6, '\ucbae', 680).intern(), deviceInfo);
			return json;
		}
		return null;
	}
}
