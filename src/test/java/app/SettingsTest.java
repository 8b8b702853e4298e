package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Push;

/**
 * Settings (and settings kept across runs), Quick texts (Edit QText), About, Minimize and Key
 * mapping; the theme and the popup/menu checks.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends ChatTestBase {

    private static void waitForAlert(final String text) throws Exception {
        waitFor("the alert \"" + text + "\"", () -> AppState.popupOpen == 1 && AppState.popupText.equals(text));
    }

    /** The colour at (x, y) of the frame last painted, read between paints on the event thread. */
    private static int pixel(final int x, final int y) throws Exception {
        final int[] rgb = new int[2];
        final Image frame = (Image) field("backBuffer");
        max99.dsp.callSerially(() -> {
            frame.getRGB(rgb, 0, 1, x, y, 1, 1);
            rgb[1] = 1;
        });
        waitFor("the pixel", () -> rgb[1] == 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Focuses an item and paints the whole frame again; the top of the item as drawn. */
    private static int top(int item) throws Exception {
        focus(item);
        max99.canv.repaint();
        max99.canv.serviceRepaints();
        return ((int[]) field("rowTops"))[AppState.getState()];
    }

    // Settings: check boxes, PVT chat limit, reject text, a theme radio; Save writes the records
    // the constructor reads at the next start. The theme colours the title bar, check boxes,
    // radios, text boxes and rows. "Use Animated emoticons" (on by default) makes the 680 ms
    // RefreshTask alternate the two emoticon tile sets.
    @Test
    public void a_settingsSaveWritesTheRecordsReadAtStart() throws Exception {
        pointAtStandIn();
        signIn("user1", "pass1");
        closePopup();
        menu(4, -1);
        waitForState(8);
        waitFor("the animated emoticons' first set", () -> Options.firstEmoticonFrame);
        waitFor("the animated emoticons' second set", () -> !Options.firstEmoticonFrame);
        select(0);                                  // Sound on: off
        select(6);                                  // Use Animated emoticons: off
        type(7, "2");                               // PVT chat limit
        type(8, "Not now");                         // private chat reject text
        select(12);                                 // theme: Blue
        final int blueAccent = 0x6464FF, blueFrame = 0x4727FA;
        assertEquals(blueFrame, pixel(12, 2));                        // title bar
        assertEquals(blueFrame, pixel(8, top(12) + 5));               // radio
        assertEquals(blueAccent, pixel(10, top(0) + 8));              // check box
        assertEquals(blueAccent, pixel(9, top(7) + 21));              // text box
        select(17);                                 // Save
        waitForAlert("Settings saved!");
        assertEquals(5, AppState.getState());
        String[] expected = {"5", "0", "8", "1", "11", "0", "14", "1", "18", "0", "33", "0", "34", "2",
                "35", "Not now"};
        for (int i = 0; i < expected.length; i += 2)
            assertEquals("record " + expected[i], expected[i + 1], record(Integer.parseInt(expected[i])));
        closePopup();
        assertEquals(blueFrame, pixel(5, top(3) + 5));                // a group row on Contacts
        assertEquals("-1=-1=[group]=1=", AppState.activeKey);
    }

    // A server alert over the open options menu closes without closing the menu.
    @Test
    public void b_alertAndOptionsMenuOpenAndCloseApart() throws Exception {
        leftSoft();
        assertEquals(1, AppState.menuOpen);
        assertEquals(0, AppState.popupOpen);
        assertTrue(Push.frame(server, "user1", Frames.ALERT, "0", "Info", "Over the menu"));
        waitForAlert("Over the menu");
        assertEquals(1, AppState.menuOpen);
        rightSoft();
        assertEquals(0, AppState.popupOpen);
        assertEquals(1, AppState.menuOpen);
        rightSoft();
        assertEquals(0, AppState.menuOpen);
    }

    // Settings > Edit QText, change QText #1, Save: record 19, back on Settings.
    @Test
    public void c_editQTextSaveWritesRecords19To28() throws Exception {
        menu(4, -1);
        waitForState(8);
        select(14);
        waitForState(23);
        type(0, "On my way");
        type(9, "Call me");
        select(10);
        waitForAlert("QText Setup complete!");
        assertEquals(8, AppState.getState());
        assertEquals("On my way", record(19));
        assertEquals("Call me", record(28));
        closePopup();
        rightSoft();
        waitForState(5);
    }

    // Menu > More > About shows its text; Close returns to Contacts.
    @Test
    public void d_aboutShowsItsTextAndCloseReturns() throws Exception {
        menu(5, 5);
        waitForState(29);
        max99.canv.serviceRepaints();
        assertEquals("About", field("titleText"));
        assertEquals("29=0=0=0=", AppState.activeKey);
        select(0);
        waitForState(5);
    }

    // Menu > More > Minimize hands the display back (setCurrent(null), which MicroEmulator
    // ignores); another screen takes the display while the MIDlet is paused, and the resume puts
    // the canvas (max99.curr) back.
    @Test
    public void e_minimizeAndResumeShowTheCanvasAgain() throws Exception {
        menu(5, 4);
        assertEquals(0, AppState.menuOpen);
        assertTrue(max99.curr == max99.canv);
        org.microemu.MIDletAccess platform = org.microemu.MIDletBridge.getMIDletAccess(AppState.displayHost);
        platform.pauseApp();
        final javax.microedition.lcdui.Form other = new javax.microedition.lcdui.Form("Other application");
        max99.dsp.setCurrent(other);
        waitFor("the other screen", () -> other.isShown() && field("backBuffer") == null);
        platform.startApp();
        waitFor("the canvas after resume", () -> max99.canv.isShown() && field("backBuffer") != null);
        assertEquals(5, AppState.getState());
    }

    // Settings > Key mapping: Save with a field empty is refused; the two codes go into
    // records 30 and 31 and Setting shows again; Go Back returns to Contacts.
    @Test
    public void f_keyMappingSavesTheTwoCodes() throws Exception {
        menu(4, -1);
        waitForState(8);
        select(15);
        waitForState(26);
        max99.canv.serviceRepaints();
        assertEquals("Key mapping", field("titleText"));
        type(0, "-6");
        select(2);                                   // Save
        waitForAlert("Please fill complete details");
        closePopup();
        type(1, "-7");
        select(2);
        waitForAlert("Key mapping complete");
        assertEquals("-6", record(30));
        assertEquals("-7", record(31));
        closePopup();
        waitForState(8);
        select(15);
        waitForState(26);
        select(3);                                   // Go Back
        waitForState(5);
    }
}
