/*
 * Hashes the whole input in one call to process. update copies bytes into the 64-byte buffer of
 * Md5Digest, transform folds each full block into the four state words, and process appends
 * padding and the length before reading the state out low byte first. The digest lives in the
 * instance, so a second process call hashes on from the finished state rather than starting over.
 */
package app;

/**
 * MD5 (RFC 1321) of a byte array. Md5Digest holds the running state: the four words, the
 * 64-byte block buffer and the byte count.
 */
public final class MessageEncoder2 {

    /**
     * The left-rotation amount for each of the 64 steps: four values per round, repeated four
     * times in each of the four rounds.
     */
    private static final int[] SHIFTS = {
        7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
        5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
        4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
        6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
    };

    // floor(abs(sin(i + 1)) * 2^32)
    private static final int[] TABLE = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
    };

    private Md5Digest digest;

    private byte[] input;

    public MessageEncoder2(byte[] input) {
        digest = new Md5Digest();
        this.input = input;
    }

    /**
     * Returns the 16-byte digest of the input.
     */
    public byte[] process() {
        // Taken before update, because update advances byteCount. The shift by 3 turns bytes into
        // bits; for a 3-byte input with a count of 0 this gives 24.
        long bitCount = (digest.byteCount + input.length) << 3;
        update(input);
        // pad with 0x80 and zeros to 56 bytes mod 64, then the bit count, low byte first
        int used = (int) (digest.byteCount & 63);
        // Padding always ends the data at 56 mod 64, leaving room for the 8 length bytes. With 3
        // bytes used it is 53, so 3 + 53 + 8 = 64, one block. With 60 used it is 60, so 60 + 60 +
        // 8 = 128, two blocks.
        int padLength = used < 56 ? 56 - used : 120 - used;
        byte[] padding = new byte[padLength + 8];
        padding[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            padding[padLength + i] = (byte) (bitCount >>> (8 * i));
        }
        update(padding);
        byte[] result = new byte[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Each state word is written low byte first, word 0 to word 3.
                result[4 * i + j] = (byte) (digest.state[i] >>> (8 * j));
            }
        }
        return result;
    }

    private void update(byte[] data) {
        // Bytes already waiting in the buffer from an earlier update.
        int used = (int) (digest.byteCount & 63);
        digest.byteCount += data.length;
        for (int i = 0; i < data.length; i++) {
            digest.buffer[used++] = data[i];
            if (used == 64) {
                // A block is mixed as soon as the buffer fills. Any remainder stays buffered for
                // the next update.
                transform(digest.buffer);
                used = 0;
            }
        }
    }

    private void transform(byte[] block) {
        int[] words = new int[16];
        for (int i = 0; i < 16; i++) {
            // Each group of four bytes becomes one word, low byte first; & 0xff stops sign
            // extension.
            words[i] = (block[4 * i] & 0xff) | ((block[4 * i + 1] & 0xff) << 8)
                    | ((block[4 * i + 2] & 0xff) << 16) | ((block[4 * i + 3] & 0xff) << 24);
        }
        int a = digest.state[0];
        int b = digest.state[1];
        int c = digest.state[2];
        int d = digest.state[3];
        for (int i = 0; i < 64; i++) {
            int f;
            int index;
            if (i < 16) {
                f = (b & c) | (~b & d);
                index = i;
            } else if (i < 32) {
                f = (d & b) | (~d & c);
                // Rounds two to four read the words in a permuted order. For example, i = 16 gives
                // (81) & 15 = 1.
                index = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = b ^ c ^ d;
                index = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                index = (7 * i) & 15;
            }
            int sum = a + f + TABLE[i] + words[index];
            a = d;
            d = c;
            c = b;
            // The sum is rotated left and added to b. a, d and c then take the old d, c and b, so
            // the four roles shift each step.
            b = b + ((sum << SHIFTS[i]) | (sum >>> (32 - SHIFTS[i])));
        }
        digest.state[0] += a;
        digest.state[1] += b;
        digest.state[2] += c;
        digest.state[3] += d;
    }

    /**
     * The bytes as lower-case hex, two chars per byte.
     */
    public static String encodeBytes(byte[] data) {
        String digits = "0123456789abcdef";
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // High nibble first. & 15 also drops the sign extension of negative bytes: byte -1 >>
            // 4 is -1, and -1 & 15 = 15, so -1 prints as "ff".
            buf.append(digits.charAt((data[i] >> 4) & 15));
            buf.append(digits.charAt(data[i] & 15));
        }
        return buf.toString();
    }
}
