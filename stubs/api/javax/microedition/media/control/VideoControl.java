package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * The camera control of the media API (JSR-135), which MicroEmulator 2.0.4 does not carry: only
 * the members the app uses. A phone's own API takes its place.
 */
public interface VideoControl extends Control
{
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    byte[] getSnapshot(String imageType) throws MediaException;
}
