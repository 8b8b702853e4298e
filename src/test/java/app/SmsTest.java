package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import standin.SmsOutbox;

/**
 * The authentication-code SMS and Invite friend, through the phone's outbox (the "sms://"
 * stand-in the harness registers with "--impl standin.SmsOutbox").
 */
public class SmsTest extends ChatTestBase {

    static List<String> outbox(int lines) throws Exception {
        waitFor(lines + " SMS in the outbox", () -> SmsOutbox.file().exists()
                && Files.readAllLines(SmsOutbox.file().toPath()).size() == lines);
        return Files.readAllLines(SmsOutbox.file().toPath());
    }

    /** A new account texts itself its code, authenticates with it, then invites a friend. */
    @Test
    public void authenticationCodeThenInviteFriend() throws Exception {
        FilesTest.phoneFiles();
        FilesTest.get(standin.StandIn.SERVER_URL + "signup.php?user=newbie&password=pw9");
        pointAtStandIn();
        type(0, "newbie");
        type(1, "pw9");
        select(5);                                   // Sign in
        waitForState(1);
        closePopup();
        type(0, "+15550199999");
        select(1);                                   // Send authentication code
        String sms = outbox(1).get(0);
        String head = "+15550199999\tUsername=newbie password=pw9 Your authentication code is ";
        assertTrue(sms, sms.startsWith(head));
        closePopup();
        type(2, sms.substring(head.length(), head.length() + 8));
        select(3);                                   // Authenticate Me
        waitFor("the authenticated alert", () -> "Your ID is authenticated".equals(AppState.popupText));
        closePopup();
        waitForState(5);
        menu(5, 0);                                  // More: Invite friend
        waitForState(9);
        type(0, "5550177");              // a numeric box: digits only, within an int here
        type(1, "Ann");
        select(2);                                   // Invite friend
        assertEquals("5550177\tAnn invites you to join max99 mobile instant messenger, you can download max99"
                + " from wap.messenger.example", outbox(2).get(1));
        waitFor("the sent alert", () -> "Invitation sent to 5550177".equals(AppState.popupText));
    }
}
