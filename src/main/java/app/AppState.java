/*
 * Full-screen canvas that draws every screen of the chat client and turns key presses into
 * navigation and commands. A static state number picks the screen, and paint draws it into an
 * off-screen image through static helpers that each return the y of the next row, so layouts are
 * written as nested calls. A helper whose row index matches the screen's selectedRows entry stores
 * its command in activeKey and scrolls itself into view by changing itemYPositions. keyPressed
 * moves that selection, opens menus, popups and text boxes, and passes control to
 * ChatHandler.handleCommand on Select or FIRE. Conversations live in parallel Vectors indexed by
 * selectedIndex.
 */
package app;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.CheckersCanvas;
import unnamed.ImageCache;
import unnamed.SnakeGame;

public final class AppState extends Canvas implements Runnable, CommandListener {

	/**
	 * Theme colours shared by every draw helper. paint reassigns them at the start of each frame
	 * from the first set flag in checkedStates, so these initial values are only seen while no
	 * theme flag is set.
	 */
	private static int whiteColor = 0xFFFFFF;
	private static int blackColor = 0x0;
	private static int colorLight = 0xFDE7FE;
	private static int colorHighlight = 0xFDEDFE;
	private static int colorAccent = 0xFCB6FF;
	private static int colorMedium = 0xFB88AF;
	/**
	 * Public, unlike the other theme colours; it is the outline and highlight colour of focused
	 * rows, frames and the inline input box.
	 */
	public static int accentColor = 0xFB5CFF;

	/**
	 * Darkest theme colour. It starts the gradients of the bottom bar, focused menu rows, popup
	 * title bars and the contacts header panel.
	 */
	private static int colorFocus = 0xD900D9;

	/**
	 * Fifteen colors as 0x00RRGGBB. Entries 0 and 14 are both black.
	 * The 15 entries are indexed by a message's name-colour value in drawMessages; values at or
	 * past the length are used as a raw RGB colour instead.
	 */
	private static int[] colorPalette = {0x00000000, 0x00ffffff,0x00ff0000, 0x0000aa00, 0x000000ff, 0x00ff00A0, 0x00ff8040, 0x00ff00ff, 0x0000FF40, 0x00808080, 0x000000B4, 0x00ff7f7f, 0x00DF19DF, 0x00646464, 0x00000000};

	/**
	 * Left soft key caption. Each screen sets it while no popup is open, and keyPressed compares
	 * it with "Menu" and "Select" to decide what the key does, so changing a caption string also
	 * changes behaviour.
	 */
	static String leftSoftLabel = "";

	/**
	 * Right soft key caption. keyPressed treats the caption "Options" as the request to open the
	 * contact options list.
	 */
	static String rightSoftLabel = "";

	/**
	 * Text of the first header tab, drawn by drawToolbar; subtitleText fills the second tab in
	 * toolbar layouts 0 and 1.
	 */
	private static String titleText = "";

	private static String subtitleText = "";

	/**
	 * Group name to ContactGroup. The contacts screen walks the keys in Hashtable order and
	 * numbers the groups 9, 10 and so on in that order; those numbers index enabledMenus, so a
	 * group's expand flag belongs to its position in the walk rather than to its name.
	 */
	public static Hashtable contactGroups = new Hashtable();

	/**
	 * Member id to ReportRecord. The contacts screen looks up each id held in a group's online and
	 * offline lists; an id with no record ends that screen's drawing in its catch block.
	 */
	public static Hashtable itemsById = new Hashtable();

	/**
	 * Built from two hex digests of fixed strings. The constructor appends two more fixed strings
	 * and then copies the result into currentRoom.
	 */
	private static String logoutMessage = ChatHandler.md5Hex(ChatHandler.md5Hex("max99") + ChatHandler.md5Hex("Are you sure you want to logout?"));

	/**
	 * Holds logoutMessage once the constructor has finished.
	 */
	public static String currentRoom = "";

	public static String sessionKey = "";

	/**
	 * Holds 39 flags. Entries 0, 1 and 8 start at 0 and all others at 1.
	 *
	 * Index 1 expands Extras on the contacts screen; indexes from 9 up expand contact groups.
	 */
	static int[] enabledMenus = {0, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1};

	/**
	 * Sender ids of pending add requests, paired by position with addRequestMessages. The Add
	 * Request screen shows only the last pair, so both Vectors must grow together.
	 */
	public static Vector addRequestIds = new Vector();

	public static Vector addRequestMessages = new Vector();

	/**
	 * ';'-separated entries of the form "[x/y] name". drawRoomList reads the first 20 and takes
	 * each label from two characters past the "]", so the default holds placeholder entries that
	 * let the rooms screen draw before a real list arrives.
	 */
	public static String roomList = "[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;";

	/**
	 * Holds 16 entries. Only entry 0 starts checked, and entries 0 to 4 are overwritten from saved
	 * settings.
	 *
	 * Only the first entry equal to 1 among indexes 0 to 4 is used.
	 */
	public static int[] checkedStates = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * The latest split of roomList. drawRoomList shows these entries whole, bracket part included,
	 * as row captions, while roomNames holds only the names.
	 */
	public static String[] menuItems;

	/**
	 * Split of chatRoomsData. When that section is expanded drawRoomList reads entries 0 to 9, so
	 * the data must split into at least ten names.
	 */
	private static String[] chatRoomNames;

	/**
	 * An empty value hides the second room section on the rooms screen entirely.
	 */
	public static String chatRoomsData = "";

	/**
	 * Room names cut from roomList; each goes into the fourth field of its room row's command.
	 */
	public static String[] roomNames = new String[20];

	/**
	 * How many of the newest messages drawMessages shows while a tab is scrolled to the bottom. It
	 * is computed on the first paint from the screen height.
	 */
	private static int visibleMessageCount = 0;

	/**
	 * Unread totals to the left and to the right of the visible pair of tabs, written by
	 * updateNavState.
	 */
	private static int countBefore = 0;

	private static int countAfter = 0;

	/**
	 * Four switches, each ANDed with the matching unreadFlags entry before an unread hint is
	 * shown: 0 the left arrow, 3 the right arrow and the badge, 1 and 2 the tint of the first and
	 * second header tab. All start at 0, which hides every hint.
	 */
	public static int[] colorSlots = {0, 0, 0, 0};

	/**
	 * Written by updateNavState: 0 means unread tabs before the visible pair, 3 unread tabs after
	 * it, 2 an unread right neighbour in mode 0 and 1 an unread left neighbour in mode 1.
	 */
	private static int[] unreadFlags = {0, 0, 0, 0};

	/**
	 * Title of the selected tab, refreshed on every paint of the conversation screen. sendMessage
	 * uses it as the room id, and clearLists empties it.
	 */
	public static String contactId = "";

	/**
	 * Selected tab. Every per-tab Vector below is read at this index, so it must stay below
	 * itemHeaders.size(); change it through selectItem so a browser tab is refreshed when it
	 * becomes selected.
	 */
	public static int selectedIndex = 0;

	/**
	 * Per tab, a Vector of sender names with one entry per message. The sender "-1" draws a
	 * message without a name prefix.
	 */
	public static Vector lineSenders = new Vector();

	/**
	 * Per tab, a Vector holding one Vector of fragments per message. A fragment is either plain
	 * text or a smiley marker in the form splitSmileys produces.
	 */
	public static Vector lineTexts = new Vector();

	/**
	 * Emptied by clearLists together with the other per-tab lists.
	 */
	public static Vector tabSenders = new Vector();

	public static Vector tabTexts = new Vector();

	/**
	 * Per tab, a Vector of colour values stored as strings, one per message, parsed with
	 * Integer.parseInt on every draw.
	 */
	public static Vector lineTextColors = new Vector();

	public static Vector lineNameColors = new Vector();

	/**
	 * Tab titles. Their count is the number of open tabs, and every per-tab Vector must hold an
	 * entry for each of them.
	 */
	public static Vector itemHeaders = new Vector();

	/**
	 * Tab type codes such as "r", "p", "g", "gr", "nim", "yah", "yahr", "[C]", "[S]" and "[B]".
	 * The type decides how the tab is drawn, which menu it gets and how sendMessage encodes text
	 * for it.
	 */
	public static Vector itemTypeList = new Vector();

	/**
	 * Unread count per tab as a string, set to "0" once the tab is shown. The entries are parsed
	 * and summed for the header arrows and the badge, so they must stay numeric.
	 */
	public static Vector itemStates = new Vector();

	/**
	 * Per tab, an Integer holding the start y drawMessages computed before the scroll offset was
	 * added; the UP key adds the offset itself to decide whether older messages are above.
	 */
	public static Vector itemValues = new Vector();

	/**
	 * Per tab scroll offset in pixels, stored as a string. "0" keeps the tab on its newest
	 * messages, and UP and DOWN change it in steps of two lines.
	 */
	public static Vector tabCounters = new Vector();

	/**
	 * Lines gathered by wrapText when it is called with collect set to 1; each such call replaces
	 * the Vector.
	 */
	public static Vector wrappedLines = new Vector();

	/**
	 * Which header tab stands for the selected conversation: 0 the left one, 1 the right one.
	 */
	public static int mode = 0;

	/**
	 * With mode 0, picks a one-tab header (0) or the two-tab header with the left tab active (1).
	 */
	public static int layoutMode = 0;

	/**
	 * For "gr" tabs, 1 sends the next message as a private multi-message instead of to the room;
	 * sendMessage resets it to 0 afterwards.
	 */
	public static int inputMode = 0;

	public static int privateChatCount = 0;

	/**
	 * Title and body of the popup that paint draws over the screen while popupOpen is 1.
	 */
	public static String popupTitle = "";

	public static String popupText = "";

	/**
	 * 1 while a popup is shown. The popup then draws after the menu and inline input, the soft
	 * keys and FIRE close it, and screens leave their captions unchanged.
	 */
	static int popupOpen = 0;

	/**
	 * Vertical offset of the popup text, 0 or below. DOWN subtracts a line while text remains
	 * below the panel, and UP adds a line back until it reaches 0.
	 */
	private static int popupScrollY = 0;

	/**
	 * The y returned by the last wrapText call that drew the popup text; DOWN compares it with the
	 * bottom of the screen to decide whether more text is hidden.
	 */
	private static int popupTextBottom = 0;

	/**
	 * Nonzero switches the popup to its progress form, and the value is then the bar width in
	 * pixels.
	 */
	public static int progressWidth = 0;

	/**
	 * Focused main menu row; focusedIndex is the focused submenu row. UP and DOWN wrap both at the
	 * ends.
	 */
	public static int menuSelection = 0;

	public static int focusedIndex = 0;

	/**
	 * 1 while the menu is drawn over the current screen.
	 */
	public static int menuOpen = 0;

	/**
	 * Main menu captions. Each screen that offers a menu replaces them while drawing, and
	 * drawItemsPage lays them out from the bottom of the screen upwards.
	 */
	private static String[] menuCaptions = {""};

	/**
	 * Submenu captions split from the focused command by drawItemsPage; UP and DOWN read its
	 * length to wrap focusedIndex.
	 */
	private static String[] submenuLabels = {""};

	private static String[] menuCommands = {""};

	/**
	 * 1 while the focused menu row's submenu is open.
	 */
	public static int expandState = 0;

	/**
	 * Whether the focused main menu row has a submenu, recorded while that row is drawn; RIGHT
	 * copies it into expandState.
	 */
	private static int selectedHasSubmenu = 0;

	/**
	 * Row captions for the list screen, state 20. itemIcons supplies one icon per row only when it
	 * has exactly the same length.
	 */
	public static String[] listLabels = {""};

	public static int[] itemIcons = new int[0];

	/**
	 * Header text of the list screen.
	 */
	public static String currentTitle = "";

	/**
	 * Second field of every list row's command. The canvas sets "46" for contact options, "47" for
	 * quick texts and "50" for the write menu, and the right soft key treats list "47" differently
	 * from the rest.
	 */
	public static String nextScreenCode = "";

	/**
	 * Measured on the first paint in full-screen mode; showNotify sizes a new back buffer from
	 * these values.
	 */
	public static int screenHeight;

	public static int screenWidth;

	/**
	 * Owner of the canvas, used to exit the application from the login screen.
	 */
	public static max99 displayHost;

	/**
	 * normalFont sets lineHeight; boldFont draws focused labels, active tab titles and menu rows.
	 */
	public static Font normalFont;

	private static Font boldFont;

	/**
	 * Slot of the focused text box, set while that box is drawn; commandAction copies the box's
	 * text into contentStrings at this slot.
	 */
	public static int activeIndex = -1;

	/**
	 * Shared slot numbering: textBoxes, their Ok and Back commands and contentStrings all use the
	 * same index. Slots used here include 5 user name, 6 password, 7 and 8 server, 30 to 39 quick
	 * texts, 46 URL, 48 and 49 private chat settings and 50 to 57 the extra logins.
	 */
	public static TextBox[] textBoxes = new TextBox[90];

	private static Command[] leftCommands = new Command[90];

	private static Command[] backCommands = new Command[90];

	/**
	 * Text values of the slots. The constructor sets all 90 to "" so that no draw or length call
	 * sees null.
	 */
	public static String[] contentStrings = new String[90];

	/**
	 * Font option tables. Every font is built from face index 0 and size index 0, and only the
	 * style index changes.
	 */
	private static int[] fontStyles = {Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC};

	private static int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

	private static int[] fontFaces = {Font.FACE_SYSTEM,	Font.FACE_MONOSPACE,Font.FACE_PROPORTIONAL};

	/**
	 * -1 until the constructor opens the login screen. The draw helpers index per-state arrays
	 * with it, so it must stay below 35, the length of selectedRows.
	 */
	private static int currentState = -1;

	/**
	 * Highest row index on the current screen, written by each screen's draw. DOWN, 7 and 9 use it
	 * as the end of the list.
	 */
	private static int lastRowIndex = 0;

	/**
	 * Command string of the focused row, with fields separated by '=', such as "5=0=0=0=" or
	 * "-1=-1=[textbox]=-1=". setState clears it and the next frame's focused row writes it again.
	 */
	static String activeKey = "";

