package app;

public final class Options {

    // false draws the built-in emoticons from the second tile set of the sheet, true from the first
    public static boolean firstEmoticonFrame = false;
}
