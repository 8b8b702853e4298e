package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Peer;

/** Log in, browse the contact list and groups, log out, and the errors on the way. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest extends AppHarness {

    private static void waitForAlert(final String text) throws Exception {
        waitFor("the alert \"" + text + "\"", () -> AppState.popupOpen == 1 && AppState.popupText.indexOf(text) >= 0);
    }

    /** Sign in with Connection setting pointing at a port: the alert the connection shows, still on Login. */
    private static void signInAt(int port, String alert) throws Exception {
        select(7);
        waitForState(3);
        type(1, "" + port);
        select(2);
        waitForState(2);
        closePopup();
        type(0, "user1");
        type(1, "pass1");
        select(5);
        waitForAlert(alert);
        assertEquals(2, AppState.getState());
        closePopup();
    }

    // Login errors: a refused connection and a server that drops the socket both alert and stay on Login.
    @Test
    public void a_connectionRefusedAndServerDropAlertOnLogin() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        pointAtStandIn();
        signInAt(port, "Connection refused");
        final ServerSocket dropper = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                Socket s = dropper.accept();
                s.getInputStream().read();
                s.close();
            } catch (Exception e) {
                // the test fails on the missing alert
            }
        });
        t.start();
        signInAt(dropper.getLocalPort(), "closed by server");
        dropper.close();
    }

    // A wrong password shows the server's alert and stays on Login.
    @Test
    public void b_wrongPasswordAlertsAndStaysOnLogin() throws Exception {
        pointAtStandIn();
        type(0, "user1");
        type(1, "wrong");
        select(5);
        waitForAlert("Wrong username or password");
        assertEquals(2, AppState.getState());
        closePopup();
    }

    private static Peer user2;

    // Sign in; the group shows [online/total] and user2 with the status message.
    @Test
    public void c_signInShowsTheContactsAndGroups() throws Exception {
        user2 = peer("user2", "pass2");
        signIn("user1", "pass1");
        closePopup();
        assertTrue(Account.loginTime > 0);
        ContactGroup friends = (ContactGroup) AppState.contactGroups.get("Friends");
        assertEquals(1, friends.onlineCount);
        assertEquals(1, friends.totalCount);
        assertEquals("user2", ContactGroup.getOnlineNames()[0]);
        focus(5);                           // groups are open: the Friends row (4), then user2
        assertEquals("5=-1=1=user2=", AppState.activeKey);
        assertEquals("Hello from user2", ((ReportRecord) AppState.itemsById.get("user2")).statusText);
    }

    // Menu > Logout returns to Login; user2 sees user1 go offline.
    @Test
    public void d_logout() throws Exception {
        press(((Integer) field("leftSoftKey")).intValue());
        for (int i = 0; i < 6; i++)
            pressAction(javax.microedition.lcdui.Canvas.DOWN);
        press(((Integer) field("leftSoftKey")).intValue());
        waitForState(2);
        String[] p;
        do
            p = user2.await(Frames.PRESENCE);
        while (!p[1].equals("user1") || !p[2].equals("2"));
    }
}
