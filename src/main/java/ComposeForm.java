/*
 * Collects the recipient, subject and text of one mail. Send builds a MailSender for the SMTP
 * host, port and type this form was given and starts the send with the three fields. It then
 * switches the navigator to its sending screen. Back returns to the navigator without sending.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** A new mail or a reply; Send hands it to MailSender over SMTP (type 2) or SMTP over SSL (type 4). */
public final class ComposeForm extends Form implements CommandListener {

	private String smtpHost, smtpPort;
	private int type;
	private TextField toInput, subjectInput, textInput;
	private Command backCommand, sendCommand;

	/**
	 * to pre-fills the recipient field, for example with a reply's sender; it can be changed
	 * before sending.
	 */
	public ComposeForm(String smtpHost, String smtpPort, int type, String to) {
		super("Compose");
		this.smtpHost = smtpHost;
		this.smtpPort = smtpPort;
		this.type = type;
		toInput = new TextField("To", to, 128, TextField.ANY);
		subjectInput = new TextField("Subject", null, 128, TextField.ANY);
		textInput = new TextField("Text", null, 2000, TextField.ANY);
		append(toInput);
		append(subjectInput);
		append(textInput);
		backCommand = new Command("Back", Command.BACK, 1);
		sendCommand = new Command("Send", Command.OK, 1);
		addCommand(backCommand);
		addCommand(sendCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (d == this) {
			if (c == backCommand)
				MailMidlet.instance.navigator.show();
			else if (c == sendCommand) {
				// A new MailSender for every send; for SMTP types its constructor sets
				// MailSender.status to "Sending" before send queues the commands.
				new MailSender(smtpHost, smtpPort, type).send(toInput.getString(), subjectInput.getString(), textInput.getString());
				MailMidlet.instance.navigator.showSending();
			}
		}
	}
}
