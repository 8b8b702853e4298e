/*
 * Builds outgoing protocol frames as Strings in which each char holds one byte value. Every public
 * encode method puts its arguments, in order, into a String array and hands it with a command code
 * and a protocol number to encodeFrame. That method writes a six-char header, then each field as a
 * four-char index slot, a two-char length and its text. Codes come from the static tables by index
 * or, for protocols 10, 6 and 3, as literals.
 */
package app;

import unnamed.Hasher;

public final class MessageEncoder {

    /**
     * In each table every entry equals the first value plus its index, so codeBase100[7] is 107;
     * the tables are only read by index.
     */
    private static int[] codeBase10  = {10,  11,  12,  13,  14,  15,  16,  17,  18,  19,  20};
    private static int[] codeBase100 = {100, 101, 102, 103, 104, 105, 106, 107, 108, 109,
                                        110, 111, 112, 113, 114, 115, 116, 117, 118, 119};
    private static int[] codeBase50  = {50,  51,  52,  53,  54,  55,  56,  57,  58,  59,  60};
    private static int[] codeBase190 = {190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200};
    private static int[] codeBase240 = {240, 241, 242, 243, 244, 245, 246, 247, 248, 249};
    private static int[] codeBase30  = {30,  31,  32,  33,  34,  35,  36,  37,  38,  39};

    /**
     * Appends both chars and returns the same buffer, so callers can reassign buf in one step.
     */
    private static StringBuffer appendCharPair(char first, char second, StringBuffer buf) {
        buf.append(first);
        buf.append(second);
        return buf;
    }

    /**
     * Writes a four-char slot with ch third and zero chars around it; encodeFrame puts the 1-based
     * field index here, so field 2 becomes \0 \0 \2 \0.
     */
    public static StringBuffer appendCharPadded(char ch, StringBuffer buf) {
        buf.append('\0');
        buf.append('\0');
        buf.append(ch);
        buf.append('\0');
        return buf;
    }

    /**
     * Splits a value into big-endian high and low parts. 300 gives 300 / 256 = 1 and 300 % 256 =
     * 44, so {1, 44}; values under 256 get a zero high part. Both parts stay in byte range only
     * for values up to 65535.
     */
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

