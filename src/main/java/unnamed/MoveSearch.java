package unnamed;

/**
 * Picks the computer's move with a shallow alpha-beta search. Each level reuses one board and one
 * move buffer, so a search allocates almost nothing.
 */
public final class MoveSearch {
    private static final int DEPTH = 4;
    private static final int WIN = 10000;
    private Board board;
    private int side;
    private byte[][] boards = new byte[DEPTH + 1][32];
    private int[][] moves = new int[DEPTH + 1][48];

    public MoveSearch(Board board, int side) {
        this.board = board;
        this.side = side;
    }

    /** A legal move for the side, captures first; null when it has none. */
    public JumpMove findBestMove() {
        int[] list = moves[DEPTH];
        int count = Board.listMoves(board.squares, side, board.jumper, list, false);
        int best = -1;
        int alpha = -WIN - 1;
        for (int i = 0; i < count; i++) {
            int score = tryMove(board.squares, list[i], side, DEPTH - 1, alpha, WIN + 1);
            if (score > alpha) {
                alpha = score;
                best = list[i];
            }
        }
        if (best < 0)
            return null;
        JumpMove move = new JumpMove(best / 32, best % 32, board);
        // Sets the captured square that applyMove removes.
        move.isLegalMove();
        return move;
    }

    /** Plays one move on a copy and scores it for the side that made it. */
    private int tryMove(byte[] from, int move, int side, int depth, int alpha, int beta) {
        byte[] sq = boards[depth];
        System.arraycopy(from, 0, sq, 0, 32);
        int src = move / 32, dst = move % 32;
        int captured = -1;
        if (Board.rowOf(src) - Board.rowOf(dst) == 2 || Board.rowOf(dst) - Board.rowOf(src) == 2)
            captured = Board.indexOf((Board.columnOf(src) + Board.columnOf(dst)) / 2, (Board.rowOf(src) + Board.rowOf(dst)) / 2);
        if (Board.place(sq, src, dst, captured))
            return search(sq, side, dst, depth, alpha, beta);
        return -search(sq, side == 1 ? 2 : 1, 99, depth, -beta, -alpha);
    }

    /** Negamax score of the position for the side to move. */
    private int search(byte[] sq, int side, int jumper, int depth, int alpha, int beta) {
        int[] list = moves[depth];
        int count = Board.listMoves(sq, side, jumper, list, false);
        if (count == 0)
            return -WIN + (DEPTH - depth);
        if (depth == 0)
            return evaluate(sq, side);
        for (int i = 0; i < count; i++) {
            int score = tryMove(sq, list[i], side, depth - 1, alpha, beta);
            if (score > alpha) {
                alpha = score;
                if (alpha >= beta)
                    break;
            }
        }
        return alpha;
    }

    /** Material, with men counted more the further they have come. */
    private static int evaluate(byte[] sq, int side) {
        int score = 0;
        for (int i = 0; i < 32; i++) {
            int value;
            switch (sq[i]) {
                case 1: value = -(100 + 3 * (Board.rowOf(i) - 1)); break;
                case 2: value = 100 + 3 * (8 - Board.rowOf(i)); break;
                case 3: value = -160; break;
                case 4: value = 160; break;
                default: value = 0;
            }
            score += value;
        }
        return side == 1 ? score : -score;
    }
}
