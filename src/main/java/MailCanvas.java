/*
 * Runs the whole mail client screen as a state machine held in `state` (0 to 8). A thread started
 * by the constructor runs `run`, which ticks every 200 ms to advance the timed states (splash,
 * login polling, page loading, sending) and repaint. `paint` draws the screen for the current
 * state, while `keyPressed` and `pointerPressed` change state and start loads. Account names,
 * per-account server settings, saved credentials and a first-run timestamp are kept in RMS record
 * stores. The `mailbox` created by `login` is shared by the menu, list and read states, which read
 * its total, activeCount, messages and finished fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MailCanvas extends Canvas implements Runnable{
	/**
	 * Set by checkTrial to true when the second sysdata record holds a value above zero.
	 */
	public static boolean registed;
	/**
	 * True when more than one day has passed since the time stored in the first sysdata record.
	 */
	private boolean expired;
	/**
	 * Screen size and derived line count, computed once in the constructor and public static so
	 * that other classes can read them.
	 */
	public static int screenHeight;
	public static int screenWidth;
	public static int linesPerScreen;
	/**
	 * The platform's microedition.encoding system property.
	 */
	public static String encoding;
	public static Font smallFont;
	private Font boldFont;
	private LoginForm loginForm;
	/**
	 * Row height for the bold font, used by the menu rows, labels and centred boxes.
	 */
	private int lineHeight;
	/**
	 * Row height for the small font; each message in the list takes two of these rows.
	 */
	private int smallHeight;
	/**
	 * Number of entries in accountNames, including the built-in entry at index 0.
	 */
	private int accountCount;
	private int state;	// 0.welcome;1.account select;2.authentication;3.main menu;
					// 4.message list;5.message read;6.open mailbox;7.sending;
					// 8.help
	private int counter;
	/**
	 * In the list and read states, how many messages from the top of the current page down to
	 * message 1. Array slot total-scroll+row holds message number scroll-row, which is the number
	 * passed to loadMessage.
	 */
	private int scroll;
	/**
	 * Number of rows drawn on a page that is not the last one. On the first page it mirrors
	 * mailbox.activeCount while loading.
	 */
	private int total;
	/**
	 * Index of the selected account in states 1 and 2, the menu row (0 inbox, 1 compose) in state
	 * 3, and the row within the page in states 4 and 5.
	 */
	private int selected;
	private MailSender mailbox;
	private boolean isRun;
	private boolean loggingOut;
	/**
	 * When true, run skips its page-loading checks for the list; it is set when paging back to a
	 * page that is already loaded.
	 */
	private boolean columnMode;
	/**
	 * Messages per list page.
	 */
	private int linesPerPage;
	/**
	 * Index of the last list page. In the help state it is reused as the vertical offset of the
	 * text, which is always zero or below.
	 */
	private int maxPage;
	/**
	 * Highlighted item of the pop-up menu in states 1 and 2, and the current page index in state
	 * 4.
	 */
	private int cursor;
	private String[] accountNames;
	/**
	 * Eight strings from the configinfos record store. Index 0 becomes mailbox.label, 2 and 3 go
	 * to MailSender, 5 and 6 go to ComposeForm, and 1, 4 and 7 are compared with "1" as flags.
	 */
	private String[] config;
	private String username;
	private String password;
	private String domain;
	private boolean showMenu;
	/**
	 * True while a load is pending. It shows the "Reading" box and makes the list ignore paging
	 * and selection input.
	 */
	private boolean activated;

	public MailCanvas(){
		setFullScreenMode(true);
		screenWidth=getWidth();
		screenHeight=getHeight();
		isRun=true;
		// Must run before the expired test below, because it sets expired and registed from the
		// record store.
		checkTrial();
		boldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);
		smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		encoding=new String(System.getProperty("microedition.encoding"));
		lineHeight=boldFont.getHeight()+4;
		smallHeight=smallFont.getHeight()+5;
		// Example: screenHeight 320 and smallHeight 20 give (298/20)-3 = 14-3 = 11.
		linesPerScreen=(screenHeight-22)/smallHeight-3;
		// Subtraction binds tighter than >>>, so the free height is halved before dividing.
		// Example: (320-20-35)>>>1 = 132, and 132/20 = 6 messages per page.
		linesPerPage=(screenHeight-smallHeight-35>>>1)/smallHeight;
		if(!registed&&expired){
			// Busy-waits for about one second, then replaces the canvas with the registration
			// form.
			new Thread(){
				public final void run() {
					long begin=System.currentTimeMillis();
					while ((System.currentTimeMillis()-begin)<=1000L) {}
					MailMidlet.display.setCurrent(new RegistrationForm("This product was expired!"));
				}
			}.start();
		}
		// Starts the tick loop in run on its own thread.
		new Thread(this).start();
	}

	/**
	 * Starts in the splash state, loads the images and account names, and sets up config before
	 * reading the trial records.
	 */
	private void checkTrial(){
		state=0;
		ImageLoader.loadImages();
		loadAccounts();
		config=new String[8];
		try{
			RecordStore store=RecordStore.openRecordStore("sysdata",true);
			// First run. Record 1 gets the current time and record 2 gets 0, and the early return
			// leaves expired and registed at false.
			if(store.getNumRecords()<2){
				DataOutputStream dos;
				ByteArrayOutputStream baos;
				byte[] record;
				for(int i=0;i<2;i++){
					baos=new ByteArrayOutputStream();
					dos=new DataOutputStream(baos);
					if(i>0){
						dos.writeLong(0L);
					}
					else{
						dos.writeLong(System.currentTimeMillis());
					}
					record=baos.toByteArray();
					store.addRecord(record,0,record.length);
					dos.close();
					baos.close();
				}
				store.closeRecordStore();
				return;
			}
			long[] id=new long[2];
			// Reads record ids 1 and 2, because RMS record ids start at 1.
			for(int i=1;i<3;i++){
				ByteArrayInputStream bais=new ByteArrayInputStream(store.getRecord(i));
				DataInputStream dis=new DataInputStream(bais);
				id[i-1]=dis.readLong();
				dis.close();
				bais.close();
			}
			// Milliseconds since the first run, compared with 86 400 000 ms.
			long total=System.currentTimeMillis()-id[0];
			// trial period of one day
			if(total>86400000l){
				expired=true;
			}
			else{
				expired=false;
			}
			if(id[1]>0){
				registed=true;
			}
			else{
				registed=false;
			}
			store.closeRecordStore();
		}
		catch(RecordStoreException re){
			System.out.println(re);
			re.printStackTrace();
		}
		catch(IOException ie){
			ie.printStackTrace();
		}
	}

	/**
	 * The built-in entry fills slot 0, and stored record i+1 becomes slot i+1. Account n in the
	 * list therefore maps to allaccount record id n.
	 */
	private void loadAccounts(){
		try{
			RecordStore store=RecordStore.openRecordStore("allaccount",true);
			accountCount=store.getNumRecords();
			accountNames=new String[accountCount+1];
			accountNames[0]="Gmail";
			if(accountCount>0){
				for(int i=0;i<accountCount;i++){
					ByteArrayInputStream bais=new ByteArrayInputStream(store.getRecord(1+i));
					DataInputStream dis=new DataInputStream(bais);
					accountNames[i+1]=dis.readUTF();
					dis.close();
					bais.close();
				}
			}
			store.closeRecordStore();
			// Counts the built-in entry, so accountCount equals accountNames.length.
			accountCount++;
		}
		catch(RecordStoreException re){
			System.out.println(re);
			re.printStackTrace();
		}
		catch(IOException ie){
			ie.printStackTrace();
		}
	}

	/**
	 * Example: 12 messages and 6 per page give 11/6 = 1, so pages 0 and 1. With 0 messages, -1/6
	 * truncates to 0 in Java.
	 */
	public final void updatePageCount(){
		// the last page's index: a full last page adds no empty one after it
		maxPage=(mailbox.total-1)/linesPerPage;
	}

	/**
	 * index is the account's list position; the built-in entry has no record, so account n reads
	 * record id n. If the store has fewer records, config keeps its previous values.
	 */
	private void loadConfig(int index){
		try{
			RecordStore store=RecordStore.openRecordStore("configinfos",true);
			int numRecord=store.getNumRecords();
			if(numRecord>=index){
				ByteArrayInputStream bais=new ByteArrayInputStream(store.getRecord(index));
				DataInputStream dis=new DataInputStream(bais);
				for(int i=0;i<8;i++){
					config[i]=dis.readUTF();
				}
				dis.close();
				bais.close();
			}
			store.closeRecordStore();
		}
		catch(RecordStoreException re){
			System.out.println(re);
			re.printStackTrace();
		}
		catch(IOException ie){
			ie.printStackTrace();
		}
	}

	public final void run(){
		// Counts 10 ticks (about 2 s) of splash. It stays at 0 afterwards and is reused in state 7
		// as the success delay.
		int i=10;
		while(isRun){
			switch(state){
				case 0:
					if(i>0){
						i--;
					}
					else{
						ImageLoader.releaseImage(3);
						state=1;
						showMsg();
					}
					break;
				case 1:
				case 2:
					showMsg();
					break;
				case 3:
					// Logout waits while mailbox.finished stays true, for at most the 10 ticks set
					// by the logout input (about 2 s), then drops the mailbox and returns to
					// account select.
					if(loggingOut){
						if(mailbox!=null){
							if(!mailbox.finished||counter<=0){
								loggingOut=false;
								mailbox=null;
								state=1;
							}
							else{
								counter--;
							}
						}
						else{
							loggingOut=false;
							state=1;
						}
					}
					showMsg();
					break;
				case 4:
					// First-page loading: total follows activeCount and the screen is redrawn each
					// tick as messages arrive. Loading ends once a full page or every message is
					// present.
					if(!columnMode){
						if(mailbox.activeCount<linesPerPage+1&&cursor<1){
							total=mailbox.activeCount;
							showMsg();
							if(mailbox.activeCount>=linesPerPage||mailbox.activeCount>=mailbox.total){
								counter=0;
								activated=false;
							}
						}
						else{
							if(scroll>=linesPerPage){
								// Lowers scroll to the requested page only after its messages have
								// arrived. Example: total 20, 6 per page, scroll 20 after
								// requesting page 1, so this needs activeCount of at least 12, and
								// then scroll becomes 14.
								if(mailbox.total-mailbox.activeCount<scroll-(linesPerPage<<1)+1){
									scroll-=linesPerPage;
									counter=0;
									activated=false;
									showMsg();
								}
								else if(activated&&mailbox.activeCount==mailbox.total){
									scroll-=linesPerPage;
									counter=0;
									activated=false;
									showMsg();
								}
							}
							if(activated){
								// Repaints only the 130 by 30 box and its border, so the dots
								// animate without redrawing the list.
								repaint((screenWidth-130>>>1)-1,(screenHeight-30>>>1)-1,133,33);
								serviceRepaints();
							}
						}
						// Gives up waiting after 300 ticks, about 60 s.
						if(activated){
							counter++;
							if(counter>300){
								counter=0;
								activated=false;
							}
						}
					}
					break;
				case 5:
					// The read state stops waiting once the opened message has its lines.
					if(mailbox.messages[mailbox.current].lines!=null){
						counter=0;
						activated=false;
					}
					else if(activated){
						counter++;
						if(counter>300){
							counter=0;
							activated=false;
						}
					}
					showMsg();
					break;
				case 6:
					counter++;
					showMsg();
					// Logged in: go to the main menu with InBox highlighted and compute the page
					// count from the new total.
					if(mailbox.finished){
						counter=0;
						selected=0;
						state=3;
						updatePageCount();
						break;
					}
					// If the mailbox is not ready, the counter jumps to 285, so the timeout below
					// comes after about 16 more ticks (roughly 3 s) instead of 60 s.
					if(!mailbox.isReady()&&counter<285){
						counter=285;
					}
					if(counter>300){
						counter=0;
						mailbox.cancel();
						mailbox=null;
						state=1;
					}
					break;
				case 7:
					if(MailSender.success){
						// After a successful send, waits 21 ticks (about 4 s) and then returns to
						// the menu with Compose highlighted.
						if(++i>20){
							selected=1;
							state=3;
							MailSender.success=false;
							i=0;
						}
					}
					else{
						counter++;
						if(counter>300){
							counter=0;
							state=3;
						}
					}
					showMsg();
					break;
			}
			try {
				// This sleep sets the tick length that all the counter limits are measured in.
				Thread.sleep(200L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached only after exit clears isRun.
		MailMidlet.instance.exitApp();
	}

	public final void paint(Graphics g){
		g.setColor(0xFFFFFF);
		g.fillRect(0,0,screenWidth,screenHeight);
		switch(state){
			case 0:
				g.setColor(0xFFA513);
				g.fillRect(0,0,screenWidth,screenHeight);
				// Centres the 176-pixel-wide splash image horizontally, a quarter of the way down
				// the screen.
				ImageLoader.drawImage(g,3,screenWidth-176>>>1,screenHeight>>>2);
				break;
			case 1:
				{
					g.setFont(boldFont);
					g.setColor(0);
					g.fillRect(0,0,screenWidth,screenHeight);
					// Two columns of 50-pixel icons with equal gaps. Example: width 240 gives
					// margin 46, icons at x 46 and 142, and rows 80 pixels apart.
					int margin=(screenWidth-100)/3;
					for(int i=0;i<accountCount;i++){
						ImageLoader.drawImage(g,4,margin+i%2*(50+margin),80*(i>>>1)+2);
						if(selected==i){
							drawLabel(g,margin+i%2*(50+margin)+(46-boldFont.stringWidth(accountNames[i]))/2,80*(i>>>1)+55,boldFont.stringWidth(accountNames[i])+4,lineHeight,accountNames[i]);
						}else{
							g.setColor(0XFFFFFF);
							g.drawString(accountNames[i],margin+i%2*(50+margin)+(50-boldFont.stringWidth(accountNames[i]))/2,80*(i>>>1)+55,Graphics.LEFT|Graphics.TOP);
						}
					}
					// The unregistered menu has five items and the registered one has four. The
					// highlight sits 20*(items-cursor) above the bottom, so cursor 0 is the top
					// item.
					if(showMenu){
						g.setColor(0XFFFFFF);
						if(registed){
							g.fillRect(0,screenHeight-20*(4-cursor),50,20);
							drawSoftKey(g,1,-12,screenHeight-80);
							drawSoftKey(g,9,-15,screenHeight-60);
							drawSoftKey(g,11,-12,screenHeight-40);
							drawSoftKey(g,15,-5,screenHeight-20);
						}
						else{
							g.fillRect(0,screenHeight-20*(5-cursor),50,20);
							drawSoftKey(g,1,-12,screenHeight-100);
							drawSoftKey(g,9,-15,screenHeight-80);
							drawSoftKey(g,11,-12,screenHeight-60);
							drawSoftKey(g,12,-10,screenHeight-40);
							drawSoftKey(g,15,-5,screenHeight-20);
						}
						drawSoftKey(g,3,screenWidth-50,screenHeight-22);
					}
					else{
						drawSoftKey(g,10,-12,screenHeight-20);
						drawSoftKey(g,0,screenWidth-47,screenHeight-22);
					}
				}
				break;
			case 2:
				{
					g.setColor(0XFFFFF0);
					g.fillRect(0,0,screenWidth,screenHeight);
					g.setFont(smallFont);
					g.setColor(0XF7A810);
					// Box width follows the username, and x places the boxes so that "@domain"
					// ends about 13 pixels from the right edge.
					int w=smallFont.stringWidth(username)+5;
					int x=screenWidth-smallFont.stringWidth("@"+domain)-w-13;
					g.drawRect(x,55+smallHeight,w+10,20);
					g.drawRect(x,115+smallHeight,w+10,20);
					g.setColor(0XFFFFFF);
					g.fillRect(x+1,56+smallHeight,w+8,18);
					g.fillRect(x+1,116+smallHeight,w+8,18);
					g.setColor(0);
					g.drawString("UserName",10,50,Graphics.LEFT|Graphics.TOP);
					g.drawString("@"+domain,x+w+12,56+smallHeight,Graphics.LEFT|Graphics.TOP);
					g.drawString("Password",10,110,Graphics.LEFT|Graphics.TOP);
					if(username!=null){
						g.drawString(username,x+5,56+smallHeight,Graphics.LEFT|Graphics.TOP);
					}
					if(password!=null){
						g.drawString(password,x+5,116+smallHeight,Graphics.LEFT|Graphics.TOP);
					}
					g.setFont(boldFont);
					// Centres the account name in the top 50 pixels.
					g.drawString(accountNames[selected],screenWidth-boldFont.stringWidth(accountNames[selected])>>>1,50-lineHeight>>>1,Graphics.LEFT|Graphics.TOP);
					if(showMenu){
						g.fillRect(0,screenHeight-20*(2-cursor),50,20);
						drawSoftKey(g,2,-20,screenHeight-40);
						drawSoftKey(g,15,-5,screenHeight-20);
					}else{
						drawSoftKey(g,10,-12,screenHeight-20);
					}
					drawSoftKey(g,3,screenWidth-50,screenHeight-20);
				}
				break;
			case 3:
				ImageLoader.drawImage(g,16,0,0);
				g.setColor(0XFFFFE0);
				// Menu rows start at row 3, so selected 0 is InBox and selected 1 is Compose.
				g.fillRect(0,(selected+3)*lineHeight,screenWidth,lineHeight);
				g.setFont(boldFont);
				g.setColor(0);
				g.drawString("My MailBox",(screenWidth-boldFont.stringWidth("My MailBox"))>>>1,10,Graphics.LEFT|Graphics.TOP);
				g.drawString("InBox",5,3*lineHeight,Graphics.LEFT|Graphics.TOP);
				g.drawString("Compose",5,4*lineHeight,Graphics.LEFT|Graphics.TOP);
				if(mailbox.unseen>0){
					ImageLoader.drawImage(g,0,screenWidth-66-boldFont.stringWidth("999"),3*lineHeight+3);
					g.drawString("("+Integer.toString(mailbox.unseen)+")",screenWidth-50-boldFont.stringWidth("999"),3*lineHeight,Graphics.LEFT|Graphics.TOP);
				}
				ImageLoader.drawImage(g,2,screenWidth-42,3*lineHeight+3);
				g.drawString(Integer.toString(mailbox.total),screenWidth-25,3*lineHeight,Graphics.LEFT|Graphics.TOP);
				drawSoftKey(g,1,-10,screenHeight-20);
				drawSoftKey(g,14,screenWidth-63,screenHeight-20);
				break;
			case 4:
				int max=0;
				int timeMargin=0;
				ImageLoader.drawImage(g,16,0,0);
				g.setColor(0XFFFFE0);
				// Each message occupies two small rows, so the highlight covers rows 2*selected+1
				// and 2*selected+2.
				g.fillRect(0,(selected*2+1)*smallHeight+10,screenWidth,smallHeight<<1);
				g.setFont(boldFont);
				g.setColor(0);
				g.drawString("Title",screenWidth-boldFont.stringWidth("Title")>>>1,5,Graphics.LEFT|Graphics.TOP);
				g.setFont(smallFont);
				// Pages before the last draw total rows. The last page draws scroll rows, which is
				// the number of messages left, and moves the date further left.
				if(cursor<maxPage){
					max=total;
					timeMargin=42;
				}else{
					max=scroll;
					timeMargin=59;
				}
				for(int i=0;i<max;i++){
					// Slot i+total-scroll is message number scroll-i. Example: total 20, scroll 14
					// draws slots 6 to 11.
					if(i<mailbox.total&&mailbox.messages[i+mailbox.total-scroll]!=null){
						if(mailbox.messages[i+mailbox.total-scroll].loading){
							ImageLoader.drawImage(g,0,2,(i*2+1)*smallHeight+16);
						}
						else{
							ImageLoader.drawImage(g,2,2,(i*2+1)*smallHeight+16);
						}
						if(mailbox.messages[i+mailbox.total-scroll].date!=null){
							g.drawString(mailbox.messages[i+mailbox.total-scroll].date,screenWidth-timeMargin-smallFont.stringWidth(mailbox.messages[i+mailbox.total-scroll].date),(i*2+1)*smallHeight+13,Graphics.LEFT|Graphics.TOP);
						}
						if(mailbox.messages[i+mailbox.total-scroll].sizeKb>0){
							g.drawString(Integer.toString(mailbox.messages[i+mailbox.total-scroll].sizeKb)+" K",screenWidth-40,(i*2+1)*smallHeight+13,Graphics.LEFT|Graphics.TOP);
						}
						if(mailbox.messages[i+mailbox.total-scroll].subject!=null){
							g.drawString(mailbox.messages[i+mailbox.total-scroll].subject,5,(i*2+2)*smallHeight+13,Graphics.LEFT|Graphics.TOP);
						}
						if(mailbox.messages[i+mailbox.total-scroll].hasBoundary){
							ImageLoader.drawImage(g,1,19,(i*2+1)*smallHeight+16);
						}
					}
				}
				if(cursor>0){
					drawSoftKey(g,6,0,screenHeight-20);
				}else{
					drawSoftKey(g,3,-10,screenHeight-20);
				}
				// The next-page key appears only when this is not the last page and more than one
				// page of messages remains.
				if(cursor<maxPage&&scroll>linesPerPage){
					drawSoftKey(g,5,screenWidth-55,screenHeight-20);
				}
				if(activated){
					g.setFont(boldFont);
					drawCenteredButton(g,130,30,"Reading");
					// Draws 0 to 6 dots, changing every two ticks.
					for(int i=0;i<(counter>>>1)%7;i++){
						g.fillRect((screenWidth>>>1)+(boldFont.stringWidth("Reading")>>>1)+1+i*6,(screenHeight-30>>>1)+12,3,3);
					}
				}
				break;
			case 5:
				g.setColor(0xE0FFFF);
				g.fillRect(0,0,screenWidth,smallHeight*3);
				// The open message paints its own header and body.
				mailbox.messages[mailbox.total-scroll+selected].paint(g,smallHeight);
				g.setColor(0);
				g.drawRect(1,smallHeight*3,screenWidth-3,screenHeight-21-smallHeight*3);
				g.setColor(0xE0FFFF);
				g.fillRect(0,screenHeight-20,screenWidth,20);
				drawSoftKey(g,3,-10,screenHeight-20);
				drawSoftKey(g,4,screenWidth-55,screenHeight-20);
				if(activated){
					g.setFont(boldFont);
					drawCenteredButton(g,130,30,"Reading");
					for(int i=0;i<(counter>>>1)%7;i++){
						g.fillRect((screenWidth>>>1)+(boldFont.stringWidth("Reading")>>>1)+1+i*6,(screenHeight-30>>>1)+12,3,3);
					}
				}
				break;
			case 6:
				ImageLoader.drawImage(g,16,0,0);
				g.setFont(boldFont);
				if(MailSender.status!=null){
					drawCenteredButton(g,130,30,MailSender.status);
				}
				else{
					drawCenteredButton(g,130,30,"Login");
					// Here the dots change every eight ticks.
					for(int i=0;i<(counter>>>3)%7;i++){
						g.fillRect((screenWidth>>>1)+(boldFont.stringWidth("Login")>>>1)+1+i*6,(screenHeight-30>>>1)+12,3,3);
					}
				}
				break;
			case 7:
				g.setFont(boldFont);
				if(MailSender.success){
					drawCenteredButton(g,130,30,"Send Successfully!");
				}
				else{
					// A status wider than 130 pixels goes into a 60-pixel-tall box split into two
					// lines.
					if(boldFont.stringWidth(MailSender.status)>130){
						drawCenteredMessage(g,130,60,MailSender.status,true);
					}
					else{
						drawCenteredButton(g,130,30,MailSender.status);
					}
					for(int i=0;i<(counter>>>3)%7;i++){
						g.fillRect((screenWidth>>>1)+(boldFont.stringWidth("Sending")>>>1)+1+i*6,(screenHeight-30>>>1)+12,3,3);
					}
				}
				break;
			case 8:
				g.setColor(0x090909);
				g.fillRect(0,0,screenWidth,screenHeight);
				g.setColor(0XFFFFFF);
				// Help text is drawn shifted by the scroll offset stored in maxPage.
				int size=HelpContent.helpText.length;
				g.setFont(smallFont);
				int y=0;
				g.translate(0,maxPage);
				for(int i=0;i<size;i++){
					int w=smallFont.stringWidth(HelpContent.helpText[i]);
					if(w<screenWidth){
						g.drawString(HelpContent.helpText[i],5,y*smallHeight+35,Graphics.LEFT|Graphics.TOP);
						y++;
					}
					else{
						// wrap the line into roughly screen-wide pieces
						int lines=w/screenWidth;
						int length=HelpContent.helpText[i].length();
						int step=length/lines;
						int start=0;
						int end=step;
						while(end<=length){
							while(smallFont.stringWidth(HelpContent.helpText[i].substring(start,end))>screenWidth){
								end--;
							}
							g.drawString(HelpContent.helpText[i].substring(start,end),5,y*smallHeight+35,Graphics.LEFT|Graphics.TOP);
							y++;
							start=end;
							end+=step;
						}
						if(start<length){
							g.drawString(HelpContent.helpText[i].substring(start,length),5,y*smallHeight+35,Graphics.LEFT|Graphics.TOP);
						}
						// Moves down one more row, so a wrapped entry ends with its tail row or,
						// when no tail is left, an empty row.
						y++;
					}
				}
				// Undoes the shift so the header, footer and arrows stay fixed. The filled bars
				// then hide any text scrolled under them.
				g.translate(0,-maxPage);
				g.setColor(0x090909);
				g.fillRect(0,0,screenWidth,35);
				g.fillRect(0,screenHeight-20,screenWidth,20);
				g.setColor(0xFFFFFF);
				// Shows the down arrow when the text has more rows than fit between the header and
				// the footer.
				if(y>(screenHeight-55)/smallHeight){
					g.fillRect(screenWidth-8,screenHeight-18,4,7);
					g.fillTriangle(screenWidth-12,screenHeight-11,screenWidth,screenHeight-11,screenWidth-6,screenHeight-5);
				}
				// Shows the up arrow once the text has been scrolled away from the top.
				if(maxPage<0){
					g.fillRect(screenWidth-8,27,4,7);
					g.fillTriangle(screenWidth-12,27,screenWidth,27,screenWidth-6,21);
				}
				g.setFont(boldFont);
				g.drawString("Help",(screenWidth-boldFont.stringWidth("Help"))>>>1,10,Graphics.LEFT|Graphics.TOP);
				drawSoftKey(g,2,-18,screenHeight-20);
				break;
		}
	}

	/**
	 * Filled box with a one-pixel outline and the text inset by 2 pixels.
	 */
	private static void drawLabel(Graphics g, int x, int y, int w, int h, String str){
		g.setColor(255,240,235);
		g.fillRect(x,y,w,h);
		g.setColor(0);
		g.drawLine(x,y,x+w,y);
		g.drawLine(x,y+h,x+w,y+h);
		g.drawLine(x,y+1,x,y+h);
		g.drawLine(x+w,y,x+w,y+h);
		g.drawString(str,x+2,y+2,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Centres a w by h box with a one-pixel outline just outside it, and centres str in it using
	 * lineHeight.
	 */
	private void drawCenteredButton(Graphics g, int w, int h, String str){
		g.setColor(255,240,235);
		g.fillRect(screenWidth-w>>>1,screenHeight-h>>>1,w,h);
		g.setColor(0);
		g.drawLine((screenWidth-w>>>1)-1,(screenHeight-h>>>1)-1,(screenWidth+w>>>1)+1,(screenHeight-h>>>1)-1);
		g.drawLine((screenWidth-w>>>1)-1,(screenHeight+h>>>1)+1,(screenWidth+w>>>1)+1,(screenHeight+h>>>1)+1);
		g.drawLine((screenWidth-w>>>1)-1,(screenHeight-h>>>1)-1,(screenWidth-w>>>1)-1,(screenHeight+h>>>1)+1);
		g.drawLine((screenWidth+w>>>1)+1,(screenHeight-h>>>1)-1,(screenWidth+w>>>1)+1,(screenHeight+h>>>1)+1);
		g.drawString(str,screenWidth-boldFont.stringWidth(str)>>>1,screenHeight-lineHeight>>>1,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * Same box as drawCenteredButton. When br is set, the text before the first space goes above
	 * the centre line and the rest below it.
	 */
	private void drawCenteredMessage(Graphics g, int w, int h, String str, boolean br){
		g.setColor(255,240,235);
		g.fillRect(screenWidth-w>>>1,screenHeight-h>>>1,w,h);
		g.setColor(0);
		g.drawLine((screenWidth-w>>>1)-1,(screenHeight-h>>>1)-1,(screenWidth+w>>>1)+1,(screenHeight-h>>>1)-1);
		g.drawLine((screenWidth-w>>>1)-1,(screenHeight+h>>>1)+1,(screenWidth+w>>>1)+1,(screenHeight+h>>>1)+1);
		g.drawLine((screenWidth-w>>>1)-1,(screenHeight-h>>>1)-1,(screenWidth-w>>>1)-1,(screenHeight+h>>>1)+1);
		g.drawLine((screenWidth+w>>>1)+1,(screenHeight-h>>>1)-1,(screenWidth+w>>>1)+1,(screenHeight+h>>>1)+1);
		if(br){
			// split at the first space into two lines
			int idx=str.indexOf(" ");
			int length=str.length();
			g.drawString(str.substring(0,idx),screenWidth-boldFont.stringWidth(str.substring(0,idx))>>>1,(screenHeight>>>1)-lineHeight-1,Graphics.LEFT|Graphics.TOP);
			g.drawString(str.substring(idx+1,length),screenWidth-boldFont.stringWidth(str.substring(idx+1,length))>>>1,(screenHeight>>>1)+1,Graphics.LEFT|Graphics.TOP);
		}
		else{
			g.drawString(str,screenWidth-boldFont.stringWidth(str)>>>1,screenHeight-lineHeight>>>1,Graphics.LEFT|Graphics.TOP);
		}
	}

	/**
	 * Images 17 and 18 are vertical strips of 20-pixel-tall labels. The 65 by 20 clip shows only
	 * the label whose offset is 20*label, and labels from 10 up come from the second strip.
	 */
	private static void drawSoftKey(Graphics g, int label, int x, int y){
		g.setClip(x,y,65,20);
		if(label<10){
			g.drawImage(ImageLoader.getImage(17),x,y-20*label,Graphics.LEFT|Graphics.TOP);
		}
		else{
			g.drawImage(ImageLoader.getImage(18),x,y-20*(label-10),Graphics.LEFT|Graphics.TOP);
		}
		// Restores the full-screen clip for later drawing.
		g.setClip(0,0,screenWidth,screenHeight);
	}

	private void showMsg()
	{
		// serviceRepaints makes the paint finish before returning, so each run tick waits for its
		// frame.
		repaint();
		serviceRepaints();
	}

	/**
	 * Key code -6 opens or confirms a menu and -7 closes it or backs out. Arrow keys are read
	 * through getGameAction after those checks.
	 */
	public final void keyPressed(int keyCode){
		switch(state){
			case 0:
				ImageLoader.releaseImage(3);
				state=1;
				return;
			case 1:
				// Unregistered menu: 0 open, 1 new account, 2 help, 3 register, 4 edit the
				// selected account. Registered menu: 0 open, 1 new, 2 help, 3 edit. Once expired,
				// open and new go to registration and edit does nothing.
				if(keyCode==-6){
					if(showMenu){
						showMenu=false;
						if(!registed){
							switch(cursor){
								case 0:
									if(expired){
										MailMidlet.display.setCurrent(new RegistrationForm("Welcome to register!"));
										break;
									}
									selectAccount();
									break;
								case 1:
									if(expired){
										MailMidlet.display.setCurrent(new RegistrationForm("Welcome to register!"));
										break;
									}
									// Allows up to five stored accounts besides the built-in one.
									if(accountCount<6){
										MailMidlet.display.setCurrent(new AccountSettingsForm("New Email Account",0));
									}
									break;
								case 2:
									showHelp();
									break;
								case 3:
									MailMidlet.display.setCurrent(new RegistrationForm("Welcome to register!"));
									break;
								case 4:
									if(expired){
										return;
									}
									// The built-in entry 0 cannot be edited.
									if(selected>0){
										MailMidlet.display.setCurrent(new AccountSettingsForm("New Email Account",selected));
									}
									break;
							}
						}
						else{
							switch(cursor){
								case 0:
									selectAccount();
									break;
								case 1:
									if(accountCount<6){
										MailMidlet.display.setCurrent(new AccountSettingsForm("New Email Account",0));
									}
									break;
								case 2:
									showHelp();
									break;
								case 3:
									if(selected>0){
										MailMidlet.display.setCurrent(new AccountSettingsForm("New Email Account",selected));
									}
									break;
							}
						}
					}
					else{
						cursor=0;
						showMenu=true;
					}
				}
				else if(getGameAction(keyCode)==FIRE){
					if(showMenu){
						showMenu=false;
						if(!registed){
							switch(cursor){
								case 0:
									if(expired){
										MailMidlet.display.setCurrent(new RegistrationForm("Welcome to register!"));
										break;
									}
									selectAccount();
									break;
								case 1:
									if(expired){
										MailMidlet.display.setCurrent(new RegistrationForm("Welcome to register!"));
										break;
									}
									if(accountCount<6){
										MailMidlet.display.setCurrent(new AccountSettingsForm("New Email Account",0));
									}
									break;
								case 2:
									showHelp();
									break;
								case 3:
									MailMidlet.display.setCurrent(new RegistrationForm("Welcome to register!"));
									break;
								case 4:
									if(expired){
										return;
									}
									if(selected>0){
										MailMidlet.display.setCurrent(new AccountSettingsForm("New Email Account",selected));
									}
									break;
							}
						}
						else{
							switch(cursor){
								case 0:
									selectAccount();
									break;
								case 1:
									if(accountCount<6){
										MailMidlet.display.setCurrent(new AccountSettingsForm("New Email Account",0));
									}
									break;
								case 2:
									showHelp();
									break;
								case 3:
									if(selected>0){
										MailMidlet.display.setCurrent(new AccountSettingsForm("New Email Account",selected));
									}
									break;
							}
						}
					}
					else if(expired){
						MailMidlet.display.setCurrent(new RegistrationForm("Welcome to register!"));
					}
					else{
						selectAccount();
					}
				}
				else if(keyCode==-7){
					if(showMenu){
						showMenu=false;
					}else{
						exit();
					}
				}
				switch(getGameAction(keyCode)){
					case UP:
					case LEFT:
						if(showMenu){
							if(!registed){
								// Adding count-1 moves back one step with wrap-around, so cursor 0
								// goes to 4 in the five-item menu.
								cursor=(cursor+4)%5;
							}
							else{
								cursor=(cursor+3)%4;
							}
						}else{
							// Example: with 3 accounts, selected 0 goes to (0+2)%3 = 2.
							selected=(selected+accountCount-1)%accountCount;
						}
						break;
					case RIGHT:
					case DOWN:
						if(showMenu){
							if(!registed){
								cursor=(cursor+1)%5;
							}
							else{
								cursor=(cursor+1)%4;
							}
						}else{
							selected=(selected+1)%accountCount;
						}
						break;
				}
				return;
			case 2:
				// With the menu open, cursor 0 logs in with the saved credentials and cursor 1
				// opens the login form to change them.
				if(keyCode==-6||getGameAction(keyCode)==FIRE){
					if(showMenu){
						showMenu=false;
						if(cursor>0){
							state=1;
							loginForm=new LoginForm("@"+domain);
							MailMidlet.display.setCurrent(loginForm);
						}
						else{
							login(username,password,false);
						}
					}else{
						showMenu=true;
					}
				}
				else if(keyCode==-7){
					if(showMenu){
						showMenu=false;
					}else{
						state=1;
					}
				}
				switch(getGameAction(keyCode)){
					case UP:
					case LEFT:
					case RIGHT:
					case DOWN:
						if(showMenu){
							// Any arrow key toggles between the two menu items.
							cursor=(cursor+1)%2;
						}
						break;
				}
				return;
			case 3:
				if(keyCode==-7){
					if(!loggingOut){
						// Starts the logout wait that run counts down from 10 ticks.
						loggingOut=true;
						counter=10;
						if(mailbox!=null){
							mailbox.cancel();
						}
					}
				}
				else if(keyCode==-6){
					if(selected>0){
						// A config[7] of "1" passes 4 to ComposeForm, any other value passes 2.
						if(config[7].equals("1")){
							MailMidlet.display.setCurrent(new ComposeForm(config[5],config[6],4,""));
						}
						else{
							MailMidlet.display.setCurrent(new ComposeForm(config[5],config[6],2,""));
						}
					}
					else{
						cursor=0;
						columnMode=false;
						// Opens the inbox at its top. scroll starts at total, and the first page
						// asks for linesPerPage messages, or all of them when there are fewer.
						scroll=mailbox.total;
						if(scroll>=linesPerPage){
							mailbox.loadRange(scroll,linesPerPage);
						}
						else{
							mailbox.loadRange(scroll,scroll);
						}
						state=4;
						// activated makes run track the first page as it loads.
						activated=true;
					}
				}
				switch(getGameAction(keyCode)){
					case DOWN:
					case UP:
						selected=(selected+1)%2;
						break;
					case FIRE:
						if(selected>0){
							if(config[7].equals("1")){
								MailMidlet.display.setCurrent(new ComposeForm(config[5],config[6],4,""));
							}
							else{
								MailMidlet.display.setCurrent(new ComposeForm(config[5],config[6],2,""));
							}
						}
						else{
							cursor=0;
							columnMode=false;
							scroll=mailbox.total;
							if(scroll>=linesPerPage){
								mailbox.loadRange(scroll,linesPerPage);
							}
							else{
								mailbox.loadRange(scroll,scroll);
							}
							state=4;
							activated=true;
						}
						break;
				}
				return;
			case 4:
				if(keyCode==-6){
					if(activated){
						return;
					}
					// Going back a page, the messages are already loaded, so columnMode keeps run
					// from waiting for them.
					if(cursor>0){
						columnMode=true;
						scroll+=linesPerPage;
						cursor--;
						showMsg();
					}
					else{
						selected=0;
						state=3;
					}
				}
				else if(keyCode==-7){
					if(activated){
						return;
					}
					if(cursor<maxPage){
						// If the next page is not loaded yet, it is requested and scroll is left
						// for run to lower. Example: total 20, scroll 20, 6 per page: 6 >=
						// activeCount 6, so messages 14 to 9 are requested.
						if(mailbox.total-scroll+linesPerPage>=mailbox.activeCount){
							activated=true;
							selected=0;
							columnMode=false;
							mailbox.loadRange(scroll-linesPerPage,linesPerPage);
							cursor++;
						}
						else{
							scroll-=linesPerPage;
							cursor++;
							showMsg();
						}
					}
				}
				switch(getGameAction(keyCode)){
					case UP:
						if(mailbox.total>=linesPerPage){
							if(cursor<maxPage){
								selected=(selected+linesPerPage-1)%linesPerPage;
							}else{
								// The last page holds total%linesPerPage rows, or a full page when
								// that is zero. Example: 20 messages at 6 per page leave 2 rows to
								// wrap through.
								int lastPageCount=mailbox.total%linesPerPage;
								if(lastPageCount>0){
									selected=(selected+lastPageCount-1)%lastPageCount;
								}else{
									selected=(selected+linesPerPage-1)%linesPerPage;
								}
							}
						}else if(mailbox.total>0){
							selected=(selected+mailbox.total-1)%mailbox.total;
						}
						showMsg();
						break;
					case DOWN:
						if(mailbox.total>=linesPerPage){
							if(cursor<maxPage){
								selected=(selected+1)%linesPerPage;
							}else{
								int lastPageCount=mailbox.total%linesPerPage;
								if(lastPageCount>0){
									selected=(selected+lastPageCount+1)%lastPageCount;
								}else{
									selected=(selected+linesPerPage+1)%linesPerPage;
								}
							}
						}else if(mailbox.total>0){
							selected=(selected+1)%mailbox.total;
						}
						showMsg();
						break;
					case FIRE:
						if(activated){
							return;
						}
						// Opens message number scroll-selected, matching the slot shown on that
						// row.
						mailbox.loadMessage(scroll-selected);
						state=5;
						activated=true;
						break;
				}
				return;
			case 5:
				if(keyCode==-7){
					// Replies to the open message's from address; config[7] chooses 4 or 2 as in
					// the menu.
					if(config[7].equals("1")){
						MailMidlet.display.setCurrent(new ComposeForm(config[5],config[6],4,mailbox.messages[mailbox.total-scroll+selected].from));
					}
					else{
						MailMidlet.display.setCurrent(new ComposeForm(config[5],config[6],2,mailbox.messages[mailbox.total-scroll+selected].from));
					}
				}
				else if(keyCode==-6){
					if(activated){
						activated=false;
						counter=0;
					}
					state=4;
					showMsg();
				}
				switch(getGameAction(keyCode)){
					case UP:
						mailbox.messages[mailbox.total-scroll+selected].scrollUp();
						break;
					case DOWN:
						mailbox.messages[mailbox.total-scroll+selected].scrollDown();
						break;
				}
				return;
			case 8:
				if(keyCode==-6||getGameAction(keyCode)==FIRE){
					state=1;
				}
				switch(getGameAction(keyCode)){
					case UP:
						// The offset is raised only while below zero, so the text never moves
						// under the header. Scrolling down has no lower limit.
						if(maxPage<0){
							maxPage+=smallHeight;
						}
						break;
					case DOWN:
						maxPage-=smallHeight;
						break;
				}
				showMsg();
				return;
		}
	}

	/**
	 * Touch regions match where paint draws the same items.
	 */
	public final void pointerPressed(int x,int y){
		switch(state){
			case 0:
				ImageLoader.releaseImage(3);
				state=1;
				showMsg();
				return;
			case 1:
				if(showMenu){
					// From the bottom up, the 20-pixel bands are edit, register, help, new account
					// and open.
					if(!registed){
						if(x<50){
							if(y>screenHeight-20){
								showMenu=false;
								if(expired){
									return;
								}
								if(selected>0){
									MailMidlet.display.setCurrent(new AccountSettingsForm("New Email Account",selected));
								}
							}
							else if(y>screenHeight-40){
								showMenu=false;
								MailMidlet.display.setCurrent(new RegistrationForm("Welcome to register!"));
							}
							else if(y>screenHeight-60){
								showMenu=false;
								showHelp();
							}
							else if(y>screenHeight-80){
								showMenu=false;
								if(expired){
									return;
								}
								if(accountCount<6){
									MailMidlet.display.setCurrent(new AccountSettingsForm("New Email Account",0));
								}
							}
							else if(y>screenHeight-100){
								showMenu=false;
								if(expired){
									MailMidlet.display.setCurrent(new RegistrationForm("Welcome to register!"));
								}
								else{
									selectAccount();
								}
							}
						}
					}
					else{
						// Registered layout from the bottom up: edit, help, new account, open.
						if(x<50){
							if(y>screenHeight-20){
								showMenu=false;
								if(selected>0){
									MailMidlet.display.setCurrent(new AccountSettingsForm("New Email Account",selected));
								}
							}
							else if(y>screenHeight-40){
								showMenu=false;
								showHelp();
							}
							else if(y>screenHeight-60){
								showMenu=false;
								if(accountCount<6){
									MailMidlet.display.setCurrent(new AccountSettingsForm("New Email Account",0));
								}
							}
							else if(y>screenHeight-80){
								showMenu=false;
								selectAccount();
							}
						}
					}
					if(x>screenWidth-39&&y>screenHeight-20){
						showMenu=false;
					}
				}
				else{
					if(x>screenWidth-31&&y>screenHeight-20){
						exit();
						return;
					}
					if(x<45&&y>screenHeight-20){
						cursor=0;
						showMenu=true;
						return;
					}
					
					int margin=(screenWidth-100)/3;
					if(((x>=margin&&x<=margin+50)||(x>=margin*2+50&&x<=screenWidth-margin))&&((y>2&&y<55+lineHeight)||(y>82&&y<135+lineHeight)||(y>162&&y<215+lineHeight))){
						// Row (y-2)/80 times two plus column x/(margin+50). Example: width 240
						// (margin 46), tap at x 150, y 90 gives 1*2 + 1 = account 3.
						int account=(y-2)/80*2+x/(margin+50);
						if(account<accountCount){
							selected=account;
							if(expired){
								MailMidlet.display.setCurrent(new RegistrationForm("Welcome to register!"));
								return;
							}
							selectAccount();
						}
					}
				}
				return;
			case 2:
				if(showMenu){
					if(x<50){
						if(y>screenHeight-20){
							showMenu=false;
							state=1;
							loginForm=new LoginForm("@"+domain);
							MailMidlet.display.setCurrent(loginForm);
						}
						else if(y>screenHeight-40){
							showMenu=false;
							login(username,password,false);
						}
					}
					if(x>screenWidth-39&&y>screenHeight-20){
						showMenu=false;
					}
				}else{
					if(x>screenWidth-31&&y>screenHeight-20){
						state=1;
					}
					else if(x<45&&y>screenHeight-20){
						showMenu=true;
					}
				}
				return;
			case 3:
				// Bottom-right soft key starts the logout, as -7 does.
				if(x>(screenWidth-63)&&y>(screenHeight-20)){
					if(!loggingOut){
						loggingOut=true;
						counter=10;
						if(mailbox!=null){
							mailbox.cancel();
						}
					}
					return;
				}
				else if(x<42&&y>screenHeight-20){
					selected=0;
					cursor=0;
					columnMode=false;
					scroll=mailbox.total;
					if(scroll>=linesPerPage){
						mailbox.loadRange(scroll,linesPerPage);
					}
					else{
						mailbox.loadRange(scroll,scroll);
					}
					state=4;
					activated=true;
					return;
				}
				if(y>3*lineHeight&&y<4*lineHeight&&x<boldFont.stringWidth("InBox")+5){
					selected=0;
					cursor=0;
					columnMode=false;
					scroll=mailbox.total;
					if(scroll>=linesPerPage){
						mailbox.loadRange(scroll,linesPerPage);
					}
					else{
						mailbox.loadRange(scroll,scroll);
					}
					state=4;
					activated=true;
					return;
				}
				if(y>4*lineHeight&&y<5*lineHeight&&x<boldFont.stringWidth("Compose")+5){
					selected=1;
					if(config[7].equals("1")){
						MailMidlet.display.setCurrent(new ComposeForm(config[5],config[6],4,""));
					}
					else{
						MailMidlet.display.setCurrent(new ComposeForm(config[5],config[6],2,""));
					}
					return;
				}
				break;
			case 4:
				if(x>screenWidth-38&&y>screenHeight-20){
					if(activated){
						return;
					}
					if(cursor<maxPage){
						// Same next-page rule as the -7 key: request the page if it is not loaded
						// yet, otherwise lower scroll at once.
						if(mailbox.total-scroll+linesPerPage>=mailbox.activeCount){
							selected=0;
							columnMode=false;
							mailbox.loadRange(scroll-linesPerPage,linesPerPage);
							cursor++;
							activated=true;
							return;
						}
						scroll-=linesPerPage;
						cursor++;
						showMsg();
					}
					return;
				}
				if(y>screenHeight-20){
					if(activated){
						return;
					}
					if(cursor>0){
						if(x<65){
							columnMode=true;
							scroll+=linesPerPage;
							cursor--;
						}
						showMsg();
					}
					else{
						if(x<25){
							selected=0;
							state=3;
						}
					}
					return;
				}
				if(activated){
					return;
				}
				// The division runs before >>>1, which halves the row count. Example: smallHeight
				// 20 and y 100 give 67/20 = 3, then 1. Taps far enough above the list turn
				// negative, and >>>1 makes them large values that the upper bound rejects.
				int index=(y-smallHeight-13)/smallHeight>>>1;
				if(mailbox.total>=linesPerPage){
					if(index<0||index>=linesPerPage){
						break;
					}
					if(cursor<maxPage){
						selected=index;
						mailbox.loadMessage(scroll-selected);
						state=5;
						activated=true;
						return;
					}
					// On the last page, taps below its remaining rows are ignored.
					int lastPageCount=mailbox.total%linesPerPage;
					if(lastPageCount>0){
						if(index>=lastPageCount){
							break;
						}
					}
					selected=index;
					mailbox.loadMessage(scroll-selected);
					state=5;
					activated=true;
				}
				else{
					if(index<0||index>=mailbox.total){
						break;
					}
					selected=index;
					mailbox.loadMessage(scroll-selected);
					state=5;
					activated=true;
				}
				return;
			case 5:
				if(x>(screenWidth-55)&&y>(screenHeight-20)){
					if(config[7].equals("1")){
						MailMidlet.display.setCurrent(new ComposeForm(config[5],config[6],4,mailbox.messages[mailbox.total-scroll+selected].from));
					}
					else{
						MailMidlet.display.setCurrent(new ComposeForm(config[5],config[6],2,mailbox.messages[mailbox.total-scroll+selected].from));
					}
					return;
				}
				else if(x<39&&y>screenHeight-20){
					state=4;
					showMsg();
					return;
				}
				// The narrow strip at the right edge holds the scroll arrows below the header and
				// above the footer.
				if(x>screenWidth-10){
					if(y>=screenHeight-29&&y<screenHeight-22){
						mailbox.messages[mailbox.total-scroll+selected].scrollDown();
					}
					else if(y>=smallHeight*3+3&&y<smallHeight*3+7){
						mailbox.messages[mailbox.total-scroll+selected].scrollUp();
					}
				}
				break;
			case 6:
				return;
			case 8:
				if(x<23&&y>screenHeight-20){
					state=1;
					return;
				}
				// Taps on the arrow areas drawn by paint move the help text by one row, with the
				// same limits as the arrow keys.
				if(x>screenWidth-12){
					if(y>screenHeight-18&&y<screenHeight-5){
						if(maxPage<0){
							maxPage+=smallHeight;
						}
					}
					else if(y>21&&y<34){
						maxPage-=smallHeight;
					}
				}
				break;
		}
	}

	private void selectAccount(){
		if(selected>0){
			loadConfig(selected);
			// The domain is the incoming host after its first dot, so "pop.example.org" gives
			// "example.org".
			int index = config[2].indexOf(".")+1;
			MailSender.domain=config[2].substring(index);
			domain=MailSender.domain;
		}
		else{
			// The built-in entry has no stored record, so its fixed settings fill config here.
			config[0]="";
			config[1]="1";
			config[2]="pop.googlemail.com";
			config[3]="995";
			config[4]="1";
			config[5]="smtp.gmail.com";
			config[6]="465";
			config[7]="1";
			MailSender.domain="google.com";
			domain="gmail.com";
		}
		// With saved credentials the canvas shows the confirm screen; otherwise the login form is
		// shown.
		if(hasUserInfo(selected)){
			state=2;
			cursor=0;
		}
		else{
			loginForm=new LoginForm("@"+domain);
			MailMidlet.display.setCurrent(loginForm);
		}
	}

	public final void login(String username, String password, boolean save){
		MailSender.userName=username;
		MailSender.password=password;
		if(save){
			saveUserInfo(username,password);
		}
		// config[1]=="1" selects POP3 over IMAP, config[4]=="1" selects SSL
		if(selected<1){
			// The built-in entry always uses type 3, the same type chosen when both flags are "1".
			// Config flags "1"/"1" give 3, "1"/other gives 0, other/"1" gives 5, and other/other
			// gives 1.
			mailbox = new MailSender("pop.googlemail.com","995",3);
		}
		else{
			if(config[1].equals("1")){
				if(config[4].equals("1")){
					mailbox = new MailSender(config[2],config[3],3);
				}
				else{
					mailbox = new MailSender(config[2],config[3],0);
				}
			}
			else{
				if(config[4].equals("1")){
					mailbox = new MailSender(config[2],config[3],5);
				}
				else{
					mailbox = new MailSender(config[2],config[3],1);
				}
			}
		}
		mailbox.label=config[0];
		mailbox.open(username,password);
		// Resets the counter so that state 6 starts its 60 s timeout and its dot animation from
		// zero.
		counter=0;
		state=6;
		// Brings this canvas back to the display, since login is reached from the forms as well.
		show();
	}

	public final void showSending(){
		state=7;
		show();
	}

	public final void show(){
		MailMidlet.display.setCurrent(this);
	}

	/**
	 * Copies the names into an array one longer and appends label, keeping accountCount equal to
	 * the array length.
	 */
	public final void addAccount(String label){
		String[] tmp=new String[accountCount+1];
		for(int i=0;i<accountCount;i++){
			tmp[i]=accountNames[i];
		}
		tmp[accountCount]=label;
		accountCount++;
		accountNames=tmp;
	}

	private void showHelp(){
		state=8;
		// Starts the help text at the top.
		maxPage=0;
		showMsg();
	}

	/**
	 * Account n uses record id n+1, because ids start at 1. A leading int of 0 marks an empty
	 * slot. When a slot is filled, it loads username and password into the fields as a side
	 * effect.
	 */
	private boolean hasUserInfo(int index){
		boolean b=false;
		try{
			RecordStore store=RecordStore.openRecordStore("userinfo",true);
			int count=store.getNumRecords();
			if(count>index){
				ByteArrayInputStream bais=new ByteArrayInputStream(store.getRecord(index+1));
				DataInputStream dis=new DataInputStream(bais);
				b=dis.readInt()>0;
				if(b){
					username=dis.readUTF();
					password=dis.readUTF();
				}
				dis.close();
				bais.close();
			}
			store.closeRecordStore();
		}
		catch(RecordStoreException re){
			System.out.println(re);
			re.printStackTrace();
		}
		catch(IOException ie){
			ie.printStackTrace();
		}
		return b;
	}

	private void saveUserInfo(String username, String password){
		try{
			RecordStore store=RecordStore.openRecordStore("userinfo",true);
			DataOutputStream dos;
			ByteArrayOutputStream baos;
			byte[] record;
			int count=store.getNumRecords();
			// Pads with empty entries so the credentials land at id selected+1. Example: 1 record
			// and selected 3 add empty ids 2 and 3, then the credentials at id 4.
			if(count<=selected){
				if(count<selected){
					// pad missing records with empty entries
					for(int i=count;i<selected;i++){
						baos=new ByteArrayOutputStream();
						dos=new DataOutputStream(baos);
						dos.writeInt(0);
						record=baos.toByteArray();
						store.addRecord(record,0,record.length);
						dos.close();
						baos.close();
					}
				}
				baos=new ByteArrayOutputStream();
				dos=new DataOutputStream(baos);
				dos.writeInt(1);
				dos.writeUTF(username);
				dos.writeUTF(password);
				record=baos.toByteArray();
				store.addRecord(record,0,record.length);
				dos.close();
				baos.close();
			}
			else{
				baos=new ByteArrayOutputStream();
				dos=new DataOutputStream(baos);
				dos.writeInt(1);
				dos.writeUTF(username);
				dos.writeUTF(password);
				record=baos.toByteArray();
				// The slot already exists, so it is overwritten in place.
				store.setRecord(selected+1,record,0,record.length);
				dos.close();
				baos.close();
			}
			store.closeRecordStore();
		}
		catch(RecordStoreException re){
			System.out.println(re);
			re.printStackTrace();
		}
		catch(IOException ie){
			ie.printStackTrace();
		}
	}

	private void exit(){
		if(mailbox!=null){
			mailbox.cancel();
		}
		// run sees this on its next tick, leaves the loop and exits the app.
		isRun=false;
	}
}
