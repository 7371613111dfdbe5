/** The help screen's text: the keys of each screen. */
public final class HelpContent {

	/**
	 * One entry per line the help screen draws, in order. An entry ending in a colon heads the key
	 * lines of one screen that follow it. Changing the number of entries changes how far help
	 * scrolls, which helpScrollsAndReturns in AppTest checks.
	 */
	public static final String[] helpText = {
		"Accounts:",
		"Up/Down/Left/Right choose an account, Select opens it.",
		"Left soft key opens the menu: Select, New, Help, Register (until registered) and Edit.",
		"Right soft key exits.",
		"Login:",
		"Fill in the user name and password; Save keeps them for the next time.",
		"With saved login, the left soft key menu logs in or changes the user.",
		"Mailbox:",
		"Up/Down choose InBox or Compose, Select or the left soft key opens it.",
		"Right soft key logs out.",
		"Message list:",
		"Up/Down choose a message, Select reads it.",
		"Right soft key shows the next page, left soft key the previous page or the mailbox.",
		"Reading:",
		"Up/Down scroll the text, right soft key replies, left soft key goes back.",
		"Compose:",
		"Fill in To, Subject and the text, then Send.",
		"Help:",
		"Up/Down scroll, the left soft key or Select goes back.",
		"The trial lasts one day; register with the serial for your Product ID.",
	};
}
