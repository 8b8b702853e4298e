package app;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ImageCache;

/**
 * Full-screen canvas that draws each app screen. Nearly all state is static, so every screen
 * shares the same fields and later screens overwrite earlier values.
 */
public final class AppState extends Canvas implements Runnable, CommandListener
{
    private static int whiteColor = 0xffffff;
    public static int accentColor = 0xfb5cff;

    static String currentScreen = "";
    static String previousScreen = "";

    private static String titleText = "";
    private static String subtitleText = "";

    public static String currentRoom;
    public static String currentUser;

    static int[] enabledMenus;

    public static String pendingInput;
    public static String[] menuItems;
    private static String[] chatRoomNames;
    public static String chatRoomsData;
    public static String[] commandLabels;
    public static int[] colorSlots;

    public static Vector itemHeaders;
    public static Vector itemStates;

    static int imageViewMode;
    public static int imageMode;
    public static int menuOpen;
    private static String[] menuCaptions;
    private static String[] menuCommands;
    public static int screenHeight;
    public static int screenWidth;
    public static Font normalFont;
    public static String[] contentStrings;
    private static int currentMenu;
    private static int focusIndex;

    static String activeKey;
    private static int[] rowTops;
    private static int[] rowBottoms;
    public static int[] itemYPositions;
    public static int[] emoticonSelections;

    public static int lineHeight;

    public static ChatProtocol configReader;
    public static int[] checkboxStates;
    public static String baseUrl;
    public static int pendingCommand;

    public static javax.microedition.lcdui.Image captchaImage;

    static Vector emoticonCodes;
    static Vector emoticonTexts;
    public static javax.microedition.lcdui.Image[] icons;
    public static int smileyCount;
    public static javax.microedition.lcdui.Image smileysImage;
    private int emoticonsPerRow = 0;
    public static String inputText;

    private static javax.microedition.lcdui.Image backBuffer;

    private static int installStep;
    public static Hashtable imageCache;
    public static Hashtable cacheTable;

    /**
     * Frees both caches and the back buffer while the canvas is hidden. backBuffer stays null
     * until showNotify runs again.
     */
    protected final void hideNotify() {
        imageCache.clear();
        cacheTable.clear();
        backBuffer = null;
        System.gc();
    }

    /**
     * Full-screen mode is set first, then the back buffer is recreated at the stored screenWidth
     * and screenHeight every time the canvas is shown.
     */
    protected final void showNotify() {
        setFullScreenMode(true);
        backBuffer = javax.microedition.lcdui.Image.createImage(screenWidth, screenHeight);
    }

    /**
     * Draws or clears the unread marker in the top bar, only on menus 5 and 6.
     */
    private static void drawUnreadBadge(Graphics g) {
        int total;
        if (currentMenu == 5 || currentMenu == 6) {
            total = 0;
            int count = itemHeaders.size();
            for (int i = 0; i < count; i++) {
                // Every itemStates entry must be a decimal integer string, and itemStates needs at
                // least as many entries as itemHeaders, or this throws.
                total += Integer.parseInt(itemStates.elementAt(i).toString());
            }

            if (total > 0 && colorSlots[3] == 1) {
                g.drawImage(icons[14], screenWidth - 9, (lineHeight + 6) / 2, Graphics.VCENTER | Graphics.LEFT);
            } else {
                g.setColor(whiteColor);
                g.fillRect(screenWidth - 9, 0, 15, lineHeight + 6);
            }
        }
    }

