package app;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import unnamed.ImageCache;

public final class AppState extends Canvas implements Runnable, CommandListener

{
    public static
        Hashtable imageCache,
        cacheTable;

    public static int accentColor = 16473343;
    public static String labelText;
    public static String captionText;
    public static String contactId;
    public static int selectedIndex;
    public static Vector itemHeaders;
    public static Vector itemTypeList;
    public static Vector itemList;
    public static Vector favoriteList;
    public static String[] commandLabels2;
    public static int screenWidth;
    public static int activeIndex;
    public static String[] contentStrings;
    public static String baseUrl;

    public final void commandAction(
            Command __input,
            Displayable __displayable)
    {
        // While a text box opened from a canvas item is showing, both its left and back commands
        // keep the edited text in contentStrings[activeIndex] and return to the canvas. The return
        // stops the same command from also matching the branches below.
        if (activeKey.compareTo("-1=-1=[textbox]=-1=") == 0)
        {
            if (__input == leftCommands[activeIndex]) {
                contentStrings[activeIndex] = textBoxes[activeIndex].getString();
                max99.curr = this;
                max99.dsp.setCurrent(this);
                return;
            } else if (__input == backCommands[activeIndex]) {
                contentStrings[activeIndex] = textBoxes[activeIndex].getString();
                max99.curr = this;
                max99.dsp.setCurrent(this);
                return;
            }
        }

        if (__input == sendCommand) {
            // An empty box sends nothing and leaves the text box on screen.
            if (inputBox.getString().compareTo("") != 0) {
                sendMessage(0);
                setState(7);
                max99.curr = this;
                max99.dsp.setCurrent(this);
                repaint();
            }
        } else if (__input == clearCommand) {
            setState(7);
            inputBox.setString("");
            max99.curr = this;
            max99.dsp.setCurrent(this);
        } else if (__input == quickCommand) {
            setState(21);
            max99.curr = this;
            max99.dsp.setCurrent(this);
            setCommandListener(this);
            repaint();
        } else if (__input == addQuickCommand) {
            showQuickTexts();
            max99.curr = this;
            max99.dsp.setCurrent(this);
            setCommandListener(this);
            repaint();
        } else if (__input == editCommand) {
            // For "p" entries, Edit appends the entry's header to the typed text with spaces
            // around it. Other types send a request instead.
            if (new StringBuffer().append("").append(itemTypeList.elementAt(selectedIndex)).toString().compareTo(
                    "p") == 0) {
                inputBox.setString(new StringBuffer().append(inputBox.getString().trim()).append(" ").append(
                    itemHeaders.elementAt(selectedIndex)).append(" ").toString());
            } else {
                Settings.sender.send(
                    MessageEncoder.encodePairB(contactId, "56"));

                max99.curr = this;
                max99.dsp.setCurrent(this);
            }

        } else if (__input == PromptCommands.closeCommand) {
            Settings.connection.stream.close();
            max99.curr = this;
            max99.dsp.setCurrent(this);

        } else if (__input == PromptCommands.continueCommand) {
            (new ActionThread(this)).start();
        }
    }


    public static void showQuickTexts()

    {

        // The ten quick-text labels come from contentStrings[30] to [39], so that array needs at
        // least 40 entries.
        commandLabels2 = new String[]
            {
                contentStrings[30], contentStrings[31], contentStrings[32], contentStrings[33], contentStrings[34],
                contentStrings[35], contentStrings[36], contentStrings[37], contentStrings[38], contentStrings[39]
            };

        currentTitle = "Add Quick text";

        nextScreenCode = "47";

        itemYPositions[20] = lineHeight + 12;
        emoticonSelections[20] = 0;
        // The current menu is saved before switching to menu 20. Menu 20 opens on its first item
        // with its y position reset.
        pendingCommand = currentMenu;
        setState(20);
    }



    public static void sendMessage(int fromInput)

