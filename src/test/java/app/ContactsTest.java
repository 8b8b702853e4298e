package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Peer;

/**
 * Presence updates, own presence, the status message, adding a contact, answering add requests,
 * block / block list / unblock and deleting a contact. The app signs in as user1; user2 and user3
 * are peers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest extends ChatTestBase {

    private static Peer user2;
    private static Peer user3;

    /** Focuses the contact row of this user on the Contacts screen. */
    private static void focusContact(String user) throws Exception {
        press('1');                                 // the first row
        for (int i = 0; i < 30 && !AppState.activeKey.endsWith("=" + user + "="); i++)
            pressAction(Canvas.DOWN);
        assertEquals(user, AppState.activeKey.split("=")[3]);
    }

    /** Reads the peer's frames until a presence frame for user with this presence and op. */
    private static String[] presence(Peer peer, String user, String presence, String op) throws Exception {
        String[] p;
        do
            p = peer.await(Frames.PRESENCE);
        while (!p[1].equals(user) || !p[2].equals(presence) || !p[3].equals(op));
        return p;
    }

    private static ReportRecord contact(String user) {
        return (ReportRecord) AppState.itemsById.get(user);
    }

    /** Waits for the alert with this text and closes it. */
    private static void closeAlert(final String text) throws Exception {
        waitFor("the alert \"" + text + "\"", () -> AppState.popupOpen == 1 && AppState.popupText.equals(text));
        closePopup();
    }

    /** Add Request (10) shows the request (the frame sets the state before it queues the request). */
    private static void waitForRequest(final String message) throws Exception {
        waitFor("the add request", () -> AppState.getState() == 10 && AppState.addRequestMessages.size() > 0
                && AppState.addRequestIds.size() > 0 && AppState.addRequestMessages.lastElement().equals(message));
    }

    private static void waitForIndicator(final String text) throws Exception {
        waitFor("\"" + text + "\" at the top", () -> AppState.presenceNotice.equals(text));
    }

    // user2 goes busy and sets a status message; user1 sees "user2 is busy" and the message.
    @Test
    public void a_presenceUpdatesOfAContact() throws Exception {
        user2 = peer("user2", "pass2");
        user3 = peer("user3", "pass3");
        pointAtStandIn();
        signIn("user1", "pass1");
        closePopup();
        user2.send(194, 1, "4", "");
        waitForIndicator("user2 is busy");
        user2.send(194, 1, "", "In a meeting");
        waitFor("user2's status message", () -> contact("user2").statusText.equals("In a meeting"));
        assertEquals("4", contact("user2").presence);
    }

    // The own-name row, list "Change presence" (52), Busy; user2 sees user1 is busy.
    @Test
    public void b_ownPresence() throws Exception {
        select(0);
        pick("Busy");
        waitFor("[Busy] after the own name", () -> AppState.presenceLabel.equals("Busy"));
        assertEquals(5, AppState.getState());
        presence(user2, "user1", "4", "3");
    }

    // The status row, Status Update (32), Submit; user2 gets the message.
    @Test
    public void c_statusMessage() throws Exception {
        select(1);
        waitForState(32);
        type(0, "Out for lunch");
        select(1);
        closeAlert("Your status message is updated");
        assertEquals("Out for lunch", AppState.statusMessage);
        assertEquals("Out for lunch", presence(user2, "user1", "4", "3")[4]);
    }

    // Menu > Add contact (13); user3 gets the request and accepts; both lists show the other.
    @Test
    public void d_addContact() throws Exception {
        menu(0, -1);
        waitForState(13);
        type(0, "user3");
        type(1, "Hi, it is user1");
        select(2);
        closePopup();
        String[] request = user3.await(Frames.ADD_REQUEST);
        assertEquals("user1", request[1]);
        assertEquals("Hi, it is user1", request[2]);
        user3.send(50, 1, "user1", "", ChatHandler.encryptString("user3", 39), "0", "1");
        waitFor("user3 in the contacts", () -> contact("user3") != null);
        assertEquals("Friends", contact("user3").groupName);
        ContactGroup friends = (ContactGroup) AppState.contactGroups.get("Friends");
        assertEquals(2, friends.onlineCount);
        assertEquals(2, friends.totalCount);
        presence(user3, "user1", "4", "1");
        closeAlert("user3 accepted your add request");
    }

    // Options on user3's row, list 46, Delete contact; both leave each other's lists.
    @Test
    public void e_deleteContact() throws Exception {
        focusContact("user3");
        rightSoft();
        pick("Delete contact");
        waitFor("user3 gone", () -> contact("user3") == null);
        assertEquals(1, ((ContactGroup) AppState.contactGroups.get("Friends")).totalCount);
        presence(user3, "user1", "", "2");
    }

    // user3's request is accepted on Add Request (10); a second one is rejected.
    @Test
    public void f_answerAddRequests() throws Exception {
        String token = ChatHandler.encryptString("user3", 39);
        user3.send(50, 1, "user1", "Add me", token, "1", "1");
        waitForRequest("Add me");
        select(0);
        waitFor("user3 in the contacts", () -> contact("user3") != null);
        presence(user3, "user1", "4", "1");
        closeAlert("user3 is now in your contacts");
        user3.send(52, 1, "user1");
        waitFor("user3 gone", () -> contact("user3") == null);
        user3.send(50, 1, "user1", "Again", token, "1", "1");
        waitForRequest("Again");
        select(1);
        closeAlert("Add request from user3 rejected");
        assertEquals(5, AppState.getState());
        assertNull(contact("user3"));
    }

    // Chat with user2, Contact options > Block; Menu > More > Block list, unblock user2.
    @Test
    public void g_blockAndUnblock() throws Exception {
        focusContact("user2");
        pressAction(Canvas.FIRE);
        waitForState(7);
        menu(0, 1);
        closeAlert("user2 is blocked");
        presence(user2, "user1", "2", "3");
        menu(6, -1);                                // Close chat
        waitForState(5);
        menu(5, 1);
        pick("user2");
        closeAlert("user2 is unblocked");
        presence(user2, "user1", "4", "3");
        assertEquals(5, AppState.getState());
    }
}
