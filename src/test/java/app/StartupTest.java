package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Jobs: first-run install and the emoticon sheet (jobs.md §1). */
public class StartupTest extends AppHarness {

    @Test
    public void firstRunWritesTheDefaultsAndFetchesTheEmoticonSheetOnce() throws Exception {
        ChatProtocol store = new ChatProtocol();
        store.open();
        assertEquals(45, store.recordCount());
        assertEquals("20999", store.read(10));
        store.close();
        waitFor("the emoticon sheet", () -> AppState.smileysImage != null);
        assertEquals(1, server.requestCount("/smileys/f.png"));
        assertNotNull(unnamed.ImageCache.get("MAX99_3", "smileys"));
    }
}
