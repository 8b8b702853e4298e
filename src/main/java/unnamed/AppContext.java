package unnamed;

import app.AppState;
import app.max99;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The toolkit's global context: focus, keys, the page on display and the viewport of the web tab.
 * It is also the theme, settings and display object that getTheme(), getSettings() and
 * getDisplay() return.
 */
public class AppContext {
    private static final AppContext instance = new AppContext();
    /**
     * Handed to every RenderContext made after it is set.
     */
    static ResponseListener listener = new ResponseListener();

    /**
     * 0 shows no images, 2 loads and shows them (setting record 30).
     */
    public int viewMode;
    private Component focus;
    private Component current;

    private AppContext() {
        viewMode = "0".equals(AppState.imageSetting) ? 0 : 2;
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static void setListener(ResponseListener l) {
        listener = l;
    }

    public static AppContext getTheme() {
        return instance;
    }

    public static AppContext getSettings() {
        return instance;
    }

    public static AppContext getDisplay() {
        return instance;
    }

    public int getColor(String key) {
        if ("border.color".equals(key)) {
            return 0x808080;
        }
        return "link.color".equals(key) ? 0x0000CC : 0;
    }

    public Font getFont(String key) {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public Component getCurrent() {
        return current;
    }

    void setCurrent(Component c) {
        current = c;
        focus = null;
    }

    /**
     * Width of the web tab's page area.
     */
    public int getWidth() {
        return AppState.screenWidth - 8;
    }

    /**
     * Height of the web tab's page area, between the tab titles and the soft key bar.
     */
    public int getHeight() {
        return AppState.screenHeight - 2 * AppState.lineHeight - 13;
    }

    public static int translateKey(int keyCode) {
        try {
            return max99.canv.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    public Component getFocus() {
        return focus;
    }

    /**
     * Moves the focus, scrolling the focused component into view.
     */
    public void setFocus(Component c) {
        focus = c;
        if (current instanceof Scrollbar && c != null) {
            ((Scrollbar) current).scrollTo(c);
        }
    }

    /**
     * FIRE goes to the focused component, every other key to the page, which moves the focus or
     * scrolls.
     */
    public void dispatchKey(int keyCode) {
        Component page = current;
        if (page == null) {
            return;
        }
        if (focus != null && translateKey(keyCode) == Canvas.FIRE) {
            focus.handleKey(keyCode);
            return;
        }
        if (page instanceof Scrollbar) {
            page = ((Scrollbar) page).getItem(0);
        }
        page.handleKey(keyCode);
    }
}
