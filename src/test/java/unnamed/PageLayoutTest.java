/*
 * Serves one small HTML page from a local HttpServer, fetches it through RenderContext, shows it
 * and lays it out in the current Scrollbar. The test then flattens the component tree to its
 * leaves and checks several things: that each leaf lies inside the screen width, the top-down
 * order of the heading, label, wrapped text and link, and that the field sits on the label's line.
 * It also checks the resolved link, that DOWN moves focus from the field to the link, and the meta
 * refresh. The public text method is reused by other tests to read a tab's page as plain text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The page toolkit's layout of a small page, parsed and laid out as the web tab does. */
public class PageLayoutTest extends app.AppHarness {

    /**
     * The long paragraph is meant to wrap onto several lines. none.png is answered with a 404, so
     * its alt text stands in the page text. The meta refresh names a 2-second delay and a relative
     * URL.
     */
    private static final String PAGE = "<html><head><title>Small</title><meta http-equiv=\"refresh\" content=\"2; url=next.html\"></head><body><h3>Head</h3>"
            + "<p>Name: <input type=\"text\" name=\"n\" value=\"v\"></p><p>lorem ipsum dolor "
            + "lorem ipsum dolor lorem ipsum dolor lorem ipsum dolor lorem ipsum dolor lorem ipsum dolor</p>"
            + "<a href=\"next.html\">Next</a> <img src=\"none.png\" alt=\"[pic]\"></body></html>";

    /** The text of a page: its runs' lines, fields' values and missing images' alt texts. */
    public static String text(DocumentSink page) {
        // The text is built depth-first from the page's root component.
        StringBuffer b = new StringBuffer();
        collect(page.getTarget(), b);
        return b.toString();
    }

    private static void collect(Component c, StringBuffer b) {
        if (c instanceof TextRun) {
            Vector lines = ((TextRun) c).getLines();
            for (int i = 0; i < lines.size(); i++)
                b.append(lines.elementAt(i)).append(i + 1 < lines.size() ? " " : "");
        } else if (c instanceof HtmlForm.Field) {
            b.append('[').append(((HtmlForm.Field) c).value).append(']');
        } else if (c instanceof ImageItem) {
            b.append(((ImageItem) c).altText);
        } else if (c instanceof ComponentContainer) {
            for (int i = 0; i < ((ComponentContainer) c).getChildCount(); i++)
                collect(((ComponentContainer) c).getChild(i), b);
        }
        // Every component ends with a newline, containers included, so nested content leaves extra
        // blank lines.
        b.append('\n');
    }

    @Test
    public void aSmallPageIsLaidOutTopDownWithinTheWidthItsFocusWalksFieldThenLinkAndItsRefreshIsRead() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            // Only paths ending in ".html" get PAGE. Any other path gets a 404, and length -1
            // means no body is sent.
            byte[] body = ex.getRequestURI().getPath().endsWith(".html") ? PAGE.getBytes() : new byte[0];
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            DocumentSink page = new RenderContext(1).request(base + "small.html", "GET", null, null);
            assertEquals("Small", page.getTitle());
            page.show();
            // show() makes the page's Scrollbar current. Its viewport is then set to the screen
            // and validated, so offsets exist before they are read.
            Scrollbar pane = (Scrollbar) AppContext.getInstance().getCurrent();
            pane.setViewport(AppContext.getInstance().getWidth(), AppContext.getInstance().getHeight());
            pane.validate();
            Vector items = new Vector();
            flatten(page.getTarget(), items);
            int width = AppContext.getInstance().getWidth() - 4;
            TextRun head = null, label = null, wrapped = null;
            HtmlForm.Field field = null;
            TextRun link = null;
            for (int i = 0; i < items.size(); i++) {
                Component c = (Component) items.elementAt(i);
                // computeOffset gives the component's x and y relative to the pane. Index 0 is x
                // and index 1 is y.
                int[] at = ComponentContainer.computeOffset(c, pane);
                // One pixel of slack over the width minus 4 is allowed.
                assertTrue("inside the width: " + c, at[0] >= 0 && at[0] + c.width <= width + 1);
                assertTrue("below the top: " + c, at[1] >= 0);
                if (c instanceof TextRun && ((TextRun) c).getLines().elementAt(0).equals("Head"))
                    head = (TextRun) c;
                if (c instanceof TextRun && ((TextRun) c).getLines().elementAt(0).equals("Name: "))
                    label = (TextRun) c;
                // Any run with more than one line counts as wrapped, and the last such run in tree
                // order wins. The link and field likewise keep the last match.
                if (c instanceof TextRun && ((TextRun) c).getLines().size() > 1)
                    wrapped = (TextRun) c;
                if (c instanceof TextRun && c.link != null)
                    link = (TextRun) c;
                if (c instanceof HtmlForm.Field)
                    field = (HtmlForm.Field) c;
            }
            // top down: heading, label, wrapped text, link
            assertTrue(top(head, pane) < top(label, pane) && top(label, pane) < top(wrapped, pane));
            assertTrue(top(wrapped, pane) < top(link, pane));
            // the field stands on the label's line, after it
            assertEquals(label.y + label.height, field.y + field.height);
            assertTrue(field.x >= label.getWidth());
            assertTrue(wrapped.getLines().size() >= 2);
            // The relative href is resolved against the page's base URL.
            assertEquals(base + "next.html", link.link);
            // The index must be greater than 0, so the alt text appears after other text rather
            // than at the start.
            assertTrue(text(page).indexOf("[pic]") > 0);
            // DOWN focuses the field, then the link
            app.max99.canv.serviceRepaints();
            // getKeyCode turns the DOWN game action into the device key code that dispatchKey
            // expects.
            AppContext.getInstance().dispatchKey(app.max99.canv.getKeyCode(Canvas.DOWN));
            assertSame(field, AppContext.getInstance().getFocus());
            AppContext.getInstance().dispatchKey(app.max99.canv.getKeyCode(Canvas.DOWN));
            assertSame(link, AppContext.getInstance().getFocus());
            // the meta refresh names the next page and its delay
            assertEquals(base + "next.html", page.getLocation());
            assertEquals(2, page.getRefreshDelay());
        } finally {
            // The server is stopped in finally, so it closes even when an assertion fails, with no
            // grace period.
            http.stop(0);
        }
    }

    private static int top(Component c, Scrollbar pane) {
        return ComponentContainer.computeOffset(c, pane)[1];
    }

    /**
     * Only leaves are collected, in child order. Containers themselves are never added, so every
     * item has its own width and offset.
     */
    private static void flatten(Component c, Vector out) {
        if (c instanceof ComponentContainer) {
            for (int i = 0; i < ((ComponentContainer) c).getChildCount(); i++)
                flatten(((ComponentContainer) c).getChild(i), out);
        } else {
            out.addElement(c);
        }
    }
}
