// Stand-in for the real chat/web server, which cannot be had here: used for trying the app and
// in its tests only.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import app.Frames;

/**
 * The portal pages, from the chat stand-in's accounts: forgot details, profiles, my account, mail,
 * home and the pages its links lead to, the per-user portal page, SMS, the gateway captcha helper,
 * and push.php, which has the chat server open a page in a signed-in client (30/1 or 34/1).
 * <p>
 * The client's session value is s = md5(password + user name), hex; the user names that follow it
 * in a query or path come without a separator (the client's URLs carry none), so they are read
 * off by the accounts they name: "profiles.php?s=SIDuser2user1" is user1 asking about user2.
 */
final class Pages {

    /** Captcha code by captcha address (field 1 of 35/10), and what runs once it is answered. */
    static final Map<String, String> captchas = new HashMap<String, String>();
    static final Map<String, Runnable> onSolved = new HashMap<String, Runnable>();
    /** Mail by receiver: {from, text}. */
    private static final Map<String, List<String[]>> mail = new HashMap<String, List<String[]>>();
    private static final SecureRandom random = new SecureRandom();

    /** Answers the request it knows and returns true; false leaves it to the others. */
    static boolean handle(WebServer web, HttpExchange ex, String path) throws IOException {
        ChatServer chat = web.chat;
        Map<String, String> q = WebServer.params(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
            q.putAll(WebServer.params(new String(WebServer.readAll(ex.getRequestBody()), "ISO-8859-1")));
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        String page;
        synchronized (chat) {
            if (name.equals("ycap")) {
                captcha(ex, q);
                return true;
            } else if (name.equals("logo.png")) {
                WebServer.reply(ex, 200, "image/png", png(60, 24, "LOGO"));
                return true;
            } else if (name.equals("push.php")) {
                page = push(chat, q);
            } else if (name.equals("forgot.php")) {
                page = forgot(chat, q.get("id"));
            } else if (name.equals("index.php")) {
                page = html("Home", "<p><img src=\"logo.png\" alt=\"[logo]\"> " + online(chat).size()
                        + " user(s) online</p><p><a href=\"rooms.php\">Chat rooms</a><br>"
                        + "<a href=\"online.php\">Who is online</a><br><a href=\"signup.php\">Create new account</a>"
                        + "<br><a href=\"forgot.php\">Forgot details</a></p>");
            } else if (name.equals("rooms.php")) {
                StringBuilder b = new StringBuilder();
                for (ChatServer.Room r : chat.rooms) {
                    b.append(WebServer.html(r.entry())).append("<br>");
                }
                page = html("Chat rooms", "<p>" + b + "</p><p><a href=\"index.php\">Home</a></p>");
            } else if (name.equals("online.php")) {
                page = html("Who is online", "<p>" + WebServer.html(join(online(chat))) + "</p><p><a href=\"index.php\">Home</a></p>");
            } else if (name.equals("")) {
                page = sms(chat, q.get("to"), q.get("text"));
            } else {
                String rest = name.equals("profiles.php") || name.equals("accounts.php") || name.equals("memail.php")
                        ? q.get("s") : name;
                ChatServer.Account me = rest == null ? null : signedIn(chat, rest);
                if (me == null || !rest.endsWith(me.name)) {
                    if (name.endsWith(".php")) {
                        page = html("Session", "<p>Your session has ended. Sign in again.</p>");
                    } else {
                        return false;
                    }
                } else {
                    String s = "?s=" + sid(me);
                    if (name.equals("profiles.php")) {
                        page = profile(chat, me, rest.substring(32, rest.length() - me.name.length()), s);
                    } else if (name.equals("accounts.php")) {
                        page = account(chat, me, s);
                    } else if (name.equals("memail.php")) {
                        page = mail(chat, me, q.get("to"), q.get("text"), s);
                    } else {
                        page = html("Portal of " + me.name, "<p><a href=\"profiles.php" + s + me.name + me.name
                                + "\">My profile</a><br><a href=\"accounts.php" + s + me.name + "\">My account</a><br>"
                                + "<a href=\"memail.php" + s + me.name + "\">Email</a><br><a href=\"index.php\">Home</a></p>");
                    }
                }
            }
        }
        WebServer.reply(ex, 200, "text/html", page.getBytes("ISO-8859-1"));
        return true;
    }

    private static String html(String title, String body) throws IOException {
        return new String(WebServer.page(title, body), "ISO-8859-1");
    }

    /** The account whose session value starts the text, or null. */
    private static ChatServer.Account signedIn(ChatServer chat, String text) {
        for (ChatServer.Account a : chat.accounts.values()) {
            if (text.startsWith(sid(a))) {
                return a;
            }
        }
        return null;
    }

    static String sid(ChatServer.Account a) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((a.password + a.name).getBytes("ISO-8859-1"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> online(ChatServer chat) {
        List<String> names = new ArrayList<String>();
        for (ChatServer.Account a : chat.accounts.values()) {
            if (a.online()) {
                names.add(a.name);
            }
        }
        return names;
    }

    private static String join(Iterable<String> names) {
        StringBuilder b = new StringBuilder();
        for (String n : names) {
            b.append(b.length() > 0 ? ", " : "").append(n);
        }
        return b.length() > 0 ? b.toString() : "nobody";
    }

    /** Without an id, a form asking for it; with one, that account's details. */
    private static String forgot(ChatServer chat, String id) throws IOException {
        if (id == null || id.trim().length() == 0) {
            return html("Forgot details", "<form action=\"forgot.php\" method=\"get\"><p>User name: "
                    + "<input type=\"text\" name=\"id\"></p><p><input type=\"submit\" value=\"Show\"></p></form>");
        }
        ChatServer.Account a = chat.accounts.get(id.trim().toLowerCase());
        if (a == null) {
            return html("Forgot details", "<p>There is no user " + WebServer.html(id) + ".</p>");
        }
        return html("Forgot details", "<p>User name: " + a.name + "<br>Password: " + WebServer.html(a.password)
                + "<br>Phone: " + WebServer.html(a.phone) + "</p>");
    }

    /** who's page as me sees it: presence and status (none while who blocks me), contacts. */
    private static String profile(ChatServer chat, ChatServer.Account me, String who, String s) throws IOException {
        ChatServer.Account a = chat.accounts.get(who);
        if (a == null) {
            return html("Profile", "<p>There is no user " + WebServer.html(who) + ".</p>");
        }
        boolean hidden = a.blocked.contains(me.name);
        int contacts = 0;
        for (List<String> g : a.groups.values()) {
            contacts += g.size();
        }
        return html(a.name, "<p>Presence: " + ChatServer.PRESENCE_LABELS[a.online() && !hidden ? a.presence : ChatServer.OFFLINE]
                + "<br>Status: " + WebServer.html(hidden ? "" : a.status) + "<br>Contacts: " + contacts
                + (a != me ? "<br>In your contacts: " + (me.groupOf(a.name) != null ? "yes" : "no") : "")
                + "</p><p><a href=\"memail.php" + s + me.name + "\">Email</a></p>");
    }

    private static String account(ChatServer chat, ChatServer.Account me, String s) throws IOException {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, List<String>> g : me.groups.entrySet()) {
            b.append("<br>").append(WebServer.html(g.getKey())).append(": ").append(join(g.getValue()));
        }
        return html("My account", "<p>User name: " + me.name + "<br>Phone: " + WebServer.html(me.phone)
                + "<br>Blocked: " + join(me.blocked) + b + "</p><p><a href=\"profiles.php" + s + me.name + me.name
                + "\">My profile</a></p>");
    }

    /** The inbox, and a form that mails another user. */
    private static String mail(ChatServer chat, ChatServer.Account me, String to, String text, String s) throws IOException {
        String note = "";
        if (to != null) {
            ChatServer.Account a = chat.accounts.get(to.trim().toLowerCase());
            note = a == null ? "There is no user " + WebServer.html(to) + "." : "Mail sent to " + a.name + ".";
            if (a != null) {
                inbox(a.name).add(new String[] {me.name, text == null ? "" : text});
            }
        }
        StringBuilder b = new StringBuilder();
        for (String[] m : inbox(me.name)) {
            b.append("<br>").append(m[0]).append(": ").append(WebServer.html(m[1]));
        }
        return html("Email", "<p>" + note + "</p><p>Inbox (" + inbox(me.name).size() + ")" + b + "</p>"
                + "<form action=\"memail.php" + s + me.name + "\" method=\"post\"><p>To: <input type=\"text\" name=\"to\">"
                + "</p><p>Text: <input type=\"text\" name=\"text\"></p><p><input type=\"submit\" value=\"Send\"></p></form>");
    }

    private static List<String[]> inbox(String name) {
        List<String[]> box = mail.get(name);
        if (box == null) {
            box = new ArrayList<String[]>();
            mail.put(name, box);
        }
        return box;
    }

    /** A text to a phone number: it lands in the mailbox of the account with that number. */
    private static String sms(ChatServer chat, String to, String text) throws IOException {
        String note = "";
        if (to != null) {
            note = "No user has the number " + WebServer.html(to) + ".";
            for (ChatServer.Account a : chat.accounts.values()) {
                if (a.phone.length() > 0 && a.phone.equals(to.trim())) {
                    inbox(a.name).add(new String[] {"sms", text == null ? "" : text});
                    note = "SMS sent to " + WebServer.html(to) + ".";
                }
            }
        }
        return html("SMS", "<p>" + note + "</p><form action=\"\" method=\"post\"><p>Number: <input type=\"text\" name=\"to\">"
                + "</p><p>Text: <input type=\"text\" name=\"text\"></p><p><input type=\"submit\" value=\"Send\"></p></form>");
    }

    /**
     * push.php?u=USER&amp;url=URL has the chat server open the page in USER's client (30/1); with
     * any of f1, f2, f3, f5 it sends 34/1 {f1, f2, f3, url, f5}, which loads the page with those.
     */
    private static String push(ChatServer chat, Map<String, String> q) throws IOException {
        ChatServer.Account a = chat.accounts.get(q.get("u"));
        if (a == null || a.session == null || q.get("url") == null) {
            return html("Push", "<p>Not signed in.</p>");
        }
        if (q.containsKey("f1") || q.containsKey("f2") || q.containsKey("f3") || q.containsKey("f5")) {
            a.session.send(Frames.HTML_PAGE, opt(q, "f1"), opt(q, "f2"), opt(q, "f3"), q.get("url"), opt(q, "f5"));
        } else {
            a.session.send(Frames.OPEN_PAGE, q.get("url"));
        }
        return html("Push", "<p>Sent.</p>");
    }

    private static String opt(Map<String, String> q, String key) {
        return q.containsKey(key) ? q.get(key) : "";
    }

    /**
     * The gateway's captcha helper (field 2 of 35/10). With user and curl: the image of a new code
     * for that captcha. With ques: the question (the captcha address) followed by the answer, with
     * nothing between them (the client's line puts none), checked against the code.
     */
    private static void captcha(HttpExchange ex, Map<String, String> q) throws IOException {
        String curl = q.get("curl");
        if (curl != null) {
            String code = Integer.toString(1000 + random.nextInt(9000));
            captchas.put(curl, code);
            WebServer.reply(ex, 200, "image/png", png(80, 24, code));
            return;
        }
        String ques = q.get("ques") == null ? "" : q.get("ques");
        String answer = "Wrong code";
        for (Map.Entry<String, String> c : captchas.entrySet()) {
            if (ques.startsWith(c.getKey()) && ques.substring(c.getKey().length()).trim().equals(c.getValue())) {
                captchas.remove(c.getKey());
                Runnable then = onSolved.remove(c.getKey());
                if (then != null) {
                    then.run();
                }
                answer = "OK";
                break;
            }
        }
        WebServer.reply(ex, 200, "text/plain", answer.getBytes("ISO-8859-1"));
    }

    /** A small image with a text on it (the home page's logo, a captcha). */
    private static byte[] png(int width, int height, String text) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xffe0a0));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.drawString(text, 6, 17);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
