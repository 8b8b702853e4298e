package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import app.Frames;

/**
 * A second user for the tests: a raw socket client that signs in to the stand-in with the
 * client's own frames and answers, so that one MIDlet per JVM can talk to somebody.
 */
public final class Peer {

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    private Peer(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(30000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    /** Signs in as the client does (hello, challenge answered with key k) and reads the contacts. */
    public static Peer login(String user, String password, int port) throws IOException {
        Peer p = new Peer(port);
        p.send(10, 1, "1", "max99 2.06", "");
        String[] challenge = p.await(Frames.LOGIN_CHALLENGE);
        String salted = challenge[1] + password;
        int key = Integer.parseInt(challenge[3]);
        StringBuffer answer = new StringBuffer();
        for (int i = 0; i < salted.length(); i++)
            answer.append((char) (salted.charAt(i) + key + (i < 25 ? i : 6)));
        p.send(11, 1, user, answer.toString(), "", "", "0", "max99 2.06", "peer", "", "0", "3", "0");
        p.await(Frames.LOGIN_RESULT);
        p.send(51, 1, "dddd");
        p.await(Frames.CONTACTS);
        return p;
    }

    public void send(int code, int version, String... fields) throws IOException {
        out.write(FrameCodec.toBytes(FrameCodec.encode(code, version, fields)));
        out.flush();
    }

    /** Reads frames until one that starts with marker; returns its fields 1..9 (0 is unused). */
    public String[] await(String marker) throws IOException {
        while (true) {
            FrameCodec.Frame f = FrameCodec.read(in);
            if (f == null)
                throw new IOException("closed before " + (int) marker.charAt(1) + "/" + (int) marker.charAt(3));
            if (f.key().equals((int) marker.charAt(1) + "/" + (int) marker.charAt(3))) {
                String[] fields = new String[10];
                for (int i = 0; i < 10; i++)
                    fields[i] = f.field(i);
                return fields;
            }
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed anyway
        }
    }
}
