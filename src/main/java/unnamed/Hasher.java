package unnamed;

import app.MessageEncoder2;

public final class Hasher {

    /**
     * MD5 of the bytes as lower-case hex.
     */
    public static String hash(byte[] data) {
        return MessageEncoder2.encodeBytes(new MessageEncoder2(data).process());
    }
}
