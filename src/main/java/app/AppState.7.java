package app;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

/**
 * Keypad text-entry canvas: digit keys either append their digit or cycle letters multi-tap style,
 * and some repeats and releases are passed to InputRouter.router.
 */
public final class AppState extends Canvas implements Runnable, CommandListener {

    public static String currentUser;
    public static int selectedIndex;
    public static Vector itemTypeList;
    static int imageViewMode;
    public static int menuOpen;
    public static int screenHeight;
    public static int screenWidth;
    private static int gameMode;
    public static int lineHeight;
    private static String cachedNick;
    /**
     * 1 means each digit key appends its own digit at once; 0 means multi-tap entry, where
     * repeated taps of one key cycle through its characters. '#' switches between the two.
     */
    private int contentVisible = 1;
    public static String inputText;
    private String emptyText = "";
    /**
     * Indexed by the digit itself (key "0" uses slot 0): the time of the last tap on that key,
     * used for the 900 ms multi-tap window.
     */
    private long[] lastPressTimes = { 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L };
    /**
     * Indexed like lastPressTimes: how many taps in a row the key has had, each within 900 ms of
     * the one before. The value modulo the key's cycle length picks the character.
     */
    private int[] pressCounts = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static boolean forceRefresh;

    private void handleKey(int keyCode) {
        // Reset multi-tap state when a different key is pressed
        if (emptyText.compareTo(getKeyName(keyCode)) != 0) {
            // Zero timestamps put every key outside the 900 ms window, so the next tap on any key
            // starts a fresh cycle and appends rather than overwrites.
            lastPressTimes = new long[] { 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L };
            pressCounts = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        }
        // The name of the key just pressed, kept so the next call can tell whether the same key
        // was pressed again.
        emptyText = getKeyName(keyCode);
        new StringBuffer().append(emptyText).append(" ").append(keyCode).toString();
        if (getKeyName(keyCode).equals("1")) {
            if (contentVisible == 1) {
                inputText = new StringBuffer().append(inputText).append("1").toString();
                // Digit mode leaves at once, so the multi-tap counters and the shared repaint at
                // the end are skipped.
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            // The window runs from the previous tap on the same key, not from the first one, so
            // quick steady tapping keeps cycling however long it goes on.
            if (System.currentTimeMillis() - lastPressTimes[1] < 900L)
                pressCounts[1]++;
            else
                pressCounts[1] = 1;
            // Key 1 cycles through nine characters: . - ? _ / ' ( ) and then 1. Tap ten wraps back
            // to '.' because 10 % 9 == 1.
            if (pressCounts[1] % 9 == 1) {
                // Only the first tap of a cycle appends. Every later tap, including a wrap-around,
                // overwrites the last character, and that character is the one this key added on
                // its previous tap.
                if (pressCounts[1] == 1)
                    inputText = new StringBuffer().append(inputText).append(".").toString();
                else
                    inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append(".").toString();
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 2) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("-").toString();
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 3) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("?").toString();
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 4) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("_").toString();
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 5) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("/").toString();
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 6) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("'").toString();
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 7) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("(").toString();
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 8) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append(")").toString();
                lastPressTimes[1] = System.currentTimeMillis();
            } else if (pressCounts[1] % 9 == 0) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("1").toString();
                lastPressTimes[1] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("2")) {
            if (contentVisible == 1) {
                inputText = new StringBuffer().append(inputText).append("2").toString();
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[2] < 900L)
                pressCounts[2]++;
            else
                pressCounts[2] = 1;
            // Example: three quick taps on 2 give "a", then "b" in its place, then "c". The fourth
            // gives "2", and the fifth gives "a" again (5 % 4 == 1), which overwrites instead of
            // appending because the count is not 1.
            if (pressCounts[2] % 4 == 1) {
                if (pressCounts[2] == 1)
                    inputText = new StringBuffer().append(inputText).append("a").toString();
                else
                    inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("a").toString();
                lastPressTimes[2] = System.currentTimeMillis();
            }
            if (pressCounts[2] % 4 == 2) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("b").toString();
                lastPressTimes[2] = System.currentTimeMillis();
            }
            if (pressCounts[2] % 4 == 3) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("c").toString();
                lastPressTimes[2] = System.currentTimeMillis();
            }
            if (pressCounts[2] % 4 == 0) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("2").toString();
                lastPressTimes[2] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("3")) {
            if (contentVisible == 1) {
                inputText = new StringBuffer().append(inputText).append("3").toString();
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[3] < 900L)
                pressCounts[3]++;
            else
                pressCounts[3] = 1;
            if (pressCounts[3] % 4 == 1) {
                if (pressCounts[3] == 1)
                    inputText = new StringBuffer().append(inputText).append("d").toString();
                else
                    inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("d").toString();
                lastPressTimes[3] = System.currentTimeMillis();
            }
            if (pressCounts[3] % 4 == 2) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("e").toString();
                lastPressTimes[3] = System.currentTimeMillis();
            }
            if (pressCounts[3] % 4 == 3) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("f").toString();
                lastPressTimes[3] = System.currentTimeMillis();
            }
            if (pressCounts[3] % 4 == 0) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("3").toString();
                lastPressTimes[3] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("4")) {
            if (contentVisible == 1) {
                inputText = new StringBuffer().append(inputText).append("4").toString();
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[4] < 900L)
                pressCounts[4]++;
            else
                pressCounts[4] = 1;
            if (pressCounts[4] % 4 == 1) {
                if (pressCounts[4] == 1)
                    inputText = new StringBuffer().append(inputText).append("g").toString();
                else
                    inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("g").toString();
                lastPressTimes[4] = System.currentTimeMillis();
            }
            if (pressCounts[4] % 4 == 2) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("h").toString();
                lastPressTimes[4] = System.currentTimeMillis();
            }
            if (pressCounts[4] % 4 == 3) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("i").toString();
                lastPressTimes[4] = System.currentTimeMillis();
            }
            if (pressCounts[4] % 4 == 0) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("4").toString();
                lastPressTimes[4] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("5")) {
            if (contentVisible == 1) {
                inputText = new StringBuffer().append(inputText).append("5").toString();
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[5] < 900L)
                pressCounts[5]++;
            else
                pressCounts[5] = 1;
            if (pressCounts[5] % 4 == 1) {
                if (pressCounts[5] == 1)
                    inputText = new StringBuffer().append(inputText).append("j").toString();
                else
                    inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("j").toString();
                lastPressTimes[5] = System.currentTimeMillis();
            }
            if (pressCounts[5] % 4 == 2) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("k").toString();
                lastPressTimes[5] = System.currentTimeMillis();
            }
            if (pressCounts[5] % 4 == 3) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("l").toString();
                lastPressTimes[5] = System.currentTimeMillis();
            }
            if (pressCounts[5] % 4 == 0) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("5").toString();
                lastPressTimes[5] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("6")) {
            if (contentVisible == 1) {
                inputText = new StringBuffer().append(inputText).append("6").toString();
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[6] < 900L)
                pressCounts[6]++;
            else
                pressCounts[6] = 1;
            if (pressCounts[6] % 4 == 1) {
                if (pressCounts[6] == 1)
                    inputText = new StringBuffer().append(inputText).append("m").toString();
                else
                    inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("m").toString();
                lastPressTimes[6] = System.currentTimeMillis();
            }
            if (pressCounts[6] % 4 == 2) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("n").toString();
                lastPressTimes[6] = System.currentTimeMillis();
            }
            if (pressCounts[6] % 4 == 3) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("o").toString();
                lastPressTimes[6] = System.currentTimeMillis();
            }
            if (pressCounts[6] % 4 == 0) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("6").toString();
                lastPressTimes[6] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("7")) {
            if (contentVisible == 1) {
                inputText = new StringBuffer().append(inputText).append("7").toString();
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[7] < 900L)
                pressCounts[7]++;
            else
                pressCounts[7] = 1;
            // Keys 7 and 9 hold four letters, so their cycle has five steps (% 5). All other
            // letter keys use four steps.
            if (pressCounts[7] % 5 == 1) {
                if (pressCounts[7] == 1)
                    inputText = new StringBuffer().append(inputText).append("p").toString();
                else
                    inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("p").toString();
                lastPressTimes[7] = System.currentTimeMillis();
            }
            if (pressCounts[7] % 5 == 2) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("q").toString();
                lastPressTimes[7] = System.currentTimeMillis();
            }
            if (pressCounts[7] % 5 == 3) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("r").toString();
                lastPressTimes[7] = System.currentTimeMillis();
            }
            if (pressCounts[7] % 5 == 4) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("s").toString();
                lastPressTimes[7] = System.currentTimeMillis();
            }
            if (pressCounts[7] % 5 == 0) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("7").toString();
                lastPressTimes[7] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("8")) {
            if (contentVisible == 1) {
                inputText = new StringBuffer().append(inputText).append("8").toString();
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[8] < 900L)
                pressCounts[8]++;
            else
                pressCounts[8] = 1;
            if (pressCounts[8] % 4 == 1) {
                if (pressCounts[8] == 1)
                    inputText = new StringBuffer().append(inputText).append("t").toString();
                else
                    inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("t").toString();
                lastPressTimes[8] = System.currentTimeMillis();
            }
            if (pressCounts[8] % 4 == 2) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("u").toString();
                lastPressTimes[8] = System.currentTimeMillis();
            }
            if (pressCounts[8] % 4 == 3) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("v").toString();
                lastPressTimes[8] = System.currentTimeMillis();
            }
            if (pressCounts[8] % 4 == 0) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("8").toString();
                lastPressTimes[8] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("9")) {
            if (contentVisible == 1) {
                inputText = new StringBuffer().append(inputText).append("9").toString();
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[9] < 900L)
                pressCounts[9]++;
            else
                pressCounts[9] = 1;
            if (pressCounts[9] % 5 == 1) {
                if (pressCounts[9] == 1)
                    inputText = new StringBuffer().append(inputText).append("w").toString();
                else
                    inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("w").toString();
                lastPressTimes[9] = System.currentTimeMillis();
            }
            if (pressCounts[9] % 5 == 2) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("x").toString();
                lastPressTimes[9] = System.currentTimeMillis();
            }
            if (pressCounts[9] % 5 == 3) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("y").toString();
                lastPressTimes[9] = System.currentTimeMillis();
            }
            if (pressCounts[9] % 5 == 4) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("z").toString();
                lastPressTimes[9] = System.currentTimeMillis();
            }
            if (pressCounts[9] % 5 == 0) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("9").toString();
                lastPressTimes[9] = System.currentTimeMillis();
            }
        }
        if (getKeyName(keyCode).equals("0")) {
            if (contentVisible == 1) {
                inputText = new StringBuffer().append(inputText).append("0").toString();
                repaint(3, screenHeight - 4 * lineHeight, screenWidth - 6, 3 * lineHeight);
                return;
            }
            if (System.currentTimeMillis() - lastPressTimes[0] < 900L)
                pressCounts[0]++;
            else
                pressCounts[0] = 1;
            // Key 0 alternates between a space on odd taps and "0" on even taps.
            if (pressCounts[0] % 2 == 1) {
                if (pressCounts[0] == 1)
                    inputText = new StringBuffer().append(inputText).append(" ").toString();
                else
                    inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append(" ").toString();
                lastPressTimes[0] = System.currentTimeMillis();
            }
            if (pressCounts[0] % 2 == 0) {
                inputText = new StringBuffer().append(inputText.substring(0, inputText.length() - 1)).append("0").toString();
                lastPressTimes[0] = System.currentTimeMillis();
            }
        }
        // '#' toggles between digit entry and multi-tap letters
        if (keyCode == 35) {
            if (contentVisible == 1) {
                // cachedNick reads "123" while multi-tap is on and "abc" while digit entry is on.
                cachedNick = "123";
                contentVisible = 0;
            } else {
                cachedNick = "abc";
                contentVisible = 1;
            }
        }
        // Deletes one character, for a key named "CLEAR" in any case or key code -8. The length
        // check leaves empty input unchanged. That key's name also differs from any digit's, so
        // the counters were already reset above.
        if ((getKeyName(keyCode).toUpperCase().equals("CLEAR") || keyCode == -8) && inputText.length() > 0)
            inputText = inputText.substring(0, inputText.length() - 1);
        // Redraws the bottom three text lines, inset 3 pixels on each side. Every path except the
        // digit-mode early returns ends here.
        repaint(3, screenHeight - 3 * lineHeight, screenWidth - 6, 3 * lineHeight);
    }

    /**
     * Handles a held key. In game mode 7, with the selected entry of type "[B]", no menu open and
     * image view mode 0, repeats go to the router, except LEFT (2) and RIGHT (5). In every other
     * case a repeat counts as a new press, so holding a key keeps entering input.
     */
    public final void keyRepeated(int keyCode) {
        int gameAction;
        // The && chain stops early, so itemTypeList is read only when gameMode is 7, and
        // selectedIndex must then be a valid index into it. Appending the element to "" turns it
        // into a string, and a null element becomes "null", which never equals "[B]".
        if ((gameAction = getGameAction(keyCode)) != 2 && gameAction != 5 && gameMode == 7
                && new StringBuffer().append("").append(itemTypeList.elementAt(selectedIndex)).toString().compareTo("[B]") == 0 && menuOpen == 0
                && imageViewMode == 0)
            InputRouter.router.repeatKey(keyCode);
        else
            keyPressed(keyCode);
    }

    /**
     * Releases go to the router under the same conditions as repeats, and only while forceRefresh
     * is false. In every other case the release is ignored.
     */
    public final void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (!forceRefresh && gameAction != 2 && gameAction != 5 && gameMode == 7
                && new StringBuffer().append("").append(itemTypeList.elementAt(selectedIndex)).toString().compareTo("[B]") == 0 && menuOpen == 0
                && imageViewMode == 0)
            InputRouter.router.releaseKey(keyCode);
    }

}
