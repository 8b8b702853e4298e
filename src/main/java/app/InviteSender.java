package app;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message to a phone number as an SMS: mode 1 the invitation from "Invite Friend",
 * mode 0 the authentication code.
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
            // Only the address is trimmed; the alerts show number as given.
            MessageConnection conn = (MessageConnection) Connector.open("sms://" + number.trim());
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            conn.send(message);
            conn.close();
            ChatHandler.showAlert("Info", mode == 1 ? "Invitation sent to " + number : "Authentication code sent to " + number, "", "Continue", 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, from opening to sending, ends here with the exception text in the
            // alert.
            ChatHandler.showAlert("Error", "Message not sent, reason: " + e.toString(), "", "Back", 0);
        }
    }
}
