package app;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text helpers: splitting, wrapping, fixed-point numbers.
 */
public final class StringUtil {
    /**
     * powers[k] = 10^k.
     */
    public static final long[] powers = new long[19];

    static {
        // Holds 10^0 to 10^18, the powers of ten that fit in a long. They also bound shift and
        // decimals in format.
        long p = 1L;
        for (int i = 0; i < powers.length; i++) {
            powers[i] = p;
            p *= 10L;
        }
    }

    private StringUtil() {
    }

    /**
     * Splits at every delim. A trailing delimiter gives no empty last token, and a string
     * without delim gives one element; null gives null.
     */
    public static String[] split(String s, String delim) {
        if (s == null) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(delim, start)) >= 0) {
            parts.addElement(s.substring(start, pos));
            start = pos + delim.length();
        }
        // "a,,b" gives a, "", b. "a," gives just a. "" gives one empty string.
        if (start < s.length() || parts.size() == 0) {
            parts.addElement(s.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * The text from start up to the next delim (or the end); null when start is past the end.
     */
    public static String readToken(String text, int start, String delim) {
        if (text == null || start >= text.length()) {
            return null;
        }
        int end = text.indexOf(delim, start);
        if (end < 0) {
            end = text.length();
        }
        return text.substring(start, end);
    }

    /**
     * Breaks text into lines no wider than width: at a space inside a run of Latin letters and
     * digits, elsewhere between any two characters. "\n" starts a new line; an empty line
     * becomes a null element (half a line of space for the painter).
     */
    public static String[] wrap(Font font, String text, int width) {
        Vector lines = new Vector();
        String[] paragraphs = split(text, "\n");
        if (paragraphs == null) {
            return new String[0];
        }
        for (int p = 0; p < paragraphs.length; p++) {
            String para = paragraphs[p];
            // Strips the CR of CRLF line ends, so they wrap like plain LF.
            if (para.endsWith("\r")) {
                para = para.substring(0, para.length() - 1);
            }
            if (para.length() == 0) {
                // Text that is just "" gives one empty line, not null.
                lines.addElement(p == 0 && paragraphs.length == 1 ? para : null);
                continue;
            }
            int start = 0;
            while (start < para.length()) {
                // Each line takes at least one character, even if that character is wider than
                // width. A width <= 0 means no limit.
                int end = start + 1;
                while (end < para.length()
                        && (width <= 0 || font.substringWidth(para, start, end + 1 - start) <= width)) {
                    end++;
                }
                // The cut falls inside a word. Go back to the last space only if everything after
                // it is letters and digits.
                if (end < para.length() && isWordChar(para.charAt(end))) {
                    int space = para.lastIndexOf(' ', end - 1);
                    if (space > start) {
                        boolean word = true;
                        for (int i = space + 1; i < end; i++) {
                            if (!isWordChar(para.charAt(i))) {
                                word = false;
                                break;
                            }
                        }
                        if (word) {
                            // The space stays at the end of this line.
                            end = space + 1;
                        }
                    }
                }
                lines.addElement(para.substring(start, end));
                start = end;
                // a line broken at a space does not start with the spaces after it
                while (start < para.length() && para.charAt(start) == ' ') {
                    start++;
                }
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    /**
     * value / 10^shift with exactly decimals digits after the point (none and no point when
     * decimals is 0); further digits are cut off.
     */
    public static String format(long value, int shift, int decimals) {
        StringBuffer sb = new StringBuffer();
        if (value < 0) {
            sb.append('-');
            value = -value;
        }
        // format(12345, 2, 1): 12345 / 10 = 1234, unit 10, giving "123.4". format(5, 2, 2) gives
        // "0.05".
        if (decimals > shift) {
            value *= powers[decimals - shift];
        } else {
            value /= powers[shift - decimals];
        }
        long unit = powers[decimals];
        sb.append(value / unit);
        if (decimals > 0) {
            sb.append('.');
            String frac = String.valueOf(value % unit);
            // Leading zeros of the fraction are padded back in.
            for (int i = frac.length(); i < decimals; i++) {
                sb.append('0');
            }
            sb.append(frac);
        }
        return sb.toString();
    }

    /**
     * A decimal string as fixed point with four decimals: "0.35" gives 3500. Further digits are
     * cut off; anything but an optional sign, digits and one point throws
     * NumberFormatException.
     */
    public static long parseFixedPoint(String s) {
        s = s.trim();
        boolean negative = s.startsWith("-");
        if (negative) {
            s = s.substring(1);
        }
        int dot = s.indexOf('.');
        String intPart = dot < 0 ? s : s.substring(0, dot);
        String fracPart = dot < 0 ? "" : s.substring(dot + 1);
        // "", "." and "-" throw.
        if (intPart.length() == 0 && fracPart.length() == 0) {
            throw new NumberFormatException(s);
        }
        // "-1.23456" gives 12345, then -12345. A fifth digit and beyond is checked but dropped.
        long value = intPart.length() == 0 ? 0L : Long.parseLong(intPart) * powers[4];
        for (int i = 0; i < fracPart.length(); i++) {
            char c = fracPart.charAt(i);
            if (c < '0' || c > '9') {
                throw new NumberFormatException(s);
            }
            if (i < 4) {
                value += (c - '0') * powers[3 - i];
            }
        }
        return negative ? -value : value;
    }

    public static StringBuffer appendNumber(int value, StringBuffer sb) {
        sb.append(value);
        return sb;
    }

    /**
     * The form in which bytes are kept in a record store: every byte complemented. Applying it
     * twice gives the original bytes, so decodeBytes is the same transform.
     */
    public static byte[] encodeBytes(byte[] b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = (byte) ~b[i];
        }
        return out;
    }

    public static byte[] decodeBytes(byte[] b) {
        return encodeBytes(b);
    }
}
