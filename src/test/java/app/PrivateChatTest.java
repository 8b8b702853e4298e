package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Peer;

/**
 * Private chat, composing, emoticons and quick texts, and moving between contacts, rooms and
 * tabs; user2 and user3 are raw-socket peers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrivateChatTest extends ChatTestBase {

    private static Peer user2;
    private static Peer user3;

    private static String nextLine(Peer p) throws Exception {
        return p.await(Frames.PRIVATE_MESSAGE)[2];
    }

    /** Chat with an online contact chosen in the list, both ways. */
    @Test
    public void a_privateChatFromTheContactList() throws Exception {
        pointAtStandIn();
        user2 = peer("user2", "pass2");
        signIn("user1", "pass1");
        closePopup();
        focusKey("5=-1=1=user2=");
        pressAction(Canvas.FIRE);
        waitFor("the user2 tab", () -> tab("user2") == 0 && AppState.getState() == 7);
        write("hi user2");
        assertEquals("hi user2", nextLine(user2));
        assertTrue(lines("user2").contains("user1: hi user2"));
        write("   ");                                // a blank box sends nothing and stays up
        assertEquals(AppState.inputBox, max99.curr);
        AppState.inputBox.setString("then this");
        command("sendCommand");
        assertEquals("then this", nextLine(user2));
        user2.send(190, 1, "hello user1", "user1");
        waitFor("user2's line", () -> lines("user2").contains("user2: hello user1"));
    }

    /** The text box with Add emoticon, Add QText, Add User, Back; Use last message. */
    @Test
    public void b_composeWithEmoticonQuickTextAndUser() throws Exception {
        pressAction(Canvas.FIRE);
        waitFor("the text box", () -> max99.curr == AppState.inputBox);
        command("quickCommand");                    // Add emoticon
        waitFor("the emoticon grid", () -> AppState.getState() == 21 && !AppState.activeKey.equals(""));
        String code = AppState.activeKey;
        pressAction(Canvas.FIRE);
        waitFor("the emoticon in the box", () -> max99.curr == AppState.inputBox);
        command("addQuickCommand");                 // Add QText
        String quick = AppState.contentStrings[30];
        pick(quick);
        waitFor("the quick text in the box", () -> max99.curr == AppState.inputBox);
        command("editCommand");                     // Add User: the tab's user on a private tab
        assertEquals((code + quick).trim() + " user2 ", AppState.inputBox.getString());
        command("sendCommand");
        assertEquals((code + quick).trim() + " user2", nextLine(user2));
        pressAction(Canvas.FIRE);
        AppState.inputBox.setString("not sent");
        command("clearCommand");                    // Back
        assertEquals("", AppState.inputBox.getString());
        assertEquals(7, AppState.getState());
        user2.send(190, 1, "say it again", "user1");
        waitFor("user2's line", () -> lines("user2").contains("say it again"));
        menu(5, 1);                                 // More: Use last message
        waitFor("the last line in the box", () -> max99.curr == AppState.inputBox);
        assertEquals("say it again", AppState.inputBox.getString());
        command("clearCommand");
    }

    /** Inline active typing with digits, '#', a multi-tap letter and CLEAR. */
    @Test
    public void c_activeTyping() throws Exception {
        pressAction(Canvas.RIGHT);                  // the only tab: back to Contacts
        waitForState(5);
        settings(5);                                // Use Active typing
        pressAction(Canvas.RIGHT);
        pressAction(Canvas.RIGHT);
        waitForState(7);
        rightSoft();                                // Write: the input bar
        assertEquals(1, AppState.inlineInput);
        press('#');                                 // digits
        press('1');
        press('2');
        press('3');
        press(-8);                                  // CLEAR
        press('#');                                 // letters: one tap of 2 is 'a'
        press('2');
        assertEquals("12a", AppState.inlineText);
        leftSoft();                                 // Write message menu: Add QText
        pick("Add QText");
        pick(AppState.contentStrings[31]);
        waitForState(7);
        pressAction(Canvas.FIRE);
        assertEquals(("12a" + AppState.contentStrings[31]).trim(), nextLine(user2));
        assertEquals(0, AppState.inlineInput);
        pressAction(Canvas.RIGHT);
        settings(5);
    }

    /** Chat by name and to an offline user; Left/Right, unread marks, Close chat. */
    @Test
    public void d_privateChatScreenAndMovingBetweenTabs() throws Exception {
        menu(5, 3);                                 // More: Private chat
        waitForState(27);
        type(0, "User3");
        select(1);
        waitFor("the user3 tab", () -> tab("user3") == 1 && AppState.getState() == 7);
        write("are you there");
        waitFor("the offline alert", () -> AppState.popupOpen == 1);
        assertEquals("user3 is offline", AppState.popupText);
        closePopup();
        user2.send(190, 1, "unread line", "user1");
        waitFor("the unread mark on user2", () -> "1".equals(AppState.itemStates.elementAt(0)));
        pressAction(Canvas.LEFT);
        assertEquals(0, AppState.selectedIndex);
        assertEquals("0", AppState.itemStates.elementAt(0));
        pressAction(Canvas.LEFT);
        assertEquals(6, AppState.getState());
        pressAction(Canvas.LEFT);
        assertEquals(5, AppState.getState());
        pressAction(Canvas.LEFT);                   // from Contacts to the last tab
        assertEquals(7, AppState.getState());
        assertEquals(1, AppState.selectedIndex);
        menu(6, -1);                                // Close chat
        assertEquals(-1, tab("user3"));
        pressAction(Canvas.RIGHT);
        assertEquals(5, AppState.getState());
        pressAction(Canvas.RIGHT);
        assertEquals(6, AppState.getState());
        pressAction(Canvas.RIGHT);
        assertEquals(7, AppState.getState());
        assertEquals("user2", AppState.contactId);
    }

    /** Close all chats; over the PVT chat limit an incoming chat gets the reject text. */
    @Test
    public void e_closeAllChatsAndTheChatLimit() throws Exception {
        pressAction(Canvas.RIGHT);
        waitForState(5);
        menu(5, 2);                                 // More: Close all chats
        assertEquals(0, AppState.itemHeaders.size());
        menu(5, 2);                                 // again, with no chat open
        assertEquals(0, AppState.menuOpen);
        settings(7, "1");                           // PVT chat limit 1
        focusKey("5=-1=1=user2=");
        pressAction(Canvas.FIRE);
        waitFor("the user2 tab", () -> tab("user2") == 0 && AppState.getState() == 7);
        menu(5, 1);                                 // Use last message: the new tab has none
        waitFor("the no-text alert", () -> AppState.popupOpen == 1);
        closePopup();
        user3 = peer("user3", "pass3");
        user3.send(190, 1, "hi user1", "user1");
        assertEquals("[Auto reply] " + AppState.contentStrings[49], nextLine(user3));
        assertEquals(-1, tab("user3"));
        user2.send(190, 1, "still signed in", "user1");   // the refused line did not end the session
        waitFor("user2's line", () -> lines("user2").contains("user2: still signed in"));
    }
}
