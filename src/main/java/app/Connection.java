package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The chat socket. The thread connects to the IP and port of the Connection setting screen
 * (contentStrings 7 and 8), sends the opening frame and then hands every frame the server sends
 * to ChatHandler.handleServerLine. One char of a frame is one byte on the wire.
 */
public final class Connection extends Thread {

    public StreamConnection streamConnection;

    public InputStream inputStream;

    public OutputStream outputStream;

    // 1 = log in, 0 = sign up; sent as field 1 of the opening frame
    public int loginMode;

    // 1 = the end of the connection was asked for (logout or close), so it ends without an alert
    public int closeRequested = 0;

    public final void run() {
        try {
            streamConnection = (StreamConnection) Connector.open("socket://" + AppState.contentStrings[7] + ":"
                    + AppState.contentStrings[8]);
            inputStream = streamConnection.openInputStream();
            outputStream = streamConnection.openOutputStream();
            send(MessageEncoder.encodeHeader("" + loginMode));
            byte[] header = new byte[6];
            // The "server closes" frame closes and nulls the streams inside handleServerLine,
            // which ends this loop.
            while (inputStream != null) {
                readFully(header, 0, 6);
                // chars 4 and 5 hold the total frame length, header included
                int length = ((header[4] & 0xff) << 8) + (header[5] & 0xff);
                byte[] frame = new byte[length];
                System.arraycopy(header, 0, frame, 0, 6);
                readFully(frame, 6, length - 6);
                char[] chars = new char[length];
                for (int i = 0; i < length; i++) {
                    chars[i] = (char) (frame[i] & 0xff);
                }
                ChatHandler.lastText = new String(chars);
                ChatHandler.handleServerLine(ChatHandler.lastText);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (closeRequested != 1) {
                close();
                String reason = e.getMessage();
                if (reason == null) {
                    reason = e.toString();
                }
                AppState.setState(2);
                ChatHandler.showAlert("Error", reason, "Back", "", 0);
                return;
            }
        }
        close();
    }

    private void readFully(byte[] buf, int offset, int length) throws IOException {
        while (length > 0) {
            int count = inputStream.read(buf, offset, length);
            if (count < 0) {
                throw new IOException("Connection closed by server");
            }
            offset += count;
            length -= count;
        }
    }

    public synchronized void send(String frame) {
        try {
            byte[] data = new byte[frame.length()];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) frame.charAt(i);
            }
            // the reader thread may null outputStream (server closes) between write and flush
            OutputStream out = outputStream;
            out.write(data);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            if (AppState.debugMode) {
                ChatHandler.showAlert("Error", e.getMessage(), "Back", "", 0);
            }
        }
    }

    public void close() {
        closeRequested = 1;
        InputStream in = inputStream;
        OutputStream out = outputStream;
        StreamConnection conn = streamConnection;
        inputStream = null;
        outputStream = null;
        streamConnection = null;
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
