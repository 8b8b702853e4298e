package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

/**
 * The recording control of the media API (JSR-135), which MicroEmulator 2.0.4 does not carry:
 * only the members the app uses. A phone's own API takes its place.
 */
public interface RecordControl extends Control
{
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    void commit() throws IOException;
}
