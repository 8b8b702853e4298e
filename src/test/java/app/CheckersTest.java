package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Peer;
import unnamed.Board;
import unnamed.CheckersCanvas;
import unnamed.JumpMove;

/** Checkers against the computer and against another user. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheckersTest extends ChatTestBase {

    private static final int KEY_UP = 50, KEY_LEFT = 52, KEY_FIRE = 53, KEY_RIGHT = 54, KEY_DOWN = 56;

    /** A private field of the running CheckersCanvas: the board and its cursor are only drawn. */
    private static Object canvas(String name) throws Exception {
        Field f = CheckersCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(AppState.checkersGame);
    }

    private static Board board() throws Exception {
        return (Board) canvas("game");
    }

    /** Walks the cursor with 2/4/6/8 onto the square and presses 5, as a player does. */
    private static void fireOn(int square) throws Exception {
        while (((Integer) canvas("cursorCol")).intValue() < Board.columnOf(square))
            press(KEY_RIGHT);
        while (((Integer) canvas("cursorCol")).intValue() > Board.columnOf(square))
            press(KEY_LEFT);
        while (((Integer) canvas("cursorRow")).intValue() < Board.rowOf(square))
            press(KEY_DOWN);
        while (((Integer) canvas("cursorRow")).intValue() > Board.rowOf(square))
            press(KEY_UP);
        press(KEY_FIRE);
    }

    private static void move(int from, int to) throws Exception {
        fireOn(from);
        fireOn(to);
    }

    private static int count(Board b, int man, int king) {
        int n = 0;
        for (int i = 0; i < 32; i++)
            if (b.squares[i] == man || b.squares[i] == king)
                n++;
        return n;
    }

    @Test
    public void a_playCheckersAgainstTheComputerUntilTheResultPopup() throws Exception {
        pointAtStandIn();
        signIn("user1", "pass1");
        closePopup();
        select(3);                                  // Extras
        select(6);                                  // Play checkers
        waitForState(7);
        assertEquals("[COMPUTER]", AppState.itemHeaders.elementAt(AppState.selectedIndex));
        // columns 1..8 from boardX: the squares lie within the screen's width
        int left = (Integer) canvas("boardX") + (Integer) canvas("cellSize");
        assertTrue("the board fits the width", left >= 0 && left + 8 * (Integer) canvas("cellSize") <= AppState.screenWidth);
        press(KEY_RIGHT);
        assertEquals("keys stay off the board until Activate", 5, ((Integer) canvas("cursorCol")).intValue());
        rightSoft();                                // Activate
        assertTrue(AppState.checkersActive);

        // The player picks among the moves the board accepts (a piece of its own onto an empty
        // square that JumpMove allows); the computer answers within the same key press.
        Random random = new Random(7);
        int captures = 0;
        while (board().state == 1) {
            Board b = board();
            int[] legal = new int[64];
            int n = 0;
            for (int from = 0; from < 32; from++)
                for (int to = 0; to < 32; to++)
                    if ((b.squares[from] == 2 || b.squares[from] == 4) && b.squares[to] == 0
                            && new JumpMove(from, to, b).isLegalMove())
                        legal[n++] = from * 32 + to;
            int pick = legal[random.nextInt(n)];
            int theirs = count(b, 1, 3);
            boolean jump = Math.abs(Board.rowOf(pick / 32) - Board.rowOf(pick % 32)) == 2;
            byte[] before = (byte[]) b.squares.clone();
            move(pick / 32, pick % 32);
            assertTrue("the move was made", !Arrays.equals(before, board().squares));
            assertTrue("the computer answered", board().state != 2);
            if (jump) {
                assertEquals("a capture removes the piece jumped", theirs - 1, count(board(), 1, 3));
                captures++;
            }
        }
        assertEquals(3, board().state);
        assertTrue(captures > 0);
        assertEquals(1, AppState.popupOpen);
        // the side left without pieces lost
        assertEquals(count(board(), 2, 4) == 0 ? "You have lost!" : "You have won:D", AppState.popupText);
        closePopup();
    }

    @Test
    public void b_helpRestartAndEndGameFromTheCheckersMenu() throws Exception {
        menu(0, -1);                                // Help
        waitFor("the help popup", () -> "Checkers help".equals(AppState.popupTitle));
        closePopup();
        Object old = AppState.checkersGame;
        menu(1, -1);                                // Restart
        assertNotSame(old, AppState.checkersGame);
        assertEquals(1, board().squares[0]);
        assertEquals(2, board().squares[31]);
        assertEquals(1, board().state);
        menu(2, -1);                                // End game
        assertEquals(-1, AppState.itemTypeList.indexOf("[C]"));
    }

    @Test
    public void c_playCheckersWithAnotherUserOnAMirroredBoard() throws Exception {
        Peer user2 = peer("user2", "pass2");
        Peer user3 = peer("user3", "pass3");
        waitForState(5);
        select(16);                                 // user2, under Extras (still open) and Friends
        waitFor("the private chat", () -> "user2".equals(AppState.contactId));
        menu(5, 3);                                 // More > Play Checkers
        assertEquals("user1", user2.await(Frames.CHECKERS_START)[1]);
        waitFor("the game tab", () -> AppState.itemHeaders.indexOf("[user2]") >= 0);
        assertEquals("the inviter moves first", 1, board().state);

        // another user's invitation gets the automatic answer while a game is on
        user3.send(3, 6, "user1", "1", "");
        assertTrue(user3.await(Frames.PRIVATE_MESSAGE)[2].startsWith("[AUTO REPLY]"));

        rightSoft();                                // Activate
        move(22, 18);
        String[] sent = user2.await(Frames.CHECKERS_MOVE);
        assertEquals("user1 22 18", sent[1] + " " + sent[2] + " " + sent[3]);
        assertEquals(2, board().state);
        // user2 moves its own 21 -> 17, which is 10 -> 14 on this side of the board
        user2.send(2, 6, "user1", "21", "17", "1");
        waitFor("the opponent's move", () -> board().squares[14] == 1 && board().squares[10] == 0);
        assertEquals(1, board().state);

        menu(2, -1);                                // End game
        assertEquals("user1", user2.await(Frames.CHECKERS_END)[1]);
        assertEquals(-1, AppState.itemHeaders.indexOf("[user2]"));

        // invited by user2 this time: user2 moves first, and its End game closes this tab
        user2.send(3, 6, "user1", "1", "");
        waitFor("the game tab", () -> AppState.itemHeaders.indexOf("[user2]") >= 0);
        assertEquals(2, board().state);
        user2.send(1, 6, "user1", "1", "");
        waitFor("the tab closed", () -> AppState.itemHeaders.indexOf("[user2]") < 0);
        user2.close();
        user3.close();
    }
}
