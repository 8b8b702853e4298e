package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image on a page. Without the image, or for a page image while images are off, its alt text
 * is shown in a frame instead.
 */
public class ImageItem extends Component {
    private final Image image;
    private final Font font;
    final String altText;
    /**
     * Set for the images of img tags, which the Images [Off] setting hides.
     */
    boolean pageImage;

    public ImageItem(Image img, int width, int height, Font font, String altText) {
        this.image = img;
        this.width = width;
        this.height = height;
        this.font = font;
        this.altText = altText;
    }

    public void paint(Graphics g) {
        if (image != null && !(pageImage && AppContext.getInstance().viewMode == 0)) {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x808080);
            g.drawRect(0, 0, width - 1, height - 1);
            g.setColor(color);
            g.setFont(font);
            g.drawString(altText, 2, 1, Graphics.TOP | Graphics.LEFT);
        }
        if (link != null && AppContext.getInstance().getFocus() == this) {
            g.setColor(0x0000CC);
            g.drawRect(0, 0, width - 1, height - 1);
            g.drawRect(1, 1, width - 3, height - 3);
        }
    }
}
