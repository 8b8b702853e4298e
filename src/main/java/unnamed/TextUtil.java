package unnamed;

public final class TextUtil {

    /**
     * Percent-encodes the UTF-8 bytes of text for a query string; letters, digits and "-_.~"
     * stay as they are.
     */
    public static String encode(String text) {
        byte[] data;
        try {
            data = text.getBytes("UTF-8");
        } catch (Exception e) {
            data = text.getBytes();
        }
        String digits = "0123456789ABCDEF";
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '~') {
                buf.append((char) b);
            } else {
                buf.append('%');
                buf.append(digits.charAt(b >> 4));
                buf.append(digits.charAt(b & 15));
            }
        }
        return buf.toString();
    }

    /**
     * Collapses every run of white space to one space; text that is only white space gives "".
     */
    public static String normalize(String text) {
        StringBuffer buf = new StringBuffer();
        boolean inSpace = false;
        boolean hasText = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\f') {
                if (!inSpace) {
                    buf.append(' ');
                }
                inSpace = true;
            } else {
                buf.append(ch);
                inSpace = false;
                hasText = true;
            }
        }
        return hasText ? buf.toString() : "";
    }
}
