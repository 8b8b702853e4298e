package app;

/**
 * The prefixes of the frames the chat server sends, one per branch of
 * ChatHandler.handleServerLine, in the order of those branches. Each is the first four chars of a
 * frame as MessageEncoder.encodeFrame builds it: the marker U+0099, the command code, U+0000 and
 * the protocol version. A reply or relay takes the code and version of the client frame it
 * answers; frames the server starts on its own take free codes of the nearest family.
 */
public final class Frames {

    private Frames() {
    }

    /** 122/3: last slice of a chunked stream (f1): the whole buffer is then parsed as frames. */
    public static final String LAST_CHUNK = "\u0099\u007a\u0000\u0003";

    /** 121/3: one slice of a chunked stream (f1); the client acks each with 121/3. */
    public static final String CHUNK = "\u0099\u0079\u0000\u0003";

    /** 13/1: server alert: f1 code (15/16: f4 image URL), f2 title, f3 text. */
    public static final String ALERT = "\u0099\r\u0000\u0001";

    /** 10/1: answer to the hello 10/1: f1 salt, f2 session id, f3 key for encryptString. */
    public static final String LOGIN_CHALLENGE = "\u0099\n\u0000\u0001";

    /** 11/1: answer to the login 11/1: f1 "1" = signed in (then the client asks 51/1). */
    public static final String LOGIN_RESULT = "\u0099\u000b\u0000\u0001";

    /** 51/1: answer to 51/1: f1 the contact blob. */
    public static final String CONTACTS = "\u0099\u0033\u0000\u0001";

    /** 15/1: answer to 15/1 Send authentication code: f1 the phone number to text the code to. */
    public static final String AUTH_CODE = "\u0099\u000f\u0000\u0001";

    /** 102/1: answer to 102/114/115: f1 the ';'-terminated "[n/m] name" room list (20+ entries). */
    public static final String ROOM_LIST = "\u0099\u0066\u0000\u0001";

    /** 117/1: answer to 117/1: f1-f5 the five favourite rooms. */
    public static final String FAVOURITE_ROOMS = "\u0099\u0075\u0000\u0001";

    /** 14/1: server configuration: f1 serverUrl, f3 phone, f4 multi-set login URL, f8 mail line. */
    public static final String CONFIG = "\u0099\u000e\u0000\u0001";

    /** 16/1: no fields: the account needs phone authentication (screen 1). */
    public static final String AUTH_REQUIRED = "\u0099\u0010\u0000\u0001";

    /** 3/6: checkers invitation: f1 other player, f2 "0" invited or "1" own invite echoed. */
    public static final String CHECKERS_START = "\u0099\u0003\u0000\u0006";

    /** 2/6: opponent's checkers move: f1 opponent, f2 from, f3 to (unmirrored squares). */
    public static final String CHECKERS_MOVE = "\u0099\u0002\u0000\u0006";

    /** 1/6: opponent ended the checkers game: f1 opponent. */
    public static final String CHECKERS_END = "\u0099\u0001\u0000\u0006";

    /** 103/1: open and select a chat tab: f1 name, f2 tab type (e.g. 1 a joined room). */
    public static final String OPEN_CHAT = "\u0099\u0067\u0000\u0001";

    /** 107/1: line in a room-like tab: f1 sender, f2 chat, f3 text, f4 "nameColour:textColour:type". */
    public static final String ROOM_MESSAGE = "\u0099\u006b\u0000\u0001";

    /** 243/1: group-chat line: f1 sender, f2 group, f3 text, f4 "nameColour:textColour". */
    public static final String GROUP_MESSAGE = "\u0099\u00f3\u0000\u0001";

    /** 240/1: added to a group chat: f1 group, f2 the receiver's own name. */
    public static final String GROUP_JOINED = "\u0099\u00f0\u0000\u0001";

    /** 104/1: answer to 104/1 leave room and 242/1 close group: closes the selected tab. */
    public static final String CHAT_CLOSED = "\u0099\u0068\u0000\u0001";

    /** 50/1: incoming add request: f1 requester, f2 message. */
    public static final String ADD_REQUEST = "\u0099\u0032\u0000\u0001";

    /** 190/1: private line: f1 sender, f2 text, f3 "nameColour:textColour[:type]", f4 chat. */
    public static final String PRIVATE_MESSAGE = "\u0099\u00be\u0000\u0001";

    /** 106/1: list screen 20: f2 ','-terminated items, f3 list code (answers 106/1, 33/1, 101/1). */
    public static final String USER_LIST = "\u0099\u006a\u0000\u0001";

    /** 31/1: no fields: the server ends the session (answers the logout 31/1). */
    public static final String DISCONNECT = "\u0099\u001f\u0000\u0001";

    /** 193/1: picture/voice transfer: f1 user, f2, f3, f4 operation 1/3 upload, 5 picture, 6 voice. */
    public static final String FILE = "\u0099\u00c1\u0000\u0001";

    /** 194/1: presence/status: f1 user, f2 presence, f3 op (-1 self, 1/3 add or update, 2 remove), f4 status, f5 group, f6 group's 2nd field. */
    public static final String PRESENCE = "\u0099\u00c2\u0000\u0001";

    /** 30/1: open a web tab: f1 URL. */
    public static final String OPEN_PAGE = "\u0099\u001e\u0000\u0001";

    /** 32/1: switch screen: f1 state number. */
    public static final String SHOW_SCREEN = "\u0099\u0020\u0000\u0001";

    /** 35/1: emoticon list (answers 35/1): f1 "-65536" reset, f5 new codes, f3 codes, f4 their captions. */
    public static final String EMOTICONS = "\u0099\u0023\u0000\u0001";

    /** 34/1: server-pushed page: f4 URL, f1-f3 and f5 its parameters. */
    public static final String HTML_PAGE = "\u0099\"\u0000\u0001";

    /** 0/10: more contacts (the "nim" gateway): f1 contact blob. */
    public static final String NIM_CONTACTS = "\u0099\u0000\u0000\n";

    /** 2/10: remove a contact group (gateway logout): f1 group name. */
    public static final String GROUP_REMOVED = "\u0099\u0002\u0000\n";

    /** 30/10: gateway ("yah") login through the web helper: f1 user, f2 pass, f3 challenge, f4 helper URL. */
    public static final String YAH_LOGIN = "\u0099\u001e\u0000\n";

    /** 31/10: more contacts (the "yah" gateway): f1 contact blob. */
    public static final String YAH_CONTACTS = "\u0099\u001f\u0000\n";

    /** 35/10: gateway room captcha: f1 captcha URL, f2 helper URL, f3 nick. */
    public static final String YAH_CAPTCHA = "\u0099\u0023\u0000\n";

    /** 32/10: gateway room list: f1 ';'-terminated room names (10+). */
    public static final String YAH_ROOM_LIST = "\u0099\u0020\u0000\n";

    /** 36/10: users of the gateway room: f1 ','-terminated names. */
    public static final String YAH_ROOM_USERS = "\u0099\u0024\u0000\n";
}
