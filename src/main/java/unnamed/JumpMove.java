package unnamed;

public final class JumpMove {
    private int from;
    private int to;
    private int piece;
    private int captured;
    private Board board;
    private int fromCol;
    private int fromRow;
    private int toCol;
    private int toRow;

    public JumpMove(int from, int to, Board board) {
        this.from = from;
        this.to = to;
        this.board = board;
        this.fromCol = Board.columnOf(this.from);
        this.fromRow = Board.rowOf(this.from);
        this.toCol = Board.columnOf(this.to);
        this.toRow = Board.rowOf(this.to);
        // The piece code is read once here, so later board changes do not affect this move.
        piece = this.board.squares[this.from];
    }

    /**
     * Returns true for a two-square diagonal jump over an opponent, recording the jumped cell in
     * captured. Otherwise it may accept a one-square diagonal step, depending on the piece code.
     */
    public final boolean isLegalMove() {
        // Reset so a capture found by an earlier call does not persist.
        captured = -1;
        if (toCol == fromCol + 2 && toRow == fromRow - 2 && board.isOpponentAt(fromCol + 1, fromRow - 1)) {
            captured = Board.indexOf(fromCol + 1, fromRow - 1);
        } else if (toCol == fromCol - 2 && toRow == fromRow - 2 && board.isOpponentAt(fromCol - 1, fromRow - 1)) {
            captured = Board.indexOf(fromCol - 1, fromRow - 1);
        } else if (toCol == fromCol + 2 && toRow == fromRow + 2 && board.isOpponentAt(fromCol + 1, fromRow + 1)) {
            captured = Board.indexOf(fromCol + 1, fromRow + 1);
        } else if (toCol == fromCol - 2 && toRow == fromRow + 2 && board.isOpponentAt(fromCol - 1, fromRow + 1)) {
            captured = Board.indexOf(fromCol - 1, fromRow + 1);
        }
        if (captured >= 0) {
            return true;
        }
        // While the side to move has a capture and the AI is on, only jumps are accepted.
        if (board.mustCapture && CheckersCanvas.aiEnabled) {
            return false;
        }
        int dc = toCol - fromCol;
        int dr = toRow - fromRow;
        // Column direction is not checked: row -1 needs piece 2, 3 or 4, row +1 needs 1, 3 or 4.
        // For example, column 2 row 3 to column 3 row 2 gives dc=1, dr=-1.
        return (dc == 1 & dr == -1) && (piece == 2 || piece == 3 || piece == 4)
                || (dc == -1 & dr == -1) && (piece == 2 || piece == 3 || piece == 4)
                || (dc == 1 & dr == 1) && (piece == 1 || piece == 3 || piece == 4)
                || (dc == -1 & dr == 1) && (piece == 1 || piece == 3 || piece == 4);
    }

    public final int getFrom() {
        return this.from;
    }

    public final int getTo() {
        return this.to;
    }

    /**
     * Holds -1 unless the last isLegalMove call found a jump.
     */
    public final int getCaptured() {
        return this.captured;
    }
}