    {

        // The entry's flag at selectedIndex is cleared before sending, whatever the entry's type.
        favoriteList.setElementAt("0", selectedIndex);

        String outgoingMessage = "";

        if (fromInput == 1)

        {

            outgoingMessage = inputText.trim();

            inputText = "";

        }

        else if (fromInput == 0)

        {

            outgoingMessage = inputBox.getString().trim();

            try

            {

                // The UTF-8 bytes are decoded with the platform default charset. The text stays
                // unchanged only when that default is UTF-8 or the text is plain ASCII.
                byte[] encodedOutgoing = outgoingMessage.getBytes("UTF-8");

                outgoingMessage = new String(encodedOutgoing, 0, encodedOutgoing.length);

            }

            catch (Exception e)

            {

                e.printStackTrace();

            }



            inputBox.setString("");

        }

        String recipientLabel = "" + itemHeaders.elementAt(selectedIndex);



        if (new StringBuffer().append("").append(itemTypeList.elementAt(selectedIndex)).toString().compareTo("r") ==
                0)

        {

            Settings.sender.send(MessageEncoder.encodePairC(contactId, outgoingMessage));

            // Messages starting with '/' are sent but not added to the local thread. An empty
            // message throws here, so this needs non-empty text. A fromInput value other than 0 or
            // 1 leaves the message empty.
            if (outgoingMessage.charAt(0) != '/')

            {

                int threadIndex = Settings.findThread(recipientLabel, 1, 0);

                Settings.addMessage(contentStrings[5], outgoingMessage, "3", "0", threadIndex, 0);

            }



            // Sending "debug" to an "r" entry switches debugMode on after the message has gone
            // out.
            if (outgoingMessage.equals("debug")) {

                debugMode = true;

            }

        }



        if (new StringBuffer().append("").append(itemTypeList.elementAt(selectedIndex)).toString().compareTo("p") ==
                0)

        {

            Settings.sender.send(MessageEncoder.encodePairF(outgoingMessage, recipientLabel));

            if (outgoingMessage.charAt(0) != '/')

            {

                int threadIndex = Settings.findThread(recipientLabel, 0, 1);

                Settings.addMessage(contentStrings[5], outgoingMessage, "3", "0", threadIndex, 0);

            }

        }

        else if (new StringBuffer().append("").append(itemTypeList.elementAt(selectedIndex)).toString().compareTo("g")
                == 0)

        {

            Settings.sender.send(MessageEncoder.encodePairJ(recipientLabel, outgoingMessage));

            if (outgoingMessage.charAt(0) != '/')

            {

                int threadIndex = Settings.findThread(recipientLabel, 2, 0);

                Settings.addMessage(contentStrings[5], outgoingMessage, "3", "0", threadIndex, 0);

            }

        }

        else if (new StringBuffer().append("").append(itemTypeList.elementAt(selectedIndex)).toString().compareTo("gr")
                == 0)

        {

            if (inputMode == 0)

            {

                Settings.sender.send(MessageEncoder.encodePairC(contactId, outgoingMessage));

                if (outgoingMessage.charAt(0) != '/')

                {

                    int threadIndex = Settings.findThread(recipientLabel, 3, 0);

                    Settings.addMessage(contentStrings[5], outgoingMessage, "3", "0", threadIndex, 0);

                }

            } else if (inputMode == 1)

            {

                // Mode 1 is one-shot. The message is wrapped with contactId and sent to
                // contentStrings[26], it is not logged, and the mode drops back to 0.
                Settings.sender.send(MessageEncoder.encodePairF(
                        new StringBuffer().append("mmsg#").append(contactId).append("%").append(
                                outgoingMessage).toString(), contentStrings[26].toLowerCase().trim()));

                inputMode = 0;

            }

        }

        else if (new StringBuffer().append("").append(itemTypeList.elementAt(selectedIndex)).toString().compareTo(
                "nim") == 0) {
            // For this type and the two below, every message is logged, including ones starting
            // with '/', and the method returns early.
            Settings.sender.send(MessageEncoder.encodePairK(recipientLabel, outgoingMessage));



            int threadIndex = Settings.findThread(recipientLabel, 4, 1);


            Settings.addMessage(contentStrings[5], outgoingMessage, "3", "0", threadIndex, 0);



            return;

        }

        else if (new StringBuffer().append("").append(itemTypeList.elementAt(selectedIndex)).toString().compareTo(
                "yah") == 0) {
            Settings.sender.send(MessageEncoder.encodePairL(recipientLabel, outgoingMessage));



            int threadIndex = Settings.findThread(recipientLabel, 5, 1);


            Settings.addMessage(contentStrings[5], outgoingMessage, "3", "0", threadIndex, 0);



            return;

        }

        else if (new StringBuffer().append("").append(itemTypeList.elementAt(selectedIndex)).toString().compareTo(
                "yahr") == 0) {
            Settings.sender.send(MessageEncoder.encodePairM(recipientLabel, outgoingMessage));



            int threadIndex = Settings.findThread(recipientLabel, 6, 1);


            Settings.addMessage(contentStrings[5], outgoingMessage, "3", "0", threadIndex, 0);



            return;

        }

    }



