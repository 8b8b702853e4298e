package app;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Canvas with static helpers that draw menus, lists, check and radio items and text boxes. State
 * for each screen is kept in arrays indexed by curevent: listPos holds the y where the first row
 * is drawn, listSelects the selected row index, and topOfItem and bottomOfItem that row's vertical
 * extent.
 */
public final class AppState
extends Canvas
implements Runnable, CommandListener {
    private static int brd = 0xFFFFFF;
    private static int adarkalt = 0xFDE7FE;
    private static int listsele = 0xFDEDFE;
    private static int liteblu = 0xFCB6FF;
    private static int ltblue3 = 0xFB88AF;
    public static int aquamarine = 0xFB5CFF;
    private static int rowSelectColor = 0xD900D9;
    private static int[] colors = new int[]{0, 0xFFFFFF, 0xFF0000, 43520, 255, 0xFF00A0, 16744512, 0xFF00FF, 65344, 8421504, 180, 0xFF7F7F, 14621151, 6579300, 0};
    static String upsoftThere = "";
    static String downsoftThere = "";
    private static String ctitle = "";
    private static String subban = "";
    public static String usrSelectionS;
    public static int[] radioStates;
    public static Vector disabled;
    public static Vector itemList;
    public static Vector wrappedLines;
    static int menuMode;
    public static int currentpos;
    public static int sublistpos;
    private static String[] menuLabels;
    private static String[] subMenuLabels;
    private static String[] subMenuSources;
    public static int submode;
    private static int selectedHasSubmenu;
    public static String[] listItems;
    public static int[] listIcons;
    public static String listTitle;
    public static String listId;
    public static int displayheight;
    public static int displaywidth;
    public static Font fon;
    private static Font fon2;
    public static int activeTextBox;
    public static TextBox[] textBoxes;
    private static Command[] okCommands;
    private static Command[] backCommands;
    public static String[] textBoxValues;
    private static int curevent;
    private static int lastListIndex;
    static String middleText;
    private static int[] topOfItem;
    private static int[] bottomOfItem;
    public static int[] listPos;
    public static int[] listSelects;
    public static int platformFontHeight;
    private static Image imgicon;
    private static Image imglock;
    private static Image imgadd;
    public static Image[] displicon;
    public static String suffixInfo;
    public static String displayText;
    public static int reldetailtype;
    public static int suffProg;
    public static Hashtable cacheTextStrings;

    private static int drawMenuItem(int n, int n2, String string, String string2, String string3, int n3, int n4, Graphics graphics) {
        // Rows far off screen are not drawn but still advance y, so the rows after them stay in
        // place. The 40 pixel margin keeps partly visible rows drawn.
        if (n2 > displayheight + 40) return n2 + platformFontHeight + 2;
        if (n2 < -40) return n2 + platformFontHeight + 2;
        graphics.setFont(fon);
        graphics.setColor(brd);
        graphics.fillRect(10, n2, 25, platformFontHeight + 2);
        graphics.setColor(adarkalt);
        graphics.drawRect(10, n2, displaywidth - 8 - 10, platformFontHeight + 2);
        if (n3 % 2 == 0) {
            graphics.setColor(listsele);
        } else {
            graphics.setColor(adarkalt);
        }
        graphics.fillRect(25 + 5, n2, displaywidth - 10 - 28, platformFontHeight + 2);
        // A row is selected when its index matches the stored selection for this screen. Drawing
        // it records middleText and its extent and scrolls it into view.
        if (listSelects[curevent] == n3) {
            middleText = string3;
            graphics.setFont(fon2);
            topOfItem[curevent] = n2;
            bottomOfItem[curevent] = n2 + platformFontHeight + 2;
            adjustScroll(topOfItem[curevent], bottomOfItem[curevent]);
            graphics.setColor(brd);
            graphics.setColor(ltblue3);
            if (!string2.equals("")) {
                // Unless reldetailtype is 0, the detail text shown is whatever displayText already
                // held.
                if (reldetailtype == 0) {
                    suffixInfo = string2;
                    displayText = string2;
                }
                // A selected item with detail text takes two rows
                topOfItem[curevent] = n2;
                bottomOfItem[curevent] = n2 + 2 * (platformFontHeight + 2);
                adjustScroll(topOfItem[curevent], bottomOfItem[curevent]);
                MaxUtil.drawGradientRect(graphics, liteblu, aquamarine, 10, n2, displaywidth - 10 - 8, 2 * (platformFontHeight + 2), 0);
                graphics.setColor(0);
                // This black copy, offset by one pixel, gives the white label drawn next a shadow.
                drawFittedText(12 + 5 + 1, n2 + platformFontHeight + 2, displaywidth - 10 - 34, string, fon2, 0, graphics);
                graphics.setColor(brd);
                drawFittedText(12 + 5, n2 + platformFontHeight + 1, displaywidth - 10 - 14, string, fon2, 0, graphics);
                graphics.setColor(brd);
                drawFittedText(12 + 5, n2 + 2 * (platformFontHeight + 1), displaywidth - 20 - 5, displayText, fon, 3, graphics);
                suffProg = 12 + 5 + fon.stringWidth(suffixInfo);
                graphics.drawImage(displicon[n4], displaywidth - 25, n2 + 2, 20);
                return n2 + 2 * (platformFontHeight + 2);
            }
            MaxUtil.drawGradientRect(graphics, aquamarine, liteblu, 30, n2, displaywidth - 10 - 28, platformFontHeight + 2, 0);
            graphics.setColor(brd);
            drawFittedText(37, n2 + platformFontHeight + 1, displaywidth - 10 - 34, string, fon2, 0, graphics);
        } else {
            graphics.setColor(0);
            drawFittedText(37, n2 + platformFontHeight + 1, displaywidth - 10 - 34, string, fon, 0, graphics);
            if (!string2.equals("")) {
                // n3 is reused as the label's width, so the grey detail text starts just after the
                // label.
                n3 = fon.stringWidth(string);
                graphics.setColor(180, 180, 180);
                drawFittedText(n3 + 40, n2 + platformFontHeight + 1, displaywidth - 20 - 30 - n3, string2, fon, 0, graphics);
            }
        }
        graphics.drawImage(displicon[n4], 10 + 3, n2 + 2, 20);
        return n2 + platformFontHeight + 2;
    }

    private static int drawLabelRow(Graphics graphics, int n, int n2, String string, String string2, int n3) {
        if (n2 > displayheight + 40) return n2 + platformFontHeight + 12;
        if (n2 < -40) return n2 + platformFontHeight + 12;
        graphics.setFont(fon);
        graphics.setColor(aquamarine);
        // The label box is as wide as the text plus 12 pixels, and each row takes
        // platformFontHeight + 12.
        graphics.drawRect(10, n2, fon.stringWidth(string) + 12, platformFontHeight + 6);
        MaxUtil.drawGradientRect(graphics, liteblu, adarkalt, 10, n2, fon.stringWidth(string) + 12, platformFontHeight + 6, 0);
        if (listSelects[curevent] == n3) {
            middleText = string2;
            topOfItem[curevent] = n2;
            bottomOfItem[curevent] = n2 + platformFontHeight + 12;
            adjustScroll(topOfItem[curevent], bottomOfItem[curevent]);
            graphics.setColor(liteblu);
            graphics.drawRect(10, n2, fon.stringWidth(string) + 12, platformFontHeight + 6);
            graphics.setColor(aquamarine);
            graphics.drawRect(9, n2 - 1, fon.stringWidth(string) + 14, platformFontHeight + 8);
            graphics.drawRect(8, n2 - 2, fon.stringWidth(string) + 16, platformFontHeight + 10);
        }
        graphics.setColor(0);
        graphics.drawString(string, 16, n2 + 3, 20);
        return n2 + platformFontHeight + 12;
    }

    private static void drawShade(int n, int n2, int n3, int n4, Graphics graphics) {
        int[] arrn;
        // Fills an n3 by n4 block at (n, n2) with a single ARGB value, blended because of the true
        // flag.
        int n5 = (arrn = new int[n3 * n4]).length;
        for (int i = 0; i < n5; ++i) {
            arrn[i] = -1_873_805_312;
        }
        graphics.drawRGB(arrn, 0, n3, n, n2, n3, n4, true);
    }

    private static void drawLightShade(int n, int n2, int n3, int n4, int n5, Graphics graphics) {
        int[] arrn;
        int n6 = (arrn = new int[n3 * n4]).length;
        for (int i = 0; i < n6; ++i) {
            arrn[i] = 1_342_177_280;
        }
        graphics.drawRGB(arrn, 0, n3, 10 - 8, n2, n3, n4, true);
    }

    private static int drawCheckItem(int n, int n2, String string, String string2, int n3, int n4, Graphics graphics) {
        graphics.setFont(fon);
        graphics.setColor(0);
        graphics.drawString(string, 23 + 10, n2, 20);
        if (n4 == 1) {
            graphics.setColor(liteblu);
            graphics.drawRect(10, n2, 16, 16);
            graphics.drawRect(11, n2 + 1, 14, 14);
            graphics.drawImage(imgicon, 10 + 2, n2 + 2, 20);
        } else {
            graphics.setColor(liteblu);
            graphics.drawRect(10, n2, 16, 16);
            graphics.drawRect(11, n2 + 1, 14, 14);
        }
        if (listSelects[curevent] == n3) {
            // For a check item, middleText carries string2 in its third field.
            middleText = new StringBuffer().append("-1=-1=").append(string2).append("=").toString();
            topOfItem[curevent] = n2;
            bottomOfItem[curevent] = n2 + 15 + 8;
            adjustScroll(topOfItem[curevent], bottomOfItem[curevent]);
            graphics.setColor(liteblu);
            graphics.drawRect(10 - 1, n2 - 1, 16 + 2, 16 + 2);
            graphics.setColor(aquamarine);
            graphics.drawRect(10 - 2, n2 - 2, 16 + 2 + 2, 16 + 2 + 2);
        }
        return n2 + 15 + 8;
    }

    private static int drawRadioItem(int n, int n2, String string, int n3, int n4, int n5, int n6, Graphics graphics) {
        graphics.setFont(fon);
        graphics.setColor(0);
        graphics.drawString(string, 23 + 10, n2, 20);
        // radioStates is indexed by the radio id n4, not by the row.
        if (radioStates[n4] == 1) {
            graphics.drawImage(imgadd, 10, n2, 20);
        } else {
            graphics.drawImage(imglock, 10, n2, 20);
        }
        if (listSelects[curevent] == n3) {
            middleText = new StringBuffer().append("[radio]=").append(n4).append("=").append(0).append("=").append(4).append("=").toString();
            topOfItem[curevent] = n2;
            bottomOfItem[curevent] = n2 + 15 + 8;
            adjustScroll(topOfItem[curevent], bottomOfItem[curevent]);
            graphics.setColor(aquamarine);
            graphics.drawRect(10 - 2, n2 - 2, 16 + 2, 16 + 2);
            graphics.drawRect(10 - 3, n2 - 3, 16 + 2 + 2, 16 + 2 + 2);
        }
        return n2 + 15 + 8;
    }

    private void drawItemsPage(Graphics graphics) {
        drawBackPanel(graphics);
        int n = menuLabels.length;
        // The start y is chosen so the last row ends at displayheight - platformFontHeight - 1.
        // Rows are platformFontHeight + 3 high. With height 320, font 16 and 4 items the start is
        // 246, and the last row spans 284..303.
        int n2 = displayheight - platformFontHeight - 1 - (n - 1) * (platformFontHeight + 3);
        for (int i = 0; i < n; ++i) {
            int n3 = subMenuSources[i].compareTo("") != 0 ? 1 : 0;
            n2 = drawExpandableRow(graphics, menuLabels[i], new StringBuffer().append(curevent).append("=").append(i).append("=").append("3").append("=").append("0").append("=").toString(), 2, n2, i, n3, 1);
        }
        // The open submenu is drawn above the main menu
        for (int i = 0; i < n; ++i) {
            if (currentpos != i || submode != 1 || subMenuSources[i].compareTo("") == 0) continue;
            // Drawing the panel again darkens the main menu behind the open submenu.
            drawBackPanel(graphics);
            int n3 = (subMenuLabels = StringUtil.splitString(subMenuSources[i], ';')).length;
            // The submenu is anchored the same way but 10 pixels higher, and its rows are indented
            // to x = 15.
            int n4 = displayheight - platformFontHeight - 1 - (n3 - 1) * (platformFontHeight + 3) - 10;
            for (int j = 0; j < n3; ++j) {
                n4 = drawExpandableRow(graphics, subMenuLabels[j], new StringBuffer().append(curevent).append("=").append(j).append("=").append("4").append("=").append("0").append("=").toString(), 10 + 5, n4, j, 0, 0);
            }
        }
    }

    private static int drawExpandableRow(Graphics graphics, String string, String string2, int n, int n2, int n3, int n4, int n5) {
        Font font;
        int n6 = currentpos;
        // n5 is 1 for the main menu, which is compared with currentpos, and 0 for a submenu, which
        // is compared with sublistpos.
        if (n5 == 0) {
            n6 = sublistpos;
        }
        if (n6 != n3) {
            font = fon;
            graphics.setColor(adarkalt);
            // Screen 7 gets solid row backgrounds instead of the alpha-blended shade.
            if (curevent == 7) {
                graphics.fillRect(n, n2 - (platformFontHeight + 3), displaywidth / 2 + 30, platformFontHeight + 3);
            } else {
                drawShade(n, n2 - (platformFontHeight + 3), displaywidth / 2 + 30, platformFontHeight + 3, graphics);
            }
            graphics.setColor(0, 0, 0);
        } else {
            selectedHasSubmenu = n4;
            middleText = string2;
            font = fon2;
            graphics.setColor(ltblue3);
            MaxUtil.drawGradientRect(graphics, rowSelectColor, 0, n, n2 - (platformFontHeight + 3), displaywidth / 2 + 30, platformFontHeight + 3, 0);
            graphics.setColor(brd);
        }
        if (curevent != 7) {
            graphics.setColor(brd);
        }
        if (n4 == 1) {
            graphics.setFont(fon);
            // Rows with a submenu get a ">" anchored at its top right corner (24 is TOP|RIGHT).
            graphics.drawString(">", n * 2 + displaywidth / 2 + 30 - 4, n2 - (platformFontHeight + 3), 24);
        }
        graphics.setFont(font);
        drawFittedText(n + 10 - 5, n2 - 3, displaywidth / 2 + 30, string, font, 0, graphics);
        graphics.setFont(fon);
        return n2 + (platformFontHeight + 3);
    }

    private static void drawBackPanel(Graphics graphics) {
        int[] arrn;
        // The panel runs from y = platformFontHeight + 8 down to displayheight -
        // platformFontHeight - 1, leaving the top and bottom bars clear. With 320 and 16 it starts
        // at 24 and is 279 high. The buffer holds one ARGB value per pixel and is reallocated on
        // every call.
        int n = (arrn = new int[(displaywidth - 4) * (displayheight - 2 * platformFontHeight - 9)]).length;
        for (int i = 0; i < n; ++i) {
            arrn[i] = -1_879_048_192;
        }
        // The final true makes drawRGB blend each pixel by its alpha.
        graphics.drawRGB(arrn, 0, displaywidth - 4, 2, platformFontHeight + 8, displaywidth - 4, displayheight - 2 * platformFontHeight - 9, true);
    }

    private void drawLevel1(Graphics graphics) {
        ctitle = listTitle;
        subban = "";
        graphics.setColor(brd);
        graphics.fillRect(2, platformFontHeight + 8, displaywidth - 4, displayheight - 2 * platformFontHeight - 9);
        drawBackPanel(graphics);
        int n = listPos[curevent];
        int n2 = -1;
        int n3 = listItems.length;
        int n4 = listIcons.length;
        for (int i = 0; i < n3; ++i) {
            // When the icon array does not match the items one to one, every row uses icon 13.
            if (listIcons != null && n4 == n3) {
                String string = listItems[i];
                String string2 = new StringBuffer().append("-1=").append(listId).append("=[list]=").append(listItems[i]).append("=").toString();
                // n2 counts rows from 0. It drives the alternating background and the selection
                // match, and ends as the last index, or -1 for an empty list.
                ++n2;
                n = drawMenuItem(10, n, string, "", string2, n2, listIcons[i], graphics);
                continue;
            }
            n = drawMenuItem(10, n, listItems[i], "", new StringBuffer().append("-1=").append(listId).append("=[list]=").append(listItems[i]).append("=").toString(), ++n2, 13, graphics);
        }
        lastListIndex = n2;
        if (menuMode == 0) {
            upsoftThere = "Select";
            downsoftThere = "Back";
        }
        drawToolbar(2, graphics);
    }

    private static int drawTextBox(int n, int n2, String string, int n3, int n4, int n5, Graphics graphics) {
        String string2;
        if (n2 > displayheight + 40) return n2 + platformFontHeight + 28;
        if (n2 < -40) return n2 + platformFontHeight + 28;
        String string3 = "";
        // Each text box and its Ok and Back commands are created once, on the first draw of that
        // index, and reused afterwards. Constraint 0 is any text, 2 numeric and 65536 password,
        // with at most 420 characters.
        if (textBoxes[n4] == null) {
            okCommands[n4] = new Command("Ok", 4, 0);
            backCommands[n4] = new Command("Back", 2, 0);
            if (n5 == 0) {
                textBoxes[n4] = new TextBox(string, textBoxValues[n4], 420, 0);
                string3 = textBoxValues[n4];
            } else if (n5 == 2) {
                textBoxes[n4] = new TextBox(string, textBoxValues[n4], 420, 2);
                string3 = textBoxValues[n4];
            } else if (n5 == 1) {
                textBoxes[n4] = new TextBox(string, textBoxValues[n4], 420, 65_536);
                string2 = "";
                for (int i = 0; i < textBoxValues[n4].length(); ++i) {
                    string2 = new StringBuffer().append(string2).append("*").toString();
                }
                string3 = string2;
            }
            textBoxes[n4].addCommand(okCommands[n4]);
            textBoxes[n4].addCommand(backCommands[n4]);
        } else if (n5 == 1) {
            // Password fields show one star per character
            string2 = "";
            for (int i = 0; i < textBoxValues[n4].length(); ++i) {
                string2 = new StringBuffer().append(string2).append("*").toString();
            }
            string3 = string2;
        } else {
            string3 = textBoxValues[n4];
        }
        graphics.setFont(fon);
        graphics.setFont(fon);
        graphics.setColor(0);
        drawFittedText(10, n2 + platformFontHeight, displaywidth - 20 + 1, string, fon, 0, graphics);
        graphics.setColor(liteblu);
        graphics.drawRect(9, n2 + 16, displaywidth - 20 + 3, platformFontHeight + 4);
        graphics.setColor(adarkalt);
        MaxUtil.drawGradientRect(graphics, listsele, brd, 10, n2 + 17, displaywidth - 20 + 1, platformFontHeight + 2, 0);
        graphics.setColor(0);
        drawFittedText(10 + 5, n2 + platformFontHeight + 17, displaywidth - 20 - 2, string3, fon, 0, graphics);
        if (listSelects[curevent] == n3) {
            middleText = new StringBuffer().append("-1=").append(-1).append("=").append("[textbox]").append("=").append(-1).append("=").toString();
            activeTextBox = n4;
            graphics.setColor(liteblu);
            graphics.drawRect(8, n2 + 15, displaywidth - 16 + 1, platformFontHeight + 6);
            graphics.setColor(aquamarine);
            graphics.drawRect(7, n2 + 14, displaywidth - 14 + 1, platformFontHeight + 8);
            topOfItem[curevent] = n2;
            // The selected box's extent is a fixed 42 pixels, not the row height returned below.
            bottomOfItem[curevent] = n2 + 42;
            adjustScroll(topOfItem[curevent], bottomOfItem[curevent]);
        }
        return n2 + platformFontHeight + 28;
    }

    // Draws text cut to the given width; shortened strings are cached except in mode 3
    private static void drawFittedText(int n, int n2, int n3, String string, Font font, int n4, Graphics graphics) {
        graphics.setFont(font);
        String label = new StringBuffer().append("f2b").append(string).append(n4).append(font.toString()).toString();
        String result = "";
        // A string that fits is drawn whole and never cached.
        if (font.stringWidth(string) < n3) {
            result = string;
        } else if (cacheTextStrings.containsKey(label) && n4 != 3) {
            result = cacheTextStrings.get(label).toString();
        } else {
            int n5 = string.length();
            // The prefix grows until its width first reaches n3, so it may overrun by one
            // character.
            for (int i = 0; i < n5; ++i) {
                if (font.stringWidth(result) >= n3) continue;
                result = new StringBuffer().append(result).append(string.charAt(i)).toString();
            }
            // Once within 10 pixels of the limit, the last two characters become "..". With n3 =
            // 100, a prefix "Hello worl" 102 wide becomes "Hello wo..".
            if (result.length() >= 2 && font.stringWidth(result) >= n3 - 10) {
                String shortened = result.substring(0, result.length() - 2);
                result = new StringBuffer().append(shortened).append("..").toString();
            }
            if (n4 != 3) {
                cacheTextStrings.put(label, result);
            }
        }
        // Anchor 36 is BOTTOM|LEFT, 20 is TOP|LEFT, and 33 centres the text on n + n3/2 at its
        // bottom. Mode 3 draws like mode 0 but bypasses the cache. Any other mode draws nothing.
        if (n4 == 0) {
            graphics.drawString(result, n, n2, 36);
            return;
        }
        if (n4 == 2) {
            graphics.drawString(result, n, n2, 20);
            return;
        }
        if (n4 == 1) {
            graphics.drawString(result, n + n3 / 2, n2, 33);
            return;
        }
        if (n4 != 3) return;
        graphics.drawString(result, n, n2, 36);
    }

    // Scrolls the current list so that the given vertical range is visible
    private static void adjustScroll(int n, int n2) {
        // Bottom overflow is handled first, and only one direction is corrected per call. The
        // repaint redraws with the new offset, which calls this again for the selected item. With
        // height 320 and font 16, a bottom of 330 moves the list up by 27, and a top of 10 moves
        // it down by 18.
        if (n2 > displayheight - (platformFontHeight + 1)) {
            listPos[curevent] = listPos[curevent] - (n2 - displayheight + (platformFontHeight + 1));
            max99.canv.repaint();
            return;
        }
        if (n >= platformFontHeight + 12) return;
        listPos[curevent] = listPos[curevent] + platformFontHeight + 12 - n;
        max99.canv.repaint();
    }

    public static int wrapText(String string, int n, int n2, int n3, int n4, int n5, int n6, int n7, Font font, Graphics graphics, int n8, int n9) {
        Vector vector = new Vector();
        String string2 = "";
        // When n8 is 1 the lines are collected into wrappedLines instead of drawn, so the graphics
        // font is left untouched.
        if (n8 != 1) {
            graphics.setFont(font);
        }
        int n10 = n3;
        int n11 = string.length();
        String string3 = new StringBuffer().append(string).append("   ").toString();
        // Usable width is the display minus both margins and 6 pixels, e.g. 240 - 2*10 - 6 = 214.
        // The first line also loses the indent n.
        int n12 = displaywidth - n2 - n2 - 6;
        int n13 = 0;
        // Each pass appends one character. When the line reaches the width limit it is split
        // instead, and the index is stepped back so the same character is read again on the next
        // pass.
        while (n13 < n11) {
            // Only the first line is indented
            int n14 = n10 == n3 ? n : 0;
            if (font.stringWidth(string2) >= n12 - n14) {
                --n13;
                int n15;
                int n16 = 0;
                int n17 = 0;
                int n18 = string2.length();
                n17 = 0;
                // Searches backwards for the last space. The text from that space on is trimmed
                // and carried into the next line.
                while (n17 < n18) {
                    if (string2.charAt(n18 - 1 - n17) == ' ') {
                        n16 = n18 - 1 - n17;
                        break;
                    }
                    if (n17 == n18 - 1) {
                        // No space in the line: break after punctuation instead
                        n15 = 0;
                        while (n15 < n18) {
                            if (string2.charAt(n18 - 1 - n15) == ':' || string2.charAt(n18 - 1 - n15) == ';' || string2.charAt(n18 - 1 - n15) == '/' || string2.charAt(n18 - 1 - n15) == '.' || string2.charAt(n18 - 1 - n15) == ',') {
                                // The punctuation mark stays at the end of the current line.
                                n16 = n18 - n15;
                                break;
                            }
                            if (n15 == n18 - 1) {
                                // With neither a space nor punctuation, the last two characters
                                // move to the next line, so every split still consumes text.
                                n16 = n18 - 2;
                            }
                            ++n15;
                        }
                    }
                    ++n17;
                }
                String rest = string2.substring(n16);
                String line = string2.substring(0, n16);
                // Lines outside the range n6..n7 are not drawn, but y still advances so later
                // lines land where they would have.
                if (n10 >= n6 && n10 <= n7) {
                    if (n8 == 1) {
                        vector.addElement(line);
                    } else if (n4 == 1) {
                        drawRichText(line, n2 + n14, n10, n5, graphics);
                    } else {
                        drawColoredText(line, n2 + n14, n10, n5, font, 0, graphics);
                    }
                }
                string2 = rest.trim();
                n10 += font.getHeight();
            } else {
                string2 = new StringBuffer().append(string2).append(string3.charAt(n13)).toString();
                // The final line is emitted only when the last character is appended. An empty
                // string emits nothing and returns n3 plus one line height.
                if (n13 == n11 - 1 && n10 >= n6 && n10 <= n7) {
                    if (n8 == 1) {
                        vector.addElement(string2);
                    } else if (n4 == 1) {
                        drawRichText(string2, n2 + n14, n10, n5, graphics);
                    } else {
                        drawColoredText(string2, n2 + n14, n10, n5, font, 0, graphics);
                    }
                }
            }
            ++n13;
        }
        if (n8 == 1) {
            wrappedLines = vector;
        }
        // Returns the y position one line below the last line.
        n = n10 + font.getHeight();
        return n;
    }

    private static int drawColoredText(String string, int n, int n2, int n3, Font font, int n4, Graphics graphics) {
        graphics.setFont(font);
        // Small values index the palette, larger ones are RGB colors
        if (n3 > colors.length - 1) {
            graphics.setColor(n3);
        } else {
            graphics.setColor(colors[n3]);
        }
        graphics.drawString(string, n, n2, 36);
        // Returns the x after the text plus a one pixel gap, so calls can be chained along a line.
        return n + font.stringWidth(string) + 1;
    }
}
