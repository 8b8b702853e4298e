package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Snake, from Extras to the high scores. */
public class SnakeTest extends AppHarness {

    private static final int GAMEOVER = 4;

    /** A private field of the running SnakeGame: the board and the snake are not on any screen item. */
    private static Object snake(String name) throws Exception {
        Field f = unnamed.SnakeGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(AppState.snakeGame);
    }

    private static int num(String name) throws Exception {
        return ((Number) snake(name)).intValue();
    }

    private static int key(String softKey) throws Exception {
        return ((Integer) field(softKey)).intValue();
    }

    /** Opens the options menu with the left soft key, moves down to row n and selects it. */
    private static void menu(int row) throws Exception {
        press(key("leftSoftKey"));
        assertEquals(1, AppState.menuOpen);
        while (AppState.menuSelection < row)
            pressAction(Canvas.DOWN);
        press(key("leftSoftKey"));
    }

    /** Head position {x, y} and the fruit's, or null when none is on the board. */
    private static int[] headAndFruit() throws Exception {
        byte[][] board = (byte[][]) snake("grid");
        int[] p = {((byte[]) snake("x_block"))[0], ((byte[]) snake("y_block"))[0], -1, -1};
        for (int i = 0; i < 20; i++)
            for (int j = 0; j < 20; j++)
                if (board[i][j] == 3) {
                    p[2] = i;
                    p[3] = j;
                }
        return p[2] < 0 ? null : p;
    }

    /**
     * Polls the game every few ms, as closely as a player watches it, and calls the steering each
     * time; fails only after a generous limit.
     */
    private static void play(String what, java.util.concurrent.Callable<Boolean> steerUntilDone) throws Exception {
        for (long end = System.currentTimeMillis() + 180000; System.currentTimeMillis() < end; Thread.sleep(3))
            if (steerUntilDone.call())
                return;
        fail("never saw " + what);
    }

    @Test
    public void playSnakesEatGrowDieThenHighScoresHelpRestartEndGame() throws Exception {
        pointAtStandIn();
        signIn("user1", "pass1");
        waitFor("the welcome alert", () -> AppState.popupOpen == 1);
        closePopup();
        // Settings: Sound on (ticked if it is not), Save: the game plays its music on the tone device.
        menu(4);
        waitForState(8);
        if (AppState.checkboxStates[2] == 0)
            select(0);
        select(17);
        waitForState(5);
        closePopup();
        assertEquals(1, AppState.checkboxStates[2]);

        select(3);                                  // Extras
        select(7);                                  // Play snakes
        waitForState(7);
        assertEquals("[S]", AppState.itemTypeList.elementAt(AppState.selectedIndex));
        assertFalse(AppState.snakeActive);
        press(key("rightSoftKey"));                 // Activate
        assertTrue(AppState.snakeActive);
        waitFor("the music", () -> snake("player") != null);

        // Steer to the fruit: along the heading until the head lines up with it, then turn to it
        // the short way round the wrapping board; no bonus fruit comes before the 11th fruit.
        play("five fruits eaten", () -> {
            int[] p = headAndFruit();
            int heading = num("heading");
            if (p != null && (heading == 1 || heading == 2) && p[0] == p[2] && p[1] != p[3])
                pressAction((p[3] - p[1] + 20) % 20 < 10 ? Canvas.DOWN : Canvas.UP);
            else if (p != null && heading > 2 && p[1] == p[3] && p[0] != p[2])
                pressAction((p[2] - p[0] + 20) % 20 < 10 ? Canvas.RIGHT : Canvas.LEFT);
            assertFalse((Boolean) snake("died"));
            return num("length") >= 5;
        });
        assertEquals(10 * num("length"), num("score"));

        // Turn clockwise at every step: the head runs into its own body.
        final int[] last = {-1, -1};
        play("GAME OVER", () -> {
            int[] p = {((byte[]) snake("x_block"))[0], ((byte[]) snake("y_block"))[0]};
            if (p[0] != last[0] || p[1] != last[1]) {
                last[0] = p[0];
                last[1] = p[1];
                int[] clockwise = {0, Canvas.DOWN, Canvas.UP, Canvas.RIGHT, Canvas.LEFT};
                pressAction(clockwise[num("heading")]);
            }
            // stopped is set after the score has gone to the server
            return num("state") == GAMEOVER && (Boolean) snake("stopped");
        });
        final int score = num("score");
        assertTrue((Boolean) snake("died"));
        assertEquals(10 * num("length"), score);

        menu(0);                                    // High scores (21/6)
        waitFor("the high scores", () -> AppState.popupOpen == 1 && "High scores".equals(AppState.popupTitle));
        assertEquals("1. user1 " + score, AppState.popupText);
        closePopup();
        menu(1);                                    // Help (22/6)
        waitFor("the snake help", () -> AppState.popupOpen == 1 && "Snake help".equals(AppState.popupTitle));
        closePopup();

        press(key("rightSoftKey"));                 // Deactivate
        press(key("rightSoftKey"));                 // Activate after GAME OVER: a new game runs
        waitFor("the new game moving", () -> num("state") != GAMEOVER && ((byte[]) snake("x_block"))[0] > 0);

        Object old = AppState.snakeGame;
        menu(2);                                    // Restart: a new game in a new [S] tab, inactive
        assertNotSame(old, AppState.snakeGame);
        assertEquals("[S]", AppState.itemTypeList.elementAt(AppState.selectedIndex));
        assertEquals(0, num("score"));
        assertFalse(AppState.snakeActive);
        menu(3);                                    // End game: the tab closes
        assertFalse(AppState.itemTypeList.contains("[S]"));
    }
}
