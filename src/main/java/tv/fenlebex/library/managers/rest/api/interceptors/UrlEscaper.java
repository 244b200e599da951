package tv.fenlebex.library.managers.rest.api.interceptors;

import java.nio.charset.Charset;

/**
 * Percent-encoding as RFC 3986 defines it and OAuth 1 needs it: only the unreserved characters
 * A-Z, a-z, 0-9, '-', '.', '_' and '~' stay as they are. Every other byte of the UTF-8 form becomes
 * '%' and two upper-case hex digits, so a space gives "%20" and "é" gives "%C3%A9".
 */
public final class UrlEscaper {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private UrlEscaper() {
    }

    public static String escape(String value) {
        byte[] bytes = value.getBytes(Charset.forName("UTF-8"));
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            char c = (char) (b & 0xFF);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                sb.append(c);
            } else {
                sb.append('%').append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
            }
        }
        return sb.toString();
    }
}
