package app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Voice messages. mediaType 1 records one for contact; 0 fetches the message at target and plays
 * it on the audio player screen (33), whose Stop sets playerState to 4.
 */
public final class ChatTask implements Runnable
{
    public static int mediaType = 0;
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
        if (mediaType == 1)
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
            boolean control = recorder.getControl("RecordControl") != null;
            recorder.close();
            // Recording goes through RecordControl, which is not in the media API this build
            // compiles against, so no message for contact can be recorded here.
            throw new MediaException(control ? "recording is not supported" : "no RecordControl");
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
            AppState.imageViewMode = 0;
            if (AppState.getState() != 33)
            {
                AppState.pendingCommand = AppState.getState();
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
