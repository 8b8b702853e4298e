package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import standin.SilentMixer;

/** The audio player plays a .wav from the phone's files. */
public class AudioPlayerTest extends ChatTestBase {

    /** Open file, the .wav plays; Pause halts it where it is, Resume goes on from there, Stop ends it; Back leaves. */
    @Test
    public void openPauseResumeStopAndVolume() throws Exception {
        pointAtStandIn();
        signIn("user3", "pass3");
        closePopup();
        FilesTest.phoneFiles();
        // a list pick shows state 7 until the file browser is back, and key releases on 7 need a tab
        peer("user1", "pass1").send(190, 1, "hi", "user3");
        waitFor("the user1 tab", () -> tab("user1") >= 0);
        press(42);                                   // '*' opens the audio player
        waitForState(33);
        select(0);                                   // Open file
        pick("root1/");
        pick("pic.png");
        waitFor("the refusal", () -> AppState.popupOpen == 1);
        assertEquals("You have selected unsupported file", AppState.popupText);
        closePopup();
        press(42);                                   // the pick left the player: back to it
        waitForState(33);
        select(0);
        pick("root1/");
        pick("tone.wav");
        waitFor("the sound playing", () -> AppState.getState() == 33 && SilentMixer.last != null && SilentMixer.last.isRunning());
        SilentMixer.SilentClip first = SilentMixer.last;
        waitFor("some sound played", () -> first.getFramePosition() > 0);
        select(1);                                   // Pause
        assertFalse(first.isRunning());
        int pausedAt = first.getFramePosition();
        select(2);                                   // Resume
        waitFor("the sound again", () -> SilentMixer.last != first && SilentMixer.last.isRunning());
        assertTrue(SilentMixer.last.getFramePosition() >= pausedAt);
        SilentMixer.SilentClip second = SilentMixer.last;
        select(3);                                   // Stop
        assertFalse(second.isRunning());
        assertFalse(second.isOpen());
        select(2);                                   // Resume after Stop starts from the beginning
        waitFor("the sound from the start", () -> SilentMixer.last != second && SilentMixer.last.isRunning());
        assertNotSame(second, SilentMixer.last);
        select(3);
        int volume = AudioSettings.volume;
        pressAction(volume < 10 ? Canvas.RIGHT : Canvas.LEFT);
        assertEquals(volume < 10 ? volume + 1 : volume - 1, AudioSettings.volume);
        rightSoft();                                 // Back: to the tab the player was opened from
        waitForState(7);
        assertEquals("user1", AppState.contactId);
        press(42);                                   // a browse left with the list's Back, then the player's Back
        waitForState(33);
        select(0);
        waitForState(20);
        rightSoft();
        waitForState(33);
        rightSoft();
        waitForState(7);
    }
}
