// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The chat frame format of app.MessageEncoder.encodeFrame. One char is one byte on the wire
 * (ISO-8859-1). Header: U+0099, code, U+0000, version, total length (2 chars, high first); then
 * each field i = 1..n: U+0000, U+0000, i, U+0000, length (2 chars), content.
 */
final class FrameCodec {

    /** One frame as read from a client. */
    static final class Frame {
        final int code;
        final int version;
        private final Map<Integer, String> fields = new HashMap<Integer, String>();

        Frame(int code, int version) {
            this.code = code;
            this.version = version;
        }

        /** Field i (1-based), "" when the frame lacks it, as the client's extractField reads it. */
        String field(int i) {
            String s = fields.get(i);
            return s == null ? "" : s;
        }

        /** "code/version", e.g. "11/1". */
        String key() {
            return code + "/" + version;
        }
    }

    private FrameCodec() {
    }

    /** A frame whose header starts with marker (one of app.Frames), carrying the given fields. */
    static String encode(String marker, String... fields) {
        return encode(marker.charAt(1), marker.charAt(3), fields);
    }

    static String encode(int code, int version, String... fields) {
        int total = 6;
        for (String f : fields) {
            total += 6 + f.length();
        }
        if (total > 0xffff) {
            throw new IllegalArgumentException("frame longer than 65535 bytes: " + total);
        }
        StringBuilder b = new StringBuilder(total);
        b.append('\u0099').append((char) code).append('\0').append((char) version);
        b.append((char) (total >> 8)).append((char) (total & 0xff));
        for (int i = 0; i < fields.length; i++) {
            String f = fields[i];
            b.append('\0').append('\0').append((char) (i + 1)).append('\0');
            b.append((char) (f.length() >> 8)).append((char) (f.length() & 0xff));
            b.append(f);
        }
        return b.toString();
    }

    /** The bytes of a frame: one byte per char; a char above U+00FF is an error. */
    static byte[] toBytes(String frame) {
        byte[] out = new byte[frame.length()];
        for (int i = 0; i < out.length; i++) {
            char c = frame.charAt(i);
            if (c > 0xff) {
                throw new IllegalArgumentException("char above U+00FF in a frame");
            }
            out[i] = (byte) c;
        }
        return out;
    }

    /** Reads the next frame, or returns null at the end of the stream between frames. */
    static Frame read(InputStream in) throws IOException {
        byte[] header = new byte[6];
        int first = in.read();
        if (first < 0) {
            return null;
        }
        header[0] = (byte) first;
        readFully(in, header, 1, 5);
        if ((header[0] & 0xff) != 0x99) {
            throw new IOException("not a frame: first byte " + (header[0] & 0xff));
        }
        int total = ((header[4] & 0xff) << 8) | (header[5] & 0xff);
        if (total < 6) {
            throw new IOException("bad frame length " + total);
        }
        byte[] body = new byte[total - 6];
        readFully(in, body, 0, body.length);
        Frame frame = new Frame(header[1] & 0xff, header[3] & 0xff);
        int p = 0;
        while (p + 6 <= body.length) {
            int index = body[p + 2] & 0xff;
            int len = ((body[p + 4] & 0xff) << 8) | (body[p + 5] & 0xff);
            p += 6;
            if (p + len > body.length) {
                throw new IOException("field " + index + " runs past the end of the frame");
            }
            char[] chars = new char[len];
            for (int i = 0; i < len; i++) {
                chars[i] = (char) (body[p + i] & 0xff);
            }
            frame.fields.put(index, new String(chars));
            p += len;
        }
        return frame;
    }

    private static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) {
                throw new EOFException("connection closed inside a frame");
            }
            off += n;
            len -= n;
        }
    }
}
