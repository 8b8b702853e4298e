package app;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.CheckersCanvas;
import unnamed.SnakeGame;

// Main canvas: holds the shared display state and paints the screen for the current state.
public final class AppState extends Canvas
implements Runnable, CommandListener {
    /**
     * These starting colours apply until a paint finds a theme flag set; after that, the last
     * chosen theme's values remain.
     */
    private static int whiteColor = 16777215;
    private static int colorLight = 16639998;
    private static int colorHighlight = 16641534;
    private static int colorAccent = 16561919;
    private static int colorHighlight2 = 16484527;
    public static int colorLabel = 16473343;
    private static int colorFocus = 14221529;
    static String leftSoftLabel = "";
    static String rightSoftLabel = "";
    private static String titleLabel = "";
    private static String subtitleLabel = "";
    public static Hashtable clearCaches = new Hashtable();
    public static Hashtable itemsById = new Hashtable();
    public static String loginUser;
    public static String loginPassword;
    /**
     * Index 1 expands Extras on the contacts screen; indexes from 9 up expand contact groups.
     */
    static int[] enabledMenus;
    public static Vector requestSenders;
    public static Vector historyList;
    public static String serverIp;
    /**
     * Only the first entry equal to 1 among indexes 0 to 4 is used.
     */
    public static int[] themeStates;
    private static String[] quickTexts;
    public static String serverPort;
    private static int menuRowCount;
    public static String tabLabel;
    public static int selectedIndex;
    public static Vector listItems;
    public static Vector itemTypeList;
    public static Vector openChats;
    public static int mode;
    public static int layoutMode;
    public static String lastMessage;
    public static String lastSender;
    static int menuOpen;
    public static int chatRoomsList;
    public static int optionsMenuVisible;
    private static String[] menuCommands;
    private static String[] menuOptions;
    public static int screenHeight;
    public static int screenWidth;
    public static Font normalFont;
    public static String[] fieldValues;
    private static int[] fontStyles;
    private static int[] fontSizes;
    private static int[] fontFaces;
    private static int focusIndex;
    static String chatLeftKey;
    /**
     * Indexed by state number: the starting y of that screen's items. It must cover the highest
     * state painted, 33.
     */
    public static int[] itemYPositions;
    public static int lineHeight;
    /**
     * Index meanings follow the screen labels: 0 Remember password, 1 Sign in as invisible, 2
     * Sound on, 3 Hide offline contacts, 4 Hide all contacts, 5 Emoticons, 7 Active typing, 8
     * Animated emoticons; 6 is shown without a label.
     */
    public static int[] checkboxStates;
    public static Image cachedImage;
    private static String cachedNick;
    public static String pendingInput;
    public static String cachedRoom;
    public static String cachedStatus;
    public static String cachedHost;
    public static String cachedPort;
    private int emoticonsPerRow = 0;
    private static int scrollIndex;
    public static int bottomBannerVisible;
    /**
     * Created on the first paint at the screen size read then, and kept between frames.
     */
    private static Image backBuffer;
    /**
     * paint sets this after the one-time setup and skips that setup while it is true.
     */
    private boolean inputLocked;
    public static String statusMessage;
    public static String onlineLabel;
    public static String mailLabel;
    public static boolean debugMode;
    public static boolean connected;
    public static boolean cacheClearRequested;
    /**
     * Set to clip the next frame to the content area; paint clears it after one frame.
     */
    private static boolean clipActive;
    public static Hashtable imageCache;
    public static Hashtable cacheTable;
    public static CheckersCanvas chatHandler;
    public static boolean contactListActive;
    public static boolean roomListActive;
    public static SnakeGame chatListView;
    public static String imageLabel;

    /**
     * Draws the whole frame into backBuffer and copies it to the screen at the end. The screen is
     * chosen by getState(), and everything drawn is read from static fields that other code sets.
     */
    public final void paint(Graphics g)
    {
        try
        {
            // One-time setup on the first paint: font, screen size, back buffer and derived row
            // counts. Later paints reuse them, so a font setting or screen size changed after the
            // first paint is not picked up here.
            if(this.inputLocked != true)
            {
                normalFont = Font.getFont(fontFaces[0], fontStyles[0], fontSizes[0]);
                lineHeight = normalFont.getHeight();
                // Full-screen mode must be set before getHeight and getWidth, so that the sizes
                // read include the area a soft-key bar would otherwise take.
                setFullScreenMode(true);
                screenHeight = getHeight();
                screenWidth = getWidth();
                backBuffer = Image.createImage(screenWidth, screenHeight);
                // Rows left after the title and toolbar lines, plus three. Example: height 320 and
                // lineHeight 16 give (320 - 16 - 1 - 16) / 16 = 17, so 20.
                menuRowCount = ((screenHeight - lineHeight - 1 - lineHeight) / lineHeight) + 3;
                // Integer division into 18-pixel cells after a 6-pixel margin, then one less.
                // Example: width 240 gives 234 / 18 = 13, so 12.
                this.emoticonsPerRow = ((screenWidth - 6) / 18) - 1;
                this.inputLocked = true;
            }

            // Image.getGraphics returns a new context on each paint, so the clip and font start
            // from their defaults every frame.
            Graphics bufferGraphics = backBuffer.getGraphics();

            // The clip lasts one frame only, because clipActive is cleared at the end of this
            // paint. The back buffer is kept between frames, so pixels outside the clipped content
            // area (title, toolbar, overlays) keep what the previous frame drew there.
            if (clipActive) {
                bufferGraphics.clipRect(2, lineHeight + 8, screenWidth - 4,
                    screenHeight - 2 * lineHeight - 9);
            }

            // Choose colour theme
            if(themeStates[0] == 1) // Purple theme
            {
                // Only the first flag set in themeStates takes effect, checked in the order
                // purple, pink, orange, blue, green. With none set, the colours from the previous
                // paint, or the static initial values, stay in use.
                colorLight = 16639998;
                colorHighlight = 16641534;
                colorAccent = 16561919;
                colorHighlight2 = 16744447;
                colorLabel = 16473343;
                // In every theme block colorAccent and colorLabel are assigned twice and the
                // second assignment wins, so colorLabel always ends equal to colorFocus.
                colorAccent = 16473343;
                colorFocus = 14221529;
                colorLabel = 14221529;
            }
            else if(themeStates[1] == 1) // Pink theme
            {
                colorLight = 16770790;
                colorHighlight = 16773874;
                colorAccent = 16760767;
                colorHighlight2 = 16754599;
                colorLabel = 16744319;
                colorAccent = 16744319;
                colorFocus = 16473721;
                colorLabel = 16473721;
            }
            else if(themeStates[2] == 1) // Orange theme
            {
                colorLight = 16766900;
                colorHighlight = 16771282;
                colorAccent = 16757860;
                colorHighlight2 = 16750120;
                colorLabel = 16744192;
                colorAccent = 16744192;
                colorFocus = 14902020;
                colorLabel = 14902020;
            }
            else if(themeStates[3] == 1) // Blue theme
            {
                colorLight = 13948159;
                colorHighlight = 15263999;
                colorAccent = 9211135;
                colorHighlight2 = 7368959;
                colorLabel = 6579455;
                colorAccent = 6579455;
                colorFocus = 4663290;
                colorLabel = 4663290;
            }
            else if(themeStates[4] == 1) // Green theme
            {
                colorLight = 14286809;
                colorHighlight = 15269864;
                colorLabel = 51200;
                colorHighlight2 = 56320;
                colorAccent = 10078361;
                // Reads colorLabel while it still holds the value set three lines above. Moving
                // this below the final colorLabel assignment would give colorAccent the focus
                // colour instead.
                colorAccent = colorLabel;
                colorFocus = 953614;
                colorLabel = 953614;
            }

            // States with no case (4, 22, 26, 28 and anything above 33) draw no screen content.
            // The overlays and nick still draw over whatever the back buffer held from the
            // previous frame.
            switch(getState())
            {
            case 1:
            {
                titleLabel = "Authentication";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                // Content area: x 2, y lineHeight + 8, width screenWidth - 4, height screenHeight
                // - 2 * lineHeight - 9. This leaves room for the title above and one line plus one
                // pixel for the toolbar below. Example: 240x320 with lineHeight 16 fills rows 24
                // to 302.
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // Form screens are built from nested calls. Each call draws one item at the y it
                // is given and returns the y below it, so the innermost call draws the top item
                // and the outermost draws the last. Items start at itemYPositions for the state,
                // which is that screen's scroll position. Items carry focus indexes from 0 in
                // drawing order. Button commands start with the state number and a per-screen
                // button number, and the button number differs from the focus index.
                drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10,
                        wrapText("Wait here until you get your code", 0, 5,
                        drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10, itemYPositions[getState()], "Step 1: Your cell# (+92xxxxxxx)", 0, 42, 0, bufferGraphics),
                        "Send authentication code", "1=0=0=0=", 1) + lineHeight, 1, 0, 0, screenHeight, normalFont, bufferGraphics, 0, 0) - lineHeight,
                        "Step 2: Enter your code", 2, 47, 0, bufferGraphics), "Authenticate Me", "1=1=0=0=", 3),
                        "Authenticate Later", "1=2=0=0=", 4), "Info", "1=3=0=0=", 5);
                // Must equal the highest focus index passed above; adding or removing an item
                // means changing both.
                focusIndex = 5;
                // While a popup is open (menuOpen 1) the soft labels are left as they were.
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = ""; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 2:
            {
                titleLabel = "Login";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // The "[checkbox]=N" key names the checkboxStates index passed alongside it. The
                // username box is given 5, the same index the contacts screen reads from
                // fieldValues for the user's own name.
                drawLinkRow(10, drawLinkRow(10,
                        drawLinkRow(10,
                        drawLabelRow(bufferGraphics, 10,
                        drawCheckItem(10,
                        drawCheckItem(10,
                        drawCheckItem(10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "Username :", 0, 5, 0, bufferGraphics), "Password:", 1, 6, 1,
                        bufferGraphics), "Remember password", "[checkbox]=0", 2, checkboxStates[0], bufferGraphics),
                        "Sign in as invisible", "[checkbox]=1", 3, checkboxStates[1], bufferGraphics), "Hide offline contacts",
                        "[checkbox]=3", 4, checkboxStates[3], bufferGraphics) + 5, "Sign in", "2=0=0=0=", 5) + lineHeight,
                        "Create new account", "2=1=0=0=", 6, bufferGraphics), "Connection setting", "2=2=0=0=", 7,
                        bufferGraphics), "Forgot details", "2=3=0=0=", 8, bufferGraphics);
                focusIndex = 8;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Exit"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 3:
            {
                titleLabel = "Connection Setting";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "IP", 0, 7, 0, bufferGraphics), "Port", 1, 8, 2, bufferGraphics),
                        "Save IP", "3=0=0=0=", 2), "Find IP", "3=1=0=0=", 3);
                focusIndex = 3;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 5:
            {
                // Any exception here, such as a missing itemsById entry or a non-numeric position,
                // ends this case early. The remaining rows, menus, soft labels and toolbar are not
                // drawn this frame, but the overlays and blit below still run.
                try
                {
                    bufferGraphics.setColor(whiteColor);
                    bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                    int currentY = itemYPositions[getState()];
                    // Writes the placeholder into statusMessage itself, so later reads of the
                    // field see this text rather than an empty string.
                    if(statusMessage.equals("")) { statusMessage = "Set status message"; }
                    Font cf = Font.getFont(fontFaces[0], fontStyles[1], fontSizes[0]);
                    // Dark backing for the three header rows (name, status message, mail), each
                    // lineHeight + 2 high.
                    GradientPainter.drawTaperedGradient(bufferGraphics, colorFocus, 0x202020, 5, currentY, screenWidth - 5 - 7, 3 * (lineHeight + 2), 0, 3);
                    bufferGraphics.setFont(normalFont);
                    if(0 == getRowLevel(getState()))
                    {
                        // With a header row focused, this state's start y is reset to lineHeight +
                        // 12, four pixels below the content top, so the list is back at the top on
                        // the next paint. The current frame still uses the old currentY.
                        // chatLeftKey records the focused header's command.
                        itemYPositions[getState()] = lineHeight + 12;
                        GradientPainter.drawTaperedGradient(bufferGraphics, colorFocus, colorAccent, 5, currentY, screenWidth - 5 - 7, lineHeight + 4, 0, 3);
                        chatLeftKey = "5=0=0=0=";
                    }
                    bufferGraphics.setColor(whiteColor);
                    drawFittedText(screenWidth / 2 + 5, currentY + lineHeight, screenWidth / 2 - 10, "[" + onlineLabel + "]", normalFont, 0, bufferGraphics);
                    // Own name drawn twice: a dark shadow, then the white text one pixel off
                    bufferGraphics.setColor(0);
                    drawFittedText(14, currentY + lineHeight, screenWidth / 2 + 5, fieldValues[5], cf, 0, bufferGraphics);
                    bufferGraphics.setColor(whiteColor);
                    drawFittedText(15, currentY + lineHeight + 1, screenWidth / 2 + 5, fieldValues[5], cf, 0, bufferGraphics);
                    if(1 == getRowLevel(getState()))
                    {
                        itemYPositions[getState()] = lineHeight + 12;
                        GradientPainter.drawGradientBar(bufferGraphics, colorFocus, colorAccent, 5, currentY + 2 * lineHeight - lineHeight, screenWidth - 5 - 7, lineHeight + 4, 1);
                        chatLeftKey = "5=1=0=0=";
                    }
                    bufferGraphics.setColor(whiteColor);
                    drawFittedText(15, currentY + 2 * lineHeight + 2, screenWidth - 10 - 13, statusMessage, normalFont, 0, bufferGraphics);
                    if(2 == getRowLevel(getState()))
                    {
                        itemYPositions[getState()] = lineHeight + 12;
                        GradientPainter.drawGradientBar(bufferGraphics, colorFocus, colorAccent, 5, currentY + 2 * lineHeight, screenWidth - 5 - 7, lineHeight + 4, 1);
                        chatLeftKey = "5=2=0=0=";
                    }
                    bufferGraphics.setColor(whiteColor);
                    drawFittedText(15, currentY + 3 * lineHeight + 3, screenWidth - 10, mailLabel, normalFont, 0, bufferGraphics);
                    // Skips the header: three lines plus 7 pixels. Example: lineHeight 16 and
                    // currentY 28 put the Extras row at y 83.
                    currentY = currentY + 3 * lineHeight + 7;
                    // indexCart counts focusable rows: the header rows take 0 to 2 and Extras
                    // takes 3. The fixed indexes 4 to 14 given to the Extras items must stay in
                    // step with these increments, because the group rows continue from this count.
                    int indexCart = 2;
                    indexCart++;
                    currentY = drawRow(5, currentY, "Extras", "", 3, 1, bufferGraphics);
                    // enabledMenus[1] expands the Extras section.
                    if(enabledMenus[1] == 1)
                    {
                        indexCart++;
                        currentY = drawMenuItem(10, currentY, "max99 browser", "", "5=5=0=0=", 4, 16, bufferGraphics);
                        indexCart++;
                        currentY = drawMenuItem(10, currentY, "Audio player", "", "5=8=0=0=", 5, 17, bufferGraphics);
                        indexCart++;
                        currentY = drawMenuItem(10, currentY, "Play checkers", "", "5=12=0=0=", 6, 23, bufferGraphics);
                        indexCart++;
                        currentY = drawMenuItem(10, currentY, "Play snakes", "", "5=13=0=0=", 7, 24, bufferGraphics);
                        indexCart++;
                        currentY = drawMenuItem(10, currentY, "My Profile", "", "5=3=0=0=", 8, 10, bufferGraphics);
                        indexCart++;
                        currentY = drawMenuItem(10, currentY, "My account", "", "5=4=0=0=", 9, 11, bufferGraphics);
                        indexCart++;
                        currentY = drawMenuItem(10, currentY, "Send sms", "", "5=11=0=0=", 10, 22, bufferGraphics);
                        indexCart++;
                        currentY = drawMenuItem(10, currentY, "Email Service", "", "5=6=0=0=", 11, 9, bufferGraphics);
                        indexCart++;
                        currentY = drawMenuItem(10, currentY, "bots", "", "5=9=0=0=", 12, 21, bufferGraphics);
                        indexCart++;
                        currentY = drawMenuItem(10, currentY, "Multi Kicking", "", "5=10=0=0=", 13, 22, bufferGraphics);
                        indexCart++;
                        currentY = drawMenuItem(10, currentY, "My max", "", "5=7=0=0=", 14, 15, bufferGraphics);
                    }
                    Enumeration catKeys = clearCaches.keys();
                    // Groups get catId 9, 10 and so on in enumeration order, and
                    // enabledMenus[catId] says whether that group is expanded. enabledMenus must
                    // therefore be longer than 8 plus the number of groups. Hashtable enumeration
                    // is not insertion order, so which group gets which id depends on the table's
                    // contents.
                    int catId = 8;
                    while(catKeys.hasMoreElements())
                    {
                        String catName = catKeys.nextElement().toString();
                        ContactGroup cat = (ContactGroup)clearCaches.get(catName);
                        catId++;
                        currentY = drawRow(5, currentY, catName, "[" + cat.onlineCount + "/" + cat.totalCount + "]", ++indexCart, catId, bufferGraphics);
                        if(enabledMenus[catId] == 1)
                        {
                            Vector grpUsers = cat.members;
                            int size = grpUsers.size();
                            // checkboxStates[4] hides both the member and subgroup lists;
                            // checkboxStates[3] hides only the subgroup list.
                            if(checkboxStates[4] == 0) // unless "Hide all contacts"
                            {
                                for(int i = 0; i < size; i++)
                                {
                                    ForwardRecord fm = (ForwardRecord)itemsById.get(grpUsers.elementAt(i).toString());
                                    String hdr = fm.title;
                                    String msg = fm.subtitle;
                                    // Contact commands carry 1 for a member row or 2 for a
                                    // subgroup row, then the record title. Their "5=-1=" prefix is
                                    // what the Options soft key checks for.
                                    String cmd = "5=-1=1=" + fm.title + "=";
                                    indexCart++;
                                    // Stops once rows are 50 pixels past the bottom. The break
                                    // only leaves this loop, so each later list still draws and
                                    // counts one row before its own check fires. focusIndex then
                                    // counts only the rows actually drawn.
                                    if((currentY = drawMenuItem(10, currentY, hdr, msg, cmd, indexCart, Integer.parseInt(fm.position), bufferGraphics)) > screenHeight + 50)
                                    {break;}
                                }
                                if(checkboxStates[3] == 0) // unless "Hide offline contacts"
                                {
                                    Vector subCats = ((ContactGroup)clearCaches.get(catName)).subgroups;
                                    int subSize = subCats.size();
                                    for(int i = 0; i < subSize; i++)
                                    {
                                        ForwardRecord fm = (ForwardRecord)itemsById.get(subCats.elementAt(i).toString());
                                        String hdr = fm.title;
                                        String msg = fm.subtitle;
                                        String cmd = "5=-1=2=" + fm.title + "=";
                                        indexCart++;
                                        if((currentY = drawMenuItem(10, currentY, hdr, msg, cmd, indexCart, Integer.parseInt(fm.position), bufferGraphics)) > screenHeight + 50)
                                        {break;}
                                    }
                                }
                            }
                        }
                    }
                    focusIndex = indexCart;
                    // menuOptions pairs with menuCommands by index. A non-empty entry is a
                    // ';'-terminated list of sub-items for that command.
                    menuCommands = new String[] {"Add contact","Dynamic contents","Change presence","Other IM setting","Settings","More","Logout","Exit" };
                    menuOptions = new String[] {"","My profile;My account;Voice messages;Email;My Gallery;","Online;Offline;Away;Busy;Don't Disturb;","","","Invite friend;Block list;Close all chats;Private chat;Minimize;About;","",""};
                    titleLabel = "Contacts";
                    subtitleLabel = "Rooms";
                    if(menuOpen == 0)
                    {
                        if(optionsMenuVisible == 0)
                        {
                            leftSoftLabel = "Menu";
                            // Only contact rows have commands starting with "5=-1=", so Options
                            // appears only while one of them is the recorded key.
                            // ChatHandler.indexOfText returning 0 marks that prefix.
                            if(ChatHandler.indexOfText(chatLeftKey, "5=-1=") == 0)
                            { rightSoftLabel = "Options"; }
                            else
                            { rightSoftLabel = ""; }
                        }
                        else
                        {
                            leftSoftLabel = "Select";
                            rightSoftLabel = "Back";
                        }
                    }
                    drawToolbar(0, bufferGraphics);
                    break;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    if(debugMode == true)
                    { ChatHandler.showAlert("Error704", e.getMessage(), "Back", "", 0); }
                    break;
                }
            }
            case 6:
                drawRoomList(bufferGraphics);
                break;
            case 7:
                // A nonzero scrollIndex skips drawing the tab for this one frame and is reset to
                // 0, so the next paint draws the tab normally.
                if(scrollIndex == 0)
                {
                    // With no open tabs the screen falls back to state 5, and this frame draws
                    // nothing in the content area.
                    if(listItems.size() > 0)
                    {
                        bufferGraphics.setColor(whiteColor);
                        bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                        updateNavState();
                        String lsk = "";
                        String rsk = "";
                        // itemTypeList runs parallel to listItems, and its entry at selectedIndex
                        // decides how the tab is drawn. [C] paints the CheckersCanvas, [S] the
                        // SnakeGame and [B] the InputRouter input. Every other type goes to
                        // drawMessages with checkboxStates[5], the Emoticons setting.
                        if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[C]") != 0 && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("[S]") != 0 && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("[B]") != 0)
                        {
                            drawMessages(checkboxStates[5], bufferGraphics);
                        }
                        else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[C]") == 0)
                        {
                            chatHandler.paint(bufferGraphics);
                            // An inactive game stays visible but is covered by drawLightShade; the
                            // right soft key then reads Activate.
                            if(contactListActive != true)
                            { drawLightShade(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9, 1342177280, bufferGraphics); }
                        }
                        else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[B]") == 0)
                        {
                            InputRouter.instance.drawInput(bufferGraphics);
                        }
                        else
                        {
                            chatListView.paint(bufferGraphics);
                            if(roomListActive != true)
                            { drawLightShade(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9, 1342177280, bufferGraphics); }
                        }
                        // The title pair shows the selected tab with a neighbour. With tabs A, B,
                        // C: on A it is A | B, on C it is B | C, and on B mode 0 gives B | C while
                        // mode 1 gives A | B. The single-tab branch must stay ahead of the
                        // last-tab branch, or selectedIndex - 1 would be -1 there.
                        if(selectedIndex == 0 && listItems.size() > 1)
                        {
                            rsk = "" + listItems.elementAt(1);
                            lsk = "" + listItems.elementAt(0);
                        }
                        else if(selectedIndex == 0 && listItems.size() == 1)
                        { lsk = "" + listItems.elementAt(0); }
                        else if(selectedIndex + 1 == listItems.size())
                        {
                            lsk = "" + listItems.elementAt(selectedIndex - 1);
                            rsk = "" + listItems.elementAt(selectedIndex);
                        }
                        else if(selectedIndex > 0 && selectedIndex + 1 < listItems.size())
                        {
                            if(mode == 0)
                            {
                                lsk = "" + listItems.elementAt(selectedIndex);
                                rsk = "" + listItems.elementAt(selectedIndex + 1);
                            }
                            else if(mode == 1)
                            {
                                lsk = "" + listItems.elementAt(selectedIndex - 1);
                                rsk = "" + listItems.elementAt(selectedIndex);
                            }
                        }
                        if(menuOpen == 0)
                        {
                            if(optionsMenuVisible == 0)
                            {
                                if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[C]") != 0 && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("[S]") != 0 && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("[B]") != 0)
                                { leftSoftLabel = "Menu"; rightSoftLabel = "Write"; }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[B]") == 0)
                                {
                                    leftSoftLabel = "Menu";
                                    rightSoftLabel = "Back";
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[S]") == 0)
                                {
                                    leftSoftLabel = "Menu";
                                    if(roomListActive == true)
                                    { rightSoftLabel = "Deactivate"; }
                                    else
                                    { rightSoftLabel = "Activate"; }
                                }
                                else
                                {
                                    leftSoftLabel = "Menu";
                                    if(contactListActive == true)
                                    { rightSoftLabel = "Deactivate"; }
                                    else
                                    { rightSoftLabel = "Activate"; }
                                }
                            }
                            else
                            {
                                // If the tab type matches none of these, menuCommands and
                                // menuOptions keep whatever the previous screen set.
                                if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("r") == 0)
                                {
                                    menuCommands = new String[] { "Kick" , "Private chat" ,"Mute user","Check profile","More", "Leave room"};
                                    menuOptions = new String[] { "" , "" ,"","","Save chat;Get help;Save Snapshot;", ""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("p") == 0)
                                {
                                    menuCommands = new String[] { "Contact options" , "Check profile", "Send picture" ,"Send voice message", "Create group", "More","Close chat"};
                                    menuOptions = new String[] { "Add;Block;" , "" ,  "Capture and send;Send from storage;","","","Save chat;Use last message;Save Snapshot;Play Checkers;", ""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("g") == 0)
                                {
                                    menuCommands = new String[] { "Invite friend" , "Check profile" ,"Private chat", "More","Close GC"};
                                    menuOptions = new String[] { "" , "","" ,"Save chat;Use last message;Save Snapshot;", ""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("gr") == 0)
                                {
                                    menuCommands = new String[] { "Multikick" , "Multi message" ,"Watch id", "Bring multi" ,"Multi setup","Leave multi"};
                                    menuOptions = new String[] { "" , "","Kick;Private chat;Leave;" ,"","",""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("nim") == 0 || ("" + itemTypeList.elementAt(selectedIndex)).compareTo("yah") == 0)
                                {
                                    menuCommands = new String[] { "Delete contact" , "More" ,"Close chat" };
                                    menuOptions = new String[] { "" , "Save chat;Use last message;", ""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("yahr") == 0)
                                {
                                    menuCommands = new String[] { "Help" , "Private chat" ,"Leave" };
                                    menuOptions = new String[] { "" , "", ""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[C]") == 0)
                                {
                                    menuCommands = new String[] { "Help" , "Restart" ,"End game" };
                                    menuOptions = new String[] { "" , "", ""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[S]") == 0)
                                {
                                    menuCommands = new String[] { "High scores" , "Help" ,"Restart", "End game" };
                                    menuOptions = new String[] { "" , "", "",""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[B]") == 0)
                                {
                                    // The third entry's text comes from imageLabel rather than a
                                    // fixed string.
                                    menuCommands = new String[] { "Enter URL" , "Forward" ,imageLabel, "Reload", "Close tab" };
                                    menuOptions = new String[] { "" , "","", "", ""};
                                }

                                leftSoftLabel = "Select";
                                rightSoftLabel = "Back";
                            }
                        }
                        tabLabel = "" + listItems.elementAt(selectedIndex);
                        // A mode or layoutMode outside 0 and 1 keeps the previous titles and draws
                        // no toolbar.
                        if(mode == 0)
                        {
                            if(layoutMode == 0)
                            { titleLabel = lsk; subtitleLabel = ""; drawToolbar(2, bufferGraphics); }
                            else if(layoutMode == 1)
                            {
                                titleLabel = lsk;
                                subtitleLabel = rsk;
                                drawToolbar(0, bufferGraphics);
                            }
                        }
                        else if(mode == 1)
                        { titleLabel = lsk; subtitleLabel = rsk; drawToolbar(1, bufferGraphics); }
                        System.currentTimeMillis();
                        break;
                    }
                    setState(5);
                    break;
                }
                scrollIndex = 0;
                break;
            case 8:
            {
                titleLabel = "Setting";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // The settings screen covers checkboxStates indexes 2 to 8; the login screen uses
                // 0, 1 and 3, so index 3 appears on both.
                int checkY = drawCheckItem(10,
                        drawCheckItem(10,
                        drawCheckItem(10, drawCheckItem(10, itemYPositions[getState()], "Sound on", "[checkbox]=2", 0, checkboxStates[2], bufferGraphics),
                        "Hide offline contacts", "[checkbox]=3", 1, checkboxStates[3], bufferGraphics), "Hide all contacts",
                        "[checkbox]=4", 2, checkboxStates[4], bufferGraphics), "Emoticons", "[checkbox]=5", 3, checkboxStates[5],
                        bufferGraphics);
                // The fifth checkbox has no label and its returned y is ignored; the next block
                // starts one line below checkY instead.
                drawCheckItem(10, checkY, "", "[checkbox]=6", 4, checkboxStates[6], bufferGraphics);
                // The five theme radio items are numbered 0 to 4, in the same order as the
                // themeStates flags checked at the top of paint.
                drawLabelRow(bufferGraphics, 10,
                        drawLinkRow(10,
                        drawLinkRow(10,
                        drawLinkRow(10,
                        drawRadioItem(10,
                        drawRadioItem(10,
                        drawRadioItem(10,
                        drawRadioItem(10,
                        drawRadioItem(10,
                        wrapText("Select theme", 0, 5,
                        drawTextBox(10,
                        drawTextBox(10,
                        drawCheckItem(10,
                        drawCheckItem(10,
                        wrapText("Auto refresh room list(1 min interval)", 26, 5, checkY + lineHeight, 1, 0, 0, screenHeight, normalFont, bufferGraphics,
                        0, 0), "Use Active typing", "[checkbox]=7", 5, checkboxStates[7], bufferGraphics),
                        "Use Animated emoticons", "[checkbox]=8", 6, checkboxStates[8], bufferGraphics),
                        "PVT chat limit , put 0 for unlimited", 7, 48, 2, bufferGraphics),
                        "Set private chat reject text", 8, 49, 0, bufferGraphics) + lineHeight, 1, 0, 0, screenHeight, normalFont, bufferGraphics,
                        0, 0), "Purple", 9, 0, 0, 4, bufferGraphics), "Pink", 10, 1, 0, 4, bufferGraphics), "Orange", 11,
                        2, 0, 4, bufferGraphics), "Blue", 12, 3, 0, 4, bufferGraphics), "Green", 13, 4, 0, 4, bufferGraphics)
                        + lineHeight, "Edit QText", "8=1=0=0=", 14, bufferGraphics), "Key mapping", "8=2=0=0=", 15, bufferGraphics),
                        "Update emoticons", "8=4=0=0=", 16, bufferGraphics), "Save", "8=0=0=0=", 17);
                focusIndex = 17;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 9:
            {
                titleLabel = "Invite Friend";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                wrapText("NOTE: Invitation sms will be charged by your service provider.", 0, 5,
                        drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "Enter Mobile Number", 0, 12, 2, bufferGraphics), "Enter Your name",
                        1, 22, 0, bufferGraphics), "Invite friend", "9=0=0=0=", 2) + lineHeight, 1, 0, 0, screenHeight, normalFont, bufferGraphics,
                        0, 0);
                focusIndex = 2;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 10:
            {
                titleLabel = "Add Request";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // Shows the newest request by pairing the last element of requestSenders with the
                // last of historyList, so both vectors must gain entries together. If either is
                // empty the lookup throws, the outer catch ends the paint and nothing reaches the
                // screen.
                drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        wrapText(requestSenders.elementAt(requestSenders.size() - 1)
                        + " has sent you an add request with the following message " + " : ["
                        + historyList.elementAt(historyList.size() - 1) + "]", 0, 5, itemYPositions[getState()] + lineHeight, 1,
                        0, 0, screenHeight, normalFont, bufferGraphics, 0, 0), "Add to contact list", "10=0=0=0=", 0), "Reject",
                        "10=1=0=0=", 1), "Remind me later", "10=2=0=0=", 2), "Skip all", "10=3=0=0=", 3),
                        "Reject all", "10=4=0=0=", 4);
                focusIndex = 4;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = ""; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 11:
            {
                titleLabel = "Favourite Chat rooms";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10,
                        drawTextBox(10,
                        drawTextBox(10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "Room1", 0, 17, 0, bufferGraphics), "Room2", 1, 18, 0, bufferGraphics),
                        "Room3", 2, 19, 0, bufferGraphics), "Room4", 3, 20, 0, bufferGraphics), "Room5", 4, 21, 0,
                        bufferGraphics), "Save", "11=0=0=0=", 5);
                focusIndex = 5;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 12:
            {
                titleLabel = "Edit theme";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10,
                        drawTextBox(10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "Enter Color #1", 0, 13, 0, bufferGraphics), "Enter Color #2", 1, 14,
                        0, bufferGraphics), "Enter Color #3", 2, 15, 0, bufferGraphics), "Background Color", 3, 16, 0,
                        bufferGraphics), "Invite friend", "btnSignUp>0", 4);
                focusIndex = 4;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 13:
            {
                titleLabel = "Add Contact";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "Enter max99 username", 0, 10, 0, bufferGraphics),
                        "Write request message", 1, 11, 0, bufferGraphics), "Add to contacts", "13=0=0=0=", 2);
                focusIndex = 2;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 14:
            {
                titleLabel = "URL";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                drawLabelRow(bufferGraphics, 10, drawTextBox(10, itemYPositions[getState()], "Enter URL", 0, 46, 0, bufferGraphics) + 5, "Open URL",
                        "14=0=0=0=", 1);
                focusIndex = 1;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 15:
            {
                titleLabel = "Join Room";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                wrapText("NOTE: Yahoo rooms can also be joined by writing room name in proper formate, for example Electronics:2  , Pakistan:1, Bali:2 etc",
                        0, 5,
                        drawLabelRow(bufferGraphics, 10, drawTextBox(10, itemYPositions[getState()], "Room name", 0, 23, 0, bufferGraphics), "Join",
                        "15=0=0=0=", 1) + lineHeight, 0, 0, 0, screenHeight, normalFont, bufferGraphics, 0, 0);
                focusIndex = 1;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 16:
            {
                titleLabel = "Create Room";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                drawLabelRow(bufferGraphics, 10, drawTextBox(10, itemYPositions[getState()], "Room name", 0, 24, 0, bufferGraphics), "Create", "16=0=0=0=", 1);
                focusIndex = 1;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 17:
            {
                titleLabel = "Search Room";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                drawLabelRow(bufferGraphics, 10, drawTextBox(10, itemYPositions[getState()], "Room name", 0, 25, 0, bufferGraphics), "Search", "17=0=0=0=", 1);
                focusIndex = 1;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 18:
            {
                titleLabel = "Setup";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "Enter first ID", 0, 26, 0, bufferGraphics),
                        "Enter Password of multi set", 1, 27, 1, bufferGraphics), "Save set", "18=0=0=0=", 2),
                        "Login multi set", "18=1=0=0=", 3), "Logout multi set", "18=2=0=0=", 4), "Help",
                        "18=3=0=0=", 5);
                focusIndex = 5;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 19:
            {
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                if(cachedImage != null)
                { bufferGraphics.drawImage(cachedImage, screenWidth / 2, 35, (Graphics.HCENTER | Graphics.TOP)); }
                wrapText("Are you sure, you want to send picture ?", 0, 15, screenHeight - 2 * lineHeight, 0, 0, 0, screenHeight, normalFont, bufferGraphics,
                        0, 0);
                if(menuOpen == 0)
                { leftSoftLabel = "Yes"; rightSoftLabel = "No"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 20:
                drawListScreen(bufferGraphics);
                break;
            case 21:
                drawEmoticonMenu(bufferGraphics);
                break;
            case 23:
            {
                titleLabel = "QText";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10,
                        drawTextBox(10,
                        drawTextBox(10,
                        drawTextBox(10,
                        drawTextBox(10,
                        drawTextBox(10,
                        drawTextBox(10,
                        drawTextBox(10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "QText #1", 0, 30, 0, bufferGraphics), "QText #2", 1, 31, 0,
                        bufferGraphics), "QText #3", 2, 32, 0, bufferGraphics), "QText #4", 3, 33, 0, bufferGraphics),
                        "QText #5", 4, 34, 0, bufferGraphics), "QText #6", 5, 35, 0, bufferGraphics), "QText #7", 6, 36,
                        0, bufferGraphics), "QText #8", 7, 37, 0, bufferGraphics), "QText #9", 8, 38, 0, bufferGraphics),
                        "QText #10", 9, 39, 0, bufferGraphics), "Save", "23=0=0=0=", 10);
                focusIndex = 10;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 24:
            {
                titleLabel = "View picture";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                int d = itemYPositions[getState()] + lineHeight;
                // cachedStatus rides in the third field of the View and Save commands, so the
                // selection carries it; Go Back carries 0.
                drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10, wrapText(cachedRoom, 0, 5, d, 1, 0, 0, screenHeight, normalFont, bufferGraphics, 0, 0), "View picture",
                        "24=0=" + cachedStatus + "=0=", 0),
                        "Save picture", "24=1=" + cachedStatus + "=0=",
                        1), "Go Back", "24=2=0=0=", 2);
                focusIndex = 2;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 25:
            {
                titleLabel = "Voice message";
                subtitleLabel = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                int d = itemYPositions[getState()] + lineHeight;
                // cachedPort rides in the third field of the Play command, as cachedStatus does on
                // the picture screen.
                drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10, wrapText(cachedHost, 0, 5, d, 1, 0, 0, screenHeight, normalFont, bufferGraphics, 0, 0), "Play message",
                        "25=0=" + cachedPort + "=0=", 0), "Go Back",
                        "25=1=0=0=", 1);
                focusIndex = 1;
                if(menuOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 27:
                drawPrivateChat(bufferGraphics);
                break;
            case 29:
                drawAbout(bufferGraphics);
                break;
            case 30:
                drawSetup(bufferGraphics);
                break;
            case 31:
                drawCaptcha(bufferGraphics);
                break;
            case 32:
                drawStatusUpdate(bufferGraphics);
                break;
            case 33:
                drawAudioPlayer(bufferGraphics);
                break;
            default:
                break;
            }

            // Overlays are drawn after the screen in this order, each over the last: unread badge,
            // options page, status bar, then the popup on top.
            drawUnreadBadge(bufferGraphics);
            if(optionsMenuVisible == 1)
            { drawItemsPage(bufferGraphics); }
            if(bottomBannerVisible == 1)
            { drawStatusBar(bufferGraphics); }
            if(menuOpen == 1)
            { drawPopup(chatRoomsList, lastMessage, lastSender, bufferGraphics); }

            // pendingInput must not be null; an empty string hides the indicator.
            String pi = pendingInput;
            if(!pi.equals(""))
            {
                // The indicator is right-aligned (anchor 24 is RIGHT | TOP) with its right edge at
                // screenWidth - 2, on a shade 5 pixels wider on each side. Example: width 240 and
                // 40-pixel text give a shade from x 195 to 244 and text from 198 to 238.
                int piw = normalFont.stringWidth(pi);
                drawShade(screenWidth - piw - 5, lineHeight + 8, piw + 10, lineHeight, bufferGraphics);
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.setFont(normalFont);
                bufferGraphics.drawString(pi, screenWidth - 2, lineHeight + 8, 24);
            }

            bufferGraphics.setColor(0);
            // The nick is drawn last, centred on the bottom edge, above everything else. A null
            // cachedNick makes drawString throw, and then the frame is not copied to the screen.
            bufferGraphics.drawString(cachedNick, screenWidth / 2, screenHeight, (Graphics.HCENTER | Graphics.BOTTOM));
            if(clipActive)
            {
                clipActive = false;
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            }

            // The finished frame is copied in one call, so the screen never shows a half-drawn
            // buffer.
            g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            if(cacheClearRequested)
            {
                // Caches are emptied only after the blit, when this frame's images are already on
                // screen; the flag is cleared last.
                imageCache.clear();
                cacheTable.clear();
                System.gc();
                cacheClearRequested = false;
            }
            // Save a snapshot of the screen as a bitmap named after the current time
            if(connected == true)
            {
                // The flag is cleared before encoding, so if imageToBytes or FileLoader throws
                // (caught below), later paints do not retry the snapshot. The snapshot is taken
                // after the blit, so the saved bitmap holds exactly the frame just shown.
                connected = false;
                FileLoader.fileManagerResponseCode = 1;
                byte[] imgData = ChatHandler.imageToBytes(backBuffer);
                String strDate = new Date(System.currentTimeMillis()).toString();
                String fileKey = ChatHandler.buildChatKey(strDate);
                FileLoader fmd = new FileLoader(imgData, "/", 2, 4, fileKey + ".bmp");
                fmd.start();
            }
        }
        catch(Exception e)
        {
            // An exception reaching here skips the blit and everything after it, so the screen
            // keeps the previous frame.
            e.printStackTrace();
            if(debugMode == true)
            { ChatHandler.showAlert("Error702", e.getMessage(), "Back", "", 0); }
        }
    }
}
