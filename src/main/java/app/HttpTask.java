package app;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AppContext;
import unnamed.DocumentSink;
import unnamed.RenderContext;
import unnamed.ResponseListener;

/**
 * An HTTP request of the client. Modes: 0 Find IP (fills the IP and port settings from the page),
 * 1 the page in a web ("[B]") tab titled title (a new tab named after the page when title is
 * empty), 2 a background GET, 3 the Yahoo login helper (its answer goes to the chat server as
 * 31/10), 4 the captcha image (then the Captcha screen), 5 the captcha answer.
 * <p>
 * HttpTask.current is the browser of the web tabs: each tab keeps the pages it showed (its
 * history) in its text vector, and its counter is the index of the page on display.
 */
public class HttpTask extends Thread {
    public static HttpTask current = new HttpTask("", 1, "");

    /**
     * The page on display.
     */
    public DocumentSink shownPage;
    /**
     * The page toolkit; its viewMode is 0 with images off, 2 with images on.
     */
    public AppContext owner = AppContext.getInstance();

    private final String url;
    private final int mode;
    private final String title;

    public HttpTask(String url, int mode, String title) {
        this.url = url;
        this.mode = mode;
        this.title = title;
    }

    public void run() {
        try {
            if (mode == 1) {
                RenderContext page = new RenderContext(1);
                page.listener = new ResponseListener();
                page.listener.tabName = title.length() > 0 ? title : null;
                page.send(url, "GET", null, null, null);
                return;
            }
            byte[] data = RenderContext.read(url);
            if (mode == 0) {
                findIp(new String(data));
            } else if (mode == 3) {
                ChatHandler.connection.send(MessageEncoder.encodeYahooLoginAnswer(new String(data).trim()));
            } else if (mode == 4) {
                // The helper answers with the captcha image; the answer goes back to the same
                // helper with the captcha address as the question.
                AppState.captchaImage = Image.createImage(data, 0, data.length);
                AppState.captchaHelperUrl = url.substring(0, url.indexOf('?'));
                AppState.captchaUrl = decode(url.substring(url.indexOf("&curl=") + 6));
                // the "Please wait.." popup gives way to the captcha screen
                AppState.popupOpen = 0;
                AppState.setState(31);
                max99.canv.repaint();
            } else if (mode == 5) {
                AppState.captchaImage = null;
                AppState.setState(AppState.itemHeaders.size() > 0 ? 7 : 6);
                max99.canv.repaint();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ChatHandler.showAlert("Error", "Error while loading " + url + " , reason : " + e.getMessage(), "", "Back", 0);
        }
    }

    /**
     * The first a.b.c.d in the page text becomes the IP (slot 7); a port after it, as a.b.c.d:port
     * or as the next number, becomes the port (slot 8).
     */
    private static void findIp(String page) throws Exception {
        StringBuffer text = new StringBuffer();
        boolean inTag = false;
        for (int i = 0; i < page.length(); i++) {
            char c = page.charAt(i);
            if (c == '<' || c == '>') {
                inTag = c == '<';
                c = ' ';
            }
            text.append(!inTag && (c == '.' || c == ':' || c >= '0' && c <= '9') ? c : ' ');
        }
        String[] words = ChatHandler.splitString(text.toString(), ' ');
        String ip = null;
        String port = null;
        for (int i = 0; i < words.length && port == null; i++) {
            String w = words[i];
            int colon = w.indexOf(':');
            if (ip == null && countDots(colon < 0 ? w : w.substring(0, colon)) == 3) {
                ip = colon < 0 ? w : w.substring(0, colon);
                if (colon > 0 && colon < w.length() - 1) {
                    port = w.substring(colon + 1);
                }
            } else if (ip != null && w.length() > 0 && w.indexOf('.') < 0 && w.indexOf(':') < 0) {
                port = w;
            }
        }
        if (ip == null) {
            throw new Exception("no IP in the page");
        }
        AppState.contentStrings[7] = ip;
        if (port != null) {
            AppState.contentStrings[8] = port;
        }
        max99.canv.repaint();
    }

    private static int countDots(String w) {
        int dots = 0;
        for (int i = 0; i < w.length(); i++) {
            if (w.charAt(i) == '.') {
                dots++;
            } else if (w.charAt(i) == ':') {
                return 0;
            }
        }
        return w.startsWith(".") || w.endsWith(".") || w.indexOf("..") >= 0 ? 0 : dots;
    }

    /**
     * Undoes the percent-encoding of a query value (UTF-8).
     */
    private static String decode(String value) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' && i + 2 < value.length()) {
                out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '&') {
                break;
            } else {
                out.write(c == '+' ? ' ' : c);
            }
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Puts a loaded page in the web tab named name (or after the page), after the page on display
     * there, whose later pages are dropped; a page loaded again from the same address replaces
     * it. Returns the tab's name.
     */
    public String show(DocumentSink doc, String name) {
        if (name == null) {
            name = doc.getTitle().length() > 0 ? doc.getTitle() : doc.getUrl();
        }
        int tab = ChatHandler.openChat(name, 9, 0);
        Vector pages = (Vector) AppState.tabTexts.elementAt(tab);
        int at = Integer.parseInt("" + AppState.tabCounters.elementAt(tab));
        while (pages.size() > at + 1) {
            pages.removeElementAt(pages.size() - 1);
        }
        if (at >= 0 && at < pages.size() && doc.getUrl().equals(((DocumentSink) pages.elementAt(at)).getUrl())) {
            pages.removeElementAt(at);
        }
        pages.addElement(doc);
        AppState.tabCounters.setElementAt("" + (pages.size() - 1), tab);
        // Close tab returns to the screen the page was opened from.
        if (AppState.getState() == 2 || AppState.getState() == 5 || AppState.getState() == 6) {
            AppState.returnScreen = AppState.getState();
        }
        ChatHandler.selectChat(tab, 1);
        refreshItem(0, tab);
        return name;
    }

