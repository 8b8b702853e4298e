package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.RecordControl;

/**
 * Voice messages. recordMode 1 records one for contact until the recording popup is closed, then
 * asks the server to send it; 0 fetches the message at target and plays it on the audio player
 * screen (33), whose Stop sets playerState to 4.
 */
public final class ChatTask implements Runnable
{
    public static int recordMode = 0;
    // 1 recording, 2 playing, 4 stopped.
    public static int playerState = 4;
    // The recorded message, uploaded by OutputTask once the server grants the transfer.
    public static InputStream dataSource;
    public String target = "";
    private String contact;

    public ChatTask(String contact)
    {
        this.contact = contact;
    }

    public void run()
    {
        if (recordMode == 1)
        {
            record();
        }
        else
        {
            play();
        }
    }

    private void record()
    {
        try
        {
            playerState = 1;
            javax.microedition.media.Player recorder = Manager.createPlayer("capture://audio");
            if (recorder == null)
            {
                throw new MediaException("no microphone (capture://audio)");
            }
            recorder.realize();
            RecordControl control = (RecordControl) recorder.getControl("RecordControl");
            if (control == null)
            {
                recorder.close();
                throw new MediaException("no RecordControl");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            control.setRecordStream(out);
            control.startRecord();
            recorder.start();
            // Stop (the popup's key) ends the message; it is sent after at most a minute anyway.
            ChatHandler.showAlert("Recording", "Recording voice message for " + contact, "", "Stop", 1);
            long end = System.currentTimeMillis() + 60000;
            while (AppState.popupOpen == 1 && playerState == 1 && System.currentTimeMillis() < end)
            {
                Thread.sleep(100);
            }
            control.stopRecord();
            control.commit();
            recorder.close();
            AppState.popupOpen = 0;
            playerState = 4;
            dataSource = new ByteArrayInputStream(out.toByteArray());
            // The server grants the transfer (operation 3) and OutputTask uploads dataSource.
            ChatHandler.connection.send(MessageEncoder.encodeTransferRequest(contact, "3", ""));
            max99.canv.repaint();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            playerState = 4;
            ChatHandler.showAlert("Error", "Unable to record voice message for " + contact + ", reason: " + e.toString(), "", "Back", 0);
        }
    }

    private void play()
    {
        try
        {
            HttpConnection conn = (HttpConnection) Connector.open(target);
            InputStream in = conn.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            while ((count = in.read(chunk)) != -1)
            {
                out.write(chunk, 0, count);
            }
            in.close();
            String type = conn.getType();
            conn.close();
            if (FileLoader.player != null)
            {
                FileLoader.player.stop();
            }
            FileLoader.player = new Player(out.toByteArray(), type == null ? "audio/x-wav" : type);
            // The "Please wait." popup is closed and the player screen comes up.
            AppState.popupOpen = 0;
            if (AppState.getState() != 33)
            {
                AppState.returnScreen = AppState.getState();
            }
            AppState.setState(33);
            playerState = 2;
            FileLoader.player.play();
            max99.canv.repaint();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ChatHandler.showAlert("Error", "Unable to play voice message, reason: " + e.toString(), "", "Back", 0);
        }
    }
}
