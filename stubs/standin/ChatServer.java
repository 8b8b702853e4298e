// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

import app.Frames;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The chat server: TCP, one thread per connection, frames of FrameCodec. Accounts, contact
 * groups, presence, status messages, add requests and blocks live in memory, seeded from the data
 * file (see users.txt for its format). Frames it sends start with the app.Frames markers, the
 * same table the client's handleServerLine tests.
 */
final class ChatServer {

    /** Presence codes 1..5 as the client's "Change presence" list names them. */
    static final String[] PRESENCE_LABELS = {"", "Online", "Offline", "Away", "Busy", "Don't Disturb"};
    static final int ONLINE = 1;
    static final int OFFLINE = 2;
    /** The key the login challenge hands the client for encryptString. */
    static final int LOGIN_KEY = 5;
    /** The key MessageEncoder.encodeAddContact uses for the requester's token in 50/1. */
    static final int REQUEST_KEY = 39;
    static final String DEFAULT_GROUP = "Friends";

    static final class Account {
        final String name;
        final String password;
        String phone = "";
        int presence = ONLINE;
        String status = "";
        Session session;
        final Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
        final Set<String> blocked = new LinkedHashSet<String>();
        /** requester -> message */
        final Map<String, String> requests = new LinkedHashMap<String, String>();
        final String[] favourites = new String[5];

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }

        String groupOf(String contact) {
            for (Map.Entry<String, List<String>> g : groups.entrySet()) {
                if (g.getValue().contains(contact)) {
                    return g.getKey();
                }
            }
            return null;
        }

