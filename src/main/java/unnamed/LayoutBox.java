package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Layout state of an open tag while a page is parsed. An HtmlBlockBox places the text and items
 * of its line; a plain LayoutBox is an inline tag (b, font, a ...) that gives its block's text a
 * font, a colour or a link.
 */
public class LayoutBox {
    HtmlBlockBox parent;
    Font font;
    int color;
    int lineColor = 0x808080;
    /**
     * Filled width of the current line.
     */
    int lineWidth;
    /**
     * Absolute address of the link this box is part of, or null.
     */
    String link;
    private String tag;
    private int lineHeight;
    private int lineBottom;

    public LayoutBox() {
        font = AppContext.getSettings().getFont("font");
    }

    /**
     * An enclosing box passes on its font, colours and link; a text run or an item takes this
     * box's link, and a text run its font.
     */
    void add(Object o) {
        if (o instanceof LayoutBox) {
            LayoutBox outer = (LayoutBox) o;
            font = outer.font;
            color = outer.color;
            lineColor = outer.lineColor;
            link = outer.link;
        } else if (o instanceof Component && !(o instanceof ComponentContainer)) {
            ((Component) o).link = link;
            if (o instanceof TextRun) {
                ((TextRun) o).font = font;
            }
        }
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    String getTag() {
        return tag;
    }

    /**
     * Height of the current line.
     */
    int getLineHeight() {
        return lineHeight;
    }

    /**
     * Bottom of the current line.
     */
    int getLineBottom() {
        return lineBottom;
    }

    void setLineHeight(int height) {
        lineHeight = height;
    }

    void setLineBottom(int bottom) {
        lineBottom = bottom;
    }

    /**
     * The x at which a child block starts: after what the current line holds.
     */
    int getLineWidth() {
        return lineWidth;
    }

    /**
     * Moves the bottom of the current line down by d (a child block took that room).
     */
    void lowerLine(int d) {
        lineBottom += d;
    }

    /**
     * Starts a new line of the given height below the current one; unless forced, only when the
     * current line holds something.
     */
    void breakLine(int height, boolean force) {
        if (force || lineWidth > 0) {
            lineBottom += height;
            lineHeight = height;
            lineWidth = 0;
        }
    }

    void applyAttributes(HtmlTag tag) {
        color = parseColor(tag.getAttribute(null, "color"), color);
    }

    /**
     * A width attribute (pixels or percent) narrows a block's line.
     */
    void applyLayout(HtmlTag tag) {
        String w = tag.getAttribute(null, "width");
        if (w != null && this instanceof HtmlBlockBox) {
            HtmlBlockBox block = (HtmlBlockBox) this;
            try {
                int limit = w.endsWith("%")
                        ? block.widthLimit * Integer.parseInt(w.substring(0, w.length() - 1).trim()) / 100
                        : Integer.parseInt(w.trim());
                if (limit > 0 && limit < block.widthLimit) {
                    block.widthLimit = limit;
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * The text and bgcolor attributes of the body.
     */
    void applyColors(HtmlTag tag) {
        color = parseColor(tag.getAttribute(null, "text"), color);
        if (this instanceof HtmlBlockBox) {
            ComponentContainer content = ((HtmlBlockBox) this).content;
            content.backgroundColor = parseColor(tag.getAttribute(null, "bgcolor"), content.backgroundColor);
        }
    }

    /**
     * "#rrggbb" (or without the #) as an RGB int; anything else gives the fallback.
     */
    static int parseColor(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        value = value.trim();
        try {
            return Integer.parseInt(value.startsWith("#") ? value.substring(1) : value, 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
