package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AppContext;
import unnamed.DocumentSink;
import unnamed.PageLayoutTest;
import unnamed.Scrollbar;

/**
 * Web pages in [B] tabs, against the stand-in's pages. (The captcha image and answer run through
 * the gateway room in ImAccountsTest.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebPagesTest extends AppHarness {

    private static final String BASE = "http://chat-service.example/max/w/";

    /** Find IP: the Connection setting's IP and port come from the stand-in's ip.html. */
    @Test
    public void a_findIpFillsTheStandInsAddress() throws Exception {
        select(7);
        waitForState(3);
        type(0, "10.1.1.1");
        type(1, "1");
        select(3);
        waitFor("the stand-in's address", () -> AppState.contentStrings[7].equals("127.0.0.1")
                && AppState.contentStrings[8].equals("" + server.chatPort()));
        pressAction(Canvas.UP);                             // Save IP (Down stops at Find IP)
        select(2);
        waitForState(2);
        closePopup();
    }

    /** Forgot details: the form asks for the user name, the answer shows the account. */
    @Test
    public void b_forgotDetailsShowsTheAccount() throws Exception {
        int n = server.requestCount("");
        select(8);
        waitForPage("Forgot details", "Forgot details", n);
        fillIn("user2");
        submit(2);
        waitFor("user2's details", () -> text("Forgot details").indexOf("Password: pass2") >= 0);
        menu(4);
        waitForState(2);
    }

    /** Create new account: the form makes an account that then signs in. */
    @Test
    public void c_createNewAccountMakesAnAccountThatSignsIn() throws Exception {
        int n = server.requestCount("");
        select(6);
        waitForPage("Signup", "Sign up", n);
        fillIn("newbie");
        pressAction(Canvas.DOWN);
        pressAction(Canvas.FIRE);
        typeInPage("pw9");
        submit(2);
        waitFor("the account made", () -> text("Signup").indexOf("newbie is ready") >= 0);
        peer("newbie", "pw9").close();
        menu(4);
        waitForState(2);
        signIn("user1", "pass1");
        waitFor("the welcome alert", () -> AppState.popupOpen != 0);
        closePopup();
    }

    /** The Extras rows and the Dynamic contents menu open their portal pages. */
    @Test
    public void d_portalPagesOpenForTheSignedInUser() throws Exception {
        select(3);                                      // expand Extras
        Object[][] extras = {{2, "Email", "Portal of user1"}, {4, "Home", "Home"}, {8, "My profile", "user1"},
            {9, "My account", "My account"}, {10, "SMS", "SMS"}, {11, "Email", "Email"},
            {12, "BOTS", "Portal of user1"}, {13, "Multikick", "Portal of user1"}, {14, "Mymax", "Portal of user1"}};
        for (Object[] row : extras) {
            toContacts();
            int n = server.requestCount("");
            select((Integer) row[0]);
            waitForPage((String) row[1], (String) row[2], n);
        }
        String[][] dynamic = {{"My profile", "user1"}, {"My account", "My account"}, {"Voice msg", "Portal of user1"},
            {"Email", "Email"}, {"Gallery", "Portal of user1"}};
        for (int i = 0; i < dynamic.length; i++) {
            toContacts();
            int n = server.requestCount("");
            menu(1, i);                                 // Dynamic contents
            waitForPage(dynamic[i][0], dynamic[i][1], n);
        }
        assertTrue(text("My account").indexOf("Friends: user2") >= 0);
    }

    /**
     * Home's links open further tabs; Enter URL / Open URL, Back, Forward, Reload,
     * Images on/off and Close tab in the browser menu.
     */
    @Test
    public void e_homeLinksAndTheBrowserMenu() throws Exception {
        toTab("Home");
        assertTrue(server.requestCount("/logo.png") > 0);  // the image is on
        int n = server.requestCount("");
        pressAction(Canvas.DOWN);                           // the first link
        pressAction(Canvas.FIRE);
        waitForPage("Chat rooms", "Chat rooms", n);
        assertTrue(text("Chat rooms").indexOf("Lobby") >= 0);

        toTab("Home");
        menu(0);                                            // Enter URL
        waitForState(14);
        type(0, BASE + "online.php");
        n = server.requestCount("");
        select(1);                                          // Open URL
        waitForPage("Home", "Who is online", n);
        assertTrue(text("Home").indexOf("user1") >= 0);
        rightSoft();                                        // Back
        assertEquals("Home", page("Home").getTitle());
        menu(1);                                            // Forward
        assertEquals("Who is online", page("Home").getTitle());
        rightSoft();

        int logos = server.requestCount("/logo.png");
        menu(2);                                            // Images [On] -> [Off]
        assertEquals("Images [Off]", AppState.imageLabel);
        assertEquals("0", record(30));
        n = server.requestCount("");
        menu(3);                                            // Reload
        waitForPage("Home", "Home", n);
        assertEquals(logos, server.requestCount("/logo.png"));
        menu(2);
        assertEquals("1", record(30));

        int tabs = AppState.itemHeaders.size();
        menu(4);                                            // Close tab
        assertEquals(tabs - 1, AppState.itemHeaders.size());
        assertEquals(-1, AppState.itemHeaders.indexOf("Home"));
    }

    /** Check profile: a contact's Options list opens that user's page. */
    @Test
    public void f_checkProfileOnAContactShowsThatUsersPage() throws Exception {
        toContacts();
        for (int i = 0; i < 60 && AppState.activeKey.indexOf("=user2=") < 0; i++)
            pressAction(Canvas.DOWN);
        rightSoft();                                        // Options
        waitForState(20);
        int n = server.requestCount("");
        select(java.util.Arrays.asList(AppState.listLabels).indexOf("Check profile"));
        waitForPage("user2", "user2", n);
        assertTrue(text("user2").indexOf("Status: Hello from user2") >= 0);
    }

    /** The server frames: 30/1 opens a page in a tab, 34/1 loads one (LoaderThread). */
    @Test
    public void g_serverFramesOpenAndLoadPages() throws Exception {
        int n = server.requestCount("");
        push("u=user1&url=" + BASE + "online.php");
        waitForPage("Who is online", "Who is online", n);
        n = server.requestCount("");
        push("u=user1&f1=a&url=" + BASE + "forgot.php");
        waitForPage("Forgot details", "Forgot details", n);
    }

    /** Error path: a page that fails to load shows an alert naming it. */
    @Test
    public void i_aPageThatFailsToLoadShowsAnAlert() throws Exception {
        push("u=user1&url=" + BASE + "missing.html");
        waitFor("the alert", () -> AppState.popupOpen == 1 && AppState.popupText.indexOf("missing.html") >= 0);
        closePopup();
    }

    // ------------------------------------------------------------------ keys and pages

    private static void leftSoft() throws Exception {
        press(((Integer) field("leftSoftKey")).intValue());
    }

    private static void rightSoft() throws Exception {
        press(((Integer) field("rightSoftKey")).intValue());
    }

    /** Menu, Down to the row (sub-row with sub >= 0), Select: once the canvas shows the row focused. */
    private static void menu(int row, int sub) throws Exception {
        String key = AppState.getState() + "=" + (sub < 0 ? row + "=3" : sub + "=4") + "=0=";
        leftSoft();
        for (int i = 0; i < row; i++)
            pressAction(Canvas.DOWN);
        if (sub >= 0)
            pressAction(Canvas.RIGHT);
        for (int i = 0; i < sub; i++)
            pressAction(Canvas.DOWN);
        waitFor("menu row " + key, () -> {
            max99.canv.repaint();
            max99.canv.serviceRepaints();
            return AppState.activeKey.equals(key);
        });
        leftSoft();
    }

    private static void menu(int row) throws Exception {
        menu(row, -1);
    }

    private static void toContacts() {
        for (int i = 0; i < 20 && AppState.getState() != 5; i++)
            pressAction(Canvas.LEFT);
        assertEquals(5, AppState.getState());
    }

    private static void toTab(String name) {
        for (int i = 0; i < 20 && !(AppState.getState() == 7 && AppState.selectedIndex == AppState.itemHeaders.indexOf(name)); i++)
            pressAction(Canvas.RIGHT);
        assertEquals(name, AppState.itemHeaders.elementAt(AppState.selectedIndex));
    }

    /** The page of the tab on display at the tab's counter, or null. */
    private static DocumentSink page(String tab) {
        int i = AppState.itemHeaders.indexOf(tab);
        if (i < 0)
            return null;
        Vector pages = (Vector) AppState.tabTexts.elementAt(i);
        int at = Integer.parseInt("" + AppState.tabCounters.elementAt(i));
        return at < pages.size() ? (DocumentSink) pages.elementAt(at) : null;
    }

    private static String text(String tab) {
        return PageLayoutTest.text(page(tab));
    }

    /** Waits until the stand-in has had more than n requests and the tab is on display with title. */
    private static void waitForPage(String tab, String title, int n) throws Exception {
        waitFor("page " + title + " in tab " + tab, () -> AppState.getState() == 7
                && AppState.itemHeaders.elementAt(AppState.selectedIndex).equals(tab) && page(tab) != null
                && page(tab).getTitle().equals(title) && server.requestCount("") > n
                && AppContext.getInstance().getCurrent() instanceof Scrollbar
                && ((Scrollbar) AppContext.getInstance().getCurrent()).getItem(0) == page(tab).getTarget());
    }

    /** DOWN to the first field of the page, FIRE opens its text box, the text is typed, OK. */
    private static void fillIn(String text) throws Exception {
        pressAction(Canvas.DOWN);
        pressAction(Canvas.FIRE);
        typeInPage(text);
    }

    private static void typeInPage(String text) throws Exception {
        waitFor("the field's text box", () -> max99.dsp.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) max99.dsp.getCurrent();
        box.setString(text);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        listener.setAccessible(true);
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(box))
            if (((Command) c).getCommandType() == Command.OK)
                ((CommandListener) listener.invoke(box)).commandAction((Command) c, box);
        // a user's next key comes once the canvas is back with its back buffer
        waitFor("the canvas", () -> max99.dsp.getCurrent() == max99.canv && field("backBuffer") != null);
    }

    /** DOWN to the submit button (the page's field number n) and FIRE. */
    private static void submit(int n) {
        for (int i = 1; i < n; i++)
            pressAction(Canvas.DOWN);
        pressAction(Canvas.FIRE);
    }

    /** The stand-in's push.php: has the chat server send the page frame to the signed-in user. */
    private static void push(String query) throws Exception {
        URL url = new URL("http://127.0.0.1:" + server.httpPort() + "/max/w/push.php?" + query);
        try (InputStream in = url.openConnection(Proxy.NO_PROXY).getInputStream()) {
            while (in.read() >= 0) {
            }
        }
    }
}
