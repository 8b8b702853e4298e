// Stand-in for the phone's camera and microphone, which MicroEmulator 2.0.4 has not: used for
// trying the app and in its tests only.
package standin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The players Manager.createPlayer gives for "capture://video" (Camera: its snapshot is a test
 * card, a PNG) and "capture://audio" (Microphone: it records silence, as a WAVE file as long as
 * the recording ran).
 */
public final class CaptureDevices {

    /** State, listeners and the player calls both devices share. */
    abstract static class Device implements Player {
        private final List<PlayerListener> listeners = new ArrayList<PlayerListener>();
        int state = UNREALIZED;

        /**
         * On a closed player this, prefetch and deallocate quietly do nothing, whereas JSR-135
         * players throw IllegalStateException for these calls in the CLOSED state.
         */
        public void realize() {
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() throws MediaException {
            if (state == CLOSED) {
                throw new IllegalStateException("closed");
            }
            prefetch();
            state = STARTED;
            tell(PlayerListener.STARTED);
        }

        public void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
                tell(PlayerListener.STOPPED);
            }
        }

        public void deallocate() {
            stop();
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            if (state != CLOSED) {
                state = CLOSED;
                tell(PlayerListener.CLOSED);
            }
        }

        /**
         * The requested time is ignored and 0 is always returned, whereas a JSR-135 player returns
         * the media time it actually set.
         */
        public long setMediaTime(long now) {
            return 0;
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        /**
         * The count is ignored with no checks, whereas JSR-135 rejects a count of 0 and a call in
         * the STARTED or CLOSED state.
         */
        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener l) {
            listeners.add(l);
        }

        public void removePlayerListener(PlayerListener l) {
            listeners.remove(l);
        }

        private void tell(String event) {
            for (PlayerListener l : new ArrayList<PlayerListener>(listeners)) {
                l.playerUpdate(this, event, null);
            }
        }

        public Control[] getControls() {
            return new Control[] {(Control) this};
        }

        void realized() {
            if (state == UNREALIZED || state == CLOSED) {
                throw new IllegalStateException("not realized");
            }
        }
    }

    /** The camera: a 160x120 test card. */
    public static final class Camera extends Device implements VideoControl {
        public String getContentType() {
            return "video/x-standin";
        }

        public Control getControl(String type) {
            realized();
            return type.endsWith("VideoControl") ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            realized();
            if (imageType != null && !imageType.equals("encoding=png")) {
                throw new MediaException("the stand-in camera gives PNG only");
            }
            BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setPaint(new GradientPaint(0, 0, Color.ORANGE, 160, 120, Color.BLUE));
            g.fillRect(0, 0, 160, 120);
            g.setColor(Color.WHITE);
            g.drawString("stand-in camera", 30, 64);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }
    }

    /** The microphone: 8 kHz 8-bit mono silence for as long as it records. */
    public static final class Microphone extends Device implements RecordControl {
        private OutputStream stream;
        private long started;
        private long recorded;

        public String getContentType() {
            return "audio/x-wav";
        }

        public Control getControl(String type) {
            realized();
            return type.endsWith("RecordControl") ? this : null;
        }

        public void setRecordStream(OutputStream stream) {
            this.stream = stream;
        }

        /**
         * Timing starts at once, even when the player is not started, whereas JSR-135 keeps
         * recording in standby until the player starts.
         */
        public void startRecord() {
            if (stream == null) {
                throw new IllegalStateException("no record stream");
            }
            started = System.currentTimeMillis();
        }

        public void stopRecord() {
            if (started != 0) {
                recorded += System.currentTimeMillis() - started;
                started = 0;
            }
        }

        public void commit() throws IOException {
            stopRecord();
            byte[] pcm = new byte[(int) Math.max(8, recorded * 8)];
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, true, false),
                    pcm.length), AudioFileFormat.Type.WAVE, stream);
            stream = null;
            recorded = 0;
        }
    }
}
