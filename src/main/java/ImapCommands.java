/**
 * Holds constant arrays of IMAP command keywords, the logout keyword and two mailbox folder names,
 * plus an initialized flag taken from initialize(), which returns true.
 */
public interface ImapCommands {

	static final String[] commandNames = new String[]{"CAPABILITY", "AUTHENTICATE", "STARTTLS", "LOGIN",
        "SELECT", "NAMESPACE", "STATUS", "NOOP", "EXAMINE", "FETCH", "SEARCH", "CLOSE", "EXPUNGE"};
	static final String[] logoutCommandName = new String[]{"LOGOUT"};
	static final String[] folderNames = new String[]{"INBOX", "SENT MAIL"};  
        
    final boolean initialized = initialize();
    
    static boolean initialize(){
    	final String[] command = new String[]{"UNSEEN NOT DELETED"};
    	return true;
    }
}
