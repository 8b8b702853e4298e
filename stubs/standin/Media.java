// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

/**
 * Picture and voice uploads served back to the receiver. POST .../upload.php?kind=
 * 0|1&to=..&a=..&b=<ticket>&from=.. takes the bytes of a transfer the chat server granted
 * (Transfers); GET .../files/<ticket>.<ext> serves them.
 */
final class Media {

    /** Answers the request it knows and returns true; false leaves it to the others. */
    static boolean handle(WebServer web, HttpExchange ex, String path) throws IOException {
        if (path.endsWith("/upload.php") && ex.getRequestMethod().equalsIgnoreCase("POST")) {
            Map<String, String> q = WebServer.params(ex.getRequestURI().getRawQuery());
            byte[] data = WebServer.readAll(ex.getRequestBody());
            String from = q.get("from") == null ? "" : q.get("from").trim().toLowerCase();
            // the files are offered at the address the app used for the upload
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : ex.getRequestURI().getAuthority())
                    + path.substring(0, path.length() - "upload.php".length());
            if (data.length > 0 && q.get("b") != null
                    && Transfers.uploaded(web.chat, q.get("b"), from, data, type(data)[0], base)) {
                WebServer.reply(ex, 200, "text/plain", "OK".getBytes("ISO-8859-1"));
            } else {
                WebServer.reply(ex, 403, "text/plain", "No such transfer".getBytes("ISO-8859-1"));
            }
            return true;
        }
        int slash = path.lastIndexOf('/');
        if (path.substring(0, slash + 1).endsWith("/files/")) {
            Transfers.File file = Transfers.file(web.chat, path.substring(slash + 1));
            if (file == null) {
                return false;
            }
            WebServer.reply(ex, 200, type(file.data)[1], file.data);
            return true;
        }
        return false;
    }

    /** {extension, content type} of the bytes, by their first bytes. */
    private static String[] type(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return new String[] {"png", "image/png"};
        }
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            return new String[] {"jpg", "image/jpeg"};
        }
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return new String[] {"gif", "image/gif"};
        }
        if (d.length > 1 && d[0] == 'B' && d[1] == 'M') {
            return new String[] {"bmp", "image/bmp"};
        }
        if (d.length > 11 && d[0] == 'R' && d[8] == 'W' && d[9] == 'A' && d[10] == 'V') {
            return new String[] {"wav", "audio/x-wav"};
        }
        if (d.length > 5 && d[0] == '#' && d[1] == '!' && d[2] == 'A' && d[3] == 'M' && d[4] == 'R') {
            return new String[] {"amr", "audio/amr"};
        }
        return new String[] {"bin", "application/octet-stream"};
    }
}
