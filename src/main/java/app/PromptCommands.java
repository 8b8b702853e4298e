package app;

import javax.microedition.lcdui.Command;

/**
 * The two commands of a prompt whose listener is the main canvas: Close drops the connection,
 * Continue carries on (AppState.commandAction).
 */
public final class PromptCommands
{
    public static Command closeCommand = new Command("Close", Command.EXIT, 1);
    public static Command continueCommand = new Command("Continue", Command.OK, 1);
}
