package app;

/**
 * The bytes of the picture about to be sent, as read from the file or taken by the camera.
 */
public final class PictureData
{
    public static byte[] bytes;
}
