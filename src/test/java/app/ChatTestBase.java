package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/** Keys of the chat screens shared by the room, private, group and compose tests. */
public abstract class ChatTestBase extends AppHarness {

    /** Waits until the canvas is back on display and has painted (keys act on what it drew). */
    protected static void shown() throws Exception {
        waitFor("the canvas", () -> max99.canv.isShown() && field("backBuffer") != null);
        max99.canv.repaint();
        max99.canv.serviceRepaints();
    }

    protected static void leftSoft() throws Exception {
        shown();
        press(((Integer) field("leftSoftKey")).intValue());
    }

    protected static void rightSoft() throws Exception {
        press(((Integer) field("rightSoftKey")).intValue());
    }

    /** Menu soft key, Down to main row, then (sub >= 0) Right and Down to the sub-row; Select. */
    protected static void menu(int row, int sub) throws Exception {
        leftSoft();
        // a paint already under way when the key came may leave the soft keys unchanged
        waitFor("the open menu", () -> {
            max99.canv.repaint();
            return !"Menu".equals(field("leftSoftLabel"));
        });
        for (int i = 0; i < row; i++)
            pressAction(Canvas.DOWN);
        if (sub >= 0) {
            pressAction(Canvas.RIGHT);
            for (int i = 0; i < sub; i++)
                pressAction(Canvas.DOWN);
        }
        leftSoft();
    }

    /** Picks the entry with this text on list screen 20. */
    protected static void pick(String entry) throws Exception {
        waitForState(20);
        shown();
        String[] items = AppState.listLabels;
        int i = java.util.Arrays.asList(items).indexOf(entry);
        if (i < 0)
            throw new AssertionError(entry + " not in " + java.util.Arrays.asList(items));
        select(i);
    }

    /** Opens the "Enter text to send" box with FIRE on the tab, types the text and gives Send. */
    protected static void write(String text) throws Exception {
        pressAction(Canvas.FIRE);
        waitFor("the text box", () -> max99.curr == AppState.inputBox);
        AppState.inputBox.setString(AppState.inputBox.getString() + text);
        command("sendCommand");
    }

    /** Gives one of the text box's commands (sendCommand, clearCommand, quickCommand, ...). */
    protected static void command(String name) throws Exception {
        // the canvas has been hidden (hideNotify drops the back buffer) before it is shown again
        waitFor("the text box on display", () -> AppState.inputBox.isShown() && field("backBuffer") == null);
        max99.canv.commandAction((Command) field(name), AppState.inputBox);
        if (max99.curr == max99.canv)
            shown();
    }

    protected static int tab(String name) {
        return AppState.itemHeaders.indexOf(name);
    }

    /** The lines of a tab as "sender: text". */
    protected static String lines(String name) {
        int i = tab(name);
        if (i < 0)
            return "";
        java.util.Vector who = (java.util.Vector) AppState.tabSenders.elementAt(i);
        java.util.Vector what = (java.util.Vector) AppState.tabTexts.elementAt(i);
        StringBuffer b = new StringBuffer();
        for (int j = 0; j < what.size(); j++)
            b.append(who.elementAt(j)).append(": ").append(what.elementAt(j)).append('\n');
        return b.toString();
    }

    /** Moves the focus down until the row with this command key is focused (contact rows). */
    protected static void focusKey(String key) {
        max99.canv.serviceRepaints();
        for (int i = 0; i < 60 && !AppState.activeKey.equals(key); i++)
            pressAction(Canvas.DOWN);
        if (!AppState.activeKey.equals(key))
            throw new AssertionError("no row " + key + " on state " + AppState.getState());
    }

    /** Settings (contacts Menu row 4): focuses each item given, FIRE or types its text, then Save. */
    protected static void settings(Object... itemsAndTexts) throws Exception {
        menu(4, -1);
        waitForState(8);
        for (int i = 0; i < itemsAndTexts.length; i++) {
            int item = ((Integer) itemsAndTexts[i]).intValue();
            if (i + 1 < itemsAndTexts.length && itemsAndTexts[i + 1] instanceof String)
                type(item, (String) itemsAndTexts[++i]);
            else
                select(item);
        }
        select(17);
        waitForState(5);
        closePopup();
    }
}
