/*
 * Keeps two counts that survive restarts by mirroring them into SharedPrefsStore under keys built
 * by decode. The constructor loads the stored values, increment bumps one count depending on
 * UsageLimits and writes it back at once, the getters return the in-memory fields, and reset
 * clears both. The static flowState and flowNext fields are shared by every instance and change on
 * most calls, but no count depends on them.
 */
package com.lordatra.smi.usage;

import com.lordatra.smi.SmiManager;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.util.SharedPrefsStore;

import java.util.ArrayList;
import java.util.List;

public final class SessionCounter {
  // counters that pick between the branches below
  private static int flowState = 1;
  private static int flowNext;

  private volatile int primaryCount = 0;
  private volatile int secondaryCount = 0;

  private static long decodeKey = 4876879790146491282L;


  /**
   * Loading happens only when both fields are still zero and SmiManager has a context; otherwise
   * the constructor returns early.
   */
  public SessionCounter() {
    if (0 != this.primaryCount || 0 != this.secondaryCount || SmiManager.getInstance().getContext() == null) {
      decode("\0")
              .intern();
      decode("\0")
              .intern();
      int primary = this.primaryCount;
      decode("\0")
              .intern();
      int secondary = this.secondaryCount;
      return;
    }

    // Each key is read only if present, so a missing key leaves its count at 0.
    if (SharedPrefsStore.contains(decode("\0")
            .intern())) {
      this.primaryCount = SharedPrefsStore.getInt(decode("\0")
          .intern(), 0);
    }
    if (!SharedPrefsStore.contains(decode("\0")
            .intern())) {
    } else {
      this.secondaryCount = SharedPrefsStore.getInt(decode("\0")
          .intern(), 0);
    }

  }

  /**
   * Treats the first char as a seed and rebuilds each later char i by XOR with i*seed and the low
   * 16 bits of decodeKey, so the result is one char shorter than the input.
   */
  private static String decode(String encoded) {
    flowNext = (flowState + 45) % 128;
    char[] ret = (encoded == null ? 90 : 53) == 53 ? encoded.toCharArray() : null;
    char seed = ret[0];
    char[] decoded = new char[ret.length - 1];
    for (int i = 1; i < ret.length; i++) {
      decoded[i - 1] = (char) (ret[i] ^ (i * seed) ^ decodeKey);
    }
    String result = new String(decoded);
    flowNext = (flowState + 57) % 128;
    return result;
  }

  public final void increment() {
    boolean disabled = false;

    try {
      disabled = (UsageLimits.isExceeded());
    } catch (Exception e) {
      decode("\0")
              .intern();
      decode("\0")
              .intern();
    }
    // The secondary count is used when the limit is not exceeded, including when isExceeded threw;
    // the primary count is used when it is.
    if ((disabled ? 61 : 33) != 61) {
      this.secondaryCount++;
      SharedPrefsStore.putInt((decode("\0")
              .intern()), this.secondaryCount);
      decode("\0")
              .intern();
      decode("\0")
              .intern();
      int secondary = this.secondaryCount;
    } else {
      flowState = (flowNext + 55) % 128;
      this.primaryCount++;
      SharedPrefsStore.putInt((decode("\0")
              .intern()), this.primaryCount);
      decode("\0")
              .intern();
      decode("\0")
              .intern();
      int primary = this.primaryCount;
      flowState = (flowNext + 91) % 128;
    }
  }

  public final int getSecondaryCount() {
    flowNext = (flowState + 73) % 128;
    int value = this.secondaryCount;
    flowState = (flowNext + 17) % 128;
    return value;
  }

  /**
   * Both keys go in one removeAll call before the fields are zeroed, so a later constructor finds
   * nothing to load.
   */
  protected final void reset() {
    List<String> keysToRemove = new ArrayList<String>();
    keysToRemove.add(decode("\0")
            .intern());
    keysToRemove.add(decode("\0")
            .intern());
    SharedPrefsStore.removeAll(keysToRemove);
    this.primaryCount = 0;
    this.secondaryCount = 0;
    flowNext = (flowState + 103) % 128;
  }

  public final int getPrimaryCount() {
    flowState = (flowNext + 103) % 128;
    int i = this.primaryCount;
    flowNext = (flowState + 55) % 128;
    return i;
  }
}
