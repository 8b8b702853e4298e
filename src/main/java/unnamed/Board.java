package unnamed;

import app.ChatHandler;

/**
 * The checkers position. The 32 dark squares are numbered 0..31 row by row from the top, four to a
 * row, so 31 - index turns the board round for the other player. Codes: 0 empty, 1 and 3 the other
 * side's man and king, 2 and 4 the player's man and king. The player's men move up the screen.
 */
public final class Board {
    public byte[] squares = new byte[32];
    // 1 = the player moves, 2 = the other side moves, 3 = the game is over.
    public int state;
    // The winning side, set by isGameOver.
    public int winner;
    // True while the side to move has a capture, which it must then take.
    public boolean mustCapture;
    public Object savedState;
    // The piece that has to go on capturing, or 99.
    int jumper = 99;

    public Board() {
        for (int i = 0; i < 12; i++) {
            squares[i] = 1;
            squares[31 - i] = 2;
        }
        // The side that moves first was settled when the game was opened.
        state = ChatHandler.firstTurn == 2 ? 2 : 1;
        mustCapture = false;
    }

    /** Screen column 1..8 of a square. */
    public static int columnOf(int idx) {
        return 2 * (idx % 4) + ((idx / 4) % 2 == 0 ? 1 : 2);
    }

    /** Screen row 1..8 of a square. */
    public static int rowOf(int idx) {
        return idx / 4 + 1;
    }

    /** The square at a screen column and row, or 99 for a light square or one off the board. */
    public static int indexOf(int col, int row) {
        if (col < 1 || col > 8 || row < 1 || row > 8 || (col + row) % 2 != 0)
            return 99;
        return (row - 1) * 4 + (col - 1) / 2;
    }

    /** True when a piece of the side not to move stands at that column and row. */
    public boolean isOpponentAt(int col, int row) {
        int idx = indexOf(col, row);
        return idx != 99 && isOwn(squares[idx], state == 1 ? 2 : 1);
    }

    public Object snapshot() {
        byte[] copy = new byte[33];
        System.arraycopy(squares, 0, copy, 0, 32);
        copy[32] = (byte) state;
        return copy;
    }

    /**
     * Moves the piece, removes the piece jumped over and crowns a man on the far row. The turn
     * passes unless the same piece can capture again.
     */
    public Board applyMove(JumpMove move) {
        if (place(squares, move.getFrom(), move.getTo(), move.getCaptured())) {
            jumper = move.getTo();
        } else {
            jumper = 99;
            state = state == 1 ? 2 : 1;
        }
        mustCapture = listMoves(squares, state, jumper, new int[48], true) > 0;
        return this;
    }

    /** True when the side to move has no piece or no move; winner is then set. */
    public boolean isGameOver() {
        if (listMoves(squares, state, jumper, new int[48], false) > 0)
            return false;
        winner = state == 1 ? 2 : 1;
        return true;
    }

    static boolean isOwn(byte code, int side) {
        return side == 1 ? (code == 2 || code == 4) : (code == 1 || code == 3);
    }

    /**
     * Makes a move on the array; captured is the square jumped over or -1. Returns true when the
     * moved piece has another capture and was not crowned by this move.
     */
    static boolean place(byte[] sq, int from, int to, int captured) {
        byte code = sq[from];
        sq[from] = 0;
        boolean crowned = false;
        if (code == 2 && rowOf(to) == 1) {
            code = 4;
            crowned = true;
        } else if (code == 1 && rowOf(to) == 8) {
            code = 3;
            crowned = true;
        }
        sq[to] = code;
        if (captured < 0)
            return false;
        sq[captured] = 0;
        return !crowned && addMoves(sq, to, new int[4], 0, true) > 0;
    }

    /**
     * Lists the moves of a side as from * 32 + to. Captures come alone when there is one, and
     * only the jumper's when a capture goes on. Returns the count.
     */
    static int listMoves(byte[] sq, int side, int jumper, int[] out, boolean capturesOnly) {
        int n = 0;
        for (int i = 0; i < 32; i++) {
            if ((jumper == 99 || i == jumper) && isOwn(sq[i], side))
                n = addMoves(sq, i, out, n, true);
        }
        if (n > 0 || capturesOnly || jumper != 99)
            return n;
        for (int i = 0; i < 32; i++) {
            if (isOwn(sq[i], side))
                n = addMoves(sq, i, out, n, false);
        }
        return n;
    }

    /** Adds the captures, or else the steps, of the piece on square from. */
    private static int addMoves(byte[] sq, int from, int[] out, int n, boolean captures) {
        byte code = sq[from];
        int side = (code == 2 || code == 4) ? 1 : 2;
        int col = columnOf(from), row = rowOf(from);
        for (int d = 0; d < 4; d++) {
            int dc = (d & 1) == 0 ? -1 : 1;
            int dr = d < 2 ? -1 : 1;
            if (captures) {
                // A capture may go in any direction, as JumpMove accepts it.
                int over = indexOf(col + dc, row + dr);
                int to = indexOf(col + 2 * dc, row + 2 * dr);
                if (over != 99 && to != 99 && sq[to] == 0 && isOwn(sq[over], side == 1 ? 2 : 1))
                    out[n++] = from * 32 + to;
            } else {
                // Men step forward only: the player's up the screen, the other side's down.
                if ((code == 2 && dr > 0) || (code == 1 && dr < 0))
                    continue;
                int to = indexOf(col + dc, row + dr);
                if (to != 99 && sq[to] == 0)
                    out[n++] = from * 32 + to;
            }
        }
        return n;
    }
}
