package app;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.CheckersCanvas;
import unnamed.SnakeGame;

/**
 * Global UI state and main canvas. Nearly all state is static, so a second instance would re-run
 * the constructor over the same fields.
 */
public final class AppState extends Canvas implements Runnable, CommandListener {

	private static int whiteColor = 0xFFFFFF;
	private static int blackColor = 0x0;
	private static int colorLight = 0xFDE7FE;
	private static int colorHighlight = 0xFDEDFE;
	private static int colorAccent = 0xFCB6FF;
	private static int colorHighlight2 = 0xFB88AF;
	public static int accentColor = 0xFB5CFF;

	private static int colorFocus = 0xD900D9;

	/**
	 * Fifteen colors as 0x00RRGGBB. Entries 0 and 14 are both black.
	 */
	private static int[] colorPalette = {0x00000000, 0x00ffffff,0x00ff0000, 0x0000aa00, 0x000000ff, 0x00ff00A0, 0x00ff8040, 0x00ff00ff, 0x0000FF40, 0x00808080, 0x000000B4, 0x00ff7f7f, 0x00DF19DF, 0x00646464, 0x00000000};

	static String currentScreen = "";

	static String previousScreen = "";

	private static String titleText = "";

	private static String subtitleText = "";

	public static Hashtable clearCaches = new Hashtable();

	public static Hashtable itemsById = new Hashtable();

	private static String logoutMessage = Utils.text(Utils.text("max99") + Utils.text("Are you sure you want to logout?"));

	public static String currentRoom = "";

	public static String currentUser = "";

	/**
	 * Holds 39 flags. Entries 0, 1 and 8 start at 0 and all others at 1.
	 */
	static int[] enabledMenus = {0, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1};

	public static Vector listItems = new Vector();

	public static Vector historyList = new Vector();

	/**
	 * Holds 26 identical "[0/0] room" entries, each ending with a semicolon.
	 */
	public static String pendingInput = "[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;[0/0] room;";

	/**
	 * Holds 16 entries. Only entry 0 starts checked, and entries 0 to 4 are overwritten from saved
	 * settings.
	 */
	public static int[] checkedStates = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public static String[] menuItems;

	private static String[] chatRoomNames;

	public static String chatRoomsData = "";

	public static String[] commandLabels = new String[20];

	private static int menuRowCount = 0;

	private static int countBefore = 0;

	private static int countAfter = 0;

	public static int[] colorSlots = {0, 0, 0, 0};

	private static int[] colorSlotsAlt = {0, 0, 0, 0};

	public static String contactId = "";

	public static int selectedIndex = 0;

	public static Vector buddyList = new Vector();

	public static Vector groupList = new Vector();

	public static Vector contactList = new Vector();

	public static Vector pendingList = new Vector();

	public static Vector blockedList = new Vector();

	public static Vector inviteList = new Vector();

	public static Vector itemHeaders = new Vector();

	public static Vector itemTypeList = new Vector();

	public static Vector itemStates = new Vector();

	public static Vector itemValues = new Vector();

	public static Vector favoriteList = new Vector();

	public static Vector alertList = new Vector();

	public static int mode = 0;

	public static int layoutMode = 0;

	public static int inputMode = 0;

	public static int pageCount = 0;

	public static String lastMessage = "";

	public static String lastSender = "";

	static int imageViewMode = 0;

	private static int imageScrollX = 0;

	private static int connectState = 0;

	public static int imageMode = 0;

	public static int menuSelection = 0;

	public static int focusedIndex = 0;

	public static int menuOpen = 0;

	private static String[] menuCaptions = {""};

	private static String[] menuHints = {""};

	private static String[] menuCommands = {""};

	public static int expandState = 0;

	private static int activeOption = 0;

	public static String[] commandLabels2 = {""};

	public static int[] itemIcons = new int[0];

	public static String currentTitle = "";

	public static String nextScreenCode = "";

	public static int screenHeight;

	public static int screenWidth;

	public static max99 displayHost;

	public static Font normalFont;

	private static Font boldFont;

	public static int activeIndex = -1;

	/**
	 * textBoxes, leftCommands, backCommands and contentStrings each hold 90 slots, so an index
	 * valid for one is valid for all.
	 */
	public static TextBox[] textBoxes = new TextBox[90];

