/*
 * Fetches a page over HTTP, following redirects, decodes its bytes with the charset named in the
 * content type, and turns its tags into a stack of layout boxes and form fields fed into a
 * DocumentSink. request runs open, readAll and parse in that order on the calling thread, while
 * send passes the same arguments to AsyncLoadThread. The parse state (the box stack, the body, the
 * select or textarea being read, pending white space) lives in instance fields that parse resets
 * at its start. open sets base, and resolve reads it while tags are parsed, so links resolve
 * against the last address reached.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.xmlpull.v1.XmlPullParser;

/**
 * Loads pages over HTTP and parses them into boxes and components. Mode 1 is the browser of the
 * web tabs, whose refreshes are followed; in mode 0 a request hands its page to the listener
 * itself.
 */
public class RenderContext {
    /**
     * Fields 1, 2, 3 and 5 of the server frame whose page LoaderThread loads.
     */
    public static String firstParam, secondParam, thirdParam, fifthParam;

    /**
     * Names are wrapped in bars so that looking up "|" + name + "|" matches only whole tag names:
     * "h" does not match "|h1|".
     */
    private static final String BLOCKS = "|p|div|form|table|tr|h1|h2|h3|h4|h5|h6|hr|";
    /**
     * Tags that are kept on lines of their own.
     */
    private static final String LINES = "|ul|ol|li|dl|dt|dd|center|blockquote|pre|address|";
    /**
     * These are ignored only while no body exists; once a body is open they fall through to the
     * inline case in startTag.
     */
    private static final String HEAD = "|html|head|link|base|";

    /**
     * Only 0 makes request hand the page to the listener; read builds a mode-0 instance that never
     * reaches request.
     */
    final int mode;
    /**
     * Taken at construction; when it is null, request skips the callback.
     */
    public ResponseListener listener = AppContext.listener;
    /**
     * Set only by send, and passed unchanged to the listener's onResponse.
     */
    Hashtable defaultHeaders;
    /**
     * The form whose fields are being read, or null.
     */
    HtmlForm pendingForm;
    /**
     * Address of the page being loaded, after redirects; relative addresses are resolved
     * against it.
     */
    private String base = "";
    /**
     * Stack of open boxes, innermost last; getCurrentBox reads its top and close pops it.
     */
    private Vector boxes;
    /**
     * Null until a body tag or the first content opens one; parse uses it to decide whether
     * openBody is still needed.
     */
    private HtmlBlockBox body;
    /**
     * The select or textarea being read, and the option whose label is being read.
     */
    private HtmlForm.Field field;
    /**
     * Label text of the option being read, or null when none is open; optionValue stays null when
     * the tag had no value attribute.
     */
    private StringBuffer option;
    private String optionValue;
    private boolean optionChosen;
    /**
     * Set by white-space-only text and cleared by the next visible text, which then gets one
     * leading space.
     */
    private boolean space;

    public RenderContext(int mode) {
        this.mode = mode;
    }

    /**
     * Loads and parses a page; in mode 0 the page also goes to the listener.
     */
    public DocumentSink request(String url, String method, Hashtable headers, byte[] body) throws Exception {
        // open may follow redirects and change base, so the sink is made afterwards and gets the
        // final address.
        HttpConnection c = open(url, method, headers, body);
        DocumentSink doc = new DocumentSink(this, base);
        try {
            doc.setRefresh(c.getHeaderField("Refresh"));
            String type = c.getType();
            // Example: "text/html; charset=ISO-8859-1" gives at pointing to "charset=", and
            // substring(at + 8) yields "ISO-8859-1"; without the parameter the page is read as
            // UTF-8.
            int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
            // The whole body is buffered before parsing; the connection is closed in the finally
            // block once parsing ends or fails.
            byte[] page = readAll(c.openInputStream());
            parse(doc, new HtmlTag(new ByteArrayInputStream(page), at < 0 ? "UTF-8" : type.substring(at + 8).trim()));
        } finally {
            c.close();
        }
        // Runs after the connection is closed; in mode 1 the caller receives the sink from the
        // return value instead.
        if (mode == 0 && listener != null) {
            listener.onResponse(url, method, headers, doc, defaultHeaders);
        }
        return doc;
    }

    /**
     * The same request, made on a thread of its own; the listener gets the page.
     */
    public void send(String url, String method, Hashtable headers, byte[] body, Hashtable defaultHeaders) {
        this.defaultHeaders = defaultHeaders;
        // The thread is given this instance, which now holds the defaultHeaders for the listener.
        new AsyncLoadThread(this, url, method, headers, body).start();
    }

