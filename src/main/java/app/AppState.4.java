package app;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose shown methods draw the chat screens from shared static state: the
 * popup, the message list, the two-tab header with its footer, and collapsible group rows.
 */
public final class AppState
        extends Canvas
        implements Runnable, CommandListener {

    private static int whiteColor     = 0xffffff;
    private static int colorLight     = 0xfde7fe;
    private static int colorAccent    = 0xfcb6ff;
    private static int colorHighlight2 = 0xfb88af;
    public static int accentColor    = 0xfb5cff;
    private static int colorFocus     = 0xd900d9;
    /**
     * The 15 entries are indexed by a message's name-colour value in drawMessages; values at or
     * past the length are used as a raw RGB colour instead.
     */
    private static int[] colorPalette = {
            0x000000, 0xffffff, 0xff0000, 0x00aa00, 0x0000ff, 0xff00a0,
            0xff8040, 0xff00ff, 0x00ff40, 0x808080, 0x0000B4, 0xff7f7f,
            0xdf19df, 0x646464, 0x000000
    };
    static String currentScreen = "";
    static String previousScreen = "";
    private static String titleText = "";
    private static String subtitleText = "";
    public static String currentUser;
    static int[] enabledMenus;
    private static String[] chatRoomNames;
    private static int menuRowCount;
    private static int countBefore, countAfter;
    public static int[] colorSlots;
    private static int[] colorSlotsAlt;
    public static int selectedIndex;
    public static Vector buddyList, groupList, blockedList, inviteList;
    public static Vector itemHeaders, itemStates, itemValues, favoriteList;
    public static int mode;
    private static int imageScrollX;
    private static int connectState;
    public static int imageMode;
    public static int screenHeight, screenWidth;
    public static Font normalFont;
    private static Font boldFont;
    public static String[] contentStrings;
    private static int currentMenu;
    static String activeKey;
    private static int[] rowTops;
    private static int[] rowBottoms;
    public static int[] emoticonSelections;
    public static int lineHeight;
    private static Image arrowIcon;
    public static Image headerImage;
    static Vector emoticonTexts;
    public static Image[] icons;
    public static boolean debugMode;
    private static boolean clipActive;

    /**
     * A non-zero popupType draws a fixed 50-pixel box centred vertically. Zero draws a titled
     * panel whose size follows the measured height of the message.
     */
    private void drawPopup(int popupType, String title, String message, Graphics g) {
        drawBackPanel(g);
        if (popupType != 0) {
            g.setColor(whiteColor);
            drawShade(10, screenHeight / 2 - 25, screenWidth - 20, 50, g);
            g.setColor(accentColor);
            g.drawRect(10, screenHeight / 2 - 25, screenWidth - 20, 50);
            g.drawRect(11, screenHeight / 2 - 24, screenWidth - 22, 48);
            g.setColor(whiteColor);
            drawFittedText(15, screenHeight / 2 - 23, screenWidth - 30, message, normalFont, 2, g);
            GradientPainter.drawGradientRect(g, colorFocus, 0x303030, 15, screenHeight / 2 + 5, imageMode, lineHeight - 2, 0);
            g.setColor(accentColor);
            g.drawRect(14, screenHeight / 2 + 3, screenWidth - 28, lineHeight);
        } else {
            g.setFont(boldFont);
            g.setColor(0x000000);
            int startY = 0;
            // measure the message height first, without drawing it
            connectState = wrapText(message, 0, 15, startY, 0, 1, (2 * lineHeight) + 16, screenHeight - 25, normalFont, g, 1, 0);
            // A message taller than all but five lines, or any header image, switches to a panel
            // that fills the screen from the top. Otherwise the panel is anchored to the bottom
            // and sized to the text.
            if (connectState >= screenHeight - lineHeight * 5 || headerImage != null) {
                GradientPainter.drawTaperedGradient(g, colorFocus, 0x303030, 9, 12, screenWidth - 18, lineHeight + 4, 0, 3);
                if (headerImage != null) {
                    // Pushes the message text below the header image.
                    startY = headerImage.getHeight() + lineHeight;
                }
                g.setColor(whiteColor);
                drawShade(9, lineHeight + 20, screenWidth - 18, screenHeight - lineHeight - lineHeight - 25, g);
                // imageScrollX offsets both the text and the header image, so it acts as the
                // vertical scroll of this panel.
                connectState = wrapText(message, 0, 15, startY + lineHeight + 20 + lineHeight + imageScrollX, 0, whiteColor, (2 * lineHeight) + 16, screenHeight - lineHeight, normalFont, g, 0, 0);
                g.setColor(0x000000);
                // Black copy one pixel lower-left of the white copy, giving the title a shadow.
                g.drawString(title, 15, 13, 20);
                g.setColor(whiteColor);
                g.drawString(title, 16, 12, 20);
                g.setColor(0, 0, 0);
                g.setFont(normalFont);
                if (headerImage != null) {
                    int imgX = screenWidth / 2;
                    // Anchor 0x11 is HCENTER|TOP, so the image is centred on imgX.
                    g.drawImage(headerImage, imgX, (2 * lineHeight) + 16 + imageScrollX, 0x11);
                    headerImage.getHeight();
                }
            } else {
                GradientPainter.drawTaperedGradient(g, colorFocus, 0x303030, 9, screenHeight - (3 * lineHeight) - connectState, screenWidth - 18, lineHeight + 4, 0, 3);
                g.setColor(whiteColor);
                drawShade(9, screenHeight - (3 * lineHeight) - connectState + lineHeight + 7, screenWidth - 18, connectState, g);
                // connectState is overwritten by the drawing call below, so the measured height is
                // kept here for placing the title. With screenHeight 320, lineHeight 16 and height
                // 60, the title bar starts at y 212.
                int tempHeight = connectState;
                connectState = wrapText(message, 0, 15, screenHeight - connectState + lineHeight + 7 - (2 * lineHeight), 0, whiteColor, (2 * lineHeight) + 16, screenHeight, normalFont, g, 0, 0);
                g.setColor(0x000000);
                g.drawString(title, 15, screenHeight - (3 * lineHeight) - tempHeight, 20);
                g.setColor(whiteColor);
                g.drawString(title, 16, (screenHeight - (3 * lineHeight) - tempHeight) - 1, 20);
                g.setColor(0, 0, 0);
                g.setFont(normalFont);
            }
        }
    }

    private static void drawMessages(int emoticonMode, Graphics g) {
        // The per-conversation vectors are read under ChatHandler.lock so the handler cannot
        // change them mid-draw.
        synchronized (ChatHandler.lock) {
            int startIdx = 0;
            int msgCount;
            // From 80 messages on, the handler is asked to act on this conversation. The size is
            // read again afterwards to reflect any change that call makes.
            if ((msgCount = ((Vector)buddyList.elementAt(selectedIndex)).size()) >= 80) {
                String tmp1 = "";
                String tmp2 = "";
                ChatHandler.dispatchCommand(tmp1, tmp1, tmp1, tmp2, selectedIndex, 0, 2);
            }
            try {
                msgCount = ((Vector)buddyList.elementAt(selectedIndex)).size();
                // The favoriteList entry is this conversation's scroll offset. At offset 0 with
                // more messages than menuRowCount rows, only the newest menuRowCount are drawn.
                if (msgCount > menuRowCount && Integer.parseInt(new StringBuffer().append("").append(favoriteList.elementAt(selectedIndex)).toString()) == 0) {
                    startIdx = msgCount - menuRowCount;
                } else {
                    Integer.parseInt(new StringBuffer().append("").append(favoriteList.elementAt(selectedIndex)).toString());
                }
                int drawStartY = (2 * lineHeight) + 12;
                int overflow;
                // Lifts the list so its last row ends above the footer. With lineHeight 16,
                // screenHeight 320 and 20 rows: overflow is 44 + 320 - 304 = 60, and the start
                // becomes 44 - 60 + 13 = -3.
                if ((overflow = drawStartY + (msgCount - startIdx) * lineHeight - (screenHeight - lineHeight)) > 0) {
                    drawStartY = drawStartY - overflow + lineHeight - 3;
                }
                // Stores the start y before the scroll offset is added below.
                itemValues.setElementAt(new Integer(drawStartY), selectedIndex);
                drawStartY += Integer.parseInt(new StringBuffer().append("").append(favoriteList.elementAt(selectedIndex)).toString());
                int rowIdx = 0;
                int imgSize;
                int i = startIdx;
                for (int drawX, curColor; i < msgCount; i++, rowIdx++) {
                    // blockedList holds the text colour of each message, and inviteList the colour
                    // of its sender name.
                    curColor = Integer.parseInt(new StringBuffer().append("").append(((Vector)blockedList.elementAt(selectedIndex)).elementAt(i)).toString());
                    // A name colour of -1 is chosen by sender. It is 12 when the sender equals
                    // this conversation's header, 3 when it equals contentStrings[5], and 4
                    // otherwise.
                    if ((imgSize = Integer.parseInt(new StringBuffer().append("").append(((Vector)inviteList.elementAt(selectedIndex)).elementAt(i)).toString())) == -1) {
                        if (new StringBuffer().append("").append(((Vector)buddyList.elementAt(selectedIndex)).elementAt(i)).toString().compareTo(new StringBuffer().append("").append(itemHeaders.elementAt(selectedIndex)).toString()) == 0) {
                            imgSize = 12;
                        } else if (new StringBuffer().append("").append(((Vector)buddyList.elementAt(selectedIndex)).elementAt(i)).toString().compareTo(contentStrings[5]) == 0) {
                            imgSize = 3;
                        } else {
                            imgSize = 4;
                        }
                    }
                    drawX = 5;
                    // A sender of "-1" gets no name prefix, and the text starts at x 5.
                    if (!((Vector)buddyList.elementAt(selectedIndex)).elementAt(i).toString().equals("-1")) {
                        // Names wider than half the screen are clipped to that half and followed
                        // by ": ". Anchor 36 is BOTTOM|LEFT.
                        if (normalFont.stringWidth(new StringBuffer().append(((Vector)buddyList.elementAt(selectedIndex)).elementAt(i)).append("").toString()) > screenWidth / 2) {
                            g.setColor(imgSize);
                            if (imgSize < colorPalette.length) {
                                g.setColor(colorPalette[imgSize]);
                            }
                            drawFittedText(5, rowIdx * lineHeight + drawStartY, screenWidth / 2 - 5, new StringBuffer().append(((Vector)buddyList.elementAt(selectedIndex)).elementAt(i)).append("").toString(), normalFont, 0, g);
                            drawX = screenWidth / 2 - 2;
                            g.drawString(": ", drawX, rowIdx * lineHeight + drawStartY, 36);
                            drawX += 5;
                        } else if (rowIdx * lineHeight + drawStartY <= screenHeight + lineHeight && rowIdx * lineHeight + drawStartY >= -lineHeight) {
                            drawX = drawRichText(new StringBuffer().append("").append(((Vector)buddyList.elementAt(selectedIndex)).elementAt(i)).append(": ").toString(), 5, rowIdx * lineHeight + drawStartY, imgSize, g);
                        }
                    }
                    for (int j = 0; j < ((Vector)((Vector)groupList.elementAt(selectedIndex)).elementAt(i)).size(); j++) {
                        // A part that starts with this prefix is an emoticon token. It must split
                        // on ';' into exactly two pieces, the second being an index.
                        if (((Vector)((Vector)groupList.elementAt(selectedIndex)).elementAt(i)).elementAt(j).toString().indexOf("\u0016\u0017\u0018;") == 0) {
                            String[] imgParts;
                            if ((imgParts = ChatHandler.splitString(((Vector)((Vector)groupList.elementAt(selectedIndex)).elementAt(i)).elementAt(j).toString(), ';')).length != 2) {
                                drawX = drawColoredText("Error", drawX, rowIdx * lineHeight + drawStartY, curColor, normalFont, 0, g);
                            } else if (emoticonMode == 1) {
                                drawX = drawSmiley(drawX, rowIdx * lineHeight + drawStartY, Integer.parseInt(imgParts[1]), g);
                            } else {
                                drawX = drawColoredText(emoticonTexts.elementAt(Integer.parseInt(imgParts[1])).toString(), drawX, rowIdx * lineHeight + drawStartY, curColor, normalFont, 0, g);
                            }
                        } else if (rowIdx * lineHeight + drawStartY <= screenHeight + lineHeight && rowIdx * lineHeight + drawStartY >= -lineHeight) {
                            drawX = drawColoredText(new StringBuffer().append("").append(((Vector)((Vector)groupList.elementAt(selectedIndex)).elementAt(i)).elementAt(j)).toString(), drawX, rowIdx * lineHeight + drawStartY, curColor, normalFont, 0, g);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (debugMode) {
                    ChatHandler.showAlert("Error705", ex.getMessage(), "Back", "", 0);
                }
            }
        }
    }

    /**
     * Marks the selected item as read ("0") and recomputes the four indicator flags in
     * colorSlotsAlt. Entries of itemStates are parsed as integers and summed, so a non-numeric
     * entry ends in the catch.
     */
    private static void updateNavState() {
        int i = 0;
        try {
            itemStates.setElementAt("0", selectedIndex);
            countBefore = 0;
            countAfter = 0;
            int total;
            // Mode 0: the selected item is the left of the visible pair and selectedIndex + 1 the
            // right. Counts skip both, and slot 2 flags the right one as unread.
            if (mode == 0) {
                for (i = 0; i < selectedIndex; ++i) {
                    countBefore += Integer.parseInt(new StringBuffer().append(itemStates.elementAt(i)).append("").toString());
                }
                total = itemHeaders.size();
                for (i = selectedIndex + 2; i < total; ++i) {
                    countAfter += Integer.parseInt(new StringBuffer().append(itemStates.elementAt(i)).append("").toString());
                }
                if (countBefore > 0) {
                    colorSlotsAlt[0] = 1;
                }
                else {
                    colorSlotsAlt[0] = 0;
                }
                if (countAfter > 0) {
                    colorSlotsAlt[3] = 1;
                }
                else {
                    colorSlotsAlt[3] = 0;
                }
                colorSlotsAlt[1] = 0;
                if (selectedIndex < itemHeaders.size() - 1) {
                    if (itemStates.elementAt(selectedIndex + 1).toString().compareTo("1") == 0) {
                        colorSlotsAlt[2] = 1;
                    }
                    else {
                        colorSlotsAlt[2] = 0;
                    }
                }
                else {
                    colorSlotsAlt[2] = 0;
                }
            }
            else if (mode == 1) {
                for (i = 0; i < selectedIndex - 1; ++i) {
                    countBefore += Integer.parseInt(new StringBuffer().append(itemStates.elementAt(i)).append("").toString());
                }
                total = itemHeaders.size();
                for (i = selectedIndex + 1; i < total; ++i) {
                    countAfter += Integer.parseInt(new StringBuffer().append(itemStates.elementAt(i)).append("").toString());
                }
                if (countBefore > 0) {
                    colorSlotsAlt[0] = 1;
                }
                else {
                    colorSlotsAlt[0] = 0;
                }
                if (countAfter > 0) {
                    colorSlotsAlt[3] = 1;
                }
                else {
                    colorSlotsAlt[3] = 0;
                }
                colorSlotsAlt[2] = 0;
                if (selectedIndex > 0) {
                    if (itemStates.elementAt(selectedIndex - 1).toString().compareTo("1") == 0) {
                        colorSlotsAlt[1] = 1;
                    }
                    else {
                        colorSlotsAlt[1] = 0;
                    }
                }
                else {
                    colorSlotsAlt[1] = 0;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (debugMode) {
                ChatHandler.showAlert("Error706", ex.getMessage(), "Back", "", 0);
            }
        }
    }

    private static void drawToolbar(int activeMenu, Graphics g) {
        int halfW;
        // While clipActive is set, the whole header, frame and footer are left undrawn.
        if (clipActive) {
            return;
        }
        g.setColor(whiteColor);
        g.fillRect(0, 0, screenWidth, lineHeight + 7);
        g.setColor(accentColor);
        g.fillRect(0, screenHeight - lineHeight - 2, 2, 27);
        g.fillRect(screenWidth - 2, screenHeight - lineHeight - 2, 2, 27);
        GradientPainter.drawGradientRect(g, colorFocus, 0x303030, 0, screenHeight - lineHeight, screenWidth, 25, 0);
        Graphics gRef = g;
        int tabIndex = activeMenu;
        gRef.setFont(boldFont);
        // Both tabs are half the width less 10. At width 240 they span 10 to 120 and 120 to 230.
        int tabW = halfW = screenWidth / 2 - 10;
        if (tabIndex == 0) {
            GradientPainter.drawTaperedGradient(gRef, accentColor, colorAccent, 10, 2, halfW, lineHeight + 6, 0, 2);
            gRef.setColor(whiteColor);
            drawFittedText(10, lineHeight + 4, halfW - 4, titleText, boldFont, 1, gRef);
            // The inactive tab turns accent-coloured only when its unread flag, its colorSlots
            // switch and menu 7 all agree.
            int tabBgColor = (colorSlotsAlt[2] == 1 && colorSlots[2] == 1 && currentMenu == 7) ? accentColor : colorAccent;
            GradientPainter.drawTaperedGradient(gRef, tabBgColor, whiteColor, halfW + 10, 2, tabW, lineHeight + 6, 0, 2);
            gRef.setColor(150, 150, 150);
            gRef.drawLine(halfW + 10, 3, halfW + 10, lineHeight + 5);
            gRef.drawLine(halfW + 11, 4, halfW + 11, lineHeight + 5);
            gRef.setColor(0x000000);
            drawFittedText(halfW + 10, lineHeight + 4, halfW - 4, subtitleText, normalFont, 1, gRef);
            if (colorSlotsAlt[0] == 1 && colorSlots[0] == 1 && currentMenu == 7) {
                gRef.drawImage(icons[12], 1, (lineHeight + 6) / 2, 6);
            }
            if (colorSlotsAlt[3] == 1 && colorSlots[3] == 1 && currentMenu == 7) {
                // Placed at x 231 for width 240, just right of the second tab. Anchor 6 is
                // VCENTER|LEFT.
                gRef.drawImage(icons[14], screenWidth / 2 + tabW + 1, (lineHeight + 6) / 2, 6);
            }
        } else if (tabIndex == 1) {
            int tabBgColor = (colorSlotsAlt[1] == 1 && colorSlots[1] == 1 && currentMenu == 7) ? accentColor : colorAccent;
            GradientPainter.drawTaperedGradient(gRef, tabBgColor, whiteColor, 10, 2, halfW, lineHeight + 6, 0, 2);
            gRef.setColor(0x000000);
            drawFittedText(10, lineHeight + 4, halfW - 4, titleText, normalFont, 1, gRef);
            gRef.setColor(accentColor);
            gRef.setColor(150, 150, 150);
            gRef.drawLine(halfW + 8, 4, halfW + 8, lineHeight + 5);
            gRef.drawLine(halfW + 9, 3, halfW + 9, lineHeight + 5);
            GradientPainter.drawTaperedGradient(gRef, accentColor, colorAccent, halfW + 10, 2, halfW, lineHeight + 6, 0, 2);
            gRef.setColor(whiteColor);
            drawFittedText(halfW + 10, lineHeight + 4, halfW - 4, subtitleText, boldFont, 1, gRef);
            if (colorSlotsAlt[3] == 1 && colorSlots[3] == 1 && currentMenu == 7) {
                gRef.drawImage(icons[14], screenWidth / 2 + tabW + 1, (lineHeight + 6) / 2, 6);
            }
            if (colorSlotsAlt[0] == 1 && colorSlots[0] == 1 && currentMenu == 7) {
                gRef.drawImage(icons[12], 2, (lineHeight + 6) / 2, 6);
            }
        } else if (tabIndex == 2) {
            gRef.setColor(150, 150, 150);
            gRef.drawLine(halfW + 10, 3, halfW + 10, lineHeight + 5);
            gRef.drawLine(halfW + 11, 4, halfW + 11, lineHeight + 5);
            GradientPainter.drawTaperedGradient(gRef, accentColor, colorAccent, 10, 2, halfW, lineHeight + 6, 0, 2);
            gRef.setColor(whiteColor);
            drawFittedText(12, lineHeight + 4, halfW - 4, titleText, boldFont, 1, gRef);
        }
        gRef.setFont(normalFont);
        g.setColor(accentColor);
        g.drawRoundRect(0, lineHeight + 7, screenWidth - 1, screenHeight - 2 * lineHeight - 8, 6, 6);
        g.drawRoundRect(1, lineHeight + 6, screenWidth - 3, screenHeight - 2 * lineHeight - 7, 6, 6);
        g.setColor(whiteColor);
        // Footer labels. The first is left-aligned and the second right-aligned (anchor 24 is
        // TOP|RIGHT).
        g.drawString(currentScreen, 5, screenHeight - (lineHeight + 1), 20);
        g.drawString(previousScreen, screenWidth - 5, screenHeight - (lineHeight + 1), 24);
    }

    /**
     * Returns the y of the next row, yPos + lineHeight + 6, even when nothing is drawn, so callers
     * can lay out rows off screen.
     */
    private static int drawRow(int style, int yPos, String label, String value, int itemIndex, int menuIndex, Graphics g) {
        // An off-screen selected row also skips setting activeKey and rowTops/rowBottoms, so these
        // keep their previous values.
        if (yPos > screenHeight || yPos < 0) {
            return yPos + lineHeight + 6;
        }
        g.setFont(normalFont);
        g.setColor(accentColor);
        g.drawRect(5, yPos, screenWidth - 8 - 5, lineHeight + 4);
        g.setColor(colorAccent);
        GradientPainter.drawGradientRect(g, colorAccent, colorLight, 25, yPos, screenWidth - 5 - 28, lineHeight + 4, 0);
        // For the selected row, the key and bounds are recorded and the view is scrolled to keep
        // the row visible.
        if (emoticonSelections[currentMenu] == itemIndex) {
            activeKey = new StringBuffer().append("-1=-1=[group]=").append(menuIndex).append("=").toString();
            rowTops[currentMenu] = yPos;
            rowBottoms[currentMenu] = yPos + lineHeight + 6;
            adjustScroll(rowTops[currentMenu], rowBottoms[currentMenu]);
            g.setColor(accentColor);
            g.drawRect(5, yPos, screenWidth - 8 - 5, lineHeight + 4);
            GradientPainter.drawGradientRect(g, accentColor, colorHighlight2, 25, yPos, screenWidth - 5 - 28, lineHeight + 4, 0);
            g.setColor(whiteColor);
            drawFittedText(32, yPos + lineHeight + 2, screenWidth - 5 - 36, label, boldFont, 0, g);
            g.setColor(80, 80, 80);
            int labelEnd = 32 + boldFont.stringWidth(label) + 5;
            drawFittedText(labelEnd, yPos + lineHeight + 2, screenWidth - 5 - 36, value, normalFont, 0, g);
        } else {
            g.setColor(0x000000);
            drawFittedText(30, yPos + lineHeight + 2, screenWidth - 5 - 36, label, normalFont, 0, g);
            g.setColor(80, 80, 80);
            // The value starts after the label's bold width in both branches, so it lines up
            // whether or not the row is selected.
            int valueStart = 32 + boldFont.stringWidth(label) + 5;
            drawFittedText(valueStart, yPos + lineHeight + 2, screenWidth - 5 - 36, value, normalFont, 0, g);
        }
        // Anchor 0x14 is TOP|LEFT.
        g.drawImage(arrowIcon, 8, yPos + 3, 0x14);
        g.setColor(whiteColor);
        // minus sign when expanded, plus sign when collapsed
        if (enabledMenus[menuIndex] == 1) {
            g.drawLine(screenWidth - 23, yPos + 9, screenWidth - 14, yPos + 9);
            g.drawLine(screenWidth - 23, yPos + 10, screenWidth - 14, yPos + 10);
        } else {
            g.drawLine(screenWidth - 23, yPos + 9, screenWidth - 14, yPos + 9);
            g.drawLine(screenWidth - 23, yPos + 10, screenWidth - 14, yPos + 10);
            g.drawLine(screenWidth - 18, yPos + 5, screenWidth - 18, yPos + 14);
            g.drawLine(screenWidth - 19, yPos + 5, screenWidth - 19, yPos + 14);
        }
        return yPos + lineHeight + 6;
    }

}
