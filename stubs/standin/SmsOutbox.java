// Stand-in for the phone's SMS sending, which MicroEmulator cannot do: used for trying the app and
// in its tests only.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * The phone's outbox: "sms://number" connections whose sent text messages are appended to a file,
 * one line each, "number TAB text" (line breaks in the text written as \n). The file is the
 * system property sms.outbox, else ~/.microemulator/outbox.txt. Register it with MicroEmulator's
 * "--impl standin.SmsOutbox".
 */
public final class SmsOutbox extends ConnectorAdapter implements ImplementationInitialization {

    public static File file() {
        String name = System.getProperty("sms.outbox");
        return new File(name != null ? name : System.getProperty("user.home") + "/.microemulator/outbox.txt");
    }

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new Outbox(name.substring("sms://".length()));
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    private static final class Outbox implements MessageConnection {
        private final String address;

        Outbox(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, "sms://" + address);
        }

        public Message newMessage(String type, String address) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("the outbox takes text messages only");
            }
            return new Text(address);
        }

        /**
         * Always 1 in this stub, where WMA counts the SMS segments the message needs, or gives 0
         * when it cannot be sent.
         */
        public int numberOfSegments(Message message) {
            return 1;
        }

        public Message receive() throws IOException {
            throw new IOException("the outbox only sends");
        }

        public void send(Message message) throws IOException {
            if (message instanceof BinaryMessage || !(message instanceof TextMessage)) {
                throw new IllegalArgumentException("the outbox takes text messages only");
            }
            String to = message.getAddress();
            if (to == null || !to.startsWith("sms://") || to.length() == "sms://".length()) {
                throw new IllegalArgumentException("no number: " + to);
            }
            String text = ((TextMessage) message).getPayloadText();
            File file = file();
            file.getParentFile().mkdirs();
            synchronized (SmsOutbox.class) {
                Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                out.write(to.substring("sms://".length()) + "\t" + (text == null ? "" : text.replace("\n", "\\n")) + "\n");
                out.close();
            }
        }

        public void setMessageListener(MessageListener listener) throws IOException {
            throw new IOException("the outbox only sends");
        }

        /**
         * Closing does nothing here, so send still works afterwards, unlike WMA, where a closed
         * connection throws IOException.
         */
        public void close() {
        }
    }
}
