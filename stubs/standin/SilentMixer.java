// Stand-in for a sound card, which this machine has not: used for trying the app and in its tests
// only.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A silent sound device for Java Sound (registered in META-INF/services): its Clips take the
 * sound, play it in real time without making a noise, and report START and STOP as a sound card
 * does. SilentMixer.last is the latest clip opened, so a run can see what is playing.
 */
public final class SilentMixer extends MixerProvider {

    private static final Mixer.Info INFO = new Mixer.Info("Silent", "standin", "A sound card that plays nothing", "1") {
    };
    private static final Line.Info CLIP = new Line.Info(Clip.class);

    /** The latest clip opened, or null. */
    public static volatile SilentClip last;

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        }
        return new Device();
    }

    private static final class Device implements Mixer {

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {CLIP};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass().isAssignableFrom(Clip.class) && info.getLineClass() != Line.class;
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("the silent mixer has clips only");
            }
            return new SilentClip();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Clips opened from this mixer are never listed here, unlike Java Sound, which returns the
         * mixer's open source lines.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        /**
         * The mixer has no open state of its own in this stub: open and close do nothing and
         * isOpen is always true, while a Java Sound mixer starts closed and opens on open or on
         * its first line.
         */
        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /** A clip whose position moves with the clock while it runs. */
    public static final class SilentClip implements Clip {
        private final List<LineListener> listeners = new ArrayList<LineListener>();
        private AudioFormat format;
        private byte[] data;
        private int frames;
        private boolean open;
        private boolean running;
        private int position;
        private long startedAt;
        private int run;

        public synchronized void open(AudioFormat format, byte[] data, int offset, int size) throws LineUnavailableException {
            if (open) {
                throw new IllegalStateException("already open");
            }
            this.format = format;
            this.data = new byte[size];
            System.arraycopy(data, offset, this.data, 0, size);
            // A size that is not a whole number of frames is cut down to whole frames here, where
            // Java Sound's Clip.open throws IllegalArgumentException.
            frames = size / Math.max(1, format.getFrameSize());
            position = 0;
            open = true;
            last = this;
            fire(LineEvent.Type.OPEN);
        }

        public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = stream.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            open(stream.getFormat(), out.toByteArray(), 0, out.size());
        }

        public void open() {
            throw new IllegalArgumentException("a clip needs its sound");
        }

        public void close() {
            synchronized (this) {
                if (!open) {
                    return;
                }
                position = framePosition();
                running = false;
                run++;
                open = false;
            }
            fire(LineEvent.Type.CLOSE);
        }

        public synchronized boolean isOpen() {
            return open;
        }

        public void start() {
            final int mine;
            final long left;
            synchronized (this) {
                if (!open || running) {
                    return;
                }
                if (position >= frames) {
                    position = 0;
                }
                running = true;
                startedAt = System.nanoTime();
                mine = ++run;
                left = (long) ((frames - position) * 1000 / format.getFrameRate());
            }
            fire(LineEvent.Type.START);
            Thread end = new Thread("silent clip") {
                public void run() {
                    try {
                        Thread.sleep(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (SilentClip.this) {
                        if (run != mine) {
                            return;
                        }
                        position = frames;
                        running = false;
                    }
                    fire(LineEvent.Type.STOP);
                }
            };
            end.setDaemon(true);
            end.start();
        }

        public void stop() {
            synchronized (this) {
                if (!running) {
                    return;
                }
                position = framePosition();
                running = false;
                run++;
            }
            fire(LineEvent.Type.STOP);
        }

        /** The frame reached: while running, the start frame plus the time since start. */
        private synchronized int framePosition() {
            if (!running) {
                return position;
            }
            long played = (long) ((System.nanoTime() - startedAt) / 1e9 * format.getFrameRate());
            return (int) Math.min(frames, position + played);
        }

        private void fire(LineEvent.Type type) {
            LineEvent event = new LineEvent(this, type, getLongFramePosition());
            List<LineListener> copy;
            synchronized (this) {
                copy = new ArrayList<LineListener>(listeners);
            }
            for (LineListener l : copy) {
                l.update(event);
            }
        }

        public int getFrameLength() {
            return frames;
        }

        public long getMicrosecondLength() {
            return format == null ? 0 : (long) (frames * 1e6 / format.getFrameRate());
        }

        public synchronized void setFramePosition(int frame) {
            boolean was = running;
            position = Math.max(0, Math.min(frames, frame));
            if (was) {
                startedAt = System.nanoTime();
            }
        }

        public void setMicrosecondPosition(long microseconds) {
            setFramePosition((int) (microseconds * format.getFrameRate() / 1e6));
        }

        /**
         * Loop points are ignored in this stub, unlike Java Sound, where they set the frames a
         * loop repeats.
         */
        public void setLoopPoints(int start, int end) {
        }

        /**
         * The count is ignored and the clip plays once through, unlike Java Sound, which plays the
         * loop section count more times, or without end for LOOP_CONTINUOUSLY.
         */
        public void loop(int count) {
            start();
        }

        /**
         * Returns at once in this stub, where Java Sound blocks until the clip's queued sound has
         * played.
         */
        public void drain() {
        }

        public void flush() {
        }

        public synchronized boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return isRunning();
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return data == null ? 0 : data.length;
        }

        public int available() {
            return 0;
        }

        public int getFramePosition() {
            return framePosition();
        }

        public long getLongFramePosition() {
            return framePosition();
        }

        public long getMicrosecondPosition() {
            return format == null ? 0 : (long) (framePosition() * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return new DataLine.Info(Clip.class, format);
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }

        public synchronized void addLineListener(LineListener listener) {
            listeners.add(listener);
        }

        public synchronized void removeLineListener(LineListener listener) {
            listeners.remove(listener);
        }
    }
}
