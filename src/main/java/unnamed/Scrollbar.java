package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scroll pane: item 0 is the content, moved under a viewport of viewWidth by viewHeight.
 */
public class Scrollbar extends ComponentContainer implements Layout {
    int vStep, pageStep, sideStep;
    /**
     * The viewport size, handed to the content as the least room it fills.
     */
    int viewWidth, viewHeight;

    public Scrollbar(Component content) {
        add(content);
        layout = this;
        backgroundColor = 0xFFFFFF;
    }

    /**
     * The content has laid itself out by the time this runs; only the scroll position is kept
     * within its new extent.
     */
    public void layout(ComponentContainer container) {
        scrollVertical(0);
        scrollHorizontal(0);
    }

    /**
     * 0x100 when the content is wider than the viewport (LEFT and RIGHT then scroll sideways).
     */
    public int getFlags() {
        return getItem(0).width > viewWidth ? 0x100 : 0;
    }

    public Component getItem(int i) {
        return getChild(i);
    }

    /**
     * Takes the viewport size; steps are two lines, a page less one line, and a third of the width.
     */
    void setViewport(int w, int h) {
        if (w != viewWidth || h != viewHeight) {
            viewWidth = w;
            viewHeight = h;
            int line = AppContext.getSettings().getFont("font").getHeight();
            vStep = 2 * line;
            pageStep = h - line;
            sideStep = w / 3;
            invalidate();
        }
    }

    public void scrollVertical(int d) {
        Component c = getItem(0);
        c.y = Math.max(Math.min(c.y - d, 0), Math.min(viewHeight - c.height, 0));
    }

    public void scrollHorizontal(int d) {
        Component c = getItem(0);
        c.x = Math.max(Math.min(c.x - d, 0), Math.min(viewWidth - c.width, 0));
    }

    /**
     * Scrolls as little as needed to bring c (inside the content) into view.
     */
    void scrollTo(Component c) {
        int[] at = computeOffset(c, this);
        if (at[1] + c.height > viewHeight) {
            scrollVertical(at[1] + c.height - viewHeight);
            at = computeOffset(c, this);
        }
        if (at[1] < 0) {
            scrollVertical(at[1]);
        }
    }

    public void paint(Graphics g) {
        if (!valid) {
            validate();
        }
        super.paint(g);
        Component c = getItem(0);
        // A thin bar at the right edge shows where the viewport lies in a longer page.
        if (c.height > viewHeight) {
            g.setColor(0x808080);
            g.fillRect(viewWidth - 2, -c.y * viewHeight / c.height, 2, viewHeight * viewHeight / c.height);
        }
    }
}
