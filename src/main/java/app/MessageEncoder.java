package app;

import unnamed.Hasher;

public final class MessageEncoder {

    private static int[] codeBase10  = {10,  11,  12,  13,  14,  15,  16,  17,  18,  19,  20};
    private static int[] codeBase100 = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109,
                                        110, 111, 112, 113, 114, 115, 116, 117, 118, 119};
    private static int[] codeBase50  = {50,  51,  52,  53,  54,  55,  56,  57,  58,  59,  60};
    private static int[] codeBase190 = {190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200};
    private static int[] codeBase240 = {240, 241, 242, 243, 244, 245, 246, 247, 248, 249};
    private static int[] codeBase30  = {30,  31,  32,  33,  34,  35,  36,  37,  38,  39};

    private static StringBuffer appendCharPair(char first, char second, StringBuffer buf) {
        buf.append(first);
        buf.append(second);
        return buf;
    }

    public static StringBuffer appendCharPadded(char ch, StringBuffer buf) {
        buf.append('\0');
        buf.append('\0');
        buf.append(ch);
        buf.append('\0');
        return buf;
    }

    private static char[] splitInt(int value) {
        char[] parts = {'\0', '\0'};
        if (value < 256) {
            parts[1] = (char) value;
        } else {
            int high = value / 256;
            int low = value % 256;
            parts[0] = (char) high;
            parts[1] = (char) low;
        }
        return parts;
    }

    private static String encodeFrame(String[] fields, int commandCode, int protocolVersion) {
        int totalLength = fields.length * 6 + 6;
        for (int i = 0; i < fields.length; i++)
            totalLength += fields[i].length();
        char[] payloadLength = splitInt(totalLength);
        StringBuffer buf = new StringBuffer();
        // header: marker, command code, protocol version, total length
        buf.append('\u0099');
        buf.append((char) commandCode);
        buf.append('\0');
        buf.append((char) protocolVersion);
        buf = appendCharPair(payloadLength[0], payloadLength[1], buf);
        int fieldCount = fields.length;
        // each field: 1-based index, length, content
        for (int i = 0 ; i < fieldCount;) {
            int fieldLength = fields[i].length();
            char[] lenBytes = splitInt(fieldLength);
            buf = appendCharPadded((char) ++i, buf);
            buf = appendCharPair(lenBytes[0], lenBytes[1], buf);
            buf.append(fields[i - 1]);
        }
        return buf.toString();
    }

    public static String encodeHeader(String deviceInfo) {
        String[] fields = {
            deviceInfo,
            "max99 2.06",
            AppState.contentStrings[60]
        };
        return encodeFrame(fields, codeBase10[0], 1);
    }

    public static String encodeRegistration(String deviceInfo, String sessionNonce,
                                      String nickname, String registrationToken) {
        String platform = System.getProperty("microedition.platform");
        String[] fields = {
            deviceInfo,
            sessionNonce,
            Hasher.hash(AppState.currentRoom.getBytes()),
            Hasher.hash(AppState.currentUser.getBytes()),
            nickname,
            "max99 2.06",
            platform,
            ChatHandler.lastSender,
            registrationToken,
            "3",
            AppState.checkboxStates[3] + ""
        };
        return encodeFrame(fields, codeBase10[1], 1);
    }

    public static String encodeRecord(String deviceInfo, String timestamp, String receipt,
                                String fromUser, String status) {
        String[] fields = {
            deviceInfo,
            timestamp,
            receipt,
            fromUser,
            status
        };
        return encodeFrame(fields, codeBase10[2], 1);
    }

    public static String encodeQuad(String deviceInfo, String a, String b, String c) {
        String[] fields = {
            deviceInfo,
            a,
            b,
            c
        };
        return encodeFrame(fields, codeBase10[5], 1);
    }

    public static String encodeSingleB(String deviceInfo) {
        String[] fields = { deviceInfo };
        return encodeFrame(fields, codeBase100[0], 1);
    }

    public static String encodeSingleC(String deviceInfo) {
        String[] fields = { deviceInfo };
        return encodeFrame(fields, codeBase100[1], 1);
    }

    public static String encodeEmpty() {
        String[] fields = new String[0];
        return encodeFrame(fields, codeBase100[2], 1);
    }

    public static String encodeSingleD(String deviceInfo) {
        String[] fields = { deviceInfo };
        return encodeFrame(fields, codeBase100[3], 1);
    }

    public static String encodeSingleE(String deviceInfo) {
        String[] fields = { deviceInfo };
        return encodeFrame(fields, codeBase100[4], 1);
    }

    public static String encodePair(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, codeBase100[5], 1);
    }

    public static String encodePairB(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, codeBase100[6], 1);
    }

    public static String encodePairC(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, codeBase100[7], 1);
    }

    public static String encodePairD(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, codeBase100[8], 1);
    }

    public static String encodeEmptyB() {
        String[] fields = new String[0];
        return encodeFrame(fields, codeBase100[14], 1);
    }

    public static String encodeEmptyC() {
        String[] fields = new String[0];
        return encodeFrame(fields, codeBase100[15], 1);
    }

    public static String encodeFiveB(String a, String b, String c, String d, String e) {
        String[] fields = { a, b, c, d, e };
        return encodeFrame(fields, codeBase100[17], 1);
    }

    public static String encodeQuadC(String gameId, String roomId, String chatMsg, String userId) {
        String authToken = ChatHandler.encryptString(
            AppState.contentStrings[5].toLowerCase().trim(), 39);
        String[] fields = {
            gameId,
            roomId,
            authToken,
            chatMsg,
            userId
        };
        return encodeFrame(fields, codeBase50[0], 1);
    }

    public static String encodeSingleF(String deviceInfo) {
        String[] fields = { deviceInfo };
        return encodeFrame(fields, codeBase50[1], 1);
    }

    public static String encodeSingleG(String deviceInfo) {
        String[] fields = { deviceInfo };
        return encodeFrame(fields, codeBase50[2], 1);
    }

    public static String encodePairE(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, codeBase50[3], 1);
    }

    public static String encodePairF(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, codeBase190[0], 1);
    }

    public static String encodeTriple(String a, String b, String c) {
        String[] fields = { a, b, c };
        return encodeFrame(fields, codeBase190[3], 1);
    }

    public static String encodePairG(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, codeBase190[4], 1);
    }

    public static String encodePairH(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, codeBase240[0], 1);
    }

    public static String encodePairI(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, codeBase240[1], 1);
    }

    public static String encodeSingleH(String deviceInfo) {
        String[] fields = { deviceInfo };
        return encodeFrame(fields, codeBase240[2], 1);
    }

    public static String encodePairJ(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, codeBase240[3], 1);
    }

    public static String encodeEmptyD() {
        String[] fields = new String[0];
        return encodeFrame(fields, codeBase30[1], 1);
    }

    public static String encodeEmptyE() {
        String[] fields = new String[0];
        return encodeFrame(fields, codeBase30[3], 1);
    }

    public static String encodeEmptyF() {
        String[] fields = new String[0];
        return encodeFrame(fields, codeBase30[5], 1);
    }

    public static String encodeEmptyG() {
        String[] fields = new String[0];
        return encodeFrame(fields, codeBase30[6], 1);
    }

    public static String encodeQuadD(String a, String b, String c, String d) {
        String[] fields = { a, b, c, d };
        return encodeFrame(fields, 0, 10);
    }

    public static String encodePairK(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, 1, 10);
    }

    public static String encodeEmptyH() {
        String[] fields = new String[0];
        return encodeFrame(fields, 2, 10);
    }

    public static String encodeQuadE(String a, String b, String c, String d) {
        String[] fields = { a, b, c, d };
        return encodeFrame(fields, 30, 10);
    }

    public static String encodeSingleI(String deviceInfo) {
        String[] fields = { deviceInfo };
        return encodeFrame(fields, 31, 10);
    }

    public static String encodePairL(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, 33, 10);
    }

    public static String encodePairM(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, 34, 10);
    }

    public static String encodePairN(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, 35, 10);
    }

    public static String encodePairO(String a, String b) {
        String[] fields = { a, b };
        return encodeFrame(fields, 37, 10);
    }

    public static String encodeEmptyI() {
        String[] fields = new String[0];
        return encodeFrame(fields, 39, 10);
    }

    public static String encodeStampedJ(String payload) {
        String timestamp = "" + System.currentTimeMillis();
        timestamp = timestamp.substring(3);
        String checksum = Hasher.hash(payload.getBytes());
        String[] fields = { payload, timestamp, checksum };
        return encodeFrame(fields, 3, 6);
    }

    public static String encodeStampedK(String payload) {
        String timestamp = "" + System.currentTimeMillis();
        timestamp = timestamp.substring(3);
        String checksum = Hasher.hash(payload.getBytes());
        String[] fields = { payload, timestamp, checksum };
        return encodeFrame(fields, 1, 6);
    }

    public static String encodeStampedTriple(String a, String b, String c) {
        String timestamp = "" + System.currentTimeMillis();
        timestamp = timestamp.substring(3);
        String[] fields = { a, b, c, timestamp };
        return encodeFrame(fields, 2, 6);
    }

    public static String encodeEmptyJ() {
        String[] fields = new String[0];
        return encodeFrame(fields, 4, 6);
    }

    public static String encodeStampedL(String payload) {
        String timestamp = "" + System.currentTimeMillis();
        timestamp = timestamp.substring(3);
        String checksum = Hasher.hash(payload.getBytes());
        String[] fields = { payload, timestamp, checksum };
        return encodeFrame(fields, 20, 6);
    }

    public static String encodeEmptyK() {
        String[] fields = new String[0];
        return encodeFrame(fields, 21, 6);
    }

    public static String encodeEmptyL() {
        String[] fields = new String[0];
        return encodeFrame(fields, 22, 6);
    }

    public static String encodeEmptyM() {
        String[] fields = new String[0];
        return encodeFrame(fields, 121, 3);
    }
}
