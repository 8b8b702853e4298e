/*
 * Builds the whole bitmap in one byte array: the 54-byte header, sized from the padded row length,
 * and then the pixel rows. Each row is fetched from the image with getRGB just before it is
 * written, and writeInt supplies every four-byte header field.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Writes an Image as a 24-bit Windows bitmap: rows bottom-up, blue-green-red, each row padded to
 * four bytes.
 */
public final class ImageCodec
{
    public static byte[] encode(Image image) throws IOException
    {
        int width = image.getWidth();
        int height = image.getHeight();
        // Rounds width * 3 up to a multiple of four. For example, width 5 gives 15 + 3 = 18, and
        // 18 & ~3 = 16.
        int rowSize = (width * 3 + 3) & ~3;
        int dataSize = rowSize * height;
        ByteArrayOutputStream out = new ByteArrayOutputStream(54 + dataSize);
        // File header
        out.write('B');
        out.write('M');
        writeInt(out, 54 + dataSize);
        writeInt(out, 0);
        // Pixel data starts right after the 14-byte file header and the 40-byte info header.
        writeInt(out, 54);
        // Info header
        writeInt(out, 40);
        writeInt(out, width);
        writeInt(out, height);
        out.write(1);
        out.write(0);
        out.write(24);
        out.write(0);
        writeInt(out, 0);
        writeInt(out, dataSize);
        writeInt(out, 2835);
        writeInt(out, 2835);
        writeInt(out, 0);
        writeInt(out, 0);
        // One row at a time keeps the pixel buffer small
        int[] rgb = new int[width];
        byte[] row = new byte[rowSize];
        for (int y = height - 1; y >= 0; y--)
        {
            image.getRGB(rgb, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++)
            {
                // getRGB gives 0xAARRGGBB, so the low byte is blue, then green, then red. Alpha is
                // dropped.
                row[x * 3] = (byte) rgb[x];
                row[x * 3 + 1] = (byte) (rgb[x] >> 8);
                row[x * 3 + 2] = (byte) (rgb[x] >> 16);
            }
            // The padding bytes past width * 3 are never assigned, so they stay zero from
            // allocation.
            out.write(row);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value)
    {
        // write(int) keeps only the low eight bits, so the four shifts emit the value low byte
        // first. For example, 54 becomes 0x36 0 0 0.
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }
}
