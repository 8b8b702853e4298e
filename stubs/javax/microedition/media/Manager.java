// Stand-in for the phone's camera and microphone, which MicroEmulator 2.0.4 has not: used for
// trying the app and in its tests only. On the class path before microemu-midp it takes the place
// of MicroEmulator's Manager, doing what that one does and opening capture:// players too; for
// the tone device it hands out MicroEmulator's own tone player (PCTonePlayer), which its Manager
// holds but does not offer.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;
import org.microemu.midp.media.audio.PCTonePlayer;

import standin.CaptureDevices;

/** MicroEmulator 2.0.4's Manager, plus "capture://video" and "capture://audio" (standin.CaptureDevices) and its tone player. */
public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if ("capture://video".equals(locator)) {
            return new CaptureDevices.Camera();
        }
        if ("capture://audio".equals(locator)) {
            return new CaptureDevices.Microphone();
        }
        if (TONE_DEVICE_LOCATOR.equals(locator)) {
            PCTonePlayer player = new PCTonePlayer();
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