    public static Font normalFont;
    private static Font boldFont;
    private static int[] rowTops, rowBottoms;
    public static int[] itemYPositions,
        emoticonSelections;
    static Vector emoticonTexts, chatHistory, chatTabs;
    private static Command clearCommand, sendCommand, quickCommand,
        addQuickCommand, editCommand;
    private static int[] colorPalette =
        {0, 16777215, 16711680, 43520, 255, 16711840, 16744512, 16711935, 65344, 8421504, 180,
            16744319, 14621151, 6579300, 0};

    private static int whiteColor = 0xFFffff;
    public static TextBox[] textBoxes;
    private static Command[] leftCommands, backCommands;
    static String activeKey;





    private static int currentMenu;
    public static int lineHeight;



    private static int drawTextRow(
        int posX, int posY, String text, String itemKey, int itemIndex,
        Graphics graphicsContext)

    {

        graphicsContext.setFont(normalFont);

        graphicsContext.setColor(accentColor);

        // Text that does not fit in screenWidth - 8 with a 10 px margin wraps to the next line at
        // x = 4. For example, with screenWidth 176 it wraps once stringWidth exceeds 158.
        if (normalFont.stringWidth(text) + 10 > (screenWidth - 8)) {

            posY += lineHeight;

            posX = 4;

        }

        // Only the selected item records activeKey and its row bounds for the current menu, and
        // passes those bounds to adjustScroll.
        if (emoticonSelections[currentMenu] == itemIndex)

        {

            activeKey = itemKey;

            graphicsContext.setColor(accentColor);

            graphicsContext.fillRect(posX - 2, posY - boldFont.getHeight(),

                            boldFont.stringWidth(text) + 4, lineHeight + 2);

            rowTops[currentMenu] = posY;

            rowBottoms[currentMenu] = posY + lineHeight + 2;

            adjustScroll(rowTops[currentMenu], rowBottoms[currentMenu]);

            graphicsContext.setFont(boldFont);

            graphicsContext.setColor(whiteColor);

            // 36 is BOTTOM | LEFT, so posY is the text's bottom edge. The highlight starts one
            // bold-font height above it.
            graphicsContext.drawString(text, posX, posY, 36);

        } else

        {

            graphicsContext.setFont(normalFont);

            graphicsContext.setColor(colorPalette[4]);

            graphicsContext.drawString(text, posX, posY, 36);

        }

        // The returned y leaves a 2 px gap below this row.
        posY += lineHeight + 2;

        return posY;

    }



    public static int smileyCount;



    private static int drawSmiley(
        int posX, int posY, int smileyIndex,

                                  Graphics graphicsContext)

