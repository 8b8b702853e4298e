/*
 * Lays out one block-level HTML element reported by a pull parser. handleStartTag nests the box in
 * the enclosing block and places its content container at that block's current line, with the
 * width left on that line. It also sends forms, meta tags and the page title to the document.
 * addText and addItem then flow text runs and components into lines, and growLine keeps the items
 * on the current line aligned to its bottom when something taller arrives. handleEndTag sets the
 * container's extent and passes its height and width back to the parent's line fields, with the
 * stored tag name choosing the branch there and in addText.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.xmlpull.v1.XmlPullParser;

/**
 * widthLimit acts as this box's line width limit, lineWidth as the filled width of the current
 * line. getLineHeight() holds the current line height and getLineBottom() its bottom.
 */
public class HtmlBlockBox extends LayoutBox {
    protected int widthLimit;
    /**
     * Holds the children this box lays out; attachParent nests it in the parent's container, and
     * the body box hands it to the document as a component.
     */
    protected ComponentContainer content = new ComponentContainer();

    /**
     * Starts from the font configured under the "font" setting; openHeading later replaces it for
     * headings.
     */
    public HtmlBlockBox() {
        this.font = AppContext.getSettings().getFont("font");
    }

    /**
     * A block box becomes the parent directly, while any other box lends its own parent. After the
     * parent breaks its line, the container starts at the parent's line width and at the top of
     * the parent's line, and gets the remaining width: a parent limit of 240 with 40 used gives x
     * 40 and limit 200.
     */
    private void attachParent(LayoutBox box, boolean breakLine) {
        if (box != null) {
            this.add(box);
            if (box instanceof HtmlBlockBox) {
                this.parent = (HtmlBlockBox) box;
            } else {
                this.parent = box.parent;
            }
        }

        if (this.parent != null) {
            this.parent.content.add(this.content);
            this.parent.breakLine(this.parent.font.getHeight(), false);
            this.content.setX(this.parent.getLineWidth());
            this.content.setY(this.parent.getLineBottom() - this.parent.getLineHeight());
            this.widthLimit = this.parent.widthLimit - this.parent.getLineWidth();
        }
    }

