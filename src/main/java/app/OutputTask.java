/*
 * Runs on its own thread. It reads the whole stream into memory so the exact Content-Length is
 * known, then opens one read-write connection whose query string carries the kind, the receiver,
 * the two frame values and the sender's trimmed lower-case name, each passed through
 * TextUtil.encode. It POSTs the bytes, and any status other than 200 counts as failure.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.TextUtil;

/**
 * Uploads the picture (kind 0) or the voice message (kind 1) once the server has granted the
 * transfer: an HTTP POST of the bytes to baseUrl + "upload.php", naming the receiver, the two
 * values of the server's transfer frame and the sender. The server then offers it to the
 * receiver.
 */
public final class OutputTask extends Thread
{
    private InputStream data;
    private String target;
    private String first;
    private String second;
    private int kind;

    public OutputTask(InputStream data, String target, String first, String second, int kind)
    {
        this.data = data;
        this.target = target;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    public void run()
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            while ((count = data.read(chunk)) != -1)
            {
                buffer.write(chunk, 0, count);
            }
            // The source stream is consumed and closed here whether or not the upload later
            // succeeds.
            data.close();
            byte[] body = buffer.toByteArray();
            HttpConnection conn = (HttpConnection) Connector.open(AppState.baseUrl + "upload.php?kind=" + kind
                    + "&to=" + TextUtil.encode(target) + "&a=" + TextUtil.encode(first) + "&b=" + TextUtil.encode(second)
                    + "&from=" + TextUtil.encode(AppState.contentStrings[5].trim().toLowerCase()), Connector.READ_WRITE);
            conn.setRequestMethod(HttpConnection.POST);
            // Picture bytes go as generic binary and voice as WAV, chosen only by kind.
            conn.setRequestProperty("Content-Type", kind == 0 ? "application/octet-stream" : "audio/x-wav");
            conn.setRequestProperty("Content-Length", "" + body.length);
            OutputStream out = conn.openOutputStream();
            out.write(body);
            out.close();
            // Read after the body stream is closed, so the request is complete before the status
            // is asked for.
            int code = conn.getResponseCode();
            conn.close();
            if (code != HttpConnection.HTTP_OK)
            {
                // A non-200 status is thrown so that it reaches the same error alert as an I/O
                // failure. For example, a 404 shows "java.io.IOException: HTTP 404".
                throw new IOException("HTTP " + code);
            }
            ChatHandler.showAlert("Info", kind == 0 ? "Picture sent" : "Voice message sent", "", "Continue", 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ChatHandler.showAlert("Error", (kind == 0 ? "Picture" : "Voice message") + " not sent, reason: " + e.toString(), "", "Back", 0);
        }
    }
}
