package app;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Peer;

/**
 * The multi-ID set (state 18) and the play-room ("gr") tab. The set is the seeded IDs kick1..kick3
 * (password "Multi"); user2 (a peer) is in the play room Checkers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiSetTest extends ChatTestBase {

    private static Peer peer;

    private static void alertSays(String text) throws Exception {
        waitFor("the alert " + text, () -> AppState.popupOpen == 1 && AppState.popupText.startsWith(text));
        closePopup();
    }

    /** Save set and Help (Play room setup). */
    @Test
    public void a_saveSetAndHelp() throws Exception {
        pointAtStandIn();
        signIn("user1", "pass1");
        closePopup();
        pressAction(Canvas.RIGHT);
        waitForState(6);
        menu(5, -1);                                 // Play room setup
        waitForState(18);
        type(0, "kick1");
        type(1, "Multi");
        select(2);                                   // Save set
        alertSays("Setup complete!");
        assertEquals("kick1", record(15));
        assertEquals("Multi", record(16));
        select(5);                                   // Help
        alertSays("Create 12 IDs");
    }

    /** Login multi set: the web request signs the set's IDs in; the server tells which. */
    @Test
    public void b_loginMultiSet() throws Exception {
        select(3);                                   // Login multi set
        alertSays("3 IDs signed in: kick1, kick2, kick3");
        waitForState(6);
    }

    /** In a play room's "gr" tab: Bring multi, then Multi message goes out from every ID. */
    @Test
    public void c_bringMultiAndMultiMessage() throws Exception {
        select(19);                                  // Play rooms: Checkers
        waitFor("the play room tab", () -> tab("Checkers") >= 0 && AppState.getState() == 7);
        assertEquals("gr", AppState.itemTypeList.elementAt(tab("Checkers")));
        peer = peer("user2", "pass2");
        peer.send(103, 1, "Checkers");
        menu(3, -1);                                 // Bring multi
        waitFor("the set in the room", () -> lines("Checkers").contains("kick3: kick3 joined the room"));
        menu(1, -1);                                 // Multi message
        waitFor("the text box", () -> max99.curr == AppState.inputBox);
        AppState.inputBox.setString("hello from the set");
        command("sendCommand");
        waitFor("the set's lines", () -> lines("Checkers").contains("kick1: hello from the set\nkick2: hello from the set\n"
                + "kick3: hello from the set"));
        assertEquals(0, AppState.inputMode);
    }

    /** Watch id: Kick lists the room; Multikick kicks the user picked; Leave multi. */
    @Test
    public void d_multikickWatchIdAndLeave() throws Exception {
        menu(2, 0);                                  // Watch id: Kick
        pick("user2");
        waitFor("user2 kicked by user1", () -> lines("Checkers").contains("user2 has been kicked by user1"));
        peer.send(103, 1, "Checkers");
        waitFor("user2 back", () -> lines("Checkers").contains("user2 has joined"));
        menu(0, -1);                                 // Multikick
        pick("user2");
        waitFor("the kick", () -> lines("Checkers").contains("user2 was kicked by the multi set"));
        String[] a = peer.await(Frames.ALERT);
        while (!a[3].equals("You were kicked from Checkers"))
            a = peer.await(Frames.ALERT);
        menu(5, -1);                                 // Leave multi
        waitFor("the set gone", () -> lines("Checkers").contains("kick3: kick3 left the room"));
    }

    /** Logout multi set; then a multi command is refused. */
    @Test
    public void e_logoutMultiSet() throws Exception {
        menu(4, -1);                                 // Multi setup
        waitForState(18);
        select(4);                                   // Logout multi set
        alertSays("Your multi set disconnected");
        waitForState(7);
        menu(3, -1);                                 // Bring multi
        alertSays("Your multi set kick1 is not signed in");
    }
}
