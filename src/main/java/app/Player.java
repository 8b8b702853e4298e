package app;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The audio player behind screen 33 (FileLoader.player): plays a sound held in memory. A sound
 * that has ended or been closed is opened again from its bytes when it is played, at the point
 * where it was paused.
 */
public final class Player implements PlayerListener
{
    private javax.microedition.media.Player player;
    private byte[] data;
    private String type;
    private long position = 0;
    private boolean ended = true;
    private boolean paused = false;

    public Player(byte[] data, String type)
    {
        this.data = data;
        this.type = type;
    }

    /** Starts the sound, or resumes it after pause(). */
    public void play()
    {
        try
        {
            if (ended)
            {
                if (player != null)
                {
                    player.close();
                }
                player = Manager.createPlayer(new ByteArrayInputStream(data), type);
                if (player == null)
                {
                    throw new MediaException("Cannot play " + type);
                }
                player.addPlayerListener(this);
                player.realize();
                player.prefetch();
                if (position > 0)
                {
                    player.setMediaTime(position);
                }
                ended = false;
                update();
            }
            paused = false;
            player.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ChatHandler.showAlert("Error", "Unable to play sound, reason: " + e.toString(), "", "Back", 0);
        }
    }

    /** Halts the sound where it is; play() goes on from there. */
    public void pause()
    {
        try
        {
            if (player != null && !ended)
            {
                position = player.getMediaTime();
                paused = true;
                player.stop();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Ends the sound; play() starts it from the beginning. */
    public void stop()
    {
        position = 0;
        ended = true;
        if (player != null)
        {
            player.close();
            player = null;
        }
    }

    /** Applies AudioSettings.volume (0..10) to the sound. */
    public void update()
    {
        if (player != null)
        {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null)
            {
                volume.setLevel(AudioSettings.volume * 10);
            }
        }
    }

    public void playerUpdate(javax.microedition.media.Player source, String event, Object eventData)
    {
        if (source == player && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event)))
        {
            // A sound that ran to its end plays again from the start.
            ended = true;
            if (!paused)
            {
                position = 0;
            }
        }
    }
}
