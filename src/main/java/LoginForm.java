/*
 * Asks for the chosen account's user name and password, plus a Save checkbox that starts
 * unchecked. OK passes all three values to the navigator's login; Back returns to the navigator
 * without logging in.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** Asks the user name and password of the chosen account; the title is its "@domain". */
public final class LoginForm extends Form implements CommandListener {

	private TextField userInput, passwordInput;
	private ChoiceGroup saveChoice;
	private Command backCommand, okCommand;

	public LoginForm(String title) {
		super(title);
		userInput = new TextField("UserName", null, 64, TextField.ANY);
		// PASSWORD masks the typed characters on screen.
		passwordInput = new TextField("Password", null, 64, TextField.PASSWORD);
		// A MULTIPLE group with a single element used as one checkbox; isSelected(0) reads it.
		saveChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{"Save"}, null);
		append(userInput);
		append(passwordInput);
		append(saveChoice);
		backCommand = new Command("Back", Command.BACK, 1);
		okCommand = new Command("OK", Command.OK, 1);
		addCommand(backCommand);
		addCommand(okCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (d == this) {
			if (c == backCommand)
				MailMidlet.instance.navigator.show();
			else if (c == okCommand)
				MailMidlet.instance.navigator.login(userInput.getString(), passwordInput.getString(), saveChoice.isSelected(0));
		}
	}
}
