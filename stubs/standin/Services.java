// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

import app.Frames;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Phone authentication, favourite rooms, the multi-ID set, IM gateways and server-driven screens.
 * <ul>
 * <li>Phone authentication: an account without a phone number (one made on the sign-up page) is
 * shown the Authentication screen (16/1) after its contact list. 15/1 with code "-1" names the
 * number the code goes to (15/1 back: the phone texts the code itself); 15/1 with a code checks
 * it against that number and stores the number.</li>
 * <li>Favourite rooms: 117/1 stores the five rooms; 117/1 back, then a fresh room list.</li>
 * <li>Multi set: the web page multi.php?id=FIRST&amp;pass=PW&amp;regid=OWNER signs in the accounts
 * FIRST's name with the digits 1 to 12 whose password is PW; the owner's 190/1 to FIRST then
 * carries "join#room", "leave#room", "kick#room%user", "mmsg#room%text" and "" (log out).</li>
 * <li>Gateways: "nim" (0/10 log in, 1/10 chat, 2/10 log out) and "yah" (30/10 log in through the
 * web helper yahoo.php, 33/10 chat, 35/10 join a room after a captcha, 34/10 room line, 37/10
 * leave, 39/10 log out). A gateway ID is made on its first log in with its password; every ID
 * signed in to a gateway is a contact of the others there (the group's second field is the tab
 * type, 4 or 5), until it deletes one (52/1).</li>
 * <li>Server pushes ({@link #push}, {@link #pushChunked}) for the tests and the console: alerts,
 * lists, screens, emoticons, and long frames in 121/3 slices acked by the client.</li>
 * </ul>
 */
final class Services {

    /** The Yahoo gateway's rooms (10 at least: the client's list shows ten). */
    static final String[] YAHOO_ROOMS = {"Electronics:1", "Pakistan:1", "Music:2", "Movies:1", "Sports:1",
        "Cricket:1", "Travel:1", "Books:1", "Games:1", "Friends:3"};

    /** One IM network: its IDs and passwords, and who is signed in under which ID. */
    static final class Gateway {
        final String group;
        final String type;
        final Map<String, String> passwords = new HashMap<String, String>();
        final Map<ChatServer.Session, String> ids = new LinkedHashMap<ChatServer.Session, String>();
        final Map<String, String> status = new HashMap<String, String>();
        /** "id contact" pairs: contacts an ID has deleted from its list */
        final Set<String> dropped = new HashSet<String>();

        Gateway(String group, String type) {
            this.group = group;
            this.type = type;
        }
    }

    /** A signed-in multi set: its owner and IDs. */
    static final class MultiSet {
        final String owner;
        final List<String> ids = new ArrayList<String>();

        MultiSet(String owner) {
            this.owner = owner;
        }
    }

    final Gateway nim = new Gateway("Nimbuzz", "4");
    final Gateway yah = new Gateway("Yahoo", "5");
    /** session -> {yahoo id, password, challenge} of a log in waiting for the helper's answer */
    final Map<ChatServer.Session, String[]> yahooPending = new HashMap<ChatServer.Session, String[]>();
    /** token the helper gave -> yahoo id */
    final Map<String, String> yahooTokens = new HashMap<String, String>();
    /** yahoo room -> members (sessions) */
    final Map<String, Set<ChatServer.Session>> yahooRooms = new LinkedHashMap<String, Set<ChatServer.Session>>();
    /** yahoo ids that solved a captcha since they signed in */
    final Set<String> solved = new LinkedHashSet<String>();
    /** account -> the number its authentication code went to */
    final Map<String, String> phones = new HashMap<String, String>();
    /** first ID -> multi set */
    final Map<String, MultiSet> multiSets = new HashMap<String, MultiSet>();
    /** session -> slices of a chunked push still to send */
    final Map<ChatServer.Session, LinkedList<String>> slices = new HashMap<ChatServer.Session, LinkedList<String>>();
    private final SecureRandom random = new SecureRandom();

    static Services of(ChatServer server) {
        return server.part(Services.class, Services::new);
    }

    /** Answers the request it knows and returns true; false leaves it to the others. */
    static boolean handle(ChatServer server, ChatServer.Session s, FrameCodec.Frame f) {
        return of(server).frame(server, s, f);
    }

    /** After the contact list: an account without a phone number must authenticate (screen 1). */
    static void signedIn(ChatServer server, ChatServer.Session s) {
        if (s.account.phone.equals("")) {
            s.send(Frames.AUTH_REQUIRED);
        }
    }

    private boolean frame(ChatServer server, ChatServer.Session s, FrameCodec.Frame f) {
        String key = f.key();
        if (key.equals("15/1")) {
            authenticate(s, f);
        } else if (key.equals("117/1")) {
            favourites(server, s, f);
        } else if (key.equals("190/1") && (f.field(1).equals("") || f.field(1).matches("(join|leave|kick|mmsg)#.*"))) {
            MultiSet set = multiSets.get(f.field(2).trim().toLowerCase());
            if (set == null || !set.owner.equals(s.account.name)) {
                s.send(Frames.ALERT, "0", "Multi set", "Your multi set " + f.field(2) + " is not signed in");
            } else {
                multi(server, s, set, f.field(1));
            }
        } else if (key.equals("121/3")) {
            nextSlice(s);
        } else if (key.equals("0/10")) {
            signIn(server, nim, s, f.field(1).trim().toLowerCase(), f.field(2), f.field(4));
        } else if (key.equals("30/10")) {
            yahooLogin(server, s, f);
        } else if (key.equals("31/10")) {
            yahooToken(server, s, f.field(1));
        } else if (key.equals("1/10")) {
            relay(server, nim, s, f.field(1).trim().toLowerCase(), f.field(2));
        } else if (key.equals("33/10")) {
            relay(server, yah, s, f.field(1).trim().toLowerCase(), f.field(2));
        } else if (key.equals("2/10")) {
            signOut(server, nim, s);
        } else if (key.equals("39/10")) {
            signOut(server, yah, s);
        } else if (key.equals("35/10")) {
            joinYahooRoom(server, s, f.field(1).trim());
        } else if (key.equals("34/10")) {
            yahooRoomLine(s, f.field(1), f.field(2));
        } else if (key.equals("37/10")) {
            leaveYahooRoom(s, f.field(1));
            s.send(Frames.CHAT_CLOSED, f.field(1));
        } else {
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- phone authentication

    /**
     * 15/1 {1: user, 2: password, 3: "-1" or the code, 4: phone}. The client makes the code
     * itself: five chars from a key of its own, then the first three hex digits of MD5(phone);
     * the stand-in has not that key, so it checks the code's length and the part from the phone.
     */
    private void authenticate(ChatServer.Session s, FrameCodec.Frame f) {
        ChatServer.Account a = s.account;
        String phone = f.field(4).trim();
        if (!f.field(1).trim().toLowerCase().equals(a.name) || !f.field(2).trim().equals(a.password)) {
            s.send(Frames.ALERT, "0", "Error", "The user name or password is wrong");
        } else if (!phone.startsWith("+") || phone.length() < 8) {
            s.send(Frames.ALERT, "0", "Error", "The mobile number " + phone + " is not valid");
        } else if (f.field(3).equals("-1")) {
            phones.put(a.name, phone);
            s.send(Frames.AUTH_CODE, phone);
        } else if (!phone.equals(phones.get(a.name))) {
            s.send(Frames.ALERT, "0", "Error", "Send the authentication code to " + phone + " first");
        } else if (f.field(3).trim().length() != 8 || !f.field(3).trim().endsWith(md5(phone).substring(0, 3))) {
            s.send(Frames.ALERT, "0", "Error", "The authentication code is wrong");
        } else {
            a.phone = phone;
            phones.remove(a.name);
            s.send(Frames.ALERT, "0", "Info", "Your ID is authenticated");
            s.send(Frames.SHOW_SCREEN, "5");
        }
    }

    // ---------------------------------------------------------------- favourite rooms

    /** 117/1 {1..5: room names}: stored, sent back, then the room list with them first. */
    private void favourites(ChatServer server, ChatServer.Session s, FrameCodec.Frame f) {
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) {
            names[i] = ChatServer.clean(f.field(i + 1)).replace(";", "").replace("=", "").trim();
            if (names[i].length() == 0) {
                s.send(Frames.ALERT, "0", "Error", "Give all five favourite rooms");
                return;
            }
        }
        System.arraycopy(names, 0, s.account.favourites, 0, 5);
        s.send(Frames.FAVOURITE_ROOMS, names);
        s.send(Frames.ROOM_LIST, server.roomList(s.account));
    }

    // ---------------------------------------------------------------- multi set

    /** multi.php?id=FIRST&pass=PW&regid=OWNER (the client ignores the answer; the owner gets an alert). */
    synchronized String multiLogin(ChatServer server, Map<String, String> q) {
        String first = q.containsKey("id") ? q.get("id").trim().toLowerCase() : "";
        String pass = q.containsKey("pass") ? q.get("pass").trim() : "";
        ChatServer.Account owner = server.accounts.get(q.containsKey("regid") ? q.get("regid") : "");
        String base = first.replaceAll("[0-9]+$", "");
        if (owner == null || !first.equals(base + "1")) {
            return "ERROR the first ID must end with 1, and regid must be an account";
        }
        MultiSet set = new MultiSet(owner.name);
        for (int i = 1; i <= 12; i++) {
            ChatServer.Account a = server.accounts.get(base + i);
            if (a != null && a.password.equals(pass)) {
                set.ids.add(a.name);
            }
        }
        String answer;
        if (set.ids.isEmpty()) {
            answer = "ERROR no ID of the set " + first + " has this password";
        } else {
            multiSets.put(first, set);
            answer = "OK " + set.ids.size() + " IDs signed in: " + join(set.ids, ", ");
        }
        if (owner.online()) {
            owner.session.send(Frames.ALERT, "0", "Multi set", answer.substring(answer.indexOf(' ') + 1));
        }
        return answer;
    }

    /** The owner's 190/1 to the first ID of its set. */
    private void multi(ChatServer server, ChatServer.Session s, MultiSet set, String text) {
        if (text.equals("")) {
            for (ChatServer.Room r : server.rooms) {
                r.members.removeAll(set.ids);
            }
            multiSets.values().remove(set);
            return;
        }
        int hash = text.indexOf('#');
        int pct = text.indexOf('%');
        String cmd = hash < 0 ? text : text.substring(0, hash);
        String name = hash < 0 ? "" : pct < 0 ? text.substring(hash + 1) : text.substring(hash + 1, pct);
        String arg = pct < 0 ? "" : text.substring(pct + 1);
        ChatServer.Room room = null;
        for (ChatServer.Room r : server.rooms) {
            if (r.name.equalsIgnoreCase(name)) {
                room = r;
            }
        }
        if (room == null) {
            s.send(Frames.ALERT, "0", "Multi set", "There is no room " + name);
        } else if (cmd.equals("join")) {
            for (String id : set.ids) {
                if (room.members.add(id)) {
                    roomLine(server, room, id, id + " joined the room");
                }
            }
        } else if (!room.members.containsAll(set.ids)) {
            s.send(Frames.ALERT, "0", "Multi set", "Your multi set is not in " + room.name + ", use Bring multi first");
        } else if (cmd.equals("leave")) {
            for (String id : set.ids) {
                room.members.remove(id);
                roomLine(server, room, id, id + " left the room");
            }
        } else if (cmd.equals("mmsg")) {
            for (String id : set.ids) {
                roomLine(server, room, id, arg);
            }
        } else if (cmd.equals("kick") && room.members.contains(arg) && !set.ids.contains(arg)) {
            room.members.remove(arg);
            roomLine(server, room, set.ids.get(0), arg + " was kicked by the multi set");
            ChatServer.Account k = server.accounts.get(arg);
            if (k != null && k.online()) {
                k.session.send(Frames.ALERT, "0", "Kicked", "You were kicked from " + room.name);
            }
        } else {
            s.send(Frames.ALERT, "0", "Multi set", "Cannot " + cmd + " " + arg + " in " + room.name);
        }
    }

    /** A line from sender to every signed-in member of a room ("gr" tabs for play rooms). */
    private static void roomLine(ChatServer server, ChatServer.Room room, String sender, String text) {
        for (String m : room.members) {
            ChatServer.Account a = server.accounts.get(m);
            if (a != null && a.online()) {
                a.session.send(Frames.ROOM_MESSAGE, sender, room.name, text, "-1:2:" + (room.play ? "3" : "1"));
            }
        }
    }

    // ---------------------------------------------------------------- gateways

    /** Signs s in to a gateway as id; a new id is made with the password. */
    private void signIn(ChatServer server, Gateway g, ChatServer.Session s, String id, String password, String status) {
        String known = g.passwords.get(id);
        if (id.length() == 0 || !id.matches("[a-z0-9_.]+") || password.length() == 0) {
            s.send(Frames.ALERT, "0", g.group, "Give an ID and a password");
            return;
        }
        if (known != null && !known.equals(password)) {
            s.send(Frames.ALERT, "0", g.group, "Wrong password for " + id);
            return;
        }
        g.passwords.put(id, password);
        signOut(server, g, s);
        for (Map.Entry<ChatServer.Session, String> e : new ArrayList<Map.Entry<ChatServer.Session, String>>(g.ids.entrySet())) {
            if (e.getValue().equals(id)) {
                signOut(server, g, e.getKey());
            }
        }
        g.ids.put(s, id);
        g.status.put(id, ChatServer.clean(status));
        rosters(server, g);
        if (g == yah) {
            StringBuilder b = new StringBuilder();
            for (String r : YAHOO_ROOMS) {
                b.append(r).append(';');
            }
            s.send(Frames.YAH_ROOM_LIST, b.toString());
        }
    }

    private void signOut(ChatServer server, Gateway g, ChatServer.Session s) {
        String id = g.ids.remove(s);
        if (id == null) {
            return;
        }
        if (g == yah) {
            solved.remove(id);
            for (String r : yahooRooms.keySet()) {
                if (yahooRooms.get(r).contains(s)) {
                    leaveYahooRoom(s, r);
                }
            }
        }
        s.send(Frames.GROUP_REMOVED, g.group);
        rosters(server, g);
    }

    /** Sends every signed-in ID of g the others as its contact group. */
    private void rosters(ChatServer server, Gateway g) {
        g.ids.keySet().retainAll(server.sessions);
        for (Map.Entry<ChatServer.Session, String> to : g.ids.entrySet()) {
            StringBuilder b = new StringBuilder(g.group).append('\u00db').append(g.type).append('\u00db');
            for (String id : new java.util.TreeSet<String>(g.passwords.keySet())) {
                if (!id.equals(to.getValue()) && !g.dropped.contains(to.getValue() + " " + id)) {
                    boolean on = g.ids.containsValue(id);
                    b.append(id).append('\u00d1').append(on ? ChatServer.ONLINE : ChatServer.OFFLINE).append('\u00d1')
                            .append(on ? g.status.get(id) : "").append('\u00d1').append('\u00d9');
                }
            }
            b.append('\u00db').append('\u00da');
            to.getKey().send(g == nim ? Frames.NIM_CONTACTS : Frames.YAH_CONTACTS, b.toString());
        }
    }

    /** 52/1 for a gateway contact: s's signed-in ID stops listing it; false if it is none. */
    boolean dropContact(ChatServer.Session s, String name) {
        for (Gateway g : new Gateway[] {nim, yah}) {
            String id = g.ids.get(s);
            if (id != null && !id.equals(name) && g.passwords.containsKey(name)) {
                g.dropped.add(id + " " + name);
                s.send(Frames.PRESENCE, name, "", "2");
                return true;
            }
        }
        return false;
    }

    /** A chat line from s's gateway ID to another ID of the gateway: 190/1 with the tab type. */
    private void relay(ChatServer server, Gateway g, ChatServer.Session s, String to, String text) {
        g.ids.keySet().retainAll(server.sessions);
        String from = g.ids.get(s);
        if (from == null) {
            s.send(Frames.ALERT, "0", g.group, "Sign in to " + g.group + " first");
            return;
        }
        for (Map.Entry<ChatServer.Session, String> e : g.ids.entrySet()) {
            if (e.getValue().equals(to)) {
                e.getKey().send(Frames.PRIVATE_MESSAGE, from, text, "-1:0:" + g.type, "");
                return;
            }
        }
        s.send(Frames.ALERT, "0", g.group, to + " is offline");
    }

    /** 30/10 {1: id, 2: password}: the client asks the web helper, then sends its answer as 31/10. */
    private void yahooLogin(ChatServer server, ChatServer.Session s, FrameCodec.Frame f) {
        String challenge = token();
        yahooPending.put(s, new String[] {f.field(1).trim().toLowerCase(), f.field(2), challenge, f.field(4)});
        s.send(Frames.YAH_LOGIN, f.field(1).trim().toLowerCase(), f.field(2), challenge, server.serverUrl + "yahoo.php");
    }

    /** The web helper's answer to a log in: a token, or ERROR and why. */
    synchronized String yahooHelper(Map<String, String> q) {
        String user = q.containsKey("user") ? q.get("user") : "";
        for (String[] p : yahooPending.values()) {
            if (p[0].equals(user) && p[2].equals(q.get("chal"))) {
                String known = yah.passwords.get(user);
                if (known != null && !known.equals(q.get("pass"))) {
                    return "ERROR wrong password for " + user;
                }
                String t = token();
                yahooTokens.put(t, p[2]);
                return t;
            }
        }
        return "ERROR no log in is waiting for " + user;
    }

    /** 31/10 {1: the helper's answer}. */
    private void yahooToken(ChatServer server, ChatServer.Session s, String answer) {
        String[] p = yahooPending.remove(s);
        if (p == null || !p[2].equals(yahooTokens.remove(answer))) {
            s.send(Frames.ALERT, "0", "Yahoo", "Yahoo log in failed: " + answer);
            return;
        }
        signIn(server, yah, s, p[0], p[1], p[3]);
    }

    /** 35/10 {1: room}: a captcha first, once for each log in. */
    private void joinYahooRoom(ChatServer server, ChatServer.Session s, String room) {
        String id = yah.ids.get(s);
        if (id == null) {
            s.send(Frames.ALERT, "0", "Yahoo", "Sign in to Yahoo first");
        } else if (!yahooRooms.containsKey(room) && !java.util.Arrays.asList(YAHOO_ROOMS).contains(room)) {
            s.send(Frames.ALERT, "0", "Yahoo", "There is no Yahoo room " + room);
        } else if (!solved.contains(id)) {
            // the captcha helper (Pages, "ycap") shows the code and runs the join once it is answered
            final ChatServer srv = server;
            final ChatServer.Session ss = s;
            final String r = room;
            final String curl = server.serverUrl + "yahoo.php?captcha=" + id;
            Pages.onSolved.put(curl, new Runnable() {
                public void run() {
                    String now = yah.ids.get(ss);
                    if (now != null) {
                        solved.add(now);
                        joinYahooRoom(srv, ss, r);
                    }
                }
            });
            s.send(Frames.YAH_CAPTCHA, curl, server.serverUrl + "ycap", id);
        } else {
            if (!yahooRooms.containsKey(room)) {
                yahooRooms.put(room, new LinkedHashSet<ChatServer.Session>());
            }
            for (String r : new ArrayList<String>(yahooRooms.keySet())) {
                if (yahooRooms.get(r).contains(s)) {
                    leaveYahooRoom(s, r);
                }
            }
            yahooRooms.get(room).add(s);
            s.send(Frames.OPEN_CHAT, room, "6");
            roomUsers(room);
            yahooRoomLine(null, room, id + " joined the room");
        }
    }

    private void leaveYahooRoom(ChatServer.Session s, String room) {
        Set<ChatServer.Session> m = yahooRooms.get(room);
        if (m != null && m.remove(s)) {
            yahooRoomLine(null, room, yah.ids.get(s) + " left the room");
            roomUsers(room);
        }
    }

    private void roomUsers(String room) {
        StringBuilder b = new StringBuilder();
        for (ChatServer.Session m : yahooRooms.get(room)) {
            b.append(yah.ids.get(m)).append(',');
        }
        for (ChatServer.Session m : yahooRooms.get(room)) {
            m.send(Frames.YAH_ROOM_USERS, b.toString());
        }
    }

    /** 34/10 {1: room, 2: text} to the other members (the sender shows its own line). */
    private void yahooRoomLine(ChatServer.Session s, String room, String text) {
        Set<ChatServer.Session> m = yahooRooms.get(room);
        if (m == null || s != null && !m.contains(s)) {
            if (s != null) {
                s.send(Frames.ALERT, "0", "Yahoo", "You are not in " + room);
            }
            return;
        }
        for (ChatServer.Session to : m) {
            if (to != s) {
                to.send(Frames.ROOM_MESSAGE, s == null ? "system" : yah.ids.get(s), room, text, "-1:" + (s == null ? "2" : "0") + ":6");
            }
        }
    }

    // ---------------------------------------------------------------- pushes

    /** Sends user a frame the server starts on its own; false if user is not signed in. */
    synchronized boolean push(ChatServer server, String user, String marker, String... fields) {
        ChatServer.Account a = server.accounts.get(user);
        if (a == null || !a.online()) {
            return false;
        }
        a.session.send(marker, fields);
        return true;
    }

    /** Sends user the frames as one stream in 121/3 slices of at most size bytes, 122/3 last. */
    synchronized boolean pushChunked(ChatServer server, String user, int size, String... frames) {
        ChatServer.Account a = server.accounts.get(user);
        if (a == null || !a.online()) {
            return false;
        }
        StringBuilder all = new StringBuilder();
        for (String f : frames) {
            all.append(f);
        }
        LinkedList<String> list = new LinkedList<String>();
        for (int i = 0; i < all.length(); i += size) {
            list.add(all.substring(i, Math.min(all.length(), i + size)));
        }
        slices.put(a.session, list);
        nextSlice(a.session);
        return true;
    }

    private synchronized void nextSlice(ChatServer.Session s) {
        LinkedList<String> list = slices.get(s);
        if (list == null || list.isEmpty()) {
            return;
        }
        String slice = list.removeFirst();
        s.send(list.isEmpty() ? Frames.LAST_CHUNK : Frames.CHUNK, slice);
    }

    // ---------------------------------------------------------------- web helpers

    /** multi.php and yahoo.php (the Yahoo log in helper); both answer plain text. */
    static boolean web(WebServer web, HttpExchange ex, String path) throws IOException {
        ChatServer server = web.chat;
        Map<String, String> q = WebServer.params(ex.getRequestURI().getRawQuery());
        String body;
        synchronized (server) {
            if (path.endsWith("/multi.php")) {
                body = of(server).multiLogin(server, q);
            } else if (path.endsWith("/yahoo.php")) {
                body = of(server).yahooHelper(q);
            } else {
                return false;
            }
        }
        WebServer.reply(ex, 200, "text/plain", body.getBytes("ISO-8859-1"));
        return true;
    }

    // ---------------------------------------------------------------- helpers

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"))) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String token() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    private static String join(List<String> l, String sep) {
        StringBuilder b = new StringBuilder();
        for (String x : l) {
            b.append(b.length() > 0 ? sep : "").append(x);
        }
        return b.toString();
    }
}
