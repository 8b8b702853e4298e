package app;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Peer;

/** A group chat made from a private tab; user2 and user3 are raw-socket peers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupChatTest extends ChatTestBase {

    private static Peer user2;
    private static Peer user3;

    /** The next group line a peer gets as "sender text", past the server's notices and its own echo. */
    private static String groupLine(Peer p, String self) throws Exception {
        String[] f = p.await(Frames.GROUP_MESSAGE);
        while (f[1].equals("system") || f[1].equals(self))
            f = p.await(Frames.GROUP_MESSAGE);
        return f[1] + " " + f[3];
    }

    /** Create a group with user2, invite user3, all three talk, Close GC leaves it. */
    @Test
    public void a_createInviteTalkAndClose() throws Exception {
        pointAtStandIn();
        user2 = peer("user2", "pass2");
        user3 = peer("user3", "pass3");
        signIn("user1", "pass1");
        closePopup();
        // user3 becomes a contact first: its add request, accepted on the Add Request screen
        StringBuffer token = new StringBuffer();
        for (int i = 0; i < 5; i++)
            token.append((char) ("user3".charAt(i) + 39 + i));
        user3.send(50, 1, "user1", "add me", token.toString(), "1", "1");
        waitForState(10);
        shown();
        select(0);                                  // Add to contact list
        waitFor("user3 online in the contacts", () -> java.util.Arrays.asList(ContactGroup.getOnlineNames()).contains("user3")
                && AppState.popupOpen == 1 && "user3 is now in your contacts".equals(AppState.popupText));
        closePopup();
        focusKey("5=-1=1=user2=");
        pressAction(Canvas.FIRE);
        waitFor("the user2 tab", () -> tab("user2") == 0 && AppState.getState() == 7);
        menu(4, -1);                                // Create group
        pick("user2");
        waitFor("the group tab", () -> tab("Group 1") >= 0 && "Group 1".equals(AppState.contactId)
                && AppState.getState() == 7);
        assertEquals("Group 1", user2.await(Frames.GROUP_JOINED)[1]);
        menu(0, -1);                                // Invite friend
        pick("user3");
        assertEquals("user3", user3.await(Frames.GROUP_JOINED)[2]);
        waitFor("the invite notice", () -> lines("Group 1").contains("user1 invited user3"));
        write("hello group");
        assertEquals("user1 hello group", groupLine(user2, "user2"));
        assertEquals("user1 hello group", groupLine(user3, "user3"));
        user3.send(243, 1, "Group 1", "hi all");
        waitFor("user3's line", () -> lines("Group 1").contains("user3: hi all"));
        assertEquals("user3 hi all", groupLine(user2, "user2"));
        menu(4, -1);                                // Close GC
        waitFor("the group tab closed", () -> tab("Group 1") < 0 && AppState.popupOpen == 0);
        user2.send(243, 1, "Group 1", "still here");
        assertEquals("user2 still here", groupLine(user3, "user3"));
        assertEquals(-1, tab("Group 1"));
    }
}
