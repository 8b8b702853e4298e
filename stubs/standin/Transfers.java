// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

import app.Frames;

import java.util.HashMap;
import java.util.Map;

/**
 * The chat side of picture and voice transfers. 193/1 {target, "1" picture or "3"
 * voice, ""} asks to send; the server grants it with 193/1 {target, ticket, kind name, "1" or
 * "3"}, the client then uploads the bytes to upload.php with the ticket (Media), and the
 * receiver gets 193/1 {sender, text, URL, "5" picture or "6" voice}. Every call runs under the
 * server's lock.
 */
final class Transfers {

    static final class File {
        final String from;
        final String to;
        final boolean voice;
        byte[] data;
        String name;

        File(String from, String to, boolean voice) {
            this.from = from;
            this.to = to;
            this.voice = voice;
        }
    }

    private static final class State {
        int count;
        /** ticket -> transfer; data is set once uploaded */
        final Map<String, File> files = new HashMap<String, File>();
    }

    private static State state(ChatServer server) {
        return server.part(State.class, State::new);
    }

    /** Answers 193/1 and returns true; false leaves other frames to the others. */
    static boolean handle(ChatServer server, ChatServer.Session s, FrameCodec.Frame f) {
        if (!f.key().equals("193/1")) {
            return false;
        }
        String target = f.field(1).trim().toLowerCase();
        String kind = f.field(2);
        ChatServer.Account o = server.accounts.get(target);
        if (!kind.equals("1") && !kind.equals("3")) {
            s.send(Frames.ALERT, "0", "Info", "Unknown transfer");
        } else if (o == null || !o.online() || o.blocked.contains(s.account.name)) {
            s.send(Frames.ALERT, "0", "Info", ChatServer.clean(target) + " is offline");
        } else {
            State st = state(server);
            String ticket = "" + (++st.count);
            st.files.put(ticket, new File(s.account.name, target, kind.equals("3")));
            s.send(Frames.FILE, target, ticket, kind.equals("3") ? "voice" : "picture", kind);
        }
        return true;
    }

    /**
     * The upload of ticket by from: keeps the bytes as files/ticket.ext under base and offers them
     * to the receiver. False when no such transfer was granted to from.
     */
    static boolean uploaded(ChatServer server, String ticket, String from, byte[] data, String ext, String base) {
        synchronized (server) {
            File file = state(server).files.get(ticket);
            if (file == null || file.data != null || !file.from.equals(from)) {
                return false;
            }
            file.data = data;
            file.name = ticket + "." + ext;
            ChatServer.Account o = server.accounts.get(file.to);
            if (o != null && o.online()) {
                o.session.send(Frames.FILE, file.from, file.from + " sent you a " + (file.voice ? "voice message" : "picture"),
                        base + "files/" + file.name, file.voice ? "6" : "5");
            }
            return true;
        }
    }

    /** The uploaded file of that name, or null. */
    static File file(ChatServer server, String name) {
        synchronized (server) {
            for (File file : state(server).files.values()) {
                if (name.equals(file.name)) {
                    return file;
                }
            }
            return null;
        }
    }
}
