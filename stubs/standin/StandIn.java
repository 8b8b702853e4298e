// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The stand-in chat server and web server in one program, sharing one table of accounts (so an
 * account made on the sign-up page can sign in). Both listen on 127.0.0.1 only.
 *
 * <pre>java -cp CLASSES standin.StandIn CHAT_PORT HTTP_PORT [DATA_FILE]</pre>
 * e.g. {@code standin.StandIn 20999 8080}. The data file defaults to stubs/standin/users.txt
 * under the working directory, else the users.txt beside this class on the class path. The app
 * then runs with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=HTTP_PORT, and its Connection
 * setting names 127.0.0.1 and CHAT_PORT.
 */
public final class StandIn {

    /** The web address the configuration frame gives the app; the proxy setting brings it here. */
    public static final String SERVER_URL = "http://chat-service.example/max/w/";

    private static final String DATA_FILE = "stubs/standin/users.txt";

    private final ChatServer chat;
    private final WebServer web;

    private StandIn(ChatServer chat, WebServer web) {
        this.chat = chat;
        this.web = web;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: standin.StandIn CHAT_PORT HTTP_PORT [DATA_FILE]");
            System.exit(2);
        }
        StandIn s = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("[standin] chat on 127.0.0.1:" + s.chatPort() + ", web on 127.0.0.1:" + s.httpPort());
        Thread.currentThread().join();
    }

    /** Starts both servers with the default data file; port 0 takes a free port. */
    public static StandIn start(int chatPort, int httpPort) throws IOException {
        return start(chatPort, httpPort, null);
    }

    public static StandIn start(int chatPort, int httpPort, String dataFile) throws IOException {
        ChatServer chat = new ChatServer(SERVER_URL);
        InputStream in;
        if (dataFile != null) {
            in = new FileInputStream(dataFile);
        } else if (new File(DATA_FILE).isFile()) {
            in = new FileInputStream(DATA_FILE);
        } else {
            in = StandIn.class.getResourceAsStream("users.txt");
            if (in == null) {
                throw new IOException("data file not found: " + DATA_FILE);
            }
        }
        try {
            chat.load(new BufferedReader(new InputStreamReader(in, "UTF-8")));
        } finally {
            in.close();
        }
        chat.start(chatPort);
        WebServer web = new WebServer(chat);
        try {
            web.start(httpPort);
        } catch (IOException e) {
            chat.stop();
            throw e;
        }
        return new StandIn(chat, web);
    }

    public int chatPort() {
        return chat.port();
    }

    public int httpPort() {
        return web.port();
    }

    /** How many HTTP requests asked for a path ending with pathSuffix (e.g. "/smileys/f.png"). */
    public int requestCount(String pathSuffix) {
        return web.count(pathSuffix);
    }

    public void stop() {
        web.stop();
        chat.stop();
    }
}
