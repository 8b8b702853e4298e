package app;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

/**
 * Gets the picture to send: a camera snapshot ("Capture and send") or the file picked in the
 * browser. send() puts its preview on screen 19, whose Yes asks the server for the transfer;
 * OutputTask then uploads stream.
 */
public final class PictureSender extends Thread
{
    public static InputStream stream;
    private byte[] picked;

    public PictureSender()
    {
    }

    PictureSender(byte[] picked)
    {
        this.picked = picked;
    }

    public void run()
    {
        if (picked != null)
        {
            send();
            return;
        }
        try
        {
            javax.microedition.media.Player camera = Manager.createPlayer("capture://video");
            if (camera == null)
            {
                throw new MediaException("no camera (capture://video)");
            }
            camera.realize();
            VideoControl video = (VideoControl) camera.getControl("VideoControl");
            if (video == null)
            {
                // The player is closed before the throw, so a camera without VideoControl is not
                // left open.
                camera.close();
                throw new MediaException("no VideoControl");
            }
            video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, max99.canv);
            camera.start();
            picked = video.getSnapshot(null);
            // Closed straight after the single snapshot; the camera is not kept running for the
            // preview.
            camera.close();
            send();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ChatHandler.showAlert("Error", "Unable to capture picture, reason: " + e.toString(), "", "Back", 0);
        }
    }

    /** Shows the picture on screen 19 and keeps it for the upload. */
    public void send()
    {
        if (picked == null)
        {
            return;
        }
        try
        {
            Image image = Image.createImage(picked, 0, picked.length);
            PictureData.bytes = picked;
            stream = new ByteArrayInputStream(picked);
            // The preview box is the screen less 4 pixels of width and less two text lines plus 45
            // pixels of height.
            AppState.picturePreview = preview(image, AppState.screenWidth - 4,
                    AppState.screenHeight - 2 * AppState.lineHeight - 45);
            AppState.setState(19);
            max99.canv.repaint();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ChatHandler.showAlert("Error", "Unable to open picture, reason: " + e.toString(), "", "Back", 0);
        }
    }

    /** The image shrunk, keeping its shape, to fit width x height. */
    private static Image preview(Image image, int width, int height)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        // An image that already fits is returned unscaled.
        if (w <= width && h <= height)
        {
            return image;
        }
        int dw = width;
        // The image is first fitted to the width, then to the height if it is still too tall. For
        // example, 640x480 into 236x200 gives 236x177, while 480x640 gives 314 rows, so it becomes
        // 150x200.
        int dh = h * width / w;
        if (dh > height)
        {
            dh = height;
            dw = w * height / h;
        }
        // Very thin images can round to zero, so both sides are kept at least 1 for
        // createRGBImage.
        if (dw < 1)
        {
            dw = 1;
        }
        if (dh < 1)
        {
            dh = 1;
        }
        int[] row = new int[w];
        int[] pixels = new int[dw * dh];
        for (int y = 0; y < dh; y++)
        {
            // Nearest-neighbour sampling: source row y * h / dh is read one row at a time, so only
            // a single source row is held.
            image.getRGB(row, 0, w, 0, y * h / dh, w, 1);
            for (int x = 0; x < dw; x++)
            {
                pixels[y * dw + x] = row[x * w / dw];
            }
        }
        // false builds the image without alpha.
        return Image.createRGBImage(pixels, dw, dh, false);
    }
}
