/*
 * Builds a signature string for a request in one of three forms, chosen by a connection code. Its
 * inputs come from shared singletons: the region string in SessionState, the package name in
 * SmiManager, the key in AppConfig and the last-update time in UsageLimits. The secondary form
 * interleaves a secret cut from the region with characters sampled from a TokenHasher digest over
 * the region tail, host, package name and key. The tertiary form mixes that secret, a digest
 * sample taken over the expiry-minutes text, and the characters of that text. Literal text comes
 * from decodeString, which XORs slices of encodedChars.
 */
package com.lordatra.smi.signing;

import com.lordatra.smi.SmiManager;
import com.lordatra.smi.config.ConnectionCode;
import com.lordatra.smi.config.SessionState;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.core.TokenHasher;
import com.lordatra.smi.net.AppConfig;

import java.net.URI;

public final class UrlSigner

{



    /**
     * Codes are tested in order: PRIMARY, then SECONDARY, then any code at or above TERTIARY's. So
     * if PRIMARY or SECONDARY share a value with that range, the earlier branch wins. A code below
     * TERTIARY that matches neither gets an empty string.
     */
    public static String buildUrl(int connectionCode, URI uri)
    {

        // Minutes since the last update, offset by the session expiry
        short expiryMinutes = (short) ((SessionState.getInstance().getExpiry() + (System.currentTimeMillis() - UsageLimits.getLastUpdate())) / 60000L);

        // buildSignaturePart returns empty unless this text has at least four characters, and it
        // reads exactly its first four.
        String expiryMinutesStr = String.format(decodeString(4, 66, (char) (0)).intern(), expiryMinutes);

        decodeString(20, 0, (char) (0)).intern();
        decodeString(13, 70, (char) (0)).intern();
        decodeString(8, 83, (char) (0)).intern();
        decodeString(20, 91, (char) (0x08ac)).intern();


        if(ConnectionCode.PRIMARY.getCode() == connectionCode)
        {


            // The primary form is the region string unchanged, with no hashing.
            return SessionState.getInstance().getRegion();



        }

        if(ConnectionCode.SECONDARY.getCode() == connectionCode)
        {




            return interleaveStrings(buildSecret(),

                    buildHostSignature(uri));
        }


        // The negated comparison means connectionCode is greater than or equal to the TERTIARY
        // code.
        if(!(ConnectionCode.TERTIARY.getCode() > connectionCode))
        {

            return buildSignaturePart(buildSecret(),
            buildHostHash(expiryMinutesStr, uri), expiryMinutesStr);
        }



        return "";
    }





  /**
   * The secret is region characters 2 to 7 plus everything from index 18. A 20-character region
   * gives 6 + 2 = 8 characters. If the region is shorter than 8, both slices stay empty. If its
   * length is 8 to 17, only the first slice is kept.
   */
  private static String buildSecret() {

      // The secret is made of two slices of the region string
      String region = SessionState.getInstance().getRegion();

      String secret1 = "";
      String secret2 = "";
      try
      {
          secret1 = region.substring(2, 8);

          secret2 = region.substring(18);



        }
        catch(IndexOutOfBoundsException ex)
      {
        decodeString(20, 0, (char)(0)).intern();
        decodeString(33, 20, (char)(0)).intern();

      }

      String secret = secret1 + secret2;

      decodeString(20, 0, (char)(0)).intern();
      decodeString(13, 53, (char)(0)).intern();

      return secret;

  }









  /**
   * The layout is the decoded prefix, secret[0..6), signature[0..6), then the rest of the secret
   * and the rest of the signature. If a substring throws, the parts appended before it remain in
   * the result.
   */
  private static String interleaveStrings(String secret, String hostSignature) {

    StringBuilder shuffledString = new StringBuilder(decodeString(3, 211, (char)(0xe24f)).intern());



      try
      {
        shuffledString.append(secret.substring(0, 6));

        shuffledString.append(hostSignature.substring(0, 6));


        shuffledString.append(secret.substring(6));


        shuffledString.append(hostSignature.substring(6));
      }
      catch(IndexOutOfBoundsException ex)
      {
        String expiryMinutesStr = decodeString(20, 0, (char)(0)).intern();
        String debure = decodeString(34, 267, (char)(0)).intern();
      }

    decodeString(20, 0, (char)(0)).intern();
    decodeString(12, 301, (char)(0x6187)).intern();

    // Return shuffled result
    return shuffledString.toString();
  }

    /**
     * Returns empty when the expiry text is null or empty. The URI host is used only when a URI is
     * present and either limits are not enforced or the manager is busy. Otherwise a decoded
     * fallback host is used.
     */
    private static String buildHostHash(String expirationHashPart, URI uri)
    {

      String region = SessionState.getInstance().getRegion();

         if(expirationHashPart != null && !expirationHashPart.isEmpty()) {

             String targetApiHostname = uri != null && (!UsageLimits.enforced || SmiManager.getInstance().isBusy()) ?
                     uri.getHost() : decodeString(17, 129, (char)(0)).intern();

             StringBuilder targetHostHash = new StringBuilder();
             // Keep only every fifth character of the hash, starting at index 3
             try {

                 String fullHash = TokenHasher.digest(region.substring(8) +
                         targetApiHostname +
                         SmiManager.getInstance().getPackageName() +
                         expirationHashPart);

                 // Samples indices 3, 8, …, 38, which gives 8 characters, so the digest needs at
                 // least 39. Any exception, including a region shorter than 8, is caught, leaving
                 // whatever was appended so far.
                 for (int i = 3; i < 39; i += 5) {

                     targetHostHash.append(fullHash.charAt(i));

                 }

             } catch (Exception ex) {

                 String hostName = decodeString(20, 0, (char)(0)).intern();

                 String hashed = decodeString(41, 146, (char) (0)).intern();

             }

             decodeString(20, 0, (char)(0)).intern();

             decodeString(10, 187, (char)(0)).intern();

             decodeString(14, 197, (char)(0xb896)).intern();

             return targetHostHash.toString();

         }

        decodeString(20, 0, (char)(0)).intern();

        decodeString(18, 111, (char)(0x02e3)).intern();

        return "";
    }


