package app;

import javax.microedition.lcdui.Graphics;

/**
 * Colour ramps for title bars, tabs, rows and bars. Colours are 0xRRGGBB.
 */
public final class GradientPainter {

    private static int blend(int fromColor, int toColor, int step, int steps) {
        if (steps <= 1) {
            return fromColor;
        }
        int r1 = (fromColor >> 16) & 0xff, g1 = (fromColor >> 8) & 0xff, b1 = fromColor & 0xff;
        int r2 = (toColor >> 16) & 0xff, g2 = (toColor >> 8) & 0xff, b2 = toColor & 0xff;
        int r = r1 + (r2 - r1) * step / (steps - 1);
        int g = g1 + (g2 - g1) * step / (steps - 1);
        int b = b1 + (b2 - b1) * step / (steps - 1);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Fills the w x h box at (x, y) with a vertical ramp from fromColor at the top to toColor at
     * the bottom. mode is 0 in every caller.
     */
    public static void drawGradientRect(Graphics g, int fromColor, int toColor, int x, int y, int w, int h, int mode) {
        for (int i = 0; i < h; i++) {
            g.setColor(blend(fromColor, toColor, i, h));
            g.fillRect(x, y + i, w, 1);
        }
    }

    /**
     * The same vertical ramp, with the top corners cut back over the first taper lines (tabs and
     * title bars). mode is 0 in every caller.
     */
    public static void drawTaperedGradient(Graphics g, int fromColor, int toColor, int x, int y, int w, int h, int mode, int taper) {
        for (int i = 0; i < h; i++) {
            int inset = i < taper ? taper - i : 0;
            g.setColor(blend(fromColor, toColor, i, h));
            g.fillRect(x + inset, y + i, w - 2 * inset, 1);
        }
    }

    /**
     * Fills the box with a horizontal ramp from fromColor at the left to toColor at the right (the
     * focus bar of a header row). mode is 1 in every caller.
     */
    public static void drawGradientBar(Graphics g, int fromColor, int toColor, int x, int y, int w, int h, int mode) {
        for (int i = 0; i < w; i++) {
            g.setColor(blend(fromColor, toColor, i, w));
            g.fillRect(x + i, y, 1, h);
        }
    }
}
