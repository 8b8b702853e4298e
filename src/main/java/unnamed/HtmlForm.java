/*
 * Keeps a page form and the fields it gathers, and sends them when a submit field gets FIRE. Each
 * Field registers itself with its form when built, so the form's fields stay in document order.
 * Submit joins the named fields into one urlencoded string and hands it to the context, in the
 * address for GET and as the body for POST. Fields handle FIRE themselves. Text fields swap the
 * display to a TextBox, and commandAction swaps the canvas back.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.max99;

/**
 * A form of a page with its fields; a submit field sends it by GET or POST, and the answer is
 * shown in the same tab.
 */
public class HtmlForm {
    private final RenderContext context;
    private final String action;
    private final String method;
    /**
     * The form that was open when this one began; DocumentSink.addForm returns to it when this
     * form ends.
     */
    HtmlForm parent;
    final Vector fields = new Vector();

    /**
     * The action is resolved against the page; urlencoded is the only encoding sent, whatever the
     * enctype.
     */
    public HtmlForm(RenderContext ctx, String action, String method, String enctype) {
        this.context = ctx;
        // A missing action resolves the empty string, so the form posts back to the page itself.
        this.action = ctx.resolve(action == null ? "" : action);
        this.method = method;
    }

    void setParent(HtmlForm parent) {
        this.parent = parent;
    }

    /**
     * Sends every named field, except the other submit buttons and unchecked boxes.
     */
    void submit(Field pressed) {
        StringBuffer query = new StringBuffer();
        for (int i = 0; i < fields.size(); i++) {
            Field f = (Field) fields.elementAt(i);
            // && binds tighter than ||, so a field is skipped when it has no name, is a button
            // other than the pressed one, or is an unchecked box.
            if (f.name == null || f.isButton() && f != pressed
                    || (f.type.equals("checkbox") || f.type.equals("radio")) && !f.checked) {
                continue;
            }
            // Pairs are joined by '&', none before the first. With a text field q="x" and a
            // pressed submit s="Go", the query is "q=x&s=Go" before encoding.
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(TextUtil.encode(f.name)).append('=').append(TextUtil.encode(f.value));
        }
        // Only the exact string GET puts the query in the address; every other method posts it as
        // the body.
        if (method.equals("GET")) {
            // A "?" starts the query unless the action already has one, so "find?lang=en" becomes
            // "find?lang=en&q=x".
            context.send(action + (action.indexOf('?') < 0 ? "?" : "&") + query, "GET", null, null,
                    context.defaultHeaders);
        } else {
            Hashtable headers = new Hashtable();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            context.send(action, "POST", headers, query.toString().getBytes(), context.defaultHeaders);
        }
    }

    /**
     * A field of a form: input (text, password, hidden, submit, checkbox, radio), select or
     * textarea. FIRE edits a text in a TextBox, toggles a box, steps a select to its next option or
     * submits the form.
     */
    static class Field extends Component implements CommandListener {
        final HtmlForm form;
        final String type;
        final String name;
        String value;
        boolean checked;
        /**
         * Of a select: the values and labels of its options.
         */
        final Vector values = new Vector();
        final Vector labels = new Vector();
        private int selected;
        private final Font font;
        private TextBox editor;

        Field(HtmlForm form, String type, String name, String value, Font font, int limit) {
            this.form = form;
            this.type = type;
            this.name = name;
            this.value = value == null ? "" : value;
            this.font = font;
            // The 4 extra pixels leave a 2-pixel margin, matching the text drawn at y 2 in paint.
            height = font.getHeight() + 4;
            // Boxes are square, buttons fit their label with 4 pixels each side, and text fields
            // take twelve 'M' widths, capped at limit.
            if (type.equals("checkbox") || type.equals("radio")) {
                width = height;
            } else if (isButton()) {
                width = font.stringWidth(this.value) + 8;
            } else {
                width = Math.min(limit, font.charWidth('M') * 12);
            }
            // A field outside any form registers nowhere, and its submit does nothing.
            if (form != null) {
                form.fields.addElement(this);
            }
        }

        boolean isButton() {
            return type.equals("submit") || type.equals("image") || type.equals("button") || type.equals("reset");
        }

        public boolean isFocusable() {
            // Overrides the link rule, so fields take the focus without a link; only hidden ones
            // never do.
            return !type.equals("hidden");
        }

        /**
         * An option without a value sends its label; the first option, or the one marked
         * selected, is chosen.
         */
        void addOption(String optionValue, String label, boolean chosen) {
            values.addElement(optionValue == null ? label : optionValue);
            labels.addElement(label);
            // Each option marked chosen moves the choice, so the last one marked wins.
            // ("Red",null,no) then ("Blue","b",yes) give selected 1 and value "b".
            if (values.size() == 1 || chosen) {
                selected = values.size() - 1;
                value = (String) values.elementAt(selected);
            }
        }

        protected void handleKey(int keyCode) {
            if (AppContext.translateKey(keyCode) != Canvas.FIRE) {
                return;
            }
            if (type.equals("submit") || type.equals("image")) {
                if (form != null) {
                    form.submit(this);
                }
            } else if (type.equals("checkbox")) {
                checked = !checked;
            } else if (type.equals("radio")) {
                // Clears every radio of the same name in the form, this one included, then checks
                // this one.
                for (int i = 0; form != null && i < form.fields.size(); i++) {
                    Field f = (Field) form.fields.elementAt(i);
                    if (f.type.equals("radio") && name != null && name.equals(f.name)) {
                        f.checked = false;
                    }
                }
                checked = true;
            } else if (type.equals("select")) {
                if (values.size() > 0) {
                    // Wraps around: with three options, selected 2 steps to 0.
                    selected = (selected + 1) % values.size();
                    value = (String) values.elementAt(selected);
                }
            } else if (!isButton()) {
                editor = new TextBox(name == null ? "" : name, value, 1000,
                        type.equals("password") ? TextField.PASSWORD : TextField.ANY);
                editor.addCommand(new Command("OK", Command.OK, 1));
                editor.addCommand(new Command("Cancel", Command.BACK, 2));
                editor.setCommandListener(this);
                // The editor replaces the canvas on the display until commandAction, and
                // max99.curr is kept in step with what is shown.
                max99.curr = editor;
                max99.dsp.setCurrent(editor);
            }
        }

        public void commandAction(Command c, Displayable d) {
            // Only OK keeps the edited text; Cancel leaves value as it was.
            if (c.getCommandType() == Command.OK) {
                value = editor.getString();
            }
            max99.curr = max99.canv;
            max99.dsp.setCurrent(max99.canv);
        }

        public void paint(Graphics g) {
            boolean focused = AppContext.getInstance().getFocus() == this;
            g.setColor(isButton() ? 0xDDDDDD : 0xFFFFFF);
            g.fillRect(0, 0, width - 1, height - 1);
            g.setColor(focused ? 0x0000CC : 0x808080);
            g.drawRect(0, 0, width - 1, height - 1);
            if (focused) {
                g.drawRect(1, 1, width - 3, height - 3);
            }
            g.setColor(0);
            if (type.equals("checkbox") || type.equals("radio")) {
                if (checked) {
                    g.fillRect(3, 3, width - 6, height - 6);
                }
                return;
            }
            // A select shows the label of its choice but sends its value.
            String shown = type.equals("select") && labels.size() > 0 ? (String) labels.elementAt(selected) : value;
            if (type.equals("password")) {
                // One asterisk per character, at most 16.
                shown = "****************".substring(0, Math.min(16, shown.length()));
            }
            g.setFont(font);
            g.drawString(shown, isButton() ? 4 : 2, 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
