package app;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import unnamed.CheckersCanvas;
import unnamed.SnakeGame;

/**
 * Main canvas of the app. UI state lives in static fields shared by every screen, and keyPressed
 * routes each key by the current screen number and by which overlays are open.
 */
public final class AppState extends Canvas implements Runnable, CommandListener
{
    public static int highlightColor = 16473343;

    /* Soft key labels */
    static String leftSoftLabel = "";
    static String rightSoftLabel = "";

    public static Hashtable cache = new Hashtable<>();
    public static String primaryText;
    public static String secondaryText;
    public static Vector items;
    public static String[] itemStrings;
    public static String contactId;

    /* Chat tabs */
    public static int selectedIndex;
    public static Vector openChats;
    /**
     * tabTitles, tabTypes, tabHeights and tabScrollOffsets are read at the same selectedIndex, so
     * they must stay the same length. tabHeights holds Integer objects, but tabScrollOffsets holds
     * decimal strings that are parsed and written back on every scroll.
     */
    public static Vector tabTitles;
    public static Vector tabTypes;
    public static Vector tabHeights;
    public static Vector tabScrollOffsets;
    public static int tabFocus;
    public static int editMode;

    /* Image viewer */
    static int viewerOpen;
    private static int viewerScroll;
    private static int viewerContentHeight;
    public static int viewerState;

    /* Pop-up menu */
    public static int menuIndex;
    public static int subMenuIndex;
    public static int menuOpen;
    private static String[] menuItems;
    private static String[] subMenuItems;
    public static int subMenuOpen;
    private static int subMenuAvailable;

    /* Option lists */
    public static String[] listOptions;
    public static int[] listMarks;
    public static String listTitle;
    public static String listCode;

    /* Screen metrics */
    public static int screenHeight;
    public static int screenWidth;

    public static max99 midlet;

    /* Current screen and its list state */
    private static int screen;
    /**
     * Index of the last row of the current list. The number keys, up and down clamp or wrap
     * selection to it.
     */
    private static int lastItemIndex;
    static String selectedItem;
    /**
     * scrollY and selection are indexed by screen number, so both arrays must be longer than the
     * highest screen that uses them (34 here).
     */
    public static int[] scrollY;
    public static int[] selection;
    public static int lineHeight;
    public static int[] settings;

    public static TextBox messageBox;
    private static Command extraCommand;
    public static int previousScreen;
    public static Image viewerImage;
    public static Image pictureImage;
    public static int gridLastIndex;
    private int gridColumns = 0;
    private static int menuMoved;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private int composeFresh = 1;

    /* Inline message input */
    public static int inlineInput;
    public static String inlineText;
    public static String itemDetail;
    public static String itemExtra;
    public static int itemScroll;

    public static boolean debugMode;
    private int pageOffset;
    private static boolean keyScrolled;

    /* Games shown as chat tabs */
    public static CheckersCanvas checkers;
    public static boolean checkersActive;
    public static boolean snakeActive;
    public static SnakeGame snake;
    public static boolean tabArrowsEnabled;

