/*
 * Turns menu picks and server frames into actions for a chat client that keeps all of its state in
 * static fields of AppState. handleCommand reads the key of the chosen menu item from
 * AppState.activeKey and splits it into code fields. Depending on those codes it sends encoded
 * requests over the shared connection, switches screens or writes settings through configReader.
 * Server frames enter through handleServerLine, which matches each frame's header against the
 * Frames constants and reads fields with extractField; chunked payloads are buffered and replayed
 * through processPackets. Open chats live in eleven parallel Vectors indexed by chat, which
 * openChat, removeCurrentChat, appendMessage and trimChatHistory grow and shrink together.
 */
package app;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.CheckersCanvas;
import unnamed.Hasher;
import unnamed.ImageCache;
import unnamed.KeyHolder;
import unnamed.TextUtil;

public final class ChatHandler
{
  /**
   * The one shared connection. The sign-up and login branches of handleCommand replace it with a
   * new Connection when start() throws, so code should read this field each time instead of
   * keeping its own reference.
   */
  public static Connection connection = new Connection();
  /**
   * Becomes 1 after the first successful LOGIN_RESULT frame schedules AppState.refreshTask, so
   * later logins in the same run do not schedule that task a second time.
   */
  private static int refreshState = 0;
  /**
   * Created by the "Send picture" actions. The "[picture]" key calls send() on it, so one of those
   * actions must run first.
   */
  public static PictureSender pictureSender;

  /**
   * Time in milliseconds of the last presence change of a known contact, set in the PRESENCE
   * branch together with AppState.presenceNotice.
   */
  public static long lastPresenceTime = 0L;
  /**
   * Starts at -1 and is set to the current time by the snapshot items of the chat menus.
   */
  public static long snapshotRequestTime = -1L;
  /**
   * The tail (from char 20) of the digest built in the LOGIN_CHALLENGE branch. Key "15=0" sends it
   * when joining a room whose name holds a colon.
   */
  public static String loginToken = "";
  public static String lastText = "";

  /**
   * Joins the field 1 payloads of CHUNK frames until a LAST_CHUNK frame completes the text, which
   * is then parsed as a run of packets.
   */
  private static String streamBuffer = "";
  /**
   * Monitor held by appendMessage while it changes a chat's vectors and reads
   * AppState.wrappedLines, so two appends do not interleave their lines.
   */
  public static Object lock = new Object();
  /**
   * Set when a checkers game starts: 1 for a game against the computer or a start frame with color
   * "1", 2 for any other color.
   */
  public static byte firstTurn = 0;
  public static boolean gameActive = false;

