/*
 * Draws and drives a checkers game on an 8 by 8 board for a host canvas. The constructor sizes and
 * places the board, paint renders squares, selection, pieces and cursor, and handleKey moves the
 * cursor and plays the local move. After a legal local move, the reply either comes from
 * MoveSearch in a loop or is awaited from the opponent, whose move arrives through the static
 * fromIndex and toIndex read by submitMove. Board state 1 accepts keys and shows the cursor, and a
 * finished game is put in state 3 by showResult. Changes end with a repaint of max99.canv.
 */
package unnamed;

import app.AppState;
import app.ChatHandler;
import app.MessageEncoder;
import app.max99;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CheckersCanvas {
    private int screenWidth, screenHeight;
    private int cellSize;
    private int boardX;
    private int cursorCol, cursorRow;
    /**
     * Board indices from 0 to 31, where 99 means no square, the same value Board.indexOf returns
     * for a cell without an index.
     */
    private int fromCell, toCell;
    /**
     * Static so they can be set without an instance before submitMove reads them; the constructor
     * resets both to 0.
     */
    public static int fromIndex = 0, toIndex = 0;
    public static String opponent = "";
    private boolean pieceSelected, gameOver;
    /**
     * When true the computer answers each local move; when false the move is sent to opponent
     * instead.
     */
    public static boolean aiEnabled = true;
    private Board game;
    private int boardY = 0;

    public CheckersCanvas() {
        screenWidth = AppState.screenWidth;
        screenHeight = AppState.screenHeight;
        pieceSelected = false;
        gameOver = false;
        // A portrait screen fits ten cells across its width, the 8 board columns plus margins;
        // otherwise nine cells fit down the height, so 320 by 240 gives 240 / 9 = 26.
        if (screenHeight > screenWidth)
            cellSize = screenWidth / 10;
        else
            cellSize = screenHeight / 9;
        // Row 1 is drawn at boardY + cellSize, so it lands 3 pixels below itemYPositions[28].
        boardY = AppState.itemYPositions[28] - cellSize + 3;
        // Centred across the screen: with width 240 and 24-pixel cells, boardX is 120 - 120 = 0.
        boardX = (screenWidth / 2) - (5 * cellSize);
        pieceSelected = false;
        // The cursor starts on column 5, row 6, in the 1 to 8 grid that paint uses.
        cursorCol = 5;
        cursorRow = 6;
        fromCell = 99;
        toCell = 99;
        fromIndex = 0;
        toIndex = 0;
        game = new Board();
        max99.canv.repaint();
    }

    public final void paint(Graphics g) {
        g.setColor(AppState.accentColor);
        // The accent frame reaches 4 pixels beyond each side of the board, which starts at column
        // and row 1.
        g.fillRect(boardX + cellSize - 4, cellSize - 4 + boardY, 8 * cellSize + 8, 8 * cellSize + 8);
        for (int col = 1; col <= 8; col++) {
            for (int row = 1; row <= 8; row++) {
                // Because & binds tighter than |, this is true when column and row share parity,
                // so (1,1) is black and (2,1) is light.
                if ((col % 2 != 0) & (row % 2 != 0) | (col % 2 == 0) & (row % 2 == 0)) {
                    g.setColor(0, 0, 0);
                    g.fillRect(boardX + col * cellSize, boardY + row * cellSize, cellSize, cellSize);
                } else {
                    g.setColor(250, 250, 250);
                    g.fillRect(boardX + col * cellSize, boardY + row * cellSize, cellSize, cellSize);
                }
            }
        }
        // The selected square is filled before the pieces are drawn, so the piece stays visible on
        // top of it.
        if (pieceSelected) {
            g.setColor(100, 0, 255);
            g.fillRect(boardX + (Board.columnOf(fromCell) * cellSize), boardY + (Board.rowOf(fromCell) * cellSize), cellSize, cellSize);
        }
        // Each of the 32 indices is mapped to a grid cell by Board.columnOf and Board.rowOf; a
        // value of 0 or any unknown value draws nothing.
        for (int index = 0; index <= 31; index++) {
            int col = Board.columnOf(index);
            int row = Board.rowOf(index);
            switch (game.squares[index]) {
                case 1:
                    g.setColor(0, 0, 0);
                    g.fillArc((col * cellSize) + 2 + boardX, boardY + (row * cellSize) + 2, cellSize - 4, cellSize - 4, 0, 360);
                    g.setColor(100, 0, 255);
                    g.fillArc((col * cellSize) + 3 + boardX, boardY + (row * cellSize) + 3, cellSize - 6, cellSize - 6, 0, 360);
                    break;
                case 2:
                    g.setColor(100, 255, 100);
                    g.fillArc((col * cellSize) + 2 + boardX, boardY + (row * cellSize) + 2, cellSize - 4, cellSize - 4, 0, 360);
                    g.setColor(100, 0, 0);
                    g.fillArc((col * cellSize) + 3 + boardX, boardY + (row * cellSize) + 3, cellSize - 6, cellSize - 6, 0, 360);
                    break;
                // Values 3 and 4 add two inner rings over the base disc, which sets them apart
                // from 1 and 2.
                case 3:
                    g.setColor(100, 100, 0);
                    g.fillArc((col * cellSize) + 2 + boardX, boardY + (row * cellSize) + 2, cellSize - 4, cellSize - 4, 0, 360);
                    g.setColor(100, 255, 0);
                    g.fillArc((col * cellSize) + 3 + boardX, boardY + (row * cellSize) + 3, cellSize - 6, cellSize - 6, 0, 360);
                    g.setColor(100, 0, 0);
                    g.fillArc((col * cellSize) + 6 + boardX, boardY + (row * cellSize) + 6, cellSize - 12, cellSize - 12, 0, 360);
                    g.setColor(255, 255, 255);
                    g.fillArc((col * cellSize) + 8 + boardX, boardY + (row * cellSize) + 8, cellSize - 16, cellSize - 16, 0, 360);
                    break;
                case 4:
                    g.setColor(255, 255, 255);
                    g.fillArc((col * cellSize) + 2 + boardX, boardY + (row * cellSize) + 2, cellSize - 4, cellSize - 4, 0, 360);
                    g.setColor(0, 0, 0);
                    g.fillArc((col * cellSize) + 3 + boardX, boardY + (row * cellSize) + 3, cellSize - 6, cellSize - 6, 0, 360);
                    g.setColor(255, 255, 255);
                    g.fillArc((col * cellSize) + 6 + boardX, boardY + (row * cellSize) + 6, cellSize - 12, cellSize - 12, 0, 360);
                    g.setColor(100, 100, 100);
                    g.fillArc((col * cellSize) + 8 + boardX, boardY + (row * cellSize) + 8, cellSize - 16, cellSize - 16, 0, 360);
                    break;
                default:
                    break;
            }
        }
        // The cursor is four 2-pixel strips along the cell edges and is shown only while keys are
        // accepted.
        if (game.state == 1) {
            g.setColor(100, 0, 255);
            g.fillRect((cursorCol * cellSize) + boardX, boardY + (cursorRow * cellSize), cellSize, 2);
            g.fillRect((cursorCol * cellSize) + boardX, boardY + ((cursorRow * cellSize) + cellSize) - 2, cellSize, 2);
            g.fillRect((cursorCol * cellSize) + boardX, boardY + (cursorRow * cellSize), 2, cellSize);
            g.fillRect((cursorCol * cellSize) + boardX + cellSize - 2, boardY + (cursorRow * cellSize), 2, cellSize);
        }
    }

    public final void handleKey(int keyCode) {
        // Outside state 1 every key is ignored and nothing is repainted.
        if (this.game.state == 1) {
            switch (keyCode) {
                case -1:
                case Canvas.KEY_NUM2:
                case 63497:
                    // At the board edge the key returns early, which skips the repaint; each
                    // direction accepts three key codes.
                    if (cursorRow > 1) {
                        cursorRow--;
                        break;
                    } else return;
                case -2:
                case Canvas.KEY_NUM8:
                case 63498:
                    if (cursorRow < 8) {
                        cursorRow++;
                        break;
                    } else return;
                case -3:
                case Canvas.KEY_NUM4:
                case 63495:
                    if (this.cursorCol > 1) {
                        this.cursorCol--;
                        break;
                    } else return;
                case -4:
                case Canvas.KEY_NUM6:
                case 63496:
                    if (this.cursorCol < 8) {
                        this.cursorCol++;
                        break;
                    } else return;
                case -5:
                case Canvas.KEY_NUM5:
                    // Fire: select a piece, or move the selected piece to an empty square
                    int index;
                    // Firing on a cell with no index returns without a repaint.
                    if ((index = Board.indexOf(this.cursorCol,
                            this.cursorRow)) != 99) {
                        byte piece = this.game.squares[index];
                        // Only squares holding 0, 2 or 4 go further; any other value just breaks
                        // to the repaint.
                        if (piece != 2) {
                            if (piece != 4) {
                                if (piece != 0) {
                                    break;
                                }
                            }
                        }
                        if (!this.pieceSelected) {
                            if (piece != 0) {
                                this.fromCell = index;
                                this.pieceSelected = true;
                                break;
                            }
                        }
                        // Firing on a different occupied square moves the selection there, while
                        // firing on the selected square again falls through to the break and
                        // changes nothing.
                        if ((this.pieceSelected & this.fromCell != index & piece != 0)) {
                            this.fromCell = index;
                            break;
                        }
                        // The selection is cleared before legality is checked, so an illegal
                        // target drops the selection and leaves the board unchanged.
                        if ((this.pieceSelected & piece == 0)) {
                            this.pieceSelected = false;
                            this.toCell = index;
                            // The snapshot is stored before the attempt, whether or not the move
                            // proves legal.
                            this.game.savedState = this.game.snapshot();
                            JumpMove jump;
                            if ((jump = new JumpMove(this.fromCell, this.toCell, this.game)).isLegalMove()) {
                                this.game = this.game.applyMove(jump);
                                this.gameOver = this.game.isGameOver();

                                if (!aiEnabled) {
                                    // The from and to indices are sent as decimal strings, and no
                                    // local reply is computed.
                                    ChatHandler.connection.send(MessageEncoder.encodeCheckersMove(opponent, this.fromCell + "", this.toCell + ""));
                                } else
                                    while ((this.game.state == 2 && !this.gameOver)) {
                                        JumpMove bestMove = new MoveSearch(this.game, this.game.state).findBestMove();
                                        this.game = this.game.applyMove(bestMove);
                                        this.gameOver = this.game.isGameOver();
                                        Runtime.getRuntime().gc();
                                    }
                                // showResult sets state 3, so every later key is ignored.
                                if (this.gameOver)
                                    showResult();
                            }
                        }
                        break;
                    } else return;
                default:
                    return;
            }
            // Every break in the switch lands here; the early returns skip it.
            max99.canv.repaint();
        }
    }

    /**
     * Applies a received move from fromIndex and toIndex. A pair that fails isLegalMove leaves the
     * board as it was but still repaints.
     */
    public final void submitMove() {
        pieceSelected = false;
        this.game.savedState = game.snapshot();
        JumpMove jump;
        if ((jump = new JumpMove(fromIndex, toIndex, this.game)).isLegalMove()) {
            this.game = this.game.applyMove(jump);
            this.gameOver = this.game.isGameOver();
        }
        // gameOver keeps its earlier value when the move is illegal, so a finished game shows the
        // alert again.
        if (this.gameOver) {
            showResult();
        }
        max99.canv.repaint();
    }

    private void showResult() {
        // State 3 stops all key input and hides the cursor. The message depends only on whether
        // winner is 2.
        this.game.state = 3;
        if (this.game.winner == 2)
            ChatHandler.showAlert(":(", "You have lost!", "", "Back", 0);
        else
            ChatHandler.showAlert("Congratulations", "You have won:D", "", "Back", 0);
    }
}
