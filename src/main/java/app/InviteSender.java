package app;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.TextUtil;

/**
 * Sends a text message to a phone number: mode 1 the invitation from "Invite Friend", mode 0 the
 * authentication code. The phone has no messaging API here, so the message goes to the service's
 * SMS gateway page, baseUrl + "sms.php".
 */
public final class InviteSender extends Thread
{
    private String number;
    private String text;
    private int mode;

    public InviteSender(String number, String text, int mode)
    {
        this.number = number;
        this.text = text;
        this.mode = mode;
    }

    public void run()
    {
        try
        {
            HttpConnection conn = (HttpConnection) Connector.open(AppState.baseUrl + "sms.php?to=" + TextUtil.encode(number.trim())
                    + "&text=" + TextUtil.encode(text) + "&mode=" + mode);
            int code = conn.getResponseCode();
            conn.close();
            if (code != HttpConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code);
            }
            ChatHandler.showAlert("Info", mode == 1 ? "Invitation sent to " + number : "Authentication code sent to " + number, "", "Continue", 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ChatHandler.showAlert("Error", "Message not sent, reason: " + e.toString(), "", "Back", 0);
        }
    }
}