    /**
     * Checks run in a fixed order: left soft key, right soft key, number keys, active game tabs,
     * the "[B]" tab, then game actions. An earlier branch that returns hides the key from every
     * later one.
     */
    public final void keyPressed(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        // An open image viewer takes the left soft key first, and the key only closes it.
        if (keyCode == leftSoftKey)
        {
            viewerScroll = 0;
            if (viewerOpen == 1)
            {
                viewerScroll = 0;
                if (viewerImage != null)
                {
                    viewerImage = null;
                }
                viewerOpen = 0;
                viewerState = 0;
                repaint();
                return;
            }
            // The soft key's action is chosen by comparing its label text, so changing a label
            // string changes the behaviour.
            if (leftSoftLabel.compareTo("Menu") == 0)
            {
                menuOpen = 1;
                menuIndex = 0;
                subMenuIndex = 0;
                subMenuOpen = 0;
                repaint();
            }
            else if (leftSoftLabel.compareTo("Select") == 0)
            {
                Core.select();
            }
            // The Menu and Select branches above do not return, so these screen checks still run
            // after them.
            if (screen == 7 && inlineInput == 1)
            {
                listOptions = new String[] {"Send", "Add emoticon", "Add QText", "Insert symbol"};
                listCode = "50";
                listTitle = "Write message menu";
                // lineHeight + 12 is the scroll value used throughout for a list scrolled to its
                // top.
                scrollY[20] = lineHeight + 12;
                selection[20] = 0;
                previousScreen = screen;
                setState(20);
                repaint();
            }
            if (screen == 19)
            {
                setState(7);
                Core.connection.send(Packets.create(contactId, "1", ""));
            }
            if (screen == 21)
            {
                String text = messageBox.getString();
                messageBox.setString(text + selectedItem);
                max99.curr = messageBox;
                max99.dsp.setCurrent(messageBox);
                messageBox.setCommandListener(this);
                return;
            }
            if (screen == 26)
            {
                repaint();
            }
            return;
        }
        // Right soft key priority: close the viewer, then close the menu, then "Options", then the
        // per-screen back action.
        if (keyCode == rightSoftKey)
        {
            viewerScroll = 0;
            if (viewerOpen == 1)
            {
                viewerOpen = 0;
                viewerScroll = 0;
                viewerState = 0;
                if (viewerImage != null)
                {
                    viewerImage = null;
                }
                repaint();
                return;
            }
            if (menuOpen == 1)
            {
                menuIndex = 0;
                subMenuIndex = 0;
                menuOpen = 0;
                subMenuOpen = 0;
                repaint();
                return;
            }
            if (rightSoftLabel.compareTo("Options") == 0)
            {
                // field 2 of the selected entry holds the contact kind
                String[] parts = Core.split(selectedItem, '=');
                // selectedItem must split on '=' into at least four fields. Field 3 becomes the
                // title. A kind matching none of these keeps whatever listOptions held before.
                if (parts[2].compareTo("1") == 0)
                {
                    listOptions = new String[] {"Chat", "Send picture", "Send voice message", "Delete contact",
                            "Check profile"};
                    listCode = "46";
                }
                else if (parts[2].compareTo("2") == 0)
                {
                    listOptions = new String[] {"Delete contact", "Check profile"};
                    listCode = "46";
                }
                else if (parts[2].compareTo("6") == 0)
                {
                    listOptions = new String[] {"Nimbuzz Chat"};
                    listCode = "46";
                }
                else if (parts[2].compareTo("7") == 0)
                {
                    listOptions = new String[] {"Delete Nimbuzz contact"};
                    listCode = "46";
                }
                else if (parts[2].compareTo("8") == 0)
                {
                    listOptions = new String[] {"Yahoo Chat"};
                    listCode = "46";
                }
                else if (parts[2].compareTo("9") == 0)
                {
                    listOptions = new String[] {"Delete Yahoo contact "};
                    listCode = "46";
                }
                listTitle = parts[3];
                scrollY[20] = lineHeight + 12;
                selection[20] = 0;
                previousScreen = screen;
                setState(20);
                repaint();
                return;
            }
            if (screen == 7 && menuOpen == 0)
            {
                // When settings[7] is 1, messages are composed inline on the canvas instead of in
                // messageBox. The key toggles inline input, and both directions clear inlineText.
                if (settings[7] == 1)
                {
                    if (inlineInput == 1)
                    {
                        inlineInput = 0;
                        composeFresh = 0;
                        inlineText = "";
                        repaint();
                        return;
                    }
                    inlineInput = 1;
                    inlineText = "";
                    composeFresh = 0;
                    repaint();
                    return;
                }
                // Game tabs use the right soft key to switch the game on and off. Snake is reset
                // each time it is switched on.
                if (("" + tabTypes.elementAt(selectedIndex)).compareTo("[C]") == 0)
                {
                    checkersActive = !checkersActive;
                    repaint();
                    return;
                }
                if (("" + tabTypes.elementAt(selectedIndex)).compareTo("[S]") == 0)
                {
                    snakeActive = !snakeActive;
                    if (snakeActive)
                    {
                        snake.reset();
                    }
                    repaint();
                    return;
                }
                if (("" + tabTypes.elementAt(selectedIndex)).compareTo("[B]") == 0)
                {
                    // The offset is a string, so it is parsed, decremented and stored back as a
                    // string before the view is updated.
                    tabScrollOffsets.setElementAt(
                            (Integer.parseInt("" + tabScrollOffsets.elementAt(selectedIndex)) - 1) + "",
                            selectedIndex);
                    TabView.instance.update(0, selectedIndex);
                    return;
                }
                editMode = 0;
                // Only the "r", "p", "g" and "gr" tab types show extraCommand in messageBox.
                if (("" + tabTypes.elementAt(selectedIndex)).compareTo("r") != 0
                        && ("" + tabTypes.elementAt(selectedIndex)).compareTo("p") != 0
                        && ("" + tabTypes.elementAt(selectedIndex)).compareTo("g") != 0
                        && ("" + tabTypes.elementAt(selectedIndex)).compareTo("gr") != 0)
                {
                    messageBox.removeCommand(extraCommand);
                }
                else
                {
                    messageBox.addCommand(extraCommand);
                }
                max99.curr = messageBox;
                max99.dsp.setCurrent(messageBox);
                messageBox.setCommandListener(this);
            }
            else if (screen == 6 && menuOpen == 0)
            {
                Core.connection.send(Packets.createDefault());
                menuOpen = 0;
                repaint();
            }
            else if (screen == 0 || screen == 3 || screen == 4)
            {
                setState(2);
                repaint();
            }
            else if (screen == 2)
            {
                midlet.exitMIDlet();
            }
            else if (screen == 13 || screen == 8 || screen == 9 || screen == 23 || screen == 24 || screen == 25
                    || screen == 27 || screen == 28 || screen == 29 || screen == 30 || screen == 32)
            {
                setState(5);
                repaint();
            }
            else if (screen == 11 || screen == 15 || screen == 16 || screen == 17 || screen == 22)
            {
                setState(6);
                repaint();
            }
            else if (screen == 33)
            {
                setState(previousScreen);
                repaint();
            }
            else if (screen == 14)
            {
                setState(7);
                repaint();
            }
            else if (screen == 18 || screen == 31)
            {
                if (openChats.size() > 0)
                {
                    setState(7);
                }
                else
                {
                    setState(6);
                }
                repaint();
            }
            else if (screen == 19)
            {
                // Cancelling a running transfer closes its stream, then drops the picture and the
                // byte buffer and asks for garbage collection, so the memory is reclaimed.
                if (Core.transferThread.isAlive())
                {
                    Core.transferThread.stream.close();
                    pictureImage = null;
                    PictureData.bytes = new byte[5];
                    System.gc();
                }
                setState(7);
                repaint();
            }
            else if (screen == 20)
            {
                // List "47" returns to wherever the message is being written, inline chat or
                // messageBox. Every other list clears listMarks and returns to previousScreen.
                if (listCode.compareTo("47") == 0)
                {
                    if (inlineInput == 1)
                    {
                        setState(7);
                        repaint();
                        return;
                    }
                    max99.curr = messageBox;
                    max99.dsp.setCurrent(messageBox);
                    messageBox.setCommandListener(this);
                    return;
                }
                listMarks = new int[0];
                setState(previousScreen);
                repaint();
            }
            else if (screen == 21)
            {
                if (inlineInput == 1)
                {
                    setState(7);
                    repaint();
                    return;
                }
                max99.curr = messageBox;
                max99.dsp.setCurrent(messageBox);
                messageBox.setCommandListener(this);
            }
            if (screen == 26)
            {
                repaint();
            }
            return;
        }

        /* Number keys: 1 = first item, 3 = page up, 7 = last item, 9 = page down, * = options */
        if (keyCode == 49)
        {
            // Number keys on screens not listed here do not return, so they still reach the game
            // tabs, the "[B]" tab and inline input below.
            if (screen == 5 || screen == 6 || screen == 14 || screen == 20)
            {
                selection[screen] = 0;
                scrollY[screen] = 12 + lineHeight;
                repaint();
                return;
            }
        }
        else if (keyCode == 51)
        {
            if (screen == 5 || screen == 6 || screen == 14 || screen == 20)
            {
                if (selection[screen] >= 5)
                {
                    selection[screen] = selection[screen] - 5;
                    if (selection[screen] == 0)
                    {
                        scrollY[screen] = 12 + lineHeight;
                    }
                    else
                    {
                        // Paging assumes 18-pixel rows: 5 rows times 18 gives 90. Landing exactly
                        // on row 0 snaps to the top scroll instead.
                        scrollY[screen] = scrollY[screen] + 90;
                    }
                }
                else
                {
                    selection[screen] = 0;
                    scrollY[screen] = 12 + lineHeight;
                }
                repaint();
                return;
            }
        }
        else if (keyCode == 55)
        {
            if (screen == 5 || screen == 6 || screen == 14 || screen == 20)
            {
                selection[screen] = lastItemIndex;
                // Scrolls so about the last seven rows show. For example, lastItemIndex 20 gives
                // -(14 * 18) = -252.
                scrollY[screen] = 0 - (lastItemIndex - 6) * 18;
                repaint();
                return;
            }
        }
        else if (keyCode == 57)
        {
            if (screen == 5 || screen == 6 || screen == 14 || screen == 20)
            {
                // With fewer than five rows left, selection jumps to the last row without moving
                // the scroll.
                if (selection[screen] <= lastItemIndex - 5)
                {
                    selection[screen] = selection[screen] + 5;
                    scrollY[screen] = scrollY[screen] - 90;
                }
                else
                {
                    selection[screen] = lastItemIndex;
                }
                repaint();
                return;
            }
        }
        else if (keyCode == 42 && (screen == 5 || screen == 6 || screen == 7))
        {
            previousScreen = screen;
            // There is no return after this, so '*' still reaches the switch below with screen
            // already set to 33.
            setState(33);
            repaint();
        }

        /* Game tabs take the keys while they are active */
        if (screen == 7 && viewerOpen == 0 && menuOpen == 0 && checkersActive
                && ("" + tabTypes.elementAt(selectedIndex)).compareTo("[C]") == 0)
        {
            checkers.handleKey(keyCode);
            return;
        }
        if (screen == 7 && viewerOpen == 0 && menuOpen == 0 && snakeActive
                && ("" + tabTypes.elementAt(selectedIndex)).compareTo("[S]") == 0)
        {
            snake.handleKey(keyCode);
            return;
        }
        // When tabArrowsEnabled is set, left and right still change tabs. Otherwise every key goes
        // to the tab's own input.
        if ((gameAction != 2 && gameAction != 5 || !tabArrowsEnabled) && screen == 7 && viewerOpen == 0
                && menuOpen == 0 && ("" + tabTypes.elementAt(selectedIndex)).compareTo("[B]") == 0)
        {
            TabInput.instance.handleKey(keyCode);
            return;
        }
        // These are the MIDP game action constants: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
        switch (gameAction)
        {
            case 1:
            {
                keyScrolled = true;
                if (viewerOpen == 1)
                {
                    if (viewerScroll < 0)
                    {
                        viewerScroll += lineHeight;
                    }
                    repaint();
                    break;
                }
                if (menuOpen == 1)
                {
                    menuMoved = 1;
                    if (subMenuOpen == 1)
                    {
                        if (subMenuIndex >= 0)
                        {
                            // Menu movement wraps: up from the first entry goes to the last.
                            subMenuIndex = subMenuIndex == 0 ? subMenuItems.length - 1 : subMenuIndex - 1;
                            // Only the menu's rectangle is repainted. It is lineHeight + 3 pixels
                            // per entry and ends lineHeight + 1 pixels above the bottom. For
                            // example, screenHeight 320, lineHeight 15 and 4 entries give y 232
                            // and height 72. The submenu sits 10 pixels higher.
                            repaint(15, screenHeight - lineHeight - 1 - subMenuItems.length * (lineHeight + 3) - 10,
                                    screenWidth / 2 + 30, subMenuItems.length * (lineHeight + 3));
                        }
                        break;
                    }
                    if (menuIndex >= 0)
                    {
                        menuIndex = menuIndex == 0 ? menuItems.length - 1 : menuIndex - 1;
                        repaint(2, screenHeight - lineHeight - 1 - menuItems.length * (lineHeight + 3),
                                screenWidth / 2 + 30, menuItems.length * (lineHeight + 3));
                    }
                    break;
                }
                if (screen == 7)
                {
                    if (inlineInput == 1)
                    {
                        handleInlineKey(keyCode);
                        break;
                    }
                    // Scrolls back by two lines while the tab's height plus offset is under 40.
                    // Otherwise the key falls through to the generic selection code below, using
                    // selection[7].
                    if (((Integer) tabHeights.elementAt(selectedIndex)).intValue()
                            + Integer.parseInt("" + tabScrollOffsets.elementAt(selectedIndex)) < 40)
                    {
                        int offset = Integer.parseInt("" + tabScrollOffsets.elementAt(selectedIndex)) + 2 * lineHeight;
                        tabScrollOffsets.setElementAt(offset + "", selectedIndex);
                        repaint();
                        break;
                    }
                }
                else
                {
                    if (screen == 21)
                    {
                        // Grid moves go a whole row at a time. Up is refused on the first row,
                        // meaning any index below gridColumns.
                        if (selection[screen] > gridColumns - 1)
                        {
                            selection[screen] = selection[screen] - gridColumns;
                            repaint();
                        }
                        break;
                    }
                    if (screen == 20)
                    {
                        if (selection[screen] > 0)
                        {
                            selection[screen] = selection[screen] - 1;
                        }
                        else
                        {
                            if (selection[screen] != 0)
                            {
                                break;
                            }
                            // Wrapping from the first option to the last also scrolls so the last
                            // row shows. For example, lastItemIndex 20 and lineHeight 15 give 340
                            // > 320 - 45, so scrollY is -(340 - 320 + 17) = -37.
                            selection[screen] = lastItemIndex;
                            if (lastItemIndex * (lineHeight + 2) > screenHeight - 3 * lineHeight)
                            {
                                scrollY[screen] = 0 - (lastItemIndex * (lineHeight + 2) - screenHeight + lineHeight + 2);
                            }
                        }
                        repaint();
                        break;
                    }
                    if (screen == 34)
                    {
                        pageOffset -= 10;
                        repaint();
                        break;
                    }
                }
                // Moving the selection clears the detail fields, so they are fetched again for the
                // new item.
                if (selection[screen] > 0)
                {
                    selection[screen] = selection[screen] - 1;
                    itemDetail = "";
                    itemExtra = "";
                    itemScroll = 0;
                    repaint();
                    break;
                }
                if (selection[screen] == 0)
                {
                    scrollY[screen] = lineHeight + 12;
                    repaint();
                }
                return;
            }
            case 2:
            {
                if (viewerOpen != 1)
                {
                    if (menuOpen == 1)
                    {
                        if (subMenuOpen == 1)
                        {
                            subMenuOpen = 0;
                        }
                        else
                        {
                            menuOpen = 0;
                        }
                        repaint();
                        break;
                    }
                    int size;
                    // Left from screen 5 wraps around to the last chat tab, with the tab bar
                    // focused.
                    if (screen == 5 && (size = tabTitles.size()) > 1)
                    {
                        tabFocus = 1;
                        setState(7);
                        selectTab(size - 1);
                        repaint();
                        break;
                    }
                    if (screen == 7)
                    {
                        if (inlineInput == 1)
                        {
                            handleInlineKey(keyCode);
                            break;
                        }
                        // Left first removes tab bar focus. From the first tab it goes back to
                        // screen 6.
                        if (tabFocus == 1)
                        {
                            tabFocus = 0;
                        }
                        else if (selectedIndex == 0)
                        {
                            setState(6);
                        }
                        if (selectedIndex > 0)
                        {
                            selectTab(selectedIndex - 1);
                        }
                        repaint();
                        break;
                    }
                    if (screen == 6)
                    {
                        setState(5);
                    }
                    else if (screen == 21)
                    {
                        if (selection[screen] > 0)
                        {
                            selection[screen] = selection[screen] - 1;
                        }
                    }
                    else if (screen == 33 && Sound.volume > 0)
                    {
                        // Volume stays within 0..10. A failed player update is printed, and only
                        // shown as an alert in debugMode.
                        Sound.volume--;
                        try
                        {
                            if (Player.current != null)
                            {
                                Player.current.update();
                            }
                        }
                        catch (Exception exception)
                        {
                            exception.printStackTrace();
                            if (debugMode)
                            {
                                Core.showAlert("Error707", exception.getMessage(), "Back", "", 0);
                            }
                        }
                    }
                    repaint();
                }
                return;
            }
            case 5:
            {
                if (viewerOpen != 1)
                {
                    if (menuOpen == 1)
                    {
                        // Right in the menu opens the submenu only when subMenuAvailable is 1.
                        subMenuOpen = subMenuAvailable;
                        subMenuIndex = 0;
                        repaint();
                        break;
                    }
                    if (screen == 21)
                    {
                        // Right in the grid stops at gridLastIndex and does not wrap.
                        if (selection[screen] < gridLastIndex)
                        {
                            selection[screen] = selection[screen] + 1;
                        }
                    }
                    else
                    {
                        if (screen == 7)
                        {
                            if (inlineInput == 1)
                            {
                                handleInlineKey(keyCode);
                                break;
                            }
                            // Right past the last tab wraps to tab 0 and returns to screen 5.
                            // Together with left this gives the cycle 5 → 6 → chat tabs → 5.
                            if (selectedIndex < tabTitles.size() - 1)
                            {
                                selectTab(selectedIndex + 1);
                                if (tabFocus == 0)
                                {
                                    tabFocus = 1;
                                }
                            }
                            else
                            {
                                selectTab(0);
                                setState(5);
                            }
                            repaint();
                            break;
                        }
                        if (screen == 6)
                        {
                            // Screen 6 moves on to the chat tabs only if at least one tab is open.
                            if (tabTitles.size() > 0)
                            {
                                tabFocus = 0;
                                selectTab(0);
                                setState(7);
                            }
                        }
                        else if (screen == 5)
                        {
                            setState(6);
                        }
                        else if (screen == 33 && Sound.volume < 10)
                        {
                            Sound.volume++;
                            try
                            {
                                if (Player.current != null)
                                {
                                    Player.current.update();
                                }
                            }
                            catch (Exception exception)
                            {
                                exception.printStackTrace();
                                if (debugMode)
                                {
                                    Core.showAlert("Error701", exception.getMessage(), "Back", "", 0);
                                }
                            }
                        }
                    }
                    repaint();
                }
                return;
            }
            case 6:
            {
                keyScrolled = true;
                if (viewerOpen == 1)
                {
                    // Scrolls down while already scrolled or while the content is taller than
                    // screenHeight - lineHeight + 1.
                    if (viewerScroll > 0 || viewerContentHeight > screenHeight - lineHeight + 1)
                    {
                        viewerScroll -= lineHeight;
                    }
                    repaint();
                    break;
                }
                if (menuOpen == 1)
                {
                    menuMoved = 1;
                    if (subMenuOpen == 1)
                    {
                        if (subMenuIndex < subMenuItems.length)
                        {
                            subMenuIndex = subMenuIndex == subMenuItems.length - 1 ? 0 : subMenuIndex + 1;
                            repaint(15, screenHeight - lineHeight - 1 - subMenuItems.length * (lineHeight + 3) - 10,
                                    screenWidth / 2 + 30, subMenuItems.length * (lineHeight + 3));
                        }
                        break;
                    }
                    if (menuIndex < menuItems.length)
                    {
                        menuIndex = menuIndex == menuItems.length - 1 ? 0 : menuIndex + 1;
                        repaint(2, screenHeight - lineHeight - 1 - menuItems.length * (lineHeight + 3),
                                screenWidth / 2 + 30, menuItems.length * (lineHeight + 3));
                    }
                    break;
                }
                if (screen == 7)
                {
                    if (inlineInput == 1)
                    {
                        handleInlineKey(keyCode);
                        break;
                    }
                    // Offsets step by two lines and never go below zero here. For example, with
                    // lineHeight 15, 45 becomes 15 and then stops.
                    if (Integer.parseInt("" + tabScrollOffsets.elementAt(selectedIndex)) >= 2 * lineHeight)
                    {
                        int offset = Integer.parseInt("" + tabScrollOffsets.elementAt(selectedIndex)) - 2 * lineHeight;
                        tabScrollOffsets.setElementAt(offset + "", selectedIndex);
                        repaint();
                        break;
                    }
                }
                else
                {
                    if (screen == 21)
                    {
                        // Down in the grid is allowed only when a full row below exists. For
                        // example, gridColumns 5 and gridLastIndex 19 allow moves from 0..14.
                        if (selection[screen] < gridLastIndex - gridColumns + 1)
                        {
                            selection[screen] = selection[screen] + gridColumns;
                            repaint();
                        }
                        break;
                    }
                    if (screen == 20)
                    {
                        if (selection[screen] < lastItemIndex)
                        {
                            selection[screen] = selection[screen] + 1;
                            repaint();
                            return;
                        }
                        // Down from the last option wraps to the first and resets the scroll to
                        // the top.
                        if (selection[screen] == lastItemIndex)
                        {
                            selection[screen] = 0;
                            scrollY[screen] = lineHeight + 12;
                            repaint();
                        }
                        break;
                    }
                    if (screen == 34)
                    {
                        pageOffset += 10;
                        repaint();
                        break;
                    }
                }
                if (selection[screen] < lastItemIndex)
                {
                    selection[screen] = selection[screen] + 1;
                    itemDetail = "";
                    itemExtra = "";
                    itemScroll = 0;
                    repaint();
                }
                return;
            }
            case 8:
                // During inline input the key named "5" is typed as text instead of acting as
                // FIRE.
                if (inlineInput == 1 && settings[7] == 1 && getKeyName(keyCode).compareTo("5") == 0)
                {
                    handleInlineKey(keyCode);
                    return;
                }
                if (viewerOpen == 1)
                {
                    viewerOpen = 0;
                    viewerState = 0;
                    viewerScroll = 0;
                    if (viewerImage != null)
                    {
                        viewerImage = null;
                    }
                    repaint();
                    return;
                }
                if (screen == 7 && menuOpen == 0
                        && ("" + tabTypes.elementAt(selectedIndex)).compareTo("[S]") != 0
                        && ("" + tabTypes.elementAt(selectedIndex)).compareTo("[C]") != 0
                        && ("" + tabTypes.elementAt(selectedIndex)).compareTo("[B]") != 0)
                {
                    if (settings[7] == 1)
                    {
                        if (inlineInput == 1)
                        {
                            // Empty inline text is not sent, and input stays open.
                            if (inlineText.compareTo("") != 0)
                            {
                                sendInline(1);
                                inlineInput = 0;
                            }
                        }
                        else
                        {
                            inlineInput = 1;
                            composeFresh = 0;
                        }
                        repaint();
                        return;
                    }
                    max99.curr = messageBox;
                    max99.dsp.setCurrent(messageBox);
                    messageBox.setCommandListener(max99.canv);
                    return;
                }
                // Screen 21 appends selectedItem to whichever compose target is active, then
                // returns to it.
                if (screen == 21)
                {
                    if (settings[7] == 1 && inlineInput == 1)
                    {
                        inlineText = inlineText + selectedItem;
                        setState(7);
                        repaint();
                        return;
                    }
                    String text = messageBox.getString();
                    messageBox.setString(text + selectedItem);
                    max99.curr = messageBox;
                    max99.dsp.setCurrent(messageBox);
                    messageBox.setCommandListener(max99.canv);
                    return;
                }
                Core.select();
                return;
            default:
                // Keys with no game action go to inline input only while inline compose is on.
                if (inlineInput == 1 && settings[7] == 1)
                {
                    handleInlineKey(keyCode);
                }
                break;
        }
    }
}
