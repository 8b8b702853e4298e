package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A loaded page: its address, title, body component (shown in a scroll pane) and the refresh it
 * asks for.
 */
public class DocumentSink {
    private final RenderContext context;
    private final String url;
    private String title = "";
    private String location;
    private int refreshDelay;
    private Component target;
    private Scrollbar view;

    DocumentSink(RenderContext context, String url) {
        this.context = context;
        this.url = url;
    }

    /**
     * The address the page was loaded from (after redirects).
     */
    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The address a refresh leads to, or null.
     */
    public String getLocation() {
        return location;
    }

    /**
     * Seconds before the refresh.
     */
    public int getRefreshDelay() {
        return refreshDelay;
    }

    public Component getTarget() {
        return target;
    }

    /**
     * Opens a form, or with null ends the current one.
     */
    void addForm(HtmlForm form) {
        if (form != null) {
            context.pendingForm = form;
        } else if (context.pendingForm != null) {
            context.pendingForm = context.pendingForm.parent;
        }
    }

    void addComponent(Component body) {
        target = body;
        view = new Scrollbar(body);
    }

    void addMeta(HtmlTag tag) {
        if ("refresh".equalsIgnoreCase(tag.getAttribute(null, "http-equiv"))) {
            setRefresh(tag.getAttribute(null, "content"));
        }
    }

    /**
     * A refresh value "5; url=next.html": after 5 seconds, the given page (or this one again).
     */
    void setRefresh(String value) {
        if (value == null) {
            return;
        }
        int cut = value.indexOf(';');
        try {
            refreshDelay = Integer.parseInt((cut < 0 ? value : value.substring(0, cut)).trim());
        } catch (NumberFormatException e) {
            refreshDelay = 0;
        }
        String next = cut < 0 ? "" : value.substring(cut + 1).trim();
        if (next.toLowerCase().startsWith("url=")) {
            next = next.substring(4).trim();
        }
        location = context.resolve(next);
    }

    void setTitle(String title) {
        this.title = title;
    }

    /**
     * Puts the page on display, in place of the one shown before.
     */
    public void show() {
        AppContext.getInstance().setCurrent(view);
    }

    /**
     * Paints the page into the viewport whose top left corner is the origin of g.
     */
    public void paint(Graphics g) {
        if (view != null) {
            AppContext ctx = AppContext.getInstance();
            view.setViewport(ctx.getWidth(), ctx.getHeight());
            view.paint(g);
        }
    }
}