    /**
     * Returns empty if the expiry text is shorter than 4, the secret is empty or the host hash is
     * empty. With expiry "abcd", secret "SSSSSSTT" and hash "HHHHhhhh", the result is prefix +
     * "dSSSSSSaHHHHcTTbhhhh".
     */
    private static String buildSignaturePart(String secret, String hostHash, String expirationHashPart) {

        StringBuilder shuffledString = new StringBuilder(decodeString(3, 211, (char)(0xe24f)).intern());

        String shuffleIndexStr =  decodeString(20, 0, (char)(0)).intern();

        String shuffleIndexStr2 = decodeString(12, 214, (char)(0)).intern();

        String shuffleIndexStr3 = decodeString(13, 226, (char)(0)).intern();

        String shuffleIndexStr4 = decodeString(9, 239, (char)(0)).intern();

          if(expirationHashPart != null && expirationHashPart.length() < 4)
          {

                  decodeString(20, 0, (char)(0)).intern();

                  decodeString(19, 248, (char)(0)).intern();

                  return "";

          }


             if(secret == null || secret.isEmpty())
              {

                   decodeString(20, 0, (char)(0)).intern();

                   decodeString(19, 248, (char)(0)).intern();

                   return "";

              }


        if(hostHash != null && !hostHash.isEmpty()) {

          // Interleave characters of expirationHashPart with slices of the other two parts
          try {

            shuffledString.append(expirationHashPart.charAt(3));

            shuffledString.append(secret.substring(0, 6));

            shuffledString.append(expirationHashPart.charAt(0));

            shuffledString.append(hostHash.substring(0, 4));

            shuffledString.append(expirationHashPart.charAt(2));

            shuffledString.append(secret.substring(6));

            shuffledString.append(expirationHashPart.charAt(1));


            shuffledString.append(hostHash.substring(4));
          }



          catch(IndexOutOfBoundsException ex) {
            String expiryMinutesStr = decodeString(20, 0, (char)(0)).intern();
            String debure = decodeString(34, 267, (char)(0)).intern();
          }

          decodeString(20, 0, (char)(0)).intern();

          decodeString(12, 301, (char)(0x6187)).intern();

          // Return shuffled result
          return shuffledString.toString();
        }

        decodeString(20, 0, (char)(0)).intern();

        decodeString(19, 248, (char)(0)).intern();

        return "";
    }



    /**
     * The key check only produces decoded text; execution continues even without a key. A null URI
     * or short region throws inside the try, and the catch yields an empty signature.
     */
    private static String buildHostSignature(URI uri) {

      if(AppConfig.getKey() == null || AppConfig.getKey().isEmpty())
      {
        String hostSigNull = decodeString(20, 0, (char)(0)).intern();

        hostSigNull = decodeString(15, 313, (char)(0)).intern();

      }



        // Build hostname signature part
       StringBuilder hostSignature = new StringBuilder();
       String region = SessionState.getInstance().getRegion();

            // Keep only every third character of the hash, starting at index 3
            try {
                String fullHash = TokenHasher.digest(region.substring(8)
                        + uri.getHost()
                        + SmiManager.getInstance().getPackageName()
                        + AppConfig.getKey());

                // Indices 3, 6, …, 36 give 12 characters, so interleaveStrings can split the
                // signature at 6.
                for (int i = 3; i < 39; i += 3) {
                    hostSignature.append(fullHash.charAt(i));
                }

            } catch (Exception ex) {

                String hostSign = decodeString(20, 0, (char)(0)).intern();

                String hashed = decodeString(41, 146, (char)(0)).intern();

            }



            decodeString(20, 0, (char)(0)).intern();

            decodeString(10, 187, (char)(0)).intern();

            decodeString(10, 328, (char)(0x67e5)).intern();

            AppConfig.getKey();

            return hostSignature.toString();
        }






























    // String decoding

    private static char[] encodedChars = new char[]{
    };

    /**
     * Multiplied by the character index; the char cast keeps only the low 16 bits of the product.
     */
    private static long xorKey = 8244861480154814479L;


    // Decodes an XOR-obfuscated slice of encodedChars
    private static String decodeString(int length, int offset, char key)
    {

        char[] decoded = new char[length];

        for (int charIndex = 0; charIndex < length; charIndex++)

        {

           // offset + length must stay within encodedChars, or the array access throws.
           decoded[charIndex] = (char) ((charIndex * xorKey) ^ encodedChars[offset + charIndex] ^ key);

        }

        return new String(decoded);

    }


}