    /**
     * The body of a GET of url.
     */
    public static byte[] read(String url) throws IOException {
        // A separate instance, so its base does not change the base of a page being parsed, for
        // example when addImage loads a picture.
        HttpConnection c = new RenderContext(0).open(url, "GET", null, null);
        try {
            return readAll(c.openInputStream());
        } finally {
            c.close();
        }
    }

    /**
     * Makes the request and follows redirects (at most 5), the last address becoming the base.
     */
    private HttpConnection open(String url, String method, Hashtable headers, byte[] body) throws IOException {
        // The first request is hop 0, so at most five redirects are followed; on the sixth
        // response the connection is returned even if it is a 3xx.
        for (int hops = 0; ; hops++) {
            // Set before each request, so a relative Location is resolved against the address that
            // sent it.
            base = url;
            HttpConnection c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(method);
            if (headers != null) {
                for (Enumeration e = headers.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    c.setRequestProperty(key, (String) headers.get(key));
                }
            }
            if (body != null) {
                c.setRequestProperty("Content-Length", String.valueOf(body.length));
                OutputStream out = c.openOutputStream();
                out.write(body);
                out.close();
            }
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            // Any code outside 300..399, or a redirect without a Location, goes back to the caller
            // as it is.
            if (code < 300 || code > 399 || location == null || hops == 5) {
                return c;
            }
            c.close();
            // A followed redirect is always a plain GET with no body and none of the caller's
            // headers.
            url = resolve(location);
            method = "GET";
            body = null;
            headers = null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reading stops at the first call that returns 0 or less.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * An address of the page as an absolute one.
     */
    String resolve(String href) {
        href = href.trim();
        if (href.length() == 0) {
            return base;
        }
        // Examples: "mailto:x" has no slash, so it is absolute; in "a/b:c" and "p?x=a:b" the colon
        // follows a slash or query, so both are relative.
        int colon = href.indexOf(':');
        // A scheme comes before any slash or query.
        if (colon > 0 && (href.indexOf('/') < 0 || colon < href.indexOf('/'))
                && (href.indexOf('?') < 0 || colon < href.indexOf('?'))) {
            return href;
        }
        int path = base.indexOf('/', base.indexOf("//") + 2);
        String root = path < 0 ? base : base.substring(0, path);
        if (href.startsWith("//")) {
            // Keeps the base's scheme and colon, e.g. "http:" + "//x.org/y".
            return base.substring(0, base.indexOf(':') + 1) + href;
        }
        if (href.startsWith("/")) {
            return root + href;
        }
        String dir = path < 0 ? root + "/" : base;
        if (href.startsWith("?")) {
            return (dir.indexOf('?') < 0 ? dir : dir.substring(0, dir.indexOf('?'))) + href;
        }
        if (dir.indexOf('?') >= 0) {
            dir = dir.substring(0, dir.indexOf('?'));
        }
        return dir.substring(0, dir.lastIndexOf('/') + 1) + href;
    }

    LayoutBox getCurrentBox() {
        return boxes == null || boxes.isEmpty() ? null : (LayoutBox) boxes.lastElement();
    }

    /**
     * Width limit of the body: the page area less the scroll bar.
     */
    int getPageWidth() {
        return AppContext.getInstance().getWidth() - 4;
    }

    private void parse(DocumentSink doc, HtmlTag tag) throws Exception {
        // Every parse starts from an empty stack and no open form, field or option.
        boxes = new Vector();
        body = null;
        pendingForm = null;
        field = null;
        option = null;
        space = false;
        StringBuffer text = new StringBuffer();
        int type;
        while ((type = tag.nextToken()) != XmlPullParser.END_DOCUMENT) {
            // Text, CDATA and entities add up to one text until the next tag.
            if (type == XmlPullParser.TEXT || type == XmlPullParser.CDSECT || type == XmlPullParser.ENTITY_REF) {
                if (tag.getText() != null) {
                    text.append(tag.getText());
                }
                continue;
            }
            if (type != XmlPullParser.START_TAG && type != XmlPullParser.END_TAG) {
                continue;
            }
            // Pending text is flushed before the tag changes the stack, so it lands in the box
            // that was open when it was read.
            if (text.length() > 0) {
                addText(doc, text.toString());
                text.setLength(0);
            }
            if (type == XmlPullParser.START_TAG) {
                startTag(doc, tag);
            } else {
                endTag(doc, tag.getName().toLowerCase());
            }
        }
        if (text.length() > 0) {
            addText(doc, text.toString());
        }
        // Even a page with no content gets a body, so the sink always receives one component.
        if (body == null) {
            openBody(doc);
        }
        // Boxes left open are closed innermost first, so every block still runs its end handling.
        while (!boxes.isEmpty()) {
            close(doc);
        }
    }

    private void startTag(DocumentSink doc, HtmlTag tag) throws Exception {
        String name = tag.getName().toLowerCase();
        // These tags get a throwaway HtmlBlockBox for their start-tag handling and are never
        // pushed; startsWith("s") selects script and style.
        if (name.equals("title") || name.equals("meta") || name.equals("script") || name.equals("style")) {
            new HtmlBlockBox().handleStartTag(this, doc, tag);
            if (name.startsWith("s")) {
                // Scripts and styles are skipped up to their end tag.
                int type;
                // Consumes tokens up to the matching end tag, so their text never reaches addText;
                // parse's loop resumes after it.
                while ((type = tag.nextToken()) != XmlPullParser.END_DOCUMENT && !(type == XmlPullParser.END_TAG && name.equalsIgnoreCase(tag.getName()))) {
                }
            }
            return;
        }
        if (name.equals("body")) {
            // A second body tag is ignored, so only the first one's attributes are applied.
            if (body == null) {
                body = new HtmlBlockBox();
                body.handleStartTag(this, doc, tag);
                boxes.addElement(body);
            }
            return;
        }
        if (body == null && HEAD.indexOf("|" + name + "|") >= 0) {
            return;
        }
        LayoutBox current = getCurrentBox();
        if (current == null) {
            current = openBody(doc);
        }
        // Text and items go into a block: the current box if it is one, otherwise the block
        // recorded as the inline box's parent.
        HtmlBlockBox block = current instanceof HtmlBlockBox ? (HtmlBlockBox) current : current.parent;
        Font font = current.font;
        if (BLOCKS.indexOf("|" + name + "|") >= 0) {
            HtmlBlockBox box = new HtmlBlockBox();
            box.handleStartTag(this, doc, tag);
            // hr is ended at once, so it never holds content.
            if (name.equals("hr")) {
                box.handleEndTag(doc);
            } else {
                boxes.addElement(box);
            }
        } else if (name.equals("br")) {
            block.breakLine(font.getHeight(), true);
        } else if (name.equals("img")) {
            addImage(block, current, tag);
        } else if (name.equals("input") || name.equals("select") || name.equals("textarea")) {
            String type = name.equals("input") ? tag.getAttribute(null, "type") : name;
            type = type == null ? "text" : type.toLowerCase();
            String value = tag.getAttribute(null, "value");
            if (value == null) {
                // Defaults when no value is given: "Submit" for submit, "on" for checkbox and
                // radio, and "" otherwise.
                value = type.equals("submit") ? "Submit" : type.equals("checkbox") || type.equals("radio") ? "on" : "";
            }
            HtmlForm.Field f = new HtmlForm.Field(pendingForm, type, tag.getAttribute(null, "name"), value, font,
                    block.widthLimit);
            f.checked = tag.getAttribute(null, "checked") != null;
            // A select or textarea stays current, so its options and text reach it until its end
            // tag.
            if (!name.equals("input")) {
                field = f;
            }
            // A hidden field is still built with the pending form but gets no place in the layout.
            if (!type.equals("hidden")) {
                current.add(f);
                block.addItem(current, f);
            }
        } else if (name.equals("option")) {
            // A new option ends the previous one, so options without end tags still get their
            // labels.
            endOption();
            if (field != null) {
                option = new StringBuffer();
                optionValue = tag.getAttribute(null, "value");
                optionChosen = tag.getAttribute(null, "selected") != null;
            }
        } else {
            LayoutBox box = new LayoutBox();
            box.add(current);
            box.parent = block;
            box.setTag(name);
            box.applyAttributes(tag);
            // Style flags are added to the enclosing font's style, so b inside i gives bold
            // italic.
            int style = font.getStyle();
            if (name.equals("b") || name.equals("strong") || name.equals("th")) {
                style |= Font.STYLE_BOLD;
            } else if (name.equals("i") || name.equals("em")) {
                style |= Font.STYLE_ITALIC;
            } else if (name.equals("u")) {
                style |= Font.STYLE_UNDERLINED;
            } else if (name.equals("a") && tag.getAttribute(null, "href") != null) {
                box.link = resolve(tag.getAttribute(null, "href"));
                box.color = AppContext.getTheme().getColor("link.color");
            }
            // Only a cell that follows content on the line gets the 6-pixel gap; td and th are not
            // in LINES, so they never break the line.
            if ((name.equals("td") || name.equals("th")) && block.lineWidth > 0) {
                // Cells of a row follow each other on its line, a little apart.
                block.lineWidth += 6;
            } else if (LINES.indexOf("|" + name + "|") >= 0) {
                block.breakLine(font.getHeight(), false);
            }
            box.font = Font.getFont(font.getFace(), style, name.equals("big") ? Font.SIZE_LARGE
                    : name.equals("small") ? Font.SIZE_SMALL : font.getSize());
            boxes.addElement(box);
            // The marker is added after the box is pushed, so it is drawn in the li box's font.
            if (name.equals("li")) {
                block.addText(box, "* ");
            }
        }
    }

    private void endTag(DocumentSink doc, String name) {
        // Flushes any open option and stops sending text to the field.
        if (name.equals("select") || name.equals("textarea")) {
            endOption();
            field = null;
        } else if (name.equals("option")) {
            endOption();
        }
        // Searches outward from the innermost box and closes the first match and everything inside
        // it: with body, div, b open, "div" closes b and then div. An end tag with no open match
        // changes nothing.
        for (int i = boxes.size() - 1; i >= 0; i--) {
            if (name.equals(((LayoutBox) boxes.elementAt(i)).getTag())) {
                while (boxes.size() > i) {
                    close(doc);
                }
                return;
            }
        }
    }

    /**
     * Ends the innermost open box.
     */
    private void close(DocumentSink doc) {
        LayoutBox box = (LayoutBox) boxes.lastElement();
        boxes.removeElementAt(boxes.size() - 1);
        if (box instanceof HtmlBlockBox) {
            ((HtmlBlockBox) box).handleEndTag(doc);
        } else if (LINES.indexOf("|" + box.getTag() + "|") >= 0) {
            // An inline box from LINES breaks its block's line when it closes, just as it did when
            // it opened.
            box.parent.breakLine(box.font.getHeight(), false);
        }
    }

    private void endOption() {
        if (option != null) {
            // White space runs in the label are collapsed to single spaces and the ends trimmed.
            String label = TextUtil.normalize(option.toString()).trim();
            field.addOption(optionValue, label, optionChosen);
            option = null;
        }
    }

    private void addText(DocumentSink doc, String text) {
        if (field != null) {
            // Text inside a select is the label of its option, inside a textarea its value.
            if (option != null) {
                option.append(text);
            } else if (field.type.equals("textarea")) {
                // Text in a textarea replaces its value each time, trimmed at both ends.
                field.value = text.trim();
            }
            return;
        }
        // When normalize returns "", the text held only white space.
        if (TextUtil.normalize(text).length() == 0) {
            // White space between two tags is kept as one space before the next text.
            space = true;
            return;
        }
        LayoutBox current = getCurrentBox();
        if (current == null) {
            current = openBody(doc);
        }
        (current instanceof HtmlBlockBox ? (HtmlBlockBox) current : current.parent)
                .addText(current, space ? " " + text : text);
        space = false;
    }

    /**
     * An image is loaded only while images are on; without it, its alt text stands in its place.
     */
    private void addImage(HtmlBlockBox block, LayoutBox current, HtmlTag tag) {
        String alt = tag.getAttribute(null, "alt");
        if (alt == null || alt.length() == 0) {
            // An image inside a link with no alt text gets "[link]"; with no image and no text,
            // nothing is added.
            alt = current.link != null ? "[link]" : "";
        }
        String src = tag.getAttribute(null, "src");
        Image image = null;
        // With viewMode 0, no image is fetched and only the alt text is shown.
        if (src != null && AppContext.getInstance().viewMode != 0) {
            try {
                byte[] png = read(resolve(src));
                image = Image.createImage(png, 0, png.length);
            } catch (Exception e) {
                Log.log("Failed to load image " + src, e);
            }
        }
        Font font = current.font;
        ImageItem item;
        if (image != null) {
            item = new ImageItem(image, image.getWidth(), image.getHeight(), font, alt);
        } else if (alt.length() > 0) {
            item = new ImageItem(null, font.stringWidth(alt) + 4, font.getHeight() + 2, font, alt);
        } else {
            return;
        }
        item.pageImage = true;
        current.add(item);
        block.addItem(current, item);
    }

    /**
     * A page without a body tag gets one at its first content.
     */
    private HtmlBlockBox openBody(DocumentSink doc) {
        body = new HtmlBlockBox();
        body.setTag("body");
        // A body opened here has no tag to read settings from, so it takes the page width limit
        // and registers its content with the sink directly.
        body.widthLimit = getPageWidth();
        body.add(body.content);
        doc.addComponent(body.content);
        boxes.addElement(body);
        return body;
    }
}