        boolean online() {
            return session != null;
        }
    }

    static final class Room {
        final String name;
        final boolean play;
        final int capacity;
        final Set<String> members = new LinkedHashSet<String>();

        Room(String name, boolean play, int capacity) {
            this.name = name;
            this.play = play;
            this.capacity = capacity;
        }

        String entry() {
            return "[" + members.size() + "/" + capacity + "] " + name;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final List<Room> rooms = new ArrayList<Room>();
    /** {code, caption} of the emoticons the server adds to the built-in ones. */
    final List<String[]> emoticons = new ArrayList<String[]>();
    final Set<Session> sessions = new LinkedHashSet<Session>();
    /** The state each part (Rooms, Services, Transfers) keeps for this server, by its class. */
    private final Map<Class<?>, Object> parts = new HashMap<Class<?>, Object>();
    private final SecureRandom random = new SecureRandom();
    final String serverUrl;
    /** The data file's "motd": the alert that follows the contact list, "" for none. */
    private String motd = "";
    private ServerSocket serverSocket;

    ChatServer(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    // ---------------------------------------------------------------- data file

    /** Reads the data file; any line it cannot use stops the stand-in. */
    void load(BufferedReader in) throws IOException {
        List<String[]> later = new ArrayList<String[]>();
        String line;
        int n = 0;
        while ((line = in.readLine()) != null) {
            n++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+", 4);
            String kind = w[0];
            if (kind.equals("user") && w.length >= 3 && w[1].matches("[a-z0-9_.]{1,24}")) {
                Account a = newAccount(w[1], w[2]);
                if (w.length == 4) {
                    a.phone = w[3];
                }
            } else if (kind.equals("room") && w.length == 4 && (w[1].equals("chat") || w[1].equals("play"))
                    && w[3].matches("[^;=,\\]]+")) {
                rooms.add(new Room(w[3], w[1].equals("play"), Integer.parseInt(w[2])));
            } else if (kind.equals("motd") && w.length >= 2) {
                motd = clean(line.substring(4).trim());
            } else if (kind.equals("emoticon") && w.length >= 3) {
                String code = "{" + w[1] + "}";
                emoticons.add(new String[] {code, line.split("\\s+", 3)[2] + " " + code});
            } else if (kind.equals("contact") || kind.equals("status") || kind.equals("block")
                    || kind.equals("request") || kind.equals("favourites")) {
                later.add(new String[] {String.valueOf(n), line});
            } else {
                throw new IOException("data file line " + n + " not understood: " + line);
            }
        }
        // lines that name accounts, once every account is known
        for (String[] l : later) {
            String[] w = l[1].split("\\s+");
            String kind = w[0];
            Account a = accounts.get(w.length > 1 ? w[1] : "");
            boolean ok = a != null;
            if (ok && kind.equals("contact") && w.length == 4 && accounts.containsKey(w[3])) {
                group(a, w[2]).add(w[3]);
            } else if (ok && kind.equals("status") && w.length >= 3) {
                a.status = clean(l[1].split("\\s+", 3)[2]);
            } else if (ok && kind.equals("block") && w.length == 3 && accounts.containsKey(w[2])) {
                a.blocked.add(w[2]);
            } else if (ok && kind.equals("request") && w.length >= 3 && accounts.containsKey(w[2])) {
                String[] m = l[1].split("\\s+", 4);
                a.requests.put(w[2], m.length == 4 ? clean(m[3]) : "");
            } else if (ok && kind.equals("favourites") && w.length == 7) {
                System.arraycopy(w, 2, a.favourites, 0, 5);
            } else {
                throw new IOException("data file line " + l[0] + " not understood: " + l[1]);
            }
        }
        int chat = 0;
        int play = 0;
        for (Room r : rooms) {
            if (r.play) {
                play++;
            } else {
                chat++;
            }
        }
        if (chat < 10 || play < 5) {
            throw new IOException("the data file needs at least 10 chat rooms and 5 play rooms");
        }
    }

    private Account newAccount(String name, String password) {
        Account a = new Account(name, password);
        a.groups.put(DEFAULT_GROUP, new ArrayList<String>());
        accounts.put(name, a);
        return a;
    }

    private static List<String> group(Account a, String name) {
        List<String> g = a.groups.get(name);
        if (g == null) {
            g = new ArrayList<String>();
            a.groups.put(name, g);
        }
        return g;
    }

    /** Text the client's lists can carry: no list delimiters, one byte a char. */
    static String clean(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= ' ' && c <= 0xff && "\u00da\u00db\u00d9\u00d1\u00ee".indexOf(c) < 0) {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Why a new account cannot be made, or null if it was made (the sign-up page and 10/1 "0"). */
    /** This server's state of one part, made on first use. */
    synchronized <T> T part(Class<T> type, Supplier<T> make) {
        Object p = parts.get(type);
        if (p == null) {
            p = make.get();
            parts.put(type, p);
        }
        return type.cast(p);
    }

    synchronized String createAccount(String name, String password) {
        name = name == null ? "" : name.trim().toLowerCase();
        password = password == null ? "" : password.trim();
        if (!name.matches("[a-z0-9_.]{1,24}")) {
            return "A user name is 1 to 24 letters, digits, '_' or '.'";
        }
        if (!password.matches("[!-~]{1,24}")) {
            return "A password is 1 to 24 characters without spaces";
        }
        if (accounts.containsKey(name)) {
            return "The user name " + name + " is taken";
        }
        newAccount(name, password);
        System.out.println("[standin] account created: " + name);
        return null;
    }

    // ---------------------------------------------------------------- sockets

    void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "standin-chat-accept");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Session session = new Session(s);
                synchronized (this) {
                    sessions.add(session);
                }
                Thread t = new Thread(session, "standin-chat-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        List<Session> all;
        synchronized (this) {
            all = new ArrayList<Session>(sessions);
        }
        for (Session s : all) {
            s.close();
        }
    }

    /** One client connection. */
    final class Session implements Runnable {
        private final Socket socket;
        private OutputStream out;
        Account account;
        String salt;
        boolean signUp;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                InputStream in = socket.getInputStream();
                synchronized (this) {
                    out = socket.getOutputStream();
                }
                FrameCodec.Frame f;
                while ((f = FrameCodec.read(in)) != null) {
                    try {
                        handle(this, f);
                    } catch (RuntimeException e) {
                        System.out.println("[standin] " + f.key() + " from " + who() + " failed: " + e);
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                close();
                disconnected(this);
            }
        }

        synchronized void send(String marker, String... fields) {
            if (out == null) {
                return;
            }
            try {
                out.write(FrameCodec.toBytes(FrameCodec.encode(marker, fields)));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }

        String who() {
            return account != null ? account.name : "port " + socket.getPort();
        }
    }

    // ---------------------------------------------------------------- frames from a client

    synchronized void handle(Session s, FrameCodec.Frame f) {
        String key = f.key();
        if (key.equals("10/1")) {
            hello(s, f);
            return;
        }
        if (key.equals("11/1")) {
            login(s, f);
            return;
        }
        if (s.account == null) {
            System.out.println("[standin] ignored " + key + " before login from " + s.who());
            return;
        }
        if (key.equals("51/1")) {
            contacts(s);
        } else if (key.equals("102/1")) {
            s.send(Frames.ROOM_LIST, roomList(s.account));
        } else if (key.equals("194/1")) {
            presence(s, f.field(1), f.field(2));
        } else if (key.equals("50/1")) {
            addRequest(s, f);
        } else if (key.equals("53/1")) {
            blockOrReject(s, f.field(1).trim().toLowerCase(), f.field(2));
        } else if (key.equals("33/1")) {
            blockList(s);
        } else if (key.equals("52/1")) {
            delete(s, f.field(1).trim().toLowerCase());
        } else if (key.equals("35/1")) {
            emoticonList(s);
        } else if (key.equals("31/1")) {
            // Logout (the client also sends 31/1 for "Update emoticons"; a server cannot tell).
            s.send(Frames.DISCONNECT);
            s.close();
        } else if (!Rooms.handle(this, s, f) && !Services.handle(this, s, f) && !Checkers.handle(this, s, f) && !Snake.handle(this, s, f)
                && !Transfers.handle(this, s, f)) {
            System.out.println("[standin] not handled: " + key + " from " + s.who());
        }
    }

    /** 10/1 {1: "1" log in or "0" sign up, 2: client version, 3: audio path}: send the challenge. */
    private void hello(Session s, FrameCodec.Frame f) {
        s.signUp = f.field(1).equals("0");
        s.salt = token(8);
        s.send(Frames.LOGIN_CHALLENGE, s.salt, token(16), String.valueOf(LOGIN_KEY));
    }

    /**
     * 11/1 {1: user, 2: encryptString(salt + password, key), 5: invisible 0/1, ...}. Field 2 is
     * checked the way the client computes it; a refusal is an alert, 31/1 and the end of the
     * connection.
     */
    private void login(Session s, FrameCodec.Frame f) {
        String name = f.field(1).trim().toLowerCase();
        String answer = f.field(2);
        if (s.salt == null) {
            refuse(s, "Login", "Login without a challenge");
            return;
        }
        Account a = accounts.get(name);
        if (s.signUp) {
            String plain = decrypt(answer, LOGIN_KEY);
            String error = plain.startsWith(s.salt) ? createAccount(name, plain.substring(s.salt.length()))
                    : "Bad sign up answer";
            if (error != null) {
                refuse(s, "Sign up", error);
                return;
            }
            a = accounts.get(name);
        } else if (a == null || !encrypt(s.salt + a.password, LOGIN_KEY).equals(answer)) {
            refuse(s, "Login", "Wrong username or password");
            return;
        }
        Session old = a.session;
        a.session = s;
        s.account = a;
        if (old != null) {
            old.account = null;
            old.send(Frames.ALERT, "0", "Login", "You signed in from another place");
            old.send(Frames.DISCONNECT);
            old.close();
        }
        a.presence = f.field(5).equals("1") ? OFFLINE : ONLINE;
        System.out.println("[standin] signed in: " + a.name);
        s.send(Frames.CONFIG, serverUrl, "", a.phone, serverUrl + "multi.php?id=", "", "", "", "0 new email(s)");
        s.send(Frames.LOGIN_RESULT, "1");
    }

    private void refuse(Session s, String title, String text) {
        System.out.println("[standin] refused " + s.who() + ": " + text);
        s.send(Frames.ALERT, "0", title, text);
        s.send(Frames.DISCONNECT);
        s.close();
    }

    /**
     * 51/1: the contact list, the own header, the message of the day over the "Downloading
     * contacts..." popup, then the contacts screen (the client moves there only when told; the
     * alert is up by then), then pending add requests. The contacts learn the presence.
     */
    private void contacts(Session s) {
        Account a = s.account;
        s.send(Frames.CONTACTS, contactBlob(a));
        s.send(Frames.PRESENCE, a.name, PRESENCE_LABELS[a.presence], "-1", a.status);
        if (motd.length() > 0) {
            s.send(Frames.ALERT, "0", "Welcome", motd);
        }
        s.send(Frames.SHOW_SCREEN, "5");
        for (Map.Entry<String, String> r : a.requests.entrySet()) {
            s.send(Frames.ADD_REQUEST, r.getKey(), r.getValue());
        }
        tellContacts(a);
        Services.signedIn(this, s);
    }

    /** Groups: name U+00DB second U+00DB contacts U+00DB U+00DA; contact: user U+00D1 presence U+00D1 status U+00D1 U+00D9. */
    private String contactBlob(Account a) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, List<String>> g : a.groups.entrySet()) {
            b.append(g.getKey()).append('\u00db').append('0').append('\u00db');
            for (String c : g.getValue()) {
                Account o = accounts.get(c);
                b.append(c).append('\u00d1').append(presenceSeen(a, o)).append('\u00d1')
                        .append(statusSeen(a, o)).append('\u00d1').append('\u00d9');
            }
            b.append('\u00db').append('\u00da');
        }
        return b.toString();
    }

    /** The presence viewer sees of o: offline when o is signed out or has blocked viewer. */
    private static int presenceSeen(Account viewer, Account o) {
        return o.online() && !o.blocked.contains(viewer.name) ? o.presence : OFFLINE;
    }

    private static String statusSeen(Account viewer, Account o) {
        return o.blocked.contains(viewer.name) ? "" : o.status;
    }

    /** Sends a's presence and status to every signed-in account that has a in its contacts. */
    private void tellContacts(Account a) {
        for (Account o : accounts.values()) {
            String g = o.groupOf(a.name);
            if (o != a && o.online() && g != null) {
                o.session.send(Frames.PRESENCE, a.name, String.valueOf(presenceSeen(o, a)), "3", statusSeen(o, a), g, "0");
            }
        }
    }

    /**
     * 102/1: favourites 0-4 (until the user saves some, the first five chat rooms), chat rooms
     * 5-14, play rooms 15-19, each "[n/m] name;".
     */
    String roomList(Account a) {
        StringBuilder b = new StringBuilder();
        if (a.favourites[0] == null) {
            appendRooms(b, false, 0, 5);
        } else {
            for (String f : a.favourites) {
                Room r = room(f);
                b.append(r != null ? r.entry() : "[0/0] " + f).append(';');
            }
        }
        appendRooms(b, false, 0, 10);
        appendRooms(b, true, 0, 5);
        return b.toString();
    }

    private void appendRooms(StringBuilder b, boolean play, int from, int count) {
        int i = 0;
        for (Room r : rooms) {
            if (r.play == play && i++ >= from && count > 0) {
                b.append(r.entry()).append(';');
                count--;
            }
        }
    }

    private Room room(String name) {
        for (Room r : rooms) {
            if (r.name.equalsIgnoreCase(name)) {
                return r;
            }
        }
        return null;
    }

    /** 194/1 {1: presence "1".."5" or "", 2: status text}. */
    private void presence(Session s, String code, String status) {
        Account a = s.account;
        if (!code.equals("")) {
            int p;
            try {
                p = Integer.parseInt(code.trim());
            } catch (NumberFormatException e) {
                p = 0;
            }
            if (p < 1 || p > 5) {
                s.send(Frames.ALERT, "0", "Error", "Unknown presence " + code);
                return;
            }
            a.presence = p;
            s.send(Frames.PRESENCE, a.name, PRESENCE_LABELS[p], "-1", "");
        } else {
            a.status = clean(status);
            s.send(Frames.PRESENCE, a.name, "", "-1", a.status);
            // over the client's "Please wait..." popup
            s.send(Frames.ALERT, "0", "Info", "Your status message is updated");
        }
        tellContacts(a);
    }

    /**
     * 50/1 {1: name, 2: message, 3: encryptString(own name, 39), 4: "1" new request or "0" accept
     * the request of name, 5: "1"}.
     */
    private void addRequest(Session s, FrameCodec.Frame f) {
        Account a = s.account;
        String name = f.field(1).trim().toLowerCase();
        if (!encrypt(a.name, REQUEST_KEY).equals(f.field(3))) {
            s.send(Frames.ALERT, "0", "Error", "The request does not match your login");
            return;
        }
        Account o = accounts.get(name);
        if (f.field(4).equals("0")) {
            if (o == null || a.requests.remove(name) == null) {
                s.send(Frames.ALERT, "0", "Info", "There is no add request from " + name);
                return;
            }
            link(a, o);
            link(o, a);
            s.send(Frames.ALERT, "0", "Info", name + " is now in your contacts");
            if (o.online()) {
                o.session.send(Frames.ALERT, "0", "Info", a.name + " accepted your add request");
            }
            return;
        }
        if (o == null) {
            s.send(Frames.ALERT, "0", "Info", "There is no user " + name);
        } else if (o == a) {
            s.send(Frames.ALERT, "0", "Info", "You cannot add yourself");
        } else if (a.groupOf(name) != null) {
            s.send(Frames.ALERT, "0", "Info", name + " is already in your contacts");
        } else if (!o.blocked.contains(a.name)) {
            o.requests.put(a.name, clean(f.field(2)));
            if (o.online()) {
                o.session.send(Frames.ADD_REQUEST, a.name, clean(f.field(2)));
            }
        }
    }

    /** Puts c into a's contacts (first group) and tells a's client, if signed in. */
    private void link(Account a, Account c) {
        String g = a.groupOf(c.name);
        if (g == null) {
            g = a.groups.isEmpty() ? DEFAULT_GROUP : a.groups.keySet().iterator().next();
            group(a, g).add(c.name);
        }
        if (a.online()) {
            a.session.send(Frames.PRESENCE, c.name, String.valueOf(presenceSeen(a, c)), "1", statusSeen(a, c), g, "0");
        }
    }

    /**
     * 53/1 {1: name, 2: flag}: flag "0" rejects name's add request, or blocks name when there is
     * none; {"1", "1"} rejects every pending request; flag "2" unblocks name.
     */
    private void blockOrReject(Session s, String name, String flag) {
        Account a = s.account;
        Account o = accounts.get(name);
        if (flag.equals("1") && name.equals("1")) {
            a.requests.clear();
            s.send(Frames.ALERT, "0", "Info", "All add requests rejected");
        } else if (flag.equals("0") && a.requests.containsKey(name)) {
            a.requests.remove(name);
            s.send(Frames.ALERT, "0", "Info", "Add request from " + name + " rejected");
        } else if (o == null || o == a) {
            s.send(Frames.ALERT, "0", "Info", "There is no user " + name);
        } else if (flag.equals("0")) {
            a.blocked.add(name);
            s.send(Frames.ALERT, "0", "Info", name + " is blocked");
            tellOne(o, a);
        } else if (flag.equals("2")) {
            if (a.blocked.remove(name)) {
                s.send(Frames.ALERT, "0", "Info", name + " is unblocked");
                tellOne(o, a);
            } else {
                s.send(Frames.ALERT, "0", "Info", name + " is not blocked");
            }
        }
    }

    /** Sends viewer the presence of a as viewer may see it, if viewer is signed in and has a. */
    private static void tellOne(Account viewer, Account a) {
        String g = viewer.groupOf(a.name);
        if (viewer.online() && g != null) {
            viewer.session.send(Frames.PRESENCE, a.name, String.valueOf(presenceSeen(viewer, a)), "3",
                    statusSeen(viewer, a), g, "0");
        }
    }

    /** 33/1: the block list as list 51 ("Unblock user"). */
    private void blockList(Session s) {
        Account a = s.account;
        if (a.blocked.isEmpty()) {
            s.send(Frames.ALERT, "0", "Block list", "Your block list is empty");
            return;
        }
        StringBuilder b = new StringBuilder();
        for (String n : a.blocked) {
            b.append(n).append(',');
        }
        s.send(Frames.USER_LIST, "", b.toString(), "51");
    }

    /** 52/1 {1: name}: the two leave each other's contacts (a gateway ID: see Services). */
    private void delete(Session s, String name) {
        Account a = s.account;
        String g = a.groupOf(name);
        if (g == null) {
            if (!Services.of(this).dropContact(s, name)) {
                s.send(Frames.ALERT, "0", "Info", name + " is not in your contacts");
            }
            return;
        }
        a.groups.get(g).remove(name);
        s.send(Frames.PRESENCE, name, "", "2");
        Account o = accounts.get(name);
        String og = o.groupOf(a.name);
        if (og != null) {
            o.groups.get(og).remove(a.name);
            if (o.online()) {
                o.session.send(Frames.PRESENCE, a.name, "", "2");
            }
        }
    }

    /** 35/1: reset to the built-in emoticons, then add the server's ones (codes "{name}"). */
    private void emoticonList(Session s) {
        StringBuilder codes = new StringBuilder();
        StringBuilder captions = new StringBuilder();
        for (String[] e : emoticons) {
            codes.append(e[0]).append('\u00ee');
            captions.append(e[1]).append('\u00ee');
        }
        s.send(Frames.EMOTICONS, "-65536", "", codes.toString(), captions.toString(), codes.toString());
    }

    /** The end of a connection: a signed-in account goes offline for its contacts. */
    private synchronized void disconnected(Session s) {
        sessions.remove(s);
        Account a = s.account;
        if (a != null && a.session == s) {
            a.session = null;
            System.out.println("[standin] signed out: " + a.name);
            tellContacts(a);
            Rooms.left(this, a);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** ChatHandler.encryptString for keys other than 6 and 7: char i is raised by key + min(i, 24), past 24 by key + 6. */
    static String encrypt(String input, int key) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            b.append((char) (input.charAt(i) + key + (i < 25 ? i : 6)));
        }
        return b.toString();
    }

    static String decrypt(String input, int key) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            b.append((char) (input.charAt(i) - key - (i < 25 ? i : 6)));
        }
        return b.toString();
    }

    private String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(chars.charAt(random.nextInt(chars.length())));
        }
        return b.toString();
    }
}