    /**
     * Draws the input box over the bottom three text lines, with the soft-key captions on its last
     * line.
     */
    private void drawStatusBar(Graphics g) {
        g.setFont(normalFont);
        g.setColor(whiteColor);
        // With lineHeight 15 and screenHeight 208 the box starts at y = 163 and is 45 pixels tall.
        g.fillRect(3, screenHeight - 3 * lineHeight, screenWidth - 6, 3 * lineHeight);
        g.setColor(accentColor);
        g.drawRect(3, screenHeight - 3 * lineHeight, screenWidth - 6, 3 * lineHeight - 2);
        g.drawRect(2, screenHeight - 3 * lineHeight - 1, screenWidth - 4, 3 * lineHeight);
        String displayText;
        // too wide for two lines: show only the last 25 characters
        if (normalFont.stringWidth(inputText) > 2 * screenWidth - 20) {
            displayText = inputText.substring(inputText.length() - 25);
            wrapText(displayText, 0, 5, screenHeight - 2 * lineHeight, 1, 0x0, screenHeight - 3 * lineHeight, screenHeight - lineHeight, normalFont, g, 0, 0);
        } else {
            wrapText(inputText, 0, 5, screenHeight - 2 * lineHeight, 1, 0x0, screenHeight - 3 * lineHeight, screenHeight - lineHeight, normalFont, g, 0, 0);
        }

        // currentScreen and previousScreen are drawn as the bottom-left and bottom-right captions,
        // and only when imageViewMode is 0.
        if (imageViewMode == 0) {
            currentScreen = "Options";
            previousScreen = "Back";
            g.setColor(0x0);
            g.drawString(currentScreen, 5, screenHeight - (lineHeight + 1), Graphics.TOP | Graphics.LEFT);
            g.drawString(previousScreen, screenWidth - 5, screenHeight - (lineHeight + 1), Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void drawStatusUpdate(Graphics g) {
        titleText = "Status Update";
        subtitleText = "";
        g.setColor(whiteColor);
        g.fillRoundRect(3, lineHeight + 8, screenWidth - 6, screenHeight - 2 * lineHeight - 10, 5, 5);
        int y = itemYPositions[currentMenu];
        y = drawTextBox(10, y, "Set new status message", 0, 59, 0, g);
        y += 5;
        drawLabelRow(g, 10, y, "Submit", "32=0=0=0=", 1);
        // Rows are the text box at 0 and Submit at 1, so 1 is the last focusable index.
        focusIndex = 1;
        if (imageViewMode == 0) {
            currentScreen = "Select";
            previousScreen = "Back";
        }
        drawToolbar(2, g);
    }

    public static void loadResources() {
        if(installStep ==1)
        {
            Settings.showMessage("","Installing..","Back","",1);
            configReader.open();
            // the store doesn't hold the expected 45 entries: write the defaults
            if(configReader.recordCount() !=45)
            {
                // The 45 add calls below match the count checked above. The reads into
                // contentStrings[30..39] depend on their order, so inserting a record earlier
                // shifts which text each slot receives.
                configReader.clear();
                configReader.add("");
                configReader.add("");
                configReader.add("0");
                configReader.add("0");
                configReader.add("0");
                configReader.add("0");
                configReader.add("0");
                configReader.add("1");
                configReader.add("203.0.113.20");
                configReader.add("20999");
                configReader.add("1");
                configReader.add("0");
                configReader.add("0");
                configReader.add("0");
                configReader.add("");
                configReader.add("");
                configReader.add("0");
                configReader.add("0");
                configReader.add(" Wait , I'm away");
                configReader.add(" I'll be right back");
                configReader.add(" Sorry, I'm busy");
                configReader.add(" My name is xyzx");
                configReader.add(" My ASL is 19 m indonesia");
                configReader.add(" I'm driving");
                configReader.add(" Sorry, I was DC");
                configReader.add(" I'm back:)");
                configReader.add(" I'm tired");
                configReader.add(" Please don't disturb me");
                configReader.add("0");
                // These reads happen while the store is open and must stay before close().
                contentStrings[30] = configReader.get(19);
                contentStrings[31] = configReader.get(20);
                contentStrings[32] = configReader.get(21);
                contentStrings[33] = configReader.get(22);
                contentStrings[34] = configReader.get(23);
                contentStrings[35] = configReader.get(24);
                contentStrings[36] = configReader.get(25);
                contentStrings[37] = configReader.get(26);
                contentStrings[38] = configReader.get(27);
                contentStrings[39] = configReader.get(28);
                // contentStrings[49] repeats the default record written a few lines below; change
                // both together.
                contentStrings[48] = "0";
                contentStrings[49] = "You cannot start private chat with me at the moment, you may try later";
                configReader.add("1");
                configReader.add("-7");
                configReader.add("C:/");
                configReader.add("1");
                configReader.add("0");
                configReader.add("You cannot start private chat with me at the moment, you may try later");
                configReader.add("");
                configReader.add("");
                configReader.add("");
                configReader.add("");
                configReader.add("");
                configReader.add("");
                configReader.add("");
                configReader.add("");
                configReader.add("0");
                configReader.add("");
                // installStep is reset only in this branch. When the store already holds 45
                // records it stays 1.
                installStep =0;
            }
            configReader.close();
            imageViewMode =0;
            imageMode=0;
            max99.canv.repaint();
        }
        // On a cache miss the method returns without setting smileysImage or calling
        // Settings.refresh.
        Image pic = ImageCache.load("MAX99_3", "smileys");
        if (pic == null) {
            // smileys not stored yet: download them
            SmileyLoader loader = new SmileyLoader(baseUrl + "smileys/f.png", "smileys", 1-4, 0);
            loader.start();
            return;
        }

        smileysImage = pic;
        Settings.refresh();
    }

    private static void drawPrivateChat(Graphics g) {
        titleText = "Private Chat";
        subtitleText = "";
        g.setColor(whiteColor);
        g.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
        int y = itemYPositions[currentMenu];
        y = drawTextBox(10, y, "Enter target", 0, 45, 0, g);
        drawLabelRow(g, 10, y, "Private Chat", "27=0=0=0=", 1);
        focusIndex = 1;
        if (imageViewMode == 0) {
            currentScreen = "Select";
            previousScreen = "Back";
        }
        drawToolbar(2, g);
    }

    private void drawAudioPlayer(Graphics g) {
        titleText = "Audio Player";
        subtitleText = "";
        g.setColor(whiteColor);
        g.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);

        int y = itemYPositions[currentMenu];
        y = drawLabelRow(g, 10, y, "Open file", "33=0=0=0=", 0);
        y = drawLabelRow(g, 10, y, "Pause", "33=1=0=0=", 1);
        y = drawLabelRow(g, 10, y, "Resume", "33=2=0=0=", 2);
        y = drawLabelRow(g, 10, y, "Stop", "33=3=0=0=", 3);
        String volumeLabel = "Volume[" + AudioSettings.volume + "]";
        // The bar is drawn just below the wrapped volume label, at the y that wrapText returns.
        int textY = wrapText(volumeLabel, 0, 5, y + lineHeight, 1, 0x0, 0, screenHeight, normalFont, g, 0, 0);
        g.setColor(accentColor);
        // The division happens first, so at screenWidth 176 each volume step is 156 / 10 = 15
        // pixels. At volume 10 the bar is 150 pixels, inside the 158-pixel frame; 11 or more
        // overruns it.
        g.fillRect(10, textY, (screenWidth - 20) / 10 * AudioSettings.volume, 10);
        g.drawRect(9, textY - 1, screenWidth - 18, 10 + 1);
        focusIndex = 3;
        if (imageViewMode == 0) {
            currentScreen = "Select";
            previousScreen = "Back";
        }
        drawToolbar(2, g);
    }

    private void drawAbout(Graphics g) {
        titleText = "About";
        subtitleText = "";
        g.setColor(whiteColor);
        g.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
        int y = itemYPositions[currentMenu];
        y = wrapText("ChatApp 2.06 beta released at 24 May, 2010", 0, 5, y + lineHeight, 1, 2, 0, screenHeight, normalFont, g, 0, 0);
        y = wrapText("Website: www.chatapp.example", 0, 5, y, 1, 0, 0, screenHeight, normalFont, g, 0, 0);
        y = wrapText("Wap site: wap.chatapp.example", 0, 5, y, 1, 0, 0, screenHeight, normalFont, g, 0, 0);
        y = wrapText("Forum: forum.chatapp.example", 0, 5, y, 1, 0, 0, screenHeight, normalFont, g, 0, 0);
        y = wrapText("contact email: contact@chatapp.example", 0, 5, y, 1, 0, 0, screenHeight, normalFont, g, 0, 0);
        String platform = System.getProperty("microedition.platform");
        // Falls back to "Unknown" when the microedition.platform property is absent or empty.
        if (platform == null || platform.equals("")) {
            platform = "Unknown";
        }

        y = wrapText("Platform: " + platform, 0, 5, y, 1, 0, 0, screenHeight, normalFont, g, 0, 0);
        String copyright = "Copyright " + "\u00A9" + " 2009 ChatApp team";
        y = wrapText(copyright, 0, 5, y, 1, 0, 0, screenHeight, normalFont, g, 0, 0);
        drawLabelRow(g, 10, y, "Close", "29=0=0=0=", 0);
        focusIndex = 0;
        if (imageViewMode == 0) {
            currentScreen = "Select";
            previousScreen = "Back";
        }
        drawToolbar(2, g);
    }

    private void drawEmoticonMenu(Graphics g) {
        titleText = "Insert Emoticon";
        subtitleText = "";
        g.setColor(whiteColor);
        g.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
        g.setColor(0x0);
        g.setFont(normalFont);

        int y0 = itemYPositions[currentMenu];
        int y = y0 + 2 * lineHeight + 15;
        // Centres the grid. With screenWidth 176 and 8 per row, startX is (176 - 144) / 2 = 16.
        int startX = (screenWidth - emoticonsPerRow * 18) / 2;
        int x = startX;
        int index = -1;

        // lay out the emoticons in a grid of 18-pixel cells, skipping "?" entries
        for (int i = 0; i <= smileyCount; i++) {
            if (!emoticonCodes.elementAt(i).toString().equals("?")) {
                index++;
                // emoticonsPerRow must be above zero before this screen is drawn, or the modulo
                // throws ArithmeticException. Index 0 also starts a row, so the first row sits 18
                // pixels below the starting offset.
                if (index % emoticonsPerRow == 0) {
                    x = startX;
                    y += 18;
                } else {
                    x += 18;
                }

                int selected = index;
                int flag = currentMenu;
                if (selected == emoticonSelections[flag]) {
                    activeKey = emoticonTexts.elementAt(i).toString();
                    g.setColor(accentColor);
                    g.fillRect(5, lineHeight + 12, normalFont.stringWidth(emoticonCodes.elementAt(i).toString()) + 15, lineHeight + 2);
                    g.setColor(0x0);
                    g.drawString(emoticonCodes.elementAt(i).toString(), 10, lineHeight + 12, Graphics.LEFT | Graphics.TOP);
                    // y is the bottom of the cell, so the selected cell spans y - 16 to y + 2.
                    rowTops[currentMenu] = y - 16;
                    rowBottoms[currentMenu] = y + 2;
                    drawRowBounds(rowTops[currentMenu], rowBottoms[currentMenu]);
                    g.setColor(255, 0, 0);
                    g.drawRect(x - 2, y - 16, 18, 18);
                }
                drawSmiley(x, y, i, g);
            }
        }

        if (imageViewMode == 0) {
            currentScreen = "Insert";
            previousScreen = "Back";
        }
        drawToolbar(2, g);
    }

    private static void drawCaptcha(Graphics g) {
        titleText = "Captcha";
        subtitleText = "";
        g.setColor(whiteColor);
        g.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
        int y = itemYPositions[currentMenu];
        // The captcha image is optional. When present, the text box below moves down by its
        // height.
        if (captchaImage != null) {
            g.drawImage(captchaImage, 5, y, Graphics.LEFT | Graphics.TOP);
            y += captchaImage.getHeight();
        }

        y = drawTextBox(10, y, "Enter captcha code", 0, 58, 0, g);
        drawLabelRow(g, 10, y, "Join Room", "31=1=0=0=", 1);
        focusIndex = 1;
        if (imageViewMode == 0) {
            currentScreen = "Select";
            previousScreen = "Back";
        }
        drawToolbar(2, g);
    }

    private static void drawSetup(Graphics g) {
        titleText = "Setup";
        subtitleText = "";
        g.setColor(whiteColor);
        g.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
        int y = itemYPositions[currentMenu];
        y = drawTextBox(10, y, "Yahoo ID", 0, 50, 0, g);
        y = drawTextBox(10, y, "Enter Password", 1, 51, 1, g);
        y = drawLabelRow(g, 10, y, "Login yahoo", "30=0=0=0=", 2);
        y = drawLabelRow(g, 10, y, "Logout yahoo", "30=1=0=0=", 3);
        y = drawTextBox(10, y, "MSN ID", 4, 52, 0, g);
        y = drawTextBox(10, y, "Password", 5, 53, 1, g);
        y = drawLabelRow(g, 10, y, "Login MSN", "30=2=0=0=", 6);
        y = drawLabelRow(g, 10, y, "Logout MSN", "30=3=0=0=", 7);
        y = drawTextBox(10, y, "Gtalk ID", 8, 54, 0, g);
        y = drawTextBox(10, y, "Password", 9, 55, 1, g);
        y = drawLabelRow(g, 10, y, "Login GTalk", "30=4=0=0=", 10);
        y = drawLabelRow(g, 10, y, "Logout Gtalk", "30=5=0=0=", 11);
        y = drawTextBox(10, y, "Nimbuzz ID", 12, 56, 0, g);
        y = drawTextBox(10, y, "Password", 13, 57, 1, g);
        y = drawLabelRow(g, 10, y, "Login nimbuzz", "30=6=0=0=", 14);
        y = drawLabelRow(g, 10, y, "Logout nimbuzz", "30=7=0=0=", 15);
        // The checkbox state is read from slot 9 of checkboxStates.
        y = drawCheckItem(10, y, "Auto login all IMs", "[checkbox]=9", 16, checkboxStates[9], g);
        y = drawLabelRow(g, 10, y, "Save", "30=8=0=0=", 17);
        y = drawLabelRow(g, 10, y, "Login configured IMs", "30=9=0=0=", 18);
        // 18 is the index of the last row, "Login configured IMs".
        focusIndex = 18;
        if (imageViewMode == 0) {
            currentScreen = "Select";
            previousScreen = "Back";
        }
        drawToolbar(2, g);
    }

    private void drawRoomList(Graphics g)
    {
        // pendingInput must split into at least 20 entries, each containing "]" with at least one
        // character after it. The label is whatever follows "] ", so "[x] Lobby" gives "Lobby".
        menuItems = Settings.split(pendingInput, ';');
        int i = 0;
        while (i < 20)
        {
            int pos = menuItems[i].indexOf("]");
            commandLabels[i] = menuItems[i].substring(pos + 2);
            i++;
        }
        if (!chatRoomsData.equals("")) {
            chatRoomNames = Settings.split(chatRoomsData, ';');
        }

        g.setColor(whiteColor);
        g.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
        // Rows are numbered in drawing order, starting with the favourites header at 0. Collapsing
        // a section therefore renumbers every row below it.
        int itemIndex = 0;
        int y = itemYPositions[currentMenu];

        y = drawRow(5, y, "Favourite rooms", "", 0, 3, g);
        // A section expands only when its enabledMenus entry is 1. That index matches the last
        // argument of the drawRow call just above.
        if (enabledMenus[3] == 1) {
            y = drawMenuItem(10, y, menuItems[0], "", "6=0=1=" + commandLabels[0] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[1], "", "6=0=1=" + commandLabels[1] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[2], "", "6=0=1=" + commandLabels[2] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[3], "", "6=0=1=" + commandLabels[3] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[4], "", "6=0=1=" + commandLabels[4] + "=", ++itemIndex, 0, g);
        }

        // chatRoomNames is split only when chatRoomsData is non-empty. When this section is
        // expanded it needs at least ten names.
        if (!chatRoomsData.equals("")) {
            y = drawRow(5, y, "Yahoo Chat rooms", "", ++itemIndex, 8, g);
            if (enabledMenus[8] == 1) {
                y = drawMenuItem(10, y, chatRoomNames[0], "", "6=0=5=" + chatRoomNames[0] + "=", ++itemIndex, 0, g);
                y = drawMenuItem(10, y, chatRoomNames[1], "", "6=0=5=" + chatRoomNames[1] + "=", ++itemIndex, 0, g);
                y = drawMenuItem(10, y, chatRoomNames[2], "", "6=0=5=" + chatRoomNames[2] + "=", ++itemIndex, 0, g);
                y = drawMenuItem(10, y, chatRoomNames[3], "", "6=0=5=" + chatRoomNames[3] + "=", ++itemIndex, 0, g);
                y = drawMenuItem(10, y, chatRoomNames[4], "", "6=0=5=" + chatRoomNames[4] + "=", ++itemIndex, 0, g);
                y = drawMenuItem(10, y, chatRoomNames[5], "", "6=0=5=" + chatRoomNames[5] + "=", ++itemIndex, 0, g);
                y = drawMenuItem(10, y, chatRoomNames[6], "", "6=0=5=" + chatRoomNames[6] + "=", ++itemIndex, 0, g);
                y = drawMenuItem(10, y, chatRoomNames[7], "", "6=0=5=" + chatRoomNames[7] + "=", ++itemIndex, 0, g);
                y = drawMenuItem(10, y, chatRoomNames[8], "", "6=0=5=" + chatRoomNames[8] + "=", ++itemIndex, 0, g);
                y = drawMenuItem(10, y, chatRoomNames[9], "", "6=0=5=" + chatRoomNames[9] + "=", ++itemIndex, 0, g);
                y = drawLabelRow(g, 10, y, "Join room manually", "6=0=6=0=", ++itemIndex);
            }
        }

        y = drawRow(5, y, "Chat rooms", "", ++itemIndex, 4, g);
        if (enabledMenus[4] ==1) {
            y = drawMenuItem(10, y, menuItems[5], "", "6=0=1=" + commandLabels[5] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[6], "", "6=1=1=" + commandLabels[6] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[7], "", "6=2=1=" + commandLabels[7] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[8], "", "6=3=1=" + commandLabels[8] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[9], "", "6=4=1=" + commandLabels[9] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[10], "", "6=5=1=" + commandLabels[10] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[11], "", "6=6=1=" + commandLabels[11] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[12], "", "6=7=1=" + commandLabels[12] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[13], "", "6=8=1=" + commandLabels[13] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[14], "", "6=9=1=" + commandLabels[14] + "=", ++itemIndex, 0, g);
            y += 6;
            y = drawLabelRow(g, 10, y, "More rooms", "6=0=0=0=", ++itemIndex);
        }
        y = drawRow(5, y, "Play rooms", "", ++itemIndex, 5, g);
        if (enabledMenus[5] ==1) {
            y = drawMenuItem(10, y, menuItems[15], "", "6=0=2=" + commandLabels[15] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[16], "", "6=1=2=" + commandLabels[16] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[17], "", "6=2=2=" + commandLabels[17] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[18], "", "6=3=2=" + commandLabels[18] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[19], "", "6=4=2=" + commandLabels[19] + "=", ++itemIndex, 0, g);
            y += 6;
            y = drawLabelRow(g, 10, y, "More Play rooms", "6=1=0=0=", ++itemIndex);
        }

        // Every screen sets focusIndex to the index of its last focusable row. Here that index
        // depends on which sections are expanded.
        focusIndex = itemIndex;

        // captions and commands are parallel: entry i of commands belongs to caption i, so both
        // must keep the same length.
        String[] captions =
        {
            "Room options", 
            "Favourite rooms", 
            "Refresh room list", 
            "More rooms", 
            "More play rooms", 
            "Play room setup"
        };
        String[] commands =
        {
            "Join;Create;Search;", 
            "", 
            "", 
            "", 
            "", 
            ""
        };
       
        menuCommands = commands;
        menuCaptions = captions;

        if (imageViewMode == 0) {
            // Soft keys read Menu/Refresh while the menu is closed and Select/Back while it is
            // open.
            if (menuOpen == 0) {
                currentScreen = "Menu";
                previousScreen = "Refresh";
            } else {
                currentScreen = "Select";
                previousScreen = "Back";
            }
        }

        titleText = "Contacts";
        subtitleText = "Rooms";
        drawToolbar(1, g);
    }
 
}
