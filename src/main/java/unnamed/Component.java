package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base of everything drawn on a page: a rectangle at x, y in its parent's coordinates.
 */
public class Component {
    Component parent;
    /**
     * Drawn in place of this component when set.
     */
    Component view;
    boolean valid;
    boolean visible = true;
    boolean bordered;
    int x, y, width, height;
    /**
     * 0xFF000000 leaves the background unfilled.
     */
    int backgroundColor = 0xFF000000;
    int color;
    /**
     * Absolute address of the link this component belongs to, or null.
     */
    String link;

    /**
     * Only links (and the form fields that override this) take the focus.
     */
    public boolean isFocusable() {
        return link != null;
    }

    public void paint(Graphics g) {
    }

    /**
     * Marks this component and every parent for a new validate().
     */
    public void invalidate() {
        valid = false;
        if (parent != null) {
            parent.invalidate();
        }
    }

    public void validate() {
        valid = true;
    }

    /**
     * FIRE follows the link; UP and DOWN scroll the pane this component fills while nothing has
     * the focus.
     */
    protected void handleKey(int keyCode) {
        int action = AppContext.translateKey(keyCode);
        if (action == Canvas.FIRE && link != null) {
            app.HttpTask.current.openLink(link);
        } else if (parent instanceof Scrollbar && AppContext.getInstance().getFocus() == null) {
            Scrollbar pane = (Scrollbar) parent;
            if (action == Canvas.UP) {
                pane.scrollVertical(-pane.vStep);
            } else if (action == Canvas.DOWN) {
                pane.scrollVertical(pane.vStep);
            }
        }
    }

    /**
     * The room this component takes when no preferred size is given: its current size.
     */
    public int[] getDefaultSize() {
        return new int[] { width, height };
    }

    int[] getPreferredSize() {
        return null;
    }

    int[] getSize() {
        return new int[] { width, height };
    }

    boolean intersects(int cx, int cy, int cw, int ch) {
        return cx < x + width && x < cx + cw && cy < y + height && y < cy + ch;
    }

    void layout() {
    }

    void setX(int x) {
        this.x = x;
    }

    void setY(int y) {
        this.y = y;
    }

    int getY() {
        return y;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    void setColor(int color) {
        this.color = color;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Sets the extent a block box filled: its width limit and used height.
     */
    void setExtent(int width, int height) {
        setSize(width, height);
    }
}
