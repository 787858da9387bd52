/*
 * Entry point that creates the game canvas and switches the display between it and a name-entry
 * form. showScreen with 0 shows the canvas. Any other value stops all tracks, keeps the given
 * Actor, and builds a form with a text field of at most 6 characters and one command. When the
 * typed name passes its checks, commandAction stores it in both playerName fields and advances the
 * kept Actor. It then replays the track, resumes the canvas and shows it again. exitGame drops the
 * canvas before notifying the platform.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class XConnection extends MIDlet implements CommandListener 
{
    public static GameCanvas canvas;
    
    public Command okCommand;
    
    private static TextField nameField;

    public static String playerName = "";

    public XConnection()
    {
        canvas = new GameCanvas(this);
        showScreen(0, null);
    }

    public final void showScreen(int type, Actor listener)
    {
        switch (type)
        {
        case 0:
            Display.getDisplay(this).setCurrent(canvas);
            break;
        default:
            GameCanvas.stopAllTracks();
            // The listener is kept until a valid name is confirmed in commandAction.
            this.listener = listener;
            nameForm = new Form("请输入名字");
            nameForm.setCommandListener(this);
            nameField = new TextField("名字", "仙将 过天", 6, TextField.ANY);
            okCommand = new Command("确定", Command.SCREEN, 1);
            nameForm.append(nameField);
            nameForm.addCommand(okCommand);
            Display.getDisplay(this).setCurrent(nameForm);
            break;
        }
    }

    public void destroyApp(boolean forceClose) throws MIDletStateChangeException
    {

    }

    public void pauseApp()
    {
        canvas.hideNotify();
    }

    public void startApp() throws MIDletStateChangeException
    {

    }

    public final void exitGame()
    {
        canvas = null;
        notifyDestroyed();
    }
    public static Form nameForm;

    public Actor listener;

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == okCommand)
        {
            String input;

            // Null, empty or all-blank input, or input holding '^', is ignored without feedback
            // and the form stays up.
            if ((input = nameField.getString()) == null || input.equals("") || input.trim().equals("") || input.indexOf("^") != -1)
            {
                return;
            }
            int length = 0;

            // Characters above 0x80 count as two display columns
            for (int i = 0; i < input.length(); ++i)
            {
                // Example: two ASCII letters plus one CJK character count 1 + 1 + 2 = 4. A
                // character of exactly 0x80 counts as one.
                if (input.charAt(i) > 0x80)
                {
                    length += 2;
                }
                else
                {
                    ++length;
                }
            }

            // Three wide characters reach 6 and pass, while four reach 8 and are rejected. Only
            // the title changes, so the user can edit the name and press the command again.
            if (length > 6)
            {
                nameForm.setTitle("名字过长!");
                return;
            }
            // listener must have been set by showScreen with a non-zero type. It is advanced once
            // and then cleared.
            nameField = null;
            okCommand  = null;
            playerName = input;
            listener.advanceSequence();
            listener = null;
            GameCanvas.playerName = playerName;
            GameCanvas.replayTrack();
            canvas.resumeGame();
            showScreen(0, null);
        }
    }
}
