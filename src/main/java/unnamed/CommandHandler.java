/*
 * Command listener whose callback also receives the component involved and an integer.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public interface CommandHandler extends CommandListener {
    public abstract void onCommand(Command command, Component component, int i);
}
