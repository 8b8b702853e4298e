package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Push;
import standin.SmsOutbox;

/** Phone authentication (state 1) of an account made without a phone number. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneAuthTest extends ChatTestBase {

    private static final String PHONE = "+15550107777";

    private static void alertSays(String text) throws Exception {
        waitFor("the alert " + text, () -> AppState.popupOpen == 1 && AppState.popupText.startsWith(text));
        closePopup();
    }

    /** The frame that shows state 1 after login. */
    @Test
    public void a_authenticationScreenAfterLogin() throws Exception {
        assertNull(Push.account(server, "newbie", "pw123"));
        pointAtStandIn();
        type(0, "newbie");
        type(1, "pw123");
        select(5);
        waitForState(1);
        closePopup();
    }

    /** Send authentication code refuses a number without '+'; Info shows the help. */
    @Test
    public void b_refusesANumberWithoutPlusAndInfo() throws Exception {
        type(0, "15550107777");
        select(1);
        alertSays("Please enter mobile number in international formate");
        select(5);
        alertSays("Enter your mobile number");
        assertEquals(1, AppState.getState());
    }

    /** Send authentication code: the server's answer makes the phone text the code; Authenticate Me. */
    @Test
    public void c_sendCodeBySmsAndAuthenticate() throws Exception {
        type(0, PHONE);
        select(1);
        alertSays("Authentication code sent to " + PHONE);
        String sms = null;
        for (String l : Files.readAllLines(SmsOutbox.file().toPath()))
            if (l.startsWith(PHONE + "\t"))
                sms = l;
        Matcher m = Pattern.compile("Your authentication code is (\\S+)").matcher(sms);
        assertTrue(sms, m.find() && sms.contains("Username=newbie password=pw123"));
        type(2, "00000000");
        select(3);
        alertSays("The authentication code is wrong");
        type(2, m.group(1));
        select(3);
        alertSays("Your ID is authenticated");
        waitForState(5);
    }

    /** Authenticate Later goes to the contacts. */
    @Test
    public void d_authenticateLater() throws Exception {
        Push.frame(server, "newbie", Frames.AUTH_REQUIRED);
        waitForState(1);
        select(4);
        waitForState(5);
    }
}
