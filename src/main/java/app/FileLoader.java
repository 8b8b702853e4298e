package app;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The file browser on JSR-75. mode 2 lists the roots (path "/") or a folder into list screen 20
 * with code "53" (listFilter 4: folders only, for a save; a name other than "-1" starts the save and is
 * remembered with the data). mode 1 writes the remembered data as saveName into the folder URL
 * given. mode 0 opens a file URL: a picture to send when pickingPicture is 1, else a sound to play.
 */
public final class FileLoader extends Thread
{
    // 1 while a save is choosing its folder.
    public static int savePending = 0;
    // 1 = picking a picture to send, 0 = picking a sound for the audio player.
    public static int pickingPicture = 1;
    public static String saveName = "";
    public static Player player;
    private static byte[] saveData;
    // The screen a save was started from: the folder list shows 7 and 20 meanwhile.
    private static int saveOrigin;
    // The screen the audio player (33) was opened from, while a browse started from the player.
    static int playerOrigin;

    private byte[] data;
    private String path;
    private int mode;
    private int listFilter;
    private String name;
    // The screen a browse was started from, or -1 when going through the folders.
    private int origin = -1;

    public FileLoader(byte[] data, String path, int mode, int listFilter, String name)
    {
        this.data = data;
        this.path = path;
        this.mode = mode;
        this.listFilter = listFilter;
        this.name = name;
        // A pick in the file list shows screen 7 until the next list is up; a browse started from
        // a screen or a menu is remembered, so the open or the save goes back there.
        if (mode == 2 && (!name.equals("-1") || AppState.getState() != 7 || AppState.menuOpen != 0))
        {
            origin = AppState.getState();
        }
    }

    public void run()
    {
        try
        {
            if (mode == 2)
            {
                list();
            }
            else if (mode == 1)
            {
                save();
            }
            else
            {
                open();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ChatHandler.showAlert("Error ", "An error occured while accessing file, reason: " + e.toString(), "", "Back", 0);
        }
    }

    private void list() throws Exception
    {
        if (!name.equals("-1"))
        {
            saveData = data;
            saveName = name;
            saveOrigin = origin;
        }
        Vector entries = new Vector();
        entries.addElement("..");
        String title = "";
        Enumeration items;
        FileConnection folder = null;
        if (path.equals("/"))
        {
            items = FileSystemRegistry.listRoots();
        }
        else
        {
            title = path;
            folder = (FileConnection) Connector.open("file://localhost/" + path, Connector.READ);
            items = folder.list();
        }
        while (items.hasMoreElements())
        {
            String item = (String) items.nextElement();
            if (listFilter != 4 || item.endsWith("/"))
            {
                entries.addElement(item);
            }
        }
        if (folder != null)
        {
            folder.close();
        }
        String[] labels = new String[entries.size()];
        entries.copyInto(labels);
        AppState.listLabels = labels;
        AppState.currentTitle = title;
        AppState.nextScreenCode = "53";
        AppState.itemIcons = new int[0];
        AppState.itemYPositions[20] = AppState.lineHeight + 12;
        AppState.selectedRows[20] = 0;
        if (origin != -1)
        {
            if (origin == 33 && AppState.returnScreen != 33)
            {
                playerOrigin = AppState.returnScreen;
            }
            AppState.returnScreen = origin;
        }
        AppState.setState(20);
        max99.canv.repaint();
    }

    private void save() throws Exception
    {
        FileConnection file = (FileConnection) Connector.open(path + name, Connector.READ_WRITE);
        if (file.exists())
        {
            file.truncate(0);
        }
        else
        {
            file.create();
        }
        OutputStream out = file.openOutputStream();
        out.write(saveData);
        out.close();
        file.close();
        saveData = null;
        AppState.setState(saveOrigin);
        ChatHandler.showAlert("Info", "File saved: " + name, "", "Continue", 0);
    }

    private void open() throws Exception
    {
        FileConnection file = (FileConnection) Connector.open(path, Connector.READ);
        byte[] bytes = new byte[(int) file.fileSize()];
        DataInputStream in = file.openDataInputStream();
        in.readFully(bytes);
        in.close();
        file.close();
        if (pickingPicture == 1)
        {
            ChatHandler.pictureSender = new PictureSender(bytes);
            ChatHandler.pictureSender.start();
            return;
        }
        if (player != null)
        {
            player.stop();
        }
        player = new Player(bytes, "audio/x-wav");
        // The sound is chosen, so the next pick is a picture again.
        pickingPicture = 1;
        AppState.setState(AppState.returnScreen);
        // The player is back on screen; its own Back leads to where it was opened from.
        AppState.returnScreen = playerOrigin;
        player.play();
        max99.canv.repaint();
    }
}
