/*
 * Collects session counts, elapsed time, optional device location and traffic totals from shared
 * tracker objects into a JSON string, and starts an analytics send when the timer is busy and a
 * limit check passes. One lazily created instance owns a time tracker, an aggregator, a session
 * counter and a timer. The setters feed events into these objects, buildPayload reads them and
 * resetCounters clears them. Traffic logs arrive as delimited strings, which parseTraffic sums
 * into byte and entry totals. JSON keys come from decodeString, which reads static tables filled
 * by initStatics from the static initializer.
 */
package com.lordatra.smi.usage;

import android.content.Context;
import android.text.TextUtils;

import com.lordatra.smi.SmiIntentService;
import com.lordatra.smi.SmiManager;
import com.lordatra.smi.config.SessionState;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.core.Constants;
import com.lordatra.smi.core.DeviceReporter;
import com.lordatra.smi.util.LocationProvider;
import com.lordatra.smi.util.SmiLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class UsageReporter {
	// Singleton instance
	private static UsageReporter instance = null;

	// Core data structures
	private UsageTimeTracker settings = new UsageTimeTracker();

	/**
	 * Holds the fallback and primary logs; buildPayload reads their traffic strings, counts and
	 * JSON objects, and resetCounters clears both logs.
	 */
	private UsageAggregator counters = new UsageAggregator();
	/**
	 * setActive(true) increments this counter, and buildPayload reports its primary and secondary
	 * counts only when they are positive.
	 */
	private SessionCounter sessionTracker = new SessionCounter();

	// Timer for elapsed time
	private ElapsedTimer timer = new ElapsedTimer();
	// Step counters advanced throughout the class; their parity selects some branches
	private static int counter;
	/**
	 * Every write to counter and sequence is a sum of non-negative values taken modulo 128, so
	 * both stay within 0..127.
	 */
	private static int sequence;
	/**
	 * For each character this seed is multiplied by the character index and XORed into the decoded
	 * value.
	 */
	private static long decodeSeed;
	private static char[] decodeTable;

	static {
		// Runs in this order: counter becomes 1, initStatics fills the decode tables, then counter
		// becomes (0 + 117) % 128 = 117, since sequence still holds its default of 0.
		counter = 1;
		UsageReporter.initStatics();
		int i = sequence + 117;
		counter = i % 128;
	}

	// Singleton accessor
	public static synchronized UsageReporter getInstance() {
		// The method is already synchronized on the class, so the instance is created exactly
		// once, on the first call, and every later call returns that object.
		if (instance == null) {
			synchronized (UsageReporter.class) {
				if (instance == null) {
					instance = new UsageReporter();
				}
			}
		}
		return instance;
	}

	private UsageReporter() {
		// Private constructor for singleton pattern
	}

	// Operator ID builder
	private static String buildOperatorId() {
		// An empty result is returned when the fallback parse fails.
		String result = "";
		// Uses the settings key and name, joined by a separator, only when both are non-null and
		// non-empty.
		if (DeviceReporter.getSettingsKey() != null) {
			int i = counter + 83;
			sequence = i % 128;
			if (!DeviceReporter.getSettingsKey().isEmpty() && DeviceReporter.getSettingsName() != null) {
				int j = counter + 9;
				sequence = j % 128;
				if (!DeviceReporter.getSettingsName().isEmpty()) {
					return new StringBuilder().append(DeviceReporter.getSettingsKey())
							.append(decodeString(1, '\u076c', 0).intern())
							.append(DeviceReporter.getSettingsName()).toString();
				}
			}
		}
		// As a fallback the first three characters and the rest are parsed as separate integers,
		// so leading zeros are lost: "31001" gives 310 and 1, joined by the same separator.
		String operator = Constants.keyName;
		try {
			int mncInt = Integer.parseInt(operator.substring(3));
			int mccInt = Integer.parseInt(operator.substring(0, 3));
			result = new StringBuilder().append(mccInt).append(decodeString(1, '\u076c', 0).intern())
					.append(mncInt).toString();
		} catch (NumberFormatException nfe) {
			decodeString(21, '\0', 1).intern();
			decodeString(23, '\0', 22).intern();
		}
		return result;
	}

	// Inner class for traffic data
	static final class Traffic {
		/**
		 * Holds a summed byte total together with the number of entries that produced it.
		 */
		private long bytes;
		private int count;

		public Traffic(long bytes, int count) {
			this.bytes = bytes;
			this.count = count;
		}

		/**
		 * @return the bytes
		 */
		public final long getBytes() {
			return bytes;
		}

		/**
		 * @return the count
		 */
		public final int getCount() {
			return count;
		}
	}

	// Helper method for traffic parsing
	private static Traffic parseTraffic(String eventData) {
		// A null or empty input yields Traffic(0, 0).
		long eventBytes = 0;
		int eventCount = 0;

		if (eventData != null) {
			int i = sequence + 39;
			counter = i % 128;
			if (!eventData.isEmpty()) {
				decodeString(21, '\0', 1).intern();
				decodeString(15, '\0', 186).intern();

				StringBuilder builder = new StringBuilder(eventData);
				// Removing the last delimiter stops a trailing one from producing an empty final
				// piece, which Long.parseLong would reject.
				builder.deleteCharAt(builder.lastIndexOf(decodeString(1, '\0', 201).intern()));
				String[] sizes = TextUtils.split(builder.toString(), decodeString(1, '\0', 201).intern());
				int l = sizes.length;
				int j = sequence + 123;
				counter = j % 128;
				eventBytes = 0;
				eventCount = 0;
				// Each piece adds its value and one to the count, so pieces 100 and 250 followed
				// by a trailing delimiter give 350 bytes and a count of 2. A non-numeric piece
				// throws NumberFormatException, which propagates to buildPayload.
				for (int x = 0; x < l; x++) {
					eventBytes += Long.parseLong(sizes[x]);
					eventCount++;
				}
			} else {
				decodeString(21, '\0', 1).intern();
				decodeString(24, '\u60ab', 202).intern();
			}
		} else {
			decodeString(21, '\0', 1).intern();
			decodeString(24, '\u60ab', 202).intern();
		}
		Traffic f = new UsageReporter.Traffic(eventBytes, eventCount);

		int k = counter + 1;
		sequence = k % 128;
		return f;
	}

	// Main payload builder
	public final String buildPayload() throws JSONException {
		// The payload object is nested under a single key in topLevel, and the serialized topLevel
		// is what gets returned.
		JSONObject topLevel = new JSONObject();
		JSONObject payload = new JSONObject();

		// Build session info
		String settingsId = DeviceReporter.getSettingsId();
		// A null or empty settings id falls back to Constants.valueName.
		if (settingsId != null) {
			int i = sequence + 105;
			counter = i % 128;
			if (settingsId.isEmpty()) {
				settingsId = Constants.valueName;
			}
		} else {
			settingsId = Constants.valueName;
		}
		payload.put(decodeString(2, '\0', 45).intern(), settingsId);
		payload.put(decodeString(6, '\0', 47).intern(), buildOperatorId());

		// Build session counters
		int secondary = sessionTracker.getSecondaryCount();
		int primary = sessionTracker.getPrimaryCount();
		// Zero counts are left out, so their keys are absent rather than written as 0.
		if (secondary > 0) {
			payload.put(decodeString(3, '\0', 53).intern(), secondary);
		}
		if (primary > 0) {
			payload.put(decodeString(3, '\0', 56).intern(), primary);
		}
		// Integer division truncates, so 2999 ms is reported as 2 seconds.
		long secs = timer.getElapsedMillis() / 1000L;
		payload.put(decodeString(2, '\u2294', 59).intern(), secs);
		payload.put(decodeString(10, '\uf017', 61).intern(), System.currentTimeMillis());

		// Location data if enabled
		if (SessionState.getInstance().isEnabled()) {
			SmiLocation location = LocationProvider.getBestLocation(SmiManager.getInstance().getContext());
			if (location != null) {
				int i = sequence + 91;
				counter = i % 128;
				payload.put(decodeString(3, '\u3062', 71).intern(), location.getLatitude());
				payload.put(decodeString(4, '\u3c99', 74).intern(), location.getLongitude());
				int j = counter + 53;
				sequence = j % 128;
			}
		}

		// Build traffic data
		UsageReporter.Traffic fallback = parseTraffic(counters.getFallbackLog().getFirstId());
		UsageReporter.Traffic primaryCell = parseTraffic(counters.getPrimaryLog().getPrimaryKey());
		UsageReporter.Traffic primaryWifi = parseTraffic(counters.getPrimaryLog().getSecondaryLabel());

		if (fallback.getBytes() > 0) {
			payload.put(decodeString(5, '\0', 78).intern(), fallback.getBytes());
			payload.put(decodeString(5, '\ua565', 83).intern(), fallback.getCount());
		}
		if (primaryCell.getBytes() > 0) {
			int i = sequence + 89;
			counter = i % 128;
			payload.put(decodeString(5, '\0', 88).intern(), primaryCell.getBytes());
			payload.put(decodeString(5, '\u2d1b', 93).intern(), primaryCell.getCount());
		}
		if (primaryWifi.getBytes() > 0) {
			payload.put(decodeString(6, '\0', 98).intern(), primaryWifi.getBytes());
			payload.put(decodeString(6, '\u163a', 104).intern(), primaryWifi.getCount());
		}

		// More traffic data
		fallback = parseTraffic(counters.getFallbackLog().getSecondId());
		UsageReporter.Traffic roaming = parseTraffic(counters.getPrimaryLog().getPrimaryLabel());
		UsageReporter.Traffic other = parseTraffic(counters.getPrimaryLog().getSecondaryKey());
		if (fallback.getBytes() > 0) {
			payload.put(decodeString(5, '\uad30', 110).intern(), fallback.getBytes());
			payload.put(decodeString(5, '\ud106', 115).intern(), fallback.getCount());
		}
		if (roaming.getBytes() > 0) {
			int i = sequence + 53;
			counter = i % 128;
			payload.put(decodeString(5, '\ueded', 120).intern(), roaming.getBytes());
			payload.put(decodeString(5, '\0', 125).intern(), roaming.getCount());
		}
		if (other.getBytes() > 0) {
			payload.put(decodeString(6, '\ua1a6', 130).intern(), other.getBytes());
			payload.put(decodeString(6, '\ud964', 136).intern(), other.getCount());
		}

		// Additional metrics
		int fallbackCount = counters.getFallbackLog().getUnitCount();
		if (fallbackCount > 0) {
			payload.put(decodeString(3, '\u85bc', 142).intern(), fallbackCount);
		}
		int primaryCountA = counters.getPrimaryLog().getCallCount();
		if (primaryCountA > 0) {
			payload.put(decodeString(3, '\u310e', 145).intern(), primaryCountA);
		}
		int primaryCountB = counters.getPrimaryLog().getSessionCount();
		if (primaryCountB > 0) {
			payload.put(decodeString(4, '\0', 148).intern(), primaryCountB);
		}
		JSONObject fallbackPackageData = counters.getFallbackLog().toJson();
		JSONObject primaryRoamingData = counters.getPrimaryLog().getPrimaryJson();
		JSONObject primaryOtherData = counters.getPrimaryLog().getSecondaryJson();
		// The JSON sections are attached only when the logs return non-null objects.
		if (fallbackPackageData != null) {
			payload.put(decodeString(3, '\u9911', 152).intern(), fallbackPackageData);
		}
		if (primaryRoamingData != null) {
			payload.put(decodeString(3, '\u757f', 155).intern(), primaryRoamingData);
		}
		if (primaryOtherData != null) {
			payload.put(decodeString(4, '\0', 158).intern(), primaryOtherData);
		}
		topLevel.put(decodeString(2, '\0', 162).intern(), payload);
		decodeString(21, '\0', 1).intern();
		decodeString(22, '\0', 164).intern();
		return topLevel.toString();
	}

	// Public methods
	public final void sendReport() {
		// Nothing is sent unless the timer reports busy and the limit check passes. Because &&
		// short-circuits, checkLimit runs only when the timer is busy. Any exception is caught
		// here, so callers never see a failed send.
		int i = counter + 97;
		sequence = i % 128;
		Context cxt = SmiManager.getInstance().getContext();
		try {
			if (timer.isBusy() && UsageLimits.checkLimit(cxt)) {
				int j = sequence + 13;
				counter = j % 128;
				SmiIntentService.sendOldBAnalyticsIntent();
			}
		} catch (Exception e) {
			decodeString(21, '\0', 1).intern();
			decodeString(12, '\0', 226).intern();
		}
	}

	// Accessors
	public final UsageTimeTracker getSettings() {
		// The accessors return the live shared objects, so callers mutate the same state that
		// buildPayload reads.
		int i = sequence + 69;
		counter = i % 128;
		UsageTimeTracker z = settings;
		int j = counter + 27;
		sequence = j % 128;
		return z;
	}

	public final UsageAggregator getCounters() {
		int i = sequence + 87;
		counter = i % 128;

		UsageAggregator rv = counters;
		int j = sequence + 83;
		counter = j % 128;
		return rv;
	}

	public final ElapsedTimer getTimer() {
		int i = sequence + 69;
		counter = i % 128;
		ElapsedTimer rv = timer;
		int j = sequence + 9;
		counter = j % 128;
		return rv;
	}

	/**
	 * Calls the static UsageTimeTracker method rather than a method on the settings field, holding
	 * this instance's lock.
	 */
	public final synchronized void setEnabled(boolean enabled) {
		int i = sequence + 107;
		counter = i % 128;
		UsageTimeTracker.recordUsage(enabled);
		int j = sequence + 85;
		counter = j % 128;
	}

	public final synchronized void setCollectionEnabled(boolean enabled) {
		int i = counter + 81;
		sequence = i % 128;
		counters.recordPrimary(enabled);

		int j = counter + 25;
		sequence = j % 128;
	}

	/**
	 * The aggregator records the change before the tracker is flushed, and the session counter
	 * increments only when enabled is true.
	 */
	public final synchronized void setActive(boolean enabled) {
		int i = sequence + 17;
		counter = i % 128;
		counters.recordChecked(enabled);
		UsageTimeTracker.flushUsage(enabled);

		SessionCounter tracker = sessionTracker;
		if (enabled) {
			int j = sequence + 95;
			counter = j % 128;
			tracker.increment();
		}
	}

	/**
	 * Records elapsed usage in the aggregator, then refreshes the static tracker state under this
	 * instance's lock.
	 */
	public final synchronized void flushData() {
		int i = sequence + 11;
		counter = i % 128;

		counters.recordElapsed();
		SmiManager.getInstance().isEnabled();
		UsageTimeTracker.refresh();

		int j = sequence + 41;
		counter = j % 128;
	}

	/**
	 * Clears the session counter and both logs; the timer and the settings tracker are left
	 * untouched.
	 */
	protected final void resetCounters() {
		int i = counter + 29;
		sequence = i % 128;

		// Clear counters
		sessionTracker.reset();
		counters.getPrimaryLog().reset();
		counters.getFallbackLog().resetState();
		int j = counter + 51;
		sequence = j % 128;
	}

	// Utility method

	protected static boolean isWithinOneDay(long secs) {
		int i = sequence + 113;
		counter = i % 128;
		// The bound is inclusive: 86400 seconds returns true, 86401 returns false, and negative
		// values return true.
		if (secs <= 24 * 3600) {
			return true;
		}
		int j = counter + 41;
		sequence = j % 128;
		return false;
	}

	// Decodes an obfuscated string from the table
	private static String decodeString(int len, char key, int offset) {
		// offset + len must not exceed the 238-entry table; the call with offset 226 and length 12
		// ends exactly at index 237.
		int i = counter + 97;
		sequence = i % 128;
		char[] c = new char[len];
		for (int x = 0; x < len; x++) {
			int step = sequence + 93;
			counter = step % 128;
			// The product x * decodeSeed is computed as a long, and the cast to char keeps only
			// its low 16 bits.
			c[x] = (char) (decodeTable[offset + x] ^ x * decodeSeed ^ key);
		}
		String s = new String(c);
		int j = counter + 35;
		sequence = j % 128;
		return s;
	}

	/**
	 * Must run before any decodeString call, which is why the static initializer calls it first.
	 */
	static void initStatics() {
		decodeSeed = -5450906532275935510L;
		decodeTable = new char[238];
	}

	/**
	 * Returns Object's hashCode for this instance.
	 */
	private int superHashCode() {
		return super.hashCode();
	}

}
