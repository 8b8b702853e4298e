package app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

import unnamed.ImageCache;

/**
 * Fetches one image over HTTP. kind -3: the emoticon sheet (name "smileys") or one emoticon
 * (cached under its name and put into its slot at index); -4: the image above a server alert;
 * -1: show the picture; -2: save the picture to a file.
 */
public final class ImageLoader extends Thread {

    private String url;

    private String name;

    private int kind;

    private int index;

    public ImageLoader(String url, String name, int kind, int index) {
        this.url = url;
        this.name = name;
        this.kind = kind;
        this.index = index;
    }

    public final void run() {
        try {
            HttpConnection conn = (HttpConnection) Connector.open(url);
            InputStream in = conn.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int count;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
            in.close();
            conn.close();
            byte[] data = out.toByteArray();

            if (kind == -2) {
                // the wait is over: close the "Please wait." popup before the folder list shows
                AppState.popupOpen = 0;
                FileLoader.savePending = 1;
                new FileLoader(data, "/", 2, 4, url.substring(url.lastIndexOf('/') + 1)).start();
                return;
            }
            Image image = Image.createImage(data, 0, data.length);
            if (kind == -3) {
                ImageCache.put("MAX99_3", name, data);
                if (name.equals("smileys")) {
                    AppState.smileysImage = image;
                    ChatHandler.loadSmileys();
                } else {
                    AppState.emoticonImages.setElementAt(image, index);
                }
            } else if (kind == -4) {
                AppState.headerImage = image;
            } else if (kind == -1) {
                AppState.headerImage = image;
                ChatHandler.showAlert("View picture", "", "Back", "", 0);
            }
            max99.canv.repaint();
        } catch (Exception e) {
            e.printStackTrace();
            if (kind == -1 || kind == -2) {
                ChatHandler.showAlert("Error", "Picture not loaded: " + e.getMessage(), "Back", "", 0);
            } else if (AppState.debugMode) {
                ChatHandler.showAlert("Error", e.getMessage(), "Back", "", 0);
            }
        }
    }
}
