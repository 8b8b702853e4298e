package unnamed;

public final class JumpMove {
    private int from;
    private int to;
    private int piece;
    private int captured;
    private Board board;
    private int fromRow;
    private int fromCol;
    private int toRow;
    private int toCol;

    public JumpMove(int from, int to, Board board) {
        this.from = from;
        this.to = to;
        this.board = board;
        this.fromRow = Board.columnOf(this.from);
        this.fromCol = Board.rowOf(this.from);
        this.toRow = Board.columnOf(this.to);
        this.toCol = Board.rowOf(this.to);
        // The piece code is read once here, so later board changes do not affect this move.
        piece = this.board.squares[this.from];
    }

    /**
     * Returns true for a two-square diagonal jump over an opponent, recording the jumped cell in
     * captured. Otherwise it may accept a one-square diagonal step, depending on the piece code.
     */
    public final boolean canCapture() {
        JumpMove move = this;
        // Reset so a capture found by an earlier call does not persist.
        captured = -1;
        if (toRow == move.fromRow + 2 && move.toCol == move.fromCol - 2 && move.board.isOpponentAt(move.fromRow + 1, move.fromCol - 1)) {
            captured = Board.indexOf(move.fromRow + 1, move.fromCol - 1);
        } else if (move.toRow == move.fromRow - 2 && move.toCol == move.fromCol - 2 && move.board.isOpponentAt(move.fromRow - 1, move.fromCol - 1)) {
            captured = Board.indexOf(move.fromRow - 1, move.fromCol - 1);
        } else if (move.toRow == move.fromRow + 2 && move.toCol == move.fromCol + 2 && move.board.isOpponentAt(move.fromRow + 1, move.fromCol + 1)) {
            captured = Board.indexOf(move.fromRow + 1, move.fromCol + 1);
        } else if (move.toRow == move.fromRow - 2 && move.toCol == move.fromCol + 2 && move.board.isOpponentAt(move.fromRow - 1, move.fromCol + 1)) {
            captured = Board.indexOf(move.fromRow - 1, move.fromCol + 1);
        }
        if (captured >= 0) {
            return true;
        }
        // With red to move and the AI enabled, only jumps are accepted.
        if (board.redToMove && CheckersCanvas.aiEnabled) {
            return false;
        }
        int dr = toRow - fromRow;
        int dc = toCol - fromCol;
        // Row direction is not checked: column -1 needs piece 2, 3 or 4, column +1 needs 1, 3 or
        // 4. For example, (2,3) to (3,2) gives dr=1, dc=-1.
        return (dr == 1 & dc == -1) && (piece == 2 || piece == 3 || piece == 4)
                || (dr == -1 & dc == -1) && (piece == 2 || piece == 3 || piece == 4)
                || (dr == 1 & dc == 1) && (piece == 1 || piece == 3 || piece == 4)
                || (dr == -1 & dc == 1) && (piece == 1 || piece == 3 || piece == 4);
    }

    public final int getFrom() {
        return this.from;
    }

    public final int getTo() {
        return this.to;
    }

    /**
     * Holds -1 unless the last canCapture call found a jump.
     */
    public final int getCaptured() {
        return this.captured;
    }
}
