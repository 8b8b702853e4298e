package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up and first-run install, Update emoticons and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest extends ChatTestBase {

    // First run (empty RMS): the "Installing.." popup, the 45 defaults written, the popup closed;
    // the sheet fetched from the web stand-in once and kept in the cache "MAX99_3".
    @Test
    public void a_firstRunWritesTheDefaultsAndFetchesTheEmoticonSheetOnce() throws Exception {
        assertEquals("Installing..", AppState.popupText);
        assertEquals(0, AppState.popupOpen);
        ChatProtocol store = new ChatProtocol();
        store.open();
        assertEquals(45, store.recordCount());
        assertEquals("20999", store.read(10));
        store.close();
        waitFor("the emoticon sheet", () -> AppState.smileysImage != null);
        assertEquals(1, server.requestCount("/smileys/f.png"));
        assertNotNull(unnamed.ImageCache.get("MAX99_3", "smileys"));
    }

    // Settings > Update emoticons drops the cache, fetches and cuts the sheet again and
    // sends the logout, which ends on Login.
    @Test
    public void b_updateEmoticonsFetchesTheSheetAgain() throws Exception {
        pointAtStandIn();
        signIn("user1", "pass1");
        closePopup();
        final Image before = AppState.smileysImage;
        menu(4, -1);
        waitForState(8);
        select(16);
        waitFor("the update popup", () -> AppState.popupOpen == 1
                && AppState.popupText.equals("Emoticons being updated..."));
        waitFor("the sheet fetched again", () -> server.requestCount("/smileys/f.png") == 2
                && AppState.smileysImage != before);
        assertNotNull(unnamed.ImageCache.get("MAX99_3", "smileys"));
        waitForState(2);
    }

    // Exit on Login's right soft key ends the MIDlet (the emulator shows its launcher).
    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        closePopup();
        // the key alone: once the MIDlet has ended, serviceRepaints (in press) never returns
        max99.canv.keyPressed(((Integer) field("rightSoftKey")).intValue());
        waitFor("the MIDlet ended", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != AppState.displayHost);
    }
}
