package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a width limit. Its first line starts after the room the line already used; the
 * other lines start at x 0.
 */
public class TextRun extends Component {
    Font font = AppContext.getSettings().getFont("font");
    private final String text;
    private final int limit;
    private final int used;
    private final Vector lines = new Vector();
    private int lastWidth;
    /**
     * Distance from the top of the run to the bottom of its first line; it grows when the line the
     * run sits on grows.
     */
    private int baseline;

    public TextRun(String text, int widthLimit, int firstLineUsed) {
        // Text kept as given may still hold line breaks and tabs; they show as spaces.
        this.text = text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        this.limit = widthLimit;
        this.used = firstLineUsed;
    }

    /**
     * Wraps at spaces; a word longer than a whole line is cut where the line ends. The first line
     * stays empty when the next word does not fit in what is left of it.
     */
    void layout() {
        if (baseline == 0) {
            baseline = font.getHeight();
        }
        lines.removeAllElements();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        int room = limit - used;
        int i = 0;
        while (i < text.length()) {
            int end = text.indexOf(' ', i);
            end = end < 0 ? text.length() : end + 1;
            String word = text.substring(i, end);
            int w = font.stringWidth(word);
            if (lineWidth + w > room && (lineWidth > 0 || used > 0 && lines.isEmpty())) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                room = limit;
            }
            if (lineWidth == 0 && (used == 0 || !lines.isEmpty()) && word.trim().length() == 0) {
                // No space at the start of a line.
                i = end;
                continue;
            }
            if (lineWidth == 0 && w > room) {
                int cut = i + 1;
                while (cut < end && font.substringWidth(text, i, cut + 1 - i) <= room) {
                    cut++;
                }
                end = cut;
                word = text.substring(i, end);
                w = font.stringWidth(word);
            }
            line.append(word);
            lineWidth += w;
            i = end;
        }
        lines.addElement(line.toString());
        lastWidth = lineWidth;
        width = lines.size() == 1 ? used + lineWidth : limit;
        height = (lines.size() - 1) * font.getHeight() + baseline;
    }

    Vector getLines() {
        return lines;
    }

    /**
     * Width of the last line, the part that fills the current line of the block.
     */
    int getWidth() {
        return lastWidth;
    }

    int getBaseline() {
        return baseline;
    }

    void setBaseline(int baseline) {
        this.baseline = baseline;
    }

    /**
     * How far the run reaches above the bottom of its first line.
     */
    int getAscent() {
        return baseline;
    }

    public void paint(Graphics g) {
        boolean focused = link != null && AppContext.getInstance().getFocus() == this;
        int lineHeight = font.getHeight();
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++) {
            String s = (String) lines.elementAt(i);
            int lx = i == 0 ? used : 0;
            int ly = baseline - lineHeight + i * lineHeight;
            int w = font.stringWidth(s);
            g.setColor(color);
            if (focused) {
                g.fillRect(lx, ly, w, lineHeight);
                g.setColor(0xFFFFFF);
            } else if (link != null) {
                g.drawLine(lx, ly + lineHeight - 1, lx + w - 1, ly + lineHeight - 1);
            }
            g.drawString(s, lx, ly, Graphics.TOP | Graphics.LEFT);
        }
    }
}
