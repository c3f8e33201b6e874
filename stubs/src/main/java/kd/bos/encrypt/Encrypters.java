/*
 * Stand-in for the host platform's encoding of stored secrets: a marked, reversible Base64
 * encoding. Unmarked text decodes to itself; null stays null.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
    private static final String MARK = "{enc}";

    private Encrypters() {
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (!isEncrypted(text)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(MARK.length())), StandardCharsets.UTF_8);
    }

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(MARK);
    }
}
