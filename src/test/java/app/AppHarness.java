package app;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.StandIn;

/**
 * Starts the stand-in servers on loopback and the MIDlet in MicroEmulator's headless mode, in
 * this JVM (AppState is static: one MIDlet per JVM, so Surefire forks one JVM per test class),
 * and drives the screens with the keys a user presses.
 */
public abstract class AppHarness {

    protected static StandIn server;

    /** The raw-socket peers of the class, closed with the server. */
    private static final java.util.List<standin.Peer> peers = new java.util.ArrayList<standin.Peer>();

    @BeforeClass
    public static void startApp() throws Exception {
        server = StandIn.start(0, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.httpPort());
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
                        "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "standin.SmsOutbox", "app.max99"});
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        // TickTask runs loadResources on its second tick: wait until the first-run install is over
        waitFor("the Login screen after start-up", () -> max99.canv != null && TickTask.count > 2
                && ((Integer) field("configFailed")).intValue() == 0 && AppState.getState() == 2);
    }

    @AfterClass
    public static void stopServer() {
        for (standin.Peer p : peers)
            p.close();
        if (server != null)
            server.stop();
    }

    /** Signs a raw-socket peer in to the stand-in; it is closed after the class. */
    protected static standin.Peer peer(String user, String password) throws Exception {
        standin.Peer p = standin.Peer.login(user, password, server.chatPort());
        peers.add(p);
        return p;
    }

    /** Reads a private static AppState field, for the checks the screens do not show. */
    protected static Object field(String name) throws Exception {
        java.lang.reflect.Field f = AppState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A record of the settings store (1-based), as the app's ChatProtocol reads it. */
    protected static String record(int id) {
        ChatProtocol store = new ChatProtocol();
        store.open();
        try {
            return store.read(id);
        } finally {
            store.close();
        }
    }

    /** Polls until the condition holds; fails after a generous limit, never on speed. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (condition.call())
                return;
            Thread.sleep(100);
        }
        fail("never saw " + what);
    }

    protected static void waitForState(final int state) throws Exception {
        waitFor("state " + state, () -> AppState.getState() == state);
    }

    /** Presses and releases a key, then lets the canvas paint, as the device does between keys. */
    protected static void press(final int keyCode) {
        // on the event thread, as the device delivers keys: never in the middle of a paint
        final Throwable[] failed = new Throwable[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        max99.dsp.callSerially(() -> {
            try {
                max99.canv.keyPressed(keyCode);
                max99.canv.keyReleased(keyCode);
            } catch (Throwable t) {
                failed[0] = t;
            }
            done.countDown();
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (failed[0] instanceof RuntimeException)
            throw (RuntimeException) failed[0];
        if (failed[0] != null)
            throw new AssertionError(failed[0]);
        max99.canv.repaint();
        max99.canv.serviceRepaints();
    }

    protected static void pressAction(int gameAction) {
        press(max99.canv.getKeyCode(gameAction));
    }

    /** Moves the focus up or down (only list screen 20 wraps) until the item with this index is focused. */
    protected static void focus(int item) {
        max99.canv.serviceRepaints();
        for (int i = 0; i < 60 && AppState.selectedRows[AppState.getState()] != item; i++)
            pressAction(AppState.selectedRows[AppState.getState()] > item ? Canvas.UP : Canvas.DOWN);
        if (AppState.selectedRows[AppState.getState()] != item)
            fail("item " + item + " cannot be focused on state " + AppState.getState());
    }

    /** Focuses an item and presses FIRE on it. */
    protected static void select(int item) {
        focus(item);
        pressAction(Canvas.FIRE);
    }

    /** Focuses a text box, opens it with FIRE, types the text and presses its Ok command. */
    protected static void type(int item, String text) throws Exception {
        select(item);
        final int slot = AppState.activeIndex;
        waitFor("the text box", () -> max99.curr == AppState.textBoxes[slot] && AppState.textBoxes[slot].isShown());
        AppState.textBoxes[slot].setString(text);
        max99.canv.commandAction(((javax.microedition.lcdui.Command[]) field("leftCommands"))[slot],
                AppState.textBoxes[slot]);
        // the canvas is shown again (showNotify remakes the back buffer) before the next key
        waitFor("the canvas", () -> max99.canv.isShown() && field("backBuffer") != null);
        max99.canv.serviceRepaints();
    }

    /** Connection Setting screen: points the app at the stand-in, as a user would. */
    protected static void pointAtStandIn() throws Exception {
        select(7);                                  // Login: Connection setting
        waitForState(3);
        type(0, "127.0.0.1");
        type(1, "" + server.chatPort());
        select(2);                                  // Save IP
        waitForState(2);
        closePopup();
    }

    /** Fills the Login screen and presses Sign in; waits for the contact list. */
    protected static void signIn(String user, String password) throws Exception {
        type(0, user);
        type(1, password);
        select(5);
        waitFor("the contact list of " + user, () -> AppState.getState() == 5 && AppState.actionAllowed);
    }

    /** Closes an alert popup with the key its caption names. */
    protected static void closePopup() {
        max99.canv.serviceRepaints();
        if (AppState.popupOpen != 0)
            press(max99.canv.getKeyCode(Canvas.FIRE));
    }
}
