/*
 * Pushes frames the client never asked for to the signed-in user1 through Push, then waits on
 * AppState for the screen, popup or list each one produces. The tests run in name order and share
 * one session: a_ signs in, and each later test starts where the previous one left the app.
 * server.requestCount checks that every image a frame names is fetched exactly once.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Push;
import standin.StandIn;

/** The server-driven UI: frames the server starts on its own, pushed to user1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerUiTest extends ChatTestBase {

    /** Server alerts; codes 15 and 16 load an image shown above the text. */
    @Test
    public void a_alertsWithAnImage() throws Exception {
        pointAtStandIn();
        signIn("user1", "pass1");
        closePopup();
        for (String code : new String[] {"15", "16"}) {
            // Cleared on each pass, so the later wait sees this alert's image and not the previous
            // one's.
            AppState.headerImage = null;
            Push.frame(server, "user1", Frames.ALERT, code, "Offer " + code, "See the picture",
                    StandIn.SERVER_URL + "smileys/offer" + code + "s.png");
            waitFor("the alert", () -> AppState.popupOpen == 1 && ("Offer " + code).equals(AppState.popupTitle));
            assertEquals("See the picture", AppState.popupText);
            waitFor("the image above it", () -> AppState.headerImage != null);
            // The image URL in the alert's fourth field is fetched once per alert.
            assertEquals(1, server.requestCount("/smileys/offer" + code + "s.png"));
            closePopup();
        }
    }

    /** The list screen 20 for every list code the server sends; Back returns to the screen before. */
    @Test
    public void b_listScreenForEveryListCode() throws Exception {
        // Each list code is paired with the title screen 20 shows; 40 and 44 both give Kick user.
        String[][] lists = {{"40", "Kick user"}, {"41", "Private chat"}, {"42", "Check profile"}, {"43", "Mute user"},
            {"44", "Kick user"}, {"48", "Join Room"}, {"51", "Unblock user"}, {"56", "Add user"}};
        for (String[] l : lists) {
            // Back from the list returns to screen 5, so every pass starts there.
            waitForState(5);
            // The names field ends in a comma, so it splits into exactly two labels; the third
            // field carries the code that picks the title.
            Push.frame(server, "user1", Frames.USER_LIST, "", "ann,bob " + l[0] + ",", l[0]);
            waitForState(20);
            assertEquals(l[1], AppState.currentTitle);
            assertArrayEquals(new String[] {"ann", "bob " + l[0]}, AppState.listLabels);
            rightSoft();
        }
    }

    /** "Show screen N" moves to any state. */
    @Test
    public void c_showScreen() throws Exception {
        Push.frame(server, "user1", Frames.SHOW_SCREEN, "29");
        waitForState(29);
        Push.frame(server, "user1", Frames.SHOW_SCREEN, "5");
        waitForState(5);
    }

    /** The emoticon list update: new codes with their images; "-65536" first resets to the built-in ones. */
    @Test
    public void d_emoticonListUpdate() throws Exception {
        // New codes are appended after the built-in ones, so the first one lands at index builtIn.
        int builtIn = AppState.emoticonCodes.size();
        Push.frame(server, "user1", Frames.EMOTICONS, "", "", "{tulip}\u00ee", "Tulip {tulip}\u00ee", "{tulip}\u00ee");
        waitFor("the new emoticon's image", () -> AppState.emoticonCodes.indexOf("{tulip}") == builtIn
                && AppState.emoticonImages.elementAt(builtIn) instanceof Image);
        assertEquals("Tulip {tulip}", AppState.emoticonLabels.elementAt(builtIn));
        // The image path is the name inside the braces plus "s.png", as {tulip} fetching
        // tulips.png shows.
        assertEquals(1, server.requestCount("/smileys/tulips.png"));
        // With "-65536" the list first falls back to the built-in codes, so {lily} takes the slot
        // {tulip} had.
        Push.frame(server, "user1", Frames.EMOTICONS, "-65536", "", "{lily}\u00ee", "Lily {lily}\u00ee", "{lily}\u00ee");
        waitFor("the reset list", () -> AppState.emoticonCodes.indexOf("{lily}") == builtIn
                && AppState.emoticonImages.elementAt(builtIn) instanceof Image);
        assertFalse(AppState.emoticonCodes.contains("{tulip}"));
        assertEquals(builtIn + 1, AppState.emoticonCodes.size());
    }

    /** Chunked delivery (121/3, 122/3 in version 3): a stream longer than one frame, acked slice by slice. */
    @Test
    public void e_chunkedDelivery() throws Exception {
        // Each name ("user", five digits and a comma) is 10 chars, so the list field alone is
        // 65,000 chars.
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < 6500; i++)
            names.append("user").append(10000 + i).append(',');
        String list = Push.encode(Frames.USER_LIST, "", names.toString(), "48");
        String alert = Push.encode(Frames.ALERT, "0", "Rooms", "Pick one");
        // The screen-5 frame sits between the two lists, so the final state 20 shows the second
        // list was still handled after the screen change.
        Push.chunked(server, "user1", 20000, list, Push.encode(Frames.SHOW_SCREEN, "5"), list, alert);
        waitFor("the last frame of the stream", () -> AppState.popupOpen == 1 && "Pick one".equals(AppState.popupText));
        assertEquals(20, AppState.getState());
        assertEquals(6500, AppState.listLabels.length);
        // 10000 + 6499 gives the last name.
        assertEquals("user16499", AppState.listLabels[6499]);
        closePopup();
    }
}