    {

        try

        {

            // A chatHistory slot is "-1" (grey box, load pending or failed), "" (not loaded yet)
            // or an Image.
            if (chatHistory.elementAt(smileyIndex).equals("-1"))

            {

                graphicsContext.setColor(100, 100, 100);

                graphicsContext.drawRect(posX + 1, posY - 13, 12, 12);

                return posX + 16;

            }

            if (!chatHistory.elementAt(smileyIndex).equals(""))

            {

                // built-in smileys come from the preloaded images unless downloaded ones are preferred
                if (!Options.downloadedSmileys && smileyIndex <= (smileyCodes.length - 1))

                {

                    // Anchor 4 | 32 is LEFT | BOTTOM, so posY is the row bottom. Every path,
                    // including errors, advances x by 16 px.
                    graphicsContext.drawImage((Image) chatTabs.elementAt(smileyIndex),

                                              posX, posY, 4 | 32);

                } else

                {

                    graphicsContext.drawImage((Image) chatHistory.elementAt(smileyIndex),

                                              posX, posY, 4 | 32);

                }

                return posX + 16;

            } else

            {

                graphicsContext.setColor(100, 100, 100);

                graphicsContext.drawRect(posX + 1, posY - 13, 12, 12);



                Image smileyImage =

                    ImageCache.load(

                                "MAX99_3",

                            Settings.textBetween(

                            emoticonTexts.elementAt(smileyIndex).toString(), "{", "}"));

                if (smileyImage == null)

                {

                    // The slot is marked "-1" before the loader starts, so later paints draw the
                    // grey box instead of starting another loader for the same index.
                    chatHistory.setElementAt("-1", smileyIndex);

                    (new SmileyLoader(

                baseUrl + "smileys/" + Settings.textBetween(emoticonTexts.elementAt(smileyIndex).toString(),

                                                    "{", "}") + "s.png",

        Settings.textBetween(emoticonTexts.elementAt(smileyIndex).toString(), "{", "}") + "", -3,

                            smileyIndex)).start();

                } else

                {

                    // This paint has already drawn the grey box, so the image is stored and a
                    // repaint is requested to show it.
                    chatHistory.setElementAt(smileyImage, smileyIndex);

                    max99.canv.repaint();

                }



            }

        } catch (Exception e)

        {

            e.printStackTrace();

            return posX + 16;

        }



        return posX + 16;



    }



    public static String[] smileyCodes;

    public static int inputMode;

    public static TextBox inputBox;

    public static String inputText;

    public static boolean debugMode;



    public static int pendingCommand;



    private static int drawRichText(String text, int posX, int posY, int

                                    colorIndex, Graphics g)