    public void handleStartTag(RenderContext ctx, DocumentSink doc, HtmlTag tag) {
        String name = tag.getName().toLowerCase();
        this.setTag(name);
        LayoutBox current = ctx.getCurrentBox();
        if ("p".equals(name)) {
            this.attachParent(current, true);
            this.applyAttributes(tag);
            if (this.parent != null) {
                this.parent.breakLine(this.parent.font.getHeight(), true);
            }
        } else if ("div".equals(name)) {
            this.attachParent(current, true);
            this.applyAttributes(tag);
            this.applyLayout(tag);
        } else if ("form".equals(name)) {
            this.attachParent(current, true);
            this.applyAttributes(tag);
            this.breakLine(this.font.getHeight(), false);
            String action = tag.getAttribute(null, "action");
            String method = tag.getAttribute(null, "method");
            String enctype = tag.getAttribute(null, "enctype");
            String submitMethod;
            // A missing method or "get" in any case submits with GET; every other value becomes
            // POST.
            if (method != null && !method.toLowerCase().equals("get")) {
                submitMethod = "POST";
            } else {
                submitMethod = "GET";
            }

            HtmlForm form = new HtmlForm(ctx, action, submitMethod, enctype);
            if (ctx.pendingForm != null) {
                form.setParent(ctx.pendingForm);
            }

            doc.addForm(form);
        } else if ("table".equals(name)) {
            this.attachParent(current, true);
            this.applyAttributes(tag);
            this.applyLayout(tag);
            this.breakLine(this.font.getHeight(), false);
        } else if ("tr".equals(name)) {
            this.attachParent(current, true);
            this.applyAttributes(tag);
            this.applyLayout(tag);
            this.breakLine(this.font.getHeight(), true);
        } else if ("h1".equals(name)) {
            this.openHeading(current, tag, Font.getFont(this.font.getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE));
        } else if ("h2".equals(name)) {
            this.openHeading(current, tag, Font.getFont(this.font.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));
        } else if ("h3".equals(name)) {
            this.openHeading(current, tag, Font.getFont(this.font.getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        } else if ("h4".equals(name)) {
            this.openHeading(current, tag, Font.getFont(this.font.getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL));
        } else if ("h5".equals(name)) {
            this.openHeading(current, tag, Font.getFont(this.font.getFace(), Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        } else if ("h6".equals(name)) {
            this.openHeading(current, tag, Font.getFont(this.font.getFace(), Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        } else if ("hr".equals(name)) {
            this.attachParent(current, true);
            this.applyAttributes(tag);
            if (this.parent != null) {
                this.parent.breakLine(this.parent.font.getHeight(), false);
            }

            // The rule reserves half a line here; the 2-pixel line itself is drawn when the tag
            // closes.
            this.breakLine(this.font.getHeight() / 2, true);
        } else if ("body".equals(name)) {
            this.applyAttributes(tag);
            this.applyColors(tag);
            this.widthLimit = ctx.getPageWidth();
            this.breakLine(this.font.getHeight(), false);
            // Unlike other tags, the body container goes straight to the document, and the return
            // skips the common tail that would add it a second time.
            this.add(this.content);
            this.content.setColor(this.color);
            doc.addComponent(this.content);
            return;
        } else if ("script".equals(name) || "style".equals(name)) {
            return;
        } else if ("meta".equals(name)) {
            doc.addMeta(tag);
            return;
        } else if ("title".equals(name)) {
            try {
                int token = tag.nextToken();
                // Only a following text token becomes the title, and one more token is then
                // consumed.
                if (token == XmlPullParser.TEXT) {
                    doc.setTitle(tag.getText().trim());
                    tag.nextToken();
                }
                return;
            } catch (Exception ex) {
                Log.error("Failed to parse page title.", ex);
                return;
            }
        }

        // Every tag not returned above, unrecognised ones included, ends here with its container
        // added and coloured.
        this.add(this.content);
        this.content.setColor(this.color);
    }

    /**
     * Most branches set the container's extent to the width limit and line bottom, and pass
     * lowerLine the amount by which this box's bottom exceeds the parent's line height. For
     * example, a bottom of 50 over a parent line height of 14 passes 36. Tags with no branch leave
     * the layout untouched.
     */
    public void handleEndTag(DocumentSink doc) {
        String current = this.getTag();
        if ("p".equals(current)) {
            int height = this.getLineBottom();
            if (this.parent != null) {
                this.parent.lowerLine(height - this.parent.getLineHeight());
                this.parent.breakLine(this.parent.font.getHeight(), true);
            }

            this.content.setExtent(this.widthLimit, height);
        } else if (!"h1".equals(current) && !"h2".equals(current) && !"h3".equals(current) && !"h4".equals(current) && !"h5".equals(current) && !"h6".equals(current)) {
            if ("div".equals(current)) {
                int height = this.getLineBottom();
                if (this.parent != null) {
                    int remain = this.getLineHeight();
                    // An empty last line adds no height: a bottom of 60 with an empty 12-pixel
                    // line reports 48.
                    if (this.lineWidth == 0 && remain > 0) {
                        height -= remain;
                    }

                    this.parent.lowerLine(height - this.parent.getLineHeight());
                    // Adding the whole width limit marks this box's space on the parent's line as
                    // used, so later items there start to its right or wrap.
                    this.parent.lineWidth += this.widthLimit;
                }

                this.content.setExtent(this.widthLimit, height);
            } else if (!"table".equals(current) && !"tr".equals(current)) {
                if ("form".equals(current)) {
                    int height = this.getLineBottom();
                    if (this.parent != null) {
                        this.parent.lowerLine(height - this.parent.getLineHeight());
                        this.parent.lineWidth += this.widthLimit;
                    }

                    this.content.setExtent(this.widthLimit, height);
                    // Passing null after the layout pairs with the addForm(form) call made when
                    // the tag opened.
                    doc.addForm(null);
                } else if ("hr".equals(current)) {
                    // Only rules wider than 3 pixels are drawn: the line ends 2 pixels short of
                    // the image's right edge, and addItem places the image like any other item.
                    if (this.widthLimit > 3) {
                        Image image = Image.createImage(this.widthLimit, 2);
                        Graphics graphics = image.getGraphics();
                        graphics.setColor(this.lineColor);
                        graphics.drawLine(0, 0, this.widthLimit - 2, 0);
                        ImageItem line = new ImageItem(image, this.widthLimit, 2, this.font, "");
                        this.add(line);
                        this.addItem(this, line);
                        this.breakLine(2, true);
                        int height = this.getLineBottom();
                        if (this.parent != null) {
                            this.parent.lowerLine(height - this.parent.getLineHeight());
                            this.parent.lineWidth += this.widthLimit;
                        }

                        this.content.setExtent(this.widthLimit, height);
                    }
                } else if ("body".equals(current)) {
                    this.content.setExtent(this.widthLimit, this.getLineBottom());
                }
            } else {
                if (this.parent != null) {
                    this.parent.lowerLine(this.getLineBottom() - this.parent.getLineHeight());
                    this.parent.lineWidth += this.widthLimit;
                }

                this.content.setExtent(this.widthLimit, this.getLineBottom());
            }
        } else {
            // Headings break their line before measuring, so that line's height is part of the
            // bottom they report.
            this.breakLine(this.font.getHeight(), true);
            if (this.parent != null) {
                this.parent.lowerLine(this.getLineBottom() - this.parent.getLineHeight());
                this.parent.lineWidth += this.widthLimit;
            }

            this.content.setExtent(this.widthLimit, this.getLineBottom());
        }

    }

    /**
     * Opens like a div, then breaks the line twice at the heading font's height before any text
     * arrives.
     */
    private void openHeading(LayoutBox box, HtmlTag tag, Font font) {
        this.attachParent(box, true);
        this.applyAttributes(tag);
        this.applyLayout(tag);
        this.font = font;
        this.breakLine(font.getHeight(), false);
        this.breakLine(font.getHeight(), true);
    }

    /**
     * Inside a p or tr that already has text on the line, the text keeps its spacing and only an
     * empty string is dropped; everywhere else it is normalised first and dropped if that leaves
     * it empty.
     */
    public void addText(LayoutBox box, String text) {
        if (this.lineWidth != 0 && (this.getTag().equals("p") || this.getTag().equals("tr"))) {
            if (text.length() == 0) {
                return;
            }
        } else {
            text = TextUtil.normalize(text);
            if (text.length() == 0) {
                return;
            }
        }

        // The run wraps against the width limit, starting at the width already used on this line.
        TextRun run = new TextRun(text, this.widthLimit, this.lineWidth);
        box.add(run);
        run.layout();
        int lines = run.getLines().size();
        if (lines == 0) {
            return;
        }

        int lineHeight = box.font.getHeight();
        this.growLine(lineHeight);
        run.setX(0);
        run.setY(this.getLineBottom() - lineHeight);
        int w = run.getWidth();
        int h = run.getHeight();
        this.content.add(run);
        if (lines == 1) {
            this.lineWidth += w;
        } else {
            // For a run that wraps, the bottom moves down by the run's height below its baseline,
            // the height becomes that baseline and the width becomes the run's width: bottom 20,
            // height 36 and baseline 12 give bottom 44 and height 12.
            this.setLineBottom(this.getLineBottom() + (h - run.getBaseline()));
            this.setLineHeight(run.getBaseline());
            this.lineWidth = w;
        }

        run.setColor(box.color);
    }

    /**
     * Wraps first only when the line already holds something and the item would pass the limit;
     * items sit on the line's bottom and take the colour of box.
     */
    public final void addItem(LayoutBox box, Component item) {
        item.layout();
        int[] size = item.getSize();
        int w = size[0];
        int h = size[1];
        if (this.lineWidth > 0 && this.lineWidth + w > this.widthLimit) {
            this.breakLine(box.font.getHeight(), false);
        }

        // Each ancestor's used line width absorbs part of the overflow, and whatever remains is
        // added to its limit. For example, limit 100 and width 130 give 30; with this line empty
        // the limit becomes 130, a parent with 10 used grows by 20, and a grandparent with 50 used
        // ends the loop.
        if (w > this.widthLimit) {
            int extra = w - this.widthLimit;
            HtmlBlockBox ancestor = this;

            // Widen enclosing boxes until the overflow is absorbed
            while (ancestor != null && extra > 0) {
                extra -= ancestor.lineWidth;
                if (extra > 0) {
                    ancestor.widthLimit += extra;
                    ancestor = ancestor.parent;
                }
            }
        }

        this.growLine(h);
        item.setX(this.lineWidth);
        item.setY(this.getLineBottom() - h);
        this.content.add(item);
        this.lineWidth += w;
        item.setColor(box.color);
    }

    /**
     * Nothing changes unless height exceeds the line height. The backward walk stops at the first
     * child whose bottom differs from the old line bottom. Text runs keep their position and get a
     * deeper baseline and a taller size, while other children move down. For example, line height
     * 12 at bottom 30 and a 20-pixel item give growth 8, bottom 38 and height 20.
     */
    private void growLine(int height) {
        int y = this.getLineBottom();
        int baseline = this.getLineHeight();
        if (height > baseline) {
            int growth = height - baseline;
            int last = this.content.getChildCount() - 1;

            // Push down every item that sits on the current line
            while (last >= 0) {
                Component child = this.content.getChild(last);
                if (child.getY() + child.getHeight() != y) {
                    break;
                }

                if (child instanceof TextRun) {
                    TextRun tr = (TextRun) child;
                    tr.setBaseline(tr.getAscent() + growth);
                    int[] oldSize = tr.getSize();
                    if (oldSize == null) {
                        oldSize = tr.getDefaultSize();
                    }

                    tr.setSize(oldSize[0], oldSize[1] + growth);
                    tr.layout();
                } else {
                    child.setY(child.getY() + growth);
                }

                --last;
            }

            this.setLineBottom(y + growth);
            this.setLineHeight(height);
        }

    }

    public final int getWidthLimit() {
        return this.widthLimit;
    }
}
