package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Peer;
import standin.SilentMixer;

/**
 * Save chat, save snapshot, send and receive a picture, capture and record, play a voice
 * message. user2 is a raw-socket peer; the phone's file root is a temp folder (MicroEmulator
 * reads user.home/.microemulator/filesystem at each file access).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesTest extends ChatTestBase {

    static File root;
    static byte[] picture;
    private static Peer peer;

    /** A temp phone file root with folder root1/ holding pic.png and tone.wav. */
    static void phoneFiles() throws Exception {
        File home = Files.createTempDirectory("b12-home").toFile();
        System.setProperty("user.home", home.getPath());
        root = new File(home, ".microemulator/filesystem/root1");
        root.mkdirs();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 4, 0xff0000);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        picture = png.toByteArray();
        Files.write(new File(root, "pic.png").toPath(), picture);
        Files.write(new File(root, "tone.wav").toPath(), wav(20));
    }

    /** A silent 8 kHz 8-bit mono WAVE file of that many seconds. */
    static byte[] wav(int seconds) throws Exception {
        byte[] pcm = new byte[8000 * seconds];
        javax.sound.sampled.AudioFormat f = new javax.sound.sampled.AudioFormat(8000, 8, 1, true, false);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(
                new java.io.ByteArrayInputStream(pcm), f, pcm.length), javax.sound.sampled.AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    @BeforeClass
    public static void signInWithPeer() throws Exception {
        pointAtStandIn();
        signIn("user1", "pass1");
        phoneFiles();
        closePopup();
        peer = peer("user2", "pass2");
        peer.send(190, 1, "hi there", "user1");
        waitFor("the user2 tab", () -> tab("user2") >= 0);
        toUser2Tab();
    }

    static void toUser2Tab() {
        while (AppState.getState() != 7 || !"user2".equals(AppState.contactId))
            pressAction(Canvas.RIGHT);
    }

    /** The file list shows root1/; for a save, "Use this directory" writes there. */
    static void saveInRoot1() throws Exception {
        pick("root1/");
        pick("Use this directory");
        waitFor("the saved alert", () -> AppState.popupOpen == 1 && AppState.popupText.startsWith("File saved: "));
        closePopup();
    }

    static File saved(String ext) {
        File[] files = root.listFiles((d, n) -> n.endsWith(ext));
        assertEquals(1, files.length);
        return files[0];
    }

    /** Save chat writes the tab's lines to a .txt in the folder picked. */
    @Test
    public void a_saveChat() throws Exception {
        menu(5, 0);                                  // More: Save chat
        saveInRoot1();
        assertEquals("user2 : hi there\n\r", new String(Files.readAllBytes(saved(".txt").toPath()), "ISO-8859-1"));
    }

    /** Save Snapshot writes the screen as a 24-bit .bmp. */
    @Test
    public void b_saveSnapshot() throws Exception {
        menu(5, 2);                                  // More: Save Snapshot
        saveInRoot1();
        byte[] bmp = Files.readAllBytes(saved(".bmp").toPath());
        int w = max99.canv.getWidth(), h = max99.canv.getHeight();
        assertEquals("BM", new String(bmp, 0, 2, "ISO-8859-1"));
        assertEquals(54 + ((w * 3 + 3) & ~3) * h, bmp.length);
        assertEquals(w, (bmp[18] & 0xff) | (bmp[19] & 0xff) << 8);
    }

    /** Send from storage, preview on 19, Yes; the upload reaches user2 as a picture URL. */
    @Test
    public void c_sendPictureFromStorage() throws Exception {
        menu(2, 1);                                  // Send picture: Send from storage
        pick("root1/");
        pick("pic.png");
        waitForState(19);
        assertEquals(30, AppState.picturePreview.getWidth());
        leftSoft();                                  // Yes
        String[] offer = peer.await(Frames.FILE);
        assertEquals("user1", offer[1]);
        assertEquals("5", offer[4]);
        waitFor("the sent alert", () -> "Picture sent".equals(AppState.popupText));
        closePopup();
        assertArrayEquals(picture, get(offer[3]));
    }

    static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.httpPort())));
        return c.getInputStream().readAllBytes();
    }

    /** user2 sends through the stand-in as the client does: 193/1, the grant, the upload. */
    static void peerSends(String kind, byte[] data) throws Exception {
        peer.send(193, 1, "user1", kind, "");
        String[] grant = peer.await(Frames.FILE);
        HttpURLConnection c = (HttpURLConnection) new URL(standin.StandIn.SERVER_URL + "upload.php?kind=" + (kind.equals("1") ? 0 : 1)
                + "&to=user1&a=" + grant[3] + "&b=" + grant[2] + "&from=user2").openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.httpPort())));
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(data);
        out.close();
        assertEquals(200, c.getResponseCode());
    }

    /** A picture from user2 comes up on 24; View picture shows it, Save picture saves it. */
    @Test
    public void d_receiveViewAndSavePicture() throws Exception {
        peerSends("1", picture);
        waitForState(24);
        assertEquals("user2 sent you a picture", AppState.pictureNotice);
        select(0);                                   // View picture
        waitFor("the picture", () -> AppState.popupOpen == 1 && "View picture".equals(AppState.popupTitle));
        assertEquals(30, AppState.headerImage.getWidth());
        closePopup();
        select(1);                                   // Save picture
        saveInRoot1();
        assertArrayEquals(picture, Files.readAllBytes(new File(root, "2.png").toPath()));
    }

    /** A voice message from user2 comes up on 25; Play message plays it on screen 33. */
    @Test
    public void e_playVoiceMessage() throws Exception {
        peerSends("3", wav(20));
        waitForState(25);
        select(0);                                   // Play message
        waitForState(33);
        waitFor("the message playing", () -> SilentMixer.last != null && SilentMixer.last.isRunning());
        select(3);                                   // Stop
        assertTrue(!SilentMixer.last.isRunning());
        rightSoft();                                 // Back to 25
        waitForState(25);
    }

    /** Capture and send, Send voice message, with the stand-in camera and microphone. */
    @Test
    public void f_captureAndSendThenRecordAndSend() throws Exception {
        select(1);                                   // Go Back (25 -> 5)
        waitForState(5);
        toUser2Tab();
        menu(2, 0);                                  // Send picture: Capture and send
        waitForState(19);
        assertEquals(160, AppState.picturePreview.getWidth());
        leftSoft();                                  // Yes
        String[] offer = peer.await(Frames.FILE);
        assertEquals("5", offer[4]);
        assertEquals("PNG", new String(get(offer[3]), 1, 3, "ISO-8859-1"));
        waitFor("the sent alert", () -> "Picture sent".equals(AppState.popupText));
        closePopup();
        menu(3, -1);                                 // Send voice message
        waitFor("the recording popup", () -> "Recording".equals(AppState.popupTitle));
        closePopup();                                // Stop
        offer = peer.await(Frames.FILE);
        assertEquals("user1 sent you a voice message", offer[2]);
        assertEquals("6", offer[4]);
        assertEquals("RIFF", new String(get(offer[3]), 0, 4, "ISO-8859-1"));
    }
}