    /**
     * Every field must be non-null, since its length is read; a null field throws
     * NullPointerException. With no fields the frame is just the six header chars, carrying length
     * 6.
     */
    private static String encodeFrame(String[] fields, int commandCode, int protocolVersion) {
        // The total counts the whole frame: six header chars, plus for each field four index
        // chars, two length chars and its text. One field "abc" gives 1*6 + 6 + 3 = 15, so the
        // length pair is {0, 15} and the frame is 15 chars long.
        int totalLength = fields.length * 6 + 6;
        for (int i = 0; i < fields.length; i++)
            totalLength += fields[i].length();
        char[] payloadLength = splitInt(totalLength);
        StringBuffer buf = new StringBuffer();
        // header: marker, command code, protocol version, total length
        buf.append('\u0099');
        // Code and protocol number each take a single char; every value used in this class is
        // below 256.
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

    /**
     * Code 10 with three fields: the login mode, the fixed client tag "max99 2.06" and content
     * string 60.
     */
    public static String encodeHeader(String loginMode) {
        String[] fields = {
            loginMode,
            "max99 2.06",
            AppState.contentStrings[60]
        };
        return encodeFrame(fields, codeBase10[0], 1);
    }

    /**
     * Code 11 with eleven fields in fixed order. Current room and session key are sent as hashes,
     * not raw text, and checkbox 3 as decimal text. The platform field comes from the
     * microedition.platform system property; if that property is unset it is null and encodeFrame
     * throws.
     */
    public static String encodeLogin(String username, String encryptedPassword,
                                      String invisible, String autoLoginIms) {
        String platform = System.getProperty("microedition.platform");
        String[] fields = {
            username,
            encryptedPassword,
            Hasher.hash(AppState.currentRoom.getBytes()),
            Hasher.hash(AppState.sessionKey.getBytes()),
            invisible,
            "max99 2.06",
            platform,
            ChatHandler.loginToken,
            autoLoginIms,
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

    /**
     * codeBase10[5] gives code 15; the record message above uses codeBase10[2], code 12.
     */
    public static String encodeAuthentication(String username, String password, String code, String phone) {
        String[] fields = {
            username,
            password,
            code,
            phone
        };
        return encodeFrame(fields, codeBase10[5], 1);
    }

    /**
     * Room commands use codeBase100: create 100, search 101, list 102, join 103, leave 104, kick
     * 105, user list 106, message 107, mute 108.
     */
    public static String encodeCreateRoom(String room) {
        String[] fields = { room };
        return encodeFrame(fields, codeBase100[0], 1);
    }

    public static String encodeSearchRoom(String searchText) {
        String[] fields = { searchText };
        return encodeFrame(fields, codeBase100[1], 1);
    }

    public static String encodeRoomListRequest() {
        String[] fields = new String[0];
        return encodeFrame(fields, codeBase100[2], 1);
    }

    public static String encodeJoinRoom(String room) {
        String[] fields = { room };
        return encodeFrame(fields, codeBase100[3], 1);
    }

    public static String encodeLeaveRoom(String tab) {
        String[] fields = { tab };
        return encodeFrame(fields, codeBase100[4], 1);
    }

    public static String encodeKickUser(String tab, String user) {
        String[] fields = { tab, user };
        return encodeFrame(fields, codeBase100[5], 1);
    }

    public static String encodeUserListRequest(String tab, String listCode) {
        String[] fields = { tab, listCode };
        return encodeFrame(fields, codeBase100[6], 1);
    }

    public static String encodeRoomMessage(String tab, String text) {
        String[] fields = { tab, text };
        return encodeFrame(fields, codeBase100[7], 1);
    }

    public static String encodeMuteUser(String tab, String user) {
        String[] fields = { tab, user };
        return encodeFrame(fields, codeBase100[8], 1);
    }

    /**
     * Indexes 14, 15 and 17 give codes 114, 115 and 117.
     */
    public static String encodeMoreRooms() {
        String[] fields = new String[0];
        return encodeFrame(fields, codeBase100[14], 1);
    }

    public static String encodeMorePlayRooms() {
        String[] fields = new String[0];
        return encodeFrame(fields, codeBase100[15], 1);
    }

    public static String encodeFavouriteRooms(String room1, String room2, String room3, String room4, String room5) {
        String[] fields = { room1, room2, room3, room4, room5 };
        return encodeFrame(fields, codeBase100[17], 1);
    }

    /**
     * Code 50. The third field is not passed in: it is content string 5, lower-cased and trimmed,
     * run through ChatHandler.encryptString with 39.
     */
    public static String encodeAddContact(String contact, String message, String requestFlag, String flag) {
        String authToken = ChatHandler.encryptString(
            AppState.contentStrings[5].toLowerCase().trim(), 39);
        String[] fields = {
            contact,
            message,
            authToken,
            requestFlag,
            flag
        };
        return encodeFrame(fields, codeBase50[0], 1);
    }

    /**
     * Contact list, delete, and block or reject use codes 51, 52 and 53.
     */
    public static String encodeContactListRequest(String marker) {
        String[] fields = { marker };
        return encodeFrame(fields, codeBase50[1], 1);
    }

    public static String encodeDeleteContact(String contact) {
        String[] fields = { contact };
        return encodeFrame(fields, codeBase50[2], 1);
    }

    public static String encodeBlockOrReject(String name, String flag) {
        String[] fields = { name, flag };
        return encodeFrame(fields, codeBase50[3], 1);
    }

    /**
     * Code 190; the text comes before the target, the reverse of the room and group message
     * methods.
     */
    public static String encodePrivateMessage(String text, String target) {
        String[] fields = { text, target };
        return encodeFrame(fields, codeBase190[0], 1);
    }

    /**
     * codeBase190 indexes 3 and 4 give codes 193 here and 194 for presence.
     */
    public static String encodeTransferRequest(String tab, String kind, String extra) {
        String[] fields = { tab, kind, extra };
        return encodeFrame(fields, codeBase190[3], 1);
    }

    public static String encodePresence(String presence, String statusText) {
        String[] fields = { presence, statusText };
        return encodeFrame(fields, codeBase190[4], 1);
    }

    /**
     * Group commands use codeBase240: create 240, invite 241, leave 242, message 243.
     */
    public static String encodeCreateGroup(String contact, String partner) {
        String[] fields = { contact, partner };
        return encodeFrame(fields, codeBase240[0], 1);
    }

    public static String encodeGroupInvite(String tab, String contact) {
        String[] fields = { tab, contact };
        return encodeFrame(fields, codeBase240[1], 1);
    }

    public static String encodeLeaveGroup(String tab) {
        String[] fields = { tab };
        return encodeFrame(fields, codeBase240[2], 1);
    }

    public static String encodeGroupMessage(String tab, String text) {
        String[] fields = { tab, text };
        return encodeFrame(fields, codeBase240[3], 1);
    }

    /**
     * Session commands use codeBase30: logout 31, block list 33, login follow-up 35, room help 36.
     * None carries fields, so each frame is six chars.
     */
    public static String encodeLogout() {
        String[] fields = new String[0];
        return encodeFrame(fields, codeBase30[1], 1);
    }

    public static String encodeBlockListRequest() {
        String[] fields = new String[0];
        return encodeFrame(fields, codeBase30[3], 1);
    }

    public static String encodeLoginFollowUp() {
        String[] fields = new String[0];
        return encodeFrame(fields, codeBase30[5], 1);
    }

    public static String encodeRoomHelp() {
        String[] fields = new String[0];
        return encodeFrame(fields, codeBase30[6], 1);
    }

    /**
     * Protocol 10 frames take literal codes rather than table entries: 0, 1 and 2 here, then 30 to
     * 39 for the Yahoo methods below.
     */
    public static String encodeNimbuzzLogin(String id, String password, String mode, String statusText) {
        String[] fields = { id, password, mode, statusText };
        return encodeFrame(fields, 0, 10);
    }

    public static String encodeNimbuzzMessage(String tab, String text) {
        String[] fields = { tab, text };
        return encodeFrame(fields, 1, 10);
    }

    public static String encodeNimbuzzLogout() {
        String[] fields = new String[0];
        return encodeFrame(fields, 2, 10);
    }

    public static String encodeYahooLogin(String id, String password, String mode, String statusText) {
        String[] fields = { id, password, mode, statusText };
        return encodeFrame(fields, 30, 10);
    }

    public static String encodeYahooLoginAnswer(String answer) {
        String[] fields = { answer };
        return encodeFrame(fields, 31, 10);
    }

    public static String encodeYahooMessage(String tab, String text) {
        String[] fields = { tab, text };
        return encodeFrame(fields, 33, 10);
    }

    public static String encodeYahooRoomMessage(String tab, String text) {
        String[] fields = { tab, text };
        return encodeFrame(fields, 34, 10);
    }

    public static String encodeYahooJoinRoom(String room, String token) {
        String[] fields = { room, token };
        return encodeFrame(fields, 35, 10);
    }

    public static String encodeYahooLeaveRoom(String tab, String extra) {
        String[] fields = { tab, extra };
        return encodeFrame(fields, 37, 10);
    }

    public static String encodeYahooLogout() {
        String[] fields = new String[0];
        return encodeFrame(fields, 39, 10);
    }

    /**
     * Protocol 6 frames carry a timestamp made by dropping the first three digits of the current
     * millisecond count, so 1234567890123 becomes "4567890123", plus a hash of the first field as
     * a checksum. Invite is code 3.
     */
    public static String encodeCheckersInvite(String partner) {
        String timestamp = "" + System.currentTimeMillis();
        timestamp = timestamp.substring(3);
        String checksum = Hasher.hash(partner.getBytes());
        String[] fields = { partner, timestamp, checksum };
        return encodeFrame(fields, 3, 6);
    }

    public static String encodeCheckersEnd(String opponent) {
        String timestamp = "" + System.currentTimeMillis();
        timestamp = timestamp.substring(3);
        String checksum = Hasher.hash(opponent.getBytes());
        String[] fields = { opponent, timestamp, checksum };
        return encodeFrame(fields, 1, 6);
    }

    /**
     * Code 2 carries four fields, timestamp last, and no checksum.
     */
    public static String encodeCheckersMove(String opponent, String from, String to) {
        String timestamp = "" + System.currentTimeMillis();
        timestamp = timestamp.substring(3);
        String[] fields = { opponent, from, to, timestamp };
        return encodeFrame(fields, 2, 6);
    }

    public static String encodeCheckersHelp() {
        String[] fields = new String[0];
        return encodeFrame(fields, 4, 6);
    }

    /**
     * Code 20 uses the same layout as the checkers invite: score, shortened timestamp, hash of the
     * score.
     */
    public static String encodeSnakeScore(String score) {
        String timestamp = "" + System.currentTimeMillis();
        timestamp = timestamp.substring(3);
        String checksum = Hasher.hash(score.getBytes());
        String[] fields = { score, timestamp, checksum };
        return encodeFrame(fields, 20, 6);
    }

    public static String encodeSnakeHighScores() {
        String[] fields = new String[0];
        return encodeFrame(fields, 21, 6);
    }

    public static String encodeSnakeHelp() {
        String[] fields = new String[0];
        return encodeFrame(fields, 22, 6);
    }

    /**
     * Protocol 3, code 121, no fields: the frame is the chars 0x99, 121, 0, 3, 0, 6.
     */
    public static String encodeChunkAck() {
        String[] fields = new String[0];
        return encodeFrame(fields, 121, 3);
    }
}