    /**
     * Shows the page of the given tab that its counter points at (Back and Forward move the
     * counter before they call this).
     */
    public void refreshItem(int a, int tabIndex) {
        DocumentSink page = pageOf(tabIndex);
        if (page != null) {
            shownPage = page;
            shownPage.show();
            max99.canv.repaint();
        }
    }

    /**
     * The page of a tab that its counter points at, the counter kept within the tab's history.
     */
    private static DocumentSink pageOf(int tab) {
        Vector pages = (Vector) AppState.tabTexts.elementAt(tab);
        if (pages.size() == 0) {
            return null;
        }
        int at = Integer.parseInt("" + AppState.tabCounters.elementAt(tab));
        at = Math.max(0, Math.min(at, pages.size() - 1));
        AppState.tabCounters.setElementAt("" + at, tab);
        return (DocumentSink) pages.elementAt(at);
    }

    /**
     * Paints the page of the selected web tab in the tab's content area.
     */
    public void drawPage(Graphics g) {
        DocumentSink page = pageOf(AppState.selectedIndex);
        if (page == null) {
            return;
        }
        if (page != shownPage) {
            shownPage = page;
            shownPage.show();
        }
        int top = AppState.lineHeight + 10;
        g.translate(4, top);
        g.setClip(0, 0, owner.getWidth(), owner.getHeight());
        shownPage.paint(g);
        g.translate(-4, -top);
        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
    }

    /**
     * Hands ChatHandler the link command: "-2" U+00FA "0" U+00FA url opens the page in a web tab,
     * "1" passes an address of another scheme (tel:, sms:, ...) to the phone.
     */
    public void openLink(String link) {
        String way = link.startsWith("http://") || link.startsWith("https://") ? "0" : "1";
        AppState.activeKey = "-2\u00FA" + way + "\u00FA" + link + "\u00FA";
        ChatHandler.handleCommand();
    }

    /**
     * UP, DOWN (and LEFT, RIGHT when they reach the page) move the focus between links and fields
     * or scroll; FIRE follows a link, edits a field or submits a form.
     */
    public void handleKey(int keyCode) {
        owner.dispatchKey(keyCode);
        max99.canv.repaint();
    }

    /**
     * A held key keeps moving or scrolling.
     */
    public void repeatKey(int keyCode) {
        if (AppContext.translateKey(keyCode) != javax.microedition.lcdui.Canvas.FIRE) {
            handleKey(keyCode);
        }
    }

    /**
     * Pages act on key presses only.
     */
    public void releaseKey(int keyCode) {
    }
}
