/*
 * Shows a trial-registration form: the constructor reads a product ID stored as a long in record 1
 * of the sysdata record store and shows it above a serial-number field. On OK, commandAction
 * strips the separators from the serial and compares it with what Sha1Hasher's hash returns for
 * that ID. A match writes 1 into record 2, sets MailCanvas.registed and removes OK; Back shows
 * MailMidlet's navigator.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RegistrationForm extends Form implements CommandListener {
	
    private TextField serialInput;
    private Command backCommand, okCommand;
    /**
     * Decimal text of the long in record 1; stays null when reading fails, and the form then shows
     * "Product ID: null".
     */
    private String productId;
    
    public RegistrationForm(String title) {    	
    	super(title);
    	
    	//init GUI components
    	serialInput = new TextField("Input serial number", null, 15, TextField.ANY);
    	backCommand = new Command("Back", Command.BACK, 1);
	    
	    //init product id
    	try{
    		// Passing true creates the store when it does not exist yet.
    		RecordStore rs = RecordStore.openRecordStore("sysdata", true);        
    		int records = rs.getNumRecords();
    		// With no records the constructor returns here, before any items, commands or listener
    		// are added.
    		if (records < 1) {
    		   rs.closeRecordStore();
    		   return;
    		}
    		byte[] raw = rs.getRecord(1);
    		ByteArrayInputStream bais = new ByteArrayInputStream(raw);
    		DataInputStream is = new DataInputStream(bais);		
    		// readLong takes the first eight bytes of the record as a big-endian long.
    		productId = new String(Long.toString(is.readLong()));
    		is.close();
    		bais.close();    		
    		rs.closeRecordStore();
	    } catch (RecordStoreException rse) {
	        System.out.println(rse);
	        rse.printStackTrace();
	    } catch (IOException ioe) {
	    	ioe.printStackTrace();
	    }
	    
	    //append to form
	    append(new StringItem("The trial is one day,please mail the following Product ID to us for a registration!", null));
	    append(new StringItem("Product ID: " + productId, null));
	    append(serialInput);
	    
		//add commands
		okCommand = new Command("OK", Command.OK, 1);
		this.addCommand(backCommand);    
		this.addCommand(okCommand);    		    	
		
	    //set listener
	    this.setCommandListener(this);
   }
	
    public final void commandAction(Command c, Displayable d) {
    	if (d == this) {
    		if (c == backCommand) 
    			MailMidlet.instance.navigator.show();
    		else if(c == okCommand) { // The OK command
    			String serialnumber = serialInput.getString();
    			int length = serialnumber.length();
    			// Fewer than 11 characters would make the substrings below fail, so short input is
    			// rejected here.
    			if(length < 11) {
    				serialInput.setString("");
    				// Items 0 to 2 are the two labels and the serial field; index 3 holds the last
    				// result message, removed first so only one message shows.
    				if(this.size() > 3) this.delete(3);
    				this.append("Sorry, try again!");
    				return;
    			}
    				
    			// Drops the characters at positions 3 and 7: "ABC-DEF-GHIJ" becomes "ABCDEFGHIJ",
    			// and everything from position 8 on is kept.
    			String sn = serialnumber.substring(0, 3) + serialnumber.substring(4, 7) + serialnumber.substring(8);    			
    		    Sha1Hasher hasher=new Sha1Hasher();
    		    boolean registered = false;
    		    if(sn.equals(hasher.hash(productId)))
    		    	registered = true;
    		    
    		    if(this.size() > 3) this.delete(3);
    		    if(registered) {
    		    	this.append("Thank you! you have got full version!");
    		    	removeCommand(okCommand);
    		    	try {
    		    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		    		DataOutputStream os = new DataOutputStream(baos);
    		    		// The flag is written as an eight-byte long, the same form the product ID
    		    		// is read in.
    		    		os.writeLong(1); //update registration status
    		    		byte[] raw = baos.toByteArray();						
    		    		RecordStore rs = RecordStore.openRecordStore("sysdata", true);						
    		    		rs.setRecord(2, raw, 0, raw.length);
    		    		rs.closeRecordStore();
    		    		os.close();
    		    		baos.close();
    		    	} catch (RecordStoreException rse) {
    		            System.out.println(rse);
    		            rse.printStackTrace();
    		        } catch (IOException ioe) {
    		        	ioe.printStackTrace();
    		        }
    		    	// Marks the running session as registered in addition to the stored record.
    		    	MailCanvas.registed = true;
    		    }
    		    else
    		    	this.append("Sorry, try again!");
    		}
    	}
    }
}
