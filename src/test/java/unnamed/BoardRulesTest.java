package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The checkers rules the games rest on: jumps, compulsory capture, crowning and the end of the
 * game. Squares: row r (1..8 from the top) holds 4(r-1)..4(r-1)+3; the player's men (2) move up.
 */
public class BoardRulesTest {

    /** An empty board with the given pieces, {square, code}, and the side to move. */
    private static Board board(int state, int... pieces) {
        CheckersCanvas.aiEnabled = true;
        Board b = new Board();
        Arrays.fill(b.squares, (byte) 0);
        for (int i = 0; i < pieces.length; i += 2)
            b.squares[pieces[i]] = (byte) pieces[i + 1];
        b.state = state;
        return b;
    }

    private static boolean legal(Board b, int from, int to) {
        return new JumpMove(from, to, b).isLegalMove();
    }

    private static Board play(Board b, int from, int to) {
        JumpMove move = new JumpMove(from, to, b);
        assertTrue("move " + from + "-" + to, move.isLegalMove());
        return b.applyMove(move);
    }

    @Test
    public void aJumpTakesThePieceAndTheSamePieceMustJumpOnBeforeTheTurnPasses() {
        Board b = board(1, 22, 2, 18, 1, 9, 1, 31, 2, 0, 1);
        assertFalse("a man does not step backwards", legal(b, 22, 26));
        b = play(b, 22, 13);
        assertEquals(0, b.squares[18]);
        assertEquals(2, b.squares[13]);
        assertEquals("a further jump keeps the turn", 1, b.state);
        assertFalse("only a jump is accepted now", legal(b, 31, 27));
        b = play(b, 13, 4);
        assertEquals(0, b.squares[9]);
        assertEquals(2, b.state);
        assertFalse(b.isGameOver());
    }

    @Test
    public void aCaptureIsCompulsoryForThePlayerAndTheComputer() {
        // the computer's man steps into the player's reach
        Board b = play(board(2, 13, 1, 22, 2, 28, 2, 5, 1), 13, 18);
        assertTrue(b.mustCapture);
        assertFalse("a step is refused while a jump is there", legal(b, 28, 24));
        JumpMove best = new MoveSearch(b, 1).findBestMove();
        assertEquals(22, best.getFrom());
        assertEquals(13, best.getTo());
        // the computer has steps too, but must jump
        b = board(2, 17, 1, 21, 2, 25, 2, 3, 1);
        best = new MoveSearch(b, 2).findBestMove();
        assertEquals(17, best.getFrom());
        assertEquals(26, best.getTo());
        assertEquals(21, best.getCaptured());
    }

    @Test
    public void aManOnTheFarRowIsCrownedAndKingsMoveBothWays() {
        Board b = play(board(1, 4, 2, 27, 1), 4, 1);
        assertEquals(4, b.squares[1]);
        b = play(b, 27, 31);
        assertEquals(3, b.squares[31]);
        b = play(b, 1, 5);
        assertEquals(4, b.squares[5]);
        b = play(b, 31, 27);
        assertEquals(3, b.squares[27]);
        // crowning ends the move even with another jump in the new king's reach
        b = play(board(1, 9, 2, 5, 1, 6, 1), 9, 2);
        assertEquals(4, b.squares[2]);
        assertEquals(0, b.squares[5]);
        assertEquals(2, b.state);
    }

    @Test
    public void theGameEndsWhenTheSideToMoveHasNoPieceOrNoMove() {
        Board b = play(board(1, 22, 2, 18, 1), 22, 13);
        assertTrue(b.isGameOver());
        assertEquals("the player won", 1, b.winner);
        // the player's only man is hemmed in on the top rows
        b = board(1, 4, 2, 0, 1, 1, 1);
        assertTrue(b.isGameOver());
        assertEquals("the other side won", 2, b.winner);
    }
}
