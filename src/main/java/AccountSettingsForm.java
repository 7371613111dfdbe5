/*
 * Edits one mail account's eight settings, or creates a new account when index is 0. For a
 * positive index the constructor reads record index of "configinfos" as eight UTF strings to fill
 * the fields; otherwise it starts from defaults: POP3, port 110, SMTP port 25 and no SSL. OK turns
 * the fields back into eight strings. It writes the label to "allaccount" and all eight to
 * "configinfos", replacing record index or appending a record. A new label is then handed to the
 * navigator. Back and OK both return to the navigator.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A new account (index 0) or account index's settings, kept in the RMS stores "allaccount"
 * (its label) and "configinfos" (the 8 settings MailCanvas.loadConfig reads).
 */
public final class AccountSettingsForm extends Form implements CommandListener {

	/**
	 * RMS record ID shared by both stores; IDs start at 1, so 0 marks an account not yet stored.
	 */
	private int index;
	private TextField labelInput, incomingInput, incomingPortInput, smtpInput, smtpPortInput;
	private ChoiceGroup protocolChoice, incomingSsl, smtpSsl;
	private Command backCommand, okCommand;

	public AccountSettingsForm(String title, int index) {
		super(title);
		this.index = index;
		// Slot order, kept by both the read loop and commandAction: label, protocol flag ("1" =
		// POP3), incoming host, incoming port, incoming SSL flag, SMTP host, SMTP port, SMTP SSL
		// flag.
		String[] config = {"", "1", "", "110", "0", "", "25", "0"};
		if (index > 0) {
			try {
				RecordStore rs = RecordStore.openRecordStore("configinfos", true);
				// A missing record or a short one throws and is caught below. Slots read before
				// the failure keep their stored values and the rest keep the defaults.
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(rs.getRecord(index)));
				for (int i = 0; i < 8; i++)
					config[i] = is.readUTF();
				is.close();
				rs.closeRecordStore();
			} catch (RecordStoreException rse) {
				rse.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		labelInput = new TextField("Account name", config[0], 32, TextField.ANY);
		protocolChoice = new ChoiceGroup("Incoming", ChoiceGroup.EXCLUSIVE, new String[]{"POP3", "IMAP"}, null);
		// Only "1" selects POP3 (choice 0); "0" or any other value selects IMAP.
		protocolChoice.setSelectedIndex(config[1].equals("1") ? 0 : 1, true);
		incomingInput = new TextField("Incoming server", config[2], 64, TextField.ANY);
		// NUMERIC with 5 characters admits digits up to 99999, which covers every TCP port up to
		// 65535.
		incomingPortInput = new TextField("Port", config[3], 5, TextField.NUMERIC);
		incomingSsl = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{"SSL"}, null);
		// A MULTIPLE group with a single element works as one checkbox; element 0 is checked when
		// the flag is "1".
		incomingSsl.setSelectedIndex(0, config[4].equals("1"));
		smtpInput = new TextField("SMTP server", config[5], 64, TextField.ANY);
		smtpPortInput = new TextField("Port", config[6], 5, TextField.NUMERIC);
		smtpSsl = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{"SSL"}, null);
		smtpSsl.setSelectedIndex(0, config[7].equals("1"));
		append(labelInput);
		append(protocolChoice);
		append(incomingInput);
		append(incomingPortInput);
		append(incomingSsl);
		append(smtpInput);
		append(smtpPortInput);
		append(smtpSsl);
		backCommand = new Command("Back", Command.BACK, 1);
		okCommand = new Command("OK", Command.OK, 1);
		addCommand(backCommand);
		addCommand(okCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (d == this) {
			if (c == okCommand) {
				String label = labelInput.getString();
				// Turns the controls back into the slot strings. For example, IMAP with SSL on
				// both sides gives {label, "0", host, port, "1", host, port, "1"}.
				String[] config = {label, protocolChoice.getSelectedIndex() == 0 ? "1" : "0",
						incomingInput.getString(), incomingPortInput.getString(), incomingSsl.isSelected(0) ? "1" : "0",
						smtpInput.getString(), smtpPortInput.getString(), smtpSsl.isSelected(0) ? "1" : "0"};
				try {
					// Both stores get a record for every save. New accounts are appended to each,
					// so "allaccount" record n and "configinfos" record n describe the same
					// account only while the two stores grow together.
					save("allaccount", new String[]{label});
					save("configinfos", config);
				} catch (RecordStoreException rse) {
					rse.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				// Only a new account is added to the navigator's list; an edited one is not added
				// again.
				if (index < 1)
					MailMidlet.instance.navigator.addAccount(label);
			}
			MailMidlet.instance.navigator.show();
		}
	}

	/**
	 * Serialises values as consecutive writeUTF strings, each with a two-byte length prefix.
	 * {"Work"} becomes 6 bytes: length 4, then the 4 letters. The bytes overwrite record index
	 * when it is positive; otherwise they are appended as a new record.
	 */
	private void save(String store, String[] values) throws RecordStoreException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		for (int i = 0; i < values.length; i++)
			os.writeUTF(values[i]);
		byte[] raw = baos.toByteArray();
		RecordStore rs = RecordStore.openRecordStore(store, true);
		if (index > 0)
			rs.setRecord(index, raw, 0, raw.length);
		else
			rs.addRecord(raw, 0, raw.length);
		rs.closeRecordStore();
		os.close();
	}
}
