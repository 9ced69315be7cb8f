/*
 * Unicode string helpers: checking that surrogates are correctly paired, building case-insensitive
 * keys in NFC form, and converting to and from UTF-8. Null input counts as empty text.
 */
package com.solbeza;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;

public final class UnicodeText {
    private UnicodeText() {
    }

    /**
     * Null passes. A high surrogate must be followed directly by a low one, which is then skipped,
     * and a lone low surrogate fails.
     */
    public static boolean isWellFormed(String value) {
        if (value == null) return true;
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (Character.isHighSurrogate(current)) {
                if (i + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(i + 1))) {
                    return false;
                }
                i++;
            } else if (Character.isLowSurrogate(current)) {
                return false;
            }
        }
        return true;
    }

    public static String normalizeKey(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
    }

    public static byte[] toUtf8Bytes(String value) {
        // Malformed text is rejected up front because String.getBytes would otherwise replace it
        // silently.
        if (!isWellFormed(value)) {
            throw new IllegalArgumentException("Text contains an invalid Unicode surrogate sequence.");
        }
        return (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    }

    public static String fromUtf8Bytes(byte[] bytes) {
        return new String(bytes == null ? new byte[0] : bytes, StandardCharsets.UTF_8);
    }
}
