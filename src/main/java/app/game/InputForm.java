package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Display;

/**
 * The phone's own text entry: layout(code) shows it for an input code (1
 * nickname, 3 phone, 6 nickname search, 11/13/14 a message, 90/91 account
 * name and password, 92/93 sharing name and password); OK hands the text to
 * the listener with the code, and the canvas comes back.
 */
public final class InputForm extends TextBox implements CommandListener {
	public ActionListener listener;
	/** the text the next entry starts with */
	public static String cachedText;
	private final Command ok = new Command("确定", Command.OK, 1);
	private final Command cancel = new Command("取消", Command.BACK, 1);
	private byte code;

	public InputForm() {
		super("", "", 200, TextField.ANY);
		addCommand(ok);
		addCommand(cancel);
		setCommandListener(this);
	}

	public final void layout(byte code) {
		this.code = code;
		setConstraints(code == 91 || code == 93 ? TextField.PASSWORD : code == 3 ? TextField.PHONENUMBER : TextField.ANY);
		setString(cachedText == null ? "" : cachedText);
		cachedText = null;
		Display.getDisplay(GameApp.midlet).setCurrent(this);
	}

	public final TextBox getTextBox() {
		return this;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == ok && listener != null) {
			listener.onItemEvent(this, code);
		}
		Display.getDisplay(GameApp.midlet).setCurrent(GameApp.gameCanvas);
	}
}