	/**
	 * Per state, the top and bottom y of the focused row, recorded on the last paint.
	 */
	private static int[] rowTops = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0};

	private static int[] rowBottoms = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0};

	/**
	 * Per state, the y of the first row. Scrolling changes it, and the constructor replaces this
	 * array with a 42-entry one.
	 */
	public static int[] itemYPositions = new int[50];

	/**
	 * Per state, the focused row index. State 2 starts at 5, the Sign in button, so the login
	 * screen opens with that button focused.
	 */
	public static int[] selectedRows = {0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0};

	/**
	 * Height of normalFont. Nearly every offset on the screens is built from it, so layouts follow
	 * the device's font size.
	 */
	public static int lineHeight = 0;

	/**
	 * Record store wrapper. read and add use 1-based record numbers; the constructor reads records
	 * back by number, and loadResources writes them in that order.
	 */
	public static ChatProtocol configReader = new ChatProtocol();

	/**
	 * Holds 18 entries. Indexes 0 to 9 are overwritten from saved settings.
	 *
	 * Index meanings follow the screen labels: 0 Remember password, 1 Sign in as invisible, 2
	 * Sound on, 3 Hide offline contacts, 4 Hide all contacts, 5 Emoticons, 7 Active typing, 8
	 * Animated emoticons; 6 is shown without a label.
	 */
	public static int[] checkboxStates = {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public static String ipCheckUrl = "http://ip-lookup.example/ip/ip.html";

	/**
	 * Prefix for emoticon image downloads; loadResources and drawSmiley append a path under
	 * "smileys/".
	 */
	public static String baseUrl = "http://chat-service.example/max/w/";

	public static String multiLoginUrl = "ggg";

	/**
	 * Compose box for chat text, up to 300 characters. The constructor adds its commands, and the
	 * right soft key adds or removes editCommand depending on the tab type.
	 */
	public static TextBox inputBox;

	/**
	 * Captioned "Back": it clears the compose box and returns to the conversation.
	 */
	private static Command clearCommand;

	private static Command sendCommand;

	/**
	 * Opens the emoticon grid from the compose box.
	 */
	private static Command quickCommand;

	/**
	 * Opens the quick text list from the compose box.
	 */
	private static Command addQuickCommand;

	/**
	 * Captioned "Add User"; what it does depends on the selected tab's type.
	 */
	private static Command editCommand;

	/**
	 * State to return to from the list, emoticon and audio screens; -2 until one of them has been
	 * opened.
	 */
	public static int returnScreen = -2;

	/**
	 * Marker images drawn by drawRow, drawCheckItem and drawRadioItem. A failed load in the
	 * constructor leaves them null.
	 */
	private static Image arrowIcon;

	private static Image checkedIcon;

	private static Image emptyRadioIcon;

	private static Image filledRadioIcon;

	/**
	 * When set, the popup uses its full-height panel and shows this image above the text; closing
	 * the popup clears it.
	 */
	public static Image headerImage;

	/**
	 * Shown centred near the top of the picture confirmation screen when not null.
	 */
	public static Image picturePreview;

	/**
	 * Drawn at the start of the captcha screen, pushing the code box down by its height.
	 */
	public static Image captchaImage;

	/**
	 * Parallel per-emoticon Vectors indexed by smiley index. emoticonImages holds "", "-1" or an
	 * Image, emoticonLabels feeds the grid, where "?" hides an entry, and emoticonCodes holds the
	 * code matched in text, whose part between "{" and "}" names its image.
	 */
	static Vector emoticonImages = new Vector();

	static Vector secondEmoticonFrames = new Vector();

	static Vector emoticonLabels = new Vector();

	static Vector emoticonCodes = new Vector();

	public static String[] smileyCodes = new String[]{":d", ":(", ":,", ":&", ":s", ":|", "8|", ":p", ":)", ":o", ":>", "&/", ":x", ":*", "b)", ";)", ":@",":g", "c(", ":$", ":b", ":+", ":#", ";b", ":<", ":e", "|v", ":t", "|x", "|w", ";d", ":.", ":z", "|9", ":="};
	// Menu captions for the emoticon codes above, in the same order.
	public static String[] smileyLabels = new String[]{"Laughing :d", "Sad :(", "Annoy :,", "Devil :&", "Disgust :s", "No expression :|", "Scared 8|", "Very happy :p", "Happy :)", "Shocked :o", "Blushing :>", "Smoking &/", "heart :x", "Kiss :*", "Cool b)", "Wink ;)", "Angry :@", "Girl :g", "Crying c(", "Excited :$", "Boy :b", "Hearts :+", "Silent :#", "Bomb ;b", "Ashamed :<", "Evil :e", "Victory |v", "trrrr :t", "Mantap |x", "Wakakakakaka |w", "Giant ;d", "innocent :.", "Sleeping Zzzz :z", "Grin |9", "Shshshsh :="};

	/**
	 * Icon table with 100 slots. The constructor loads 9 to 24; every other slot stays null.
	 */
	public static Image[] icons = new Image[100];

	/**
	 * Highest smiley index; RIGHT in the emoticon grid stops here. With the 35 built-in codes both
	 * this and smileyCount start at 34.
	 */
	public static int lastSmileyIndex = smileyCodes.length - 1;

	/**
	 * Emoticon loops run from 0 to this value inclusive, so the parallel emoticon Vectors need
	 * smileyCount + 1 entries.
	 */
	public static int smileyCount = lastSmileyIndex;

	/**
	 * Set by loadResources from the image cache before ChatHandler.loadSmileys runs.
	 */
	public static Image smileysImage;

	public static Timer uiTimer;

	public static RefreshTask refreshTask;

	/**
	 * Runs pollTask once a second, starting one second after construction.
	 */
	private static Timer pollTimer;

	private static TickTask pollTask;

	/**
	 * Drawn at the bottom centre of every frame; empty until '#' is first pressed during inline
	 * input.
	 */
	private static String entryModeLabel = "";

	/**
	 * Drawn at the top right of every frame unless it is empty.
	 */
	public static String presenceNotice = "";

	public static String pictureNotice = "";

	public static String pictureUrl = "";

	public static String voiceNotice = "";

	public static String voiceUrl = "";

	/**
	 * Emoticon cells per grid row, computed on the first paint. Example: width 240 gives (240 - 6)
	 * / 18 - 1 = 12.
	 */
	private int emoticonsPerRow = 0;

	/**
	 * Set by UP and DOWN while a menu is open, so the next paint of the conversation screen keeps
	 * the previous frame in the buffer and only the menu is drawn over it.
	 */
	private static int skipTabDraw = 0;

	// Soft key codes, adjusted per platform in detectPlatform()
	private static int leftSoftKey = -6;

	private static int rightSoftKey = -7;

	public static int authRequired = 0;

	public static String phoneNumber = "";

	/**
	 * 1 types digits directly and 0 uses multi-tap letters; '#' toggles it, and opening inline
	 * input sets it to 0.
	 */
	private int digitEntry = 1;

	/**
	 * 1 while a message is composed on the canvas itself; drawInlineInput shows it and handleKey
	 * fills it.
	 */
	public static int inlineInput = 0;

	/**
	 * Draft typed on the canvas; sendMessage takes it trimmed and then clears it.
	 */
	public static String inlineText = "";

	/**
	 * Multi-tap state: the last key's name, and per digit the time of its last accepted press and
	 * how many presses came within 900 ms of each other.
	 */
	private String lastKeyName = "";

	private long[] lastPressTimes = {0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L};

	private int[] pressCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Off-screen frame. paint draws into it and copies it to the screen at the end; it is null
	 * while the canvas is hidden.
	 */
	private static Image backBuffer = null;

	/**
	 * 1 when the store did not hold 45 records at construction, which tells loadResources to write
	 * the defaults.
	 */
	private static int configFailed = 0;

	public static String captchaHelperUrl = "";
	public static String captchaUrl = "";
	/**
	 * False until the first paint measures the screen and creates the back buffer.
	 */
	private boolean setupDone;

	/**
	 * Detail text of the focused list row. While detailTicks is 0 the next draw takes the row's
	 * own detail; UP and DOWN clear both strings and reset the ticks.
	 */
	public static String hintText = "";

	public static String detailText = "";

	public static int detailTicks = 0;

	/**
	 * x just past the hint text of the last focused row that had a detail.
	 */
	public static int detailWidth = 0;

	/**
	 * Shown in the contacts header; an empty value is replaced by this placeholder when drawn.
	 */
	public static String statusMessage = "Set status message";

	/**
	 * Shown in brackets at the right of the contacts header.
	 */
	public static String presenceLabel = "Online";

	/**
	 * Shown as the third line of the contacts header.
	 */
	public static String mailLabel = "0 new email(s)";

	public static String yahooRoomUsers = "";

	/**
	 * When true, each caught error also shows an alert. sendMessage sets it when "debug" is sent
	 * in a room.
	 */
	public static boolean debugMode = false;

	/**
	 * Changed by 10 with UP and DOWN in state 34.
	 */
	private int scrollIndex = 0;

	/**
	 * Set to save the next finished frame as a bitmap file; paint clears it when it starts the
	 * save.
	 */
	public static boolean snapshotRequested = false;

	/**
	 * setState sets it, so the text caches are flushed once the next frame has been shown.
	 */
	public static boolean cacheClearRequested = false;

	/**
	 * Time of the last setState call in milliseconds.
	 */
	public static long stateTime = -1L;

	/**
	 * Set by UP and DOWN. The next paint clips to the content area, drawToolbar leaves the bars
	 * alone, and the flag is cleared at the end of that paint.
	 */
	private static boolean clipActive = false;

	/**
	 * Rendered rich text lines as Images, keyed by "[rtf]", the colour and the text; cleared after
	 * each state change and when the canvas is hidden.
	 */
	public static Hashtable imageCache = new Hashtable();

	/**
	 * Fitted strings from drawFittedText and the widths of cached rich text lines.
	 */
	public static Hashtable cacheTable = new Hashtable();

	/**
	 * Created by startCheckers; painted by a "[C]" tab.
	 */
	public static CheckersCanvas checkersGame;

	/**
	 * While true the game on a "[C]" or "[S]" tab receives the keys; the right soft key toggles
	 * each flag.
	 */
	public static boolean checkersActive = false;

	public static boolean snakeActive = false;

	/**
	 * Created by startSnake; painted by an "[S]" tab.
	 */
	public static SnakeGame snakeGame;

	/**
	 * When true on a browser tab, LEFT and RIGHT switch tabs instead of going to the page.
	 */
	public static boolean actionAllowed = false;

	/**
	 * Menu caption for the image switch on browser tabs, derived from imageSetting in the
	 * constructor.
	 */
	public static String imageLabel = "";

	/**
	 * Saved as record 30; "1" makes imageLabel read "Images [On]".
	 */
	public static String imageSetting = "1";

	/**
	 * Key releases are not passed to the browser while this is true.
	 */
	public static boolean pageLoading = false;

	// Platform name fragment, left soft key code, right soft key code
	private static final Object[][] platformTable = new Object[][] {
		new Object[] { "Nokia", new Integer( -6 ), new Integer( -7 ) },
		new Object[] { "ricsson", new Integer( -6 ), new Integer( -7 ) },
		new Object[] { "iemens", new Integer( -1 ), new Integer( -4 ) },
		new Object[] { "otorola", new Integer( -21 ), new Integer( -22 ) },
		new Object[] { "harp", new Integer( -21 ), new Integer( -22 ) },
		new Object[] { "j2me", new Integer( -6 ), new Integer( -7 ) },
		new Object[] { "intent JTE", new Integer( 57345 ), new Integer( 57346 ) }
	};

	/**
	 * Measures fonts and screen, starts the poll timer, loads icons, reads saved settings, builds
	 * the compose box and opens the login screen. paint repeats the measurement on its first call.
	 */
	AppState(max99 display) {
		setupDone = false;

		scrollIndex = 0;

		// Run first, so the soft key codes are set before any key event can arrive.
		detectPlatform();

		// Appends fixed text to logoutMessage; a second append follows once the timers are
		// started.
		logoutMessage = logoutMessage + "le ja tu se pi ke n yu ti fg lo";

		// Three fonts that differ only in style, all built from the first face and first size in
		// the tables; only the plain and bold ones are kept in fields.
		normalFont = Font.getFont(fontFaces[0], fontStyles[0], fontSizes[0]);

		boldFont = Font.getFont(fontFaces[0], fontStyles[1], fontSizes[0]);

		Font italicFont = Font.getFont(fontFaces[0], fontStyles[2], fontSizes[0]);

		lineHeight = normalFont.getHeight();

		// Entering full-screen mode before reading the size makes getHeight and getWidth include
		// the area the system bars would otherwise take.
		setFullScreenMode(true);

		screenHeight = getHeight();

		screenWidth = getWidth();

		uiTimer = new Timer();

		refreshTask = new RefreshTask();

		pollTimer = new Timer();

		pollTask = new TickTask();

		// schedule with a period uses fixed-delay execution, so a tick that runs late pushes the
		// following ticks back as well.
		pollTimer.schedule(pollTask, 1000L, 1000L);

		logoutMessage = logoutMessage + "wap.chat-service.example";

		// Start y of each state's first row: 38 states get lineHeight + 12 and four more get 25.
		// With lineHeight 16 the first rows start at y 28, four pixels below the content top at
		// 24.
		int[] heights = {lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12,
				25, 25, 25, 25};

		// Replaces the 50-entry array, so the per-state start y table has 42 entries from here on.
		itemYPositions = heights;

		// The emoticon grid adds its own 2 * lineHeight + 15 to this entry, so a zero start puts
		// the grid just below its label strip.
		heights[21] = 0;

		displayHost = display;

		for(int i = 0; i < 90; i++) {
			contentStrings[i] = "";
		}

		// Icons 9 to 24 first, then the four marker images. The first missing resource ends the
		// block and every image after it stays null.
		try {
			for(int i = 9; i < 25; i++) {
				icons[i] = Image.createImage("/icons/p" + i + ".png");
			}

			arrowIcon = Image.createImage("/icons/mx.png");

			checkedIcon = Image.createImage("/icons/2.png");

			filledRadioIcon = Image.createImage("/icons/o2.png");

			emptyRadioIcon = Image.createImage("/icons/o1.png");
		} catch(Exception error) {
			error.printStackTrace();

			if(debugMode) {
				ChatHandler.showAlert("Error700", error.getMessage(), "Back", "", 0);
			}
		}

		// Server address and port used until saved settings replace them.
		contentStrings[7] = "203.0.113.10";

		contentStrings[8] = "20999";

		// Saved settings are only applied when all 45 records are present
		configReader.open();

		// Record numbers map to fields: 1 user name, 2 password, 3 to 8 and 17, 29, 33, 44
		// checkboxes, 9 and 10 server, 11 to 14 and 18 themes, 15 and 16 the multi set ID and
		// password, 19 to 28 quick texts, 30 image setting, 34 to 43 and 45 text slots. The first
		// value that fails to parse ends reading, so earlier fields keep saved values and later
		// ones keep defaults.
		if(configReader.recordCount() == 45) {
			try {
				contentStrings[5] = configReader.read(1);
				checkboxStates[0] = Integer.parseInt(configReader.read(3));
				checkboxStates[1] = Integer.parseInt(configReader.read(4));
				// The password is read only when Remember password is set, so slot 6 stays ""
				// otherwise.
				if(checkboxStates[0] == 1) {
					contentStrings[6] = configReader.read(2);
				}
				checkboxStates[2] = Integer.parseInt(configReader.read(5));
				checkboxStates[3] = Integer.parseInt(configReader.read(6));
				checkboxStates[4] = Integer.parseInt(configReader.read(7));
				checkboxStates[5] = Integer.parseInt(configReader.read(8));
				contentStrings[7] = configReader.read(9);
				contentStrings[8] = configReader.read(10);
				checkedStates[0] = Integer.parseInt(configReader.read(11));
				checkedStates[1] = Integer.parseInt(configReader.read(12));
				checkedStates[2] = Integer.parseInt(configReader.read(13));
				checkedStates[3] = Integer.parseInt(configReader.read(14));
				contentStrings[26] = configReader.read(15);
				contentStrings[27] = configReader.read(16);
				checkboxStates[6] = Integer.parseInt(configReader.read(17));
				checkedStates[4] = Integer.parseInt(configReader.read(18));
				contentStrings[30] = configReader.read(19);
				contentStrings[31] = configReader.read(20);
				contentStrings[32] = configReader.read(21);
				contentStrings[33] = configReader.read(22);
				contentStrings[34] = configReader.read(23);
				contentStrings[35] = configReader.read(24);
				contentStrings[36] = configReader.read(25);
				contentStrings[37] = configReader.read(26);
				contentStrings[38] = configReader.read(27);
				contentStrings[39] = configReader.read(28);
				checkboxStates[7] = Integer.parseInt(configReader.read(29));
				imageSetting = configReader.read(30);
				// Not read from the store: the URL box always starts with the scheme already
				// typed.
				contentStrings[46] = "http://";
				checkboxStates[8] = Integer.parseInt(configReader.read(33));
				contentStrings[48] = configReader.read(34);
				contentStrings[49] = configReader.read(35);
				contentStrings[50] = configReader.read(36);
				contentStrings[51] = configReader.read(37);
				contentStrings[52] = configReader.read(38);
				contentStrings[53] = configReader.read(39);
				contentStrings[54] = configReader.read(40);
				contentStrings[55] = configReader.read(41);
				contentStrings[56] = configReader.read(42);
				contentStrings[57] = configReader.read(43);
				checkboxStates[9] = Integer.parseInt(configReader.read(44));
				contentStrings[60] = configReader.read(45);
			} catch(Exception error) {
				error.printStackTrace();

				if(debugMode) {
					ChatHandler.showAlert("Error701", error.getMessage(), "Back", "", 0);
				}
			}
		} else {
			configFailed = 1;
		}

		configReader.close();

		// The menu caption follows the saved setting; anything other than "1" shows images as off.
		if(imageSetting.equals("1")) {
			imageLabel = "Images [On]";
		} else {
			imageLabel = "Images [Off]";
		}

		// Compose box used when Active typing is off; its commands are added once here and reused
		// for every conversation.
		inputBox = new TextBox("Enter text to send", "", 300, TextField.ANY);

		clearCommand = new Command("Back", Command.BACK, 0);

		quickCommand = new Command("Add emoticon", Command.OK, 2);

		addQuickCommand = new Command("Add QText", Command.OK, 3);

		editCommand = new Command("Add User", Command.OK, 4);

		sendCommand = new Command("Send", Command.OK, 1);

		// Send has priority 1 and the other OK commands 2 to 4, which orders them in the device's
		// command menu; Back uses the BACK type.
		inputBox.addCommand(sendCommand);

		inputBox.addCommand(quickCommand);

		inputBox.addCommand(addQuickCommand);

		inputBox.addCommand(clearCommand);

		inputBox.addCommand(editCommand);

		// currentRoom ends up holding the fully built logoutMessage.
		currentRoom = logoutMessage;

		// The first screen shown is the login screen.
		setState(2);
	}

	public final void run() {
	}

	/**
	 * Picks the soft key codes from platformTable by matching a vendor string against each row's
	 * fragment in order. The first matching row wins, and with no match the defaults -6 and -7
	 * stay in place.
	 */
	private static void detectPlatform() {
		String vendor;

		// A vendor-specific system property, or the presence of a vendor-specific class, sets a
		// vendor string that matches the table's fourth row; otherwise the microedition.platform
		// property is used.
		if((vendor = System.getProperty("com.mot.carrier.URL")) != null) {
			vendor = "motorola";
		} else {
			try {
				Class.forName("com.motorola.graphics.j3d.Graphics3D");
				vendor = "motorola";
			} catch(Throwable error) {
				vendor = null;
			}
		}

		if(vendor == null) {
			vendor = System.getProperty("microedition.platform");
		}

		// Only the second row has a model exception; every other matching row takes its two codes
		// as listed.
		for(int i = 0; i < platformTable.length; ++i) {
			if(vendor.indexOf((String)platformTable[i][0]) != -1) {
				if(i == 1) {
					// These Sony Ericsson models have the soft keys swapped
					if(vendor.indexOf("P900") != -1 || vendor.indexOf("P908") != -1) {
						leftSoftKey = ((Integer)platformTable[i][2]).intValue();

						rightSoftKey = ((Integer)platformTable[i][1]).intValue();
					} else {
						leftSoftKey = ((Integer)platformTable[i][1]).intValue();

						rightSoftKey = ((Integer)platformTable[i][2]).intValue();
					}
				} else {
					leftSoftKey = ((Integer)platformTable[i][1]).intValue();

					rightSoftKey = ((Integer)platformTable[i][2]).intValue();
				}

				return;
			}
		}
	}

	/**
	 * Each call replaces any earlier game with a new one.
	 */
	public static void startCheckers() {
		checkersGame = new CheckersCanvas();
	}

	/**
	 * Changing the selected tab goes through here so that a browser tab ("[B]") is refreshed when
	 * it becomes selected; offset must be a valid index into itemTypeList.
	 */
	private static void selectItem(int offset) {
		selectedIndex = offset;

		String currOption = "";
		// Concatenation turns a null element into "null" instead of throwing.
		currOption += itemTypeList.elementAt(selectedIndex);

		if(currOption.compareTo("[B]") == 0) {
			HttpTask.current.refreshItem(0, offset);
		}
	}

	public final void sizeChanged(int width, int height) {
		super.sizeChanged(width, height);
	}

	/**
	 * Enters state 28 before the loader starts. snakeGame runs on its own thread while restart()
	 * runs on the calling thread.
	 */
	public static void startSnake() {
		setState(28);

		snakeGame = new SnakeGame();

		Thread loadThread = new Thread(snakeGame);

		loadThread.start();

		snakeGame.restart();
	}

	/**
	 * Every screen change goes through here. Clearing activeKey means no command is pending until
	 * the new screen draws a focused row.
	 */
	public static void setState(int state) {
		activeKey = "";

		cacheClearRequested = true;

		stateTime = System.currentTimeMillis();

		currentState = state;
	}

	public static int getState() {
		return currentState;
	}

	/**
	 * rowIndex must be below 35, the length of selectedRows.
	 */
	private static int getSelectedRow(int rowIndex) {
		return selectedRows[rowIndex];
	}

	/**
	 * Resets all conversation state: empties every per-tab Vector and returns the selection,
	 * header mode and menu to their starting values.
	 */
	public static void clearLists() {
		contactId = "";

		// selectItem reads element 0, so it runs while the lists still hold it; with no tabs it
		// would throw, so the index is set directly instead.
		if (itemTypeList.isEmpty()) selectedIndex = 0; else selectItem(0);

		mode = 0;

		layoutMode = 0;

		menuOpen = 0;

		itemTypeList.removeAllElements();

		lineSenders.removeAllElements();

		lineTexts.removeAllElements();

		itemHeaders.removeAllElements();

		lineTextColors.removeAllElements();

		lineNameColors.removeAllElements();

		tabCounters.removeAllElements();

		itemValues.removeAllElements();

		itemStates.removeAllElements();

		tabSenders.removeAllElements();

		tabTexts.removeAllElements();

		privateChatCount = 0;
	}

    /**
     * Draws one frame into backBuffer, then copies it to the screen. The order is theme colours,
     * the current state's screen, then overlays so later ones cover earlier ones: unread badge,
     * menu, inline input, popup, presence notice and entry label. Caches are flushed and a
     * snapshot saved after the copy. An exception before the copy ends the frame, and the screen
     * keeps showing the previous frame.
     */
    public final void paint(Graphics g)
    {
        try
        {
            if(this.setupDone != true)
            {
                // First paint only: measure again in full-screen mode and size the back buffer to
                // the screen.
                normalFont = Font.getFont(fontFaces[0], fontStyles[0], fontSizes[0]);
                lineHeight = normalFont.getHeight();
                setFullScreenMode(true);
                screenHeight = getHeight();
                screenWidth = getWidth();
                backBuffer = Image.createImage(screenWidth, screenHeight);
                // Example: height 320 and lineHeight 16 give (320 - 16 - 1 - 16) / 16 = 17, plus
                // 3, so 20 messages.
                visibleMessageCount = ((screenHeight - lineHeight - 1 - lineHeight) / lineHeight) + 3;
                // Example: width 240 gives 234 / 18 = 13, minus 1, so 12 emoticon cells per row.
                this.emoticonsPerRow = ((screenWidth - 6) / 18) - 1;
                this.setupDone = true;
            }

            Graphics bufferGraphics = backBuffer.getGraphics();

            if (clipActive) {
                // Restricts drawing to the content area inside the bars, from x 2 and y lineHeight
                // + 8, so UP and DOWN redraw only the list.
                bufferGraphics.clipRect(2, lineHeight + 8, screenWidth - 4,
                    screenHeight - 2 * lineHeight - 9);
            }

            // Choose colour theme
            if(checkedStates[0] == 1) // Purple theme
            {
                // Only the first flag set in checkedStates takes effect, checked in the order
                // purple, pink, orange, blue, green. With none set, the colours from the previous
                // paint, or the static initial values, stay in use.
                colorLight = 16639998;
                colorHighlight = 16641534;
                colorAccent = 16561919;
                colorMedium = 16744447;
                accentColor = 16473343;
                // In every theme block colorAccent and accentColor are assigned twice and the
                // second assignment wins, so accentColor always ends equal to colorFocus.
                colorAccent = 16473343;
                colorFocus = 14221529;
                accentColor = 14221529;
            }
            else if(checkedStates[1] == 1) // Pink theme
            {
                colorLight = 16770790;
                colorHighlight = 16773874;
                colorAccent = 16760767;
                colorMedium = 16754599;
                accentColor = 16744319;
                colorAccent = 16744319;
                colorFocus = 16473721;
                accentColor = 16473721;
            }
            else if(checkedStates[2] == 1) // Orange theme
            {
                colorLight = 16766900;
                colorHighlight = 16771282;
                colorAccent = 16757860;
                colorMedium = 16750120;
                accentColor = 16744192;
                colorAccent = 16744192;
                colorFocus = 14902020;
                accentColor = 14902020;
            }
            else if(checkedStates[3] == 1) // Blue theme
            {
                colorLight = 13948159;
                colorHighlight = 15263999;
                colorAccent = 9211135;
                colorMedium = 7368959;
                accentColor = 6579455;
                colorAccent = 6579455;
                colorFocus = 4663290;
                accentColor = 4663290;
            }
            else if(checkedStates[4] == 1) // Green theme
            {
                colorLight = 14286809;
                colorHighlight = 15269864;
                accentColor = 51200;
                colorMedium = 56320;
                colorAccent = 10078361;
                // Reads accentColor while it still holds the value set three lines above. Moving
                // this below the final accentColor assignment would give colorAccent the focus
                // colour instead.
                colorAccent = accentColor;
                colorFocus = 953614;
                accentColor = 953614;
            }

            // States without a case here, such as 4, 22, 28 and 34, draw no screen body; the
            // overlays after the switch still run.
            switch(getState())
            {
            case 1:
            {
                // Each form screen follows the same steps: set the header text, clear the content
                // area, draw rows as nested calls, record lastRowIndex, set the captions when no
                // popup is open and draw the bars.
                titleText = "Authentication";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // Nested calls run innermost first, and each returns the y for the call around it.
                // From the inside: phone box (row 0, slot 42), Send authentication code (row 1), a
                // note, code box (row 2, slot 47), then three buttons at rows 3 to 5.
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
                // DOWN stops at this index and the 7 key jumps to it, so it must match the highest
                // row number passed to the helpers above.
                lastRowIndex = 5;
                // While a popup is open (popupOpen 1) the soft labels are left as they were.
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = ""; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 2:
            {
                titleText = "Login";
                subtitleText = "";
                // Rows from the inside out: user name 0, password 1 shown as stars, three
                // checkboxes 2 to 4, the Sign in button 5, then the text rows Create new account
                // 6, Connection setting 7 and Forgot details 8.
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // The "[checkbox]=N" key names the checkboxStates index passed alongside it. The
                // username box is given 5, the same index the contacts screen reads from
                // contentStrings for the user's own name.
                drawTextRow(10, drawTextRow(10,
                        drawTextRow(10,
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
                lastRowIndex = 8;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Exit"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 3:
            {
                titleText = "Connection Setting";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // IP box as row 0 in slot 7 as free text, Port box as row 1 in slot 8 as numeric
                // input, then the Save IP and Find IP buttons at rows 2 and 3.
                drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "IP", 0, 7, 0, bufferGraphics), "Port", 1, 8, 2, bufferGraphics),
                        "Save IP", "3=0=0=0=", 2), "Find IP", "3=1=0=0=", 3);
                lastRowIndex = 3;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 5:
            {
                try
                {
                    bufferGraphics.setColor(whiteColor);
                    bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                    // Start y of the contacts list; adjustScroll moves it when the focused row
                    // would leave the screen.
                    int currentY = itemYPositions[getState()];
                    // An empty status is replaced by the placeholder so its header line is never
                    // blank.
                    if(statusMessage.equals("")) { statusMessage = "Set status message"; }
                    Font nameFont = Font.getFont(fontFaces[0], fontStyles[1], fontSizes[0]);
                    // Header panel three rows tall behind the name, status and mail lines.
                    GradientPainter.drawTaperedGradient(bufferGraphics, colorFocus, 0x202020, 5, currentY, screenWidth - 5 - 7, 3 * (lineHeight + 2), 0, 3);
                    bufferGraphics.setFont(normalFont);
                    if(0 == getSelectedRow(getState()))
                    {
                        // With a header row focused, this state's start y is reset to lineHeight +
                        // 12, four pixels below the content top, so the list is back at the top on
                        // the next paint. The current frame still uses the old currentY.
                        // activeKey records the focused header's command.
                        itemYPositions[getState()] = lineHeight + 12;
                        GradientPainter.drawTaperedGradient(bufferGraphics, colorFocus, colorAccent, 5, currentY, screenWidth - 5 - 7, lineHeight + 4, 0, 3);
                        activeKey = "5=0=0=0=";
                    }
                    bufferGraphics.setColor(whiteColor);
                    // Presence label in the right half; the user's name from slot 5 goes in the
                    // left half.
                    drawFittedText(screenWidth / 2 + 5, currentY + lineHeight, screenWidth / 2 - 10, "[" + presenceLabel + "]", normalFont, 0, bufferGraphics);
                    // Own name drawn twice: a dark shadow, then the white text one pixel off
                    bufferGraphics.setColor(0);
                    drawFittedText(14, currentY + lineHeight, screenWidth / 2 + 5, contentStrings[5], nameFont, 0, bufferGraphics);
                    bufferGraphics.setColor(whiteColor);
                    drawFittedText(15, currentY + lineHeight + 1, screenWidth / 2 + 5, contentStrings[5], nameFont, 0, bufferGraphics);
                    if(1 == getSelectedRow(getState()))
                    {
                        itemYPositions[getState()] = lineHeight + 12;
                        GradientPainter.drawGradientBar(bufferGraphics, colorFocus, colorAccent, 5, currentY + 2 * lineHeight - lineHeight, screenWidth - 5 - 7, lineHeight + 4, 1);
                        activeKey = "5=1=0=0=";
                    }
                    bufferGraphics.setColor(whiteColor);
                    drawFittedText(15, currentY + 2 * lineHeight + 2, screenWidth - 10 - 13, statusMessage, normalFont, 0, bufferGraphics);
                    if(2 == getSelectedRow(getState()))
                    {
                        itemYPositions[getState()] = lineHeight + 12;
                        GradientPainter.drawGradientBar(bufferGraphics, colorFocus, colorAccent, 5, currentY + 2 * lineHeight, screenWidth - 5 - 7, lineHeight + 4, 1);
                        activeKey = "5=2=0=0=";
                    }
                    bufferGraphics.setColor(whiteColor);
                    drawFittedText(15, currentY + 3 * lineHeight + 3, screenWidth - 10, mailLabel, normalFont, 0, bufferGraphics);
                    // The header used three lines plus seven pixels of padding; the Extras section
                    // and the groups start below it.
                    currentY = currentY + 3 * lineHeight + 7;
                    // rowIndex counts focusable rows: the header rows take 0 to 2 and Extras
                    // takes 3. The fixed indexes 4 to 14 given to the Extras items must stay in
                    // step with these increments, because the group rows continue from this count.
                    int rowIndex = 2;
                    rowIndex++;
                    // Extras is row 3, and its expand flag is enabledMenus[1].
                    currentY = drawRow(5, currentY, "Extras", "", 3, 1, bufferGraphics);
                    if(enabledMenus[1] == 1)
                    {
                        rowIndex++;
                        // Each Extras entry passes its command, a fixed row index and an icon
                        // index; the icon indexes used here all lie in the range 9 to 24 that the
                        // constructor loads.
                        currentY = drawMenuItem(10, currentY, "max99 browser", "", "5=5=0=0=", 4, 16, bufferGraphics);
                        rowIndex++;
                        currentY = drawMenuItem(10, currentY, "Audio player", "", "5=8=0=0=", 5, 17, bufferGraphics);
                        rowIndex++;
                        currentY = drawMenuItem(10, currentY, "Play checkers", "", "5=12=0=0=", 6, 23, bufferGraphics);
                        rowIndex++;
                        currentY = drawMenuItem(10, currentY, "Play snakes", "", "5=13=0=0=", 7, 24, bufferGraphics);
                        rowIndex++;
                        currentY = drawMenuItem(10, currentY, "My Profile", "", "5=3=0=0=", 8, 10, bufferGraphics);
                        rowIndex++;
                        currentY = drawMenuItem(10, currentY, "My account", "", "5=4=0=0=", 9, 11, bufferGraphics);
                        rowIndex++;
                        currentY = drawMenuItem(10, currentY, "Send sms", "", "5=11=0=0=", 10, 22, bufferGraphics);
                        rowIndex++;
                        currentY = drawMenuItem(10, currentY, "Email Service", "", "5=6=0=0=", 11, 9, bufferGraphics);
                        rowIndex++;
                        currentY = drawMenuItem(10, currentY, "bots", "", "5=9=0=0=", 12, 21, bufferGraphics);
                        rowIndex++;
                        currentY = drawMenuItem(10, currentY, "Multi Kicking", "", "5=10=0=0=", 13, 22, bufferGraphics);
                        rowIndex++;
                        currentY = drawMenuItem(10, currentY, "My max", "", "5=7=0=0=", 14, 15, bufferGraphics);
                    }
                    Enumeration catKeys = contactGroups.keys();
                    // Group numbers start at 9, after the fixed expand flags, and each group takes
                    // the next one.
                    int catId = 8;
                    while(catKeys.hasMoreElements())
                    {
                        String catName = catKeys.nextElement().toString();
                        ContactGroup cat = (ContactGroup)contactGroups.get(catName);
                        catId++;
                        // The group header takes the next row index and shows "[online/total]"
                        // from the ContactGroup counts.
                        currentY = drawRow(5, currentY, catName, "[" + cat.onlineCount + "/" + cat.totalCount + "]", ++rowIndex, catId, bufferGraphics);
                        if(enabledMenus[catId] == 1)
                        {
                            Vector grpUsers = cat.onlineMembers;
                            int size = grpUsers.size();
                            // checkboxStates[4] hides both the online and offline lists;
                            // checkboxStates[3] hides only the offline list.
                            if(checkboxStates[4] == 0) // unless "Hide all contacts"
                            {
                                for(int i = 0; i < size; i++)
                                {
                                    ReportRecord record = (ReportRecord)itemsById.get(grpUsers.elementAt(i).toString());
                                    String hdr = record.userName;
                                    String msg = record.statusText;
                                    // Contact commands carry 1 for an online row or 2 for an
                                    // offline row (6/7 for a Nimbuzz contact, 8/9 for a Yahoo one,
                                    // from the record's network), then the user name. Their
                                    // "5=-1=" prefix is what the Options soft key checks for.
                                    String cmd = "5=-1=" + ("4".equals(record.groupType) ? "6" : "5".equals(record.groupType) ? "8" : "1") + "=" + record.userName + "=";
                                    rowIndex++;
                                    // Stops once rows are 50 pixels past the bottom. The break
                                    // only leaves this loop, so each later list still draws and
                                    // counts one row before its own check fires. lastRowIndex then
                                    // counts only the rows actually drawn.
                                    if((currentY = drawMenuItem(10, currentY, hdr, msg, cmd, rowIndex, Integer.parseInt(record.presence), bufferGraphics)) > screenHeight + 50)
                                    {break;}
                                }
                                if(checkboxStates[3] == 0) // unless "Hide offline contacts"
                                {
                                    Vector subCats = ((ContactGroup)contactGroups.get(catName)).offlineMembers;
                                    int subSize = subCats.size();
                                    for(int i = 0; i < subSize; i++)
                                    {
                                        ReportRecord record = (ReportRecord)itemsById.get(subCats.elementAt(i).toString());
                                        String hdr = record.userName;
                                        String msg = record.statusText;
                                        String cmd = "5=-1=" + ("4".equals(record.groupType) ? "7" : "5".equals(record.groupType) ? "9" : "2") + "=" + record.userName + "=";
                                        rowIndex++;
                                        if((currentY = drawMenuItem(10, currentY, hdr, msg, cmd, rowIndex, Integer.parseInt(record.presence), bufferGraphics)) > screenHeight + 50)
                                        {break;}
                                    }
                                }
                            }
                        }
                    }
                    lastRowIndex = rowIndex;
                    // menuCommands pairs with menuCaptions by index. A non-empty entry is a
                    // ';'-terminated list of sub-items for that command.
                    menuCaptions = new String[] {"Add contact","Dynamic contents","Change presence","Other IM setting","Settings","More","Logout","Exit" };
                    menuCommands = new String[] {"","My profile;My account;Voice messages;Email;My Gallery;","Online;Offline;Away;Busy;Don't Disturb;","","","Invite friend;Block list;Close all chats;Private chat;Minimize;About;","",""};
                    titleText = "Contacts";
                    subtitleText = "Rooms";
                    if(popupOpen == 0)
                    {
                        if(menuOpen == 0)
                        {
                            leftSoftLabel = "Menu";
                            if(ChatHandler.indexOfText(activeKey, "5=-1=") == 0)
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
                    // A failure leaves the rest of this screen undrawn; the overlays after the
                    // switch still run.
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
                // A nonzero skipTabDraw skips drawing the tab for this one frame and is reset to
                // 0, so the next paint draws the tab normally.
                if(skipTabDraw == 0)
                {
                    if(itemHeaders.size() > 0)
                    {
                        bufferGraphics.setColor(whiteColor);
                        bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                        // Marks this tab read before the header and arrows are drawn, so its own
                        // count never lights them.
                        updateNavState();
                        String leftTitle = "";
                        String rightTitle = "";
                        // itemTypeList runs parallel to itemHeaders, and its entry at selectedIndex
                        // decides how the tab is drawn. [C] paints the CheckersCanvas, [S] the
                        // SnakeGame and [B] the HttpTask input. Every other type goes to
                        // drawMessages with checkboxStates[5], the Emoticons setting.
                        if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[C]") != 0 && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("[S]") != 0 && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("[B]") != 0)
                        {
                            drawMessages(checkboxStates[5], bufferGraphics);
                        }
                        else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[C]") == 0)
                        {
                            // The game draws itself over the content, and a translucent layer
                            // covers it while it does not have the keys.
                            checkersGame.paint(bufferGraphics);
                            if(checkersActive != true)
                            { drawLightShade(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9, 1342177280, bufferGraphics); }
                        }
                        else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[B]") == 0)
                        {
                            HttpTask.current.drawPage(bufferGraphics);
                        }
                        else
                        {
                            snakeGame.paint(bufferGraphics);
                            if(snakeActive != true)
                            { drawLightShade(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9, 1342177280, bufferGraphics); }
                        }
                        // Header titles: the visible pair is the selected tab and its right
                        // neighbour in mode 0, or its left neighbour and itself in mode 1; at the
                        // first and last tab the pair is fixed. Example: four tabs, selectedIndex
                        // 1 and mode 0 show tabs 1 and 2.
                        if(selectedIndex == 0 && itemHeaders.size() > 1)
                        {
                            rightTitle = "" + itemHeaders.elementAt(1);
                            leftTitle = "" + itemHeaders.elementAt(0);
                        }
                        else if(selectedIndex == 0 && itemHeaders.size() == 1)
                        { leftTitle = "" + itemHeaders.elementAt(0); }
                        else if(selectedIndex + 1 == itemHeaders.size())
                        {
                            leftTitle = "" + itemHeaders.elementAt(selectedIndex - 1);
                            rightTitle = "" + itemHeaders.elementAt(selectedIndex);
                        }
                        else if(selectedIndex > 0 && selectedIndex + 1 < itemHeaders.size())
                        {
                            if(mode == 0)
                            {
                                leftTitle = "" + itemHeaders.elementAt(selectedIndex);
                                rightTitle = "" + itemHeaders.elementAt(selectedIndex + 1);
                            }
                            else if(mode == 1)
                            {
                                leftTitle = "" + itemHeaders.elementAt(selectedIndex - 1);
                                rightTitle = "" + itemHeaders.elementAt(selectedIndex);
                            }
                        }
                        if(popupOpen == 0)
                        {
                            if(menuOpen == 0)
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
                                    if(snakeActive == true)
                                    { rightSoftLabel = "Deactivate"; }
                                    else
                                    { rightSoftLabel = "Activate"; }
                                }
                                else
                                {
                                    leftSoftLabel = "Menu";
                                    if(checkersActive == true)
                                    { rightSoftLabel = "Deactivate"; }
                                    else
                                    { rightSoftLabel = "Activate"; }
                                }
                            }
                            else
                            {
                                // If the tab type matches none of these, menuCaptions and
                                // menuCommands keep whatever the previous screen set.
                                if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("r") == 0)
                                {
                                    menuCaptions = new String[] { "Kick" , "Private chat" ,"Mute user","Check profile","More", "Leave room"};
                                    menuCommands = new String[] { "" , "" ,"","","Save chat;Get help;Save Snapshot;", ""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("p") == 0)
                                {
                                    menuCaptions = new String[] { "Contact options" , "Check profile", "Send picture" ,"Send voice message", "Create group", "More","Close chat"};
                                    menuCommands = new String[] { "Add;Block;" , "" ,  "Capture and send;Send from storage;","","","Save chat;Use last message;Save Snapshot;Play Checkers;", ""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("g") == 0)
                                {
                                    menuCaptions = new String[] { "Invite friend" , "Check profile" ,"Private chat", "More","Close GC"};
                                    menuCommands = new String[] { "" , "","" ,"Save chat;Use last message;Save Snapshot;", ""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("gr") == 0)
                                {
                                    menuCaptions = new String[] { "Multikick" , "Multi message" ,"Watch id", "Bring multi" ,"Multi setup","Leave multi"};
                                    menuCommands = new String[] { "" , "","Kick;Private chat;Leave;" ,"","",""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("nim") == 0 || ("" + itemTypeList.elementAt(selectedIndex)).compareTo("yah") == 0)
                                {
                                    menuCaptions = new String[] { "Delete contact" , "More" ,"Close chat" };
                                    menuCommands = new String[] { "" , "Save chat;Use last message;", ""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("yahr") == 0)
                                {
                                    menuCaptions = new String[] { "Help" , "Private chat" ,"Leave" };
                                    menuCommands = new String[] { "" , "", ""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[C]") == 0)
                                {
                                    menuCaptions = new String[] { "Help" , "Restart" ,"End game" };
                                    menuCommands = new String[] { "" , "", ""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[S]") == 0)
                                {
                                    menuCaptions = new String[] { "High scores" , "Help" ,"Restart", "End game" };
                                    menuCommands = new String[] { "" , "", "",""};
                                }
                                else if(("" + itemTypeList.elementAt(selectedIndex)).compareTo("[B]") == 0)
                                {
                                    menuCaptions = new String[] { "Enter URL" , "Forward" ,imageLabel, "Reload", "Close tab" };
                                    menuCommands = new String[] { "" , "","", "", ""};
                                }

                                leftSoftLabel = "Select";
                                rightSoftLabel = "Back";
                            }
                        }
                        contactId = "" + itemHeaders.elementAt(selectedIndex);
                        // layoutMode 0 shows only the left title, 1 shows both with the left tab
                        // active, and mode 1 shows both with the right tab active.
                        if(mode == 0)
                        {
                            if(layoutMode == 0)
                            { titleText = leftTitle; subtitleText = ""; drawToolbar(2, bufferGraphics); }
                            else if(layoutMode == 1)
                            {
                                titleText = leftTitle;
                                subtitleText = rightTitle;
                                drawToolbar(0, bufferGraphics);
                            }
                        }
                        else if(mode == 1)
                        { titleText = leftTitle; subtitleText = rightTitle; drawToolbar(1, bufferGraphics); }
                        break;
                    }
                    // No tabs are open, so the contacts screen is shown from the next paint; this
                    // frame draws no screen body.
                    setState(5);
                    break;
                }
                skipTabDraw = 0;
                break;
            case 8:
            {
                titleText = "Setting";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // Rows 0 to 3 are the first four checkboxes; checkY is where the next item starts.
                int checkY = drawCheckItem(10,
                        drawCheckItem(10,
                        drawCheckItem(10, drawCheckItem(10, itemYPositions[getState()], "Sound on", "[checkbox]=2", 0, checkboxStates[2], bufferGraphics),
                        "Hide offline contacts", "[checkbox]=3", 1, checkboxStates[3], bufferGraphics), "Hide all contacts",
                        "[checkbox]=4", 2, checkboxStates[4], bufferGraphics), "Emoticons", "[checkbox]=5", 3, checkboxStates[5],
                        bufferGraphics);
                // Row 4 toggles checkboxStates[6] and is drawn with no caption.
                drawCheckItem(10, checkY, "", "[checkbox]=6", 4, checkboxStates[6], bufferGraphics);
                // The five theme radio items are numbered 0 to 4, in the same order as the
                // checkedStates flags checked at the top of paint.
                drawLabelRow(bufferGraphics, 10,
                        drawTextRow(10,
                        drawTextRow(10,
                        drawTextRow(10,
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
                // From the inside, the chain above draws the auto refresh note, two checkboxes at
                // rows 5 and 6, the numeric private chat limit in slot 48 and reject text in slot
                // 49, the theme heading, five theme radios at rows 9 to 13, three text rows at 14
                // to 16 and Save at row 17.
                lastRowIndex = 17;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 9:
            {
                titleText = "Invite Friend";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // Mobile number in slot 12 as numeric input at row 0, the sender's name in slot 22
                // at row 1, the Invite button at row 2, then the note below them.
                wrapText("NOTE: Invitation sms will be charged by your service provider.", 0, 5,
                        drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "Enter Mobile Number", 0, 12, 2, bufferGraphics), "Enter Your name",
                        1, 22, 0, bufferGraphics), "Invite friend", "9=0=0=0=", 2) + lineHeight, 1, 0, 0, screenHeight, normalFont, bufferGraphics,
                        0, 0);
                lastRowIndex = 2;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 10:
            {
                titleText = "Add Request";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // Shows the newest request by pairing the last element of addRequestIds with the
                // last of addRequestMessages, so both vectors must gain entries together. If either is
                // empty the lookup throws, the outer catch ends the paint and nothing reaches the
                // screen.
                drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        wrapText(addRequestIds.elementAt(addRequestIds.size() - 1)
                        + " has sent you an add request with the following message " + " : ["
                        + addRequestMessages.elementAt(addRequestMessages.size() - 1) + "]", 0, 5, itemYPositions[getState()] + lineHeight, 1,
                        0, 0, screenHeight, normalFont, bufferGraphics, 0, 0), "Add to contact list", "10=0=0=0=", 0), "Reject",
                        "10=1=0=0=", 1), "Remind me later", "10=2=0=0=", 2), "Skip all", "10=3=0=0=", 3),
                        "Reject all", "10=4=0=0=", 4);
                lastRowIndex = 4;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = ""; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 11:
            {
                titleText = "Favourite Chat rooms";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // Five room name boxes in slots 17 to 21 at rows 0 to 4, then Save at row 5.
                drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10,
                        drawTextBox(10,
                        drawTextBox(10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "Room1", 0, 17, 0, bufferGraphics), "Room2", 1, 18, 0, bufferGraphics),
                        "Room3", 2, 19, 0, bufferGraphics), "Room4", 3, 20, 0, bufferGraphics), "Room5", 4, 21, 0,
                        bufferGraphics), "Save", "11=0=0=0=", 5);
                lastRowIndex = 5;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 12:
            {
                titleText = "Edit theme";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // Four colour boxes in slots 13 to 16 at rows 0 to 3 and one button at row 4.
                drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10,
                        drawTextBox(10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "Enter Color #1", 0, 13, 0, bufferGraphics), "Enter Color #2", 1, 14,
                        0, bufferGraphics), "Enter Color #3", 2, 15, 0, bufferGraphics), "Background Color", 3, 16, 0,
                        bufferGraphics), "Invite friend", "btnSignUp>0", 4);
                lastRowIndex = 4;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 13:
            {
                titleText = "Add Contact";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // User name in slot 10 and request message in slot 11, then the add button at row
                // 2.
                drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "Enter max99 username", 0, 10, 0, bufferGraphics),
                        "Write request message", 1, 11, 0, bufferGraphics), "Add to contacts", "13=0=0=0=", 2);
                lastRowIndex = 2;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 14:
            {
                titleText = "URL";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // The URL box uses slot 46, which the constructor prefills with the scheme; five
                // pixels separate it from the Open URL button.
                drawLabelRow(bufferGraphics, 10, drawTextBox(10, itemYPositions[getState()], "Enter URL", 0, 46, 0, bufferGraphics) + 5, "Open URL",
                        "14=0=0=0=", 1);
                lastRowIndex = 1;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 15:
            {
                titleText = "Join Room";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // Room name in slot 23 and the Join button, then the note drawn as plain text, so
                // smiley codes in it stay as text.
                wrapText("NOTE: Yahoo rooms can also be joined by writing room name in proper formate, for example Electronics:2  , Pakistan:1, Bali:2 etc",
                        0, 5,
                        drawLabelRow(bufferGraphics, 10, drawTextBox(10, itemYPositions[getState()], "Room name", 0, 23, 0, bufferGraphics), "Join",
                        "15=0=0=0=", 1) + lineHeight, 0, 0, 0, screenHeight, normalFont, bufferGraphics, 0, 0);
                lastRowIndex = 1;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 16:
            {
                titleText = "Create Room";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // Room name in slot 24 for creating a room, then the Create button at row 1.
                drawLabelRow(bufferGraphics, 10, drawTextBox(10, itemYPositions[getState()], "Room name", 0, 24, 0, bufferGraphics), "Create", "16=0=0=0=", 1);
                lastRowIndex = 1;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 17:
            {
                titleText = "Search Room";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // Room name in slot 25 for a search, then the Search button at row 1.
                drawLabelRow(bufferGraphics, 10, drawTextBox(10, itemYPositions[getState()], "Room name", 0, 25, 0, bufferGraphics), "Search", "17=0=0=0=", 1);
                lastRowIndex = 1;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 18:
            {
                titleText = "Setup";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // First ID in slot 26 and its password, shown as stars, in slot 27; sendMessage
                // sends multi-messages to the ID held in slot 26.
                drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "Enter first ID", 0, 26, 0, bufferGraphics),
                        "Enter Password of multi set", 1, 27, 1, bufferGraphics), "Save set", "18=0=0=0=", 2),
                        "Login multi set", "18=1=0=0=", 3), "Logout multi set", "18=2=0=0=", 4), "Help",
                        "18=3=0=0=", 5);
                lastRowIndex = 5;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 19:
            {
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // The preview is centred at y 35 when present, and the question sits two lines
                // above the bottom; keyPressed handles "Yes" and "No".
                if(picturePreview != null)
                { bufferGraphics.drawImage(picturePreview, screenWidth / 2, 35, (Graphics.HCENTER | Graphics.TOP)); }
                wrapText("Are you sure, you want to send picture ?", 0, 15, screenHeight - 2 * lineHeight, 0, 0, 0, screenHeight, normalFont, bufferGraphics,
                        0, 0);
                if(popupOpen == 0)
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
                titleText = "QText";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                // Ten quick text boxes in slots 30 to 39, the same slots showQuickTexts lists,
                // then Save at row 10.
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
                lastRowIndex = 10;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 24:
            {
                titleText = "View picture";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                int textY = itemYPositions[getState()] + lineHeight;
                // pictureUrl rides in the third field of the View and Save commands, so the
                // selection carries it; Go Back carries 0.
                drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10, wrapText(pictureNotice, 0, 5, textY, 1, 0, 0, screenHeight, normalFont, bufferGraphics, 0, 0), "View picture",
                        "24=0=" + pictureUrl + "=0=", 0),
                        "Save picture", "24=1=" + pictureUrl + "=0=",
                        1), "Go Back", "24=2=0=0=", 2);
                lastRowIndex = 2;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 25:
            {
                titleText = "Voice message";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                int textY = itemYPositions[getState()] + lineHeight;
                // voiceUrl rides in the third field of the Play command, as pictureUrl does on
                // the picture screen.
                drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10, wrapText(voiceNotice, 0, 5, textY, 1, 0, 0, screenHeight, normalFont, bufferGraphics, 0, 0), "Play message",
                        "25=0=" + voiceUrl + "=0=", 0), "Go Back",
                        "25=1=0=0=", 1);
                lastRowIndex = 1;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = "Back"; }
                drawToolbar(2, bufferGraphics);
                break;
            }
            case 26:
            {
                // Records 30 and 31 keep the two soft-key codes (the right one's default is -7); the
                // text boxes take any text, since the codes are negative.
                titleText = "Key mapping";
                subtitleText = "";
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
                drawLabelRow(bufferGraphics, 10,
                        drawLabelRow(bufferGraphics, 10,
                        drawTextBox(10, drawTextBox(10, itemYPositions[getState()], "Left soft key", 0, 43, 0, bufferGraphics), "Right soft key", 1, 44, 0, bufferGraphics),
                        "Save", "26=0=0=0=", 2), "Go Back", "26=1=0=0=", 3);
                lastRowIndex = 3;
                if(popupOpen == 0)
                { leftSoftLabel = "Select"; rightSoftLabel = ""; }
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

            // The overlays run after every screen in this order, so a popup covers an open menu
            // and the inline input box.
            drawUnreadBadge(bufferGraphics);
            if(menuOpen == 1)
            { drawItemsPage(bufferGraphics); }
            if(inlineInput == 1)
            { drawInlineInput(bufferGraphics); }
            if(popupOpen == 1)
            { drawPopup(progressWidth, popupTitle, popupText, bufferGraphics); }

            // presenceNotice must not be null; an empty string hides the indicator.
            String indicator = presenceNotice;
            if(!indicator.equals(""))
            {
                // The indicator is right-aligned, with its right edge at
                // screenWidth - 2, on a shade from 5 pixels left of it to the screen edge
                // (MicroEmulator's drawRGB throws past the edge, and the frame is then not shown).
                // Example: width 240 and 40-pixel text give a shade from x 195 to 239 and text
                // from 198 to 238.
                int indicatorWidth = normalFont.stringWidth(indicator);
                drawShade(screenWidth - indicatorWidth - 5, lineHeight + 8, indicatorWidth + 5, lineHeight, bufferGraphics);
                bufferGraphics.setColor(whiteColor);
                bufferGraphics.setFont(normalFont);
                bufferGraphics.drawString(indicator, screenWidth - 2, lineHeight + 8, Graphics.TOP | Graphics.RIGHT);
            }

            bufferGraphics.setColor(0);
            // The nick is drawn last, centred on the bottom edge, above everything else. A null
            // entryModeLabel makes drawString throw, and then the frame is not copied to the screen.
            bufferGraphics.drawString(entryModeLabel, screenWidth / 2, screenHeight, (Graphics.HCENTER | Graphics.BOTTOM));
            if(clipActive)
            {
                clipActive = false;
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            }

            // The only place a finished frame reaches the display.
            g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
            if(cacheClearRequested)
            {
                // Flushed after the copy, so this frame still used the old entries and the next
                // frame rebuilds them for the new screen.
                imageCache.clear();
                cacheTable.clear();
                System.gc();
                cacheClearRequested = false;
            }
            // Save a snapshot of the screen as a bitmap named after the current time
            if(snapshotRequested == true)
            {
                snapshotRequested = false;
                FileLoader.savePending = 1;
                // Encodes the whole finished frame, overlays included, so the saved file matches
                // what was shown.
                byte[] imgData = ChatHandler.imageToBytes(backBuffer);
                String strDate = new Date(System.currentTimeMillis()).toString();
                String fileKey = ChatHandler.dateFileName(strDate);
                FileLoader snapshotWriter = new FileLoader(imgData, "/", 2, 4, fileKey + ".bmp");
                snapshotWriter.start();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            if(debugMode == true)
            { ChatHandler.showAlert("Error702", e.getMessage(), "Back", "", 0); }
        }
    }

    /**
     * Frees both caches and the back buffer while the canvas is hidden. backBuffer stays null
     * until showNotify runs again. MicroEmulator delivers the hide after the next show, so when
     * the canvas is set current while it is already current the buffer is kept.
     */
    protected final void hideNotify() {
        imageCache.clear();
        cacheTable.clear();
        if (!isShown())
            backBuffer = null;
        System.gc();
    }

    /**
     * The new buffer is blank and uses the size measured on the first paint.
     */
    protected final void showNotify() {
        setFullScreenMode(true);
        backBuffer = javax.microedition.lcdui.Image.createImage(screenWidth, screenHeight);
    }

    /**
     * On the contacts and rooms screens, sums the unread counts of all tabs and shows icon 14 at
     * the top right when any is unread and colorSlots[3] is 1; otherwise that corner is painted
     * white. Every itemStates entry up to the tab count must be numeric.
     */
    private static void drawUnreadBadge(Graphics g) {
        int total;
        if (currentState == 5 || currentState == 6) {
            total = 0;
            int count = itemHeaders.size();
            for (int i = 0; i < count; i++) {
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
     * Three lines high at the bottom of the screen, framed twice in the accent colour, with the
     * draft wrapped inside and the two captions drawn over its bottom line.
     */
    private void drawInlineInput(Graphics g) {
        g.setFont(normalFont);
        g.setColor(whiteColor);
        g.fillRect(3, screenHeight - 3 * lineHeight, screenWidth - 6, 3 * lineHeight);
        g.setColor(accentColor);
        g.drawRect(3, screenHeight - 3 * lineHeight, screenWidth - 6, 3 * lineHeight - 2);
        g.drawRect(2, screenHeight - 3 * lineHeight - 1, screenWidth - 4, 3 * lineHeight);
        String displayText;
        // too wide for two lines: show only the last 25 characters
        if (normalFont.stringWidth(inlineText) > 2 * screenWidth - 20) {
            displayText = inlineText.substring(inlineText.length() - 25);
            wrapText(displayText, 0, 5, screenHeight - 2 * lineHeight, 1, 0x0, screenHeight - 3 * lineHeight, screenHeight - lineHeight, normalFont, g, 0, 0);
        } else {
            // Rich mode draws smiley codes as images; lines are drawn only from the top of the box
            // down to one line above the screen bottom.
            wrapText(inlineText, 0, 5, screenHeight - 2 * lineHeight, 1, 0x0, screenHeight - 3 * lineHeight, screenHeight - lineHeight, normalFont, g, 0, 0);
        }

        // leftSoftLabel and rightSoftLabel are drawn as the bottom-left and bottom-right captions,
        // and only when popupOpen is 0.
        if (popupOpen == 0) {
            leftSoftLabel = "Options";
            rightSoftLabel = "Back";
            g.setColor(0x0);
            g.drawString(leftSoftLabel, 5, screenHeight - (lineHeight + 1), Graphics.TOP | Graphics.LEFT);
            g.drawString(rightSoftLabel, screenWidth - 5, screenHeight - (lineHeight + 1), Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * The new status message goes in slot 59, and Submit is row 1.
     */
    private static void drawStatusUpdate(Graphics g) {
        titleText = "Status Update";
        subtitleText = "";
        g.setColor(whiteColor);
        g.fillRoundRect(3, lineHeight + 8, screenWidth - 6, screenHeight - 2 * lineHeight - 10, 5, 5);
        int y = itemYPositions[currentState];
        y = drawTextBox(10, y, "Set new status message", 0, 59, 0, g);
        y += 5;
        drawLabelRow(g, 10, y, "Submit", "32=0=0=0=", 1);
        lastRowIndex = 1;
        if (popupOpen == 0) {
            leftSoftLabel = "Select";
            rightSoftLabel = "Back";
        }
        drawToolbar(2, g);
    }

    /**
     * On the first run without saved settings, writes the 45 default records and loads the quick
     * texts and private chat defaults into memory. It then takes the smiley sheet from the image
     * cache, or starts its download.
     */
    public static void loadResources() {
        if(configFailed ==1)
        {
            // Shown while the defaults are written, and closed further down by clearing popupOpen
            // and repainting.
            ChatHandler.showAlert("","Installing..","Back","",1);
            configReader.open();
            // the store doesn't hold the expected 45 entries: write the defaults
            if(configReader.recordCount() !=45)
            {
                // Records go in by position and the constructor reads them back by the same
                // numbers, so the order of these adds is the storage format. Among them, record 8
                // turns emoticons on, record 11 picks the first theme and record 30 turns images
                // on.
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
                // Only the quick texts and the two private chat values reach memory now; the other
                // defaults take effect when the constructor next reads the store.
                contentStrings[30] = configReader.read(19);
                contentStrings[31] = configReader.read(20);
                contentStrings[32] = configReader.read(21);
                contentStrings[33] = configReader.read(22);
                contentStrings[34] = configReader.read(23);
                contentStrings[35] = configReader.read(24);
                contentStrings[36] = configReader.read(25);
                contentStrings[37] = configReader.read(26);
                contentStrings[38] = configReader.read(27);
                contentStrings[39] = configReader.read(28);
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
                // configFailed is reset only in this branch. When the store already holds 45
                // records it stays 1.
                configFailed =0;
            }
            configReader.close();
            // Closes the install alert and clears any progress bar before redrawing.
            popupOpen =0;
            progressWidth=0;
            max99.canv.repaint();
        }
        // On a cache miss the method returns without setting smileysImage or calling
        // ChatHandler.loadSmileys.
        Image pic = ImageCache.get("MAX99_3", "smileys");
        if (pic == null) {
            // smileys not stored yet: download them
            ImageLoader loader = new ImageLoader(baseUrl + "smileys/f.png", "smileys", -3, 0);
            loader.start();
            return;
        }

        smileysImage = pic;
        ChatHandler.loadSmileys();
    }

    /**
     * Target name in slot 45, then the Private Chat button at row 1.
     */
    private static void drawPrivateChat(Graphics g) {
        titleText = "Private Chat";
        subtitleText = "";
        g.setColor(whiteColor);
        g.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
        int y = itemYPositions[currentState];
        y = drawTextBox(10, y, "Enter target", 0, 45, 0, g);
        drawLabelRow(g, 10, y, "Private Chat", "27=0=0=0=", 1);
        lastRowIndex = 1;
        if (popupOpen == 0) {
            leftSoftLabel = "Select";
            rightSoftLabel = "Back";
        }
        drawToolbar(2, g);
    }

    /**
     * Four button rows, then a volume label and bar. The volume stays between 0 and 10 through
     * LEFT and RIGHT, and it is not a focusable row.
     */
    private void drawAudioPlayer(Graphics g) {
        titleText = "Audio Player";
        subtitleText = "";
        g.setColor(whiteColor);
        g.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);

        int y = itemYPositions[currentState];
        y = drawLabelRow(g, 10, y, "Open file", "33=0=0=0=", 0);
        y = drawLabelRow(g, 10, y, "Pause", "33=1=0=0=", 1);
        y = drawLabelRow(g, 10, y, "Resume", "33=2=0=0=", 2);
        y = drawLabelRow(g, 10, y, "Stop", "33=3=0=0=", 3);
        String volumeLabel = "Volume[" + AudioSettings.volume + "]";
        int textY = wrapText(volumeLabel, 0, 5, y + lineHeight, 1, 0x0, 0, screenHeight, normalFont, g, 0, 0);
        g.setColor(accentColor);
        // Each volume step is a tenth of the bar. Example: width 240 gives 22 pixels per step, so
        // volume 10 fills 220 pixels of the 222-pixel frame.
        g.fillRect(10, textY, (screenWidth - 20) / 10 * AudioSettings.volume, 10);
        g.drawRect(9, textY - 1, screenWidth - 18, 10 + 1);
        lastRowIndex = 3;
        if (popupOpen == 0) {
            leftSoftLabel = "Select";
            rightSoftLabel = "Back";
        }
        drawToolbar(2, g);
    }

    private void drawAbout(Graphics g) {
        titleText = "About";
        subtitleText = "";
        g.setColor(whiteColor);
        g.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
        int y = itemYPositions[currentState];
        // The first line uses palette entry 2; the lines below use entry 0.
        y = wrapText("ChatApp 2.06 beta released at 24 May, 2010", 0, 5, y + lineHeight, 1, 2, 0, screenHeight, normalFont, g, 0, 0);
        y = wrapText("Website: www.chatapp.example", 0, 5, y, 1, 0, 0, screenHeight, normalFont, g, 0, 0);
        y = wrapText("Wap site: wap.chatapp.example", 0, 5, y, 1, 0, 0, screenHeight, normalFont, g, 0, 0);
        y = wrapText("Forum: forum.chatapp.example", 0, 5, y, 1, 0, 0, screenHeight, normalFont, g, 0, 0);
        y = wrapText("contact email: contact@chatapp.example", 0, 5, y, 1, 0, 0, screenHeight, normalFont, g, 0, 0);
        String platform = System.getProperty("microedition.platform");
        if (platform == null || platform.equals("")) {
            platform = "Unknown";
        }

        y = wrapText("Platform: " + platform, 0, 5, y, 1, 0, 0, screenHeight, normalFont, g, 0, 0);
        String copyright = "Copyright " + "\u00A9" + " 2009 ChatApp team";
        y = wrapText(copyright, 0, 5, y, 1, 0, 0, screenHeight, normalFont, g, 0, 0);
        drawLabelRow(g, 10, y, "Close", "29=0=0=0=", 0);
        lastRowIndex = 0;
        if (popupOpen == 0) {
            leftSoftLabel = "Select";
            rightSoftLabel = "Back";
        }
        drawToolbar(2, g);
    }

    /**
     * Lays the visible emoticons out in rows of emoticonsPerRow cells, 18 pixels apart and
     * centred. The focused cell gets a red frame, its label shows at the top of the content area
     * and its code becomes activeKey for Insert and FIRE.
     */
    private void drawEmoticonMenu(Graphics g) {
        titleText = "Insert Emoticon";
        subtitleText = "";
        g.setColor(whiteColor);
        g.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
        g.setColor(0x0);
        g.setFont(normalFont);

        // itemYPositions[21] starts at 0, so the first grid row lands just below the label strip.
        int y = itemYPositions[currentState] + 2 * lineHeight + 15;
        int startX = (screenWidth - emoticonsPerRow * 18) / 2;
        int x = startX;
        // index counts only visible emoticons, so it is compared with selectedRows[21] instead of
        // the smiley index i.
        int index = -1;

        // lay out the emoticons in a grid of 18-pixel cells, skipping "?" entries
        for (int i = 0; i <= smileyCount; i++) {
            if (!emoticonLabels.elementAt(i).toString().equals("?")) {
                index++;
                // A new row starts whenever index is a multiple of the row length. Example: 12 per
                // row puts index 13 in the second row, second cell.
                if (index % emoticonsPerRow == 0) {
                    x = startX;
                    y += 18;
                } else {
                    x += 18;
                }

                if (index == selectedRows[currentState]) {
                    activeKey = emoticonCodes.elementAt(i).toString();
                    g.setColor(accentColor);
                    g.fillRect(5, lineHeight + 12, normalFont.stringWidth(emoticonLabels.elementAt(i).toString()) + 15, lineHeight + 2);
                    g.setColor(0x0);
                    g.drawString(emoticonLabels.elementAt(i).toString(), 10, lineHeight + 12, Graphics.LEFT | Graphics.TOP);
                    // The cell's extent is stored and scrolled into view like any list row.
                    rowTops[currentState] = y - 16;
                    rowBottoms[currentState] = y + 2;
                    adjustScroll(rowTops[currentState], rowBottoms[currentState]);
                    g.setColor(255, 0, 0);
                    g.drawRect(x - 2, y - 16, 18, 18);
                }
                drawSmiley(x, y, i, g);
            }
        }

        if (popupOpen == 0) {
            leftSoftLabel = "Insert";
            rightSoftLabel = "Back";
        }
        drawToolbar(2, g);
    }

    /**
     * The captcha image is drawn at the list start and pushes the code box down by its height.
     */
    private static void drawCaptcha(Graphics g) {
        titleText = "Captcha";
        subtitleText = "";
        g.setColor(whiteColor);
        g.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
        int y = itemYPositions[currentState];
        if (captchaImage != null) {
            g.drawImage(captchaImage, 5, y, Graphics.LEFT | Graphics.TOP);
            y += captchaImage.getHeight();
        }

        y = drawTextBox(10, y, "Enter captcha code", 0, 58, 0, g);
        drawLabelRow(g, 10, y, "Join Room", "31=1=0=0=", 1);
        lastRowIndex = 1;
        if (popupOpen == 0) {
            leftSoftLabel = "Select";
            rightSoftLabel = "Back";
        }
        drawToolbar(2, g);
    }

    /**
     * Four login blocks, each an ID box, a password box shown as stars and two buttons, use slots
     * 50 to 57 in pairs; a checkbox and two buttons follow. Rows run 0 to 18 in drawing order.
     */
    private static void drawSetup(Graphics g) {
        titleText = "Setup";
        subtitleText = "";
        g.setColor(whiteColor);
        g.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
        int y = itemYPositions[currentState];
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
        y = drawCheckItem(10, y, "Auto login all IMs", "[checkbox]=9", 16, checkboxStates[9], g);
        y = drawLabelRow(g, 10, y, "Save", "30=8=0=0=", 17);
        y = drawLabelRow(g, 10, y, "Login configured IMs", "30=9=0=0=", 18);
        lastRowIndex = 18;
        if (popupOpen == 0) {
            leftSoftLabel = "Select";
            rightSoftLabel = "Back";
        }
        drawToolbar(2, g);
    }

    private void drawRoomList(Graphics g)
    {
        // roomList must split into at least 20 entries, each containing "]" with at least one
        // character after it. The label is whatever follows "] ", so "[x] Lobby" gives "Lobby".
        menuItems = ChatHandler.splitString(roomList, ';');
        int i = 0;
        while (i < 20)
        {
            int pos = menuItems[i].indexOf("]");
            roomNames[i] = menuItems[i].substring(pos + 2);
            i++;
        }
        if (!chatRoomsData.equals("")) {
            chatRoomNames = ChatHandler.splitString(chatRoomsData, ';');
        }

        g.setColor(whiteColor);
        g.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
        int itemIndex = 0;
        int y = itemYPositions[currentState];

        // The section headers stand for enabledMenus 3, 8, 4 and 5, which decide whether each
        // section's rooms are drawn. Row numbers run on through whatever is open, so they change
        // when a section collapses.
        y = drawRow(5, y, "Favourite rooms", "", 0, 3, g);
        if (enabledMenus[3] == 1) {
            // Room commands read "6=<position>=<kind>=<name>=", with kind 1 for chat rooms, 2 for
            // play rooms and 5 for entries from chatRoomsData.
            y = drawMenuItem(10, y, menuItems[0], "", "6=0=1=" + roomNames[0] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[1], "", "6=0=1=" + roomNames[1] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[2], "", "6=0=1=" + roomNames[2] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[3], "", "6=0=1=" + roomNames[3] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[4], "", "6=0=1=" + roomNames[4] + "=", ++itemIndex, 0, g);
        }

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
            y = drawMenuItem(10, y, menuItems[5], "", "6=0=1=" + roomNames[5] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[6], "", "6=1=1=" + roomNames[6] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[7], "", "6=2=1=" + roomNames[7] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[8], "", "6=3=1=" + roomNames[8] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[9], "", "6=4=1=" + roomNames[9] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[10], "", "6=5=1=" + roomNames[10] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[11], "", "6=6=1=" + roomNames[11] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[12], "", "6=7=1=" + roomNames[12] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[13], "", "6=8=1=" + roomNames[13] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[14], "", "6=9=1=" + roomNames[14] + "=", ++itemIndex, 0, g);
            // A small gap before the button row.
            y += 6;
            y = drawLabelRow(g, 10, y, "More rooms", "6=0=0=0=", ++itemIndex);
        }
        y = drawRow(5, y, "Play rooms", "", ++itemIndex, 5, g);
        if (enabledMenus[5] ==1) {
            y = drawMenuItem(10, y, menuItems[15], "", "6=0=2=" + roomNames[15] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[16], "", "6=1=2=" + roomNames[16] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[17], "", "6=2=2=" + roomNames[17] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[18], "", "6=3=2=" + roomNames[18] + "=", ++itemIndex, 0, g);
            y = drawMenuItem(10, y, menuItems[19], "", "6=4=2=" + roomNames[19] + "=", ++itemIndex, 0, g);
            y += 6;
            y = drawLabelRow(g, 10, y, "More Play rooms", "6=1=0=0=", ++itemIndex);
        }

        // Every screen sets lastRowIndex to the index of its last focusable row. Here that index
        // depends on which sections are expanded.
        lastRowIndex = itemIndex;

        // The menu arrays are replaced on every paint of this screen, so its menu always shows
        // these captions.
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

        if (popupOpen == 0) {
            if (menuOpen == 0) {
                leftSoftLabel = "Menu";
                rightSoftLabel = "Refresh";
            } else {
                leftSoftLabel = "Select";
                rightSoftLabel = "Back";
            }
        }

        titleText = "Contacts";
        subtitleText = "Rooms";
        drawToolbar(1, g);
    }

    /**
     * Draws the popup over a dark panel. A nonzero popupType gives a progress box; otherwise the
     * text is measured first, then shown either in a full-height panel or in a panel just tall
     * enough, placed above the bottom bar.
     */
    private void drawPopup(int popupType, String title, String message, Graphics g) {
        drawBackPanel(g);
        if (popupType != 0) {
            g.setColor(whiteColor);
            // Progress box: 50 pixels tall and centred, with the message at the top and the bar
            // below. Example: height 320 puts it from 135 to 185.
            drawShade(10, screenHeight / 2 - 25, screenWidth - 20, 50, g);
            g.setColor(accentColor);
            g.drawRect(10, screenHeight / 2 - 25, screenWidth - 20, 50);
            g.drawRect(11, screenHeight / 2 - 24, screenWidth - 22, 48);
            g.setColor(whiteColor);
            drawFittedText(15, screenHeight / 2 - 23, screenWidth - 30, message, normalFont, 2, g);
            GradientPainter.drawGradientRect(g, colorFocus, 0x303030, 15, screenHeight / 2 + 5, progressWidth, lineHeight - 2, 0);
            g.setColor(accentColor);
            g.drawRect(14, screenHeight / 2 + 3, screenWidth - 28, lineHeight);
        } else {
            g.setFont(boldFont);
            g.setColor(0x000000);
            // Measuring with collect 1 draws nothing; lines above minY are not kept but still
            // counted in the returned y, so the result is the text height. Example: three wrapped
            // lines at lineHeight 16 return 48.
            int startY = 0;
            // measure the message height first, without drawing it
            popupTextBottom = wrapText(message, 0, 15, startY, 0, 1, (2 * lineHeight) + 16, screenHeight - 25, normalFont, g, 1, 0);
            // Tall text or a header image needs the full panel. Example: height 320 and lineHeight
            // 16 switch at 240 pixels of text.
            if (popupTextBottom >= screenHeight - lineHeight * 5 || headerImage != null) {
                GradientPainter.drawTaperedGradient(g, colorFocus, 0x303030, 9, 12, screenWidth - 18, lineHeight + 4, 0, 3);
                if (headerImage != null) {
                    // With an image the text starts below it and one line further down.
                    startY = headerImage.getHeight() + lineHeight;
                }
                g.setColor(whiteColor);
                drawShade(9, lineHeight + 20, screenWidth - 18, screenHeight - lineHeight - lineHeight - 25, g);
                // popupScrollY offsets both the text and the header image, so it acts as the
                // vertical scroll of this panel.
                popupTextBottom = wrapText(message, 0, 15, startY + lineHeight + 20 + lineHeight + popupScrollY, 0, whiteColor, (2 * lineHeight) + 16, screenHeight - lineHeight, normalFont, g, 0, 0);
                g.setColor(0x000000);
                // The title is drawn black one pixel down and left, then white, giving a shadow.
                g.drawString(title, 15, 13, Graphics.TOP | Graphics.LEFT);
                g.setColor(whiteColor);
                g.drawString(title, 16, 12, Graphics.TOP | Graphics.LEFT);
                g.setColor(0, 0, 0);
                g.setFont(normalFont);
                if (headerImage != null) {
                    g.drawImage(headerImage, screenWidth / 2, (2 * lineHeight) + 16 + popupScrollY, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                // Short form: the title bar sits just above a shaded block as tall as the measured
                // text, so the popup ends near the bottom bar.
                GradientPainter.drawTaperedGradient(g, colorFocus, 0x303030, 9, screenHeight - (3 * lineHeight) - popupTextBottom, screenWidth - 18, lineHeight + 4, 0, 3);
                g.setColor(whiteColor);
                drawShade(9, screenHeight - (3 * lineHeight) - popupTextBottom + lineHeight + 7, screenWidth - 18, popupTextBottom, g);
                // popupTextBottom is overwritten by the drawing call below, so the measured height is
                // kept here for placing the title. With screenHeight 320, lineHeight 16 and height
                // 60, the title bar starts at y 212.
                int measuredHeight = popupTextBottom;
                popupTextBottom = wrapText(message, 0, 15, screenHeight - popupTextBottom + lineHeight + 7 - (2 * lineHeight), 0, whiteColor, (2 * lineHeight) + 16, screenHeight, normalFont, g, 0, 0);
                g.setColor(0x000000);
                g.drawString(title, 15, screenHeight - (3 * lineHeight) - measuredHeight, Graphics.TOP | Graphics.LEFT);
                g.setColor(whiteColor);
                g.drawString(title, 16, (screenHeight - (3 * lineHeight) - measuredHeight) - 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0, 0, 0);
                g.setFont(normalFont);
            }
        }
    }

    /**
     * Draws the selected tab's messages, newest at the bottom. ChatHandler.lock is held for the
     * whole draw, so code that changes the message Vectors under the same lock cannot run between
     * the reads.
     */
    private static void drawMessages(int emoticonMode, Graphics g) {
        synchronized (ChatHandler.lock) {
            int startIdx = 0;
            int msgCount;
            // At 80 or more messages the tab is first passed to ChatHandler.dispatchCommand, and
            // the count is read again afterwards.
            if ((msgCount = ((Vector)lineSenders.elementAt(selectedIndex)).size()) >= 80) {
                ChatHandler.dispatchCommand("", "", "", "", selectedIndex, 0, 2);
            }
            try {
                msgCount = ((Vector)lineSenders.elementAt(selectedIndex)).size();
                // The tabCounters entry is this conversation's scroll offset. At offset 0 with
                // more messages than visibleMessageCount rows, only the newest visibleMessageCount are drawn.
                if (msgCount > visibleMessageCount && Integer.parseInt("" + tabCounters.elementAt(selectedIndex)) == 0) {
                    startIdx = msgCount - visibleMessageCount;
                } else {
                    Integer.parseInt("" + tabCounters.elementAt(selectedIndex));
                }
                // Example: lineHeight 16, height 320 and 20 rows give 44 + 320 - 304 = 60 pixels
                // of overflow, so the start becomes 44 - 60 + 16 - 3 = -3 and the last row's
                // bottom lands at 301.
                int drawStartY = (2 * lineHeight) + 12;
                int overflow;
                if ((overflow = drawStartY + (msgCount - startIdx) * lineHeight - (screenHeight - lineHeight)) > 0) {
                    drawStartY = drawStartY - overflow + lineHeight - 3;
                }
                // Stored before the scroll offset is added; the UP key adds the offset to it when
                // deciding whether to scroll.
                itemValues.setElementAt(new Integer(drawStartY), selectedIndex);
                drawStartY += Integer.parseInt("" + tabCounters.elementAt(selectedIndex));
                int rowIdx = 0;
                int nameColor;
                int i = startIdx;
                for (int drawX, curColor; i < msgCount; i++, rowIdx++) {
                    // lineTextColors holds the text colour of each message, and lineNameColors the colour
                    // of its sender name.
                    curColor = Integer.parseInt("" + ((Vector)lineTextColors.elementAt(selectedIndex)).elementAt(i));
                    // A name colour of -1 is chosen from the sender: palette 12 for the tab's own
                    // title, 3 for the user's name in slot 5 and 4 for anyone else.
                    if ((nameColor = Integer.parseInt("" + ((Vector)lineNameColors.elementAt(selectedIndex)).elementAt(i))) == -1) {
                        if (("" + ((Vector)lineSenders.elementAt(selectedIndex)).elementAt(i)).compareTo("" + itemHeaders.elementAt(selectedIndex)) == 0) {
                            nameColor = 12;
                        } else if (("" + ((Vector)lineSenders.elementAt(selectedIndex)).elementAt(i)).compareTo(contentStrings[5]) == 0) {
                            nameColor = 3;
                        } else {
                            nameColor = 4;
                        }
                    }
                    drawX = 5;
                    // A sender of "-1" marks a line without a name, so the text starts at x 5.
                    if (!((Vector)lineSenders.elementAt(selectedIndex)).elementAt(i).toString().equals("-1")) {
                        // Names wider than half the screen are clipped to that half and followed
                        // by ": ".
                        if (normalFont.stringWidth("" + ((Vector)lineSenders.elementAt(selectedIndex)).elementAt(i)) > screenWidth / 2) {
                            g.setColor(nameColor);
                            if (nameColor < colorPalette.length) {
                                g.setColor(colorPalette[nameColor]);
                            }
                            drawFittedText(5, rowIdx * lineHeight + drawStartY, screenWidth / 2 - 5, "" + ((Vector)lineSenders.elementAt(selectedIndex)).elementAt(i), normalFont, 0, g);
                            drawX = screenWidth / 2 - 2;
                            g.drawString(": ", drawX, rowIdx * lineHeight + drawStartY, Graphics.BOTTOM | Graphics.LEFT);
                            drawX += 5;
                        } else if (rowIdx * lineHeight + drawStartY <= screenHeight + lineHeight && rowIdx * lineHeight + drawStartY >= -lineHeight) {
                            // Names that fit go through drawRichText only when the row lies within
                            // one line of the screen, which skips rendering for rows scrolled
                            // away.
                            drawX = drawRichText("" + ((Vector)lineSenders.elementAt(selectedIndex)).elementAt(i) + ": ", 5, rowIdx * lineHeight + drawStartY, nameColor, g);
                        }
                    }
                    for (int j = 0; j < ((Vector)((Vector)lineTexts.elementAt(selectedIndex)).elementAt(i)).size(); j++) {
                        // A fragment starting with the marker that splitSmileys writes is a smiley
                        // reference. It must split into exactly two fields, the second being the
                        // smiley index, or "Error" is drawn in its place.
                        if (((Vector)((Vector)lineTexts.elementAt(selectedIndex)).elementAt(i)).elementAt(j).toString().indexOf("\u0016\u0017\u0018;") == 0) {
                            String[] imgParts;
                            if ((imgParts = ChatHandler.splitString(((Vector)((Vector)lineTexts.elementAt(selectedIndex)).elementAt(i)).elementAt(j).toString(), ';')).length != 2) {
                                drawX = drawColoredText("Error", drawX, rowIdx * lineHeight + drawStartY, curColor, normalFont, 0, g);
                            } else if (emoticonMode == 1) {
                                // With emoticons on the image is drawn; otherwise the code text is
                                // written in the message colour.
                                drawX = drawSmiley(drawX, rowIdx * lineHeight + drawStartY, Integer.parseInt(imgParts[1]), g);
                            } else {
                                drawX = drawColoredText(emoticonCodes.elementAt(Integer.parseInt(imgParts[1])).toString(), drawX, rowIdx * lineHeight + drawStartY, curColor, normalFont, 0, g);
                            }
                        } else if (rowIdx * lineHeight + drawStartY <= screenHeight + lineHeight && rowIdx * lineHeight + drawStartY >= -lineHeight) {
                            drawX = drawColoredText("" + ((Vector)((Vector)lineTexts.elementAt(selectedIndex)).elementAt(i)).elementAt(j), drawX, rowIdx * lineHeight + drawStartY, curColor, normalFont, 0, g);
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
     * unreadFlags. Entries of itemStates are parsed as integers and summed, so a non-numeric
     * entry ends in the catch.
     */
    private static void updateNavState() {
        int i = 0;
        try {
            itemStates.setElementAt("0", selectedIndex);
            countBefore = 0;
            countAfter = 0;
            int total;
            // Example in mode 0: five tabs and selectedIndex 1 make tabs 1 and 2 visible, so tab 0
            // counts as before and tabs 3 and 4 as after; the neighbour flag needs tab 2's state
            // to be exactly "1".
            if (mode == 0) {
                for (i = 0; i < selectedIndex; ++i) {
                    countBefore += Integer.parseInt("" + itemStates.elementAt(i));
                }
                total = itemHeaders.size();
                for (i = selectedIndex + 2; i < total; ++i) {
                    countAfter += Integer.parseInt("" + itemStates.elementAt(i));
                }
                if (countBefore > 0) {
                    unreadFlags[0] = 1;
                }
                else {
                    unreadFlags[0] = 0;
                }
                if (countAfter > 0) {
                    unreadFlags[3] = 1;
                }
                else {
                    unreadFlags[3] = 0;
                }
                unreadFlags[1] = 0;
                if (selectedIndex < itemHeaders.size() - 1) {
                    if (itemStates.elementAt(selectedIndex + 1).toString().compareTo("1") == 0) {
                        unreadFlags[2] = 1;
                    }
                    else {
                        unreadFlags[2] = 0;
                    }
                }
                else {
                    unreadFlags[2] = 0;
                }
            }
            else if (mode == 1) {
                // Mode 1 mirrors it: the visible pair is selectedIndex - 1 and selectedIndex, so
                // both sums skip those two tabs.
                for (i = 0; i < selectedIndex - 1; ++i) {
                    countBefore += Integer.parseInt("" + itemStates.elementAt(i));
                }
                total = itemHeaders.size();
                for (i = selectedIndex + 1; i < total; ++i) {
                    countAfter += Integer.parseInt("" + itemStates.elementAt(i));
                }
                if (countBefore > 0) {
                    unreadFlags[0] = 1;
                }
                else {
                    unreadFlags[0] = 0;
                }
                if (countAfter > 0) {
                    unreadFlags[3] = 1;
                }
                else {
                    unreadFlags[3] = 0;
                }
                unreadFlags[2] = 0;
                if (selectedIndex > 0) {
                    if (itemStates.elementAt(selectedIndex - 1).toString().compareTo("1") == 0) {
                        unreadFlags[1] = 1;
                    }
                    else {
                        unreadFlags[1] = 0;
                    }
                }
                else {
                    unreadFlags[1] = 0;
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

    /**
     * Draws the header tabs, the bottom bar with its captions and the frame around the content.
     * activeTab 0 highlights the left tab, 1 the right tab and 2 draws a single tab.
     */
    private static void drawToolbar(int activeTab, Graphics g) {
        if (clipActive) {
            return;
        }
        g.setColor(whiteColor);
        g.fillRect(0, 0, screenWidth, lineHeight + 7);
        g.setColor(accentColor);
        // Thin accent strips at both lower corners, then the gradient bottom bar starting one line
        // above the bottom edge.
        g.fillRect(0, screenHeight - lineHeight - 2, 2, 27);
        g.fillRect(screenWidth - 2, screenHeight - lineHeight - 2, 2, 27);
        GradientPainter.drawGradientRect(g, colorFocus, 0x303030, 0, screenHeight - lineHeight, screenWidth, 25, 0);
        g.setFont(boldFont);
        // Each tab is half the width less 10. Example: width 240 gives 110, and the second tab
        // starts at x 120.
        int halfW = screenWidth / 2 - 10;
        if (activeTab == 0) {
            GradientPainter.drawTaperedGradient(g, accentColor, colorAccent, 10, 2, halfW, lineHeight + 6, 0, 2);
            g.setColor(whiteColor);
            drawFittedText(10, lineHeight + 4, halfW - 4, titleText, boldFont, 1, g);
            // The inactive tab takes the accent colour when the neighbour it stands for has unread
            // text.
            int tabBgColor = (unreadFlags[2] == 1 && colorSlots[2] == 1 && currentState == 7) ? accentColor : colorAccent;
            GradientPainter.drawTaperedGradient(g, tabBgColor, whiteColor, halfW + 10, 2, halfW, lineHeight + 6, 0, 2);
            g.setColor(150, 150, 150);
            g.drawLine(halfW + 10, 3, halfW + 10, lineHeight + 5);
            g.drawLine(halfW + 11, 4, halfW + 11, lineHeight + 5);
            g.setColor(0x000000);
            drawFittedText(halfW + 10, lineHeight + 4, halfW - 4, subtitleText, normalFont, 1, g);
            if (unreadFlags[0] == 1 && colorSlots[0] == 1 && currentState == 7) {
                // The left arrow shows when tabs before the visible pair have unread text.
                g.drawImage(icons[12], 1, (lineHeight + 6) / 2, Graphics.VCENTER | Graphics.LEFT);
            }
            if (unreadFlags[3] == 1 && colorSlots[3] == 1 && currentState == 7) {
                // Placed at x 231 for width 240, just right of the second tab.
                g.drawImage(icons[14], screenWidth / 2 + halfW + 1, (lineHeight + 6) / 2, Graphics.VCENTER | Graphics.LEFT);
            }
        } else if (activeTab == 1) {
            int tabBgColor = (unreadFlags[1] == 1 && colorSlots[1] == 1 && currentState == 7) ? accentColor : colorAccent;
            GradientPainter.drawTaperedGradient(g, tabBgColor, whiteColor, 10, 2, halfW, lineHeight + 6, 0, 2);
            g.setColor(0x000000);
            drawFittedText(10, lineHeight + 4, halfW - 4, titleText, normalFont, 1, g);
            g.setColor(accentColor);
            g.setColor(150, 150, 150);
            g.drawLine(halfW + 8, 4, halfW + 8, lineHeight + 5);
            g.drawLine(halfW + 9, 3, halfW + 9, lineHeight + 5);
            GradientPainter.drawTaperedGradient(g, accentColor, colorAccent, halfW + 10, 2, halfW, lineHeight + 6, 0, 2);
            g.setColor(whiteColor);
            drawFittedText(halfW + 10, lineHeight + 4, halfW - 4, subtitleText, boldFont, 1, g);
            if (unreadFlags[3] == 1 && colorSlots[3] == 1 && currentState == 7) {
                g.drawImage(icons[14], screenWidth / 2 + halfW + 1, (lineHeight + 6) / 2, Graphics.VCENTER | Graphics.LEFT);
            }
            if (unreadFlags[0] == 1 && colorSlots[0] == 1 && currentState == 7) {
                g.drawImage(icons[12], 2, (lineHeight + 6) / 2, Graphics.VCENTER | Graphics.LEFT);
            }
        } else if (activeTab == 2) {
            g.setColor(150, 150, 150);
            g.drawLine(halfW + 10, 3, halfW + 10, lineHeight + 5);
            g.drawLine(halfW + 11, 4, halfW + 11, lineHeight + 5);
            GradientPainter.drawTaperedGradient(g, accentColor, colorAccent, 10, 2, halfW, lineHeight + 6, 0, 2);
            g.setColor(whiteColor);
            drawFittedText(12, lineHeight + 4, halfW - 4, titleText, boldFont, 1, g);
        }
        g.setFont(normalFont);
        g.setColor(accentColor);
        // Two rounded frames around the content area, one pixel apart.
        g.drawRoundRect(0, lineHeight + 7, screenWidth - 1, screenHeight - 2 * lineHeight - 8, 6, 6);
        g.drawRoundRect(1, lineHeight + 6, screenWidth - 3, screenHeight - 2 * lineHeight - 7, 6, 6);
        g.setColor(whiteColor);
        // Footer labels. The first is left-aligned and the second right-aligned.
        g.drawString(leftSoftLabel, 5, screenHeight - (lineHeight + 1), Graphics.TOP | Graphics.LEFT);
        g.drawString(rightSoftLabel, screenWidth - 5, screenHeight - (lineHeight + 1), Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws a section header with an arrow icon, label, value and a plus or minus for its
     * enabledMenus flag. Rows above the top or below the bottom are skipped but still advance y,
     * so later rows keep their places.
     */
    private static int drawRow(int style, int yPos, String label, String value, int itemIndex, int menuIndex, Graphics g) {
        if (yPos > screenHeight || yPos < 0) {
            return yPos + lineHeight + 6;
        }
        g.setFont(normalFont);
        g.setColor(accentColor);
        g.drawRect(5, yPos, screenWidth - 8 - 5, lineHeight + 4);
        g.setColor(colorAccent);
        GradientPainter.drawGradientRect(g, colorAccent, colorLight, 25, yPos, screenWidth - 5 - 28, lineHeight + 4, 0);
        if (selectedRows[currentState] == itemIndex) {
            // The fourth field carries menuIndex, the enabledMenus entry this header stands for.
            activeKey = "-1=-1=[group]=" + menuIndex + "=";
            rowTops[currentState] = yPos;
            rowBottoms[currentState] = yPos + lineHeight + 6;
            adjustScroll(rowTops[currentState], rowBottoms[currentState]);
            g.setColor(accentColor);
            g.drawRect(5, yPos, screenWidth - 8 - 5, lineHeight + 4);
            GradientPainter.drawGradientRect(g, accentColor, colorMedium, 25, yPos, screenWidth - 5 - 28, lineHeight + 4, 0);
            g.setColor(whiteColor);
            drawFittedText(32, yPos + lineHeight + 2, screenWidth - 5 - 36, label, boldFont, 0, g);
            g.setColor(80, 80, 80);
            // The value starts after the label measured in the bold font in both branches, so it
            // does not move when focus changes.
            int labelEnd = 32 + boldFont.stringWidth(label) + 5;
            drawFittedText(labelEnd, yPos + lineHeight + 2, screenWidth - 5 - 36, value, normalFont, 0, g);
        } else {
            g.setColor(0x000000);
            drawFittedText(30, yPos + lineHeight + 2, screenWidth - 5 - 36, label, normalFont, 0, g);
            g.setColor(80, 80, 80);
            int valueStart = 32 + boldFont.stringWidth(label) + 5;
            drawFittedText(valueStart, yPos + lineHeight + 2, screenWidth - 5 - 36, value, normalFont, 0, g);
        }
        g.drawImage(arrowIcon, 8, yPos + 3, Graphics.TOP | Graphics.LEFT);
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

/**
 * Canvas with static helpers that draw menus, lists, check and radio items and text boxes. State
 * for each screen is kept in arrays indexed by currentState: itemYPositions holds the y where the first row
 * is drawn, selectedRows the selected row index, and rowTops and rowBottoms that row's vertical
 * extent.
 */
    private static int drawMenuItem(int x, int y, String label, String detail, String key, int rowIndex, int iconIndex, Graphics graphics) {
        if (y > screenHeight + 40) return y + lineHeight + 2;
        if (y < -40) return y + lineHeight + 2;
        graphics.setFont(normalFont);
        graphics.setColor(whiteColor);
        graphics.fillRect(10, y, 25, lineHeight + 2);
        graphics.setColor(colorLight);
        graphics.drawRect(10, y, screenWidth - 8 - 10, lineHeight + 2);
        // Alternate rows use the two light theme colours.
        if (rowIndex % 2 == 0) {
            graphics.setColor(colorHighlight);
        } else {
            graphics.setColor(colorLight);
        }
        graphics.fillRect(25 + 5, y, screenWidth - 10 - 28, lineHeight + 2);
        // A row is selected when its index matches the stored selection for this screen. Drawing
        // it records activeKey and its extent and scrolls it into view.
        if (selectedRows[currentState] == rowIndex) {
            activeKey = key;
            graphics.setFont(boldFont);
            rowTops[currentState] = y;
            rowBottoms[currentState] = y + lineHeight + 2;
            adjustScroll(rowTops[currentState], rowBottoms[currentState]);
            graphics.setColor(whiteColor);
            graphics.setColor(colorMedium);
            if (!detail.equals("")) {
                // Unless detailTicks is 0, the detail text shown is whatever detailText already
                // held.
                if (detailTicks == 0) {
                    hintText = detail;
                    detailText = detail;
                }
                // A selected item with detail text takes two rows
                rowTops[currentState] = y;
                rowBottoms[currentState] = y + 2 * (lineHeight + 2);
                adjustScroll(rowTops[currentState], rowBottoms[currentState]);
                GradientPainter.drawGradientRect(graphics, colorAccent, accentColor, 10, y, screenWidth - 10 - 8, 2 * (lineHeight + 2), 0);
                graphics.setColor(0);
                // The label is drawn black, then white one pixel up and left, giving a shadow on
                // the gradient.
                drawFittedText(12 + 5 + 1, y + lineHeight + 2, screenWidth - 10 - 34, label, boldFont, 0, graphics);
                graphics.setColor(whiteColor);
                drawFittedText(12 + 5, y + lineHeight + 1, screenWidth - 10 - 14, label, boldFont, 0, graphics);
                graphics.setColor(whiteColor);
                drawFittedText(12 + 5, y + 2 * (lineHeight + 1), screenWidth - 20 - 5, detailText, normalFont, 3, graphics);
                detailWidth = 12 + 5 + normalFont.stringWidth(hintText);
                // With detail the icon moves to the right edge; icons[iconIndex] must be one the
                // constructor loaded.
                graphics.drawImage(icons[iconIndex], screenWidth - 25, y + 2, Graphics.TOP | Graphics.LEFT);
                return y + 2 * (lineHeight + 2);
            }
            GradientPainter.drawGradientRect(graphics, accentColor, colorAccent, 30, y, screenWidth - 10 - 28, lineHeight + 2, 0);
            graphics.setColor(whiteColor);
            drawFittedText(37, y + lineHeight + 1, screenWidth - 10 - 34, label, boldFont, 0, graphics);
        } else {
            graphics.setColor(0);
            drawFittedText(37, y + lineHeight + 1, screenWidth - 10 - 34, label, normalFont, 0, graphics);
            if (!detail.equals("")) {
                // The grey detail text starts just after the label.
                int labelWidth = normalFont.stringWidth(label);
                graphics.setColor(180, 180, 180);
                drawFittedText(labelWidth + 40, y + lineHeight + 1, screenWidth - 20 - 30 - labelWidth, detail, normalFont, 0, graphics);
            }
        }
        graphics.drawImage(icons[iconIndex], 10 + 3, y + 2, Graphics.TOP | Graphics.LEFT);
        return y + lineHeight + 2;
    }

    /**
     * Draws a button row sized to its label plus 12 pixels, with a triple frame while focused;
     * rows more than 40 pixels off screen are only counted.
     */
    private static int drawLabelRow(Graphics graphics, int x, int y, String label, String key, int rowIndex) {
        if (y > screenHeight + 40) return y + lineHeight + 12;
        if (y < -40) return y + lineHeight + 12;
        graphics.setFont(normalFont);
        graphics.setColor(accentColor);
        // The label box is as wide as the text plus 12 pixels, and each row takes
        // lineHeight + 12.
        graphics.drawRect(10, y, normalFont.stringWidth(label) + 12, lineHeight + 6);
        GradientPainter.drawGradientRect(graphics, colorAccent, colorLight, 10, y, normalFont.stringWidth(label) + 12, lineHeight + 6, 0);
        // Focus stores the key and a row extent of lineHeight + 12, then scrolls it into view.
        if (selectedRows[currentState] == rowIndex) {
            activeKey = key;
            rowTops[currentState] = y;
            rowBottoms[currentState] = y + lineHeight + 12;
            adjustScroll(rowTops[currentState], rowBottoms[currentState]);
            graphics.setColor(colorAccent);
            graphics.drawRect(10, y, normalFont.stringWidth(label) + 12, lineHeight + 6);
            graphics.setColor(accentColor);
            graphics.drawRect(9, y - 1, normalFont.stringWidth(label) + 14, lineHeight + 8);
            graphics.drawRect(8, y - 2, normalFont.stringWidth(label) + 16, lineHeight + 10);
        }
        graphics.setColor(0);
        graphics.drawString(label, 16, y + 3, Graphics.TOP | Graphics.LEFT);
        return y + lineHeight + 12;
    }

    private static void drawShade(int x, int y, int width, int height, Graphics graphics) {
        // Fills a width by height block at (x, y) with a single ARGB value, blended because of the
        // true flag.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = -1_873_805_312;
        }
        graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
    }

    private static void drawLightShade(int x, int y, int width, int height, int argb, Graphics graphics) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = 1_342_177_280;
        }
        graphics.drawRGB(pixels, 0, width, 10 - 8, y, width, height, true);
    }

    /**
     * Draws a 16-pixel box with the label to its right and a tick image when checked is 1; each
     * item takes 23 pixels, and it is drawn even when off screen.
     */
    private static int drawCheckItem(int x, int y, String label, String key, int rowIndex, int checked, Graphics graphics) {
        graphics.setFont(normalFont);
        graphics.setColor(0);
        graphics.drawString(label, 23 + 10, y, Graphics.TOP | Graphics.LEFT);
        if (checked == 1) {
            graphics.setColor(colorAccent);
            graphics.drawRect(10, y, 16, 16);
            graphics.drawRect(11, y + 1, 14, 14);
            graphics.drawImage(checkedIcon, 10 + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(colorAccent);
            graphics.drawRect(10, y, 16, 16);
            graphics.drawRect(11, y + 1, 14, 14);
        }
        if (selectedRows[currentState] == rowIndex) {
            // For a check item, activeKey carries key in its third field.
            activeKey = "-1=-1=" + key + "=";
            rowTops[currentState] = y;
            rowBottoms[currentState] = y + 15 + 8;
            adjustScroll(rowTops[currentState], rowBottoms[currentState]);
            graphics.setColor(colorAccent);
            graphics.drawRect(10 - 1, y - 1, 16 + 2, 16 + 2);
            graphics.setColor(accentColor);
            graphics.drawRect(10 - 2, y - 2, 16 + 2 + 2, 16 + 2 + 2);
        }
        return y + 15 + 8;
    }

    /**
     * Draws the filled or empty radio image for checkedStates[radioId]; the focused item's key
     * carries radioId in its second field, with 0 and 4 after it.
     */
    private static int drawRadioItem(int x, int y, String label, int rowIndex, int radioId, int groupFirst, int groupLast, Graphics graphics) {
        graphics.setFont(normalFont);
        graphics.setColor(0);
        graphics.drawString(label, 23 + 10, y, Graphics.TOP | Graphics.LEFT);
        // checkedStates is indexed by radioId, not by the row.
        if (checkedStates[radioId] == 1) {
            graphics.drawImage(filledRadioIcon, 10, y, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(emptyRadioIcon, 10, y, Graphics.TOP | Graphics.LEFT);
        }
        if (selectedRows[currentState] == rowIndex) {
            activeKey = "[radio]=" + radioId + "=" + 0 + "=" + 4 + "=";
            rowTops[currentState] = y;
            rowBottoms[currentState] = y + 15 + 8;
            adjustScroll(rowTops[currentState], rowBottoms[currentState]);
            graphics.setColor(accentColor);
            graphics.drawRect(10 - 2, y - 2, 16 + 2, 16 + 2);
            graphics.drawRect(10 - 3, y - 3, 16 + 2 + 2, 16 + 2 + 2);
        }
        return y + 15 + 8;
    }

    /**
     * Draws the main menu bottom-up from menuCaptions and, while a submenu is open, the focused
     * row's submenu above it over a second dark layer.
     */
    private void drawItemsPage(Graphics graphics) {
        drawBackPanel(graphics);
        int count = menuCaptions.length;
        // The start y is chosen so the last row ends at screenHeight - lineHeight - 1.
        // Rows are lineHeight + 3 high. With height 320, font 16 and 4 items the start is
        // 246, and the last row spans 284..303.
        int y = screenHeight - lineHeight - 1 - (count - 1) * (lineHeight + 3);
        for (int i = 0; i < count; ++i) {
            int hasSubmenu = menuCommands[i].compareTo("") != 0 ? 1 : 0;
            // Main menu keys read "<state>=<row>=3=0=" and submenu keys "<state>=<row>=4=0=", so
            // the third field tells the two apart.
            y = drawExpandableRow(graphics, menuCaptions[i], "" + currentState + "=" + i + "=" + "3" + "=" + "0" + "=", 2, y, i, hasSubmenu, 1);
        }
        // The open submenu is drawn above the main menu
        for (int i = 0; i < count; ++i) {
            if (menuSelection != i || expandState != 1 || menuCommands[i].compareTo("") == 0) continue;
            drawBackPanel(graphics);
            int hintCount = (submenuLabels = ChatHandler.splitString(menuCommands[i], ';')).length;
            // The submenu ends ten pixels higher than the main menu and starts at x 15, so both
            // stay visible.
            int submenuY = screenHeight - lineHeight - 1 - (hintCount - 1) * (lineHeight + 3) - 10;
            for (int j = 0; j < hintCount; ++j) {
                submenuY = drawExpandableRow(graphics, submenuLabels[j], "" + currentState + "=" + j + "=" + "4" + "=" + "0" + "=", 10 + 5, submenuY, j, 0, 0);
            }
        }
    }

    /**
     * Draws one menu row whose bottom edge is y and returns the next bottom edge. Unfocused rows
     * are filled solid on the conversation screen and shaded elsewhere; the focused row records
     * its key and whether it has a submenu.
     */
    private static int drawExpandableRow(Graphics graphics, String label, String key, int x, int y, int rowIndex, int hasSubmenu, int isMainMenu) {
        Font font;
        int selection = menuSelection;
        // isMainMenu is 1 for the main menu, which is compared with menuSelection, and 0 for a
        // submenu, which is compared with focusedIndex.
        if (isMainMenu == 0) {
            selection = focusedIndex;
        }
        if (selection != rowIndex) {
            font = normalFont;
            graphics.setColor(colorLight);
            if (currentState == 7) {
                graphics.fillRect(x, y - (lineHeight + 3), screenWidth / 2 + 30, lineHeight + 3);
            } else {
                drawShade(x, y - (lineHeight + 3), screenWidth / 2 + 30, lineHeight + 3, graphics);
            }
            graphics.setColor(0, 0, 0);
        } else {
            selectedHasSubmenu = hasSubmenu;
            activeKey = key;
            font = boldFont;
            graphics.setColor(colorMedium);
            GradientPainter.drawGradientRect(graphics, colorFocus, 0, x, y - (lineHeight + 3), screenWidth / 2 + 30, lineHeight + 3, 0);
            graphics.setColor(whiteColor);
        }
        if (currentState != 7) {
            graphics.setColor(whiteColor);
        }
        if (hasSubmenu == 1) {
            // Example: x 2 and width 240 put the ">" right edge at 4 + 120 + 30 - 4 = 150, two
            // pixels inside the row.
            graphics.setFont(normalFont);
            // Rows with a submenu get a ">" anchored at its top right corner.
            graphics.drawString(">", x * 2 + screenWidth / 2 + 30 - 4, y - (lineHeight + 3), Graphics.TOP | Graphics.RIGHT);
        }
        graphics.setFont(font);
        drawFittedText(x + 10 - 5, y - 3, screenWidth / 2 + 30, label, font, 0, graphics);
        graphics.setFont(normalFont);
        return y + (lineHeight + 3);
    }

    private static void drawBackPanel(Graphics graphics) {
        // The panel runs from y = lineHeight + 8 down to screenHeight -
        // lineHeight - 1, leaving the top and bottom bars clear. With 320 and 16 it starts
        // at 24 and is 279 high. The buffer holds one ARGB value per pixel and is reallocated on
        // every call.
        int[] pixels = new int[(screenWidth - 4) * (screenHeight - 2 * lineHeight - 9)];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = -1_879_048_192;
        }
        graphics.drawRGB(pixels, 0, screenWidth - 4, 2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9, true);
    }

    /**
     * Draws the generic list screen, state 20, from listLabels. Each row's command is
     * "-1=<nextScreenCode>=[list]=<label>=", so the handler gets both the list and the chosen
     * caption.
     */
    private void drawListScreen(Graphics graphics) {
        titleText = currentTitle;
        subtitleText = "";
        graphics.setColor(whiteColor);
        graphics.fillRect(2, lineHeight + 8, screenWidth - 4, screenHeight - 2 * lineHeight - 9);
        drawBackPanel(graphics);
        int y = itemYPositions[currentState];
        int rowIndex = -1;
        int count = listLabels.length;
        int iconCount = itemIcons.length;
        for (int i = 0; i < count; ++i) {
            // Per-row icons are used only when itemIcons has one per label; otherwise every row
            // gets icon 13.
            if (itemIcons != null && iconCount == count) {
                // rowIndex counts rows from 0. It drives the alternating background and the
                // selection match, and ends as the last index, or -1 for an empty list.
                ++rowIndex;
                y = drawMenuItem(10, y, listLabels[i], "", "-1=" + nextScreenCode + "=[list]=" + listLabels[i] + "=", rowIndex, itemIcons[i], graphics);
                continue;
            }
            y = drawMenuItem(10, y, listLabels[i], "", "-1=" + nextScreenCode + "=[list]=" + listLabels[i] + "=", ++rowIndex, 13, graphics);
        }
        lastRowIndex = rowIndex;
        if (popupOpen == 0) {
            leftSoftLabel = "Select";
            rightSoftLabel = "Back";
        }
        drawToolbar(2, graphics);
    }

    /**
     * Draws a caption with an input field below it and returns y + lineHeight + 28. kind 0 is free
     * text, 1 a password shown as stars and 2 numeric; focusing it stores slot in activeIndex
     * along with the fixed key that commandAction checks.
     */
    private static int drawTextBox(int x, int y, String label, int rowIndex, int slot, int kind, Graphics graphics) {
        String stars;
        if (y > screenHeight + 40) return y + lineHeight + 28;
        if (y < -40) return y + lineHeight + 28;
        String shownText = "";
        // Each text box and its Ok and Back commands are created once, on the first draw of that
        // index, and reused afterwards, with at most 420 characters.
        if (textBoxes[slot] == null) {
            leftCommands[slot] = new Command("Ok", Command.OK, 0);
            backCommands[slot] = new Command("Back", Command.BACK, 0);
            if (kind == 0) {
                textBoxes[slot] = new TextBox(label, contentStrings[slot], 420, TextField.ANY);
                shownText = contentStrings[slot];
            } else if (kind == 2) {
                textBoxes[slot] = new TextBox(label, contentStrings[slot], 420, TextField.NUMERIC);
                shownText = contentStrings[slot];
            } else if (kind == 1) {
                textBoxes[slot] = new TextBox(label, contentStrings[slot], 420, TextField.PASSWORD);
                stars = "";
                for (int i = 0; i < contentStrings[slot].length(); ++i) {
                    stars = stars + "*";
                }
                shownText = stars;
            }
            textBoxes[slot].addCommand(leftCommands[slot]);
            textBoxes[slot].addCommand(backCommands[slot]);
        } else if (kind == 1) {
            // Password fields show one star per character
            stars = "";
            for (int i = 0; i < contentStrings[slot].length(); ++i) {
                stars = stars + "*";
            }
            shownText = stars;
        } else {
            shownText = contentStrings[slot];
        }
        graphics.setFont(normalFont);
        graphics.setFont(normalFont);
        graphics.setColor(0);
        drawFittedText(10, y + lineHeight, screenWidth - 20 + 1, label, normalFont, 0, graphics);
        graphics.setColor(colorAccent);
        // The field frame sits 16 pixels below the row top whatever the font height.
        graphics.drawRect(9, y + 16, screenWidth - 20 + 3, lineHeight + 4);
        graphics.setColor(colorLight);
        GradientPainter.drawGradientRect(graphics, colorHighlight, whiteColor, 10, y + 17, screenWidth - 20 + 1, lineHeight + 2, 0);
        graphics.setColor(0);
        drawFittedText(10 + 5, y + lineHeight + 17, screenWidth - 20 - 2, shownText, normalFont, 0, graphics);
        if (selectedRows[currentState] == rowIndex) {
            activeKey = "-1=" + -1 + "=" + "[textbox]" + "=" + -1 + "=";
            activeIndex = slot;
            graphics.setColor(colorAccent);
            graphics.drawRect(8, y + 15, screenWidth - 16 + 1, lineHeight + 6);
            graphics.setColor(accentColor);
            graphics.drawRect(7, y + 14, screenWidth - 14 + 1, lineHeight + 8);
            rowTops[currentState] = y;
            // The focused extent is a fixed 42 pixels.
            rowBottoms[currentState] = y + 42;
            adjustScroll(rowTops[currentState], rowBottoms[currentState]);
        }
        return y + lineHeight + 28;
    }

    // Draws text cut to the given width; shortened strings are cached except in mode 3
    private static void drawFittedText(int x, int y, int maxWidth, String text, Font font, int mode, Graphics graphics) {
        graphics.setFont(font);
        String cacheKey = "f2b" + text + mode + font.toString();
        String result = "";
        // Text that already fits is drawn as it is and never cached.
        if (font.stringWidth(text) < maxWidth) {
            result = text;
        } else if (cacheTable.containsKey(cacheKey) && mode != 3) {
            result = cacheTable.get(cacheKey).toString();
        } else {
            int length = text.length();
            // The prefix grows until its width first reaches maxWidth, so it may overrun by one
            // character.
            for (int i = 0; i < length; ++i) {
                if (font.stringWidth(result) >= maxWidth) continue;
                result = result + text.charAt(i);
            }
            // Once within 10 pixels of the limit, the last two characters become "..". With
            // maxWidth = 100, a prefix "Hello worl" 102 wide becomes "Hello wo..".
            if (result.length() >= 2 && font.stringWidth(result) >= maxWidth - 10) {
                String shortened = result.substring(0, result.length() - 2);
                result = shortened + "..";
            }
            if (mode != 3) {
                cacheTable.put(cacheKey, result);
            }
        }
        // Mode 1 centres the text on x + maxWidth / 2 at its bottom. Mode 3 draws like mode 0 but
        // bypasses the cache. Any other mode draws nothing.
        if (mode == 0) {
            graphics.drawString(result, x, y, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        if (mode == 2) {
            graphics.drawString(result, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (mode == 1) {
            graphics.drawString(result, x + maxWidth / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        if (mode != 3) return;
        graphics.drawString(result, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    // Scrolls the current list so that the given vertical range is visible
    private static void adjustScroll(int top, int bottom) {
        // The bottom edge is checked first: the list moves up until the range ends one line above
        // the screen bottom. Example: height 320, lineHeight 16 and bottom 310 move it up by 310 -
        // 320 + 17 = 7. Otherwise a top above lineHeight + 12 moves it down by the difference.
        if (bottom > screenHeight - (lineHeight + 1)) {
            itemYPositions[currentState] = itemYPositions[currentState] - (bottom - screenHeight + (lineHeight + 1));
            // The frame being drawn used the old position, so another paint is requested.
            max99.canv.repaint();
            return;
        }
        if (top >= lineHeight + 12) return;
        itemYPositions[currentState] = itemYPositions[currentState] + lineHeight + 12 - top;
        max99.canv.repaint();
    }

    /**
     * Wraps text to the screen width and draws, or with collect 1 gathers, each line. startY is
     * the first line's bottom, margin the left x, rich 1 draws smiley codes as images, and color
     * is a palette index or RGB value. Returns the y one line below the last line.
     */
    public static int wrapText(String text, int indent, int margin, int startY, int rich, int color, int minY, int maxY, Font font, Graphics graphics, int collect, int unused) {
        Vector lines = new Vector();
        String current = "";
        // When collect is 1 the lines are collected into wrappedLines instead of drawn, so the graphics
        // font is left untouched.
        if (collect != 1) {
            graphics.setFont(font);
        }
        int lineY = startY;
        int length = text.length();
        String padded = text + "   ";
        // Usable width is the display minus both margins and 6 pixels, e.g. 240 - 2*10 - 6 = 214.
        // The first line also loses the indent.
        int maxWidth = screenWidth - margin - margin - 6;
        int index = 0;
        while (index < length) {
            // Only the first line is indented
            int lineIndent = lineY == startY ? indent : 0;
            if (font.stringWidth(current) >= maxWidth - lineIndent) {
                // Paired with the ++index at the end of the loop this leaves index unchanged, so
                // the character not yet added is handled on the next pass against the shorter
                // line.
                --index;
                int markStep;
                int breakAt = 0;
                int spaceStep = 0;
                int lineLength = current.length();
                spaceStep = 0;
                // Searches back from the end for the last space and breaks there; the space starts
                // the rest, which trim then removes.
                while (spaceStep < lineLength) {
                    if (current.charAt(lineLength - 1 - spaceStep) == ' ') {
                        breakAt = lineLength - 1 - spaceStep;
                        break;
                    }
                    if (spaceStep == lineLength - 1) {
                        // No space in the line: break after punctuation instead
                        markStep = 0;
                        while (markStep < lineLength) {
                            if (current.charAt(lineLength - 1 - markStep) == ':' || current.charAt(lineLength - 1 - markStep) == ';' || current.charAt(lineLength - 1 - markStep) == '/' || current.charAt(lineLength - 1 - markStep) == '.' || current.charAt(lineLength - 1 - markStep) == ',') {
                                // Breaks just after the last punctuation mark. With none the last
                                // two characters move to the next line. Example: "abcdefgh"
                                // becomes "abcdef" and "gh".
                                breakAt = lineLength - markStep;
                                break;
                            }
                            if (markStep == lineLength - 1) {
                                breakAt = lineLength - 2;
                            }
                            ++markStep;
                        }
                    }
                    ++spaceStep;
                }
                String rest = current.substring(breakAt);
                String line = current.substring(0, breakAt);
                // Lines outside the range minY..maxY are not drawn, but y still advances so later
                // lines land where they would have.
                if (lineY >= minY && lineY <= maxY) {
                    if (collect == 1) {
                        lines.addElement(line);
                    } else if (rich == 1) {
                        drawRichText(line, margin + lineIndent, lineY, color, graphics);
                    } else {
                        drawColoredText(line, margin + lineIndent, lineY, color, font, 0, graphics);
                    }
                }
                current = rest.trim();
                // Advances by the given font's height, so a font other than normalFont spaces its
                // lines by its own height.
                lineY += font.getHeight();
            } else {
                current = current + padded.charAt(index);
                // The final line is emitted only when the last character is appended. An empty
                // string emits nothing and returns startY plus one line height.
                if (index == length - 1 && lineY >= minY && lineY <= maxY) {
                    if (collect == 1) {
                        lines.addElement(current);
                    } else if (rich == 1) {
                        drawRichText(current, margin + lineIndent, lineY, color, graphics);
                    } else {
                        drawColoredText(current, margin + lineIndent, lineY, color, font, 0, graphics);
                    }
                }
            }
            ++index;
        }
        // Each collecting call replaces wrappedLines with a new Vector.
        if (collect == 1) {
            wrappedLines = lines;
        }
        return lineY + font.getHeight();
    }

    private static int drawColoredText(String text, int x, int y, int color, Font font, int unused, Graphics graphics) {
        graphics.setFont(font);
        // Small values index the palette, larger ones are RGB colors
        if (color > colorPalette.length - 1) {
            graphics.setColor(color);
        } else {
            graphics.setColor(colorPalette[color]);
        }
        graphics.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
        // Returns the x one pixel past the text so fragments on a line chain. Example: with 15
        // palette entries, 14 still indexes the palette and 15 is used as the RGB value 0x00000F.
        return x + font.stringWidth(text) + 1;
    }

    /**
     * Handles the compose box, the form text boxes and the prompt commands. A text box's Ok or
     * Back counts only while activeKey is the text box key, and both keep the typed text and
     * return to the canvas.
     */
    public final void commandAction(
            Command command,
            Displayable displayable)
    {
        if (activeKey.compareTo("-1=-1=[textbox]=-1=") == 0)
        {
            // Only the focused slot's commands are compared, so the Ok of another slot falls
            // through to the checks below.
            if (command == leftCommands[activeIndex]) {
                contentStrings[activeIndex] = textBoxes[activeIndex].getString();
                max99.curr = this;
                max99.dsp.setCurrent(this);
                return;
            } else if (command == backCommands[activeIndex]) {
                contentStrings[activeIndex] = textBoxes[activeIndex].getString();
                max99.curr = this;
                max99.dsp.setCurrent(this);
                return;
            }
        }

        if (command == sendCommand) {
            // An empty or blank box sends nothing and leaves the text box on screen.
            if (inputBox.getString().trim().compareTo("") != 0) {
                sendMessage(0);
                setState(7);
                max99.curr = this;
                max99.dsp.setCurrent(this);
                repaint();
            }
        } else if (command == clearCommand) {
            // Back discards the draft and returns to the conversation.
            setState(7);
            inputBox.setString("");
            max99.curr = this;
            max99.dsp.setCurrent(this);
        } else if (command == quickCommand) {
            // Opens the emoticon grid; Insert or FIRE there appends the focused code to the draft
            // and shows the compose box again.
            setState(21);
            max99.curr = this;
            max99.dsp.setCurrent(this);
            setCommandListener(this);
            repaint();
        } else if (command == addQuickCommand) {
            showQuickTexts();
            max99.curr = this;
            max99.dsp.setCurrent(this);
            setCommandListener(this);
            repaint();
        } else if (command == editCommand) {
            // In a private tab this inserts the tab's title into the draft; in other tabs it sends
            // a user list request for contactId and returns to the canvas.
            if (("" + itemTypeList.elementAt(selectedIndex)).compareTo(
                    "p") == 0) {
                inputBox.setString(inputBox.getString().trim() + " " +
                    itemHeaders.elementAt(selectedIndex) + " ");
            } else {
                ChatHandler.connection.send(
                    MessageEncoder.encodeUserListRequest(contactId, "56"));

                max99.curr = this;
                max99.dsp.setCurrent(this);
            }

        } else if (command == PromptCommands.closeCommand) {
            // Closes the connection's stream; a failure is only printed.
            try { ChatHandler.connection.streamConnection.close(); } catch (Exception e) { e.printStackTrace(); }
            max99.curr = this;
            max99.dsp.setCurrent(this);

        } else if (command == PromptCommands.continueCommand) {
            (new ActionThread(this)).start();
        }
    }


    /**
     * Fills the list screen with the ten quick texts and opens it, remembering the current state;
     * list code "47" makes the right soft key return to wherever the message is being written.
     */
    public static void showQuickTexts()

    {

        listLabels = new String[]
            {
                contentStrings[30], contentStrings[31], contentStrings[32], contentStrings[33], contentStrings[34],
                contentStrings[35], contentStrings[36], contentStrings[37], contentStrings[38], contentStrings[39]
            };

        currentTitle = "Add Quick text";

        nextScreenCode = "47";

        // Every list opening starts at its first row at the top.
        itemYPositions[20] = lineHeight + 12;
        selectedRows[20] = 0;
        returnScreen = currentState;
        setState(20);
    }



    /**
     * Sends the draft to the selected tab, encoded for its type, and echoes it into the tab unless
     * it is a '/' command. Both callers pass only text that is not blank after trimming, which the
     * charAt(0) checks rely on.
     */
    public static void sendMessage(int fromInput)

    {

        // Sending scrolls the tab back to its newest messages.
        tabCounters.setElementAt("0", selectedIndex);

        String outgoingMessage = "";

        if (fromInput == 1)

        {

            outgoingMessage = inlineText.trim();

            inlineText = "";

        }

        else if (fromInput == 0)

        {

            outgoingMessage = inputBox.getString().trim();

            try

            {

                // Re-decodes the UTF-8 bytes with the default encoding. Where that encoding is
                // single-byte, each UTF-8 byte becomes one char, so a two-byte letter travels as
                // two chars. Inline text skips this step.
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



        if (("" + itemTypeList.elementAt(selectedIndex)).compareTo("r") ==
                0)

        {

            ChatHandler.connection.send(MessageEncoder.encodeRoomMessage(contactId, outgoingMessage));

            // Messages starting with '/' are sent without a local echo; other text is appended
            // under the user's name from slot 5 to the tab that openChat returns.
            if (outgoingMessage.charAt(0) != '/')

            {

                int threadIndex = ChatHandler.openChat(recipientLabel, 1, 0);

                ChatHandler.appendMessage(contentStrings[5], outgoingMessage, "3", "0", threadIndex, 0);

            }



            // Sending exactly "debug" in a room turns on error alerts.
            if (outgoingMessage.equals("debug")) {

                debugMode = true;

            }

        }



        if (("" + itemTypeList.elementAt(selectedIndex)).compareTo("p") ==
                0)

        {

            // Private messages go to the tab's title as the recipient.
            ChatHandler.connection.send(MessageEncoder.encodePrivateMessage(outgoingMessage, recipientLabel));

            if (outgoingMessage.charAt(0) != '/')

            {

                int threadIndex = ChatHandler.openChat(recipientLabel, 0, 1);

                ChatHandler.appendMessage(contentStrings[5], outgoingMessage, "3", "0", threadIndex, 0);

            }

        }

        else if (("" + itemTypeList.elementAt(selectedIndex)).compareTo("g")
                == 0)

        {

            // Group messages are addressed by the tab's title.
            ChatHandler.connection.send(MessageEncoder.encodeGroupMessage(recipientLabel, outgoingMessage));

            if (outgoingMessage.charAt(0) != '/')

            {

                int threadIndex = ChatHandler.openChat(recipientLabel, 2, 0);

                ChatHandler.appendMessage(contentStrings[5], outgoingMessage, "3", "0", threadIndex, 0);

            }

        }

        else if (("" + itemTypeList.elementAt(selectedIndex)).compareTo("gr")
                == 0)

        {

            // With inputMode 1 the message goes privately as "mmsg#<room>%<text>" to the ID in
            // slot 26, lowercased and trimmed, and inputMode returns to 0. Example: room "lobby"
            // and text "hi" send "mmsg#lobby%hi".
            if (inputMode == 0)

            {

                ChatHandler.connection.send(MessageEncoder.encodeRoomMessage(contactId, outgoingMessage));

                if (outgoingMessage.charAt(0) != '/')

                {

                    int threadIndex = ChatHandler.openChat(recipientLabel, 3, 0);

                    ChatHandler.appendMessage(contentStrings[5], outgoingMessage, "3", "0", threadIndex, 0);

                }

            } else if (inputMode == 1)

            {

                ChatHandler.connection.send(MessageEncoder.encodePrivateMessage(
                        "mmsg#" + contactId + "%" +
                                outgoingMessage, contentStrings[26].toLowerCase().trim()));

                inputMode = 0;

            }

        }

        else if (("" + itemTypeList.elementAt(selectedIndex)).compareTo(
                "nim") == 0) {
            // The remaining types always echo, '/' text included, and return at once.
            ChatHandler.connection.send(MessageEncoder.encodeNimbuzzMessage(recipientLabel, outgoingMessage));



            int threadIndex = ChatHandler.openChat(recipientLabel, 4, 1);


            ChatHandler.appendMessage(contentStrings[5], outgoingMessage, "3", "0", threadIndex, 0);



            return;

        }

        else if (("" + itemTypeList.elementAt(selectedIndex)).compareTo(
                "yah") == 0) {
            ChatHandler.connection.send(MessageEncoder.encodeYahooMessage(recipientLabel, outgoingMessage));



            int threadIndex = ChatHandler.openChat(recipientLabel, 5, 1);


            ChatHandler.appendMessage(contentStrings[5], outgoingMessage, "3", "0", threadIndex, 0);



            return;

        }

        else if (("" + itemTypeList.elementAt(selectedIndex)).compareTo(
                "yahr") == 0) {
            ChatHandler.connection.send(MessageEncoder.encodeYahooRoomMessage(recipientLabel, outgoingMessage));



            int threadIndex = ChatHandler.openChat(recipientLabel, 6, 1);


            ChatHandler.appendMessage(contentStrings[5], outgoingMessage, "3", "0", threadIndex, 0);



            return;

        }

    }



    /**
     * Draws a link-style text row whose posY is the text bottom and returns posY + lineHeight + 2.
     * Unfocused text uses palette entry 4; focused text is bold white on an accent block.
     */
    private static int drawTextRow(
        int posX, int posY, String text, String itemKey, int itemIndex,
        Graphics graphicsContext)

    {

        graphicsContext.setFont(normalFont);

        graphicsContext.setColor(accentColor);

        // Text too wide for the row moves down one line and starts at x 4.
        if (normalFont.stringWidth(text) + 10 > (screenWidth - 8)) {

            posY += lineHeight;

            posX = 4;

        }

        if (selectedRows[currentState] == itemIndex)

        {

            activeKey = itemKey;

            graphicsContext.setColor(accentColor);

            graphicsContext.fillRect(posX - 2, posY - boldFont.getHeight(),

                            boldFont.stringWidth(text) + 4, lineHeight + 2);

            rowTops[currentState] = posY;

            rowBottoms[currentState] = posY + lineHeight + 2;

            adjustScroll(rowTops[currentState], rowBottoms[currentState]);

            graphicsContext.setFont(boldFont);

            graphicsContext.setColor(whiteColor);

            // posY is the text's bottom edge. The highlight starts one
            // bold-font height above it.
            graphicsContext.drawString(text, posX, posY, Graphics.BOTTOM | Graphics.LEFT);

        } else

        {

            graphicsContext.setFont(normalFont);

            graphicsContext.setColor(colorPalette[4]);

            graphicsContext.drawString(text, posX, posY, Graphics.BOTTOM | Graphics.LEFT);

        }

        return posY + lineHeight + 2;

    }



    private static int drawSmiley(
        int posX, int posY, int smileyIndex,

                                  Graphics graphicsContext)

    {

        try

        {

            // An emoticonImages slot is "-1" (grey box, load pending or failed), "" (not loaded yet)
            // or an Image.
            if (emoticonImages.elementAt(smileyIndex).equals("-1"))

            {

                graphicsContext.setColor(100, 100, 100);

                graphicsContext.drawRect(posX + 1, posY - 13, 12, 12);

                return posX + 16;

            }

            if (!emoticonImages.elementAt(smileyIndex).equals(""))

            {

                // built-in smileys come from the second tile set unless firstEmoticonFrame is set
                if (!Options.firstEmoticonFrame && smileyIndex <= (smileyCodes.length - 1))

                {

                    // posY is the row bottom. Every path,
                    // including errors, advances x by 16 px.
                    graphicsContext.drawImage((Image) secondEmoticonFrames.elementAt(smileyIndex),

                                              posX, posY, Graphics.BOTTOM | Graphics.LEFT);

                } else

                {

                    graphicsContext.drawImage((Image) emoticonImages.elementAt(smileyIndex),

                                              posX, posY, Graphics.BOTTOM | Graphics.LEFT);

                }

                return posX + 16;

            } else

            {

                graphicsContext.setColor(100, 100, 100);

                graphicsContext.drawRect(posX + 1, posY - 13, 12, 12);



                Image smileyImage =

                    ImageCache.get(

                                "MAX99_3",

                            ChatHandler.substringBetween(

                            emoticonCodes.elementAt(smileyIndex).toString(), "{", "}"));

                // A cache miss marks the slot "-1" before the download starts, so later frames
                // draw the grey box instead of starting another loader; a hit stores the image and
                // repaints so the next frame shows it.
                if (smileyImage == null)

                {

                    emoticonImages.setElementAt("-1", smileyIndex);

                    (new ImageLoader(

                baseUrl + "smileys/" + ChatHandler.substringBetween(emoticonCodes.elementAt(smileyIndex).toString(),

                                                    "{", "}") + "s.png",

        ChatHandler.substringBetween(emoticonCodes.elementAt(smileyIndex).toString(), "{", "}") + "", -3,

                            smileyIndex)).start();

                } else

                {

                    emoticonImages.setElementAt(smileyImage, smileyIndex);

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



    /**
     * Draws a line with smiley codes replaced by images. The line is rendered once into an image
     * stringWidth + 30 wide and lineHeight high and cached with its width, and later calls with
     * the same text and colour draw that image. posY is the line's bottom; the result is the
     * content width plus 5, which for callers starting at x 5 is the x just past it.
     */
    private static int drawRichText(String text, int posX, int posY, int

                                    colorIndex, Graphics g)

    {

        String cacheKey = "[rtf]" + colorIndex + ";" + text;

        if (imageCache.containsKey(cacheKey))

        {

            // The image's top goes lineHeight above posY, matching the bottom-anchored text.
            g.drawImage((Image) imageCache.get(cacheKey), posX, posY - lineHeight, 0);

            return Integer.parseInt(cacheTable.get(cacheKey).toString()) + 5;

        }

        Image newImg = Image.createImage(normalFont.stringWidth(text) + 30, lineHeight);

        Graphics imgGraphics = newImg.getGraphics();



        // The three spaces let the windows read up to three characters past the end without
        // leaving the string.
        String paddedText = text + "   ";

        String buffer = "";



        int sentOffset = 0;

        int lastIndex = paddedText.length() - 3;



        // At each position the 2-, 3- and 4-character windows are lowercased and compared with
        // every emoticon code in order; the first code equal to any window wins.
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

                if ((doubleKey.toLowerCase()).compareTo(emoticonCodes.elementAt(
                            code).toString()) != 0 && (tripleKey.toLowerCase()).compareTo(emoticonCodes.elementAt(

                        code).toString()) != 0 && (phraseKey.toLowerCase()).compareTo(emoticonCodes.elementAt(

                        code).toString()) != 0)

                {

                    continue;

                }



                sentOffset = drawColoredText(buffer, sentOffset, lineHeight, colorIndex, normalFont, 0, imgGraphics);

                sentOffset = drawSmiley(sentOffset, lineHeight, code, imgGraphics);

                buffer = "";

                // With the loop's own increment this skips past the whole code: two positions for
                // a 2-character code, three for 3 and four for 4.
                position = position + 1;

                if ((tripleKey.toLowerCase()).compareTo(emoticonCodes.elementAt(code).toString()) == 0)

                {

                    position = position + 1;

                } else if ((phraseKey.toLowerCase()).compareTo(emoticonCodes.elementAt(code).toString()) == 0)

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

        // Draws the text after the last smiley; the returned x is the width that gets cached.
        int textWidth = drawColoredText(buffer, sentOffset, lineHeight, colorIndex, normalFont, 0, imgGraphics);



        g.drawImage(newImg, posX, posY - lineHeight, 0);

        imageCache.put(cacheKey, newImg);

        cacheTable.put(cacheKey, new Integer(textWidth));

        return textWidth + 5;

    }



    /**
     * Splits text into fragments for lineTexts: plain text alternating with markers
     * "<marker>;<index>;" for each smiley code, matched as drawRichText matches them. Text before
     * a smiley is added even when empty, so a message starting with a code gives an empty string
     * first; trailing text is added only when not empty.
     */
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

                if ((doubleKey.toLowerCase()).compareTo(emoticonCodes.elementAt(
                            code).toString()) != 0 && (tripleKey.toLowerCase()).compareTo(emoticonCodes.elementAt(

                        code).toString()) != 0 && (phraseKey.toLowerCase()).compareTo(emoticonCodes.elementAt(

                        code).toString()) != 0)

                {

                    continue;

                }



                // The text gathered before this code, possibly empty.
                parts.addElement(buffer);

                // smiley marker followed by the smiley's index
                parts.addElement("\u0016\u0017\u0018;" + code + ";");

                buffer = "";

                position = position + 1;

                if ((tripleKey.toLowerCase()).compareTo(emoticonCodes.elementAt(code).toString()) == 0)

                {

                    position = position + 1;

                } else if ((phraseKey.toLowerCase()).compareTo(emoticonCodes.elementAt(code).toString()) == 0)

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

    /**
     * Types one key into inlineText. With digitEntry 1 a digit is appended; otherwise presses of
     * the same key within 900 ms cycle through its letters, replacing the last character. Example:
     * 2 pressed three times quickly gives "a", "b", then "c"; a fourth gives "2" and a fifth "a"
     * again.
     */
    private void handleKey(int keyCode) {
        // Reset multi-tap state when a different key is pressed
        if (lastKeyName.compareTo(getKeyName(keyCode)) != 0) {
            lastPressTimes = new long[] { 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L };
            pressCounts = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        }
        lastKeyName = getKeyName(keyCode);
        if (getKeyName(keyCode).equals("1")) {
            // Digit entry appends directly and repaints only the input area.
            if (digitEntry == 1) {
                inlineText = inlineText + "1";
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[1] < 900L)
                pressCounts[1]++;
            else
                pressCounts[1] = 1;
            // Key 1 cycles through nine choices, eight symbols and then the digit 1.
            if (pressCounts[1] % 9 == 1) {
                if (pressCounts[1] == 1)
                    inlineText = inlineText + ".";
                else
                    inlineText = inlineText.substring(0, inlineText.length() - 1) + ".";
                // The time is stored only on accepted presses, so each press within 900 ms of the
                // previous one continues the cycle.
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 2) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "-";
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 3) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "?";
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 4) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "_";
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 5) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "/";
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 6) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "'";
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 7) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "(";
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 8) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + ")";
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 0) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "1";
                lastPressTimes[1] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("2")) {
            if (digitEntry == 1) {
                inlineText = inlineText + "2";
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[2] < 900L)
                pressCounts[2]++;
            else
                pressCounts[2] = 1;
            if (pressCounts[2] % 4 == 1) {
                if (pressCounts[2] == 1)
                    inlineText = inlineText + "a";
                else
                    inlineText = inlineText.substring(0, inlineText.length() - 1) + "a";
                lastPressTimes[2] = System.currentTimeMillis();
            }
            if (pressCounts[2] % 4 == 2) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "b";
                lastPressTimes[2] = System.currentTimeMillis();
            }
            if (pressCounts[2] % 4 == 3) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "c";
                lastPressTimes[2] = System.currentTimeMillis();
            }
            if (pressCounts[2] % 4 == 0) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "2";
                lastPressTimes[2] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("3")) {
            if (digitEntry == 1) {
                inlineText = inlineText + "3";
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[3] < 900L)
                pressCounts[3]++;
            else
                pressCounts[3] = 1;
            if (pressCounts[3] % 4 == 1) {
                if (pressCounts[3] == 1)
                    inlineText = inlineText + "d";
                else
                    inlineText = inlineText.substring(0, inlineText.length() - 1) + "d";
                lastPressTimes[3] = System.currentTimeMillis();
            }
            if (pressCounts[3] % 4 == 2) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "e";
                lastPressTimes[3] = System.currentTimeMillis();
            }
            if (pressCounts[3] % 4 == 3) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "f";
                lastPressTimes[3] = System.currentTimeMillis();
            }
            if (pressCounts[3] % 4 == 0) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "3";
                lastPressTimes[3] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("4")) {
            if (digitEntry == 1) {
                inlineText = inlineText + "4";
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[4] < 900L)
                pressCounts[4]++;
            else
                pressCounts[4] = 1;
            if (pressCounts[4] % 4 == 1) {
                if (pressCounts[4] == 1)
                    inlineText = inlineText + "g";
                else
                    inlineText = inlineText.substring(0, inlineText.length() - 1) + "g";
                lastPressTimes[4] = System.currentTimeMillis();
            }
            if (pressCounts[4] % 4 == 2) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "h";
                lastPressTimes[4] = System.currentTimeMillis();
            }
            if (pressCounts[4] % 4 == 3) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "i";
                lastPressTimes[4] = System.currentTimeMillis();
            }
            if (pressCounts[4] % 4 == 0) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "4";
                lastPressTimes[4] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("5")) {
            if (digitEntry == 1) {
                inlineText = inlineText + "5";
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[5] < 900L)
                pressCounts[5]++;
            else
                pressCounts[5] = 1;
            if (pressCounts[5] % 4 == 1) {
                if (pressCounts[5] == 1)
                    inlineText = inlineText + "j";
                else
                    inlineText = inlineText.substring(0, inlineText.length() - 1) + "j";
                lastPressTimes[5] = System.currentTimeMillis();
            }
            if (pressCounts[5] % 4 == 2) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "k";
                lastPressTimes[5] = System.currentTimeMillis();
            }
            if (pressCounts[5] % 4 == 3) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "l";
                lastPressTimes[5] = System.currentTimeMillis();
            }
            if (pressCounts[5] % 4 == 0) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "5";
                lastPressTimes[5] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("6")) {
            if (digitEntry == 1) {
                inlineText = inlineText + "6";
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[6] < 900L)
                pressCounts[6]++;
            else
                pressCounts[6] = 1;
            if (pressCounts[6] % 4 == 1) {
                if (pressCounts[6] == 1)
                    inlineText = inlineText + "m";
                else
                    inlineText = inlineText.substring(0, inlineText.length() - 1) + "m";
                lastPressTimes[6] = System.currentTimeMillis();
            }
            if (pressCounts[6] % 4 == 2) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "n";
                lastPressTimes[6] = System.currentTimeMillis();
            }
            if (pressCounts[6] % 4 == 3) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "o";
                lastPressTimes[6] = System.currentTimeMillis();
            }
            if (pressCounts[6] % 4 == 0) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "6";
                lastPressTimes[6] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("7")) {
            if (digitEntry == 1) {
                inlineText = inlineText + "7";
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[7] < 900L)
                pressCounts[7]++;
            else
                pressCounts[7] = 1;
            // Keys 7 and 9 carry four letters each, so they cycle in fives.
            if (pressCounts[7] % 5 == 1) {
                if (pressCounts[7] == 1)
                    inlineText = inlineText + "p";
                else
                    inlineText = inlineText.substring(0, inlineText.length() - 1) + "p";
                lastPressTimes[7] = System.currentTimeMillis();
            }
            if (pressCounts[7] % 5 == 2) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "q";
                lastPressTimes[7] = System.currentTimeMillis();
            }
            if (pressCounts[7] % 5 == 3) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "r";
                lastPressTimes[7] = System.currentTimeMillis();
            }
            if (pressCounts[7] % 5 == 4) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "s";
                lastPressTimes[7] = System.currentTimeMillis();
            }
            if (pressCounts[7] % 5 == 0) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "7";
                lastPressTimes[7] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("8")) {
            if (digitEntry == 1) {
                inlineText = inlineText + "8";
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[8] < 900L)
                pressCounts[8]++;
            else
                pressCounts[8] = 1;
            if (pressCounts[8] % 4 == 1) {
                if (pressCounts[8] == 1)
                    inlineText = inlineText + "t";
                else
                    inlineText = inlineText.substring(0, inlineText.length() - 1) + "t";
                lastPressTimes[8] = System.currentTimeMillis();
            }
            if (pressCounts[8] % 4 == 2) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "u";
                lastPressTimes[8] = System.currentTimeMillis();
            }
            if (pressCounts[8] % 4 == 3) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "v";
                lastPressTimes[8] = System.currentTimeMillis();
            }
            if (pressCounts[8] % 4 == 0) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "8";
                lastPressTimes[8] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("9")) {
            if (digitEntry == 1) {
                inlineText = inlineText + "9";
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[9] < 900L)
                pressCounts[9]++;
            else
                pressCounts[9] = 1;
            if (pressCounts[9] % 5 == 1) {
                if (pressCounts[9] == 1)
                    inlineText = inlineText + "w";
                else
                    inlineText = inlineText.substring(0, inlineText.length() - 1) + "w";
                lastPressTimes[9] = System.currentTimeMillis();
            }
            if (pressCounts[9] % 5 == 2) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "x";
                lastPressTimes[9] = System.currentTimeMillis();
            }
            if (pressCounts[9] % 5 == 3) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "y";
                lastPressTimes[9] = System.currentTimeMillis();
            }
            if (pressCounts[9] % 5 == 4) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "z";
                lastPressTimes[9] = System.currentTimeMillis();
            }
            if (pressCounts[9] % 5 == 0) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "9";
                lastPressTimes[9] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("0")) {
            if (digitEntry == 1) {
                inlineText = inlineText + "0";
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[0] < 900L)
                pressCounts[0]++;
            else
                pressCounts[0] = 1;
            // Key 0 alternates between a space and the digit 0.
            if (pressCounts[0] % 2 == 1) {
                if (pressCounts[0] == 1)
                    inlineText = inlineText + " ";
                else
                    inlineText = inlineText.substring(0, inlineText.length() - 1) + " ";
                lastPressTimes[0] = System.currentTimeMillis();
            }
            if (pressCounts[0] % 2 == 0) {
                inlineText = inlineText.substring(0, inlineText.length() - 1) + "0";
                lastPressTimes[0] = System.currentTimeMillis();
            }
        }
        // '#' toggles between digit entry and multi-tap letters
        if (keyCode == Canvas.KEY_POUND) {
            if (digitEntry == 1) {
                // entryModeLabel reads "123" while multi-tap is on and "abc" while digit entry is on.
                entryModeLabel = "123";
                digitEntry = 0;
            } else {
                entryModeLabel = "abc";
                digitEntry = 1;
            }
        }
        if ((getKeyName(keyCode).toUpperCase().equals("CLEAR") || keyCode == -8) && inlineText.length() > 0)
            inlineText = inlineText.substring(0, inlineText.length() - 1);
        // Only the input box area is repainted.
        repaint(3, screenHeight - 3 * lineHeight, screenWidth - 6, 3 * lineHeight);
    }

    /**
     * Handles a held key. In state 7, with the selected entry of type "[B]", no menu open and
     * popupOpen 0, repeats go to the router, except LEFT and RIGHT. In every other
     * case a repeat counts as a new press, so holding a key keeps entering input.
     */
    public final void keyRepeated(int keyCode) {
        int gameAction;
        // The && chain stops early, so itemTypeList is read only when currentState is 7, and
        // selectedIndex must then be a valid index into it. Appending the element to "" turns it
        // into a string, and a null element becomes "null", which never equals "[B]".
        if ((gameAction = getGameAction(keyCode)) != Canvas.LEFT && gameAction != Canvas.RIGHT && currentState == 7
                && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("[B]") == 0 && menuOpen == 0
                && popupOpen == 0)
            HttpTask.current.repeatKey(keyCode);
        else
            keyPressed(keyCode);
    }

    /**
     * Releases go to the router under the same conditions as repeats, and only while pageLoading
     * is false. In every other case the release is ignored.
     */
    public final void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (!pageLoading && gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT && currentState == 7
                && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("[B]") == 0 && menuOpen == 0
                && popupOpen == 0)
            HttpTask.current.releaseKey(keyCode);
    }

    /**
     * Routes a key press. The soft keys come first and always return; then the number shortcuts on
     * list screens, keys for an active game or browser tab, and finally the game action for
     * popups, menus, navigation, inline typing and FIRE.
     */
    public final void keyPressed(int keyCode)
    {
        int gameAction = getGameAction(keyCode);
        if (keyCode == leftSoftKey)
        {
            popupScrollY = 0;
            if (popupOpen == 1)
            {
                popupScrollY = 0;
                if (headerImage != null)
                {
                    headerImage = null;
                }
                popupOpen = 0;
                progressWidth = 0;
                repaint();
                return;
            }
            if (leftSoftLabel.compareTo("Menu") == 0)
            {
                menuOpen = 1;
                menuSelection = 0;
                focusedIndex = 0;
                expandState = 0;
                repaint();
            }
            else if (leftSoftLabel.compareTo("Select") == 0)
            {
                // ChatHandler.handleCommand is called with the focused row's command already in
                // activeKey from the last frame.
                ChatHandler.handleCommand();
            }
            // drawInlineInput sets the left caption to "Options" during inline input, so neither
            // branch above fires and this opens the write menu list, code "50".
            if (currentState == 7 && inlineInput == 1)
            {
                listLabels = new String[] {"Send", "Add emoticon", "Add QText", "Insert symbol"};
                nextScreenCode = "50";
                currentTitle = "Write message menu";
                itemYPositions[20] = lineHeight + 12;
                selectedRows[20] = 0;
                returnScreen = currentState;
                setState(20);
                repaint();
            }
            // "Yes" on the picture confirmation returns to the tab and sends the transfer request
            // for contactId.
            if (currentState == 19)
            {
                setState(7);
                ChatHandler.connection.send(MessageEncoder.encodeTransferRequest(contactId, "1", ""));
            }
            // Insert in the emoticon grid appends the focused code to the draft and shows the
            // compose box again.
            if (currentState == 21)
            {
                inputBox.setString(inputBox.getString() + activeKey);
                max99.curr = inputBox;
                max99.dsp.setCurrent(inputBox);
                inputBox.setCommandListener(this);
                return;
            }
            if (currentState == 26)
            {
                repaint();
            }
            return;
        }
        if (keyCode == rightSoftKey)
        {
            popupScrollY = 0;
            if (popupOpen == 1)
            {
                popupOpen = 0;
                popupScrollY = 0;
                progressWidth = 0;
                if (headerImage != null)
                {
                    headerImage = null;
                }
                repaint();
                return;
            }
            // Back in a menu closes it entirely, submenu included.
            if (menuOpen == 1)
            {
                menuSelection = 0;
                focusedIndex = 0;
                menuOpen = 0;
                expandState = 0;
                repaint();
                return;
            }
            if (rightSoftLabel.compareTo("Options") == 0)
            {
                // field 2 of the selected entry holds the contact kind
                String[] parts = ChatHandler.splitString(activeKey, '=');
                // activeKey must split on '=' into at least four fields. Field 3 becomes the
                // title. A kind matching none of these keeps whatever listLabels held before.
                if (parts[2].compareTo("1") == 0)
                {
                    listLabels = new String[] {"Chat", "Send picture", "Send voice message", "Delete contact",
                            "Check profile"};
                    nextScreenCode = "46";
                }
                else if (parts[2].compareTo("2") == 0)
                {
                    listLabels = new String[] {"Delete contact", "Check profile"};
                    nextScreenCode = "46";
                }
                else if (parts[2].compareTo("6") == 0)
                {
                    listLabels = new String[] {"Nimbuzz Chat"};
                    nextScreenCode = "46";
                }
                else if (parts[2].compareTo("7") == 0)
                {
                    listLabels = new String[] {"Delete Nimbuzz contact"};
                    nextScreenCode = "46";
                }
                else if (parts[2].compareTo("8") == 0)
                {
                    listLabels = new String[] {"Yahoo Chat"};
                    nextScreenCode = "46";
                }
                else if (parts[2].compareTo("9") == 0)
                {
                    listLabels = new String[] {"Delete Yahoo contact"};
                    nextScreenCode = "46";
                }
                // Example: activeKey "5=-1=1=<name>=" gives the five online contact options with
                // <name> as the list title.
                currentTitle = parts[3];
                itemYPositions[20] = lineHeight + 12;
                selectedRows[20] = 0;
                returnScreen = currentState;
                setState(20);
                repaint();
                return;
            }
            if (currentState == 7 && menuOpen == 0)
            {
                // When checkboxStates[7] is 1, messages are composed inline on the canvas instead of in
                // inputBox. The key toggles inline input, and both directions clear inlineText.
                if (checkboxStates[7] == 1)
                {
                    if (inlineInput == 1)
                    {
                        inlineInput = 0;
                        digitEntry = 0;
                        inlineText = "";
                        repaint();
                        return;
                    }
                    inlineInput = 1;
                    inlineText = "";
                    digitEntry = 0;
                    repaint();
                    return;
                }
                // On a game tab the key switches whether the game takes the keys; turning the
                // snake game on restarts it.
                if (("" + itemTypeList.elementAt(selectedIndex)).compareTo("[C]") == 0)
                {
                    checkersActive = !checkersActive;
                    repaint();
                    return;
                }
                if (("" + itemTypeList.elementAt(selectedIndex)).compareTo("[S]") == 0)
                {
                    snakeActive = !snakeActive;
                    if (snakeActive)
                    {
                        snakeGame.restart();
                    }
                    repaint();
                    return;
                }
                if (("" + itemTypeList.elementAt(selectedIndex)).compareTo("[B]") == 0)
                {
                    // On a browser tab the key lowers that tab's counter by one and asks
                    // HttpTask.current to refresh it.
                    tabCounters.setElementAt(
                            (Integer.parseInt("" + tabCounters.elementAt(selectedIndex)) - 1) + "",
                            selectedIndex);
                    HttpTask.current.refreshItem(0, selectedIndex);
                    return;
                }
                // Opening the compose box puts "gr" tabs back into room messages.
                inputMode = 0;
                // Only the "r", "p", "g" and "gr" tab types show editCommand in inputBox.
                if (("" + itemTypeList.elementAt(selectedIndex)).compareTo("r") != 0
                        && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("p") != 0
                        && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("g") != 0
                        && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("gr") != 0)
                {
                    inputBox.removeCommand(editCommand);
                }
                else
                {
                    inputBox.addCommand(editCommand);
                }
                max99.curr = inputBox;
                max99.dsp.setCurrent(inputBox);
                inputBox.setCommandListener(this);
            }
            else if (currentState == 6 && menuOpen == 0)
            {
                // "Refresh" on the rooms screen asks the server for a new room list.
                ChatHandler.connection.send(MessageEncoder.encodeRoomListRequest());
                menuOpen = 0;
                repaint();
            }
            else if (currentState == 0 || currentState == 3 || currentState == 4)
            {
                // Back from these screens returns to the login screen; on the login screen itself
                // the key exits.
                setState(2);
                repaint();
            }
            else if (currentState == 2)
            {
                displayHost.exitMIDlet();
            }
            else if (currentState == 13 || currentState == 8 || currentState == 9 || currentState == 23 || currentState == 24 || currentState == 25
                    || currentState == 27 || currentState == 28 || currentState == 29 || currentState == 30 || currentState == 32)
            {
                setState(5);
                repaint();
            }
            else if (currentState == 11 || currentState == 15 || currentState == 16 || currentState == 17 || currentState == 22)
            {
                setState(6);
                repaint();
            }
            else if (currentState == 33)
            {
                // The audio player opened from itself returns to the screen FileLoader recorded as
                // the start of playback.
                setState(returnScreen == 33 ? FileLoader.playerOrigin : returnScreen);
                repaint();
            }
            else if (currentState == 14)
            {
                setState(7);
                repaint();
            }
            else if (currentState == 18 || currentState == 31)
            {
                // Back from the multi setup or the captcha goes to the conversation if any tab is
                // open, otherwise to the rooms.
                if (lineSenders.size() > 0)
                {
                    setState(7);
                }
                else
                {
                    setState(6);
                }
                repaint();
            }
            else if (currentState == 19)
            {
                // "No" stops a running picture upload by closing its stream and drops the preview.
                if (ChatHandler.pictureSender.isAlive())
                {
                    try { ChatHandler.pictureSender.stream.close(); } catch (java.io.IOException e) {}
                    picturePreview = null;
                    PictureData.bytes = new byte[5];
                    System.gc();
                }
                setState(7);
                repaint();
            }
            else if (currentState == 20)
            {
                // List "47" returns to wherever the message is being written, inline chat or
                // inputBox. Every other list clears itemIcons and returns to returnScreen.
                if (nextScreenCode.compareTo("47") == 0)
                {
                    if (inlineInput == 1)
                    {
                        setState(7);
                        repaint();
                        return;
                    }
                    max99.curr = inputBox;
                    max99.dsp.setCurrent(inputBox);
                    inputBox.setCommandListener(this);
                    return;
                }
                // Other lists clear their icons, so a list opened later without icons draws the
                // default icon.
                itemIcons = new int[0];
                setState(returnScreen);
                repaint();
            }
            else if (currentState == 21)
            {
                if (inlineInput == 1)
                {
                    setState(7);
                    repaint();
                    return;
                }
                max99.curr = inputBox;
                max99.dsp.setCurrent(inputBox);
                inputBox.setCommandListener(this);
            }
            if (currentState == 26)
            {
                repaint();
            }
            return;
        }

        /* Number keys: 1 = first item, 3 = page up, 7 = last item, 9 = page down, * = options */
        if (keyCode == Canvas.KEY_NUM1)
        {
            if (currentState == 5 || currentState == 6 || currentState == 14 || currentState == 20)
            {
                selectedRows[currentState] = 0;
                itemYPositions[currentState] = 12 + lineHeight;
                repaint();
                return;
            }
        }
        else if (keyCode == Canvas.KEY_NUM3)
        {
            if (currentState == 5 || currentState == 6 || currentState == 14 || currentState == 20)
            {
                if (selectedRows[currentState] >= 5)
                {
                    // Page up moves five rows and 90 pixels, five rows of 18; landing on row 0
                    // resets the list to the top instead.
                    selectedRows[currentState] = selectedRows[currentState] - 5;
                    if (selectedRows[currentState] == 0)
                    {
                        itemYPositions[currentState] = 12 + lineHeight;
                    }
                    else
                    {
                        itemYPositions[currentState] = itemYPositions[currentState] + 90;
                    }
                }
                else
                {
                    selectedRows[currentState] = 0;
                    itemYPositions[currentState] = 12 + lineHeight;
                }
                repaint();
                return;
            }
        }
        else if (keyCode == Canvas.KEY_NUM7)
        {
            if (currentState == 5 || currentState == 6 || currentState == 14 || currentState == 20)
            {
                selectedRows[currentState] = lastRowIndex;
                // Scrolls so about the last seven rows show. For example, lastRowIndex 20 gives
                // -(14 * 18) = -252.
                itemYPositions[currentState] = 0 - (lastRowIndex - 6) * 18;
                repaint();
                return;
            }
        }
        else if (keyCode == Canvas.KEY_NUM9)
        {
            if (currentState == 5 || currentState == 6 || currentState == 14 || currentState == 20)
            {
                if (selectedRows[currentState] <= lastRowIndex - 5)
                {
                    // Page down mirrors it; within five rows of the end it jumps to the last row
                    // and leaves the scrolling to that row's adjustScroll.
                    selectedRows[currentState] = selectedRows[currentState] + 5;
                    itemYPositions[currentState] = itemYPositions[currentState] - 90;
                }
                else
                {
                    selectedRows[currentState] = lastRowIndex;
                }
                repaint();
                return;
            }
        }
        else if (keyCode == Canvas.KEY_STAR && (currentState == 5 || currentState == 6 || currentState == 7))
        {
            // From the contacts, rooms or conversation screen, star opens the audio player and
            // remembers the screen to return to.
            returnScreen = currentState;
            setState(33);
            repaint();
        }

        /* Game tabs take the keys while they are active */
        if (currentState == 7 && popupOpen == 0 && menuOpen == 0 && checkersActive
                && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("[C]") == 0)
        {
            checkersGame.handleKey(keyCode);
            return;
        }
        if (currentState == 7 && popupOpen == 0 && menuOpen == 0 && snakeActive
                && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("[S]") == 0)
        {
            snakeGame.handleKey(keyCode);
            return;
        }
        // When actionAllowed is set, left and right still change tabs. Otherwise every key goes
        // to the tab's own input.
        if ((gameAction != Canvas.LEFT && gameAction != Canvas.RIGHT || !actionAllowed) && currentState == 7 && popupOpen == 0
                && menuOpen == 0 && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("[B]") == 0)
        {
            HttpTask.current.handleKey(keyCode);
            return;
        }
        switch (gameAction)
        {
            case Canvas.UP:
            {
                // The next frame redraws only the content area.
                clipActive = true;
                if (popupOpen == 1)
                {
                    if (popupScrollY < 0)
                    {
                        popupScrollY += lineHeight;
                    }
                    repaint();
                    break;
                }
                if (menuOpen == 1)
                {
                    skipTabDraw = 1;
                    if (expandState == 1)
                    {
                        if (focusedIndex >= 0)
                        {
                            focusedIndex = focusedIndex == 0 ? submenuLabels.length - 1 : focusedIndex - 1;
                            // Repaints only the strip the submenu occupies.
                            repaint(15, screenHeight - lineHeight - 1 - submenuLabels.length * (lineHeight + 3) - 10,
                                    screenWidth / 2 + 30, submenuLabels.length * (lineHeight + 3));
                        }
                        break;
                    }
                    if (menuSelection >= 0)
                    {
                        menuSelection = menuSelection == 0 ? menuCaptions.length - 1 : menuSelection - 1;
                        repaint(2, screenHeight - lineHeight - 1 - menuCaptions.length * (lineHeight + 3),
                                screenWidth / 2 + 30, menuCaptions.length * (lineHeight + 3));
                    }
                    break;
                }
                if (currentState == 7)
                {
                    // Number keys 2, 4, 6 and 8 commonly report UP, LEFT, RIGHT and DOWN, so
                    // during inline input they are typed instead of moving.
                    if (inlineInput == 1)
                    {
                        handleKey(keyCode);
                        break;
                    }
                    // Scrolls back by two lines while the tab's height plus offset is under 40.
                    // Otherwise the key falls through to the generic selection code below, using
                    // selectedRows[7].
                    if (((Integer) itemValues.elementAt(selectedIndex)).intValue()
                            + Integer.parseInt("" + tabCounters.elementAt(selectedIndex)) < 40)
                    {
                        int offset = Integer.parseInt("" + tabCounters.elementAt(selectedIndex)) + 2 * lineHeight;
                        tabCounters.setElementAt(offset + "", selectedIndex);
                        repaint();
                        break;
                    }
                }
                else
                {
                    if (currentState == 21)
                    {
                        // Grid moves go a whole row at a time. Up is refused on the first row,
                        // meaning any index below emoticonsPerRow.
                        if (selectedRows[currentState] > emoticonsPerRow - 1)
                        {
                            selectedRows[currentState] = selectedRows[currentState] - emoticonsPerRow;
                            repaint();
                        }
                        break;
                    }
                    if (currentState == 20)
                    {
                        if (selectedRows[currentState] > 0)
                        {
                            selectedRows[currentState] = selectedRows[currentState] - 1;
                        }
                        else
                        {
                            if (selectedRows[currentState] != 0)
                            {
                                break;
                            }
                            // Wrapping from the first option to the last also scrolls so the last
                            // row shows. For example, lastRowIndex 20 and lineHeight 15 give 340
                            // > 320 - 45, so itemYPositions is -(340 - 320 + 17) = -37.
                            selectedRows[currentState] = lastRowIndex;
                            if (lastRowIndex * (lineHeight + 2) > screenHeight - 3 * lineHeight)
                            {
                                itemYPositions[currentState] = 0 - (lastRowIndex * (lineHeight + 2) - screenHeight + lineHeight + 2);
                            }
                        }
                        repaint();
                        break;
                    }
                    if (currentState == 34)
                    {
                        scrollIndex -= 10;
                        repaint();
                        break;
                    }
                }
                // Moving focus clears the detail text so the newly focused row shows its own.
                if (selectedRows[currentState] > 0)
                {
                    selectedRows[currentState] = selectedRows[currentState] - 1;
                    hintText = "";
                    detailText = "";
                    detailTicks = 0;
                    repaint();
                    break;
                }
                if (selectedRows[currentState] == 0)
                {
                    itemYPositions[currentState] = lineHeight + 12;
                    repaint();
                }
                return;
            }
            case Canvas.LEFT:
            {
                if (popupOpen != 1)
                {
                    // LEFT in a menu closes the submenu first and the menu on the next press.
                    if (menuOpen == 1)
                    {
                        if (expandState == 1)
                        {
                            expandState = 0;
                        }
                        else
                        {
                            menuOpen = 0;
                        }
                        repaint();
                        break;
                    }
                    int size;
                    // From the contacts, LEFT jumps to the last tab, shown on the right of the
                    // header; with a single tab it only repaints.
                    if (currentState == 5 && (size = itemHeaders.size()) > 1)
                    {
                        mode = 1;
                        setState(7);
                        selectItem(size - 1);
                        repaint();
                        break;
                    }
                    if (currentState == 7)
                    {
                        if (inlineInput == 1)
                        {
                            handleKey(keyCode);
                            break;
                        }
                        // Example with four tabs: mode 1 on tab 3 becomes mode 0 on tab 2, so the
                        // pair stays 2 and 3 and only the focus moves; mode 0 on tab 2 becomes tab
                        // 1 with the pair 1 and 2; mode 0 on tab 0 opens the rooms screen.
                        if (mode == 1)
                        {
                            mode = 0;
                        }
                        else if (selectedIndex == 0)
                        {
                            setState(6);
                        }
                        if (selectedIndex > 0)
                        {
                            selectItem(selectedIndex - 1);
                        }
                        repaint();
                        break;
                    }
                    if (currentState == 6)
                    {
                        setState(5);
                    }
                    else if (currentState == 21)
                    {
                        if (selectedRows[currentState] > 0)
                        {
                            selectedRows[currentState] = selectedRows[currentState] - 1;
                        }
                    }
                    else if (currentState == 33 && AudioSettings.volume > 0)
                    {
                        // The volume stays within 0 to 10, and a running player is told to pick up
                        // the change.
                        AudioSettings.volume--;
                        try
                        {
                            if (FileLoader.player != null)
                            {
                                FileLoader.player.update();
                            }
                        }
                        catch (Exception exception)
                        {
                            exception.printStackTrace();
                            if (debugMode)
                            {
                                ChatHandler.showAlert("Error707", exception.getMessage(), "Back", "", 0);
                            }
                        }
                    }
                    repaint();
                }
                return;
            }
            case Canvas.RIGHT:
            {
                if (popupOpen != 1)
                {
                    if (menuOpen == 1)
                    {
                        // Right in the menu opens the submenu only when selectedHasSubmenu is 1.
                        expandState = selectedHasSubmenu;
                        focusedIndex = 0;
                        repaint();
                        break;
                    }
                    if (currentState == 21)
                    {
                        // Right in the grid stops at lastSmileyIndex and does not wrap.
                        if (selectedRows[currentState] < lastSmileyIndex)
                        {
                            selectedRows[currentState] = selectedRows[currentState] + 1;
                        }
                    }
                    else
                    {
                        if (currentState == 7)
                        {
                            if (inlineInput == 1)
                            {
                                handleKey(keyCode);
                                break;
                            }
                            // Example with four tabs: mode 0 on tab 1 becomes mode 1 on tab 2 with
                            // the pair 1 and 2 unchanged; a further RIGHT shows tab 3 with the
                            // pair 2 and 3. From the last tab RIGHT returns to tab 0 and the
                            // contacts screen.
                            if (selectedIndex < itemHeaders.size() - 1)
                            {
                                selectItem(selectedIndex + 1);
                                if (mode == 0)
                                {
                                    mode = 1;
                                }
                            }
                            else
                            {
                                selectItem(0);
                                setState(5);
                            }
                            repaint();
                            break;
                        }
                        if (currentState == 6)
                        {
                            if (itemHeaders.size() > 0)
                            {
                                mode = 0;
                                selectItem(0);
                                setState(7);
                            }
                        }
                        else if (currentState == 5)
                        {
                            setState(6);
                        }
                        else if (currentState == 33 && AudioSettings.volume < 10)
                        {
                            AudioSettings.volume++;
                            try
                            {
                                if (FileLoader.player != null)
                                {
                                    FileLoader.player.update();
                                }
                            }
                            catch (Exception exception)
                            {
                                exception.printStackTrace();
                                if (debugMode)
                                {
                                    ChatHandler.showAlert("Error701", exception.getMessage(), "Back", "", 0);
                                }
                            }
                        }
                    }
                    repaint();
                }
                return;
            }
            case Canvas.DOWN:
            {
                clipActive = true;
                if (popupOpen == 1)
                {
                    // DOWN scrolls the popup while text still ends below the bottom bar, or while
                    // it is already scrolled.
                    if (popupScrollY > 0 || popupTextBottom > screenHeight - lineHeight + 1)
                    {
                        popupScrollY -= lineHeight;
                    }
                    repaint();
                    break;
                }
                if (menuOpen == 1)
                {
                    skipTabDraw = 1;
                    if (expandState == 1)
                    {
                        if (focusedIndex < submenuLabels.length)
                        {
                            focusedIndex = focusedIndex == submenuLabels.length - 1 ? 0 : focusedIndex + 1;
                            repaint(15, screenHeight - lineHeight - 1 - submenuLabels.length * (lineHeight + 3) - 10,
                                    screenWidth / 2 + 30, submenuLabels.length * (lineHeight + 3));
                        }
                        break;
                    }
                    if (menuSelection < menuCaptions.length)
                    {
                        menuSelection = menuSelection == menuCaptions.length - 1 ? 0 : menuSelection + 1;
                        repaint(2, screenHeight - lineHeight - 1 - menuCaptions.length * (lineHeight + 3),
                                screenWidth / 2 + 30, menuCaptions.length * (lineHeight + 3));
                    }
                    break;
                }
                if (currentState == 7)
                {
                    if (inlineInput == 1)
                    {
                        handleKey(keyCode);
                        break;
                    }
                    // Scrolls toward the newest messages in steps of two lines until the offset is
                    // smaller than one step.
                    if (Integer.parseInt("" + tabCounters.elementAt(selectedIndex)) >= 2 * lineHeight)
                    {
                        int offset = Integer.parseInt("" + tabCounters.elementAt(selectedIndex)) - 2 * lineHeight;
                        tabCounters.setElementAt(offset + "", selectedIndex);
                        repaint();
                        break;
                    }
                }
                else
                {
                    if (currentState == 21)
                    {
                        // Down in the grid is allowed only when a full row below exists. For
                        // example, emoticonsPerRow 5 and lastSmileyIndex 19 allow moves from 0..14.
                        if (selectedRows[currentState] < lastSmileyIndex - emoticonsPerRow + 1)
                        {
                            selectedRows[currentState] = selectedRows[currentState] + emoticonsPerRow;
                            repaint();
                        }
                        break;
                    }
                    if (currentState == 20)
                    {
                        // The list wraps from its last row back to the top.
                        if (selectedRows[currentState] < lastRowIndex)
                        {
                            selectedRows[currentState] = selectedRows[currentState] + 1;
                            repaint();
                            return;
                        }
                        if (selectedRows[currentState] == lastRowIndex)
                        {
                            selectedRows[currentState] = 0;
                            itemYPositions[currentState] = lineHeight + 12;
                            repaint();
                        }
                        break;
                    }
                    if (currentState == 34)
                    {
                        scrollIndex += 10;
                        repaint();
                        break;
                    }
                }
                if (selectedRows[currentState] < lastRowIndex)
                {
                    selectedRows[currentState] = selectedRows[currentState] + 1;
                    hintText = "";
                    detailText = "";
                    detailTicks = 0;
                    repaint();
                }
                return;
            }
            case Canvas.FIRE:
                // Key 5 often reports FIRE; during inline input with Active typing on it is typed
                // instead.
                if (inlineInput == 1 && checkboxStates[7] == 1 && getKeyName(keyCode).compareTo("5") == 0)
                {
                    handleKey(keyCode);
                    return;
                }
                if (popupOpen == 1)
                {
                    popupOpen = 0;
                    progressWidth = 0;
                    popupScrollY = 0;
                    if (headerImage != null)
                    {
                        headerImage = null;
                    }
                    repaint();
                    return;
                }
                // On a chat tab FIRE starts composing: inline input when Active typing is on,
                // otherwise the compose box.
                if (currentState == 7 && menuOpen == 0
                        && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("[S]") != 0
                        && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("[C]") != 0
                        && ("" + itemTypeList.elementAt(selectedIndex)).compareTo("[B]") != 0)
                {
                    if (checkboxStates[7] == 1)
                    {
                        if (inlineInput == 1)
                        {
                            // Empty or blank inline text is not sent, and input stays open.
                            if (inlineText.trim().compareTo("") != 0)
                            {
                                sendMessage(1);
                                inlineInput = 0;
                            }
                        }
                        else
                        {
                            inlineInput = 1;
                            digitEntry = 0;
                        }
                        repaint();
                        return;
                    }
                    max99.curr = inputBox;
                    max99.dsp.setCurrent(inputBox);
                    inputBox.setCommandListener(max99.canv);
                    return;
                }
                // Screen 21 appends activeKey to whichever compose target is active, then
                // returns to it.
                if (currentState == 21)
                {
                    if (checkboxStates[7] == 1 && inlineInput == 1)
                    {
                        inlineText = inlineText + activeKey;
                        setState(7);
                        repaint();
                        return;
                    }
                    inputBox.setString(inputBox.getString() + activeKey);
                    max99.curr = inputBox;
                    max99.dsp.setCurrent(inputBox);
                    inputBox.setCommandListener(max99.canv);
                    return;
                }
                // Anywhere else FIRE runs the focused row's command, like the Select soft key.
                ChatHandler.handleCommand();
                return;
            default:
                // During inline input, keys without a game action, mostly digits, are typed.
                if (inlineInput == 1 && checkboxStates[7] == 1)
                {
                    handleKey(keyCode);
                }
                break;
        }
    }
}