  /**
   * Returns the bytes from ImageCodec.encode, or null when encoding throws an IOException, so
   * callers must check for null.
   */
  public static byte[] imageToBytes(Image image)
  {
    byte[] data = null;
    try
    {
      data = ImageCodec.encode(image);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return data;
  }

  /**
   * Returns the text between the first sBegin and the next sEnd after it, or "" when either is
   * missing. Because nEnd must be above 0, an empty middle also gives "". Example: text "{abc}"
   * with "{" and "}": nBegin 0, rest "abc}", nEnd 3, result text.substring(1, 4), which is "abc".
   */
  public static String substringBetween(String text, String sBegin, String sEnd)
  {
    String newStr = "";
    int beginLen = sBegin.length();

    int nBegin = text.indexOf(sBegin);
    String rest = text.substring(nBegin + beginLen);
    int nEnd = rest.indexOf(sEnd);

    if (nBegin >= 0 & nEnd > 0)
      newStr = text.substring(nBegin + beginLen, nBegin + beginLen + nEnd);

    return newStr;
  }

  // find first occurrence of the text needle in haystack
  public static int indexOfText(String haystack, String needle)
  {
    return haystack.indexOf(needle); // value of -1 if not found
  }

  // Cuts the 14x14 tiles of the icon sheet into smileys, menu icons and toolbar icons
  public static void loadSmileys()
  {
    // The three emoticon vectors are emptied first so that image k, code k and label k all come
    // from tile k. Tiles are 14 pixels square, seven to a row, so tile j is cut at x = (j mod 7) *
    // 14 and y = (j / 7) * 14. Tile 10, for example, is cut at x 42, y 14.
    try
    {
      AppState.emoticonImages.removeAllElements();
      AppState.emoticonCodes.removeAllElements();
      AppState.emoticonLabels.removeAllElements();

      // Rows 0 to 4 (y 0 to 56) give 35 emoticons, taking their codes and labels from smileyCodes
      // and smileyLabels, so those arrays need at least 35 entries.
      for (int j = 0; j < 7; j++)
      {
        AppState.emoticonImages.addElement(Image.createImage( AppState.smileysImage, j * 14, 0, 14, 14, Sprite.TRANS_NONE));
        AppState.emoticonCodes.addElement(AppState.smileyCodes[j]);
        AppState.emoticonLabels.addElement(AppState.smileyLabels[j]);
      }
      for (int j = 7; j < 14; j++)
      {
        AppState.emoticonImages.addElement(Image.createImage( AppState.smileysImage, (j - 7) * 14, 14, 14, 14, Sprite.TRANS_NONE));
        AppState.emoticonCodes.addElement(AppState.smileyCodes[j]);
        AppState.emoticonLabels.addElement(AppState.smileyLabels[j]);
      }
      for (int k = 14; k < 21; k++)
      {
        AppState.emoticonImages.addElement(Image.createImage( AppState.smileysImage, (k - 14) * 14, 28, 14, 14, Sprite.TRANS_NONE));
        AppState.emoticonCodes.addElement(AppState.smileyCodes[k]);
        AppState.emoticonLabels.addElement(AppState.smileyLabels[k]);
      }
      for (int k = 21; k < 28; k++)
      {
        AppState.emoticonImages.addElement(Image.createImage( AppState.smileysImage, (k - 21) * 14, 42, 14, 14, Sprite.TRANS_NONE));
        AppState.emoticonCodes.addElement(AppState.smileyCodes[k]);
        AppState.emoticonLabels.addElement(AppState.smileyLabels[k]);
      }
      for (int k = 28; k < 35; k++)
      {
        AppState.emoticonImages.addElement(Image.createImage( AppState.smileysImage, (k - 28) * 14, 56, 14, 14, Sprite.TRANS_NONE));
        AppState.emoticonCodes.addElement(AppState.smileyCodes[k]);
        AppState.emoticonLabels.addElement(AppState.smileyLabels[k]);
      }
      // Rows 5 to 9 (y 70 to 126) give 35 more frames. They go only to secondEmoticonFrames and
      // get no codes or labels.
      for (int n = 35; n < 42; n++)
      {
        AppState.secondEmoticonFrames.addElement(Image.createImage( AppState.smileysImage, (n - 35) * 14, 70, 14, 14, Sprite.TRANS_NONE));
      }
      for (int n = 42; n < 49; n++)
      {
        AppState.secondEmoticonFrames.addElement(Image.createImage( AppState.smileysImage, (n - 42) * 14, 84, 14, 14, Sprite.TRANS_NONE));
      }
      for (int n = 49; n < 56; n++)
      {
        AppState.secondEmoticonFrames.addElement(Image.createImage( AppState.smileysImage, (n - 49) * 14, 98, 14, 14, Sprite.TRANS_NONE));
      }
      for (int n = 56; n < 63; n++)
      {
        AppState.secondEmoticonFrames.addElement(Image.createImage( AppState.smileysImage, (n - 56) * 14, 112, 14, 14, Sprite.TRANS_NONE));
      }
      for (int n = 63; n < 70; n++)
      {
        AppState.secondEmoticonFrames.addElement(Image.createImage( AppState.smileysImage, (n - 63) * 14, 126, 14, 14, Sprite.TRANS_NONE));
      }
      // Toolbar Icons extractor
      Image[] tmpToolbarIcons = new Image[7];
      // Row 10 (y 140) holds seven toolbar icons, so the sheet must be at least 98 pixels wide and
      // 154 pixels high.
      for (int n = 70; n < 77; n++)
      {
        tmpToolbarIcons[n - 70] = Image.createImage( AppState.smileysImage, (n - 70) * 14, 140, 14, 14, Sprite.TRANS_NONE);
      }
      // The last two tiles of the row become icons[0] and icons[6], and the first five fill
      // icons[1] to icons[5]. The order on screen therefore differs from the order on the sheet.
      AppState.icons[0] = tmpToolbarIcons[5];
      AppState.icons[6] = tmpToolbarIcons[6];

      AppState.icons[1] = tmpToolbarIcons[0];
      AppState.icons[2] = tmpToolbarIcons[1];
      AppState.icons[3] = tmpToolbarIcons[2];
      AppState.icons[4] = tmpToolbarIcons[3];
      AppState.icons[5] = tmpToolbarIcons[4];
    }
    catch (Exception ex)
    {
      // Any failure, such as a sheet too small for a tile, is only printed, and the vectors stay
      // partly filled.
      ex.printStackTrace();
    }
  }

  // Builds a file name key from a date string such as "Mon Jan 01 12:30:45 GMT 2000"
  public static String dateFileName(String dateString)
  {
    // Date.toString gives space-separated fields (day name, month, day, time, zone, year). The
    // appended space ends the last field for splitString, and the appended ':' does the same for
    // the time. For the sample date above the key is "Jan_01_12_30_45", which has no spaces or
    // colons.
    String[] dateParts = ChatHandler.splitString(dateString + " ", ' ');
    String[] timeParts = ChatHandler.splitString(dateParts[3] + ':', ':');
    System.out.println(dateParts[1] + "_" + dateParts[2] + "_" + timeParts[0] + "_" + timeParts[1] + "_" + timeParts[2]);
    return dateParts[1] + "_" + dateParts[2] + "_" + timeParts[0] + "_" + timeParts[1] + "_" + timeParts[2];
  }

  /**
   * Runs MessageEncoder2 over the platform-default bytes of plainStr and returns the digest as
   * text from MessageEncoder2.encodeBytes. The LOGIN_CHALLENGE and AUTH_CODE branches cut fixed
   * substrings out of this text (from char 20, chars 16 to 20, chars 0 to 2), so its length must
   * stay the same.
   */
  public static String md5Hex(String plainStr){
    MessageEncoder2 encoder = new MessageEncoder2(plainStr.getBytes());
    byte[] digest = encoder.process();
    return MessageEncoder2.encodeBytes(digest);
  }

  /**
   * Sends a login for each IM account whose name and password slots are both filled: slots 56 and
   * 57 first, then slots 50 and 51 about 500 ms later. It returns a summary for the popup. imsSet
   * collects one word per login sent. Example: with only slots 50 and 51 filled, imsSet becomes "
   * yahoo", trimmed to "yahoo", and the text reads "yahoo login command(s) have been sent
   * successfully".
   */
  private static String sendLoginCommands()
  {
    String imsSet = "";

    // Nimbuzz id
    if(!AppState.contentStrings[56].equals("") && !AppState.contentStrings[57].equals("")){
      imsSet = "nimbuzz";
      connection.send(MessageEncoder.encodeNimbuzzLogin(AppState.contentStrings[56].toLowerCase().trim(),
          AppState.contentStrings[57].trim(), "5", "I am on max99 :)"));
    }

    // The sleep spaces the two login frames 500 ms apart. An exception during the sleep only shows
    // an alert when debugMode is on.
    try{
      Thread.sleep(500L);
    }
    catch(Exception exception){
      if ( AppState.debugMode ){
        showAlert("Error801",exception.getMessage(),"Back","",0);
      }
    }

    // Yahoo id
    if(!AppState.contentStrings[50].equals("") && !AppState.contentStrings[51].equals("")){
       imsSet = (imsSet + " yahoo").trim();
       connection.send(MessageEncoder.encodeYahooLogin(AppState.contentStrings[50].toLowerCase().trim(),
           AppState.contentStrings[51].trim(), "5", "I am on max99 :)"));
    }

    String alertString;
    // An empty imsSet means neither pair of slots was complete and nothing was sent.
    if(imsSet.equals("")){
      alertString = "None of your IMs is configured";
    }else{
      alertString = imsSet+" login command(s) have been sent successfully";
    }
    return alertString;
  }

  /**
   * Only sets the popup fields that the canvas draws and asks for a repaint, so it returns at
   * once. Two calls in a row leave only the second popup. progress goes to progressWidth: the wait
   * popups in this class pass 1, plain messages 0. leftLabel and rightLabel become the soft key
   * labels.
   */
  public static void showAlert(String alertTitle, String alertBody,String leftLabel,
                               String rightLabel,int progress)
  {
    AppState.popupOpen = 1;
    AppState.popupTitle = alertTitle;
    AppState.popupText = alertBody;

    AppState.leftSoftLabel = leftLabel;
    AppState.rightSoftLabel = rightLabel;
    AppState.progressWidth = progress;
    max99.canv.repaint();
  }

  /**
   * Removes the selected chat (AppState.selectedIndex) from the eleven per-chat vectors that
   * openChat fills. For a "p" chat it also lowers privateChatCount, so the limit check in openChat
   * stays in step. To close another chat, a caller must first set selectedIndex, as the
   * CHECKERS_END branch does.
   */
  private static void removeCurrentChat(){
    if((AppState.itemTypeList.elementAt(AppState.selectedIndex)).toString().equals("p")){
      AppState.privateChatCount--;
    }
    AppState.itemValues.removeElementAt(AppState.selectedIndex);
    AppState.tabCounters.removeElementAt(AppState.selectedIndex);
    AppState.itemTypeList.removeElementAt(AppState.selectedIndex);

    AppState.itemHeaders.removeElementAt(AppState.selectedIndex);
    AppState.lineTextColors.removeElementAt(AppState.selectedIndex);
    AppState.lineNameColors.removeElementAt(AppState.selectedIndex);

    AppState.lineSenders.removeElementAt(AppState.selectedIndex);
    AppState.lineTexts.removeElementAt(AppState.selectedIndex);

    AppState.tabSenders.removeElementAt(AppState.selectedIndex);
    AppState.tabTexts.removeElementAt(AppState.selectedIndex);
    AppState.itemStates.removeElementAt(AppState.selectedIndex);

    // Then the selection is fixed. With no chats left it goes to state 5. With one chat left that
    // chat is selected in mode 0. Removing the last chat steps back one place; otherwise the index
    // steps back only in mode 0 and only when it is not 0. Example: three chats with index 2
    // selected leave two; index 2 now equals the size, so it becomes 1.
    if(AppState.itemHeaders.size() == 0){
      AppState.selectedIndex = 0;
      AppState.setState(5);
      AppState.mode = 0;
      AppState.layoutMode = 0;
    }else if(AppState.itemHeaders.size() == 1){
      AppState.selectedIndex = 0;
      AppState.mode = 0;
      AppState.layoutMode = 0;
    }
    else if(AppState.selectedIndex == AppState.itemHeaders.size())
      AppState.selectedIndex--;
    else if(AppState.itemHeaders.size() > 1 &&
      AppState.selectedIndex != 0 &&
      AppState.mode == 0){
      AppState.selectedIndex--;
    }
  }

  /**
   * -2 is openChat's refusal and is ignored. 0 selects the first chat in mode 0. -1 selects the
   * last chat in mode 1, or mode 0 when it is the only chat. Any other value selects that index in
   * mode 1. With no chats only the modes are reset. render 1 also switches to state 7 and
   * repaints; the CHECKERS_START branch passes 0 to select a chat without leaving the current
   * screen.
   */
  public static void selectChat(int nextChat, int render){
    if(nextChat == -2) return;
    if(AppState.itemHeaders.size()==0){
      AppState.mode  = 0;
      AppState.layoutMode  = 0;
    }else if(AppState.itemHeaders.size() > 0){
      if(nextChat == 0){
        AppState.mode = 0;AppState.selectedIndex = 0;
      }else if(nextChat == -1){
        AppState.mode = 1;
        if(AppState.itemHeaders.size() == 1){
          AppState.mode = 0;
        }
        AppState.selectedIndex = AppState.itemHeaders.size() - 1;
      }else{
        AppState.mode = 1;AppState.selectedIndex = nextChat;
      }
    }
    if ( render == 1 ){
      AppState.setState(7);
      max99.canv.repaint();
   }
  }

  /**
   * Linear search for a chat whose entry in names equals nickName exactly (compareTo, so case
   * matters) and whose tag in itemTypeList at the same index fits type: 0 "p", 1 "r", 2 "g", 3
   * "gr", 4 "nim", 5 "yah", 6 "yahr", 7 "[C]", 8 "[S]", 9 "[B]". names must be parallel to
   * itemTypeList, as itemHeaders is. Returns -1 when nothing matches.
   */
  public static int findChatIndex(String nickName,Vector names, int type){
    String name ;
    for(int i = 0;i< names.size();i++){
      name = "" + names.elementAt(i);
      if(type == 1 &&
         (((name.compareTo(nickName) == 0))) &&
         ((""+AppState.itemTypeList.elementAt(i)).compareTo("r") == 0)){
        return i;
      }else if(type == 0 &&
         (((name.compareTo(nickName) == 0))) &&
         ((""+AppState.itemTypeList.elementAt(i)).compareTo("p") == 0)){
        return i;
      }else if(type == 2 && (((name.compareTo(nickName) == 0))) &&
         ((""+AppState.itemTypeList.elementAt(i)).compareTo("g") == 0)){
        return i;
      }else if(type == 3 && (((name.compareTo(nickName) == 0))) &&
         ((""+AppState.itemTypeList.elementAt(i)).compareTo("gr") == 0)){
        return i;
      }else if(type == 4 && (((name.compareTo(nickName) == 0))) &&
         ((""+AppState.itemTypeList.elementAt(i)).compareTo("nim") == 0)){
        return i;
      }else if(type == 5 && (((name.compareTo(nickName) == 0))) &&
         ((""+AppState.itemTypeList.elementAt(i)).compareTo("yah") == 0)){
        return i;
      }else if(type == 6 &&
         ((""+AppState.itemTypeList.elementAt(i)).compareTo("yahr") == 0)){
        // Types 6, 7 and 8 skip the name test, so the first chat with that tag matches whatever
        // nickName is. For type 6 that chat's header is also renamed to nickName. This is why a
        // new checkers or snake request reuses a chat that is already open.
        AppState.itemHeaders.setElementAt(nickName,i);
        return i;
      }else if(type == 7 &&
         ((""+AppState.itemTypeList.elementAt(i)).compareTo("[C]") == 0)){
        return i;
      }else if(type == 8 &&
          ((""+AppState.itemTypeList.elementAt(i)).compareTo("[S]") == 0)){
         return i;
      }else if(type == 9 && (((name.compareTo(nickName) == 0))) &&
         ((""+AppState.itemTypeList.elementAt(i)).compareTo("[B]") == 0)){
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the index of the chat with this name and the tag for type. When findChatIndex finds
   * none, the chat is created at the end of the vectors. It returns -2 when a new private chat
   * would pass the limit. render 1 marks a user action, which gets an alert on refusal. render 0
   * marks an incoming message, whose sender gets the auto reply text from slot 49 instead.
   */
  public static int openChat(String nickName,int type,int render){
    int existIndex = 0;
    int chatIndex ;
    String message = "";

    if((chatIndex = findChatIndex(nickName,AppState.itemHeaders,type))== -1){
      if(type == 1){
        AppState.itemTypeList.addElement("r");
      }else if(type == 0){
        // The count is raised first and put back on refusal. The limit in slot 48 is parsed as an
        // int, and 0 or below means no limit. Example: with a limit of 3 and three private chats
        // open the count becomes 4, which exceeds 3, so it drops back to 3 and -2 is returned.
        AppState.privateChatCount++;
        if ( Integer.parseInt(AppState.contentStrings[48]) > 0 ){
          if ( AppState.privateChatCount > Integer.parseInt(AppState.contentStrings[48])){
            AppState.privateChatCount--;
            if ( render == 1 ){
              showAlert("Error","You cannot start more than " +
                  Integer.parseInt(AppState.contentStrings[48]) +
                  " chats at a time, you can set this limit in your settings", "Back", "", 0);
            }else{
              message = "[Auto reply] " + AppState.contentStrings[49];
              connection.send(MessageEncoder.encodePrivateMessage(message, nickName));
            }
            return -2;
          }
        }
        AppState.itemTypeList.addElement("p");
      }else if(type == 2){
        AppState.itemTypeList.addElement("g");
      }else if(type == 3){
        AppState.itemTypeList.addElement("gr");
      }else if(type == 4){
        AppState.itemTypeList.addElement("nim");
      }else if(type == 5){
        AppState.itemTypeList.addElement("yah");
      }else if(type == 6){
        AppState.itemTypeList.addElement("yahr");
      }else if(type == 7){
        AppState.itemTypeList.addElement("[C]");
      }else if(type == 8){
        AppState.itemTypeList.addElement("[S]");
      }else if(type == 9){
        AppState.itemTypeList.addElement("[B]");
      }

      // Each new chat gets empty vectors for whole messages (tabSenders, tabTexts) and for wrapped
      // lines (lineSenders, lineTexts and both color lists). removeCurrentChat removes the same
      // eleven entries, and every per-chat index in the app depends on this pairing.
      AppState.tabSenders.addElement(new Vector());
      AppState.tabTexts.addElement(new Vector());

      AppState.lineSenders.addElement(new Vector());
      AppState.lineTexts.addElement(new Vector());
      AppState.lineTextColors.addElement(new Vector());
      AppState.lineNameColors.addElement(new Vector());

      AppState.itemHeaders.addElement(nickName);
      AppState.itemStates.addElement("0");
      // The first itemValues entry is two line heights plus 12; a lineHeight of 14 gives 40. Tab
      // counter and state both start as "0".
      AppState.itemValues.addElement(new Integer(AppState.lineHeight * 2 + 12));
      AppState.tabCounters.addElement("0");
      existIndex = AppState.itemHeaders.size() -1;
    }else{
      existIndex = chatIndex;
    }
    // More than one chat sets layoutMode to 1. removeCurrentChat sets it back to 0 when one chat
    // or none is left.
    if(AppState.itemHeaders.size()>1) AppState.layoutMode = 1;
    return existIndex;
  }

  /**
   * Drops the oldest 20 wrapped lines of a chat. For each dropped line that starts a message
   * (sender not "-1") it also drops the oldest entry of tabSenders and tabTexts, so messages and
   * lines stay paired. The chat must hold at least 20 lines, which appendMessage ensures by
   * calling this at 80. Example: ten two-line messages fill the first 20 lines, so all ten
   * messages go. The image caches are cleared before the loop and System.gc() runs after it.
   */
  private static void trimChatHistory(int chatIndex){
    AppState.imageCache.clear();
    AppState.cacheTable.clear();
    for(int i = 0; i < 20; i++){
      // Tested before the removals below, while element 0 is still the line about to go.
      if(!((Vector)AppState.lineSenders.elementAt(chatIndex)).elementAt(0).toString().equals("-1")){
        ((Vector)AppState.tabSenders.elementAt(chatIndex)).removeElementAt(0);
        ((Vector)AppState.tabTexts.elementAt(chatIndex)).removeElementAt(0);
      }
      ((Vector)AppState.lineSenders.elementAt(chatIndex)).removeElementAt(0);
      ((Vector)AppState.lineTexts.elementAt(chatIndex)).removeElementAt(0);
      ((Vector)AppState.lineTextColors.elementAt(chatIndex)).removeElementAt(0);
      ((Vector)AppState.lineNameColors.elementAt(chatIndex)).removeElementAt(0);
    }
    // The tab counter goes back to "0" after each trim.
    AppState.tabCounters.setElementAt("0",chatIndex);
    System.gc();
  }

  /**
   * Single entry point for chat changes. Command 1 appends a message. Command 2 trims history.
   * Command 3 opens a chat, using chatIndex as the type, and returns its index. Command 4 removes
   * the selected chat whatever the other arguments are. Every command except 3 returns 898776334,
   * a value no caller here reads.
   */
  public static int dispatchCommand(String sender, String text, String nameColor, String textColor, int chatIndex,int render, int command){
    if(command == 1){
       appendMessage(sender,text,nameColor, textColor, chatIndex, render);
    }else if(command == 2){
      trimChatHistory(chatIndex);
    }else if(command == 3){
      return ChatHandler.openChat(sender,chatIndex,render);
    }else if(command == 4){
      removeCurrentChat();
    }
    return 898776334;
  }

  public static void appendMessage(String senderName, String text,
                                   String nameColor, String textColor, int chatId,int render )
  {
    // -2: openChat refused the chat (over the PVT chat limit) and has answered it
    if(chatId == -2) return;
    // Every change to the chat's vectors happens inside this block, together with the read of
    // AppState.wrappedLines that wrapText just filled.
    synchronized(lock){
      System.gc();
      String originalText = text;
      try
      {
        // Reinterprets the string's platform-default bytes as UTF-8. If that throws, the text is
        // kept as it was received.
        byte[] rawText = text.getBytes();
        text = new String(rawText, 0, rawText.length, "UTF-8");
      }
      catch (Exception exp)
      {
        exp.printStackTrace();
        text = originalText;
      }

      // Wraps the text into AppState.wrappedLines. The second argument grows with the sender
      // name's width in normalFont, the same font that is passed for the wrapping.
      AppState.wrapText(text, 7 + AppState.normalFont.stringWidth(senderName), 5, 40, 1, 0, 0, 1000, AppState.normalFont, null, 1, 0);

      int lineCount = 0;
      //split message to many lines
      Vector wrappedLines;
      wrappedLines = AppState.wrappedLines;
      // The tab vectors get one entry per message holding the full text, which "save history" and
      // "edit last" read. The line vectors get one entry per wrapped line for drawing.
      lineCount = wrappedLines.size();

      // add to the chat
      ((Vector)AppState.tabSenders.elementAt(chatId)).addElement(senderName);
      ((Vector)AppState.tabTexts.elementAt(chatId)).addElement(text);
      for(int j = 0;j < lineCount;j++){
        // Only the first line carries the sender and name color. Continuation lines store "-1" in
        // both, and trimChatHistory relies on that marker to find where messages start. Each line
        // passes through splitSmileys before it is stored.
        if(j==0){
          ((Vector)AppState.lineSenders.elementAt(chatId)).addElement(senderName);
          ((Vector)AppState.lineNameColors.elementAt(chatId)).addElement(nameColor);
        }else{
          ((Vector)AppState.lineSenders.elementAt(chatId)).addElement("-1");
          ((Vector)AppState.lineNameColors.elementAt(chatId)).addElement("-1");
        }
        ((Vector)AppState.lineTexts.elementAt(chatId)).addElement(AppState.splitSmileys(wrappedLines.elementAt(j).toString()));
        ((Vector)AppState.lineTextColors.elementAt(chatId)).addElement(textColor);
      }

      int historySize = 0;
      historySize = ((Vector)AppState.lineSenders.elementAt(chatId)).size();
      // Trims at 80 lines or more unless the chat is on screen, meaning selected while the state
      // is 7. Example: 79 lines plus a two-line message make 81, so the oldest 20 go and 61
      // remain.
      if(historySize >= 80 &&
        (AppState.selectedIndex != chatId || AppState.getState() != 7)){
        trimChatHistory(chatId);
      }
      // The sound needs both the setting in checkboxStates[2] and render 1.
      if(AppState.checkboxStates[2] == 1 && render == 1 ){
        AlertType.INFO.playSound(max99.dsp);
      }

      // The chat's state becomes "1" when it is not the selected chat, and also whenever chat 0 is
      // the selected one.
      if(AppState.selectedIndex != chatId || AppState.selectedIndex == 0)
        AppState.itemStates.setElementAt("1",chatId);

      // A full repaint happens only when this chat is shown and no menu is open. Otherwise only
      // the top strip, lineHeight + 8 pixels high, is repainted, and nothing is repainted while a
      // menu is open.
      if(chatId == AppState.selectedIndex && AppState.menuOpen== 0){
        max99.canv.repaint();
      }else{
        if ( AppState.menuOpen == 0 ){
          max99.canv.repaint(0, 0, AppState.screenWidth, AppState.lineHeight + 8);
        }
      }
    }

  }

  private static void loadContacts(String responsePart){
    String[] groupData = ChatHandler.splitString(responsePart,'\u00DA');
    ContactGroup group;
    ReportRecord record;

    for ( int i = 0; i < groupData.length; i++ )
    {
      String[] singleGroupData = ChatHandler.splitString(groupData[i], '\u00DB');
      String groupName = singleGroupData[0];
      String groupType = singleGroupData[1];
      group = new ContactGroup(singleGroupData[0]);

      String[] singleContactData =  ChatHandler.splitString(singleGroupData[2],'\u00D9');

      for ( int j = 0; j < singleContactData.length; j++ )
      {
        String[] contactFields = ChatHandler.splitString(singleContactData[j],'\u00D1');
        record = new ReportRecord(contactFields[0],
            contactFields[1],
            contactFields[2],
            groupName,
            groupType);
        // Records are keyed by id, so an id seen again replaces the earlier record in itemsById.
        AppState.itemsById.put(contactFields[0], record);
        group.add(record);
      }

      // A group whose name is already in contactGroups is replaced by this new group, not merged.
      // This method never clears the maps; the login key "2=0" clears them before connecting.
      AppState.contactGroups.put(singleGroupData[0], group);
    }
  }

  /**
   * Key 7 returns md5Hex of the input. Any other key shifts each char by key plus an offset: the
   * char's index for the first 25 chars and 6 for the rest. Key 6 also puts the decimal sum of
   * both strings' hashCode values in front. Example: "ab" with key 3 gives 'a'(97)+3+0 = 100 'd'
   * and 'b'(98)+3+1 = 102 'f', so "df".
   */
  public static String encryptString(String input,int key){
    if(key == 7){
      return md5Hex(input);
    }
    int offset = 0;
    int length = input.length();

    String code = "";
    String encrypted = "";

    for(int i = 0;i < length;i++){
      if(i < 25)
        offset = i;
      else
        offset = 6;
      // A char plus ints is int arithmetic, so code holds the decimal value. It is parsed back and
      // cast to a char.
      code = "" + (input.charAt(i) + key + offset);
      encrypted = encrypted + ((char)Integer.parseInt(code));
    }
    if(key == 6){
      // The int sum can overflow and wrap, in which case the prefix starts with '-'.
      encrypted = ""+ (encrypted.hashCode() + input.hashCode())+ encrypted;
    }
    return encrypted;
  }

  /**
   * Returns one piece per delimiter: each piece is the text before a delimiter. The text must
   * therefore end with one, which is why dateFileName and the style parsing append it. Adjacent
   * delimiters give "" pieces, and text with no delimiter gives an empty array. Example: "a::b:"
   * split on ':' gives {"a", "", "b"}.
   */
  public static String[] splitString(String text, char delimiter)
  {
    int count = 0;
    for (int i = 0; i < text.length(); i++)
    {
      if (text.charAt(i) == delimiter)
        count++;
    }
    if (count == 0)
    {
      // if not found the delimiter just return an empty array
      return new String[0];
    }
    String[] words = new String[count];
    for (int k = 0; k < count; k++)
      words[k] = "";

    int wordCount = 0;
    // A char after the last delimiter would be written to words[count], past the end of the array,
    // and throw ArrayIndexOutOfBoundsException.
    for (int k = 0; k < text.length(); k++)
    {
      // if equals to delimiter increment the wordCount
      if (text.charAt(k) == delimiter)
        wordCount++;
      else
        // copy the char to word
        words[wordCount] = words[wordCount] + text.charAt(k);
    }
    return words;
  }

  // Splits a buffered stream into packets, the packet length is stored in chars 4 and 5
  private static void processPackets( String responsePart)
  {
    // Packets are handled one at a time through handleServerLine, in stream order.
    try
    {
      int packetLen = 0;
      String origPacket = null;

      while (responsePart.length() != 0)
      {
        // The length is a big-endian 16-bit value in chars 4 and 5 and covers the whole packet,
        // header included. The packet is therefore substring(0, packetLen) and the next one starts
        // at packetLen. Example: chars 4 and 5 of 0 and 40 give a 40-char packet.
        packetLen = (responsePart.charAt(4) << 8) + responsePart.charAt(5);

        origPacket = responsePart.substring(0, packetLen);

        handleServerLine(origPacket);

        // Tested after the packet is handled. When fewer than 6 chars would follow it, too few to
        // hold a next length, parsing stops; a buffer holding exactly one packet ends here.
        if (responsePart.length() < packetLen + 6)
        {
          // Stop parsing incomplete packets
          return;
        }
        responsePart = responsePart.substring(packetLen);
      }
    }
    catch (Exception exp)
    {
      // Any failure, such as a length larger than the remaining text, drops the rest of the buffer
      // without a message.
      return;
    }
  }

  /**
   * Skips the frame's 4-char header and looks for the marker that MessageEncoder.appendCharPadded
   * writes for fieldId. The value starts 6 chars after the marker, and its length is the
   * big-endian value of the chars at marker + 4 and + 5. Example: a marker at body index 10 with
   * chars 14 and 15 of 0 and 5 gives body.substring(16, 21). A missing marker gives "".
   */
  public static String extractField(String frame, int fieldId)
  {
    String body = frame.substring(4);

    int fieldStart = body.indexOf(MessageEncoder.appendCharPadded((char)fieldId,new StringBuffer()).toString());
    if (fieldStart < 0)
    {
      return "";
    }
    return body.substring(fieldStart + 6, fieldStart + 6 + ((body.charAt(fieldStart + 4) << 8) +
          body.charAt(fieldStart + 5)));
  }

  /**
   * Runs the action for the menu key in AppState.activeKey. linePart[0] picks the screen or menu
   * group and linePart[1] the item. In several groups linePart[2] names the menu kind and
   * linePart[3] carries a name or label. An empty key does nothing. Any exception, such as a key
   * with too few fields, ends the method in the catch at the bottom.
   */
  public static void handleCommand(){
    if(AppState.activeKey.equals("")){
      return;
    }
    try
    {
      String[] linePart;
      if(AppState.activeKey.substring(0,2).equals("-2"))
          linePart = ChatHandler.splitString(AppState.activeKey,'\u00FA');
      else
          linePart = ChatHandler.splitString(AppState.activeKey,'=');

      // Group "0": item 0 starts a sign-up connection (loginMode 0), item 1 exits.
      if(linePart[0].compareTo("0") == 0){
        if(linePart[1].compareTo("0") == 0){
          // If start() throws, the old connection is closed and a fresh Connection is started with
          // the same mode. Only a second failure reaches the alert, and state 2 is set either way.
          try{
            connection.loginMode = 0;
            connection.start();
            showAlert("Sign up","connecting...","Back", "", 1);
          }catch(Exception exp){
            try{
              connection.close();
              connection = null;
              connection = new Connection();
              connection.loginMode = 0;
              connection.start();
              showAlert("Sign up","connecting...","Back", "", 1);
            }catch(Exception threadException){
              showAlert("Error","Error while sign up , reason : " + threadException.getMessage(),
                  "Back", "", 0);
            }
          }
          AppState.setState(2);
        }
        if(linePart[1].compareTo("1") == 0){
          AppState.displayHost.exitMIDlet();
        }
        return;
      }
      if(linePart[0].compareTo("2") == 0){
        // Login first clears the contact maps and room data so the coming contact lists start
        // empty. It then trims and lower-cases the username in slot 5, trims the password in slot
        // 6, resets the contact list scroll, and saves them with checkboxes 0, 1 and 3 as config
        // fields 1, 2, 3, 4 and 6.
        if(linePart[1].compareTo("0") == 0){
          AppState.contactGroups.clear();
          AppState.itemsById.clear();
          AppState.chatRoomsData = "";
          AppState.contentStrings[5] = AppState.contentStrings[5].trim().toLowerCase();
          AppState.contentStrings[6] = AppState.contentStrings[6].trim();
          AppState.selectedRows[5] = 0;
          AppState.itemYPositions[5] = AppState.lineHeight + 12;
          // Save profile details
          AppState.configReader.beginWrite();
          AppState.configReader.writeField(AppState.contentStrings[5], 1);
          AppState.configReader.writeField(AppState.contentStrings[6], 2);
          AppState.configReader.writeField("" + AppState.checkboxStates[0], 3);
          AppState.configReader.writeField("" + AppState.checkboxStates[1], 4);
          AppState.configReader.writeField("" + AppState.checkboxStates[3], 6);
          AppState.configReader.endWrite();

          // Login
          try{
            // Same retry as sign-up, but with loginMode 1. Each path returns, so the items below
            // are never reached from item 0.
            connection.loginMode = 1;
            connection.start();
            return;
          }catch(Exception signalError){
            try{
              connection.close();
              connection = null;
              connection = new Connection();
              connection.loginMode = 1;
              connection.start();
              return;
            }catch(Exception threadError){
              showAlert("Error",threadError.getMessage(),"Back", "", 0);
              return;
            }
          }
        }
        // The other items open the sign-up and password pages through HttpTask (items 1 and 3) or
        // switch to states 3 and 1 (items 2 and 4).
        if(linePart[1].compareTo("1") == 0){
          new HttpTask(AppState.baseUrl+ "signup.php", 1, "Signup").start();
        }else if(linePart[1].compareTo("2") == 0){
          AppState.setState(3);
          max99.canv.repaint();
        }else if(linePart[1].compareTo("3") == 0){
          new HttpTask(AppState.baseUrl+ "forgot.php", 1, "Forgot details").start();
        }else if(linePart[1].compareTo("4") == 0){
          AppState.setState(1);
          max99.canv.repaint();
        }
        return;
      }
      // Group "1" is the authentication screen. The number in slot 42 must start with '+'; an
      // empty value throws at charAt(0) and ends in the catch.
      if(linePart[0].compareTo("1") == 0){
        if(linePart[1].compareTo("0") == 0){
          if (AppState.contentStrings[42].trim().charAt(0) != '+'){
            showAlert("Error", "Please enter mobile number in international formate" +
                " for instance +15550100000", "", "Back", 0);
            return;
          }
          // Item 0 sends the number with the code "-1" to request a code. Item 1 sends the code
          // the user typed into slot 47.
          connection.send(MessageEncoder.encodeAuthentication(AppState.contentStrings[5].trim().toLowerCase(),
                                           AppState.contentStrings[6].trim(),
                                           "-1",AppState.contentStrings[42].trim()));
        }else if(linePart[1].compareTo("1") == 0){
          connection.send(MessageEncoder.encodeAuthentication(AppState.contentStrings[5].trim().toLowerCase(),
                                            AppState.contentStrings[6].trim(),
                                            AppState.contentStrings[47].trim(),AppState.contentStrings[42].trim()));
        }else if(linePart[1].compareTo("2") == 0){
          AppState.setState(5);
          max99.canv.repaint();
        }else if ( linePart[1].compareTo("3") == 0 ){
          showAlert("Help", "Enter your mobile number then press 'Send authentication code' button, " +
              "you should get your authentication code at the supplied number. When you receive your authentication code " +
              "enter it and press 'Authenticate Me' button. Your ID will be authenticated imediately if you enter valid authentication code. " +
              "In case of any problem send email to contact@messenger.example or post your problem at forum.messenger.example"
              , "", "Back", 0 );
        }
        // Every item of this group, help included, clears authRequired.
        AppState.authRequired = 0;
        return;
      }
      // Group "3": item 0 saves slots 7 and 8 as config fields 9 and 10 and returns to state 2.
      // Item 1 starts an HttpTask on ipCheckUrl.
      if(linePart[0].compareTo("3") == 0){
        if(linePart[1].compareTo("0") == 0){
          AppState.configReader.beginWrite();
          AppState.configReader.writeField(AppState.contentStrings[7],9);
          AppState.configReader.writeField(AppState.contentStrings[8],10);
          AppState.configReader.endWrite();
          showAlert("Info", "IP Saved!", "", "Back", 0);
          AppState.setState(2);
          return;
        }
        if(linePart[1].compareTo("1") == 0){
          new HttpTask(AppState.ipCheckUrl, 0, "").start();
        }
        return;
      }
      if(linePart[0].compareTo("4") == 0){
        if(linePart[1].compareTo("0") == 0){
          // Requests the password page for the id typed into slot 9.
          new HttpTask(AppState.baseUrl+ "forgot.php?id="+AppState.contentStrings[9], 1, "Forgot details").start();
        }
        return;
      }
      // Group "5" is the main screen, and linePart[2] picks the menu. "0" holds the main items.
      // "1" and "5" open a private chat with linePart[3]. "2", "7" and "9" show contact action
      // lists. "3" is the top menu and "4" the sub menus chosen by menuSelection. "6" and "8" open
      // chats of types 4 and 5.
      if(linePart[0].compareTo("5") == 0){
        if ( linePart[2].compareTo("0" ) == 0 ){
          // List screens are set up the same way here and below: labels, title, nextScreenCode, a
          // scroll and row reset for screen 20, and returnScreen, before the switch to state 20.
          // The "[list]" part of group "-1" handles the pick under the code stored in
          // nextScreenCode.
          if ( linePart[1].compareTo("0") == 0 ){
            // Code "52" maps these labels to presence codes 1 to 5 in this order: Online 1,
            // Offline 2, Away 3, Busy 4, Don't Disturb 5. That is the position plus one, the same
            // rule the presence sub menu further down uses.
            AppState.listLabels = new String[]{ "Online", "Offline", "Away", "Busy", "Don't Disturb" };
            AppState.currentTitle = "Change presence";
            AppState.nextScreenCode = "52";
            AppState.itemYPositions[20] = AppState.lineHeight + 12;
            AppState.selectedRows[20] = 0;
            AppState.returnScreen = AppState.getState();
            AppState.setState(20);
            max99.canv.repaint();
          }else if ( linePart[1].compareTo("1") == 0 ){
            AppState.setState(32);
            max99.canv.repaint();
          }else if ( linePart[1].compareTo("2") == 0 ){
            // Items 2, 7, 9 and 10 build the same URL from baseUrl, sessionKey and the lower-cased
            // username with no page name in between; only the HttpTask title differs.
            new HttpTask(AppState.baseUrl+ "" + AppState.sessionKey + ""
                    + AppState.contentStrings[5].trim().toLowerCase(), 1, "Email").start();
          }else if ( linePart[1].compareTo("3") == 0 ){
            new HttpTask(AppState.baseUrl+ "profiles.php?s=" + AppState.sessionKey + ""
                    + AppState.contentStrings[5].trim().toLowerCase()+ "" + AppState.contentStrings[5].trim().toLowerCase(),
                    1, "My profile").start();
          }else if ( linePart[1].compareTo("4") == 0 ){
            new HttpTask(AppState.baseUrl+ "accounts.php?s=" + AppState.sessionKey + ""
                    + AppState.contentStrings[5].trim().toLowerCase(), 1, "My account").start();
          }else if ( linePart[1].compareTo("5") == 0 ){
            new HttpTask(AppState.baseUrl + "index.php", 1, "Home").start();
          }else if ( linePart[1].compareTo("6") == 0 ){
            new HttpTask(AppState.baseUrl + "memail.php?s=" + AppState.sessionKey + ""
                    + AppState.contentStrings[5].trim().toLowerCase(), 1, "Email").start();
          }else if ( linePart[1].compareTo("7") == 0 ){
            new HttpTask(AppState.baseUrl + "" + AppState.sessionKey + ""
                    + AppState.contentStrings[5].trim().toLowerCase(), 1, "Mymax").start();
          }else if ( linePart[1].compareTo("8") == 0 ){
            AppState.returnScreen = 5;
            AppState.setState(33);
            max99.canv.repaint();
          }else if ( linePart[1].compareTo("9") == 0 ){
            new HttpTask(AppState.baseUrl + "" + AppState.sessionKey + ""
                    + AppState.contentStrings[5].trim().toLowerCase(), 1, "BOTS").start();
          }else if ( linePart[1].compareTo("10") == 0 ){
             new HttpTask(AppState.baseUrl + "" + AppState.sessionKey + ""
                    + AppState.contentStrings[5].trim().toLowerCase(), 1, "Multikick").start();
          }else if ( linePart[1].compareTo("11") == 0 ){
             new HttpTask(AppState.baseUrl + "", 1, "SMS").start();
          }else if ( linePart[1].compareTo("12") == 0 ){
            // Checkers against the computer
            String chatName = "[COMPUTER]";
            // findChatIndex ignores the name for type 7, so an open two-player checkers chat is
            // selected instead and no computer game starts. A new game clears
            // CheckersCanvas.opponent and sets aiEnabled, so quitting it later sends no end frame.
            int nextChat = findChatIndex("[COMPUTER]", AppState.itemHeaders,7);
            if(nextChat == -1){
              CheckersCanvas.opponent = "";
              nextChat = openChat(chatName,7,0);
              firstTurn = 1;
              gameActive = true;
              CheckersCanvas.aiEnabled = true;
              AppState.startCheckers();
            }
            selectChat(nextChat,1);
          }
          else if ( linePart[1].compareTo("13") == 0 ){
            String chatName = "[SNAKE]";
            // Type 8 also matches without a name, so only one snake chat exists and startSnake
            // runs only when that chat is new.
            int nextChat = findChatIndex("[SNAKE]", AppState.itemHeaders,8);
            if(nextChat == -1){
              nextChat = openChat(chatName,8,0);
              AppState.startSnake();
            }
            selectChat(nextChat,1);
            max99.canv.repaint();
          }
          return;
        }
        if ( linePart[2].compareTo("1") == 0 ){
          // Opens a private chat with the contact in linePart[3]. Over the limit openChat returns
          // -2, which selectChat ignores after the alert.
          int nextChat = openChat(linePart[3],0,1);
          selectChat(nextChat,1);
          return;
        }
        if ( linePart[2].compareTo("2") == 0 ){
          // Contact menu actions
          AppState.listLabels = new String[]{ "Delete contact", "Check profile" };
          AppState.currentTitle = linePart[3];
          AppState.nextScreenCode = "46";
          AppState.itemYPositions[20] = AppState.lineHeight + 12;
          AppState.selectedRows[20] = 0;
          AppState.returnScreen = AppState.getState();
          AppState.setState(20);
          max99.canv.repaint();
          return;
        }
        // Top menu: items 0, 4 and 3 switch to states 13, 8 and 30. Item 6 sets closeRequested and
        // then sends the logout frame. Item 7 exits. Any other item expands the menu (expandState
        // 1).
        if(linePart[2].compareTo("3")== 0){
          if(linePart[1].compareTo("0")==0)
          {
            AppState.setState(13);
            AppState.menuOpen = 0;
            max99.canv.repaint();
            return;
          }
          if(linePart[1].compareTo("4")==0)
          {
            AppState.menuOpen = 0;
            AppState.setState(8);
            max99.canv.repaint();
            return;
          }
          if(linePart[1].compareTo("3")==0)
          {
            AppState.menuOpen = 0;
            AppState.setState(30);
            max99.canv.repaint();
            return;
          }
          if(linePart[1].compareTo("6")==0)
          {
            AppState.menuOpen = 0;
            connection.closeRequested = 1;
            connection.send(MessageEncoder.encodeLogout());
            return;
          }
          if(linePart[1].compareTo("7")==0)
          {
            AppState.displayHost.exitMIDlet();
            return;
          }
          AppState.expandState = 1;
          AppState.focusedIndex = 0;
          max99.canv.repaint();
          return;
        }
        // Sub menus under "4" differ by AppState.menuSelection: 1 holds web pages, 2 presence, 5
        // tools.
        if ( linePart[2].compareTo("4") == 0 && AppState.menuSelection == 1 ){
          if ( linePart[1].compareTo("0") == 0 ){
            new HttpTask(AppState.baseUrl+ "profiles.php?s=" + AppState.sessionKey + ""
                    + AppState.contentStrings[5].trim().toLowerCase()+ "" + AppState.contentStrings[5].trim().toLowerCase(),
                    1, "My profile").start();
          }else if ( linePart[1].compareTo("1") == 0 ){
            new HttpTask(AppState.baseUrl+ "accounts.php?s=" + AppState.sessionKey + ""
                    + AppState.contentStrings[5].trim().toLowerCase(), 1, "My account").start();
          }else if ( linePart[1].compareTo("2") == 0 ){
            new HttpTask(AppState.baseUrl+ "" + AppState.sessionKey + ""
                    + AppState.contentStrings[5].trim().toLowerCase(), 1, "Voice msg").start();
          }else if ( linePart[1].compareTo("3") == 0 ){
            new HttpTask(AppState.baseUrl+ "memail.php?s=" + AppState.sessionKey + ""
                    + AppState.contentStrings[5].trim().toLowerCase(), 1, "Email").start();
          }else if ( linePart[1].compareTo("4") == 0 ){
            new HttpTask(AppState.baseUrl+ "" + AppState.sessionKey + ""
                    + AppState.contentStrings[5].trim().toLowerCase(), 1, "Gallery").start();
          }
          AppState.menuOpen = 0;
          return;
        }
        if ( linePart[2].compareTo("4") == 0 && AppState.menuSelection == 2 ) {
          // Presence is the list position plus one: item 2 sends "3", the same code that list code
          // "52" gives Away.
          int presenceIndex = Integer.parseInt(linePart[1]);
          connection.send(MessageEncoder.encodePresence("" + (presenceIndex + 1), ""));
          AppState.menuOpen = 0;
          max99.canv.repaint();
          return;
        }
        // Tools: 0 goes to state 9, 1 requests the block list, 2 calls clearLists, 3 goes to state
        // 27, 4 passes null to setCurrent, 5 goes to state 29.
        if ( linePart[2].compareTo("4") == 0 && AppState.menuSelection == 5 ){
          if ( linePart[1].compareTo("0") == 0 ){
            AppState.menuOpen = 0;
            AppState.setState(9);
            max99.canv.repaint();
            return;
          }
          if ( linePart[1].compareTo("1") == 0 ){
            connection.send(MessageEncoder.encodeBlockListRequest());
            AppState.menuOpen = 0;
            max99.canv.repaint();
            return;
          }
          if ( linePart[1].compareTo("2") == 0 ){
            AppState.clearLists();
            max99.canv.repaint();
            return;
          }
          if (linePart[1].compareTo("3")==0) {
            AppState.menuOpen = 0;
            AppState.setState(27);
            max99.canv.repaint();
            return;
          }
          if (linePart[1].compareTo("4") == 0) {
            AppState.menuOpen = 0;
            max99.canv.repaint();
            max99.dsp.setCurrent(null);
            return;
          }
          if(linePart[1].compareTo("5") == 0){
            AppState.menuOpen = 0;
            AppState.setState(29);
            max99.canv.repaint();
            return;
          }
          return;
        }
        if(linePart[2].compareTo("5")== 0)
        {
          int nextChat = openChat(linePart[3],0,1);
          selectChat(nextChat,1);
          return;
        }
        if(linePart[2].compareTo("6")== 0)
        {
          int nextChat = openChat(linePart[3],4,1);
          selectChat(nextChat,1);
          return;
        }
        if(linePart[2].compareTo("7")== 0)
        {
          AppState.listLabels = new String[]{"Delete Nimbuzz contact"};
          AppState.currentTitle = linePart[3];
          AppState.nextScreenCode = "46";
          AppState.itemYPositions[20] = AppState.lineHeight + 12;
          AppState.selectedRows[20] = 0;
          AppState.returnScreen = AppState.getState();
          AppState.setState(20);
          max99.canv.repaint();
          return;
        }
        if(linePart[2].compareTo("8")== 0)
        {
          int nextChat = openChat(linePart[3],5,1);
          selectChat(nextChat,1);
          return;
        }
        if(linePart[2].compareTo("9")== 0)
        {
          AppState.listLabels = new String[]{"Delete Yahoo contact"};
          AppState.currentTitle = linePart[3];
          AppState.nextScreenCode = "46";
          AppState.itemYPositions[20] = AppState.lineHeight + 12;
          AppState.selectedRows[20] = 0;
          AppState.returnScreen = AppState.getState();
          AppState.setState(20);
          max99.canv.repaint();
          return;
        }
        return;
      }
      // Group "6" covers rooms. linePart[2] "0" asks for more rooms of one of two lists. "1" and
      // "2" join the room named in linePart[3], and "5" joins through encodeYahooJoinRoom with the
      // token "-1". "6" opens state 15. "3" is the room menu and "4" the room sub menu when
      // menuSelection is 0.
      if (linePart[0].compareTo("6") == 0 ){
        if ( linePart[2].compareTo("0") == 0 ){
          if ( linePart[1].compareTo("0") == 0 ){
           connection.send(MessageEncoder.encodeMoreRooms());
          }else if ( linePart[1].compareTo("1") == 0 ){
           connection.send(MessageEncoder.encodeMorePlayRooms());
          }
        }else if ( linePart[2].compareTo("1") == 0 ){
          connection.send(MessageEncoder.encodeJoinRoom(linePart[3]));
        }else if ( linePart[2].compareTo("2") == 0 ){
          connection.send(MessageEncoder.encodeJoinRoom(linePart[3]));
        }else if ( linePart[2].compareTo("5") == 0 ){
          connection.send(MessageEncoder.encodeYahooJoinRoom(linePart[3], "-1"));
        }else if( linePart[2].compareTo("6") == 0){
          AppState.setState(15);
          max99.canv.repaint();
        }else if ( linePart[2].compareTo("3") == 0 ){
          if ( linePart[1].compareTo("1") == 0 ){
            // Copies the five favourite room names into slots 17 to 21 before the edit screen
            // opens, so key "11=0" can send them back.
            AppState.contentStrings[17] = AppState.roomNames[0];
            AppState.contentStrings[18] = AppState.roomNames[1];
            AppState.contentStrings[19] = AppState.roomNames[2];
            AppState.contentStrings[20] = AppState.roomNames[3];
            AppState.contentStrings[21] = AppState.roomNames[4];
            AppState.setState(11);
            AppState.menuOpen = 0;
            max99.canv.repaint();
          }else if ( linePart[1].compareTo("2") == 0 ){
            connection.send(MessageEncoder.encodeRoomListRequest());
            AppState.menuOpen = 0;
            max99.canv.repaint();
          }else if ( linePart[1].compareTo("3") == 0 ){
            connection.send(MessageEncoder.encodeMoreRooms());
            AppState.menuOpen = 0;
            max99.canv.repaint();
          }else if ( linePart[1].compareTo("4") == 0 ){
            connection.send(MessageEncoder.encodeMorePlayRooms());
            AppState.menuOpen = 0;
            max99.canv.repaint();
          }else if ( linePart[1].compareTo("5") == 0 ){
            AppState.setState(18);
            AppState.menuOpen = 0;
            max99.canv.repaint();
          }else{
            AppState.expandState = 1;
            AppState.focusedIndex = 0;
            max99.canv.repaint();
          }
        }else if ( linePart[2].compareTo("4") == 0 && AppState.menuSelection == 0){
          if ( linePart[1].compareTo("0") == 0 ){
            AppState.setState(15);
            AppState.menuOpen = 0;
            max99.canv.repaint();
          }else if ( linePart[1].compareTo("1") == 0 ){
            AppState.setState(16);
            AppState.menuOpen = 0;
            max99.canv.repaint();
          }else if ( linePart[1].compareTo("2") == 0 ){
            AppState.setState(17);
            AppState.menuOpen = 0;
            max99.canv.repaint();
          }
        }
        return;
      }
      // Group "7" is the menu of the open chat, and the tag of the selected chat picks the
      // section. "nim" and "yah" chats fall through to the last section. Other tags without their
      // own section do nothing.
      if ( linePart[0].compareTo("7") == 0 ){
        // Chat screen menus, chosen by the tag of the current chat
        if((""+AppState.itemTypeList.elementAt(AppState.selectedIndex)).compareTo("p") == 0){
          // Private chat menu "3": 1 opens contactId's profile page, 3 starts recording a voice
          // message to contactId (recordMode 1), 4 lists online contacts for a new group (code
          // "45"), 6 closes the chat. Any other item expands the menu.
          if ( linePart[2].compareTo("3") == 0 ){
            if ( linePart[1].compareTo("1") == 0 ){
              new HttpTask(AppState.baseUrl+ "profiles.php?s=" + AppState.sessionKey + ""
                      + AppState.contactId.trim().toLowerCase()+ "" + AppState.contentStrings[5].trim().toLowerCase(),
                      1, AppState.contactId.trim().toLowerCase()).start();
              AppState.menuOpen = 0;
            }else if ( linePart[1].compareTo("3") == 0 ){
              ChatTask.recordMode = 1;
              new Thread(new ChatTask(AppState.contactId)).start();
              AppState.menuOpen = 0;
            }else if ( linePart[1].compareTo("4") == 0 ){
              // A group needs at least one online contact. Without one, the screen goes back to
              // the chat with an error.
              String[] names = ContactGroup.getOnlineNames();
              if ( names.length > 0 ){
                AppState.listLabels = names;
                AppState.currentTitle = "Create group";
                AppState.menuOpen = 0;
                AppState.nextScreenCode = "45";
                AppState.selectedRows[20] = 0;
                AppState.returnScreen = AppState.getState();
                AppState.setState(20);
                max99.canv.repaint();
              }else{
                AppState.menuOpen = 0;
                AppState.focusedIndex = 0;
                AppState.setState(7);
                showAlert("Error", "You can't create group chat, None of your contacts is online", "", "Continue", 0);
              }
            }else if (linePart[1].compareTo("6") == 0) {
              // Command 4 closes the selected chat; the linePart[3] passed as sender goes unused.
              dispatchCommand(linePart[3], "", "", "", 0, 1, 4);
              AppState.menuOpen = 0;
              max99.canv.repaint();
            }else{
              AppState.expandState = 1;
              AppState.focusedIndex = 0;
              max99.canv.repaint();
            }
          }else if ( linePart[2].compareTo("4") == 0 && AppState.menuSelection == 0){
            // Item 0 opens the add contact screen (state 13) with contactId preset in slot 10,
            // which key "13=0" then sends. Item 1 sends encodeBlockOrReject with "0" for
            // contactId, the same frame that item 1 of group "10" sends.
            if ( linePart[1].compareTo("0") == 0 ){
              AppState.setState(13);
              AppState.menuOpen = 0;
              AppState.contentStrings[10] = AppState.contactId;
              max99.canv.repaint();
            }else if ( linePart[1].compareTo("1") == 0 ){
              // Add user to contact list
              connection.send(MessageEncoder.encodeBlockOrReject(AppState.contactId, "0"));
              AppState.menuOpen = 0;
              max99.canv.repaint();
            }
          }else if ( linePart[2].compareTo("4") == 0 && AppState.menuSelection == 2 ){
            if ( linePart[1].compareTo("0") == 0 ){
              // Item 0 replaces any earlier PictureSender with a new, started one. Item 1 opens
              // the file browser in picture mode (pickingPicture 1, savePending 0); its picks come
              // back under list code "53".
              pictureSender = null;
              pictureSender = new PictureSender();
              pictureSender.start();
              AppState.menuOpen = 0;
            }else if ( linePart[1].compareTo("1") == 0 ){
              FileLoader.savePending = 0;
              FileLoader.pickingPicture = 1;
              new FileLoader(new byte[3],"/", 2, 3, "-1" ).start();
              AppState.menuOpen = 0;
            }
          }

          // A separate check, so it runs even after one of the branches above: the tools sub menu
          // (menuSelection 5) for private chats.
          if ( linePart[2].compareTo("4") == 0 && AppState.menuSelection == 5 ){
            if ( linePart[1].compareTo("0") == 0 ){
              // The history is rebuilt from the per-message vectors as "sender : text" lines ended
              // by "\n\r" and named with dateFileName plus ".txt". savePending 1 makes a directory
              // picked under code "53" offer "Use this directory".
              int numLines = ((Vector)AppState.tabTexts.elementAt(AppState.selectedIndex)).size();
              String historyText = "";
              for ( int p = 0; p < numLines; p++ ){
                historyText = historyText + ((Vector)AppState.tabSenders.elementAt(AppState.selectedIndex)).elementAt(p).toString() +
                    " : " + ((Vector)AppState.tabTexts.elementAt(AppState.selectedIndex)).elementAt(p).toString() + "\n\r";
              }
              // Save chat history
              String now = new Date(System.currentTimeMillis()).toString();
              String fileName = dateFileName(now);
              FileLoader.savePending = 1;
              new FileLoader(historyText.getBytes(),
                             "/", 2, 4, fileName + ".txt").start();
              AppState.menuOpen = 0;
              max99.canv.repaint();
              return;
            }
            if ( linePart[1].compareTo("1") == 0 ){
              // Edit last
              AppState.menuOpen = 0;
              // Puts the newest message of this chat into inputBox, whoever sent it. An empty chat
              // gets the error instead.
              int lastIndex = ((Vector)AppState.tabTexts.elementAt(AppState.selectedIndex)).size();
              if ( lastIndex > 0 ){
                AppState.inputBox.setString(((Vector)AppState.tabTexts.elementAt(AppState.selectedIndex)).elementAt(lastIndex - 1).toString());
                max99.curr = AppState.inputBox;
                max99.dsp.setCurrent(AppState.inputBox);
                AppState.inputBox.setCommandListener(max99.canv);
                return;
              }
              showAlert("Error", "No text found on the current chat screen", "", "Continue", 0);
              return;
            }
            if ( linePart[1].compareTo("2") == 0 ){
              AppState.menuOpen = 0;
              max99.canv.repaint();
              // Records the current time as the snapshot request time.
              snapshotRequestTime = System.currentTimeMillis();
              return;
            }
            if (linePart[1].compareTo("3")==0) {
              // Sends a checkers invitation to contactId. The server's CHECKERS_START frame then
              // opens the game.
              connection.send(MessageEncoder.encodeCheckersInvite(AppState.contactId));
              AppState.menuOpen = 0;
              max99.canv.repaint();
              return;
            }
          }
          return;
        }
        // Room ("r") menu "3": items 0 to 3 ask for user lists with codes 40, 41, 43 and 42. The
        // USER_LIST reply stores that code, so the pick lands under the same code in group "-1"
        // (kick, private chat, mute, profile).
        if((""+AppState.itemTypeList.elementAt(AppState.selectedIndex)).compareTo("r") == 0){
          if ( linePart[2].compareTo("3") == 0 ){
            if ( linePart[1].compareTo("0") == 0 ){
              connection.send(MessageEncoder.encodeUserListRequest(AppState.contactId, "40"));
              AppState.menuOpen = 0;
              max99.canv.repaint();
            }else if ( linePart[1].compareTo("1") == 0 ){
              connection.send(MessageEncoder.encodeUserListRequest(AppState.contactId, "41"));
              AppState.menuOpen = 0;
              max99.canv.repaint();
            }else if ( linePart[1].compareTo("2") == 0 ){
              connection.send(MessageEncoder.encodeUserListRequest(AppState.contactId, "43"));
              AppState.menuOpen = 0;
              max99.canv.repaint();
            }else if ( linePart[1].compareTo("3") == 0 ){
              connection.send(MessageEncoder.encodeUserListRequest(AppState.contactId, "42"));
              AppState.menuOpen = 0;
              max99.canv.repaint();
            }else if ( linePart[1].compareTo("5") == 0 ){
              // Leaving shows a wait popup first; the server's reply replaces it.
              showAlert("Leaving..", "Please wait..", "", "Continue", 1);
              connection.send(MessageEncoder.encodeLeaveRoom(AppState.contactId));
              AppState.menuOpen = 0;
              max99.canv.repaint();
            }else{
              AppState.expandState = 1;
              AppState.focusedIndex = 0;
              max99.canv.repaint();
            }
          }else if ( linePart[2].compareTo("4") == 0 ){
            if ( linePart[1].compareTo("0") == 0 ){
              int numLines = ((Vector)AppState.tabTexts.elementAt(AppState.selectedIndex)).size();
              String historyText = "";
              for ( int p = 0; p < numLines; p++ ){
                historyText = historyText + ((Vector)AppState.tabSenders.elementAt(AppState.selectedIndex)).elementAt(p).toString() +
                    " : " + ((Vector)AppState.tabTexts.elementAt(AppState.selectedIndex)).elementAt(p).toString() + "\n\r";
              }
              // Save chat history
              String now = new Date(System.currentTimeMillis()).toString();
              String fileName = dateFileName(now);
              FileLoader.savePending = 1;
              new FileLoader(historyText.getBytes(),
                             "/", 2, 4, fileName + ".txt").start();
              AppState.menuOpen = 0;
              max99.canv.repaint();
            }else if ( linePart[1].compareTo("2") == 0 ){
              AppState.menuOpen = 0;
              max99.canv.repaint();
              snapshotRequestTime = System.currentTimeMillis();
            }else if ( linePart[1].compareTo("1") == 0 ){
              AppState.menuOpen = 0;
              max99.canv.repaint();
              connection.send(MessageEncoder.encodeRoomHelp());
            }
          }
          // Every "4" item, including those just handled, also leaves the menu expanded
          // (expandState 1).
          if ( linePart[2].compareTo("4") == 0 ){
            AppState.expandState = 1;
            max99.canv.repaint();
            return;
          }
          return;
        }
        // Group ("g") chat menu "3": 0 invites an online contact (code "49"), 1 and 2 ask for user
        // lists with codes 42 and 41, 4 leaves the group.
        if((""+AppState.itemTypeList.elementAt(AppState.selectedIndex)).compareTo("g") == 0)
        {
          if ( linePart[2].compareTo("3") == 0 ){
            if ( linePart[1].compareTo("0") == 0 ){
              // An invite needs at least one online contact. The pick under code "49" sends
              // encodeGroupInvite for this group.
              String[] names = ContactGroup.getOnlineNames();
              if ( names.length > 0 ){
                AppState.listLabels = names;
                AppState.currentTitle = "Invite friend";
                AppState.menuOpen = 0;
                AppState.nextScreenCode = "49";
                AppState.returnScreen = AppState.getState();
                AppState.selectedRows[20] = 0;
                AppState.setState(20);
                max99.canv.repaint();
                return;
              }
              AppState.menuOpen = 0;
              AppState.focusedIndex = 0;
              AppState.setState(7);
              showAlert("Error", "You can't invite this time, None of your contacts is online", "", "Continue", 0);
              return;
            }
            if ( linePart[1].compareTo("1") == 0 ){
              connection.send(MessageEncoder.encodeUserListRequest(AppState.contactId, "42"));
              AppState.menuOpen = 0;
              max99.canv.repaint();
              return;
            }
            if ( linePart[1].compareTo("2") == 0 ){
              connection.send(MessageEncoder.encodeUserListRequest(AppState.contactId, "41"));
              AppState.menuOpen = 0;
              max99.canv.repaint();
              return;
            }
            if ( linePart[1].compareTo("4") == 0 ){
              showAlert("Leaving..", "Please wait..", "", "Continue", 1);
              connection.send(MessageEncoder.encodeLeaveGroup(AppState.contactId));
              AppState.menuOpen = 0;
              max99.canv.repaint();
              return;
            }
            AppState.expandState = 1;
            AppState.focusedIndex = 0;
            max99.canv.repaint();
            return;
          }
          // The tools sub menu of group chats is menuSelection 3, unlike 5 for private chats.
          if ( linePart[2].compareTo("4") == 0 && AppState.menuSelection == 3){
            if ( linePart[1].compareTo("0") == 0 ){
              int numLines = ((Vector)AppState.tabTexts.elementAt(AppState.selectedIndex)).size();
              String historyText = "";
              for ( int p = 0; p < numLines; p++ ){
                historyText = historyText + ((Vector)AppState.tabSenders.elementAt(AppState.selectedIndex)).elementAt(p).toString() +
                    " : " + ((Vector)AppState.tabTexts.elementAt(AppState.selectedIndex)).elementAt(p).toString() + "\n\r";
              }
              // Save chat history
              String now = new Date(System.currentTimeMillis()).toString();
              String fileName = dateFileName(now);
              FileLoader.savePending = 1;
              new FileLoader(historyText.getBytes(),
                             "/", 2, 4, fileName + ".txt").start();
              AppState.menuOpen = 0;
              max99.canv.repaint();
              return;
            }
            if ( linePart[1].compareTo("1") == 0 ){
              // Edit last
              AppState.menuOpen = 0;
              int lastIndex = ((Vector)AppState.tabTexts.elementAt(AppState.selectedIndex)).size();
              if ( lastIndex > 0 ){
                AppState.inputBox.setString(((Vector)AppState.tabTexts.elementAt(AppState.selectedIndex)).elementAt(lastIndex - 1).toString());
                max99.curr = AppState.inputBox;
                max99.dsp.setCurrent(AppState.inputBox);
                AppState.inputBox.setCommandListener(max99.canv);
                return;
              }
              showAlert("Error", "No text found on the current chat screen", "", "Continue", 0);
              return;
            }
            if ( linePart[1].compareTo("2") == 0 ){
              AppState.menuOpen = 0;
              max99.canv.repaint();
              snapshotRequestTime = System.currentTimeMillis();
              return;
            }
          }
          return;
        }
        // "gr" chat menu "3": 0 asks for a kick list with code 44, 1 opens the input box with
        // inputMode 1, 3 and 5 send "join#" and "leave#" plus contactId to the multi-set account
        // in slot 26, 4 opens state 18.
        if((""+AppState.itemTypeList.elementAt(AppState.selectedIndex)).compareTo("gr") == 0)
        {
          if ( linePart[2].compareTo("3") == 0 ){
            if ( linePart[1].compareTo("0") == 0 ){
              connection.send(MessageEncoder.encodeUserListRequest(AppState.contactId, "44"));
              AppState.menuOpen = 0;
              max99.canv.repaint();
              return;
            }
            if ( linePart[1].compareTo("1") == 0 ){
              // inputMode is set before the input box is shown.
              AppState.inputMode = 1;
              AppState.menuOpen = 0;
              max99.curr = AppState.inputBox;
              max99.dsp.setCurrent(AppState.inputBox);
              AppState.inputBox.setCommandListener(max99.canv);
              return;
            }
            if(linePart[1].compareTo("3") == 0){
              connection.send(MessageEncoder.encodePrivateMessage("join#" + AppState.contactId,AppState.contentStrings[26].toLowerCase().trim()));
              AppState.menuOpen = 0;
              max99.canv.repaint();
              return;
            }
            if (linePart[1].compareTo("4") == 0) {
              AppState.setState(18);
              AppState.menuOpen = 0;
              max99.canv.repaint();
              return;
            }
            if(linePart[1].compareTo("5") == 0){
              connection.send(MessageEncoder.encodePrivateMessage("leave#" + AppState.contactId,AppState.contentStrings[26].toLowerCase().trim()));
              AppState.menuOpen = 0;
              max99.canv.repaint();
              return;
            }
            AppState.expandState = 1;
            AppState.focusedIndex = 0;
            max99.canv.repaint();
            return;
          }
          // Items 0 and 1 ask for lists with codes 40 and 41. Item 2 leaves, showing a wait popup
          // first.
          if ( linePart[2].compareTo("4") == 0 ){
            if ( linePart[1].compareTo("0") == 0 ){
              connection.send(MessageEncoder.encodeUserListRequest(AppState.contactId, "40"));
              AppState.menuOpen = 0;
              max99.canv.repaint();
              return;
            }
            if ( linePart[1].compareTo("1") == 0 ){
              connection.send(MessageEncoder.encodeUserListRequest(AppState.contactId, "41"));
              AppState.menuOpen = 0;
              max99.canv.repaint();
              return;
            }
            if ( linePart[1].compareTo("2") == 0 ){
              showAlert("Leaving..", "Please wait..", "", "Continue", 1);
              connection.send(MessageEncoder.encodeLeaveRoom(AppState.contactId));
              AppState.menuOpen = 0;
              max99.canv.repaint();
              return;
            }
          }
          return;
        }
        // Sections for tags other than "nim" and "yah"; chats with those two tags go on to the end
        // of group "7".
        if((""+AppState.itemTypeList.elementAt(AppState.selectedIndex)).compareTo("nim") != 0 &&
           (""+AppState.itemTypeList.elementAt(AppState.selectedIndex)).compareTo("yah") != 0)
        {
          if((""+AppState.itemTypeList.elementAt(AppState.selectedIndex)).compareTo("yahr") == 0)
          {
            // Rooms menu handling
            if ( linePart[2].compareTo("3") == 0 ){
              if ( linePart[1].compareTo("0") == 0 ){
                AppState.menuOpen = 0;
                showAlert("Help", "For a list of supported yahoo room commands write .help in room", "", "Continue", 0);
                return;
              }
              if ( linePart[1].compareTo("1") == 0 ){
                // The room user list is split on ',', so yahooRoomUsers must end with a comma. A
                // pick under code "55" opens a type 5 chat with that user.
                AppState.listLabels = ChatHandler.splitString(AppState.yahooRoomUsers, ',');
                AppState.currentTitle = "Select User";
                AppState.nextScreenCode = "55";
                AppState.itemYPositions[20] = AppState.lineHeight + 12;
                AppState.selectedRows[20] = 0;
                AppState.returnScreen = AppState.getState();
                AppState.setState(20);
                AppState.menuOpen = 0;
                max99.canv.repaint();
                return;
              }
              if(linePart[1].compareTo("2") == 0 ){
                showAlert("Info","Leaving room..","","Continue",1);
                connection.send(MessageEncoder.encodeYahooLeaveRoom(AppState.contactId,""));
                AppState.menuOpen = 0;
                max99.canv.repaint();
                return;
              }
            }
            return;
          }
          if((""+AppState.itemTypeList.elementAt(AppState.selectedIndex)).compareTo("[S]") == 0)
          {
            // Snake game menu
            if ( linePart[2].compareTo("3") == 0 ){
              // Quit and restart both remove the chat and stop the game before dropping the
              // reference. On restart, findChatIndex then finds no snake chat, so a new one is
              // opened and started.
              if ( linePart[1].compareTo("3") == 0 ){
                removeCurrentChat();
                AppState.snakeActive = false;
                AppState.snakeGame.stopGame();
                AppState.snakeGame = null;
              }else if  ( linePart[1].compareTo("2") == 0 ){
                removeCurrentChat();
                AppState.snakeActive = false;
                AppState.snakeGame.stopGame();
                AppState.snakeGame = null;
                String chatName = "[SNAKE]";
                int nextChat = findChatIndex("[SNAKE]", AppState.itemHeaders,8);
                if(nextChat == -1){
                  nextChat = openChat(chatName,8,0);
                  AppState.startSnake();
                }
                selectChat(nextChat,1);
                max99.canv.repaint();
              }else if ( linePart[1].compareTo("1") == 0 ){
                connection.send(MessageEncoder.encodeSnakeHelp());
              }else if ( linePart[1].compareTo("0") == 0 ){
                connection.send(MessageEncoder.encodeSnakeHighScores());
              }
            }
            // Every snake menu item ends with the menu closed and a repaint.
            AppState.menuOpen = 0;
            max99.canv.repaint();
            return;
          }
          if((""+AppState.itemTypeList.elementAt(AppState.selectedIndex)).compareTo("[B]") == 0)
          {
            // Browser menu
            if ( linePart[2].compareTo("3") == 0 ){
              if ( linePart[1].compareTo("0") == 0 ){
                // Browsing (state 14) needs actionAllowed, which the CONTACTS branch sets after
                // login.
                if(AppState.actionAllowed)
                  AppState.setState(14);
                else
                  showAlert("Error", "You need to login before browsing external pages", "", "Back", 0);
              }
              if ( linePart[1].compareTo("1") == 0 ){
                // Refresh the page
                int pageIndex = Integer.parseInt(""+AppState.tabCounters.elementAt(AppState.selectedIndex));
                // In a browser chat the tab counter counts page refreshes: "0" becomes "1", and so
                // on. HttpTask.current then reloads the page for this chat.
                pageIndex = pageIndex + 1;
                AppState.tabCounters.setElementAt(pageIndex+"",AppState.selectedIndex);
                HttpTask.current.refreshItem(0,AppState.selectedIndex);
              }
              if ( linePart[1].compareTo("2") == 0 ){
                // Toggle images
                if ( AppState.imageLabel.equals("Images [On]") ){
                  // Toggles between images off (viewMode 0, setting "0") and on (viewMode 2,
                  // setting "1"). The setting is stored as config field 30, and imageLabel shows
                  // which mode is on.
                  AppState.imageLabel = "Images [Off]";
                  HttpTask.current.owner.viewMode = 0;
                  // Save to disk
                  AppState.configReader.beginWrite();
                  AppState.configReader.writeField("0", 30);
                  AppState.configReader.endWrite();
                  AppState.imageSetting = "0";
                }else{
                  AppState.imageSetting = "1";
                  AppState.configReader.beginWrite();
                  AppState.configReader.writeField("1", 30);
                  AppState.configReader.endWrite();
                  HttpTask.current.owner.viewMode = 2;
                  AppState.imageLabel = "Images [On]";
                }
              }
              if ( linePart[1].compareTo("3") == 0 ){
                // Loads the page currently shown again in a new HttpTask titled with the chat's
                // header.
                new HttpTask(HttpTask.current.shownPage.getUrl(), 1,
                    AppState.itemHeaders.elementAt(AppState.selectedIndex).toString()).start();
              }
              if ( linePart[1].compareTo("4") == 0 ){
                // Closes the browser chat and returns to the screen stored in returnScreen.
                removeCurrentChat();
                AppState.setState(AppState.returnScreen);
              }
            }
            AppState.menuOpen = 0;
            max99.canv.repaint();
            return;
          }
          if((""+AppState.itemTypeList.elementAt(AppState.selectedIndex)).compareTo("[C]") == 0 &&
             linePart[2].compareTo("3") == 0)
          {
            // Checkers game menu
            if ( linePart[1].compareTo("2") == 0 ){
              // QUIT GAME
              removeCurrentChat();
              // The board is dropped. Only a two-player game (aiEnabled false) sends the end frame
              // to the opponent.
              AppState.checkersGame = null;
              if ( !CheckersCanvas.aiEnabled ){
                connection.send(MessageEncoder.encodeCheckersEnd(CheckersCanvas.opponent));
              }
              CheckersCanvas.opponent = "";
              AppState.checkersActive = false;
            }
            if ( linePart[1].compareTo("1") == 0 ){
              // RESTART GAME
              if(AppState.contactId.equals("[COMPUTER]")){
                // Restart works only against the computer. openChat finds the open checkers chat
                // (type 7 ignores the name), so the same chat gets a fresh board from
                // startCheckers.
                String chatName = "[COMPUTER]";
                CheckersCanvas.opponent = "";
                int nextChat = openChat(chatName,7,0);
                firstTurn = 1;
                gameActive = true;
                CheckersCanvas.aiEnabled = true;
                AppState.startCheckers();
                selectChat(nextChat,1);
              }else{
                showAlert("Error", "You cannot restart a 2 player game, first close the game" +
                    " then start again", "", "Continue", 0);
              }
            }
            else if ( linePart[1].compareTo("0") == 0 ){
              connection.send(MessageEncoder.encodeCheckersHelp());
            }
            AppState.menuOpen = 0;
            max99.canv.repaint();
            return;
          }
          return;
        }
        // Only "nim" and "yah" chats reach this section. Menu "3": item 0 deletes contactId from
        // the contact list, item 2 closes the chat, any other item expands the menu.
        if ( linePart[2].compareTo("3") == 0 ){
          if ( linePart[1].compareTo("0") == 0 ){
            AppState.menuOpen = 0;
            max99.canv.repaint();
            connection.send(MessageEncoder.encodeDeleteContact(AppState.contactId));
            return;
          }
          if ( linePart[1].compareTo("2") == 0 ){
            dispatchCommand(linePart[3], "", "", "", 0, 1, 4);
            AppState.menuOpen = 0;
            max99.canv.repaint();
            return;
          }
          AppState.expandState = 1;
          AppState.focusedIndex = 0;
          max99.canv.repaint();
          return;
        }
        // The tools sub menu (menuSelection 1) saves history or edits the last message, as for
        // private chats.
        if ( linePart[2].compareTo("4") == 0 && AppState.menuSelection == 1){
          if ( linePart[1].compareTo("0") == 0 ){
            int numLines = ((Vector)AppState.tabTexts.elementAt(AppState.selectedIndex)).size();
            String historyText = "";
            for(int p = 0; p < numLines; p++ ){
              historyText = historyText + ((Vector)AppState.tabSenders.elementAt(AppState.selectedIndex)).elementAt(p).toString() +
                  " : " + ((Vector)AppState.tabTexts.elementAt(AppState.selectedIndex)).elementAt(p).toString() + "\n\r";
            }
            String now = new Date(System.currentTimeMillis()).toString();
            String fileName = dateFileName(now);
            FileLoader.savePending = 1;
            new FileLoader(historyText.getBytes(),"/", 2, 4, fileName + ".txt").start();
            AppState.menuOpen = 0;
            max99.canv.repaint();
            return;
          }
          if ( linePart[1].compareTo("1") == 0 ){
            // Edit last
            AppState.menuOpen = 0;
            int lastIndex = ((Vector)AppState.tabTexts.elementAt(AppState.selectedIndex)).size();
            if ( lastIndex > 0 ){
              AppState.inputBox.setString(((Vector)AppState.tabTexts.elementAt(AppState.selectedIndex)).elementAt(lastIndex - 1).toString());
              max99.curr = AppState.inputBox;
              max99.dsp.setCurrent(AppState.inputBox);
              AppState.inputBox.setCommandListener(max99.canv);
              return;
            }
            showAlert("Error", "No text found on the current chat screen", "", "Continue", 0);
            return;
          }
        }
        return;
      }
      // Group "8" covers settings.
      if(linePart[0].compareTo("8") == 0){
        if(linePart[1].compareTo("0") == 0){
          // Saves checkboxes, radio choices, the private chat limit (slot 48) and the auto reply
          // (slot 49). openChat reads those two slots directly, so they take effect before the
          // save.
          AppState.configReader.beginWrite();
          AppState.configReader.writeField("" + AppState.checkboxStates[2], 5);
          AppState.configReader.writeField("" + AppState.checkboxStates[3], 6);
          AppState.configReader.writeField("" + AppState.checkboxStates[4], 7);
          AppState.configReader.writeField("" + AppState.checkboxStates[5], 8);
          AppState.configReader.writeField("" + AppState.checkedStates[0], 11);
          AppState.configReader.writeField("" + AppState.checkedStates[1], 12);
          AppState.configReader.writeField("" + AppState.checkedStates[2], 13);
          AppState.configReader.writeField("" + AppState.checkedStates[3], 14);
          AppState.configReader.writeField("" + AppState.checkboxStates[6], 17);
          AppState.configReader.writeField("" + AppState.checkedStates[4], 18);
          AppState.configReader.writeField("" + AppState.checkboxStates[7], 29);
          AppState.configReader.writeField("" + AppState.checkboxStates[8], 33);
          AppState.configReader.writeField("" + AppState.contentStrings[48], 34);
          AppState.configReader.writeField("" + AppState.contentStrings[49], 35);
          AppState.configReader.endWrite();
          showAlert("Info", "Settings saved!", "", "Continue", 0);
          AppState.setState(5);
          AppState.selectedRows[5] = 0;
          return;
        }
        if(linePart[1].compareTo("1") == 0){
          AppState.setState(23);
          max99.canv.repaint();
          return;
        }
        if(linePart[1].compareTo("2") == 0){
          AppState.setState(26);
          max99.canv.repaint();
          return;
        }
        if(linePart[1].compareTo("3") == 0){
          AppState.setState(28);
          max99.canv.repaint();
          return;
        }
        if(linePart[1].compareTo("4") == 0){
          // Drop the cached emoticons and fetch them again
          ImageCache.clear("MAX99_3");
          // Downloads the emoticon sheet again through ImageLoader mode -3, the mode the EMOTICONS
          // branch also uses for single emoticons, and then sends a logout frame.
          new ImageLoader(AppState.baseUrl + "smileys/f.png", "smileys", -3, 0).start();
          showAlert("Info", "Emoticons being updated...", "", "Continue", 1);
          connection.send(MessageEncoder.encodeLogout());
          return;
        }
        return;
      }
      if(linePart[0].compareTo("9") == 0){
        // Sends the invitation text, which starts with the name in slot 22, to the address in slot
        // 12 through InviteSender mode 1; the AUTH_CODE branch uses mode 0.
        new InviteSender(AppState.contentStrings[12],
            AppState.contentStrings[22] + " invites you to join max99 mobile instant messenger, you can download max99 from wap.messenger.example",
            1).start();
        return;
      }
      if(linePart[0].compareTo("10") == 0){
        // Pending add requests
        if(linePart[1].compareTo("0") == 0){
          // the wait popup goes up before each request, so the server's answer replaces it
          showAlert("Message", "please wait..", "Back", "", 1);
          // Pending requests form a stack, and each item acts on the newest one, the last element.
          // Item 0 accepts with encodeAddContact, item 1 rejects with encodeBlockOrReject "0",
          // item 2 skips without a frame, item 3 drops all, item 4 sends encodeBlockOrReject("1",
          // "1").
          connection.send(MessageEncoder.encodeAddContact(AppState.addRequestIds.elementAt(AppState.addRequestIds.size() - 1) + "", "",
              "0", "1"));
          // removeElement deletes the first element equal to the string, so with two identical ids
          // or messages the earlier copy is removed, not the last.
          AppState.addRequestIds.removeElement(AppState.addRequestIds.elementAt(AppState.addRequestIds.size() - 1) + "");
          AppState.addRequestMessages.removeElement(AppState.addRequestMessages.elementAt(AppState.addRequestMessages.size() - 1) + "");
          AppState.itemYPositions[AppState.getState()] = AppState.lineHeight + 12;
          // Once the stack is empty the screen goes to the main list (5), or to authentication (1)
          // when an AUTH_REQUIRED frame set authRequired.
          if(AppState.addRequestIds.size() == 0){
            AppState.setState(AppState.authRequired == 0 ? 5 : 1);
          }
        }else if(linePart[1].compareTo("1") == 0){
          showAlert("Message", "please wait..", "Back", "", 1);
          connection.send(MessageEncoder.encodeBlockOrReject(AppState.addRequestIds.elementAt(AppState.addRequestIds.size() - 1) + "", "0"));
          AppState.addRequestIds.removeElement(AppState.addRequestIds.elementAt(AppState.addRequestIds.size() - 1) + "");
          AppState.addRequestMessages.removeElement(AppState.addRequestMessages.elementAt(AppState.addRequestMessages.size() - 1) + "");
          AppState.itemYPositions[AppState.getState()] = AppState.lineHeight + 12;
          if(AppState.addRequestIds.size() == 0){
            AppState.setState(AppState.authRequired == 0 ? 5 : 1);
          }
        }else if(linePart[1].compareTo("2") == 0){
          AppState.addRequestIds.removeElement(AppState.addRequestIds.elementAt(AppState.addRequestIds.size() - 1) + "");
          AppState.addRequestMessages.removeElement(AppState.addRequestMessages.elementAt(AppState.addRequestMessages.size() - 1) + "");
          AppState.itemYPositions[AppState.getState()] = AppState.lineHeight + 12;
          if(AppState.addRequestIds.size() == 0){
            AppState.setState(AppState.authRequired == 0 ? 5 : 1);
          }
        }else if(linePart[1].compareTo("3") == 0){
          AppState.addRequestIds.removeAllElements();
          AppState.addRequestMessages.removeAllElements();
          AppState.setState(5);
        }else if(linePart[1].compareTo("4") == 0){
          showAlert("Message", "please wait..", "Back", "", 1);
          connection.send(MessageEncoder.encodeBlockOrReject("1", "1"));
          AppState.setState(AppState.authRequired == 0 ? 5 : 1);
        }
        max99.canv.repaint();
        return;
      }
      if(linePart[0].compareTo("11") == 0){
        if(linePart[1].compareTo("0") == 0){
          // Sends the five favourite room names that the edit screen keeps in slots 17 to 21.
          connection.send(MessageEncoder.encodeFavouriteRooms(AppState.contentStrings[17], AppState.contentStrings[18], AppState.contentStrings[19],
              AppState.contentStrings[20], AppState.contentStrings[21]));
        }
        return;
      }
      if(linePart[0].compareTo("13") == 0){
        if(linePart[1].compareTo("0") == 0){
          // Sends an add request for slot 10 with the message in slot 11, then clears both slots
          // for the next use.
          connection.send(MessageEncoder.encodeAddContact(AppState.contentStrings[10], AppState.contentStrings[11], "1", "1"));
          AppState.contentStrings[10] = "";
          AppState.contentStrings[11] = "";
          showAlert("Message", "Your add request is being sent...", "Back", "", 0);
          AppState.setState(5);
        }
        return;
      }
      if(linePart[0].compareTo("14") == 0){
        if(linePart[1].compareTo("0") == 0){
          new HttpTask(AppState.contentStrings[46], 1,
              AppState.itemHeaders.elementAt(AppState.selectedIndex).toString()).start();
        }
        return;
      }
      if(linePart[0].compareTo("15") == 0){
        if(linePart[1].compareTo("0") == 0){
          // A colon at index 1 or later marks a room joined through encodeYahooJoinRoom with
          // loginToken: "lobby:1" has its colon at 5. A name without a colon, or starting with
          // one, uses encodeJoinRoom.
          if(indexOfText(AppState.contentStrings[23], ":") > 0){
            connection.send(MessageEncoder.encodeYahooJoinRoom(AppState.contentStrings[23], loginToken));
            return;
          }
          connection.send(MessageEncoder.encodeJoinRoom(AppState.contentStrings[23]));
        }
        return;
      }
      if(linePart[0].compareTo("16") == 0){
        if(linePart[1].compareTo("0") == 0){
          connection.send(MessageEncoder.encodeCreateRoom(AppState.contentStrings[24]));
        }
        return;
      }
      if(linePart[0].compareTo("17") == 0){
        if(linePart[1].compareTo("0") == 0){
          connection.send(MessageEncoder.encodeSearchRoom(AppState.contentStrings[25]));
        }
        return;
      }
      if(linePart[0].compareTo("18") == 0){
        // Multi set setup
        if(linePart[1].compareTo("0") == 0){
          // Saves the multi-set name and password (slots 26 and 27) as config fields 15 and 16.
          AppState.configReader.beginWrite();
          AppState.configReader.writeField("" + AppState.contentStrings[26], 15);
          AppState.configReader.writeField("" + AppState.contentStrings[27], 16);
          AppState.configReader.endWrite();
          showAlert("Info", "Setup complete!", "", "Continue", 0);
          return;
        }
        if(linePart[1].compareTo("1") == 0){
          // Both fields are needed. Login goes through multiLoginUrl from the CONFIG frame with
          // name, password and this user as regid. The screen goes to 7 when chats are open, else
          // 6.
          if(!AppState.contentStrings[26].equals("") && !AppState.contentStrings[27].equals("")){
            new HttpTask(AppState.multiLoginUrl + ""
                + AppState.contentStrings[26].toLowerCase().trim() + "&pass="
                + AppState.contentStrings[27].trim() + "&regid="
                + AppState.contentStrings[5].toLowerCase().trim(), 2, "").start();
            AppState.setState(AppState.itemHeaders.size() > 0 ? 7 : 6);
            showAlert("Info", "Multi set login command executed successfully", "", "Continue", 0);
            return;
          }
          showAlert("Info", "Empty username or password is not allowed", "", "Continue", 0);
          return;
        }
        if(linePart[1].compareTo("2") == 0){
          // Sends an empty private message to the multi-set account in slot 26.
          connection.send(MessageEncoder.encodePrivateMessage("", AppState.contentStrings[26].toLowerCase().trim()));
          AppState.setState(AppState.itemHeaders.size() > 0 ? 7 : 6);
          showAlert("Info", "Your multi set disconnected", "", "Continue", 0);
          return;
        }
        if(linePart[1].compareTo("3") == 0){
          showAlert("Help",
              "Create 12 IDs , like max1, max2, max3 ....max12, don't make ids like max01 , max02 etc, your IDs must contain digits 1 to 12 in the end, then put first id in the setup alongwith password of all IDs, note that password of all ids in your kick series should be same, you can Login/Logout your multi IDs from the setup section.",
              "Continue", "", 0);
        }
        return;
      }
      // Codes "22" and "28" have no action.
      if(linePart[0].compareTo("22") == 0){
        return;
      }
      if(linePart[0].compareTo("23") == 0){
        if(linePart[1].compareTo("0") == 0){
          // Saves the ten quick texts in slots 30 to 39 as config fields 19 to 28.
          AppState.configReader.beginWrite();
          AppState.configReader.writeField(AppState.contentStrings[30], 19);
          AppState.configReader.writeField(AppState.contentStrings[31], 20);
          AppState.configReader.writeField(AppState.contentStrings[32], 21);
          AppState.configReader.writeField(AppState.contentStrings[33], 22);
          AppState.configReader.writeField(AppState.contentStrings[34], 23);
          AppState.configReader.writeField(AppState.contentStrings[35], 24);
          AppState.configReader.writeField(AppState.contentStrings[36], 25);
          AppState.configReader.writeField(AppState.contentStrings[37], 26);
          AppState.configReader.writeField(AppState.contentStrings[38], 27);
          AppState.configReader.writeField(AppState.contentStrings[39], 28);
          AppState.configReader.endWrite();
          AppState.setState(8);
          showAlert("Info", "QText Setup complete!", "", "Continue", 0);
        }
        return;
      }
      if(linePart[0].compareTo("24") == 0){
        if(linePart[1].compareTo("0") == 0){
          // Item 0 loads the URL in linePart[2] with ImageLoader mode -1, item 1 with mode -2.
          new ImageLoader(linePart[2], "", -1, 0).start();
          showAlert("Message", "Please wait.", "Back", "", 1);
          return;
        }
        if(linePart[1].compareTo("1") == 0){
          new ImageLoader(linePart[2], "", -2, 0).start();
          showAlert("Message", "Please wait.", "Back", "", 1);
          return;
        }
        if(linePart[1].compareTo("2") == 0){
          AppState.setState(5);
          max99.canv.repaint();
        }
        return;
      }
      if(linePart[0].compareTo("25") == 0){
        if(linePart[1].compareTo("0") == 0){
          ChatTask.recordMode = 0;
          ChatTask chat = new ChatTask("");
          Thread chatThread = new Thread(chat);
          // target is set after the Thread is built but before start(), so the task already has it
          // when it runs. recordMode 0 differs from the 1 used for voice messages to a contact.
          chat.target = linePart[2];
          chatThread.start();
          showAlert("Message", "Please wait.", "Back", "", 1);
          return;
        }
        if(linePart[1].compareTo("1") == 0){
          AppState.setState(5);
          max99.canv.repaint();
        }
        return;
      }
      if(linePart[0].compareTo("26") == 0){
        if(linePart[1].compareTo("0") == 0){
          // Both slots 43 and 44 must be filled; they are saved as config fields 30 and 31.
          if(AppState.contentStrings[43].compareTo("") != 0 && AppState.contentStrings[44].compareTo("") != 0){
            AppState.configReader.beginWrite();
            AppState.configReader.writeField("" + AppState.contentStrings[43], 30);
            AppState.configReader.writeField("" + AppState.contentStrings[44], 31);
            AppState.configReader.endWrite();
            AppState.setState(8);
            showAlert("Message", "Key mapping complete", "Back", "", 0);
            return;
          }
          showAlert("Message", "Please fill complete details", "Back", "", 0);
          return;
        }
        if(linePart[1].compareTo("1") == 0){
          AppState.setState(5);
          max99.canv.repaint();
        }
        return;
      }
      if(linePart[0].compareTo("27") == 0){
        if(linePart[1].compareTo("0") == 0){
          // Opens a private chat with the id typed into slot 45, trimmed and lower-cased.
          int nextChat = openChat(AppState.contentStrings[45].toLowerCase().trim(), 0, 1);
          selectChat(nextChat, 1);
        }
        return;
      }
      if(linePart[0].compareTo("28") == 0){
        return;
      }
      if(linePart[0].compareTo("29") == 0){
        if(linePart[1].compareTo("0") == 0){
          AppState.setState(5);
          max99.canv.repaint();
        }
        return;
      }
      if(linePart[0].compareTo("30") == 0){
        // Other IM accounts
        if(linePart[1].compareTo("0") == 0){
          // Items 0 and 1 log the account in slots 50 and 51 in and out; items 6 and 7 do the same
          // for the one in slots 56 and 57. Items 2 to 5 only show a notice, and item 6 shows that
          // notice after sending its login.
          connection.send(MessageEncoder.encodeYahooLogin(AppState.contentStrings[50].toLowerCase().trim(), AppState.contentStrings[51].trim(),
              "5", "I am on max99 :)"));
          AppState.setState(5);
          max99.canv.repaint();
          return;
        }
        if(linePart[1].compareTo("1") == 0){
          connection.send(MessageEncoder.encodeYahooLogout());
          AppState.setState(5);
          max99.canv.repaint();
          return;
        }
        if(linePart[1].compareTo("2") == 0){
          AppState.setState(5);
          showAlert("Message", "Feature not available at the moment", "Back", "", 0);
          return;
        }
        if(linePart[1].compareTo("3") == 0){
          AppState.setState(5);
          showAlert("Message", "Feature not available at the moment", "Back", "", 0);
          return;
        }
        if(linePart[1].compareTo("4") == 0){
          AppState.setState(5);
          showAlert("Message", "Feature not available at the moment", "Back", "", 0);
          return;
        }
        if(linePart[1].compareTo("5") == 0){
          AppState.setState(5);
          showAlert("Message", "Feature not available at the moment", "Back", "", 0);
          return;
        }
        if(linePart[1].compareTo("6") == 0){
          connection.send(MessageEncoder.encodeNimbuzzLogin(AppState.contentStrings[56].toLowerCase().trim(), AppState.contentStrings[57].trim(),
              "5", "I am on max99 :)"));
          AppState.setState(5);
          showAlert("Message", "Feature not available at the moment", "Back", "", 0);
          return;
        }
        if(linePart[1].compareTo("7") == 0){
          connection.send(MessageEncoder.encodeNimbuzzLogout());
          return;
        }
        if(linePart[1].compareTo("8") == 0){
          // Saves slots 50 to 57 and the auto-login checkbox (checkboxStates[9], read by the
          // CONTACTS branch) as config fields 36 to 44.
          AppState.configReader.beginWrite();
          AppState.configReader.writeField(AppState.contentStrings[50], 36);
          AppState.configReader.writeField(AppState.contentStrings[51], 37);
          AppState.configReader.writeField(AppState.contentStrings[52], 38);
          AppState.configReader.writeField(AppState.contentStrings[53], 39);
          AppState.configReader.writeField(AppState.contentStrings[54], 40);
          AppState.configReader.writeField(AppState.contentStrings[55], 41);
          AppState.configReader.writeField(AppState.contentStrings[56], 42);
          AppState.configReader.writeField(AppState.contentStrings[57], 43);
          AppState.configReader.writeField(AppState.checkboxStates[9] + "", 44);
          AppState.configReader.endWrite();
          showAlert("Message", "IM details saved", "Back", "", 0);
          return;
        }
        if(linePart[1].compareTo("9") == 0){
          AppState.setState(5);
          // sendLoginCommands runs first, so its summary becomes the popup text.
          showAlert("Message", sendLoginCommands(), "Back", "", 0);
        }
        return;
      }
      if(linePart[0].compareTo("31") == 0){
        if(linePart[1].compareTo("1") == 0){
          // Sends the URL-encoded captchaUrl and the answer typed into slot 58 to the captcha
          // helper through HttpTask mode 5.
          new HttpTask(AppState.captchaHelperUrl + "?ques=" + TextUtil.encode(AppState.captchaUrl)
              + "" + TextUtil.encode(AppState.contentStrings[58]), 5, "").start();
        }
        return;
      }
      if(linePart[0].compareTo("32") == 0){
        if(linePart[1].compareTo("0") == 0){
          AppState.setState(5);
          showAlert("Message", "Please wait...", "Back", "", 1);
          // An empty presence code with the text from slot 59 changes only the status message. A
          // PRESENCE frame with operation "-1" copies the status back into slot 59.
          connection.send(MessageEncoder.encodePresence("", AppState.contentStrings[59]));
        }
        return;
      }
      if(linePart[0].compareTo("33") == 0){
        // Media player
        if(linePart[1].compareTo("0") == 0){
          // Opens the same browser call as the picture item, but with pickingPicture 0, so code
          // "53" plays only .wav files.
          FileLoader.savePending = 0;
          FileLoader.pickingPicture = 0;
          new FileLoader(new byte[3], "/", 2, 3, "-1").start();
          return;
        }
        if(linePart[1].compareTo("1") == 0){
          if(FileLoader.player != null){
            FileLoader.player.pause();
          }
          return;
        }
        if(linePart[1].compareTo("2") == 0){
          if(FileLoader.player != null){
            FileLoader.player.play();
          }
          return;
        }
        if(linePart[1].compareTo("3") == 0){
          if(FileLoader.player != null){
            FileLoader.player.stop();
            ChatTask.playerState = 4;
          }
          return;
        }
        if(linePart[1].compareTo("4") == 0){
          // The wait popup is replaced at once by "Path saved", since showAlert only sets fields.
          // Slot 60 is stored as config field 45.
          showAlert("Message", "Please wait...", "Back", "", 1);
          AppState.configReader.beginWrite();
          AppState.configReader.writeField(AppState.contentStrings[60], 45);
          AppState.configReader.endWrite();
          showAlert("Message", "Path saved", "Back", "", 0);
        }
        return;
      }
      if(linePart[0].compareTo("-1") == 0){
        // Group "-1" handles generic widgets: linePart[2] names the widget kind and linePart[3]
        // its index or chosen label.
        if ( linePart[2].compareTo("[checkbox]") == 0 ){
          int checkboxIndex = Integer.parseInt(linePart[3]);
          // Checkbox and group toggles set 0 to 1 and any other value to 0, at the index in
          // linePart[3].
          if ( AppState.checkboxStates[checkboxIndex] == 0 )
          {
            AppState.checkboxStates[checkboxIndex] = 1;
          }
          else
          {
            AppState.checkboxStates[checkboxIndex] = 0;
          }
        }else if ( linePart[2].compareTo("[group]") == 0 ){
          int groupIndex = Integer.parseInt(linePart[3]);
          if ( AppState.enabledMenus[groupIndex] == 0 )
          {
            AppState.enabledMenus[groupIndex] = 1;
          }
          else
          {
            AppState.enabledMenus[groupIndex] = 0;
          }
        }
        else if( linePart[2].compareTo("[textbox]") == 0 )
        {
          // The text box for activeIndex is filled from the same slot of contentStrings and shown
          // with the canvas as its command listener.
          AppState.textBoxes[AppState.activeIndex].setString(AppState.contentStrings[AppState.activeIndex]);
          max99.curr = AppState.textBoxes[AppState.activeIndex];
          max99.dsp.setCurrent(AppState.textBoxes[AppState.activeIndex]);
          AppState.textBoxes[AppState.activeIndex].setCommandListener(max99.canv);
        }
        else if( linePart[2].compareTo("[list]") == 0 ){
          // List item chosen, linePart[1] tells which list it was
          AppState.setState(7);
          // State 7 is the default after a pick; codes such as 46, 51 and 52 switch to 5 instead.
          if ( linePart[1].compareTo("40") == 0 ){
            connection.send(MessageEncoder.encodeKickUser(AppState.contactId,linePart[3]));
          }else if ( linePart[1].compareTo("41") == 0 ){
            int nextChat = openChat(linePart[3],0,1);
            selectChat(nextChat,1);
          }else if ( linePart[1].compareTo("42") == 0 ){
            new HttpTask(AppState.baseUrl+ "profiles.php?s=" + AppState.sessionKey + ""
                    + linePart[3].trim().toLowerCase()+ "" + AppState.contentStrings[5].trim().toLowerCase(),
                    1, linePart[3].trim().toLowerCase()).start();
            AppState.menuOpen = 0;
          }else if ( linePart[1].compareTo("43") == 0 ){
            connection.send(MessageEncoder.encodeMuteUser(AppState.contactId,linePart[3]));
          }else if ( linePart[1].compareTo("44") == 0 ){
            // Code 44 sends "kick#" + room + "%" + user to the multi-set account. Room "lobby" and
            // user "x" give "kick#lobby%x".
            connection.send(MessageEncoder.encodePrivateMessage("kick#" + AppState.contactId + "%" +
                    linePart[3],AppState.contentStrings[26].toLowerCase().trim()));
          }else if ( linePart[1].compareTo("45") == 0 ){
            // Code 45 creates a group with the picked contact from the chat in contactId.
            connection.send(MessageEncoder.encodeCreateGroup(linePart[3], AppState.contactId));
          }else if ( linePart[1].compareTo("46") == 0 ){
            // Code 46 comes from the contact action lists, whose title (currentTitle) holds the
            // contact's name. The label picks the action: chats of types 0, 4 or 5, picture, voice
            // message, delete or profile.
            AppState.setState(5);
            if(linePart[3].compareTo("Chat") == 0){
              int nextChat = openChat(AppState.currentTitle,0,1);
              selectChat(nextChat,1);
            }else if(linePart[3].compareTo("Nimbuzz Chat") == 0){
              int nextChat = openChat(AppState.currentTitle,4,1);
              selectChat(nextChat,1);
            }else if(linePart[3].compareTo("Yahoo Chat") == 0){
              int nextChat = openChat(AppState.currentTitle,5,1);
              selectChat(nextChat,1);
            }
            else if ( linePart[3].compareTo("Send picture") == 0 ){
              pictureSender = null;
              pictureSender = new PictureSender();
              pictureSender.start();
              AppState.setState(5);
            }
            else if ( linePart[3].compareTo("Send voice message") == 0 ){
              ChatTask.recordMode = 1;
              new Thread(new ChatTask(AppState.contactId)).start();
              AppState.setState(5);
            }
            else if ( linePart[3].compareTo("Delete contact") == 0 ){
              connection.send(MessageEncoder.encodeDeleteContact(AppState.currentTitle));
            }else if(linePart[3].compareTo("Delete Nimbuzz contact") == 0 ){
              connection.send(MessageEncoder.encodeDeleteContact(AppState.currentTitle));
            }
            else if(linePart[3].compareTo("Delete Yahoo contact") == 0 ){
              connection.send(MessageEncoder.encodeDeleteContact(AppState.currentTitle));
            }else if ( linePart[3].compareTo("Check profile") == 0 ){
              new HttpTask(AppState.baseUrl+ "profiles.php?s=" + AppState.sessionKey + ""
                      + AppState.currentTitle.trim().toLowerCase()+ "" + AppState.contentStrings[5].trim().toLowerCase(),
                      1, AppState.currentTitle.trim().toLowerCase()).start();
            }
          }else if ( linePart[1].compareTo("47") == 0 ){
            // Use smiley selected by user
            if(AppState.inlineInput == 1 && AppState.checkboxStates[7] == 1)
            {
              // With inline input on and checkboxStates[7] set, the emoticon code is added to
              // inlineText. Otherwise it is added to the input box, which is then shown.
              AppState.inlineText = AppState.inlineText + linePart[3];
              AppState.setState(7);
              max99.canv.repaint();
              return;
            }
            String existingText = AppState.inputBox.getString();
            AppState.inputBox.setString(existingText + linePart[3]);
            max99.curr = AppState.inputBox;
            max99.dsp.setCurrent(AppState.inputBox);
            AppState.inputBox.setCommandListener(max99.canv);
          }else if ( linePart[1].compareTo("48") == 0 ){
            // Room labels read "[...] name", and the name starts two chars after ']'. Example:
            // "[12] Lobby" has ']' at 3, so substring(5) is "Lobby".
            int textStart = linePart[3].indexOf("]");
            String echoText = linePart[3].substring(textStart + 2);
            connection.send(MessageEncoder.encodeJoinRoom(echoText));
          }else if ( linePart[1].compareTo("49") == 0 ){
            connection.send(MessageEncoder.encodeGroupInvite(AppState.contactId,linePart[3]));
          }else if ( linePart[1].compareTo("50") == 0 ){
            if ( linePart[3].compareTo("Send") == 0 ){
              // Send works only for non-blank inline text, and sending ends inline input.
              if ( AppState.inlineText.trim().compareTo("") != 0 ){
                AppState.sendMessage(1);
                AppState.inlineInput = 0;
              }
            }else if ( linePart[3].compareTo("Add emoticon") == 0 ){
              AppState.setState(21);
              max99.canv.repaint();
            }
            else if ( linePart[3].compareTo("Add QText") == 0 ){
              AppState.showQuickTexts();
              max99.canv.repaint();
            }
            else if ( linePart[3].compareTo("Insert symbol") == 0 ){
              AppState.inlineInput = 0;
              AppState.inputBox.setString(AppState.inlineText);
              max99.curr = AppState.inputBox;
              max99.dsp.setCurrent(AppState.inputBox);
              AppState.inputBox.setCommandListener(max99.canv);
            }
          }else if ( linePart[1].compareTo("51") == 0 ){
            AppState.setState(5);
            // Code 51 comes from the block list and sends encodeBlockOrReject with "2" for the
            // picked user.
            connection.send(MessageEncoder.encodeBlockOrReject(linePart[3], "2"));
          }else if ( linePart[1].compareTo("52") == 0 ){
            // Change presence
            AppState.setState(5);
            // A label outside the five known ones sends an empty presence code.
            String presenceCode = "";
            if ( linePart[3].equals("Online") ){
              presenceCode = "1";
            }else if ( linePart[3].equals("Offline") ){
              presenceCode = "2";
            }else if ( linePart[3].equals("Busy") ){
              presenceCode = "4";
            }else if ( linePart[3].equals("Away") ){
              presenceCode = "3";
            }else if ( linePart[3].equals("Don't Disturb") ){
              presenceCode = "5";
            }
            connection.send(MessageEncoder.encodePresence(presenceCode, ""));
          }else if ( linePart[1].compareTo("53") == 0 ){
            // File browser: AppState.currentTitle holds the current path
            AppState.itemIcons = new int[0];
            // ".." with an empty path lists the root again; otherwise it moves to the parent
            // directory. lastIndexOf starts at length - 2 to skip the trailing '/'. Example:
            // "a/b/c/" searches from index 4, finds '/' at 3 and gives "a/b/"; "a/" finds none and
            // gives "/".
            if ( linePart[3].equals("..") ){
              if ( AppState.currentTitle.equals("") ){
                new FileLoader(new byte[3],"/", 2, 3, "-1").start();
                return;
              }
              // remove the last directory from the path
              String path = AppState.currentTitle;
              int slash = path.lastIndexOf('/',path.length() - 2);
              String parentPath;
              if ( slash == -1 ){
                parentPath = "/";
              }else{
                parentPath = path.substring(0,slash + 1);
              }
              new FileLoader(new byte[3],parentPath, 2, 3, "-1").start();
            }else if ( linePart[3].endsWith("/") ){
              // A directory picked while saving offers code "54" with the path already extended;
              // otherwise the directory is listed.
              if ( FileLoader.savePending == 1 ){
                // Saving a file: offer to open or use the directory
                AppState.listLabels = new String[]{ "Open directory", "Use this directory" };
                AppState.currentTitle = AppState.currentTitle + linePart[3];
                AppState.nextScreenCode = "54";
                AppState.itemYPositions[20] = AppState.lineHeight + 12;
                AppState.selectedRows[20] = 0;
                AppState.returnScreen = AppState.getState();
                AppState.setState(20);
                max99.canv.repaint();
              }else{
                new FileLoader(new byte[3],AppState.currentTitle + linePart[3], 2, 3, "-1").start();
              }
            }else if ( FileLoader.pickingPicture == 1 &&
                (linePart[3].toLowerCase().substring(linePart[3].length() - 4).equals(".jpg") ||
                 linePart[3].toLowerCase().substring(linePart[3].length() - 4).equals(".png") ||
                 linePart[3].toLowerCase().substring(linePart[3].length() - 4).equals(".gif") ||
                 linePart[3].toLowerCase().substring(linePart[3].length() - 4).equals(".bmp"))){
              try{
                new FileLoader(new byte[3],
                               "file://localhost/" +
                                   AppState.currentTitle + linePart[3], 0, 0, "-1" ).start();
              }catch(Exception e){
                e.printStackTrace();
                showAlert("Error ", "An error occured while opening file, reason: " + e.toString(), "", "Back", 0);
              }
            }else if ( !linePart[3].toLowerCase().substring(linePart[3].length() - 4).equals("") &&
                !linePart[3].toLowerCase().substring(linePart[3].length() - 4).equals(".wav") &&
                !linePart[3].toLowerCase().substring(linePart[3].length() - 4).equals("") ||
                FileLoader.pickingPicture != 0){
              // A four-char suffix never equals "", so this test reduces to: not ".wav", or a
              // picture is being picked. Only a .wav file outside picture mode reaches the player
              // branch below. A name shorter than four chars throws at substring and ends in the
              // outer catch.
              showAlert("info ", "You have selected unsupported file", "", "Back", 0);
            }else{
              try{
                // Picture mode is cleared before the sound file opens.
                FileLoader.pickingPicture = 0;
                new FileLoader(new byte[3],
                               "file://localhost/" +
                                   AppState.currentTitle + linePart[3], 0, 0, "-1" ).start();
              }catch(Exception e){
                e.printStackTrace();
                showAlert("Error ", "An error occured while opening file, reason: " + e.toString(), "", "Back", 0);
              }
            }
          }else if ( linePart[1].compareTo("54") == 0 ){
            // Directory chosen for saving
            if ( linePart[3].equals("Use this directory") ){
              // Saves under FileLoader.saveName in the chosen directory, then clears savePending
              // so later picks browse normally.
              new FileLoader(new byte[3],"file://localhost/" + AppState.currentTitle,1,0, FileLoader.saveName).start();
              FileLoader.savePending = 0;
            }else if ( linePart[3].equals("Open directory") ){
              // "Open directory" lists the chosen directory with the same save-mode arguments (2,
              // 4).
              new FileLoader(new byte[3], AppState.currentTitle,2,4, "-1" ).start();
            }
          }else if ( linePart[1].compareTo("55") == 0 ){
            // room user selection to chat
            int nextChat = openChat(linePart[3],5,1);
            selectChat(nextChat,1);
          }else if ( linePart[1].compareTo("56") == 0 ){
            // Code 56 adds the picked name, with spaces around it, to the trimmed text of the
            // input box.
            AppState.inputBox.setString(AppState.inputBox.getString().trim() + " " +linePart[3]+" ");
            max99.curr = AppState.inputBox;
            max99.dsp.setCurrent(AppState.inputBox);
          }
        }
        // Every "-1" key ends with a repaint, whichever widget it concerned.
        max99.canv.repaint();
        return;
      }
      if ( linePart[0].compareTo("[radio]") == 0 ){
        // Sets checkedStates from first to last inclusive: the selected index gets 1, the others
        // 0. Example: first 0, last 3, selected 2 gives 0, 0, 1, 0. A selected index outside the
        // range leaves all of them at 0.
        int first     = Integer.parseInt(linePart[2]);
        int last      = Integer.parseInt(linePart[3]);
        int selected  = Integer.parseInt(linePart[1]);
        for ( int i = first; i < (last + 1); i++ )
        {
          if ( i == selected )
          {
            AppState.checkedStates[i] = 1;
          }
          else
          {
            AppState.checkedStates[i] = 0;
          }
        }
        max99.canv.repaint();
        return;
      }
      if ( linePart[0].compareTo("[picture]") == 0 ){
        if ( linePart[1].compareTo("0") == 0 ){
          // Needs pictureSender, which only the "Send picture" actions create.
          pictureSender.send();
        }
        return;
      }
      if(linePart[0].compareTo("-2")==0){
        if ( linePart[1].compareTo("0") == 0 ){
          // linePart[2] holds the whole URL. Item 0 loads it in an HttpTask, item 1 hands it to
          // platformRequest.
          new HttpTask(linePart[2], 1,"").start();
          return;
        }
        if(linePart[1].compareTo("1") == 0)
        {
          try
          {
            AppState.displayHost.platformRequest(linePart[2]);
          }
          catch (Exception exp)
          {
            exp.printStackTrace();
            showAlert("Error","Error while opening browser, reason : " + exp.getMessage(), "", "Back", 0);
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Errors are always printed, but shown only in debugMode.
      ex.printStackTrace();
      // Feed error to debug
      if ( AppState.debugMode )
      {
        showAlert("Error803",ex.getMessage(),"Back","",0);
      }
    }
  }

  /**
   * Handles one server frame, picked by the Frames header it starts with. indexOf == 0 is a prefix
   * test, and the first branch that matches wins. Fields are read with extractField. Errors in any
   * branch are caught at the bottom and shown only in debugMode, so one bad frame does not stop
   * the caller.
   */
  public static void handleServerLine(String origPacket)
  {
    try
    {
      if (origPacket.indexOf(Frames.LAST_CHUNK) == 0)
      {
        // Last chunk arrived, parse the whole buffer
        String completed = streamBuffer = streamBuffer + extractField(origPacket, 1);
        streamBuffer = "";
        System.out.println("buffer completed");
        processPackets(completed);
      }
      else if (origPacket.indexOf(Frames.CHUNK) == 0)
      {
        // Each middle chunk is acknowledged with encodeChunkAck; the last chunk is not.
        streamBuffer = streamBuffer + extractField(origPacket, 1);
        System.out.println("filling buffer");
        connection.send(MessageEncoder.encodeChunkAck());
      }
      else if (origPacket.indexOf(Frames.ALERT) == 0)
      {
        // Field 1 is the command, 2 the title, 3 the text. Commands 15 and 16 also start
        // ImageLoader mode -4 on the URL in field 4.
        String cmdField = extractField( origPacket, 1 );
        String alertTitle = extractField( origPacket, 2 );
        String textBody = extractField( origPacket, 3 );

        if ( cmdField.compareTo("15") == 0 ){
          String imageUrl = extractField( origPacket, 4 );
          new ImageLoader(imageUrl,"",-4,0).start();
        }else if ( cmdField.compareTo("16") == 0 ){
          String imageUrl = extractField( origPacket, 4 );
          new ImageLoader(imageUrl,"",-4,0).start();
        }

        // The parse only checks the command: a non-numeric field throws here, and the alert is not
        // shown.
        Integer.parseInt(cmdField);
        showAlert(alertTitle, textBody, "", "Continue", 0);
      }
      else if (origPacket.indexOf(Frames.LOGIN_CHALLENGE) == 0)
      {
        // Login challenge
        String userPart = AppState.contentStrings[6].trim();
        // The challenge in field 1 is followed by the trimmed password.
        String passwordStream = extractField(origPacket, 1) + userPart;

        // Order matters. loginToken must be computed while sessionKey still holds field 2 from the
        // server, using the upper-cased username. The next line replaces sessionKey with the
        // digest of password and lower-cased username, which the page URLs and KeyHolder.key then
        // use.
        AppState.sessionKey = extractField(origPacket, 2);
        loginToken = md5Hex(userPart + "max99" + AppState.contentStrings[5].trim().toUpperCase() + AppState.sessionKey).substring(20);
        AppState.sessionKey = md5Hex(userPart + AppState.contentStrings[5].trim().toLowerCase());
        KeyHolder.key = Hasher.hash((AppState.contentStrings[5].trim().toLowerCase() + '\u00ED' + AppState.sessionKey).getBytes());
        // The challenge plus password is transformed by encryptString with the key in field 3 (7
        // selects md5Hex). It is sent with the username and checkboxes 1 and 9.
        passwordStream = encryptString(passwordStream,Integer.parseInt(extractField(origPacket, 3)));
        connection.send(MessageEncoder.encodeLogin(AppState.contentStrings[5],passwordStream,AppState.checkboxStates[1] + "",AppState.checkboxStates[9] + ""));
      }
      else if (origPacket.indexOf(Frames.LOGIN_RESULT) == 0)
      {
        // Result "1" means success: contacts are requested behind a wait popup, and loginTime
        // records TickTask.count.
        if(extractField( origPacket, 1 ).compareTo("1") == 0)
        {
          showAlert("Login", "Downloading contacts...", "", "Back", 1);
          connection.send(MessageEncoder.encodeContactListRequest("dddd"));
          Account.loginTime = TickTask.count;
          if ( refreshState == 0 ){
            // refreshTask runs every 680 ms from now on. refreshState keeps this to the first
            // successful login.
            AppState.uiTimer.schedule(AppState.refreshTask, 0L, 680L);
            refreshState = 1;
          }
        }
      }
      else if (origPacket.indexOf(Frames.CONTACTS) == 0)
      {
        // After the contacts arrive, the room list is requested, the IM logins are sent when
        // checkboxStates[9] is set, and actionAllowed enables browsing in "[B]" chats.
        loadContacts(extractField( origPacket, 1 ));
        connection.send(MessageEncoder.encodeRoomListRequest());
        if(AppState.checkboxStates[9] == 1){
          sendLoginCommands();
        }
        AppState.actionAllowed = true;
        max99.canv.repaint();
      }
      else if (origPacket.indexOf(Frames.AUTH_CODE) == 0)
      {
        // The code has eight chars: chars 16 to 20 of the digest of currentRoom and the
        // lower-cased username, then the first three chars of the digest of the number in slot 42.
        // InviteSender mode 0 sends it to field 1 with the username and password.
        String invitationKey = md5Hex(AppState.currentRoom + AppState.contentStrings[5].trim().toLowerCase()).substring(16).substring(0,5)
            + md5Hex(AppState.contentStrings[42].trim()).substring(0,3);
        new InviteSender(extractField( origPacket, 1 ),
                                  "Username=" +
                                   AppState.contentStrings[5].trim().toLowerCase() +
                                   " password=" +
                                   AppState.contentStrings[6].trim() +
                                   " Your authentication code is " +
                                   invitationKey + "   in case of any problem visit forum.messenger.example" , 0).start();
      }
      else if (origPacket.indexOf(Frames.ROOM_LIST) == 0)
      {
        // The room list is stored as received.
        AppState.roomList = extractField(origPacket, 1);
        max99.canv.repaint();
      }
      else if (origPacket.indexOf(Frames.FAVOURITE_ROOMS) == 0)
      {
        // Favourite rooms list
        AppState.menuItems[0] = extractField( origPacket, 1 );
        // Fields 1 to 5 become menuItems 0 to 4. Room menu item 1 later copies room names into
        // slots 17 to 21 for editing.
        AppState.menuItems[1] = extractField( origPacket, 2 );
        AppState.menuItems[2] = extractField( origPacket, 3 );
        AppState.menuItems[3] = extractField( origPacket, 4 );
        AppState.menuItems[4] = extractField( origPacket, 5 );
        showAlert("Info", "Your favourite rooms have been updated successfully", "", "Back", 0);
        max99.canv.repaint();
      }
      else if (origPacket.indexOf(Frames.CONFIG) == 0)
      {
        // Field 2 is read but not stored. The phone number is copied into slot 42 so the
        // authentication screen shows it.
        AppState.baseUrl = extractField( origPacket, 1 );
        extractField( origPacket, 2 );
        AppState.phoneNumber = extractField( origPacket, 3 );
        AppState.multiLoginUrl = extractField( origPacket, 4 );
        AppState.mailLabel = extractField( origPacket, 8 );
        AppState.contentStrings[42] = AppState.phoneNumber;
      }
      else if (origPacket.indexOf(Frames.AUTH_REQUIRED) == 0)
      {
        // authRequired 1 also makes the add-request screen return to state 1 once its stack is
        // empty.
        AppState.setState(1);
        AppState.authRequired = 1;
        max99.canv.repaint();
      }
      else if (origPacket.indexOf(Frames.CHECKERS_START) == 0)
      {
        // Checkers game invitation
        if (!CheckersCanvas.opponent.equals( "" ) && extractField(origPacket, 2).equals( "0" ))
        {
          // Field 2 is the color. When a game is already running, "0" gets an automatic private
          // reply to the inviter and "1" an alert here; no second game starts.
          connection.send(MessageEncoder.encodePrivateMessage("[AUTO REPLY] sorry I'm already playing checkers, you may try later",
                    extractField(origPacket,1)));
          return;
        }
        if ( !CheckersCanvas.opponent.equals( "" ) &&  extractField(origPacket, 2).equals( "1" ) )
        {
          showAlert("Error","You are already playing checkers, first close current game session then start new one"
                                    , "", "Back", 0);
          return;
        }
        // The sender becomes the opponent and the chat name is "[" + opponent + "]". Because
        // findChatIndex ignores names for type 7, an open checkers chat is reused and no new board
        // starts.
        CheckersCanvas.opponent = extractField(origPacket,1);
        String color = extractField(origPacket,2);
        String chatName = "[" + extractField(origPacket,1) + "]";
        int index;
        if((index = findChatIndex(chatName,AppState.itemHeaders,7)) == -1)
        {
          // The color is also passed as render, which matters only for private chats. Color "1"
          // gives firstTurn 1, anything else 2.
          index = openChat(chatName,7,Integer.parseInt(color));
          if ( color.equals("1") )
          {
            firstTurn = 1;
          }
          else
          {
            firstTurn = 2;
          }
          gameActive = true;
          CheckersCanvas.aiEnabled = false;
          AppState.startCheckers();
          // Selected without leaving the current screen (render 0).
          selectChat(index,0);
        }
        // A "GAME" line is appended to the checkers chat, whether it is new or reused.
        dispatchCommand("GAME", "", "-1", "3", index,1, 1);
      }
      else if (origPacket.indexOf(Frames.CHECKERS_MOVE) == 0)
      {
        // Opponent's checkers move, board is mirrored
        String opponent = extractField(origPacket,1);
        if ( CheckersCanvas.opponent.equals(opponent))
        {
          // Squares 0 to 31 are mirrored for this side, so square 5 from the opponent becomes 26.
          // Only moves from the current opponent are applied.
          CheckersCanvas.fromIndex = 31 - Integer.parseInt(extractField(origPacket,2));
          CheckersCanvas.toIndex = 31 - Integer.parseInt(extractField(origPacket,3));
          AppState.checkersGame.submitMove();
          if (AppState.checkboxStates[2]==1)
            AlertType.CONFIRMATION.playSound(max99.dsp);
          // openChat with type 7 returns the open checkers chat whatever the name, so the note
          // goes into that chat.
          dispatchCommand("GAME", "", "-1", "3", openChat(opponent,7,0),1, 1);
        }
      }
      else if (origPacket.indexOf(Frames.CHECKERS_END) == 0)
      {
        String opponent = extractField(origPacket,1);
        int index;
        // Type 7 returns the first checkers chat whatever the name, so the opponent check confirms
        // the frame ends this game. selectedIndex is set first because removeCurrentChat removes
        // the selected chat.
        if((index = findChatIndex(opponent,AppState.itemHeaders,7)) != -1 && CheckersCanvas.opponent.equals(opponent))
        {
          CheckersCanvas.opponent = "";
          AppState.selectedIndex = index;
          removeCurrentChat();
          max99.canv.repaint();
        }
      }
      else if (origPacket.indexOf(Frames.OPEN_CHAT) == 0)
      {
        String displayName = extractField(origPacket,1);
        String type = extractField(origPacket,2);
        // The type comes from field 2 as a number; a non-numeric type ends in the catch.
        int index = openChat(displayName,Integer.parseInt(type), 0);
        selectChat(index,1);
      }
      else if (origPacket.indexOf(Frames.ROOM_MESSAGE) == 0)
      {
        String sender = extractField(origPacket,1);
        String message = extractField(origPacket,3);
        String chatName = extractField(origPacket,2);
        String style = extractField(origPacket,4);
        String fields[];
        // Field 4 holds "nameColor:textColor:type", and a style with fewer than three parts drops
        // the frame. The chat is opened with that type before the echo check, so it exists even
        // when the message is skipped.
        if ( (fields=splitString(style + ":",':')).length < 3){
          return;
        }
        int index = openChat(chatName,Integer.parseInt(fields[2]),0);
        // Skips this user's own messages (sender equal to the lower-cased slot 5) that have text
        // color "0", unless the sender is the chat itself.
        if ( !sender.equals(chatName) &&
             AppState.contentStrings[5].toLowerCase().compareTo(sender) == 0 &&
             fields[1].compareTo("0") == 0 ){
          return;
        }
        dispatchCommand(sender, message, fields[0], fields[1],index,1, 1);
        // A type 6 frame with an empty sender returns to the chat screen and clears the room user
        // list.
        if(fields[2].equals("6") && sender.toLowerCase().equals("")){
          AppState.setState(7);
          AppState.yahooRoomUsers = "";
          max99.canv.repaint();
        }
      }
      else if (origPacket.indexOf(Frames.GROUP_MESSAGE) == 0)
      {
        String sender = extractField(origPacket,1);
        String message = extractField(origPacket,3);
        String chatName = extractField(origPacket,2);
        String style = extractField(origPacket,4);
        String fields[];

        // Group messages need only two style parts and always use type 2.
        if ( (fields=splitString(style + ":",':')).length < 2){
          return;
        }
        // Here the echo check runs before openChat, so no chat opens for a skipped echo.
        if ( AppState.contentStrings[5].toLowerCase().compareTo(sender) == 0 && fields[1].compareTo("0") == 0 ){
          return;
        }
        int index = openChat(chatName,2,0);
        dispatchCommand(sender, message, fields[0], fields[1],index,1, 1);
      }
      else if (origPacket.indexOf(Frames.GROUP_JOINED) == 0)
      {
        String sender = extractField(origPacket,1);
        // The joined group opens only when field 2 names this user.
        if (extractField(origPacket,2).equals(AppState.contentStrings[5].toLowerCase().trim()) ){
          int index = openChat(sender,2,0);
          selectChat(index,1);
        }
      }
      else if (origPacket.indexOf(Frames.CHAT_CLOSED) == 0)
      {
        extractField( origPacket, 1 );
        // Command 4 removes the selected chat; the 2 in the chatIndex place is unused, and field 1
        // is read but not used. The popup is then closed.
        dispatchCommand("","","","",2,0, 4);
        AppState.popupOpen = 0;
        max99.canv.repaint();
      }
      else if (origPacket.indexOf(Frames.ADD_REQUEST) == 0)
      {
        // Pending add request
        AppState.setState(10);
        // Pushed onto the pending stack (message, then id), which group "10" pops from the end.
        AppState.addRequestMessages.addElement(extractField( origPacket, 2 )+"");
        AppState.addRequestIds.addElement(extractField( origPacket, 1 )+"");
        max99.canv.repaint();
      }
      else if (origPacket.indexOf(Frames.PRIVATE_MESSAGE) == 0)
      {
        String sender = extractField( origPacket, 1 );
        String text = extractField( origPacket, 2 );
        String style = extractField(origPacket,3);
        String chatName = extractField(origPacket,4);
        // Without a chat name the message goes to a chat named after the sender.
        if ( chatName.equals("")){
          chatName = sender;
        }

        String fields[];
        // With fewer than three style parts the chat is private (type 0). fields[1] still needs
        // two parts, so an empty style throws and the message is lost. Over the private limit
        // openChat returns -2 after its auto reply, and appendMessage then ignores the message.
        if ( (fields=splitString(style + ":",':')).length < 3){
          int index = openChat(chatName,0,0);
          dispatchCommand(sender, text, fields[0], fields[1], index, 1, 1);
          return;
        }
        int index = openChat(chatName,Integer.parseInt(fields[2]),0);
        dispatchCommand(sender, text, fields[0], fields[1], index, 1, 1);
      }
      else if (origPacket.indexOf(Frames.USER_LIST) == 0)
      {
        // Show menu command
        String menuItems = extractField( origPacket, 2 );
        extractField( origPacket, 1 );
        // Field 3 is stored as nextScreenCode, so the user's pick returns under group "-1" with
        // this code. Known codes set the title, and code 56 also makes the canvas current.
        String action = AppState.nextScreenCode = extractField( origPacket, 3 );
        int code = Integer.parseInt(action);
        // Items are split on ',', so the list in field 2 must end with a comma.
        String items[] = ChatHandler.splitString(menuItems, ',');
        if(code == 41 ){
          AppState.currentTitle = "Private chat";
        }else if(code == 40){
          AppState.currentTitle = "Kick user";
        }else if(code == 42){
          AppState.currentTitle = "Check profile";
        }else if(code == 43){
          AppState.currentTitle = "Mute user";
        }else if(code == 44){
          AppState.currentTitle = "Kick user";
        }else if(code == 48){
          AppState.currentTitle = "Join Room";
        }else if(code == 51){
          AppState.currentTitle = "Unblock user";
        }else if(code == 56){
          max99.curr = max99.canv;
          max99.dsp.setCurrent(max99.canv);
          AppState.currentTitle = "Add user";
        }
        AppState.menuOpen = 0;
        AppState.itemYPositions[20] = AppState.lineHeight + 12;
        AppState.selectedRows[20] = 0;
        AppState.returnScreen = AppState.getState();
        AppState.setState(20);
        AppState.listLabels = items;
        max99.canv.repaint();
      }
      else if (origPacket.indexOf(Frames.DISCONNECT) == 0)
      {
        try{
          // Closes the connection and then the input and output streams. If any close throws, the
          // fields stay set and the state does not change.
          connection.streamConnection.close();
          connection.inputStream.close();
          connection.outputStream.close();
          connection.streamConnection = null;
          connection.inputStream = null;
          connection.outputStream = null;
          AppState.setState(2);
          max99.canv.repaint();
        }catch(Exception exp){
          exp.printStackTrace();
          // Feed error to debug
          if ( AppState.debugMode )
          {
            showAlert("Error805",exp.getMessage(),"Back","",0);
          }
        }
      }
      else if (origPacket.indexOf(Frames.FILE) == 0)
      {
        String targetId = extractField(origPacket,1);
        String secondField = extractField(origPacket,2);
        String thirdField = extractField(origPacket,3);
        String operation = extractField(origPacket,4);
        // Operations 1 and 3 upload the data in PictureSender.stream or ChatTask.dataSource
        // through OutputTask modes 0 and 1. Operations 5 and 6 open states 24 and 25 with field 2
        // as the notice and field 3 as the URL.
        if ( operation.compareTo("1") == 0 ){
          new OutputTask(PictureSender.stream,targetId,thirdField,secondField,0).start();
        }else if ( operation.compareTo("3") == 0 ){
          new OutputTask(ChatTask.dataSource,targetId,thirdField,secondField,1).start();
        }else if ( operation.compareTo("5") == 0 ){
          AppState.setState(24);
          AppState.pictureNotice = secondField;
          AppState.pictureUrl = thirdField;
        }else if ( operation.compareTo("6") == 0 ){
          AppState.setState(25);
          AppState.voiceNotice = secondField;
          AppState.voiceUrl = thirdField;
        }
        max99.canv.repaint();
      }
      else if (origPacket.indexOf(Frames.PRESENCE) == 0)
      {
        // Contact presence update
        String username = extractField(origPacket,1);
        String presence = extractField(origPacket,2);
        String operation = extractField(origPacket,3);
        String statusMessage = extractField(origPacket,4);
        String groupType = extractField(origPacket,6);
        String groupName = extractField(origPacket,5);
        // Operation "-1" concerns this user. A non-empty presence or status replaces the own label
        // or status, and the status is also copied into slot 59.
        if ( operation.equals("-1")){
          if(!presence.equals("")){
            AppState.presenceLabel = presence;
          }
          if ( !statusMessage.equals("")){
            AppState.statusMessage = statusMessage;
            AppState.contentStrings[59] = AppState.statusMessage;
          }
          max99.canv.repaint();
        }else{
          int code = Integer.parseInt(operation);

          // Check if already exists in our contact list
          ReportRecord rec = (ReportRecord)AppState.itemsById.get(username);
          // Codes 1 and 3 add or update a contact. Code 2 removes a known one from the id map and
          // from its group. Any other code changes nothing.
          if ( code != 1 && code != 3 ){
            if ( code == 2 && rec != null ){
              // Remove from maps
              AppState.itemsById.remove(username);
              ContactGroup group = (ContactGroup)AppState.contactGroups.get(rec.groupName);
              if ( group != null )
              {
                group.remove(rec);
                AppState.contactGroups.put(rec.groupName,group);
              }
            }
            return;
          }
          // A new contact's record already holds the new presence, so no notice is shown for it.
          // Only a change in a known contact's presence sets presenceNotice and lastPresenceTime.
          if ( rec == null ){
            rec = new ReportRecord(username, presence, statusMessage, groupName, groupType);
          }
          if ( !presence.equals("") && !presence.equals(rec.presence)){
            lastPresenceTime = System.currentTimeMillis();
            if ( presence.equals("1")){
              AppState.presenceNotice = username + " is online";
            }else if ( presence.equals("2")){
              AppState.presenceNotice = username + " is offline";
            }else if ( presence.equals("3")){
              AppState.presenceNotice = username + " is away";
            }else if ( presence.equals("4")){
              AppState.presenceNotice = username + " is busy";
            }else if ( presence.equals("5")){
              AppState.presenceNotice = username + " is not available";
            }
            rec.presence = presence;
          }
          // Update status message
          if ( !statusMessage.equals("")){
            rec.statusText = statusMessage;
          }
          // The record is stored by name and added to its group, or to a new group named
          // rec.groupName.
          AppState.itemsById.put(username, rec);
          ContactGroup group = (ContactGroup)AppState.contactGroups.get(rec.groupName);
          if ( group != null ){
            group.add(rec);
          }
          else{
            group = new ContactGroup(rec.groupName);
            group.add(rec);
          }
          AppState.contactGroups.put(rec.groupName, group);
          // Report the presence change in an open chat
          int index = findChatIndex(username,AppState.itemHeaders,0);
          // Only a private ("p") chat with this contact gets the line, sent as "info" with colors
          // "2" and "6" and worded like the notices above.
          if(index != -1)
          {
            if(presence.equals("1")){
              dispatchCommand("info", username + " is online", "2", "6", index,1, 1 );
              return;
            }
            if(presence.equals("2")){
              dispatchCommand("info", username + " is offline", "2", "6", index,1, 1 );
              return;
            }
            if(presence.equals("3")){
              dispatchCommand("info", username + " is away", "2", "6", index,1, 1 );
              return;
            }
            if(presence.equals("4")){
              dispatchCommand("info", username + " is busy", "2", "6", index,1, 1 );
              return;
            }
            if(presence.equals("5")){
              dispatchCommand("info", username + " is not available", "2", "6", index,1, 1 );
            }
          }
        }
      }
      else if (origPacket.indexOf(Frames.OPEN_PAGE) == 0)
      {
        String url = extractField( origPacket, 1 );
        // Loads the URL from field 1 in a new HttpTask.
        new HttpTask(url, 1, "").start();
      }
      else if (origPacket.indexOf(Frames.SHOW_SCREEN) == 0)
      {
        // The screen number comes from field 1; a non-numeric value ends in the catch.
        AppState.setState(Integer.parseInt(extractField( origPacket, 1 )));
        max99.canv.repaint();
      }
      else if (origPacket.indexOf(Frames.EMOTICONS) == 0)
      {
        // Emoticon list update
        if(extractField( origPacket, 1 ).equals("-65536")){
          // One specific value in field 1 reloads the emoticons from the sheet before the changes
          // below.
          loadSmileys();
        }
        String smileyCodeList;
        if ( !(smileyCodeList = extractField( origPacket, 5 )).equals("") ){
          String[] newCodes = splitString(smileyCodeList,'\u00EE');
          int count = newCodes.length;
          for ( int i = 0; i < count; i++ ){
            AppState.emoticonCodes.addElement(newCodes[i]);
            AppState.emoticonLabels.addElement("?");
            AppState.emoticonImages.addElement("");
            AppState.secondEmoticonFrames.addElement("");
          }
          AppState.smileyCount = AppState.emoticonCodes.size() - 1;
        }
        String changedCodes;
        if(!(changedCodes = extractField( origPacket, 3 )).equals("")){
          // Collect changed emoticons and update their values
          String codes[] = ChatHandler.splitString(changedCodes, '\u00EE');
          // Field 3 lists changed codes and field 4 the matching values, which are stored as
          // labels. Images are looked up in cache "MAX99_3" by the text between braces. A missing
          // image is marked "-1" and downloaded with mode -3 and its index. Example: "{wave}"
          // gives the key "wave" and the URL baseUrl + "smileys/waves.png".
          String urls[] = ChatHandler.splitString(extractField( origPacket, 4 ), '\u00EE');
          int changedCount = codes.length;
          for (int k=0; k<changedCount; k++){
            // A code that is not in emoticonCodes gives index -1; setElementAt then throws, and
            // the rest of the frame is dropped.
            int index = AppState.emoticonCodes.indexOf(codes[k]);
            Image loadedImage = ImageCache.get("MAX99_3",substringBetween(codes[k],"{","}"));
            if (loadedImage == null)
            {
              // Not cached yet, download it
              AppState.emoticonImages.setElementAt( "-1" ,index);
              new ImageLoader(AppState.baseUrl + "smileys/"+substringBetween(codes[k],"{","}")+"s.png",
                  substringBetween(codes[k],"{","}"),-3,index).start();
            }
            else
            {
              AppState.emoticonImages.setElementAt( loadedImage ,index );
            }
            AppState.emoticonLabels.setElementAt(urls[k],index);
          }
          // lastSmileyIndex counts the built-in codes plus the changed ones, minus one.
          AppState.lastSmileyIndex = AppState.smileyCodes.length + changedCount - 1;
        }
      }
      else if (origPacket.indexOf(Frames.HTML_PAGE) == 0)
      {
        // Starts a LoaderThread; the frame's fields are not read.
        new LoaderThread().start();
      }
      else if (origPacket.indexOf(Frames.NIM_CONTACTS) == 0)
      {
        // These contacts go into the same maps as the main list, so a group with the same name
        // replaces the earlier one.
        loadContacts(extractField( origPacket, 1 ));
        max99.canv.repaint();
      }
      else if (origPacket.indexOf(Frames.GROUP_REMOVED) == 0)
      {
        String groupName = extractField(origPacket,1);
        // After a group is removed, the contact list scroll and selection are reset.
        AppState.contactGroups.remove( groupName );
        AppState.selectedRows[5] = 0;
        AppState.itemYPositions[5] = AppState.lineHeight + 12;
      }
      else if (origPacket.indexOf(Frames.YAH_LOGIN) == 0)
      {
        // Name, password and challenge are URL-encoded with TextUtil.encode. The URL in field 4 is
        // used as is, with HttpTask mode 3.
        String userName = TextUtil.encode(extractField( origPacket, 1 ));
        String password = TextUtil.encode(extractField( origPacket, 2 ));
        String challengeKey = TextUtil.encode(extractField( origPacket, 3 ));
        String url = extractField( origPacket, 4 );

        new HttpTask(
         url + "?user=" + userName + "&pass=" + password + "&chal=" +
        challengeKey + "&nick=" + AppState.contentStrings[5].toLowerCase().trim(), 3, "").start();
      }
      else if (origPacket.indexOf(Frames.YAH_CONTACTS) == 0)
      {
        loadContacts(extractField( origPacket, 1 ));
        max99.canv.repaint();
      }
      else if (origPacket.indexOf(Frames.YAH_CAPTCHA) == 0)
      {
        String captchaUrl = TextUtil.encode(extractField( origPacket, 1 ));
        String helperUrl = extractField( origPacket, 2 );
        String nickName = TextUtil.encode(extractField( origPacket, 3 ));

        // Only an encoded captcha URL longer than 25 chars leads to the helper request (HttpTask
        // mode 4), with a wait popup.
        if ( captchaUrl.length() > 25 ){
          showAlert("Info","Please wait..","Back","",1);
          new HttpTask(
           helperUrl + "?user=" + nickName + "&curl=" + captchaUrl, 4, "").start();
        }
      }
      else if (origPacket.indexOf(Frames.YAH_ROOM_LIST) == 0)
      {
        // The room list is stored as received.
        AppState.chatRoomsData = extractField( origPacket, 1 );
        max99.canv.repaint();
      }
      else if (origPacket.indexOf(Frames.YAH_ROOM_USERS) == 0)
      {
        // Comma-separated user list, read by the "yahr" chat menu item 1.
        AppState.yahooRoomUsers = extractField( origPacket, 1 );
      }
    }
    catch (Exception ex)
    {
      // Errors are always printed, but shown only in debugMode.
      ex.printStackTrace();
      // Feed error to debug
      if ( AppState.debugMode )
      {
        showAlert("Error800",ex.getMessage(),"Back","",0);
      }
    }
  }
}
