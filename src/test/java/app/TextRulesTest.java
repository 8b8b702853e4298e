/*
 * Checks three text rules of the chat client. wrapText breaks lines at spaces, then after
 * punctuation, then anywhere, and it reports the y below the last line. splitSmileys cuts text
 * around emoticon codes. ContactGroup moves a contact between its online and offline lists when it
 * is added again after a presence change.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The rules chat lines rest on: wrapText's line breaking, splitSmileys, and ContactGroup's
 * online and offline halves.
 */
public class TextRulesTest extends AppHarness {

    /** Wraps as appendMessage does (indent 30, margins 5, collected in wrappedLines); the lines. */
    private static String[] wrap(String text) {
        // wrapText fills the shared static AppState.wrappedLines and returns the next y, which is
        // read before the Vector is copied out.
        int y = AppState.wrapText(text, 30, 5, 40, 1, 0, 0, 1000, AppState.normalFont, null, 1, 0);
        String[] lines = new String[AppState.wrappedLines.size()];
        AppState.wrappedLines.copyInto(lines);
        // The expected y counts at least one line, so empty text still yields 40 + one font
        // height. Three lines with a 12-pixel font give 40 + 36 = 76.
        assertEquals("y one line below the last", 40 + Math.max(1, lines.length) * AppState.normalFont.getHeight(), y);
        return lines;
    }

    /** Each line is cut once it reaches the width, so at most its last character ends past it. */
    private static void assertFits(String[] lines) {
        // Dropping each line's first character lets a line overshoot the room by one character.
        // The room is screenWidth - 16, and the first line also loses its 30-pixel indent.
        Font f = AppState.normalFont;
        for (int i = 0; i < lines.length; i++)
            assertTrue(lines[i], f.stringWidth(lines[i].substring(1)) < AppState.screenWidth - 16 - (i == 0 ? 30 : 0));
    }

    @Test
    public void wrapTextBreaksAtSpacesThenAfterPunctuationThenAnywhere() {
        StringBuffer words = new StringBuffer("hello");
        for (int i = 0; i < 30; i++)
            words.append(" word").append(i);
        String[] lines = wrap(words.toString());
        assertTrue(lines.length > 2);
        assertFits(lines);
        // Rejoining with single spaces must rebuild the input exactly, so each break eats one
        // space and nothing else.
        StringBuffer joined = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            assertTrue("no word is cut: " + lines[i], lines[i].startsWith("word"));
            joined.append(' ').append(lines[i]);
        }
        assertEquals(words.toString(), joined.toString());

        // The URL has no spaces, so the breaks can only fall after '/', '.' or ':'. Joining with
        // no separator proves that no character is lost or added.
        String url = "http://chat-service.example/max/w/gallery/pictures/of/the/week/number/forty/two.png";
        lines = wrap(url);
        assertTrue(lines.length > 1);
        assertFits(lines);
        for (int i = 0; i < lines.length - 1; i++)
            assertTrue("breaks after punctuation: " + lines[i], "/.:".indexOf(lines[i].charAt(lines[i].length() - 1)) >= 0);
        assertEquals(url, String.join("", lines));

        // This is 120 NUL characters turned into 'm'. With no space or punctuation, wrapText must
        // cut inside the run.
        String solid = new String(new char[120]).replace('\0', 'm');
        lines = wrap(solid);
        assertTrue(lines.length > 1);
        assertFits(lines);
        assertEquals(solid, String.join("", lines));

        // Empty text gives no lines, and wrap's y check then expects exactly one line height.
        assertEquals(0, wrap("").length);
    }

    private static String smiley(String code) {
        // The expected token is a fixed three-character prefix, then the code's index in
        // emoticonCodes between semicolons.
        return "\u0016\u0017\u0018;" + AppState.emoticonCodes.indexOf(code) + ";";
    }

    @Test
    public void splitSmileysCutsTextAroundEachCodeWhateverItsCase() {
        Vector parts = AppState.splitSmileys("Hi :) and:D:(");
        // ":D" matches as ":d", so matching ignores case. Two adjacent codes leave an empty string
        // between their tokens.
        assertArrayEquals(new Object[] {"Hi ", smiley(":)"), " and", smiley(":d"), "", smiley(":(")}, parts.toArray());
        assertArrayEquals(new Object[] {"no codes here"}, AppState.splitSmileys("no codes here").toArray());
        // Empty input gives an empty Vector, not one empty string.
        assertEquals(0, AppState.splitSmileys("").size());
    }

    @Test
    public void aContactMovesBetweenTheOnlineAndOfflineHalvesOfItsGroup() {
        ContactGroup g = new ContactGroup("Friends");
        ReportRecord ann = new ReportRecord("ann", "1", "", "Friends", "");
        ReportRecord bob = new ReportRecord("bob", "2", "", "Friends", "");
        g.add(ann);
        g.add(bob);
        // With second arguments "1" and "2", ann lands in the online list and bob in the offline
        // list.
        assertEquals("[ann] [bob] 1/2", g.onlineMembers + " " + g.offlineMembers + " " + g.onlineCount + "/" + g.totalCount);
        ann.presence = "2";
        bob.presence = "3";
        // Adding a member again after its presence changes moves it rather than duplicating it, so
        // totalCount stays 2.
        g.add(ann);
        g.add(bob);
        assertEquals("[bob] [ann] 1/2", g.onlineMembers + " " + g.offlineMembers + " " + g.onlineCount + "/" + g.totalCount);
        // Removing a member lowers both counts: onlineCount drops because bob was online.
        g.remove(bob);
        assertEquals("[] [ann] 0/1", g.onlineMembers + " " + g.offlineMembers + " " + g.onlineCount + "/" + g.totalCount);
    }
}
