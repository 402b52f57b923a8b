/*
 * Checks a hex-encoded security key against a token taken from the C: volume serial number.
 * isValidKey turns the key from hex into characters, reverses a chained XOR cipher in decryptKey,
 * re-encodes the result to hex and compares it with the token. getUnprocessedComputerToken builds
 * such a token from the serial that getVolumeSerial reads.
 */
package com.belnozo.controller.security;

import com.belnozo.utilities.CharsUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecurityHandler {
    private static Logger log = LogManager.getLogger(SecurityHandler.class.getName());

    /**
     * Any exception, such as malformed input or a null token, returns false; the hex comparison is
     * exact, so letter case must match.
     */
    public static boolean isValidKey(String key, String token) {

        try {
            // Obtain ASCII data
            String asciiSecurity = CharsUtil.hexStringToAscii(key);

            // Decrypt it
            String decrypted = decryptKey(asciiSecurity);

            // Convert it into HEX data
            String testKey = CharsUtil.asciiStringToHexString(decrypted);

            if (!token.contentEquals(testKey))
                return false;

            return true;
        } catch (Exception ex) { // in most cases will be invalid key
            log.debug("Failed to verify security key against computer token.");
            return false;
        }
    }

    /**
     * Each output char is the input char XORed with the previous output char and a rolling byte s.
     * s starts at (42*42+1)&0xFF = 1765&255 = 229 and is squared plus one after each loop char, so
     * chars 0 and 1 both use 229. A wrong input char spoils every char after it.
     */
    private static String decryptKey(String key) {
        byte salt = 0x2A;

        if (key == null || key.length() == 0)
            return "";

        //
        // Init variables
        //
        int s = ((salt * salt) + 1) & 0x000000FF;

        //
        // Decrypt first char
        //
        char c = (char) (key.charAt(0) ^ (char) s);

        // Put the char in a resizable char buffer
        StringBuilder outSb = new StringBuilder(key.length());
        outSb.append(c);

        // Cycle for all the input buffer
        for (int i = 1; i < key.length(); i++) {
            // Compute decrypted char
            c = (char) (key.charAt(i) ^ outSb.charAt(i - 1) ^ (char) s);

            // Update salt
            s = ((s * s) + 1) & 0x000000FF;

            // Append to out buffer
            outSb.append(c);
        }

        // Set to the output parameter the decrypted string
        return outSb.toString();
    }

    /**
     * Returns the first space-separated word of the Windows vol output that yields a dashed
     * nine-character serial, or null when no line has one.
     */
    private static String getVolumeSerial() throws Exception {
        String line = null;
        String serial = null;

        Process process = Runtime.getRuntime().exec("cmd /c vol C:");

        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));) {
            while ((line = in.readLine()) != null) {
                String[] strings = line.split(" ");
                for (String s : strings) {
                    int length = s.length();
                    if (length >= 9) { // look at strings with at least 9 characters only
                        if (s.contains("-")) {
                            if (length == 9) // case 1: already in right format 1234-5678
                                return s;

                            // case 2: "1234-5678ABCDEFG12345678", more characters around
                            // the serial, parse out the 9 characters around the dash
                            int dashIndex = s.indexOf('-');
                            // Needs four characters on each side of the dash: in
                            // "1234-5678ABCDEFG12345678" the dash sits at 4 of length 24, giving
                            // substring(0, 9) = "1234-5678".
                            if (dashIndex >= 4 && dashIndex <= (length - 5))
                                return s.substring(dashIndex - 4, dashIndex + 5);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Throws when no serial is found; otherwise "1234-5678" becomes "12345678" and goes through
     * the same hex conversion isValidKey uses, so the two results can be compared.
     */
    public static String getUnprocessedComputerToken() throws Exception {
        String asciiToken = getVolumeSerial();

        if (asciiToken != null) {
            asciiToken = asciiToken.replace("-", "");

            return CharsUtil.asciiStringToHexString(asciiToken);
        } else {
            throw new Exception("Unable to find C volume serial number");
        }
    }
}
