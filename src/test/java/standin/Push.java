package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test side of the stand-in's server pushes (Services): frames the server starts on its own, sent
 * to a signed-in user. As a program it runs the stand-in and reads pushes from the console, to
 * try the server-driven screens in the window:
 * <pre>java -cp CLASSES standin.Push CHAT_PORT HTTP_PORT
 * user1 13/1 15|Title|Text|http://chat-service.example/max/w/smileys/roses.png
 * user1 chunk40 32/1 29 ;; 13/1 0|News|In slices</pre>
 * (USER CODE/VERSION FIELD|FIELD..., or USER chunkSIZE FRAME ;; FRAME ... in slices of SIZE).
 */
public final class Push {

    private Push() {
    }

    static ChatServer chat(StandIn s) throws Exception {
        java.lang.reflect.Field f = StandIn.class.getDeclaredField("chat");
        f.setAccessible(true);
        return (ChatServer) f.get(s);
    }

    /** Sends user one frame; false when user is not signed in. */
    public static boolean frame(StandIn s, String user, String marker, String... fields) throws Exception {
        return Services.of(chat(s)).push(chat(s), user, marker, fields);
    }

    /** A frame as the server writes it, for {@link #chunked}. */
    public static String encode(String marker, String... fields) {
        return FrameCodec.encode(marker, fields);
    }

    /** Sends user the frames as one stream in slices of size bytes (121/3, then 122/3). */
    public static boolean chunked(StandIn s, String user, int size, String... frames) throws Exception {
        return Services.of(chat(s)).pushChunked(chat(s), user, size, frames);
    }

    /** Makes an account as the sign-up page does; null or why not. */
    public static String account(StandIn s, String name, String password) throws Exception {
        return chat(s).createAccount(name, password);
    }

    /** The code in the captcha image shown to a gateway ID, or null. */
    public static String captcha(String id) {
        for (Map.Entry<String, String> c : Pages.captchas.entrySet())
            if (c.getKey().endsWith("captcha=" + id))
                return c.getValue();
        return null;
    }

    private static String parse(String frame) {
        String[] w = frame.trim().split(" ", 2);
        String[] cv = w[0].split("/");
        String[] fields = w.length > 1 ? w[1].split("\\|", -1) : new String[0];
        return FrameCodec.encode(Integer.parseInt(cv[0]), Integer.parseInt(cv[1]), fields);
    }

    public static void main(String[] args) throws Exception {
        StandIn s = StandIn.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("[push] chat on " + s.chatPort() + ", web on " + s.httpPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "ISO-8859-1"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split(" ", 3);
            if (w.length < 2)
                continue;
            boolean sent;
            if (w[1].startsWith("chunk") && w.length == 3) {
                List<String> frames = new ArrayList<String>();
                for (String f : w[2].split(" ;; "))
                    frames.add(parse(f));
                sent = chunked(s, w[0], Integer.parseInt(w[1].substring(5)), frames.toArray(new String[0]));
            } else {
                sent = frame(s, w[0], parse(w[1]).substring(0, 4), w.length == 3 ? w[2].split("\\|", -1) : new String[0]);
            }
            System.out.println(sent ? "[push] sent" : "[push] " + w[0] + " is not signed in");
        }
    }
}