    {

        // The colour is part of the key, so the same text in two colours is rendered and cached
        // twice. The drawn width is kept in cacheTable because the cached image is wider than the
        // text.
        String cacheKey = new StringBuffer().append("[rtf]").append(text).append(colorIndex).toString();

        if (imageCache.containsKey(cacheKey))

        {

            g.drawImage((Image) imageCache.get(cacheKey), posX, posY - lineHeight, 0);

            return Integer.parseInt(cacheTable.get(cacheKey).toString()) + 5;

        }

        // Each smiley advances 16 px whatever the width of its code text; the extra 30 px is the
        // slack for that difference.
        Image newImg = Image.createImage(normalFont.stringWidth(text) + 30, lineHeight);

        Graphics imgGraphics = newImg.getGraphics();



        String paddedText = text + "   ";

        String buffer = "";



        int sentOffset = 0;

        // Three spaces are appended so the four-character lookahead below never reads past the
        // end. The loop still stops at the original length, so padding is only read as lookahead
        // and never copied into buffer.
        int lastIndex = paddedText.length() - 3;



        for (int position = 0; position < lastIndex; position++)

        {

            char currentChar = paddedText.charAt(position);

            char nextChar = paddedText.charAt(position + 1);

            char afterNext = paddedText.charAt(position + 2);

            char phraseEndChar = paddedText.charAt(position + 3);



            String doubleKey = "" + currentChar + nextChar;

            String tripleKey = "" + currentChar + nextChar + afterNext;

            String phraseKey = "" + currentChar + nextChar + afterNext +
                    phraseEndChar;



            boolean isSmiley = false;



            // a smiley code is two, three or four characters long
            for (int code = 0; code <= smileyCount; code++) {

                if ((doubleKey.toLowerCase()).compareTo(emoticonTexts.elementAt(
                            code).toString()) != 0 && (tripleKey.toLowerCase()).compareTo(emoticonTexts.elementAt(

                        code).toString()) != 0 && (phraseKey.toLowerCase()).compareTo(emoticonTexts.elementAt(

                        code).toString()) != 0)

                {

                    continue;

                }



                // The text gathered so far is drawn before the smiley to keep reading order. Both
                // calls return the next x offset.
                sentOffset = drawColoredText(buffer, sentOffset, lineHeight, colorIndex, normalFont, 0, imgGraphics);

                sentOffset = drawSmiley(sentOffset, lineHeight, code, imgGraphics);

                buffer = "";

                // With the loop's own increment, a two-character code skips 2 characters; the
                // branches below raise that to 3 or 4.
                position = position + 1;

                if ((tripleKey.toLowerCase()).compareTo(emoticonTexts.elementAt(code).toString()) == 0)

                {

                    position = position + 1;

                } else if ((phraseKey.toLowerCase()).compareTo(emoticonTexts.elementAt(code).toString()) == 0)

                {

                    position = position + 2;

                }

                isSmiley = true;

                break;

            }



            if (isSmiley == false)

            {

                buffer += paddedText.charAt(position);

            }

        }

        int textWidth = drawColoredText(buffer, sentOffset, lineHeight, colorIndex, normalFont, 0, imgGraphics);



        // posY is the bottom of the row, so the image is placed lineHeight above it.
        g.drawImage(newImg, posX, posY - lineHeight, 0);

        imageCache.put(cacheKey, newImg);

        cacheTable.put(cacheKey, new Integer(textWidth));

        return textWidth + 5;

    }



    public static Vector splitSmileys(String text)

    {

        Vector parts = new Vector();

        String paddedText = text + "   ";

        String buffer = "";

        int lastIndex = paddedText.length() - 3;



        for (int position = 0; position < lastIndex; position++)

        {

            char currentChar = paddedText.charAt(position);

            char nextChar = paddedText.charAt(position + 1);

            char afterNext = paddedText.charAt(position + 2);

            char phraseEndChar = paddedText.charAt(position + 3);



            String doubleKey = "" + currentChar + nextChar;

            String tripleKey = "" + currentChar + nextChar + afterNext;

            String phraseKey = "" + currentChar + nextChar + afterNext +
                    phraseEndChar;



            boolean isSmiley = false;



            for (int code = 0; code <= smileyCount; code++) {

                if ((doubleKey.toLowerCase()).compareTo(emoticonTexts.elementAt(
                            code).toString()) != 0 && (tripleKey.toLowerCase()).compareTo(emoticonTexts.elementAt(

                        code).toString()) != 0 && (phraseKey.toLowerCase()).compareTo(emoticonTexts.elementAt(

                        code).toString()) != 0)

                {

                    continue;

                }



                // The text before a smiley is added even when empty, so parts can hold empty
                // strings. Only trailing text is dropped when empty.
                parts.addElement(buffer);

                // smiley marker followed by the smiley's index
                parts.addElement(new StringBuffer().append("\u0016\u0017\u0018;").append(code).append(";").toString());

                buffer = "";

                position = position + 1;

                if ((tripleKey.toLowerCase()).compareTo(emoticonTexts.elementAt(code).toString()) == 0)

                {

                    position = position + 1;

                } else if ((phraseKey.toLowerCase()).compareTo(emoticonTexts.elementAt(code).toString()) == 0)

                {

                    position = position + 2;

                }

                isSmiley = true;

                break;

            }



            if (isSmiley == false)

            {

                buffer += paddedText.charAt(position);

            }

        }

        if (!buffer.equals(""))

        {

            parts.addElement(buffer);

        }

        return parts;

    }



    public static String currentTitle,
        nextScreenCode;

}
