package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Peer;
import standin.Push;

/**
 * Other IM accounts (state 30): the "yah" and "nim" gateways, their contacts, chats and rooms
 * with the captcha. user2 (a peer) signs in to the gateways as bob and bobnim.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImAccountsTest extends ChatTestBase {

    private static Peer peer;

    /** A GET through the stand-in's web port, as the client's requests go. */
    private static String get(String url) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.httpPort()));
        InputStream in = new URL(url).openConnection(proxy).getInputStream();
        String s = new String(in.readAllBytes(), "ISO-8859-1");
        in.close();
        return s;
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "ISO-8859-1");
    }

    private static ContactGroup group(String name) {
        return (ContactGroup) AppState.contactGroups.get(name);
    }

    private static void imSetup() throws Exception {
        closePopup();
        waitForState(5);
        menu(3, -1);                                 // Other IM setting
        waitForState(30);
    }

    /** Writes a line in the selected tab and waits until the canvas is back. */
    private static void say(String text) throws Exception {
        write(text);
        waitFor("the canvas", () -> max99.canv.isShown() && field("backBuffer") != null);
    }

    /** Right through the screens until the tab with this name shows. */
    private static void show(String name) {
        closePopup();
        for (int i = 0; i < 20 && !(AppState.getState() == 7 && name.equals(AppState.contactId)); i++)
            pressAction(Canvas.RIGHT);
        assertEquals(name, AppState.contactId);
    }

    /** Save; Login yahoo: the helper's answer goes back as 31/10, then the gateway contacts and rooms. */
    @Test
    public void a_saveAndLoginYahoo() throws Exception {
        pointAtStandIn();
        signIn("user1", "pass1");
        imSetup();
        type(0, "alice");
        type(1, "ypass");
        type(12, "alnim");
        type(13, "npass");
        select(17);                                  // Save
        waitFor("the saved alert", () -> "IM details saved".equals(AppState.popupText));
        assertEquals("alice", record(36));
        assertEquals("npass", record(43));
        closePopup();
        select(2);                                   // Login yahoo
        waitFor("the Yahoo contacts and rooms", () -> group("Yahoo") != null
                && AppState.chatRoomsData.startsWith("Electronics:1;"));
        peer = peer("user2", "pass2");
        peer.send(30, 10, "bob", "bpass", "5", "hi");
        String[] l = peer.await(Frames.YAH_LOGIN);
        peer.send(31, 10, get(l[4] + "?user=bob&pass=bpass&chal=" + l[3] + "&nick=user2").trim());
        waitFor("bob among alice's Yahoo contacts", () -> group("Yahoo").onlineCount == 1);
    }

    /** A gateway chat ("yah") from Options "Yahoo Chat" on bob's row: 33/10 reaches bob as 190/1 type 5, and back. */
    @Test
    public void b_yahooChat() throws Exception {
        closePopup();
        focusKey("5=-1=8=bob=");
        rightSoft();                                 // Options
        pick("Yahoo Chat");
        waitFor("the chat with bob", () -> AppState.getState() == 7 && "bob".equals(AppState.contactId));
        assertEquals("yah", AppState.itemTypeList.elementAt(AppState.selectedIndex));
        say("hi bob");
        String[] m = peer.await(Frames.PRIVATE_MESSAGE);
        assertEquals("alice|hi bob|-1:0:5", m[1] + "|" + m[2] + "|" + m[3]);
        peer.send(33, 10, "alice", "hello alice");
        waitFor("bob's line", () -> lines("bob").contains("bob: hello alice"));
    }

    /** A gateway room ("yahr"): captcha, join, room users, private chat, help, leave. */
    @Test
    public void c_yahooRoomWithCaptcha() throws Exception {
        while (AppState.getState() != 6)
            pressAction(Canvas.LEFT);
        select(6);                                   // Yahoo Chat rooms
        select(7);                                   // Electronics:1
        waitForState(31);
        assertTrue(AppState.captchaImage != null);
        closePopup();
        type(0, Push.captcha("alice"));
        select(1);                                   // Join Room
        waitFor("the room tab", () -> tab("Electronics:1") >= 0 && AppState.getState() == 7);
        assertEquals("yahr", AppState.itemTypeList.elementAt(tab("Electronics:1")));
        peer.send(35, 10, "Electronics:1", "-1");
        String[] c = peer.await(Frames.YAH_CAPTCHA);
        get(c[2] + "?user=bob&curl=" + enc(c[1]));
        get(c[2] + "?ques=" + enc(c[1] + Push.captcha("bob")));
        waitFor("bob in the room", () -> AppState.yahooRoomUsers.equals("alice,bob,"));
        say("hello room");
        String[] m = peer.await(Frames.ROOM_MESSAGE);
        while (m[1].equals("system"))
            m = peer.await(Frames.ROOM_MESSAGE);
        assertEquals("alice|Electronics:1|hello room|-1:0:6", m[1] + "|" + m[2] + "|" + m[3] + "|" + m[4]);
        peer.send(34, 10, "Electronics:1", "hi all");
        waitFor("bob's room line", () -> lines("Electronics:1").contains("bob: hi all"));
        menu(0, -1);                                 // Help
        waitFor("the help", () -> AppState.popupText.startsWith("For a list of supported yahoo room commands"));
        closePopup();
        menu(1, -1);                                 // Private chat
        pick("bob");
        waitFor("the chat with bob", () -> AppState.getState() == 7 && "bob".equals(AppState.contactId));
        show("Electronics:1");
        menu(2, -1);                                 // Leave
        waitFor("the room tab closed", () -> tab("Electronics:1") < 0 && AppState.popupOpen == 0);
    }

    /** Login nimbuzz, a "nim" chat from bobnim's row, the offline bob deleted from Yahoo, Logout nimbuzz. */
    @Test
    public void d_nimbuzzLoginChatLogout() throws Exception {
        while (AppState.getState() != 5)
            pressAction(Canvas.LEFT);
        imSetup();
        select(14);                                  // Login nimbuzz
        waitFor("the Nimbuzz contacts", () -> group("Nimbuzz") != null);
        peer.send(0, 10, "bobnim", "bn", "5", "hi");
        waitFor("bobnim online", () -> group("Nimbuzz").onlineCount == 1);
        closePopup();
        press('1');                                  // the first row
        focusKey("5=-1=6=bobnim=");
        pressAction(Canvas.FIRE);
        waitFor("the chat with bobnim", () -> AppState.getState() == 7 && "bobnim".equals(AppState.contactId));
        assertEquals("nim", AppState.itemTypeList.elementAt(AppState.selectedIndex));
        say("hey bobnim");
        String[] m = peer.await(Frames.PRIVATE_MESSAGE);
        assertEquals("alnim|hey bobnim|-1:0:4", m[1] + "|" + m[2] + "|" + m[3]);
        peer.send(1, 10, "alnim", "hey");
        waitFor("bobnim's line", () -> lines("bobnim").contains("bobnim: hey"));
        while (AppState.getState() != 5)
            pressAction(Canvas.LEFT);
        peer.send(39, 10);                           // bob logs out of Yahoo
        waitFor("bob offline", () -> group("Yahoo").onlineCount == 0);
        press('1');                                  // the first row
        focusKey("5=-1=9=bob=");
        rightSoft();                                 // Options
        pick("Delete Yahoo contact");
        waitFor("bob deleted", () -> group("Yahoo").totalCount == 0);
        imSetup();
        select(15);                                  // Logout nimbuzz
        waitFor("the Nimbuzz group gone", () -> group("Nimbuzz") == null);
    }

    /** Logout yahoo; Login configured IMs signs in to both again. */
    @Test
    public void e_logoutYahooAndLoginConfigured() throws Exception {
        select(3);                                   // Logout yahoo
        waitFor("the Yahoo group gone", () -> group("Yahoo") == null);
        imSetup();
        select(18);                                  // Login configured IMs
        waitFor("the alert", () -> AppState.popupText.endsWith("login command(s) have been sent successfully"));
        waitFor("both gateways", () -> group("Yahoo") != null && group("Nimbuzz") != null);
    }

    /** Auto login all IMs: after the next sign-in both gateways sign in by themselves. */
    @Test
    public void f_autoLoginAfterSignIn() throws Exception {
        imSetup();
        select(16);                                  // Auto login all IMs
        select(17);                                  // Save
        waitFor("the saved alert", () -> "IM details saved".equals(AppState.popupText));
        closePopup();
        rightSoft();
        waitForState(5);
        menu(6, -1);                                 // Logout
        waitForState(2);
        AppState.contactGroups.clear();
        signIn("user1", "pass1");
        waitFor("both gateways after sign-in", () -> group("Yahoo") != null && group("Nimbuzz") != null);
        assertFalse(group("Nimbuzz").totalCount == 0);
    }
}
