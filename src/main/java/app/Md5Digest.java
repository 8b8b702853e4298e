/*
 * Holds the running state of an MD5 digest: a 64-byte block buffer, a count of bytes fed so far,
 * and four chaining words starting at the standard MD5 initial values.
 */
package app;

final class Md5Digest {

    byte[] buffer;
    long   byteCount;
    int[]  state;

    public Md5Digest() {
        buffer = new byte[64];
        byteCount = 0L;
        state = new int[4];
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
    }

    /**
     * Copies element by element into the fresh arrays made by this(), so the copy and the original
     * can then change separately.
     */
    public Md5Digest(Md5Digest other) {
        this();
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = other.buffer[i];
        for (int j = 0; j < state.length; j++)
            state[j] = other.state[j];
        byteCount = other.byteCount;
    }
}
