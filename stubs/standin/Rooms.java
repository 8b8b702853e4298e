// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

import app.Frames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Rooms, room chat, room user actions, private and group chats. Room members live in
 * ChatServer.Room.members; muted users, group chats and each session's room-list pages live here,
 * one set per server. Every call runs under the server's lock.
 */
final class Rooms {

    /** Text colour of the lines the server writes itself (2 = red in the client's palette). */
    private static final String NOTICE = "-1:2";
    private static final String SYSTEM = "system";

    private static final class State {
        /** room name -> muted users */
        final Map<String, Set<String>> muted = new HashMap<String, Set<String>>();
        /** group name -> members */
        final Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();
        int groupCount;
        /** session -> {first chat room shown, first play room shown} */
        final Map<ChatServer.Session, int[]> pages = new WeakHashMap<ChatServer.Session, int[]>();
    }

    private static State state(ChatServer server) {
        return server.part(State.class, State::new);
    }

    /** Answers the request it knows and returns true; false leaves it to the others. */
    static boolean handle(ChatServer server, ChatServer.Session s, FrameCodec.Frame f) {
        State st = state(server);
        String key = f.key();
        String me = s.account.name;
        if (key.equals("114/1") || key.equals("115/1")) {
            int[] page = st.pages.get(s);
            if (page == null) {
                page = new int[2];
                st.pages.put(s, page);
            }
            page[key.equals("114/1") ? 0 : 1] += key.equals("114/1") ? 10 : 5;
            s.send(Frames.ROOM_LIST, roomList(server, s, page));
        } else if (key.equals("103/1")) {
            join(server, st, s, room(server, f.field(1)), f.field(1));
        } else if (key.equals("100/1")) {
            create(server, st, s, f.field(1).trim());
        } else if (key.equals("101/1")) {
            search(server, s, f.field(1).trim());
        } else if (key.equals("36/1")) {
            s.send(Frames.ALERT, "0", "Help", "Choose a room in the list or join one by name. In a room, Kick and"
                    + " Mute user act on the user you pick from the room's list; a muted user's lines reach nobody."
                    + " Leave room closes the room.");
        } else if (key.equals("190/1")) {
            return privateMessage(server, s, f.field(1), f.field(2).trim().toLowerCase());
        } else if (key.equals("240/1")) {
            createGroup(server, st, s, f.field(1).trim().toLowerCase(), f.field(2).trim().toLowerCase());
        } else {
            // the rest name a room or a group chat; other tabs (the multi set, gateways) are not ours
            String name = f.field(1);
            ChatServer.Room r = room(server, name);
            Set<String> g = st.groups.get(name);
            if (r != null && key.equals("107/1")) {
                roomMessage(server, st, s, r, f.field(2));
            } else if (r != null && key.equals("104/1")) {
                r.members.remove(me);
                s.send(Frames.CHAT_CLOSED, r.name);
                notice(server, r, me + " has left");
            } else if ((r != null || g != null) && key.equals("106/1")) {
                userList(s, r != null ? r.members : g, r != null ? r.name : name, f.field(2));
            } else if (r != null && (key.equals("105/1") || key.equals("108/1"))) {
                act(server, st, s, r, f.field(2).trim().toLowerCase(), key.equals("105/1"));
            } else if (g != null && key.equals("241/1")) {
                invite(server, st, s, name, g, f.field(2).trim().toLowerCase());
            } else if (g != null && key.equals("243/1")) {
                if (!g.contains(me)) {
                    s.send(Frames.ALERT, "0", "Info", "You are not in the group chat " + name);
                    return true;
                }
                for (String m : g) {
                    send(server, m, Frames.GROUP_MESSAGE, me, name, ChatServer.clean(f.field(2)), "-1:0");
                }
            } else if (g != null && key.equals("242/1")) {
                s.send(Frames.CHAT_CLOSED, name);
                if (g.remove(me)) {
                    groupNotice(server, name, g, me + " has left the group chat");
                }
                if (g.isEmpty()) {
                    st.groups.remove(name);
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * The room list of 102/1 with the chat rooms from page[0] (10 of them) and the play rooms from
     * page[1] (5), counted round the list of each kind; a page past the end starts again at 0.
     */
    private static String roomList(ChatServer server, ChatServer.Session s, int[] page) {
        List<ChatServer.Room> chat = new ArrayList<ChatServer.Room>();
        List<ChatServer.Room> play = new ArrayList<ChatServer.Room>();
        for (ChatServer.Room r : server.rooms) {
            (r.play ? play : chat).add(r);
        }
        if (page[0] >= chat.size()) {
            page[0] = 0;
        }
        if (page[1] >= play.size()) {
            page[1] = 0;
        }
        String[] first = server.roomList(s.account).split(";");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            b.append(first[i]).append(';');
        }
        for (int i = 0; i < 10; i++) {
            b.append(chat.get((page[0] + i) % chat.size()).entry()).append(';');
        }
        for (int i = 0; i < 5; i++) {
            b.append(play.get((page[1] + i) % play.size()).entry()).append(';');
        }
        return b.toString();
    }

    private static ChatServer.Room room(ChatServer server, String name) {
        for (ChatServer.Room r : server.rooms) {
            if (r.name.equalsIgnoreCase(name.trim())) {
                return r;
            }
        }
        return null;
    }

    /** 103/1: the room tab opens (103/1 {room, "1"}) and the members hear of it. */
    private static void join(ChatServer server, State st, ChatServer.Session s, ChatServer.Room r, String name) {
        String me = s.account.name;
        if (r == null) {
            s.send(Frames.ALERT, "0", "Join Room", "There is no room " + ChatServer.clean(name.trim()));
        } else if (!r.members.contains(me) && r.members.size() >= r.capacity) {
            s.send(Frames.ALERT, "0", "Join Room", "The room " + r.name + " is full");
        } else {
            boolean fresh = r.members.add(me);
            s.send(Frames.OPEN_CHAT, r.name, type(r).substring(1));
            s.send(Frames.ROOM_MESSAGE, SYSTEM, r.name, "Welcome to " + r.name + ", " + me, NOTICE + type(r));
            if (fresh) {
                notice(server, r, me + " has joined");
            }
        }
    }

    /** 100/1: a new chat room, joined by its maker. */
    private static void create(ChatServer server, State st, ChatServer.Session s, String name) {
        if (!name.matches("[^;=,:\\]\\[]{1,24}") || !name.equals(ChatServer.clean(name))) {
            s.send(Frames.ALERT, "0", "Create Room", "A room name is 1 to 24 characters without ; = , : [ ]");
        } else if (room(server, name) != null) {
            s.send(Frames.ALERT, "0", "Create Room", "The room " + room(server, name).name + " already exists");
        } else {
            ChatServer.Room r = new ChatServer.Room(name, false, 40);
            server.rooms.add(r);
            join(server, st, s, r, name);
        }
    }

    /** 101/1: the rooms whose name holds the text, as list 48 ("Join Room"). */
    private static void search(ChatServer server, ChatServer.Session s, String text) {
        StringBuilder b = new StringBuilder();
        for (ChatServer.Room r : server.rooms) {
            if (r.name.toLowerCase().contains(text.toLowerCase())) {
                b.append(r.entry()).append(',');
            }
        }
        if (b.length() == 0) {
            s.send(Frames.ALERT, "0", "Search Room", "No room name contains " + ChatServer.clean(text));
        } else {
            s.send(Frames.USER_LIST, "", b.toString(), "48");
        }
    }

    /** 107/1: the line goes to every member, the sender too (its client drops its own copy). */
    private static void roomMessage(ChatServer server, State st, ChatServer.Session s, ChatServer.Room r, String text) {
        String me = s.account.name;
        if (!r.members.contains(me)) {
            s.send(Frames.ALERT, "0", "Info", "You are not in the room " + r.name);
        } else if (muted(st, r).contains(me)) {
            s.send(Frames.ALERT, "0", "Info", "You are muted in " + r.name + ": nobody sees your lines");
        } else {
            // the client shows no own line starting with '/': that copy comes back in another colour
            String colour = text.startsWith("/") ? "4" : "0";
            for (String m : r.members) {
                send(server, m, Frames.ROOM_MESSAGE, me, r.name, ChatServer.clean(text), "-1:" + colour + type(r));
            }
        }
    }

    /** The tab type a room opens as: ":1" a chat room ("r"), ":3" a play room (the multi-set tab "gr"). */
    private static String type(ChatServer.Room r) {
        return r.play ? ":3" : ":1";
    }

    private static Set<String> muted(State st, ChatServer.Room r) {
        Set<String> m = st.muted.get(r.name);
        if (m == null) {
            m = new LinkedHashSet<String>();
            st.muted.put(r.name, m);
        }
        return m;
    }

    /** 106/1 {room or group, code}: the other members as a list with that code (40-43, 56). */
    private static void userList(ChatServer.Session s, Set<String> members, String name, String code) {
        StringBuilder b = new StringBuilder();
        for (String m : members) {
            if (!m.equals(s.account.name)) {
                b.append(m).append(',');
            }
        }
        if (b.length() == 0) {
            s.send(Frames.ALERT, "0", "Info", "Nobody else is in " + name);
        } else {
            s.send(Frames.USER_LIST, name, b.toString(), code);
        }
    }

    /** 105/1 kick (the user leaves the room) and 108/1 mute (a second mute lets the user talk again). */
    private static void act(ChatServer server, State st, ChatServer.Session s, ChatServer.Room r, String user, boolean kick) {
        String me = s.account.name;
        if (!r.members.contains(me)) {
            s.send(Frames.ALERT, "0", "Info", "You are not in the room " + r.name);
        } else if (!r.members.contains(user) || user.equals(me)) {
            s.send(Frames.ALERT, "0", "Info", ChatServer.clean(user) + " is not in the room " + r.name);
        } else if (kick) {
            notice(server, r, user + " has been kicked by " + me);
            r.members.remove(user);
            muted(st, r).remove(user);
            send(server, user, Frames.ALERT, "0", "Kicked", me + " kicked you out of the room " + r.name);
        } else if (muted(st, r).add(user)) {
            notice(server, r, user + " has been muted by " + me);
        } else {
            muted(st, r).remove(user);
            notice(server, r, user + " can talk again (" + me + ")");
        }
    }

    private static void notice(ChatServer server, ChatServer.Room r, String text) {
        for (String m : r.members) {
            send(server, m, Frames.ROOM_MESSAGE, SYSTEM, r.name, text, NOTICE + type(r));
        }
    }

    /**
     * 190/1 {text, target}: relayed as 190/1 {sender, text, "-1:0", ""}; an offline target (or one
     * who blocked the sender) gets an alert back instead. The multi-set commands to the set's first
     * ID ("join#", "leave#", "kick#", "mmsg#" and the empty logout line) are left to the others.
     */
    private static boolean privateMessage(ChatServer server, ChatServer.Session s, String text, String target) {
        if (text.equals("") || text.matches("(join|leave|kick|mmsg)#.*")) {
            return false;
        }
        ChatServer.Account o = server.accounts.get(target);
        if (o == null || !o.online() || o.blocked.contains(s.account.name)) {
            s.send(Frames.ALERT, "0", "Info", ChatServer.clean(target) + " is offline");
        } else {
            o.session.send(Frames.PRIVATE_MESSAGE, s.account.name, ChatServer.clean(text), "-1:0", "");
        }
        return true;
    }

    /** 240/1 {user, partner}: a group of the maker, the partner and the user; each opens its tab. */
    private static void createGroup(ChatServer server, State st, ChatServer.Session s, String user, String partner) {
        ChatServer.Account o = server.accounts.get(user);
        if (o == null || !o.online()) {
            s.send(Frames.ALERT, "0", "Create group", ChatServer.clean(user) + " is offline");
            return;
        }
        String name = "Group " + (++st.groupCount);
        Set<String> g = new LinkedHashSet<String>();
        g.add(s.account.name);
        ChatServer.Account p = server.accounts.get(partner);
        if (p != null && p.online()) {
            g.add(partner);
        }
        g.add(user);
        st.groups.put(name, g);
        for (String m : g) {
            send(server, m, Frames.GROUP_JOINED, name, m);
        }
    }

    /** 241/1 {group, user}: the user's tab opens and the members hear of it. */
    private static void invite(ChatServer server, State st, ChatServer.Session s, String name, Set<String> g, String user) {
        ChatServer.Account o = server.accounts.get(user);
        if (!g.contains(s.account.name)) {
            s.send(Frames.ALERT, "0", "Info", "You are not in the group chat " + name);
        } else if (o == null || !o.online()) {
            s.send(Frames.ALERT, "0", "Invite friend", ChatServer.clean(user) + " is offline");
        } else if (g.contains(user)) {
            s.send(Frames.ALERT, "0", "Invite friend", user + " is already in " + name);
        } else {
            g.add(user);
            send(server, user, Frames.GROUP_JOINED, name, user);
            groupNotice(server, name, g, s.account.name + " invited " + user);
        }
    }

    private static void groupNotice(ChatServer server, String name, Set<String> g, String text) {
        for (String m : g) {
            send(server, m, Frames.GROUP_MESSAGE, SYSTEM, name, text, NOTICE);
        }
    }

    private static void send(ChatServer server, String user, String marker, String... fields) {
        ChatServer.Account a = server.accounts.get(user);
        if (a != null && a.online()) {
            a.session.send(marker, fields);
        }
    }

    /** The end of a signed-in session: the account leaves its rooms and group chats. */
    static void left(ChatServer server, ChatServer.Account a) {
        State st = state(server);
        for (ChatServer.Room r : server.rooms) {
            if (r.members.remove(a.name)) {
                notice(server, r, a.name + " has left");
            }
        }
        for (Map.Entry<String, Set<String>> g : new ArrayList<Map.Entry<String, Set<String>>>(st.groups.entrySet())) {
            if (g.getValue().remove(a.name)) {
                groupNotice(server, g.getKey(), g.getValue(), a.name + " has left the group chat");
            }
            if (g.getValue().isEmpty()) {
                st.groups.remove(g.getKey());
            }
        }
    }
}