	private static Command[] leftCommands = new Command[90];

	private static Command[] backCommands = new Command[90];

	public static String[] contentStrings = new String[90];

	private static int[] fontStyles = {Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC};

	private static int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

	private static int[] fontFaces = {Font.FACE_SYSTEM,	Font.FACE_MONOSPACE,Font.FACE_PROPORTIONAL};

	/**
	 * Stays -1 until the first setState call; the constructor always makes one before it returns.
	 */
	private static int currentMenu = -1;

	private static int focusIndex = 0;

	static String activeKey = "";

	/**
	 * Holds 39 entries, while rowBottoms holds 37, so an index valid here may be out of range
	 * there.
	 */
	private static int[] rowTops = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0};

	private static int[] rowBottoms = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0};

	public static int[] itemYPositions = new int[50];

	/**
	 * Holds 35 entries, one per entry in smileyCodes. Entry 2 starts at 5.
	 */
	public static int[] emoticonSelections = {0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0};

	public static int lineHeight = 0;

	public static ChatProtocol configReader = new ChatProtocol();

	/**
	 * Holds 18 entries. Indexes 0 to 9 are overwritten from saved settings.
	 */
	public static int[] checkboxStates = {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public static String ipCheckUrl = "http://ip-lookup.example/ip/ip.html";

	public static String baseUrl = "http://chat-service.example/max/w/";

	public static String pingTag = "ggg";

	public static TextBox inputBox;

	private static Command clearCommand;

	private static Command sendCommand;

	private static Command quickCommand;

	private static Command addQuickCommand;

	private static Command editCommand;

	public static int pendingCommand = -2;

	private static Image arrowIcon;

	private static Image checkedIcon;

	private static Image emptyRadioIcon;

	private static Image filledRadioIcon;

	public static Image headerImage;

	public static Image cachedImage;

	public static Image captchaImage;

	static Vector chatHistory = new Vector();

	static Vector chatTabs = new Vector();

	static Vector emoticonCodes = new Vector();

	static Vector emoticonTexts = new Vector();

	public static String[] smileyCodes = new String[]{":d", ":(", ":,", ":&", ":s", ":|", "8|", ":p", ":)", ":o", ":>", "&/", ":x", ":*", "b)", ";)", ":@",":g", "c(", ":$", ":b", ":+", ":#", ";b", ":<", ":e", "|v", ":t", "|x", "|w", ";d", ":.", ":z", "|9", ":="};
	// Menu captions for the emoticon codes above, in the same order.
	public static String[] smileyLabels = new String[]{"Laughing :d", "Sad :(", "Annoy :,", "Devil :&", "Disgust :s", "No expression :|", "Scared 8|", "Very happy :p", "Happy :)", "Shocked :o", "Blushing :>", "Smoking &/", "heart :x", "Kiss :*", "Cool b)", "Wink ;)", "Angry :@", "Girl :g", "Crying c(", "Excited :$", "Boy :b", "Hearts :+", "Silent :#", "Bomb ;b", "Ashamed :<", "Evil :e", "Victory |v", "trrrr :t", "Mantap |x", "Wakakakakaka |w", "Giant ;d", "innocent :.", "Sleeping Zzzz :z", "Grin |9", "Shshshsh :="};

	public static Image[] icons = new Image[100];

	/**
	 * smileyCodes has 35 entries, so this is 34.
	 */
	public static int lastSmileyIndex = smileyCodes.length - 1;

	/**
	 * Set to the last index, 34, not to the length, 35.
	 */
	public static int smileyCount = lastSmileyIndex;

	public static Image smileysImage;

	public static Timer uiTimer;

	public static RefreshTask refreshTask;

	private static Timer pollTimer;

	private static TickTask pollTask;

	private static String cachedNick = "";

	public static String cachedRoom = "";

	public static String cachedUser = "";

	public static String cachedStatus = "";

	public static String cachedHost = "";

	public static String cachedPort = "";

	private int emoticonsPerRow = 0;

	private static int keyState = 0;

	// Soft key codes, adjusted per platform in detectPlatform()
	private static int leftSoftKey = -6;

	/**
	 * Paired with leftSoftKey and set together with it.
	 */
	private static int rightSoftKey = -7;

	public static int viewOffset = 0;

	public static String errorText = "";

	private int contentVisible = 1;

	public static int hitCount = 0;

	public static String infoText = "";

	private String emptyText = "";

	private long[] lastPressTimes = {0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L};

	private int[] pressCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	private static Image backBuffer = null;

	private static int configFailed = 0;

	public static String auxText = "";
	public static String proxyHost = "";
	private boolean inputLocked;

	public static String hintText = "";

	public static String detailText = "";

	public static int detailMode = 0;

	public static int detailWidth = 0;

	public static String statusMessage = "Set status message";

	public static String onlineLabel = "Online";

	public static String mailLabel = "0 new email(s)";

	public static String emptyLabel = "";

	public static boolean debugMode = false;

	private int scrollIndex = 0;

	public static boolean connected = false;

	public static boolean cacheClearRequested = false;

	/**
	 * Stays -1 until setState records the first state change.
	 */
	public static long stateTime = -1L;

	private static boolean clipActive = false;

	public static Hashtable imageCache = new Hashtable();

	public static Hashtable cacheTable = new Hashtable();

	public static CheckersCanvas chatHandler;

	public static boolean contactListActive = false;

	public static boolean roomListActive = false;

	public static SnakeGame chatListView;

	public static boolean actionAllowed = false;

	public static String imageLabel = "";

	public static String imageSetting = "1";

	public static boolean forceRefresh = false;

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
	 * Fonts and screen size must be known before the row heights, so the order of the steps below
	 * matters.
	 */
	AppState(max99 display) {
		inputLocked = false;

		scrollIndex = 0;

		detectPlatform();

		logoutMessage = logoutMessage + "le ja tu se pi ke n yu ti fg lo";

		normalFont = Font.getFont(fontFaces[0], fontStyles[0], fontSizes[0]);

		boldFont = Font.getFont(fontFaces[0], fontStyles[1], fontSizes[0]);

		Font italicFont = Font.getFont(fontFaces[0], fontStyles[2], fontSizes[0]);

		lineHeight = normalFont.getHeight();

		// Full-screen mode must be on before reading the height and width, because the mode
		// changes the usable canvas size.
		setFullScreenMode(true);

		screenHeight = getHeight();

		screenWidth = getWidth();

		uiTimer = new Timer();

		refreshTask = new RefreshTask();

		pollTimer = new Timer();

		pollTask = new TickTask();

		// Runs pollTask every second, with a first delay of one second.
		pollTimer.schedule(pollTask, 1000L, 1000L);

		logoutMessage = logoutMessage + "wap.chat-service.example";

		// Holds 38 rows of lineHeight + 12, then four fixed rows of 25. With lineHeight 13, every
		// row is 25.
		int[] heights = {lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12, lineHeight + 12,
				lineHeight + 12, lineHeight + 12,
				25, 25, 25, 25};

		itemYPositions = heights;

		// heights and itemYPositions are now the same array, so this also zeroes
		// itemYPositions[21].
		heights[21] = 0;

		displayHost = display;

		// Fills every slot with an empty string, so later reads of contentStrings never return
		// null.
		for(int i = 0; i < 90; i++) {
			contentStrings[i] = "";
		}

		// Loads p9.png to p24.png into icons[9] to icons[24]. One failure skips all later images
		// in this block and leaves them null.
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
				Utils.showAlert("Error700", error.getMessage(), "Back", "", 0);
			}
		}

		// These defaults stand unless saved records 9 and 10 replace them.
		contentStrings[7] = "203.0.113.10";

		contentStrings[8] = "20999";

		// Saved settings are only applied when all 45 records are present
		configReader.open();

		// Record indexes are 1-based. Records 31 and 32 are not read, and slot 46 is set to a
		// fixed value instead.
		if(configReader.recordCount() == 45) {
			try {
				contentStrings[5] = configReader.read(1);
				checkboxStates[0] = Integer.parseInt(configReader.read(3));
				checkboxStates[1] = Integer.parseInt(configReader.read(4));
				// contentStrings[6] is loaded only when checkboxStates[0] is 1 and otherwise keeps
				// its empty string.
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
					Utils.showAlert("Error701", error.getMessage(), "Back", "", 0);
				}
			}
		} else {
			configFailed = 1;
		}

		// Runs on both paths, whether or not the record count matched.
		configReader.close();

		// imageSetting defaults to "1", so images show as on when no settings were loaded.
		if(imageSetting.equals("1")) {
			imageLabel = "Images [On]";
		} else {
			imageLabel = "Images [Off]";
		}

		// The input text is limited to 300 characters, with no input constraint.
		inputBox = new TextBox("Enter text to send", "", 300, TextField.ANY);

		clearCommand = new Command("Back", Command.BACK, 0);

		quickCommand = new Command("Add emoticon", Command.OK, 2);

		addQuickCommand = new Command("Add QText", Command.OK, 3);

		editCommand = new Command("Add User", Command.OK, 4);

		// Send has the lowest priority number, so it ranks first among the OK commands.
		sendCommand = new Command("Send", Command.OK, 1);

		inputBox.addCommand(sendCommand);

		inputBox.addCommand(quickCommand);

		inputBox.addCommand(addQuickCommand);

		inputBox.addCommand(clearCommand);

		inputBox.addCommand(editCommand);

		currentRoom = logoutMessage;

		// Leaves the constructor with a state set, so getState never returns -1 afterwards.
		setState(2);
	}

	public final void run() {
	}

	/**
	 * Motorola is detected first, by a system property or by the presence of a class, before
	 * falling back to the platform name.
	 */
	private static void detectPlatform() {
		String vendor;

		if((vendor = System.getProperty("com.mot.carrier.URL")) != null) {
			vendor = "motorola";
		} else {
			try {
				// Catches Throwable because a missing class can surface as an Error as well as
				// ClassNotFoundException.
				Class.forName("com.motorola.graphics.j3d.Graphics3D");
				vendor = "motorola";
			} catch(Throwable error) {
				vendor = null;
			}
		}

		if(vendor == null) {
			vendor = System.getProperty("microedition.platform");
		}

		// The first matching fragment wins. If nothing matches, the -6 and -7 defaults stay. The
		// fragments drop the first letter, so "motorola" still matches the "otorola" entry.
		for(int i = 0; i < platformTable.length; ++i) {
			if(vendor.indexOf((String)platformTable[i][0]) != -1) {
				// Entry 1 is the "ricsson" row.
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

	public static void initNetwork() {
		chatHandler = new CheckersCanvas();
	}

	/**
	 * offset must be below itemTypeList.size(). Only rows typed "[B]" are passed on to the current
	 * component.
	 */
	private static void selectItem(int offset) {
		selectedIndex = offset;

		String currOption = "";
		// Concatenating through Object turns a null element into "null" instead of throwing.
		currOption += (Object) itemTypeList.elementAt(selectedIndex);

		if(currOption.compareTo("[B]") == 0) {
			Component.current.chatMessageHandler(0, offset);
		}
	}

	public final void sizeChanged(int width, int height) {
		super.sizeChanged(width, height);
	}

	/**
	 * Enters state 28 before the loader starts. chatListView runs on its own thread while begin()
	 * runs on the calling thread.
	 */
	public static void startLoader() {
		setState(28);

		chatListView = new SnakeGame();

		Thread loadThread = new Thread(chatListView);

		loadThread.start();

		chatListView.begin();
	}

	/**
	 * Every state change clears activeKey, requests a cache clear and stamps the change time.
	 */
	public static void setState(int state) {
		activeKey = "";

		cacheClearRequested = true;

		stateTime = System.currentTimeMillis();

		currentMenu = state;
	}

	public static int getState() {
		return currentMenu;
	}

	/**
	 * rowIndex must be below 35, the length of emoticonSelections.
	 */
	private static int getRowLevel(int rowIndex) {
		return emoticonSelections[rowIndex];
	}

	/**
	 * The selection is reset before the lists are emptied, so selectItem(0) still reads the old
	 * first entry of itemTypeList.
	 */
	public static void clearLists() {
		contactId = "";

		selectItem(0);

		mode = 0;

		layoutMode = 0;

		menuOpen = 0;

		itemTypeList.removeAllElements();

		buddyList.removeAllElements();

		groupList.removeAllElements();

		itemHeaders.removeAllElements();

		blockedList.removeAllElements();

		inviteList.removeAllElements();

		favoriteList.removeAllElements();

		itemValues.removeAllElements();

		itemStates.removeAllElements();
	}

}
