/*
 * Checks the wire rules the chat client relies on by calling ChatHandler and MessageEncoder
 * directly: frame length and field lookup, reassembly of a stream sent in chunk frames, the login
 * cipher and the string splitters. The frame helper builds server frames by hand, so the handler's
 * parsing is checked against a separate encoder. Only the chunk test touches the running app, and
 * it waits on AppState for the screen and popup that the reassembled frames produce.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the socket traffic rests on: framing, the chunked stream, the login cipher, the splitters. */
public class ProtocolRulesTest extends AppHarness {

    /** A server frame as the stand-in sends it: marker, total length, then each numbered field. */
    private static String frame(String marker, String... fields) {
        // Each field is a six-char header (two NULs, its 1-based index, a NUL, a two-char
        // big-endian length) followed by the text, so "29" as field 1 takes 8 chars.
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < fields.length; i++)
            body.append("\0\0").append((char) (i + 1)).append('\0')
                .append((char) (fields[i].length() >> 8)).append((char) (fields[i].length() & 0xff))
                .append(fields[i]);
        // The 6 covers everything before the body; the next test reads an encoded frame's length
        // at chars 4 and 5, right after the marker.
        int total = body.length() + 6;
        return marker + (char) (total >> 8) + (char) (total & 0xff) + body;
    }

    @Test
    public void encodedFramesCarryTheirLengthAndEachFieldReadsBack() {
        String sent = MessageEncoder.encodeAuthentication("user1", "", "x=y", "+15550100");
        // The length counts the whole frame, read back as the high char times 256 plus the low
        // char.
        assertEquals(sent.length(), (sent.charAt(4) << 8) + sent.charAt(5));
        assertEquals("user1", ChatHandler.extractField(sent, 1));
        assertEquals("", ChatHandler.extractField(sent, 2));
        assertEquals("+15550100", ChatHandler.extractField(sent, 4));
        // A field number the frame lacks reads as an empty string rather than failing.
        assertEquals("", ChatHandler.extractField(sent, 7));
        String tooLongForOneByte = new String(new char[300]).replace('\0', 'a');
        // A length of 300 needs both length chars, 1 and 44, so the high one is really used.
        assertEquals(tooLongForOneByte, ChatHandler.extractField(frame(Frames.ALERT, tooLongForOneByte), 1));
    }

    @Test
    public void aChunkedStreamIsReassembledAndEveryFrameInItIsHandled() throws Exception {
        String stream = frame(Frames.SHOW_SCREEN, "29") + frame(Frames.ALERT, "0", "News", "Hello there");
        int cut = 9; // inside the first frame's field
        // The first chunk ends three chars into the first field's header, so no frame is complete
        // yet.
        ChatHandler.handleServerLine(frame(Frames.CHUNK, stream.substring(0, cut)));
        // The state stays 2, so a partial stream is only held and not acted on.
        assertEquals(2, AppState.getState());
        // The last chunk completes the stream, and its frames are handled in order: the screen
        // change, then the alert.
        ChatHandler.handleServerLine(frame(Frames.LAST_CHUNK, stream.substring(cut)));
        waitForState(29);
        waitFor("the alert from the stream", () -> AppState.popupOpen != 0);
        closePopup();
    }

    @Test
    public void theLoginCipherRaisesEachCharByKeyAndPosition() {
        // 'a'+5 gives 'f' and 'b'+5+1 gives 'h', so each char rises by the key plus its index.
        assertEquals("fh", ChatHandler.encryptString("ab", 5));
        String long26 = "aaaaaaaaaaaaaaaaaaaaaaaaaa";
        // At index 25 the rise is the key plus 6, not plus 25, so the position part does not keep
        // growing.
        assertEquals((char) ('a' + 5 + 6), ChatHandler.encryptString(long26, 5).charAt(25));
        // key 7 is the MD5 digest as hex, the same digest that signs the session
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ChatHandler.encryptString("abc", 7));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", unnamed.Hasher.hash("abc".getBytes()));
    }

    @Test
    public void listsEndWithTheirDelimiterAndTextBetweenMarkersIsFound() {
        // Each piece ends at a delimiter, so the empty piece between ";;" is kept; text with no
        // closing delimiter, as in "ab", yields no pieces.
        assertArrayEquals(new String[] {"a", "", "b"}, ChatHandler.splitString("a;;b;", ';'));
        assertEquals(0, ChatHandler.splitString("ab", ';').length);
        assertEquals("rose", ChatHandler.substringBetween("x{rose}y", "{", "}"));
        // Markers with nothing between them give an empty string.
        assertEquals("", ChatHandler.substringBetween("x{}y", "{", "}"));
    }
}
