/*
 * Drives the whole client screen: paint draws whichever screen screenId names, overlays the
 * MenuForm that menuId selects, and then rebuilds the soft-key commands from both. commandAction
 * and handleKey turn commands and key presses into screen changes, TextBox edits and
 * ConnectionManager requests, and dialogState records what a pending editor or confirmation is
 * for. A worker thread started by the constructor waits for the first splash paint, builds the
 * menus and connection in initUi, and afterwards runs camera calibration or blinks the header
 * while busy. Settings persist as one decimal-text record per RMS store. Most state is static and
 * shared with other classes, and cleanup puts it back to its start values.
 */
package app.protocol;

import app.dispatch.BaseCanvas;
import app.dispatch.DisplayManager;
import app.dispatch.ResourceUtil;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.protocol.com.projectgoth.Roshan.Main;

public class ChatCanvas extends BaseCanvas
	implements CommandListener, Runnable
{
	/**
	 * Set once from the canvas size in the constructor; static so other screen classes can lay out
	 * against the same dimensions.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * headerHeight is the small-font text height plus 4 pixels.
	 */
	public static int headerHeight;
	/**
	 * Everything below the header; e.g. a 208-pixel screen with 14-pixel text gives a header of 18
	 * and a list height of 190.
	 */
	public static int listHeight;

	/**
	 * Queue of incoming contact requests; paint turns the first element into the request popup
	 * whenever the roster or a chat is showing, and both accept and reject act on firstElement.
	 */
	public Vector pendingRequests = new Vector();

	private Main midlet;

	/**
	 * Both are created by initUi on the worker thread, so they stay null until the splash has been
	 * painted once or the 10-second startup wait has passed.
	 */
	public RosterView rosterView = null;
	public ContactList rosterModel = null;
	/**
	 * Exists only while the camera screen (44) is in use; closing that screen releases it and sets
	 * it back to null.
	 */
	private CameraCapture cameraCapture = null;

	/**
	 * Created and started in initUi; openSession and every network action in commandAction go
	 * through this single instance.
	 */
	private ConnectionManager connection = null;
	/**
	 * Page-browsing session for screens 43, 45 and 47; openSession replaces it for each page load,
	 * and feedData forwards incoming bytes into whichever one is current.
	 */
	private LoginSession loginSession = null;
	private StorageReader storageReader = null;
	/**
	 * Shown while the camera previews; it carries its own Capture and Close commands, both routed
	 * to this canvas's commandAction.
	 */
	public Form cameraForm = new Form("Camera");

	/**
	 * Form for full-screen form screens; paint rebuilds it whenever its own screenId no longer
	 * matches the static screenId.
	 */
	public FormPage currentPage = null;
	/**
	 * Form for the popup-style screens 1, 8, 12, 18, 35 and 48, which paint draws instead of
	 * currentPage on those ids.
	 */
	public FormPage popupPage = null;

	public ContactGroup currentGroup;
	public Buddy currentContact;

	/**
	 * Room records listed by showChatRooms; each is an AttributeRecord read for a name and two
	 * counts, and the list is cleared before a fresh room request.
	 */
	public Vector chatRooms = new Vector();
	/**
	 * Used as a stack: the last element is the file notice that paint shows and that OK or No
	 * consumes.
	 */
	private Vector pendingPackets = new Vector();

	/**
	 * Nesting counter for startBusy and endBusy; the header keeps blinking until it falls back to
	 * zero or below.
	 */
	public int busyCount = 0;
	/**
	 * Image progress for the page being loaded; paint compares the two to move loadStage from 2 to
	 * 3.
	 */
	public static int imageTotal = 0;
	public static int imageLoaded = 0;
	/**
	 * Read by the worker loop: while true and no calibration is running it toggles blinkOn and
	 * repaints the header every 750 ms.
	 */
	public static boolean animating = false;
	/**
	 * True until initUi has run; paint draws only the splash while it is set, since menus, views
	 * and commands do not exist yet.
	 */
	public static boolean loading = true;
	/**
	 * Keeps the worker in the calibration loop; captureStep below is the next camera size to try,
	 * 1 to 8, and reaching 9 ends the run.
	 */
	public static boolean capturing = false;
	public static int cameraStage = 1;
	public static int captureStep = 1;
	/**
	 * Selects the external IM service for setup, sign-in and removal as 0x55, 0x56 or 0x57; the
	 * initial 1 matches none of them.
	 */
	public int protocol = 1;

	public static String ownNumber;
	
	public static boolean activated;
	public static boolean msnChatEnabled = false;
	public static boolean yahooChatEnabled = false;
	public static boolean aimChatEnabled = false;
	public static boolean msnSaved = false;
	public static boolean yahooSaved = false;
	public static boolean aimSaved = false;
	public static boolean showOffline = false;

	/**
	 * Page number for room listings; showChatRooms resets it to 1 and the paging items move it up
	 * or down before each request.
	 */
	public static int roomPage = 1;

	public static String userAgent = null;

	/**
	 * When 1, captureSnapshot shrinks the preview to 120x160 before taking snapshots.
	 */
	public static int cameraMode = 0; 
	
	/**
	 * Login announcement: with type 1 the text is shown as an alert, with any other type
	 * announcementUrl is opened as a page.
	 */
	public static String announcement = null;
	public static byte announcementType = 1;
	/**
	 * URL to surface on the next paint outside a text editor: type 1 shows it as an info alert,
	 * other types open it as a page, and paint clears it after either.
	 */
	public static String pendingUrl = null;
	public static byte pendingUrlType = (byte)1;

	public static String fallbackTitle = null;
	public static String fallbackUrl = null;

	public static boolean refreshFlag = false;

	/**
	 * Search term of the last room search, reused when paging so the next or previous page stays
	 * filtered; null for unfiltered listings.
	 */
	private String roomFilter;

	/**
	 * Set to 0 while login steps through service setup, 2 when setup is reached from the IM menu,
	 * 3 during removal and 4 once sign-in is finished or abandoned; the Back handlers branch on
	 * it.
	 */
	public int connectStage = 0;

	/**
	 * When set on a page screen, Select and FIRE activate the page's selected item through
	 * loginSession instead of opening the page menu.
	 */
	public static boolean menuLocked = false;

	/**
	 * Result of the last loginSession.paintProgress call; it decides whether the page menu offers
	 * a Continue entry.
	 */
	private static boolean canContinue = false;

	public static int loadStage = 0; //0 waiting, 1 page received, 2 loading images, 3 done

	public Vector history = new Vector();
	/**
	 * Keys 0 to 51 hold 12x12 tiles loaded on demand; key 52 holds the 118x62 splash stored by the
	 * constructor.
	 */
	public static Hashtable iconCache = new Hashtable();

	/**
	 * Flipped by the worker every 750 ms while animating, with only the header strip repainted.
	 */
	public boolean blinkOn = false;

	/**
	 * Runs run() for the canvas lifetime; it waits on this canvas as its monitor, so notify calls
	 * on this object wake it.
	 */
	private Thread worker;

	/**
	 * 0 means no popup menu; any positive id selects a MenuForm through getActiveMenu and decides
	 * which soft keys paint adds.
	 */
	private int menuId = 0;

	/**
	 * Records what the pending TextBox or confirmation is for; Continue and Back both switch on
	 * it, so each flow sets it before opening its editor or dialog.
	 */
	public static int dialogState = 0;

	/**
	 * Replaced by each openTextBox call and by the Write command; commandAction compares
	 * display.getCurrent() against it to tell that an editor is up.
	 */
	private TextBox textBox;

	public DisplayManager display;

	/**
	 * smsText also carries values between steps of other flows, such as the mobile number before
	 * the display-name editor and a username waiting for a group choice.
	 */
	public static String smsText = "", callbackNumber = "";

	/**
	 * needsActivation is reused by the add and accept flows as a yes/no flag passed to the
	 * connection; shareMobile holds the accept popup's share checkbox.
	 */
	private static boolean needsActivation = false, shareMobile = false;

	/**
	 * Identifies which screen paint draws and how keys and commands behave; other classes read and
	 * set it too.
	 */
	public static int screenId;
	public static String lastInput = "";
	/**
	 * Account record for external IM details; setup and removal add keyed values to it before
	 * saveProfile, and Add/Edit IM fetches it first when it is null.
	 */
	public AttributeRecord profile = null;

	public static String scrapbookUrl = null;
	public static String announcementUrl = null;
	public static String accountUrl = null;
	public static String communityUrl = null;
	public static String profileUrl = null;
	public static String mailUrl = null;

	public static int mailCount = 0;

	/**
	 * paint removes every one of these on each call and adds back only those for the current
	 * state; currentCommand is what FIRE triggers.
	 */
	private Command closeCommand, menuCommand, writeCommand, backCommand;
	private Command selectCommand, continueCommand, sendCommand, editCommand;
	private Command finishCommand, exitCommand, currentCommand, unblockCommand;
	private Command captureCommand, blankCommand, okCommand, noCommand;

	/**
	 * Built once in initUi and reused; chatMenu and groupMenu have their first item rewritten
	 * before each showing.
	 */
	private MenuForm chatMenu, groupMenu, settingsMenu, addGroupMenu, roomMenu, mailMenu;

	public MenuForm confirmMenu;

	/**
	 * Rebuilt for each transient menu; getActiveMenu returns it for every menu id that has no
	 * dedicated field.
	 */
	public MenuForm dynamicMenu;

	/**
	 * These map to menu ids 23, 21 and 20 respectively in getActiveMenu.
	 */
	public MenuForm inviteMenu = null;
	public MenuForm errorMenu = null;
	public MenuForm infoMenu = null;

	public static String amountLabel = "Amount (AUD$)";

	/**
	 * Graphics of a 1x1 image kept only for font metrics, so textHeight can be measured before the
	 * canvas is ever painted.
	 */
	public static Graphics measureGraphics = Image.createImage(1,1).getGraphics();

	/**
	 * smallFont holds the medium proportional face and boldFont the large plain one; neither is
	 * bold.
	 */
	public static Font smallFont;
	public static Font boldFont;
	/**
	 * Height of the small font taken from measureGraphics, the base of headerHeight.
	 */
	public int textHeight = 0;

	public ChatCanvas(Main midlet) {
		this.midlet = midlet;

		// The worker starts before any UI exists; run() first waits on this canvas until paint's
		// splash notifies it or 10 seconds pass, then calls initUi.
		this.worker = new Thread(this);
		this.worker.start();

		display = DisplayManager.getInstance(this.midlet);

		screenWidth = getWidth();
		screenHeight = getHeight();

		// The small font is set on measureGraphics before measuring, so textHeight and the header
		// follow the small font rather than the two fonts assigned next.
		measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		
		textHeight = getFontHeight(measureGraphics);
		// Example: 14-pixel text gives a header of 18 pixels; on a 208-pixel screen the list area
		// below is 190.
		headerHeight = textHeight + 4;
		listHeight = screenHeight - headerHeight;

		Image img = null;
		try {
			// Loads the splash sheet; any exception from the load is caught and ignored.
			img = ResourceUtil.loadImage("/k.png", -115, 0);
		}catch(Exception e){};

		// 118x62 = 7316 ints; stored under key 52 so getIconPixels returns it without going
		// through the 12x12 tile loader, which skips that index.
		int[] pixels = new int[118*62];
		img.getRGB(pixels, 0, 118, 0, 0, 118, 62);
		iconCache.put(new Integer(52), pixels);

	}

	/**
	 * Uses the baseline position as the line height unless it is 4 or less, in which case the full
	 * font height is used; e.g. baseline 11 and height 14 give 11, while baseline 3 and height 14
	 * give 14.
	 */
	public static int getFontHeight(Graphics g) {
		return (g.getFont().getBaselinePosition() <= 4 ? g.getFont().getHeight() : g.getFont().getBaselinePosition());
	}

	/**
	 * Icons 0 to 51 are loaded lazily as 12x12 tiles from a 5-column sheet. Indexes outside 0..52
	 * return null. Worked example: i=7 gives x 12, y 24.
	 */
	public static int[] getIconPixels(int i) {

		// Index 52 is never loaded here because the constructor already cached the splash under
		// it; any other miss loads one tile, passing i/5 times 12 as the first offset and i%5
		// times 12 as the second.
		if(i < 0 || i > 52) return null;
		else if(i != 52 && iconCache.get(new Integer(i)) == null)
			loadIconPixels((i/5)*12, (i%5)*12, new Integer(i));
		return (int[])(iconCache.get(new Integer(i)));

	}

	/**
	 * The first offset is passed as getRGB's x and the second as y. Each call reloads the whole
	 * sheet, so the cache stops repeat loads.
	 */
	public static void loadIconPixels(int x, int y, Integer key) {
		Image img = null;
		try {
			// Any exception from loading the sheet is caught and ignored.
			img = ResourceUtil.loadImage("/j.png", -115, 0);
		}catch(Exception e){};

		// 144 ints: one 12x12 tile copied from the given offsets with a scan length of 12.
		int[] pixels = new int[12*12];
		img.getRGB(pixels, 0, 12, x, y, 12, 12);
		iconCache.put(key, pixels);
		pixels = null;
	}

	/**
	 * Increments inside the monitor and notifies, so a worker idle in its 30-second wait starts
	 * blinking at once instead of at the end of the wait.
	 */
	public void startBusy() {
		synchronized(this) {
			busyCount++;
			animating = true;
			try {
				this.notify();
			}catch(Exception e){};
		}
	}

	public void endBusy() {
		synchronized(this) {
			busyCount--;
			// Animation stops only when every startBusy has been matched; e.g. two starts and one
			// end leave busyCount at 1 and the header still blinking.
			if(busyCount <= 0) {
				animating = false;
			}
		}
	}

	public void feedData(byte[] data, int offset, int length) {
		// Bytes that arrive while no session exists are dropped.
		if(loginSession != null) loginSession.appendData(data, offset, length);
	}

	public void setMenuId(int id) {
		this.menuId = id;
	}

	public int getMenuId() {
		return this.menuId;
	}

	//Always uses the current connection object
	public void openSession(String url, String postData, int screen)
	{
		// Resets loading progress so paint shows Loading... until the new page data arrives.
		loadStage = 0;
		// Each page load gets a fresh session bound to the current connection; the previous
		// session is simply replaced.
		loginSession = new LoginSession(this, connection);
		// The normalized form is stored on the session class, while the request below sends the
		// url exactly as passed.
		LoginSession.currentUrl = Utils.normalizeUrl(url);
		screenId = screen;
		// Menu id 0 closes any popup so the new page is not hidden behind a menu.
		setMenuId(0);

		// Request 998 carries the url and optional post data; load is called only after the
		// request call returns.
		connection.sendRequest((short)998, url, postData);
		loginSession.load();

		repaint();
	}

	/**
	 * Any other value, including the initial protocol 1, gives null.
	 */
	public String getProtocolName() {
		return protocol == 0x55 ? "MSN" : (protocol == 0x56 ? "Yahoo!" : (protocol == 0x57 ? "AIM" : null));
	}

	/**
	 * Runs once on the worker thread; the model must exist before the view, which takes it as an
	 * argument.
	 */
	private void initUi() {
		rosterModel = new ContactList(this);
		rosterView = new RosterView(this, rosterModel);

		// OK-type and BACK-type commands below are placed on soft keys by the platform; paint
		// decides which of them are attached at any moment.
		sendCommand = new Command("Send", Command.OK, 1);
		menuCommand = new Command("Menu", Command.OK, 1);
		selectCommand = new Command("Select", Command.OK, 1);
		editCommand = new Command("Edit", Command.OK, 1);
		continueCommand = new Command("Continue", Command.OK, 1);
		finishCommand = new Command("Finish", Command.OK, 1);
		unblockCommand = new Command("Unblock", Command.OK, 1);
		blankCommand = new Command(" ", Command.OK, 1);
		captureCommand = new Command("Capture", Command.OK, 1);

		writeCommand = new Command("Write", Command.BACK, 1);
		closeCommand = new Command("Close", Command.BACK, 1);
		backCommand = new Command("Back", Command.BACK, 1);
		exitCommand = new Command("Exit", Command.BACK, 1);
		okCommand = new Command("Ok", Command.OK, 1);
		noCommand = new Command("No", Command.BACK, 1);

		// Commands on the canvas, on cameraForm and on every TextBox all come back to
		// commandAction.
		this.setCommandListener(this);

		// Menu id 1 for contact rows; item 0 is replaced with Chat, Send Mail or a disabled Chat
		// before each showing, so the order of these entries matters.
		chatMenu = new MenuForm(this, 1, "Menu", 0);
		chatMenu.addItem(-1, "Chat", (byte)1, null, -1);
		chatMenu.addItem(-1, null, (byte)1, null, -1);
		chatMenu.addItem(-1, "Make Call", (byte)1, null, -1);
		chatMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
		chatMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
		chatMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
		chatMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
		chatMenu.addItem(-1, null, (byte)1, null, -1);
		chatMenu.addItem(-1, "View Profile", (byte)1, null, -1);
		chatMenu.addItem(-1, "View Details", (byte)1, null, -1);
		chatMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
		chatMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
		chatMenu.addItem(-1, "Add Group", (byte)1, null, -1);
		chatMenu.addItem(-1, "Delete Contact", (byte)1, null, -1);
		chatMenu.addItem(-1, "Move to Group", (byte)1, null, -1);
		chatMenu.addItem(-1, null, (byte)1, null, -1);
		chatMenu.addItem(-1, "My Profile", (byte)1, null, -1);
		chatMenu.addItem(-1, "My Account", (byte)1, null, -1);
		chatMenu.addItem(-1, "Other IM", (byte)1, null, -1);
		chatMenu.addItem(-1, "Settings", (byte)1, null, -1);
		chatMenu.addItem(-1, "Exit", (byte)1, null, -1);

		// Menu id 2 for group rows; item 0 becomes Expand or Collapse according to the selected
		// group.
		groupMenu = new MenuForm(this, 2, "Menu", 0);
		groupMenu.addItem(-1, "Collapse", (byte)1, null, -1);
		groupMenu.addItem(-1, null, (byte)1, null, -1);
		groupMenu.addItem(-1, "Make Call", (byte)1, null, -1);
		groupMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
		groupMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
		groupMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
		groupMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
		groupMenu.addItem(-1, null, (byte)1, null, -1);
		groupMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
		groupMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
		groupMenu.addItem(-1, "Add Group", (byte)1, null, -1);
		groupMenu.addItem(-1, "Rename Group", (byte)1, null, -1);
		groupMenu.addItem(-1, "Delete Group", (byte)1, null, -1);
		groupMenu.addItem(-1, null, (byte)1, null, -1);
		groupMenu.addItem(-1, "My Profile", (byte)1, null, -1);
		groupMenu.addItem(-1, "My Account", (byte)1, null, -1);
		groupMenu.addItem(-1, "Other IM", (byte)1, null, -1);
		groupMenu.addItem(-1, "Settings", (byte)1, null, -1);
		groupMenu.addItem(-1, "Exit", (byte)1, null, -1);

		// Menu id 10 for the chat-room row and, below, id 39 for the mail row, each opening with
		// its own first action that FIRE selects directly.
		roomMenu = new MenuForm(this, 10, "Menu", 0);
		roomMenu.addItem(-1, "Open Chat Rooms", (byte)1, null, -1);
		roomMenu.addItem(-1, null, (byte)1, null, -1);
		roomMenu.addItem(-1, "Make Call", (byte)1, null, -1);
		roomMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
		roomMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
		roomMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
		roomMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
		roomMenu.addItem(-1, null, (byte)1, null, -1);
		roomMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
		roomMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
		roomMenu.addItem(-1, "Add Group", (byte)1, null, -1);
		roomMenu.addItem(-1, null, (byte)1, null, -1);
		roomMenu.addItem(-1, "My Profile", (byte)1, null, -1);
		roomMenu.addItem(-1, "My Account", (byte)1, null, -1);
		roomMenu.addItem(-1, "Other IM", (byte)1, null, -1);
		roomMenu.addItem(-1, "Settings", (byte)1, null, -1);
		roomMenu.addItem(-1, "Exit", (byte)1, null, -1);

		mailMenu = new MenuForm(this, 39, "Menu", 0);
		mailMenu.addItem(-1, "Open Mail", (byte)1, null, -1);
		mailMenu.addItem(-1, null, (byte)1, null, -1);
		mailMenu.addItem(-1, "Make Call", (byte)1, null, -1);
		mailMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
		mailMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
		mailMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
		mailMenu.addItem(-1, null, (byte)1, null, -1);
		mailMenu.addItem(-1, "My Account", (byte)1, null, -1);
		mailMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
		mailMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
		mailMenu.addItem(-1, "Other IM", (byte)1, null, -1);
		mailMenu.addItem(-1, null, (byte)1, null, -1);
		mailMenu.addItem(-1, "Add Group", (byte)1, null, -1);
		mailMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
		mailMenu.addItem(-1, "Settings", (byte)1, null, -1);
		mailMenu.addItem(-1, "Exit", (byte)1, null, -1);

		// Menu id 3; items 0, 1 and 3 are later updated by index (password, sound, connection
		// mode), so their positions must stay fixed.
		settingsMenu = new MenuForm(this, 3, "Settings", 0);
		settingsMenu.addItem(-1, "Save Password", (byte)1, "ON", -1);
		// The byte argument is 1 on selectable entries and 2 where the action is withheld, as for
		// camera entries on devices without camera support.
		settingsMenu.addItem(-1, "Sound", (byte)1, readSetting(2)==1?"ON":"OFF", -1);
		settingsMenu.addItem(-1, "Blocked Users", (byte)1, null, -1);
		// Placeholder text; the Settings handler writes the live connection mode into this item
		// each time the menu opens.
		settingsMenu.addItem(-1, "Current Conn.", (byte)2, "HTTP", -1);
		settingsMenu.addItem(-1, "Camera Settings", Utils.isCameraSupported()?(byte)1:(byte)2, null, -1);
		settingsMenu.addItem(-1, "Camera Retest", Utils.isCameraSupported()?(byte)1:(byte)2, null, -1);
		settingsMenu.addItem(-1, "About mig33", (byte)1, null, -1);

		cameraForm.addCommand(captureCommand);
		cameraForm.addCommand(closeCommand);
		cameraForm.setCommandListener(this);

		// Created after the menus because it receives the roster model and view built above.
		connection = new ConnectionManager(this, midlet, rosterModel, rosterView);
		connection.start();
		
		// With stored credentials the login form opens pre-filled, with the password only when
		// setting 1 is on; otherwise the first-run popup 48 is shown.
		if(ConnectionManager.hasCredentials()) {
			currentPage = new FormPage("mig33", 15, null);
			currentPage.setCredentials(ConnectionManager.credentials[0], 
				readSetting(1)==0?null:ConnectionManager.credentials[1]);
			screenId = 15;
		} else {
			popupPage = new FormPage("mig33", 48, null);
			screenId = 48;
		}

	}

	public void paint(Graphics g) {

		// The splash is centred: x is half the width minus 59 (half of 118) and y half the height
		// minus 34; e.g. a 176x208 screen gives 29,70.
		if(loading) {
			g.drawRGB(getIconPixels(52), 0, 118, screenWidth / 2 - 59, 
				screenHeight / 2 - 34, 118, 62, true);
			g.drawString("Loading...", screenWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.TOP);
			// Wakes the worker waiting in run so initUi starts right after the first splash frame.
			synchronized(this) {
				try {this.notify();}catch(Exception e){};
			}
			// Nothing else may be drawn yet, since views, menus and commands are built by initUi.
			return;
		}

		//pending contact requests and messages
		if(!pendingRequests.isEmpty() && (screenId == 10 || screenId == 6)) {
			// The popup shows only the first queued request; later ones wait until the first is
			// removed from the queue.
			synchronized(pendingRequests) {
				popupPage = new FormPage("Contact Request", 8, pendingRequests.elementAt(0).toString());
				screenId = 8;
				setMenuId(0);
			}
		} else if(pendingUrl != null && display.getCurrent() != textBox) {

			// Non-info URLs open as a page on screen 47 and painting stops here, since openSession
			// repaints; info URLs become an alert with menu id 20 over the current screen.
			if(pendingUrlType != 1) {	
				openSession(pendingUrl, null, 47);
				pendingUrl = null;
				return;
			} else {
				showAlert(pendingUrl, 43, "Info", 0, screenId, 20);
				pendingUrl = null;
			}
		} 

		//10 is the contact list, 6 an open chat
		if(screenId == 10 || screenId == 6) {
			// The view draws the header; the list area below is then filled blue, a white inset is
			// drawn 2 pixels in, and the clip keeps list content from overwriting the frame.
			rosterView.paint(g);

			g.setColor(142, 179, 231);
			g.fillRect(0, headerHeight, screenWidth, screenHeight - headerHeight);

			g.setColor(255, 255, 255);
			g.fillRect(2, headerHeight + 2, screenWidth - 4, listHeight - 4);
			g.setClip(2, headerHeight + 2, screenWidth - 4, listHeight - 4);

			// Focus index -1 means no chat is open, so the contact list is drawn; otherwise the
			// focused chat member draws itself.
			if(rosterView.getFocusIndex() == -1)
				rosterModel.paint(g);
			else
				rosterView.getMember(rosterView.getFocusIndex()).paint(g);

			// While any file notice is pending, the newest one becomes the File Received menu 37
			// on each paint, with its text from field 0x04; OK and No consume it.
			if(!pendingPackets.isEmpty()) {
				synchronized(pendingPackets) {
					AttributeRecord record = getLastPendingPacket();

					dynamicMenu = new MenuForm(this, 37, "File Received", 0);
					dynamicMenu.setMessage(record.getString((short)0x04));
					setMenuId(37);
				}
			}

			// Dark lines on the left and top and light ones on the right and bottom give the list
			// a sunken border.
			g.setColor(51, 85, 153);
			g.drawLine(2, headerHeight + listHeight - 2, 2, headerHeight + 2);
			g.drawLine(2, headerHeight + 2, screenWidth - 2, headerHeight + 2);

			g.setColor(136, 170, 221);
			g.drawLine(screenWidth - 2, headerHeight + 2, screenWidth - 2, headerHeight + listHeight - 2);
			g.drawLine(screenWidth - 2, headerHeight + listHeight - 2, 2, headerHeight + listHeight - 2);

		} else if(screenId == 43 || screenId == 47 || screenId == 45) {
			// Stage 1 renders the received page once; pages with images move to stage 2, others
			// straight to 3, and a rendering exception also ends at 3 with an error status.
			if(loadStage == 0) LoginSession.statusText = "Loading...";
			else if(loadStage == 1 && LoginSession.pageData != null) {
				try {
					loginSession.paint(g);
					if(imageTotal > 0) {
						LoginSession.statusText = "Loading Images " + imageLoaded + "/" + imageTotal;
						loadStage = 2;
					} else
						loadStage = 3;
				}catch(Exception e){
					loadStage = 3;
					LoginSession.statusText = "Error loading";
				}
			} else if(loadStage == 2) {
				// The test is strictly greater, so with imageTotal 3 loading completes only once
				// imageLoaded reaches 4.
				if(imageLoaded > imageTotal) {
					LoginSession.statusText = "Loading Complete";
					loadStage = 3;
				} else {
					LoginSession.statusText = "Loading Images " + imageLoaded + "/" + imageTotal;
				}
			}

			// finish is called on every paint while the stage is 3, and canContinue is refreshed
			// from the progress bar on each paint of these screens.
			if(loadStage == 3) loginSession.finish();
			canContinue = loginSession.paintProgress(g);
		}
		else if(screenId == 44) {
			// Nothing is drawn until capture has started, that is state 1 or above.
			if(cameraCapture.captureState >= 1)
				cameraCapture.paint(g);
		}
		else if(screenId == 46) storageReader.paint(g);
		else {			
			// Only the listed ids get a new page; an id without a case keeps the existing
			// currentPage.
			if(currentPage == null || currentPage.screenId != screenId)
				switch(screenId) {
				case 3:
					currentPage = new FormPage("Add Contact", screenId, null);
					break;                         
				case 4:
					currentPage = new FormPage("Add mig33 contact", screenId, null);
					break;                         
				case 9:
					currentPage = new FormPage("Contact Details", screenId, null);
					break;                         
				case 11:
					currentPage = new FormPage("Create Room", screenId, null);
					break;                         
				case 13:
					currentPage = new FormPage("Connection Type", screenId, null);
					break;                         
				case 14:
					currentPage = new FormPage("Forgot Details", screenId, null);
					break;                         
				case 15:
					currentPage = new FormPage("Login", screenId, null);
					// Called before the credentials are read, as initUi does; the password is
					// filled only when setting 1 is on.
					ConnectionManager.hasCredentials();
					currentPage.setCredentials(ConnectionManager.credentials[0], 
						readSetting(1)==1?ConnectionManager.credentials[1]:null); 
					break;
				case 17:
					currentPage = new FormPage("Make Call", screenId, null); 
					break;
				case 22:
					String protSetup = protocol == 0x55 ? "MSN Setup" : (protocol == 0x56 ? "Yahoo! Setup" : "AIM Setup");
					currentPage = new FormPage(protSetup, screenId, getProtocolName()); 
					break;
				case 23:
					currentPage = new FormPage("Invite Friend", screenId, null); 
					break;
				case 34:
					currentPage = new FormPage("Search Room", screenId, null); 
					break;                         
				case 40:
					currentPage = new FormPage("Resend Code", screenId, null); 
					break;
				case 41:
					currentPage = new FormPage("Activate Account", screenId, null);
					break;
				case 42:
					// The title depends on the page being replaced: coming from the login form
					// gives the connection-type title, anything else the first-run title.
					currentPage = new FormPage(currentPage.screenId == 15 ? "Connection Type" : "mig33", 
						screenId, null); 
					break;
				}

			// Only screens 8, 1 and 48 build their popup here; 12, 18 and 35 draw whatever
			// popupPage already holds.
			if(popupPage == null || popupPage.screenId != screenId) {
				if(screenId == 8)
					popupPage = new FormPage("Contact Request", screenId, " "); 
				else if(screenId == 1)
					popupPage = new FormPage("About mig33", screenId, null); 
				else if(screenId == 48)
					popupPage = new FormPage("mig33", screenId, null); 
			}

			switch(screenId) {
			case 1:
			case 8:
			case 12:
			case 18:
			case 35:
			case 48:
				popupPage.paint(g);
				break;
			default:
				currentPage.paint(g);
			}
		}

		// The menu is centred in the list area with a grey shadow 3 pixels down and right; e.g. a
		// 120-pixel menu on a 176-pixel screen starts at x 28 with its shadow at 31, and the clip
		// then confines drawing to the menu.
		MenuForm form = getActiveMenu();
		if(form != null)
		{
			g.setColor(0xa0, 0xa0, 0xa0);
			g.fillRect((screenWidth - form.width) / 2 + 3, 
				(listHeight - form.height) / 2 + headerHeight + 3, 
				form.width, form.height);
			g.setClip((screenWidth - form.width) / 2,
				(listHeight - form.height) / 2 + headerHeight, 
				form.width, form.height);
			form.paint(g);
		}

		// Every command is removed first so the set attached afterwards matches only the current
		// state.
		removeCommand(selectCommand);
		removeCommand(menuCommand);
		removeCommand(writeCommand);
		removeCommand(closeCommand);
		removeCommand(finishCommand);
		removeCommand(editCommand);
		removeCommand(continueCommand);
		removeCommand(exitCommand);
		removeCommand(backCommand);
		removeCommand(unblockCommand);
		removeCommand(blankCommand);
		removeCommand(captureCommand);
		removeCommand(okCommand);
		removeCommand(noCommand);

		// With a menu open, commands depend on the menu: ids 20 and 37 get no Back, ids 21, 23 and
		// 40 get a blank key plus Back, and the rest get their action plus Back.
		if(menuId > 0) {
			switch(menuId) {
			case 8:
				addCommand(finishCommand);
				currentCommand = finishCommand;
				break;
			case 20:
				addCommand(continueCommand);
				currentCommand = continueCommand;
				return;
			case 21:
			case 23:
			case 40:
				addCommand(blankCommand);
				addCommand(backCommand);
				currentCommand = backCommand;
				return;
			case 22:
				addCommand(continueCommand);
				currentCommand = continueCommand;
				break;
			case 34:
				addCommand(unblockCommand);
				currentCommand = unblockCommand;
				break;
			case 37:
				addCommand(okCommand);
				addCommand(noCommand);
				return;
			default:
				addCommand(selectCommand);
				currentCommand = selectCommand;
				break;
			}
			addCommand(backCommand);
			return;
		}

		// With no menu open, commands follow the screen.
		switch(screenId) {
		case 1:
		case 12:
		case 18:
		case 35:
			addCommand(blankCommand);
			addCommand(closeCommand);
			currentCommand = closeCommand;
			break;
		case 3:
		case 4:
		case 9:
		case 11:
		case 13:
		case 14:
		case 15:
		case 17:
		case 22:
		case 23:
		case 34:
		case 40:
		case 41:
		case 42:
			// Form screens offer Continue on an action field and Edit on any other field, so FIRE
			// edits or submits accordingly.
			if(currentPage.getFieldKind(currentPage.getFocusIndex()) == FormPage.ACTION){
				addCommand(continueCommand);
				currentCommand = continueCommand;
			} else {
				addCommand(editCommand);
				currentCommand = editCommand;
			}

			// Login (15), activation (41) and connection type (42) have no Back here; login and
			// the connection page not opened from login get Exit instead, and the one opened from
			// login gets Back.
			if(screenId != 41 && screenId != 15 && screenId != 42)
				addCommand(backCommand);

			if(screenId == 15 || 
					(screenId == 42 && currentPage.title.equals("mig33")))
				addCommand(exitCommand);
			else if(screenId == 42 && 
					currentPage.title.equals("Connection Type")){
				addCommand(backCommand);
			}

			break;
		case 6:
			addCommand(menuCommand);
			addCommand(writeCommand);
			currentCommand = writeCommand;
			break;
		case 8:
			if(popupPage.getFieldKind(popupPage.getFocusIndex()) == FormPage.ACTION){
				addCommand(continueCommand);
				currentCommand = continueCommand;
			} else {
				addCommand(editCommand);
				currentCommand = editCommand;
			}
			addCommand(backCommand);

			break;
		case 10:
			addCommand(menuCommand);
			currentCommand = menuCommand;
			break;
		case 43:
		case 45:
		case 47:
			// A locked page offers Select and Back; an unlocked one offers Menu and Close.
			if(menuLocked) {
				addCommand(selectCommand);
				currentCommand = selectCommand;
				addCommand(backCommand);
			} else {
				addCommand(menuCommand);
				currentCommand = menuCommand;
				addCommand(closeCommand);
			}

			break;
		case 44:
			// Continue appears only after a photo has been taken, that is capture state 2.
			if(cameraCapture.captureState == 2) {
				addCommand(continueCommand);
				currentCommand = continueCommand;
			}
			addCommand(closeCommand);

			break;
		case 46:
			// State 0 is the file picker; afterwards Continue appears only once file data is
			// loaded, otherwise a blank key holds its place.
			if(storageReader.state == 0) {
				addCommand(continueCommand);
				addCommand(closeCommand);
				currentCommand = continueCommand;
			} else {
				if(storageReader.fileData != null) {
					addCommand(continueCommand);
					currentCommand = continueCommand;
				} else {
					addCommand(blankCommand);
					currentCommand = backCommand;
				}

				addCommand(backCommand);
			}

			break;
		case 48:
			// First-run popup: Continue leads to the connection-type page, Exit quits.
			currentCommand = continueCommand;
			addCommand(continueCommand);
			addCommand(exitCommand);

			break;
		}
	}

	//Reads a numeric setting, storing its default on first use
	public static int readSetting(int setting) {
		// Default returned when nothing else sets it; each setting lives alone as decimal text in
		// record 1 of its own store.
		int value = 1;
		RecordStore rs = null;
		try {
			// Setting numbers outside this list leave rs null; the resulting exception is caught
			// and 1 is returned.
			switch(setting) {
			case 1:
				rs = ResourceUtil.openStore("Save Password", true, -115, 0);break;
			case 2:
				rs = ResourceUtil.openStore("Sound", true, -115, 0);break;
			case 4:
				rs = ResourceUtil.openStore("MSN", true, -115, 0);break;
			case 5:
				rs = ResourceUtil.openStore("Yahoo!", true, -115, 0);break;
			case 6:
				rs = ResourceUtil.openStore("Show offline contacts", true, -115, 0);break;
			case 7:
				rs = ResourceUtil.openStore("AIM", true, -115, 0);break;
			case 8:
				rs = ResourceUtil.openStore("Camera Settings", true, -115, 0);break;
			case 9:
				rs = ResourceUtil.openStore("Camera Calibration", true, -115, 0);break;
			case 10:
				rs = ResourceUtil.openStore("TCP", true, -115, 0);break;
			}		

			byte[] data = null; 
			// The first read of a setting writes its default: service flags 4, 5 and 7 copy the
			// saved-account flags, 6, 8 and 9 start at 0, 1 and 2 at 1, and 10 returns -1 without
			// writing. Example: a first readSetting(6) stores 0 and returns 0.
			if(rs.getNumRecords() == 0) {
				if(setting == 4) value = msnSaved?1:0;
				else if(setting == 5) value = yahooSaved?1:0;
				else if(setting == 6) value = 0;
				else if(setting == 7) value = aimSaved?1:0;
				else if(setting == 8) value = 0;
				else if(setting == 9) value = 0;
				else if(setting == 10) return -1;

				data = String.valueOf(value).getBytes();
				rs.addRecord(data, 0, data.length);
			} else
				value = Integer.parseInt(new String(rs.getRecord(1)));
		}catch(Exception e) {
		}finally{
			// Runs even on the early -1 return, so the store is closed on every path.
			closeStore(rs);
		}

		return value;
	}


	/**
	 * Stores value as decimal text in record 1; only setting 10 creates the record here, so for
	 * other settings readSetting must have run first or the setRecord failure is caught and
	 * nothing is saved.
	 */
	public static void writeSetting(int setting, int value) {
		RecordStore rs = null;
		try {
			switch(setting) {
			case 1:
				rs = ResourceUtil.openStore("Save Password", true, -115, 0);break;
			case 2:
				rs = ResourceUtil.openStore("Sound", true, -115, 0);break;
			case 4:
				rs = ResourceUtil.openStore("MSN", true, -115, 0);break;
			case 5:
				rs = ResourceUtil.openStore("Yahoo!", true, -115, 0);break;
			case 6:
				rs = ResourceUtil.openStore("Show offline contacts", true, -115, 0);break;
			case 7:
				rs = ResourceUtil.openStore("AIM", true, -115, 0);break;
			case 8:
				rs = ResourceUtil.openStore("Camera Settings", true, -115, 0);break;
			case 9:
				rs = ResourceUtil.openStore("Camera Calibration", true, -115, 0);break;
			case 10:
				rs = ResourceUtil.openStore("TCP", true, -115, 0);break;
			}		

			byte[] data = String.valueOf(value).getBytes();
			if(setting == 10 && rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);	
			} else
				rs.setRecord(1, data, 0, data.length);
		}catch(Exception e){
		} finally{
			closeStore(rs);
		}

	}

	/**
	 * Records per capture size whether a snapshot at that size worked (1) or failed (0); sizes 1
	 * to 8 map to the same width and height fragments captureSnapshot appends.
	 */
	public static void writeCameraSize(int size, int value) {
		RecordStore rs = null;
		try {
			switch(size) {
			case 1:
				rs = ResourceUtil.openStore("&width=120&height=160", true, -115, 0);break;
			case 2:
				rs = ResourceUtil.openStore("&width=240&height=320", true, -115, 0);break;
			case 3:
				rs = ResourceUtil.openStore("&width=288&height=352", true, -115, 0);break;
			case 4:
				rs = ResourceUtil.openStore("&width=480&height=640", true, -115, 0);break;
			case 5:
				rs = ResourceUtil.openStore("&width=160&height=120", true, -115, 0);break;
			case 6:
				rs = ResourceUtil.openStore("&width=320&height=240", true, -115, 0);break;
			case 7:
				rs = ResourceUtil.openStore("&width=352&height=288", true, -115, 0);break;
			case 8:
				rs = ResourceUtil.openStore("&width=640&height=480", true, -115, 0);break;
			}

			byte[] data = String.valueOf(value).getBytes();
			if(rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);	
			} else
				rs.setRecord(1, data, 0, data.length);
		}catch(Exception e){
		} finally{
			closeStore(rs);
		}
	}

	/**
	 * An untested size is written and read as 0, so the camera settings menu shows it as
	 * unavailable until calibration marks it 1.
	 */
	public static int readCameraSize(int size) {
		int value = 0;
		RecordStore rs = null;
		try {
			switch(size) {
			case 1:
				rs = ResourceUtil.openStore("&width=120&height=160", true, -115, 0);break;
			case 2:
				rs = ResourceUtil.openStore("&width=240&height=320", true, -115, 0);break;
			case 3:
				rs = ResourceUtil.openStore("&width=288&height=352", true, -115, 0);break;
			case 4:
				rs = ResourceUtil.openStore("&width=480&height=640", true, -115, 0);break;
			case 5:
				rs = ResourceUtil.openStore("&width=160&height=120", true, -115, 0);break;
			case 6:
				rs = ResourceUtil.openStore("&width=320&height=240", true, -115, 0);break;
			case 7:
				rs = ResourceUtil.openStore("&width=352&height=288", true, -115, 0);break;
			case 8:
				rs = ResourceUtil.openStore("&width=640&height=480", true, -115, 0);break;
			}


			byte[] data = null; 
			if(rs.getNumRecords() == 0) {
				data = String.valueOf(value).getBytes();
				rs.addRecord(data, 0, data.length);
			} else
				value = Integer.parseInt(new String(rs.getRecord(1)));
		}catch(Exception e) {
		}finally{
			closeStore(rs);
		}

		return value;
	}

	//Tries a snapshot at the given size and records whether the camera supports it
	public boolean captureSnapshot(int size)
	{

		// Opens the device camera and realises and starts the player so getSnapshot can run, then
		// tries one JPEG at the chosen size.
		Player player = null;
		String parameters = null;

		try {
			player = Manager.createPlayer("capture://video");
			player.realize();

			VideoControl videoControl = (VideoControl)player.getControl("VideoControl");

			// The display mode must be set before snapshots; the value it returns is not used.
			videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);

			if(cameraMode == 1) 
				videoControl.setDisplaySize(120, 160);

			player.start();                        
			switch(size) {
			case 1:
				parameters = "&width=120&height=160";break;
			case 2:
				parameters = "&width=240&height=320";break;
			case 3:
				parameters = "&width=288&height=352";break;
			case 4:
				parameters = "&width=480&height=640";break;
			case 5:
				parameters = "&width=160&height=120";break;
			case 6:
				parameters = "&width=320&height=240";break;
			case 7:
				parameters = "&width=352&height=288";break;
			case 8:
				parameters = "&width=640&height=480";break;
			}

			// Only the snapshot has its own catch, so an unsupported size stores 0 yet the method
			// still returns true; false means the camera itself could not be opened.
			try {
				// Sizes outside 1 to 8 take no snapshot and store nothing.
				if(parameters != null) {
					videoControl.getSnapshot("encoding=jpeg" + parameters);
					writeCameraSize(size, 1);
				}

			}catch(Exception e) {
				writeCameraSize(size, 0);
			}


		}catch(Exception e){
			return false;
		} finally{
			// The player is stopped and closed on every path so the next size can reopen the
			// camera.
			if(player != null) {
				try {
					player.stop();
				}catch(Exception e){};

				player.close();
			}
			player = null;
		}

		return true;
	}

	/**
	 * Setting 1 is the server and 2 the port; an empty store or any error gives null, and the
	 * finally block still closes the store after the early return.
	 */
	public static String readServerSetting(int setting) {
		RecordStore rs = null;
		try {
			switch(setting) {
			case 1:
				rs = ResourceUtil.openStore("Server", true, -115, 0);break;
			case 2:
				rs = ResourceUtil.openStore("Port", true, -115, 0);break;
			}		

			return rs.getNumRecords() == 0 ? null : new String(rs.getRecord(1));
		}catch(Exception e) {
		}finally{
			closeStore(rs);
		}

		return null;
	}

	/**
	 * Adds record 1 on the first write and overwrites it afterwards; errors, including a null
	 * value, are caught and ignored.
	 */
	public static void writeServerSetting(int setting, String value) {
		RecordStore rs = null;
		try {
			switch(setting) {
			case 1:
				rs = ResourceUtil.openStore("Server", true, -115, 0);break;
			case 2:
				rs = ResourceUtil.openStore("Port", true, -115, 0);break;
			}		

			byte[] data = value.getBytes();
			if(rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);	
			} else
				rs.setRecord(1, data, 0, data.length);
		}catch(Exception e){
		} finally{
			closeStore(rs);
		}

	}

	/**
	 * Accepts null and ignores close errors, so every finally block can call it unconditionally.
	 */
	public static void closeStore(RecordStore rs) {
		try {
			if(rs != null)rs.closeRecordStore();
		}catch(Exception e) {}
	}

	//Keeps the last five joined room names
	public void saveRecentEntry(String link) {
		// Exact duplicates are skipped; otherwise, with five names already stored, one is deleted
		// before the add, so the store holds at most five.
		RecordStore store = null;
		RecordEnumeration en = null;
		try {
			store = ResourceUtil.openStore("frms", true, -115, 0);
			en = store.enumerateRecords(null, null, false);

			// Compares every stored name once; returning on a match still runs the finally
			// cleanup.
			for(int n = 1; n <= store.getNumRecords(); n++) {
				if(link.compareTo(new String((en.nextRecord()))) == 0) 
					return;
			}

			// The loop consumed the enumeration, so it is reset before choosing the record to
			// delete, which is the first one the enumeration yields.
			en.reset();
			if(store.getNumRecords() >= 5)
				store.deleteRecord(en.nextRecordId());

			store.addRecord(link.getBytes(), 0, link.getBytes().length);
		}catch(Exception e){

		} finally {
			closeStore(store);
			if(en != null) en.destroy();
		}
	}

	/**
	 * Joins every stored room name with a leading semicolon each, e.g. A and B give ;A;B; the
	 * store is opened without create, so if it does not exist the result stays empty.
	 */
	private String loadRecentEntries() {
		String data = "";
		RecordStore store = null;
		RecordEnumeration en = null;
		try {
			store = ResourceUtil.openStore("frms", false, -115, 0);
			en = store.enumerateRecords(null, null, false);
			while(en.hasNextElement())
				data += new StringBuffer(";" + new String(en.nextRecord()));
		}catch(Exception e){
		} finally {
			closeStore(store);
			if(en != null) en.destroy();
		}

		return data;
	}

	/**
	 * Menu id 20 uses infoMenu; every other id uses errorMenu. getActiveMenu maps 20 and 21 to
	 * these fields, so a different alertMenuId must also be mapped there or the alert is not drawn.
	 */
	public void showAlert(String message, int dialogState, String title, int returnState, int curView,
			int alertMenuId){
		// The parameter shadows the static field, hence the class prefix.
		ChatCanvas.dialogState = dialogState;
		// The alert is drawn over curView, which also stays the screen after the menu closes.
		screenId = curView;
		if(alertMenuId == 20) {
			this.infoMenu = new MenuForm(this, alertMenuId, title, returnState);
			this.infoMenu.setMessage(message);
		} else {
			this.errorMenu = new MenuForm(this, alertMenuId, title, returnState);
			this.errorMenu.setMessage(message);
		}

		setMenuId(alertMenuId);
	}

	/**
	 * Opens notice menu 23 over this canvas, switching away from any TextBox; Back on it cancels
	 * the outstanding connection request.
	 */
	public synchronized void showNotice(String title, int returnState, String message) {
		setMenuId(23);
		this.inviteMenu = new MenuForm(this, 23, title, returnState);
		this.inviteMenu.setMessage(message);
		display.setCurrent(this);
		this.inviteMenu.showAsDialog();
	}

	/**
	 * Builds menu 24 for the current protocol, returning to whatever menu was open; Remove IM is
	 * selectable only when that service's account is saved.
	 */
	public synchronized void showProtocolMenu() {
		String service = null; boolean enable = false;
		if(protocol == 0x55) {service = "MSN"; if(msnSaved) enable = true;}
		else if(protocol == 0x56) {service = "Yahoo!"; if(yahooSaved) enable = true;}
		else if(protocol == 0x57) {service = "AIM"; if(aimSaved) enable = true;}

		this.dynamicMenu = new MenuForm(this, 24, service, getMenuId());
		dynamicMenu.addItem(-1, "Sign In", (byte)1, null, -1);
		dynamicMenu.addItem(-1, "Sign Out", (byte)1, null, -1);
		dynamicMenu.addItem(-1, null, (byte)1, null, -1);
		dynamicMenu.addItem(-1, "Add/Edit IM", (byte)1, null, -1);
		dynamicMenu.addItem(-1, "Remove IM", enable ? (byte)1 : (byte)2, null, -1);

		setMenuId(24);
	}

	public void showCameraSettings() {
		// Item i stands for saved choice i, so selecting writes the index into setting 8; sizes
		// whose stored test result is 0 are disabled and an asterisk marks the current choice.
		int cameraCap = readSetting(8);

		// Return value 3 makes Back on this menu go to Settings.
		dynamicMenu = new MenuForm(this, 36, "Camera Settings", 3);
		dynamicMenu.addItem(-1, "Camera Default", (byte)1, cameraCap == 0?"*":null, 0);
		dynamicMenu.addItem(-1, "120x160", readCameraSize(1) == 0?(byte)2:(byte)1, cameraCap == 1?"*":null, 1);
		dynamicMenu.addItem(-1, "240x320", readCameraSize(2) == 0?(byte)2:(byte)1, cameraCap == 2?"*":null, 2);
		dynamicMenu.addItem(-1, "288x352", readCameraSize(3) == 0?(byte)2:(byte)1, cameraCap == 3?"*":null, 3);
		dynamicMenu.addItem(-1, "480x640", readCameraSize(4) == 0?(byte)2:(byte)1, cameraCap == 4?"*":null, 4);
		dynamicMenu.addItem(-1, "160x120", readCameraSize(5) == 0?(byte)2:(byte)1, cameraCap == 5?"*":null, 5);
		dynamicMenu.addItem(-1, "320x240", readCameraSize(6) == 0?(byte)2:(byte)1, cameraCap == 6?"*":null, 6);
		dynamicMenu.addItem(-1, "352x288", readCameraSize(7) == 0?(byte)2:(byte)1, cameraCap == 7?"*":null, 7);
		dynamicMenu.addItem(-1, "640x480", readCameraSize(8) == 0?(byte)2:(byte)1, cameraCap == 8?"*":null, 8);

		setMenuId(36);
	}

	/**
	 * Resumes login from the given step; each step either shows something and returns, leaving the
	 * user's Continue to call back with a later step, or falls through to the next.
	 */
	public synchronized void handleLoginStep(int loginStep) {
		// Step 0 warns when the saved mode is TCP but the session fell back to HTTP; Continue on
		// that info alert (dialogState 20) resumes at step 1.
		if(loginStep == 0 && readSetting(10) == Main.TCP_MODE && Main.connectionMode == Main.HTTP_MODE) {
			showAlert("Your current connection is connected through HTTP instead of TCP.", 
					20, "Info", 0, screenId, 20);
			return;
		}

		// Accounts that are not activated stop at the activation screen 41.
		if(loginStep <= 1 && !activated) {
			screenId = 41;
			needsActivation = false;
			return;
		}

		// Announcements are shown as text or as a page, both with dialogState 14, whose Continue
		// or Close resumes login at step 3.
		if(loginStep <= 2 && (announcement != null || 
				announcementUrl != null)) {
			if(announcementType == 1) {
				showAlert(announcement, 14, "Announcement", 0, screenId, 20);
			} else {
				dialogState = 14;
				openSession(announcementUrl, null, 47);
			}
			return;
		}

		// Walks the three services in order; the first that is enabled but has no saved account
		// opens setup form 22. Example: setting 4 on with msnSaved false stops with protocol 0x55;
		// when all are saved, automatic sign-in starts.
		if(loginStep <= 3) {
			protocol = 0x55;
			connectStage = 0;
			setMenuId(0);

			if(readSetting(4) == 1 && !msnSaved) {
				screenId = 22;
				currentPage = null;
				protocol = 0x55;
			} else if(readSetting(5) == 1 && !yahooSaved) {
				screenId = 22;
				currentPage = null;
				protocol = 0x56;
			} else if(readSetting(7) == 1 && !aimSaved) {
				screenId = 22;
				currentPage = null;
				protocol = 0x57;
			} else {
				connectStage = 1;
				screenId = 10;
				protocol = 0x55;
				connectSelected();
			}
		}

	}

	public synchronized void connectSelected() {
		// Signs in to the first enabled service at or after the current protocol; the <= tests let
		// protocol 0x55 fall through to the next two when its setting is off. Request 0xce carries
		// service code 2, 4 or 3.
		if(readSetting(4) == 1 && protocol == 0x55) {
			showNotice("Connect", 0, "Connecting to MSN");
			connection.sendRequest((short)0xce, 2, 1, showOffline);					
		} else if(readSetting(5) == 1  && protocol <= 0x56) {
			showNotice("Connect", 0, "Connecting to Yahoo!");
			connection.sendRequest((short)0xce, 4, 1, showOffline);					
		} else if(readSetting(7) == 1  && protocol <= 0x57) {
			showNotice("Connect", 0, "Connecting to AIM");
			connection.sendRequest((short)0xce, 3, 1, showOffline);
		} else {
			// No enabled service remains, so sign-in is finished and the roster shows.
			connectStage = 4;
			screenId = 10;
			setMenuId(0);
		}			
	}

	/**
	 * The cut point grows one character at a time until the text and "..." would exceed the width.
	 * It always keeps at least one character. Worked example: with width 30 and "..." at 9 px,
	 * characters are added while the longer prefix stays within 21 px.
	 */
	public static String truncateText(String str, int width, Graphics g) {

		// Text that already fits is returned unchanged, with no ellipsis.
		if(g.getFont().stringWidth(str) <= width)
			return str;
		else {
			int n = 1;

			// The n < length bound stops before the whole string, so the result always drops at
			// least the last character before the ellipsis.
			while(n < str.length() && g.getFont().stringWidth(str.substring(0, n + 1)) 
					<= (width - g.getFont().stringWidth("..."))) 
				n++;
			return str.substring(0, n).concat("...");
		}

	}

	public void moveRosterSelection(int contactId, int status) {
		rosterView.moveSelection(contactId, status);
	}

	//Drops a trailing null character from phone number input
	private void trimSetupText() {
		// Constraint 3 is the phone-number input mode; the test is exact equality, and only one
		// trailing null character is removed per call.
		if(textBox.getConstraints() == 3 && textBox.getString().length() > 0 &&                                 
				textBox.getString().charAt(textBox.getString().length() - 1) == '\0') {                                 
			textBox.setString(textBox.getString().substring(0, textBox.getString().length() - 1));                     
		}
	}

	private void showChatRooms() {
		// Every listing starts again from page 1.
		roomPage = 1;
		this.dynamicMenu = new MenuForm(this, 7, "Chat Rooms", 0);

		for(int n = 0; n < chatRooms.size(); n++) {
			AttributeRecord attr = (AttributeRecord)(chatRooms.elementAt(n));
			// Room rows have item value -1, which selection treats as a join; the suffix shows
			// fields 0x04 and 0x03, e.g. 5 and 25 give (5/25).
			dynamicMenu.addItem(0, attr.getString((short)0x01), (byte)1, 
					new StringBuffer("(").append(attr.getInt((short)0x04)).append("/").
					append(attr.getInt((short)0x03)).append(")").toString(), -1);
		}	

		dynamicMenu.addItem(-1, null, (byte)1, null, -1);
		// Values 1, 2 and 3 select more rooms, search and create in the room menu's Select
		// handler.
		dynamicMenu.addItem(-1, "More Rooms", (byte)1, null, 0x01);
		dynamicMenu.addItem(-1, "Search", (byte)1, null, 0x02);
		dynamicMenu.addItem(-1, "Create Room", (byte)1, null, 0x03);

		screenId = 10;
		setMenuId(7);

	}

	/**
	 * Lists every group with its id as the item value and returns the count, letting callers skip
	 * the chooser and use item 0 when only one group exists.
	 */
	private int buildAddGroupMenu(String title, int returnState) {
		addGroupMenu = new MenuForm(this, 8, title, returnState);
		Vector groups = rosterModel.getGroups();
		for(int n = 0; n < groups.size(); n++) {
			addGroupMenu.addItem(-1, ((ContactGroup)groups.elementAt(n)).getName(), 
					(byte)1, null, ((ContactGroup)groups.elementAt(n)).getId());
		}
		return addGroupMenu.getSize();
	}

	private void showRoomUserMenu() {
		// Role 3 entries get room actions, role 2 group-chat actions, and any other entry
		// private-chat actions, with Add offered when the slot is -1 and Invite and Block only
		// when a username exists.
		RoomMember member = rosterView.getMember(rosterView.getFocusIndex());

		setMenuId(29);
		dynamicMenu = new MenuForm(this, 29, "Menu", 0);
		dynamicMenu.addItem(-1, "View User's Profile", (byte)1, null, -1);

		if(member.getRole() == 3) {

			dynamicMenu.addItem(-1, "Private Chat", (byte)1, null, -1);
			dynamicMenu.addItem(-1, "Kick User", (byte)1, null, -1);
			dynamicMenu.addItem(-1, "Leave Room", (byte)1, null, -1);


		} else if(member.getRole() == 2) {

			dynamicMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
			dynamicMenu.addItem(-1, "Invite User", (byte)1, null, -1);
			dynamicMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
			dynamicMenu.addItem(-1, "Close Chat", (byte)1, null, -1); 

		} else {

			if(member.getSlot() == -1) {
				dynamicMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
			}

			if(member.getUsername() != null) {
				dynamicMenu.addItem(-1, "Invite User", (byte)1, null, -1);
				dynamicMenu.addItem(-1, "Block User", (byte)1, null, -1);
			}

			dynamicMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
			dynamicMenu.addItem(-1, "Close Chat", (byte)1, null, -1); 
		}

		member = null;

		// Brings the canvas back in case a TextBox was showing.
		display.setCurrent(this);

	}

	private void returnToRoster() {
		// Reopens the menu that fits the selected roster row: group 2, contact 1, room 10; other
		// row types leave menuId unchanged.
		switch(rosterModel.getItem(rosterModel.getSelectedIndex()).getType()) {
		case 0:
			setMenuId(2);
			break;
		case 1:
			setMenuId(1);
			break;
		case 3:
			setMenuId(10);
			break;
		}
	}

	public void commandAction(Command c, Displayable d) {		

		// The helper gets first chance at every command; when it reports handling it, nothing
		// below runs.
		if(ResourceUtil.handleCommand(this, c, d)) {
			return;
		}

		if(c == blankCommand) return;
		if(c == okCommand) {

			// OK on the file notice loads the link in field 0x05 of the newest notice as a page on
			// screen 47; the notice is read before being removed.
			loadStage = 0;
			loginSession = new LoginSession(this, connection);
			screenId = 47;
			setMenuId(0);
			connection.sendRequest((short)998, getLastPendingPacket().getString((short)0x05));
			removeLastPendingPacket();

			loginSession.load();
			repaint();
		} else if(c == noCommand) {
			// No only discards the newest notice; paint shows the next one if any remain.
			setMenuId(0);
			removeLastPendingPacket();
			repaint();
		} else if(c == captureCommand) {

			// Capture marks state 1 so paint starts drawing the preview, and returns the display
			// to the canvas.
			cameraCapture.captureState = 1;
			display.setCurrent(this);
			cameraCapture.start();

			repaint();
		} else if(c == closeCommand) {
			switch(screenId) {
			// About is opened from Settings, so closing it reopens the settings menu over the
			// roster.
			case 1:
				screenId = 10;
				setMenuId(3);
				break;
			case 12:
				screenId = 11;
				break;
			case 18:
				screenId = currentPage.screenId;
				break;
			case 35:
				screenId = 34;
				break;
			case 43:
			case 45:
			case 47: 
				// Closing a page cancels its request and finishes the session; an announcement
				// page (dialogState 14) continues login at step 3, otherwise the roster or the
				// open chat returns.
				connection.cancelRequest();
				loginSession.finish();

				if(dialogState == 14) {
					dialogState = 0;
					handleLoginStep(3);
				} else if(rosterView.getFocusIndex() == -1) 
					screenId = 10;
				else 
					screenId = 6;
				loginSession = null;
				break;
			case 44:
				// Leaving the camera screen restores the canvas and releases the camera before
				// dropping the capture object.
				screenId = 6;
				display.setCurrent(this);						
				cameraCapture.release();
				cameraCapture = null;
				break;
			case 46:
				if(rosterView.getFocusIndex() == -1)
					screenId = 10;
				else 
					screenId = 6;

				storageReader = null;
				break;
			}

			repaint();
		} else if(c == menuCommand) {
			// Menu on a chat opens the per-user menu; on the roster the menu depends on the
			// selected row type.
			if(screenId == 6) {
				showRoomUserMenu();
			} else if(screenId == 10) {

				UnionHolder holder = rosterModel.getItem(rosterModel.getSelectedIndex());
				if(holder.getType() == 3) {
					setMenuId(10);
					roomMenu.show();
				} else if(holder.getType() == 4) {
					setMenuId(39);
					mailMenu.show();
				} else if(holder.getType() == 0) {
					// An empty group gets a disabled Expand; otherwise item 0 names the action
					// that toggles the group's current state.
					if(holder.asGroup().getChildCount() == 0)
						groupMenu.setItem(0, -1, "Expand", (byte)2, null, -1);
					else 
						groupMenu.setItem(0, -1, holder.asGroup().isCollapsed() ? "Expand" : "Collapse", 
								(byte)1, null, -1);
					setMenuId(2);
					groupMenu.show();
				} else if(holder.getType() == 1) {

					// A contact counts as reachable when online and its status is not 99; when a
					// mail URL is known, unreachable contacts with a username get Send Mail
					// instead of a disabled Chat.
					boolean enabled = holder.asContact().isOnline() && holder.asContact().
					getStatus() != 99 ? true : false;

					if(mailUrl != null) {	
						if(enabled) {
							chatMenu.setItem(0, -1, "Chat", (byte)1, null, -1);
						} else if(holder.asContact().getUsername() != null) {
							chatMenu.setItem(0, -1, "Send Mail", (byte)1, null, -1);
						} else{
							chatMenu.setItem(0, -1, "Chat", (byte)2, null, -1);
						}
					} else {
						chatMenu.setItem(0, -1, "Chat", enabled ? (byte)1 : (byte)2, null, -1);
					}

					setMenuId(1);
					chatMenu.show();
				}

			} else if(screenId == 47 || screenId == 43 || screenId == 45) {
				// Page menu 38 returns to the previous menu id; Continue is listed only when the
				// last progress paint allowed it.
				dynamicMenu = new MenuForm(this, 38, "Menu", getMenuId());
				if(canContinue)
					dynamicMenu.addItem(-1, "Continue", (byte)0, null, -1);
				dynamicMenu.addItem(-1, "Close Window", (byte)0, null, -1);
				setMenuId(38);
			}

			repaint();
		} else if(c == unblockCommand) {
			// The selected item's label is the user name passed to blockUser with false to
			// unblock.
			showNotice("Blocked Users", getMenuId(), "Unblocking " 
					+ dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()));
			connection.blockUser(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()), false);
		} else if(c == backCommand) {
			// With a menu open, Back picks the previous menu or screen from the current menuId.
			if(menuId > 0) {
				switch(menuId) {
				case 1:
				case 2:
				case 10:
				case 29:
					setMenuId(0);
					break;
				case 3:
				case 9:
				case 25:
				case 27:
					returnToRoster();
					break;
				case 7:
					// If the last item's value is 0 to 3, Back returns to the room row menu; any
					// other value rebuilds the room list.
					if(dynamicMenu.getItemValue(dynamicMenu.getSize() - 1) <= 3 &&
							dynamicMenu.getItemValue(dynamicMenu.getSize() - 1) != -1) {
						setMenuId(10);
						break;
					}
					showChatRooms();
					break;
				case 8:
					// Group chooser: Back goes to the menu it was opened from, or closes when that
					// value is -1.
					setMenuId(addGroupMenu.getSelectedValue() == -1 ? 0 : addGroupMenu.getSelectedValue());
					break;
				case 21:
					// Error value -1 sends the user back to login: the roster is reset and the
					// login form shown.
					if(errorMenu.getSelectedValue() == -1) {
						screenId = 15;
						rosterModel.reset();
						setMenuId(0);
						break;
					}
					setMenuId(errorMenu.getSelectedValue());
					if(errorMenu.getSelectedValue() == 7) {
						showChatRooms();
					} else if(errorMenu.getSelectedValue() == 29) {
						showRoomUserMenu();
					}
					//connect stage 1 is the automatic sign in after login
					if(connectStage == 1) {
						// During automatic sign-in an error on one service turns that service's
						// setting off and tries the next; after the third, the roster shows.
						if(protocol == 0x55) {
							protocol = 0x56;
							writeSetting(4, 0);
							connectSelected();
							break;
						}
						if(protocol == 0x56) {
							protocol = 0x57;
							writeSetting(5, 0);
							connectSelected();
							break;
						}
						writeSetting(7, 0);
						screenId = 10;
						setMenuId(0);
					}
					break;
				case 22:
					// A confirmation whose return value is 24 rebuilds the protocol menu rather
					// than reopening an older one.
					if(confirmMenu.getSelectedValue() == 24) {
						showProtocolMenu();
						break;
					}
					setMenuId(confirmMenu.getSelectedValue());
					break;
				case 23:
					// Backing out of a notice also cancels the request it was waiting on.
					setMenuId(inviteMenu.getSelectedValue());
					connection.cancelRequest();
					inviteMenu.dismiss();
					break;
				case 24:
					// Back from the protocol menu goes to the IM list, marking any later setup as
					// started from the menu.
					connectStage = 2;
					this.dynamicMenu = new MenuForm(this, 27, "IMs", 0);
					dynamicMenu.addItem(-1, "MSN", (byte)1, null, -1);
					dynamicMenu.addItem(-1, "Yahoo!", (byte)1, null, -1);
					dynamicMenu.addItem(-1, "AIM", (byte)1, null, -1);
					setMenuId(27);
					break;
				case 28:
					setMenuId(29);
					showRoomUserMenu();
					break;
				case 30:
				case 31:
				case 32:
				case 33:
				case 35:
					showRoomUserMenu();
					break;
				case 34:
					setMenuId(3);
					break;
				case 40:
					// Cancelling calibration stops the worker before the next size while the
					// calibration flag stays 0, so the next Camera Settings starts again from size
					// 1.
					captureStep = 9;
					capturing = false;
					setMenuId(3);
					break;
				default:
					// Other menus go back to the value their MenuForm reports for the selection.
					setMenuId(getActiveMenu().getSelectedValue());
					break;
				}
			} else if(display.getCurrent() == textBox) {
				// Back inside an editor steps the flow back; the SMS and add-contact flows reopen
				// their previous editor and return early so it stays on screen.
				switch(dialogState) {
				case 0:
				case 1:
					returnToRoster();
					break;
				case 2:
					dialogState = 1;
					openTextBox("SMS Message:", smsText != null ? smsText : "", 160, 0);
					return;
				case 4:
					screenId = 3;
					break;
				case 5:
					dialogState = 4;
					openTextBox("Mobile Number", "", 320, 3);
					return;
				case 6:
					screenId = 17;
					break;
				case 10:
					setMenuId(2);
					break;
				case 13:
					screenId = 41;
					break;
				case 15:
					screenId = 40;
					break;
				case 38:
					showRoomUserMenu();
					break;
				}

				display.setCurrent(this);
			} else if(menuId != -1 && screenId != 14 && screenId != 42) {
				// No menu and no editor: Back follows the screen.
				switch(screenId) {
				case 3:		
				case 17:
				case 23:
					returnToRoster();
					screenId = 10;
					break;
				case 4:
					if(rosterView.getFocusIndex() == -1)
						screenId = 3;
					else
						screenId = 6;
					break;
				case 9:
					if(rosterView.getFocusIndex() != -1)
						showRoomUserMenu();
					else {
						returnToRoster();
						screenId = 10;
					}
					break;
				case 11:
				case 34:
					showChatRooms();
					break;
				case 13:
					screenId = 42;
					break;
				case 22:
					// From login (stage 0), cancelling setup turns that service off and continues
					// login at step 3; from the menu (stage 2) it returns to the protocol menu.
					if(connectStage == 0) {
						switch(protocol) {
						case 0x55:
							writeSetting(4, 0);
							break;
						case 0x56:
							writeSetting(5, 0);
							break;
						case 0x57:
							writeSetting(7, 0);
							break;
						}

						handleLoginStep(3);									
					} else if(connectStage == 2) {
						connectStage = 4;
						screenId = 10;
						showProtocolMenu();
					}
					break;
				case 40:
					screenId = 41;
					break;
				case 43:
				case 47:
					menuLocked = false;
					break;
				case 46: 
					// Back on the storage screen returns to the file picker and forgets the loaded
					// data.
					storageReader.state = 0;
					storageReader.fileData = null;
					storageReader.status = "Processing...";
					break;
				}
			} else {
				// The remaining cases, including screens 14 and 42, land on the login form.
				screenId = 15;
				setMenuId(0);
			}

			repaint();
		} else if(c == selectCommand) {
			MenuForm form = getActiveMenu();
			// Disabled items are ignored; when no menu is active or a page is locked, Select
			// activates the page item instead.
			if(form != null && !menuLocked) {
				if(!form.isItemDisabled(form.getSelectedIndex())) {
					String label = form.getItemLabel(form.getSelectedIndex());
					switch(menuId) {
					case 7:
						// Value -1 marks a room row, which is remembered and joined with request
						// 703; values 1 to 5 are listing actions, with 4 and 5 moving the page
						// before requesting it.
						if(dynamicMenu.getItemValue(dynamicMenu.getSelectedIndex()) != -1) {
							if(dynamicMenu.getItemValue(dynamicMenu.getSelectedIndex()) == 1) {
								roomFilter = null;
								showNotice("Chat Rooms", 0, "Retrieving...");
								connection.requestRooms(null, -1, null);
							} else if(dynamicMenu.getItemValue(dynamicMenu.getSelectedIndex()) == 2) {
								screenId = 34;
								setMenuId(0);
							} else if(dynamicMenu.getItemValue(dynamicMenu.getSelectedIndex()) == 3) {
								roomFilter = null;
								screenId = 11;
								setMenuId(0);
							} else if(dynamicMenu.getItemValue(dynamicMenu.getSelectedIndex()) == 4) {
								showNotice("Chat Rooms", 0, "Retrieving...");
								connection.requestRooms(roomFilter != null ? roomFilter : null, ++roomPage, null);
							} else if(dynamicMenu.getItemValue(dynamicMenu.getSelectedIndex()) == 5) {
								showNotice("Chat Rooms", 0, "Retrieving...");
								connection.requestRooms(roomFilter != null ? roomFilter : null, --roomPage, null);
							}
							repaint();
						} else {
							saveRecentEntry(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()));
							showNotice("Chat Rooms", 7, "Joining chat room...");
							connection.sendRequest((short)703, dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()));
						}
						return;
					case 9: {
						int presence = 1;
						// Item ids 10, 11, 12 and 14 map to presence codes 1, 4, 3 and 99;
						// anything else sends 1.
						switch(dynamicMenu.getItemId(dynamicMenu.getSelectedIndex())) {
						case 10:
							presence = 1;
							break;
						case 11:
							presence = 4;
							break;
						case 12:
							presence = 3;
							break;
						case 14:
							presence = 99;
							break;
						}
						showNotice("Presence", 0, "Changing Presence");
						connection.setPresence(presence);
						return;
					}
					case 25:
						// Each chat item opens the current contact with protocol code 1, 4, 6 or
						// 5.
						if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("mig33 chat")) {
							rosterView.openChat(currentContact, 1, 1);
						} else if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("MSN chat")) {
							rosterView.openChat(currentContact, 4, 1);
						} else if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("Yahoo! chat")) {
							rosterView.openChat(currentContact, 6, 1);
						} else if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("AIM chat")) {
							rosterView.openChat(currentContact, 5, 1);
						}
						repaint();
						return;
					case 27:
						// Sets the service first so showProtocolMenu builds its menu for it.
						if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("MSN")) {
							protocol = 0x55;
						} else if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("Yahoo!")) {
							protocol = 0x56;
						} else if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("AIM")) {
							protocol = 0x57;
						}
						showProtocolMenu();
						repaint();
						return;
					case 28:
						if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("From Camera")) {
							// Camera setup failures, such as a device without capture support,
							// land in the catch and show an error alert over the chat screen.
							try {
								screenId = 44;
								menuId = 0;
								cameraForm.deleteAll();
								cameraCapture = new CameraCapture(this);
								display.setCurrent(cameraForm);
							} catch(Exception e) {
								showAlert("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. Please contact mig33 support to confirm. "
										+ e.toString(), dialogState, "Error", 0, 6, 21);
								repaint();
							}
						} else if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("From Storage")) {
							screenId = 46;
							menuId = 0;
							storageReader = new StorageReader(this);
							storageReader.mode = 0;
							storageReader.start();
							repaint();
						}
						return;
					case 29:
						if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("View User's Profile")) {
							// The follow-up depends on role: rooms list users with 707, group
							// chats fetch info with 754, and private chats request the profile
							// page; dialogState records which follow-up was asked for.
							RoomMember member = rosterView.getMember(rosterView.getFocusIndex());
							if(member.getRole() == 3) {
								dialogState = 40;
								showNotice("View User's Profile", getMenuId(), "List room users");
								connection.sendRequest((short)707, member.getRoomId());
							} else if(member.getRole() == 2) {
								dialogState = 40;
								showNotice("Group Chat", 0, "Retrieving Info...");
								connection.sendRequest((short)754, member.getRoomId());
							} else if(member.getUsername() != null) {
								showNotice("View Profile", getMenuId(), "Retrieving Info...");
								connection.requestPageUrl((byte)2, member.getUsername());
							}
							member = null;
						} else if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("Invite User")) {
							dynamicMenu = new MenuForm(this, 32, "Invite User", 0);
							synchronized(rosterModel) {
								int count = rosterModel.getSize();
								for(int n = 0; n < count; n++) {
									// Invitable contacts have a username, a status other than 99
									// and are not the signed-in user; the roster is locked while
									// scanning it.
									if(rosterModel.getItem(n).getType() == 1 
											&& rosterModel.getItem(n).asContact().getUsername() != null 
											&& rosterModel.getItem(n).asContact().getMig33Status() != 99
											&& !rosterModel.getItem(n).asContact().getUsername().equals(ConnectionManager.credentials[0])) {
										dynamicMenu.addItem(-1, rosterModel.getItem(n).asContact().getUsername(), (byte)1, null, -1);
									}
								}
							}
							// With nobody to invite, a warning returns to user menu 29.
							if(dynamicMenu.getSize() == 0) {
								showAlert("None of your contacts are online.", dialogState, "Warning", 29, screenId, 21);
							} else {
								setMenuId(32);
							}
						} else if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("Private Chat")) {
							// Private chat and kick first fetch the room's user list with 707;
							// dialogState 41 or 39 records which of the two asked.
							dialogState = 41;
							showNotice("Private Chat", 29, "Retrieving...");
							connection.sendRequest((short)707, rosterView.getMember(rosterView.getFocusIndex()).getRoomId());
						} else if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("Kick User")) {
							dialogState = 39;
							showNotice("Kick User", 29, "Retrieving...");
							connection.sendRequest((short)707, rosterView.getMember(rosterView.getFocusIndex()).getRoomId());
						} else if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("Leave Room")) {
							showNotice("Leave Room", 0, "Processing...");
							connection.sendRequest((short)704, rosterView.getMember(rosterView.getFocusIndex()).getRoomId());
						} else if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("Add to Contact List")) {
							if(rosterView.getMember(rosterView.getFocusIndex()).getUsername() != null) {
								currentPage = new FormPage("Add mig33 contact", 4, rosterView.getMember(rosterView.getFocusIndex()).getUsername());
								screenId = 4;
								setMenuId(0);
							} else {
								dialogState = 42;
								showNotice("Group Chat", 0, "Retrieving Info...");
								connection.sendRequest((short)754, rosterView.getMember(rosterView.getFocusIndex()).getRoomId());
							}
						} else if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("Block User")) {
							// Block asks for confirmation first; its Continue sends the block
							// under dialogState 35.
							dialogState = 35;
							confirmMenu = new MenuForm(this, 22, "Block User", getMenuId());
							confirmMenu.setMessage("Are you sure you would like to block " 
									+ rosterView.getMember(rosterView.getFocusIndex()).getUsername() + " ?");
							setMenuId(22);
						} else if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("Close Chat")) {
							// Closing a group chat (role 2) sends a leave request; other chats
							// close locally.
							if(rosterView.getMember(rosterView.getFocusIndex()).getRole() == 2) {
								showNotice("Leave Room", 0, "Leaving group chat...");
								connection.sendRequest((short)753, rosterView.getMember(rosterView.getFocusIndex()).getRoomId());
							} else {
								rosterView.closeCurrentChat();
								setMenuId(0);
							}
						} else if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("Send Photo")) {
							// Photo sources are disabled when the device lacks file or camera
							// support.
							dynamicMenu = new MenuForm(this, 28, "Send Photo", getMenuId());
							dynamicMenu.addItem(-1, "From Storage", Utils.isFileSupported() ? (byte)1 : (byte)2, null, -1);
							dynamicMenu.addItem(-1, "From Camera", Utils.isCameraSupported() ? (byte)1 : (byte)2, null, -1);
							setMenuId(28);
						}
						repaint();
						return;
					case 30:
						showNotice("Kick User", 0, "Request Kick...");
						connection.kickUser(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()), 
								rosterView.getMember(rosterView.getFocusIndex()).getRoomId());
						return;
					case 31:
						// Index 0 is free entry, opening a username editor with dialogState 38;
						// other items open a native chat with that name.
						if(dynamicMenu.getSelectedIndex() == 0) {
							dialogState = 38;
							openTextBox("Enter Username", "", 320, 0);
						} else {
							Buddy buddy = new Buddy(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()), 1, 1, 0);
							buddy.setAttribute(57, dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()));
							rosterView.openChat(buddy, 1, 1);
							setMenuId(0);
							repaint();
						}
						return;
					case 32:
						showNotice("Invite User", getMenuId(), "Inviting user...");
						// Room invitations send no username; otherwise the chat partner's username
						// goes with the chosen invitee.
						connection.inviteToRoom(rosterView.getMember(rosterView.getFocusIndex()).getRoomId() != null ? null 
								: rosterView.getMember(rosterView.getFocusIndex()).getUsername(), 
								dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()), 
								rosterView.getMember(rosterView.getFocusIndex()).getRoomId());
						return;
					case 33:
						showNotice("View Profile", getMenuId(), "Retrieving Info...");
						connection.requestPageUrl((byte)2, dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()));
						return;
					case 35:
						if(dialogState == 42) {
							currentPage = new FormPage("Add mig33 contact", 4, dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()));
							screenId = 4;
							setMenuId(0);
						}
						repaint();
						return;
					case 36:
						// The selected index is saved as the camera choice, matching the item
						// order of showCameraSettings.
						writeSetting(8, dynamicMenu.getSelectedIndex());
						setMenuId(dynamicMenu.getSelectedValue());
						repaint();
						return;
					case 38:
						// Continue clears the menu and re-dispatches continueCommand, which with
						// no menu open follows the selected link; Close Chat and Close Window drop
						// the session and show the roster.
						if(!dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("Close Chat") 
								&& !dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("Close Window")) {
							if(dynamicMenu.getItemLabel(dynamicMenu.getSelectedIndex()).equals("Continue")) {
								setMenuId(0);
								commandAction(continueCommand, this);
							}
						} else {
							screenId = 10;
							setMenuId(0);
							loginSession = null;
						}
						repaint();
						return;
					default:
						// The remaining menus are handled by the label of the chosen item.
						if(label.compareTo("Chat") == 0) {
							// chatProtocol ends as the last service added; with one item or none
							// the chat opens directly with it, e.g. if only the last external
							// check passes, the code is 5.
							int chatProtocol = 1;
							currentContact = rosterModel.getItem(rosterModel.getSelectedIndex()).asContact();
							dynamicMenu = new MenuForm(this, 25, "Chat", getMenuId());
							if(currentContact.getUsername() != null && currentContact.getMig33Status() != 99) {
								dynamicMenu.addItem(-1, "mig33 chat", (byte)1, null, -1);
							}
							if(msnChatEnabled && currentContact.getMsnId() != null && currentContact.getMsnStatus() != 99) {
								dynamicMenu.addItem(-1, "MSN chat", (byte)1, null, -1);
								chatProtocol = 4;
							}
							if(yahooChatEnabled && currentContact.getYahooId() != null && currentContact.getYahooStatus() != 99) {
								dynamicMenu.addItem(-1, "Yahoo! chat", (byte)1, null, -1);
								chatProtocol = 6;
							}
							if(aimChatEnabled && currentContact.getAimId() != null && currentContact.getAimStatus() != 99) {
								dynamicMenu.addItem(-1, "AIM chat", (byte)1, null, -1);
								chatProtocol = 5;
							}
							if(dynamicMenu.getSize() > 1) {
								setMenuId(25);
							} else {
								rosterView.openChat(currentContact, chatProtocol, 1);
							}
							repaint();
						} else if(label.compareTo("Send Mail") == 0) {
							currentContact = rosterModel.getItem(rosterModel.getSelectedIndex()).asContact();
							// Mail uses dialogState 8; its Continue sends a type 0x09 message to
							// the contact's username.
							dialogState = 8;
							openTextBox("Write Message:", null, 320, 0);
							menuId = 0;
						} else if(label.compareTo("View Profile") == 0) {
							// Contacts without a username have no profile, so nothing happens.
							String username = rosterModel.getItem(rosterModel.getSelectedIndex()).asContact().getUsername();
							if(username == null) 
								return;
							showNotice("View Profile", getMenuId(), "Retrieving Info...");
							connection.requestPageUrl((byte)2, username);
						} else if(label.compareTo("View Details") == 0) {
							currentContact = rosterModel.getItem(rosterModel.getSelectedIndex()).asContact();
							currentPage = new FormPage("Contact Details", 9, null);
							// Fields are matched by label and filled only where the contact has a
							// value.
							for(int n = 0; n < currentPage.getFieldCount(); n++) {
								if(currentPage.getFieldKind(n) == FormPage.TEXT) {
									if(currentPage.getFieldLabel(n).compareTo("Display Name") == 0) {
										currentPage.setValue(n, currentContact.getDisplayName());
									} else if(currentPage.getFieldLabel(n).compareTo("mig33 Username") == 0 && currentContact.getUsername() != null) {
										if(currentContact.getUsername() != null) {
											currentPage.setValue(n, currentContact.getUsername());
										}
									} else if(currentPage.getFieldLabel(n).compareTo("Mobile Number") == 0) {
										if(currentContact.getMobileNumber() != null) {
											currentPage.setValue(n, currentContact.getMobileNumber());
										}
									} else if(currentPage.getFieldLabel(n).compareTo("MSN Username") == 0) {
										if(currentContact.getMsnId() != null) {
											currentPage.setValue(n, currentContact.getMsnId());
										}
									} else if(currentPage.getFieldLabel(n).compareTo("Yahoo! ID") == 0) {
										if(currentContact.getYahooId() != null) {
											currentPage.setValue(n, currentContact.getYahooId());
										}
									} else if(currentPage.getFieldLabel(n).compareTo("AIM Username") == 0 && currentContact.getAimId() != null) {
										currentPage.setValue(n, currentContact.getAimId());
									}
								}
							}
							screenId = 9;
							setMenuId(0);
							repaint();
						} else if(label.compareTo("Sign In") == 0) {
							// Sign In and Sign Out map protocol to service code 2, 4 or 3, with
							// requests 206 and 302.
							showNotice("Connect", getMenuId(), "Connecting to " + getProtocolName());
							connection.sendRequest((short)206, protocol == 0x55 ? 2 : (protocol == 0x56 ? 4 : 3), 1, showOffline);
						} else if(label.compareTo("Sign Out") == 0) {
							showNotice("Disconnect", getMenuId(), "Disconnecting from " + getProtocolName());
							connection.sendRequest((short)302, protocol == 0x55 ? 2 : (protocol == 0x56 ? 4 : 3), -1, false);
						} else if(label.compareTo("Add/Edit IM") == 0) {
							connectStage = 2;
							// Without a fetched profile, request 905 is sent first and the form is
							// not built in this pass.
							if(profile == null) {
								showNotice("IM Details", getMenuId(), "Retrieving Info...");
								connection.sendRequest((short)905);
								break;
							}
							if(protocol == 0x55) {
								currentPage = new FormPage("MSN Setup", 22, "MSN");
								// Keys 15/16, 18/19 and 21/22 hold each service's username and
								// password; missing values show as empty.
								currentPage.setCredentials(profile.getString((short)15) != null ? profile.getString((short)15) : "",
										profile.getString((short)16) != null ? profile.getString((short)16) : "");
							} else if(protocol == 0x56) {
								currentPage = new FormPage("Yahoo! Setup", 22, "Yahoo!");
								currentPage.setCredentials(profile.getString((short)18) != null ? profile.getString((short)18) : "",
										profile.getString((short)19) != null ? profile.getString((short)19) : "");
							} else if(protocol == 0x57) {
								currentPage = new FormPage("AIM Setup", 22, "AIM");
								currentPage.setCredentials(profile.getString((short)21) != null ? profile.getString((short)21) : "",
										profile.getString((short)22) != null ? profile.getString((short)22) : "");
							}
							screenId = 22;
							setMenuId(0);
							repaint();
						} else if(label.compareTo("Open Chat Rooms") == 0) {
							roomFilter = null;
							// The old list is cleared and the recent-room string is sent with the
							// first request.
							chatRooms.removeAllElements();
							showNotice("Chat Rooms", 0, "Retrieving...");
							connection.requestRooms(null, -1, loadRecentEntries());
						} else if(label.compareTo("Open Mail") == 0) {
							openSession(mailUrl, null, 47);
							repaint();
						} else if(label.compareTo("Expand") == 0) {
							synchronized(rosterModel) {
								// toggleGroup with false expands and with true collapses; the
								// roster is locked during the change.
								rosterModel.toggleGroup(false, rosterModel.getSelectedIndex());
							}
							setMenuId(0);
							repaint();
						} else if(label.compareTo("Collapse") == 0) {
							synchronized(rosterModel) {
								rosterModel.toggleGroup(true, rosterModel.getSelectedIndex());
								rosterModel.setDirty(true);
							}
							setMenuId(0);
							repaint();
						} else if(label.compareTo("Delete Contact") == 0) {
							dialogState = 21;
							currentContact = rosterModel.getItem(rosterModel.getSelectedIndex()).asContact();
							confirmMenu = new MenuForm(this, 22, "Delete Contact", getMenuId());
							// The extra sentence appears only when the contact has at least one
							// external IM id.
							confirmMenu.setMessage("You are about to delete \"" + currentContact.getDisplayName() 
									+ "\" from your contact list."
									+ (currentContact.getMsnId() == null && currentContact.getYahooId() == null 
										&& currentContact.getAimId() == null ? "" 
										: "This will also delete this contact from your desktop IM."));
							setMenuId(22);
							repaint();
						} else if(label.compareTo("Delete Group") == 0) {
							currentGroup = rosterModel.getItem(rosterModel.getSelectedIndex()).asGroup();
							// A group can be deleted only when it is empty and another group
							// remains.
							if(currentGroup.getChildCount() == 0) {
								if(rosterModel.getGroups().size() > 1) {
									dialogState = 22;
									confirmMenu = new MenuForm(this, 22, "Delete Group", getMenuId());
									confirmMenu.setMessage("You are about to delete the group \"" + currentGroup.getName() 
											+ "\" from your contact list.");
									setMenuId(22);
								} else {
									showAlert("You must have at least one group.", dialogState, "Warning", 2, screenId, 21);
								}
							} else {
								showAlert("Group must be empty and must not contain hidden contacts.", dialogState, "Warning", 2, screenId, 
										21);
							}
							repaint();
						} else if(label.compareTo("Exit") == 0) {
							showNotice("Logout", 0, "Logging Out...");
							connection.sendRequest((short)300);
						} else if(label.compareTo("About mig33") == 0) {
							screenId = 1;
							setMenuId(0);
							repaint();
						} else if(label.compareTo("Make Call") == 0) {
							if(activated) {
								boolean hasNumber = false;
								screenId = 17;
								setMenuId(0);
								currentPage = new FormPage("Make Call", 17, null);
								UnionHolder holder = rosterModel.getItem(rosterModel.getSelectedIndex());
								// Destination comes from a contact row's mobile number and origin
								// from the user's own number; when a destination was filled, focus
								// jumps to the first action field after the origin field.
								for(int n = 0; n < currentPage.getFieldCount(); n++) {
									if(currentPage.getFieldKind(n) == FormPage.TEXT) {
										if(currentPage.getFieldLabel(n) != null && currentPage.getFieldLabel(n).equals("Destination Number")) {
											if(holder.getType() == 1 && holder.asContact().getMobileNumber() != null) {
												currentPage.setValue(n, holder.asContact().getMobileNumber());
												hasNumber = true;
											}
										} else if(currentPage.getFieldLabel(n) != null && currentPage.getFieldLabel(n).equals("Origin Number")) {
											currentPage.setValue(n, ownNumber);
											if(hasNumber) {
												//focus the next button field
												for(; currentPage.getFieldKind(n) != FormPage.ACTION; n++) {}
												// The inner loop advances the shared index, so the
												// outer loop resumes after the focused field.
												currentPage.setFocusIndex(n);
											}
										}
									}
								}
							} else {
								// Accounts not yet activated get a notice; its Continue
								// (dialogState 23) opens the activation screen.
								needsActivation = true;
								confirmMenu = new MenuForm(this, 22, "Info", getMenuId());
								confirmMenu.setMessage("You need to activate your account first.");
								setMenuId(22);
								dialogState = 23;
							}
							repaint();
						} else if(label.compareTo("Add Contact") == 0) {
							screenId = 3;
							setMenuId(0);
							repaint();
						} else if(label.compareTo("Invite Friend") == 0) {
							screenId = 23;
							setMenuId(0);
							repaint();
						} else if(label.compareTo("My Scrapbook") == 0) {
							// Page URLs are fetched once with requestPageUrl (1 scrapbook, 5
							// community, 4 account, 3 profile) and opened directly once known.
							if(scrapbookUrl == null) {
								showNotice("My Scrapbook", getMenuId(), "Retrieving Info...");
								connection.requestPageUrl((byte)1, null);
								break;
							}
							openSession(scrapbookUrl, null, 47);
							repaint();
						} else if(label.compareTo("mig33 Community") == 0) {
							if(communityUrl == null) {
								showNotice("mig33 Community", getMenuId(), "Retrieving Info...");
								connection.requestPageUrl((byte)5, null);
								break;
							}
							openSession(communityUrl, null, 47);
							repaint();
						} else if(label.compareTo("Add Group") == 0 || label.compareTo("Rename Group") == 0) {
							if(label.compareTo("Add Group") == 0) {
								dialogState = 0;
							} else if(label.compareTo("Rename Group") == 0) {
								dialogState = 10;
								currentGroup = rosterModel.getItem(rosterModel.getSelectedIndex()).asGroup();
							}
							setMenuId(0);
							// Both use one editor; dialogState 0 adds a group and 10 renames
							// currentGroup.
							openTextBox(label.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0);
						} else if(label.compareTo("Send SMS") == 0) {
							if(activated) {
								// SMS uses two editors: the message (dialogState 1, 160
								// characters), then the number, prefilled from a contact row.
								dialogState = 1;
								currentContact = null;
								currentGroup = null;
								if(rosterModel.getItem(rosterModel.getSelectedIndex()).getType() == 1) {
									currentContact = rosterModel.getItem(rosterModel.getSelectedIndex()).asContact();
								}
								setMenuId(0);
								openTextBox("SMS Message:", "", 160, 0);
								break;
							}
							needsActivation = true;
							dialogState = 23;
							confirmMenu = new MenuForm(this, 22, "Info", getMenuId());
							confirmMenu.setMessage("You need to activate your account first.");
							setMenuId(22);
							repaint();
						} else if(label.compareTo("Settings") == 0) {
							setMenuId(3);
							settingsMenu.show();
							// Refreshes the connection item to the live mode each time the menu
							// opens.
							settingsMenu.setItem(3, -1, "Current Conn.", (byte)2, Main.connectionMode == Main.HTTP_MODE ? "HTTP" : "TCP", -1);
							repaint();
						} else if(label.compareTo("Move to Group") == 0) {
							currentContact = rosterModel.getItem(rosterModel.getSelectedIndex()).asContact();
							buildAddGroupMenu("Add to Group", getMenuId());
							setMenuId(8);
							repaint();
						} else if(label.compareTo("Set Presence") == 0) {
							dynamicMenu = new MenuForm(this, 9, "Presence", 0);
							dynamicMenu.addItem(10, "Online", (byte)1, null, -1);
							dynamicMenu.addItem(11, "Away", (byte)1, null, -1);
							dynamicMenu.addItem(12, "Busy", (byte)1, null, -1);
							dynamicMenu.addItem(14, "Appear Offline", (byte)1, null, -1);
							setMenuId(9);
							repaint();
						} else if(label.compareTo("Other IM") == 0) {
							dynamicMenu = new MenuForm(this, 27, "IMs", 0);
							dynamicMenu.addItem(-1, "MSN", (byte)1, null, -1);
							dynamicMenu.addItem(-1, "Yahoo!", (byte)1, null, -1);
							dynamicMenu.addItem(-1, "AIM", (byte)1, null, -1);
							setMenuId(27);
							repaint();
						} else if(label.compareTo("Save Password") == 0) {
							// Toggles by writing the opposite of the stored value, then re-reads
							// it for the label.
							writeSetting(1, readSetting(1) == 1 ? 0 : 1);
							settingsMenu.setItem(0, -1, "Save Password", (byte)1, readSetting(1) == 1 ? "ON" : "OFF", -1);
							setMenuId(3);
							repaint();
						} else if(label.compareTo("Sound") == 0) {
							writeSetting(2, readSetting(2) == 1 ? 0 : 1);
							settingsMenu.setItem(1, -1, "Sound", (byte)1, readSetting(2) == 1 ? "ON" : "OFF", -1);
							setMenuId(3);
							repaint();
						} else if(label.compareTo("My Account") == 0) {
							if(accountUrl == null) {
								showNotice("My Account", getMenuId(), "Retrieving Info...");
								connection.requestPageUrl((byte)4, null);
								break;
							}
							openSession(accountUrl, null, 47);
							repaint();
						} else if(label.compareTo("My Profile") == 0) {
							if(profileUrl == null) {
								showNotice("My Profile", getMenuId(), "Retrieving Info...");
								connection.requestPageUrl((byte)3, null);
								break;
							}
							openSession(profileUrl, null, 47);
							repaint();
						} else if(label.compareTo("Remove IM") == 0) {
							dialogState = 30;
							confirmMenu = new MenuForm(this, 22, "Remove IM", 24);
							confirmMenu.setMessage("Removing " + getProtocolName() + " IM will remove all " 
									+ getProtocolName()
									+ " contacts as well as your login details for that messenger.");
							setMenuId(22);
							repaint();
						} else if(label.compareTo("Blocked Users") == 0) {
							showNotice("Blocked Users", getMenuId(), "Retrieving...");
							connection.requestBlockedUsers();
						} else if(label.compareTo("Camera Settings") == 0 || label.compareTo("Camera Retest") == 0) {
							// Retest clears the calibration flag so the loop runs again from size
							// 1.
							if(label.compareTo("Camera Retest") == 0) {
								writeSetting(9, 0);
							}
							captureStep = 1;
							// Uncalibrated devices start the worker's loop: the menu shows 10% and
							// the notify wakes the idle worker, and the break leaves the switch
							// without showing the size menu.
							if(readSetting(9) == 0) {
								//calibration runs on the worker thread
								capturing = true;
								dynamicMenu = new MenuForm(this, 40, "Camera Settings", 3);
								dynamicMenu.setMessage("Please wait.. " + (captureStep * 10) + "%");
								setMenuId(40);
								synchronized(this) {
									try {
										this.notify();
									}catch(Exception e){}
									break;
								}
							}
							showCameraSettings();
							repaint();
						}
						break;
					}
				}
			} else {
				// Reached when no menu is active or the page is locked.
				loginSession.activateSelection();
				menuLocked = false;
				repaint();
			}
		} else if(c == writeCommand) {
			// Chat messages use dialogState 7 and a Send command instead of Continue.
			dialogState = 7;
			setMenuId(0);
			textBox = new TextBox("", "", 320, 0);
			textBox.addCommand(sendCommand);
			textBox.addCommand(backCommand);
			textBox.setCommandListener(this);
			textBox.setTitle("Write Message:");
			display.setCurrent(textBox);
			currentCommand = sendCommand;
		} else if(c == continueCommand || c == sendCommand) {
			// With a menu open, Continue acts on the dialog that dialogState names.
			if(menuId > 0) {
				switch(dialogState) {
				// Announcement acknowledged: clear it and continue login at step 3.
				case 14:
					announcement = null;
					setMenuId(0);
					dialogState = 0;
					handleLoginStep(3);
					break;
				case 15:
					// Resend uses the number in the last editor, trimmed of a trailing null.
					if(textBox.getString() != null && textBox.getString().length() > 0) {
						trimSetupText();
						showNotice("Resend Code", 0, "Requesting Activation Code...");
						connection.sendRequest((short)0xcd, textBox.getString());
					}
					return;
				case 16:
				case 44:
					setMenuId(0);
					break;
				case 18:
					// When needsActivation is clear this continues login at step 1; otherwise the
					// flag is cleared and the roster returns.
					if(!needsActivation) {
						handleLoginStep(1);
					} else {
						needsActivation = false;
						screenId = 10;
						setMenuId(0);
					}
					break;
				case 19:
					setMenuId(3);
					break;
				case 20:
					handleLoginStep(1);
					break;
				case 21:
					showNotice("Delete Contact", 0, "Processing...");
					// Confirmed deletions send 0x0196 with the contact id or 0x0199 with the group
					// id.
					connection.sendRequest((short)0x0196, currentContact.getBuddyId());
					return;
				case 22:
					showNotice("Delete Group", 0, "Processing...");
					connection.sendRequest((short)0x0199, currentGroup.getId());	
					return;
				case 23:
					screenId = 41;
					setMenuId(0);
					break;
				case 29:
					showNotice("Make Call", 0, "Request Call Back...");
					connection.requestCall(smsText, callbackNumber, 0);
					break;
				case 30:
					// Removal blanks the service's username and password keys in the profile and
					// saves it.
					connectStage = 3;
					if(profile == null) 
						profile = new AttributeRecord((short)0x038a);

					if(protocol == 0x55) {
						showNotice("Remove IM", getMenuId(), "Remove MSN...");
						profile.addValue(new TypedValue((short)0x000f, ""));
						profile.addValue(new TypedValue((short)0x0010, ""));
					} else if(protocol == 0x56) {
						showNotice("Remove IM", getMenuId(), "Remove YAHOO...");
						profile.addValue(new TypedValue((short)0x0012, ""));
						profile.addValue(new TypedValue((short)0x0013, ""));
					} else if(protocol == 0x57) {
						showNotice("Remove IM", getMenuId(), "Remove AIM...");
						profile.addValue(new TypedValue((short)0x0015, ""));
						profile.addValue(new TypedValue((short)0x0016, ""));
					}

					connection.saveProfile();
					break;
				case 35:
					showNotice("Block User", 29, "Processing...");
					connection.blockUser(rosterView.getMember(rosterView.getFocusIndex()).getUsername(), true);
					break;
				case 38:
					if(textBox.getString() != null && textBox.getString().length() > 0) {
						Buddy buddy = new Buddy(textBox.getString().toLowerCase(), 1, 1, 0);
						buddy.setAttribute(57, textBox.getString().toLowerCase());
						rosterView.openChat(buddy, 1, 1);
						display.setCurrent(this);
					}
					break;
				case 43:
					// Info alert: go to the menu it was opened over.
					setMenuId(infoMenu.getSelectedValue());
					break;
				case 46:
					setMenuId(0);
					// Clears the menu and runs Continue again so the screen-level branch handles
					// it.
					commandAction(continueCommand, this);
					break;
				}

				repaint();
			} else if(display.getCurrent() == textBox) {

				// Editor Continue: act on the text for the current dialogState.
				switch(dialogState) {
				case 0:
				case 8:
				case 10:
					// Empty input returns without closing the editor.
					if(textBox.getString() != null && textBox.getString().length() > 0) {
						if(dialogState == 0) {
							showNotice("Add Group", 0, "Processing...");
							connection.addGroup(textBox.getString());
						} else if(dialogState == 10) {
							showNotice("Update", 0, "Processing...");
							connection.renameGroup(textBox.getString(), currentGroup.getId());
						} else if(dialogState == 8) {
							showNotice("Send Mail", 0, "Processing...");
							connection.sendMessage((short)0x09, currentContact.getUsername(), currentContact.getBuddyId(), textBox.getString(), null);						
						}
					}
					return;
				case 1:
					// Message saved; the number editor follows, prefilled from the contact if one
					// was selected.
					smsText = textBox.getString();
					dialogState = 2;
					openTextBox("Mobile Number", currentContact != null && currentContact.getMobileNumber() != null 
							? currentContact.getMobileNumber() : "", 320, 3);
					return;
				case 2:
					if(textBox.getString() != null && textBox.getString().length() > 0) {
						trimSetupText();
						showNotice("SMS", 0, "Sending SMS...");
						// Type 0x02 sends the saved text to the entered number.
						connection.sendMessage((short)0x02, textBox.getString(), -1, smsText, null);
					}
					return;
				case 4: 
					if(textBox.getString().length() > 0) {
						trimSetupText();
						// The number is parked in smsText while the display name is asked for.
						smsText = textBox.getString();
						dialogState = 5;
						openTextBox("Display Name", "", 320, 0);
					}
					return;
				case 5:
					// More than one group shows the chooser, whose Finish adds the contact; with
					// one group the contact goes straight into it.
					if(buildAddGroupMenu("Add to Group", getMenuId()) > 1) {
						setMenuId(8);
						break;
					}
					showNotice("Add Contact", 0, "Processing...");
					connection.addContact(textBox.getString(), smsText, null, null, null, null, addGroupMenu.getItemValue(0), false);
					return;
				case 6:
				case 9:
				case 11:
				case 15:
				case 24:
				case 25:
				case 27:
					// Username fields are stored lowercase; other fields lose a trailing null when
					// phone-typed.
					if(textBox.getTitle().equals("Username")) {
						currentPage.setValue(currentPage.getFocusIndex(), textBox.getString().toLowerCase()); 
						break;
					}
					trimSetupText();
					currentPage.setValue(currentPage.getFocusIndex(), textBox.getString());
					break;
				case 7: {
					// Blank messages keep the editor open; others are echoed locally first, then
					// sent by room id, by slot with the protocol-specific id, or by username.
					String message = textBox.getString().trim();
					if(message.length() > 0) {
						synchronized(rosterView) {
							RoomMember member = rosterView.getMember(rosterView.getFocusIndex());
							member.addLine(RoomMember.LINE_OWN, ConnectionManager.credentials[0], message);
							if(member.getRoomId() != null) {
								connection.sendRoomMessage((short)member.getProtocol(), member.getRoomId(), message, member.getRole(), null);
							} else if(member.getSlot() != -1) {
								String id = null;
								switch(member.getProtocol()) {
								case 1: id = member.getUsername(); break;
								case 4: id = member.getMsnId(); break;
								case 5: id = member.getAimId(); break;
								case 6: id = member.getYahooId(); break;
								}

								connection.sendMessage((short)member.getProtocol(), id, member.getSlot(), message, null);

							} else if(member.getUsername() != null) {
								connection.sendMessage((short)member.getProtocol(), member.getUsername(), -1, message, null);
							}
						}
						// The chat screen returns once a message is sent.
						screenId = 6;
						break;
					}
					return;
				}
				case 13:
					if(textBox.getString() != null && textBox.getString().length() > 0) {
						showNotice("Activate Account", 0, "Processing...");
						connection.sendRequest((short)0xcc, textBox.getString());
					}
					break;
				case 31:
					if(textBox.getString() != null && textBox.getString().length() > 0) {
						// The focused field's label picks which external address slot receives the
						// trimmed id.
						if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("MSN")) {
							showNotice("Add Contact", 0, "Processing...");
							connection.addContact(null, null, null, null, textBox.getString().trim(), null, -1, false);
						} else if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Yahoo!")) {
							showNotice("Add Contact", 0, "Processing...");
							connection.addContact(null, null, null, null, null, textBox.getString().trim(), -1, false);
						} else if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("AIM")) {
							showNotice("Add Contact", 0, "Processing...");
							connection.addContact(null, null, null, textBox.getString().trim(), null, null, -1, false);
						}
					}
					return;
				case 47:
					if(textBox.getString() != null && textBox.getString().length() > 0) {
						loginSession.submitInput(textBox.getString());
						break;
					}
					return;
				case 50:
					// Generic field edit: username-style fields are lowercased, others stored as
					// typed.
					if(!currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("mig33 Username") 
							&& !currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Recipient username")) {
						currentPage.setValue(currentPage.getFocusIndex(), textBox.getString());
						break;
					}
					currentPage.setValue(currentPage.getFocusIndex(), textBox.getString().toLowerCase());
					break;
				}

				// Every case that does not return restores the canvas.
				display.setCurrent(this);

				repaint();
			} else {
				// Continue on a screen acts on the focused field.
				switch(screenId) {
				case 3:
				case 4:
				case 9:
				case 11:
				case 13:
				case 14:
				case 15:
				case 17:
				case 22:
				case 23:
				case 34:
				case 40:
				case 41:
					// A fresh error menu is prepared up front; validation writes its text, and it
					// is shown as menu 21 if a field fails.
					this.errorMenu = new MenuForm(this, 21, "Error", 0);
					// Help requests use topic 4 for calls, 2 for room creation and 1 for room
					// search.
					if(currentPage.getFieldLabel(currentPage.getFocusIndex()).compareTo("Help?") == 0) {
						if(screenId == 17) {
							showNotice("Make Call", 0, "Retrieving help...");
							connection.requestHelp(4);
						} else if(screenId == 11) {
							showNotice("Create Room", 0, "Retrieving help...");
							connection.requestHelp(2);
						} else if(screenId == 34) {
							showNotice("Search Room", 0, "Retrieving help...");
							connection.requestHelp(1);
						}
					} else if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("mig33")) {
						screenId = 4;
					} else if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Mobile Number") 
							&& currentPage.getFieldKind(currentPage.getFocusIndex()) == FormPage.ACTION) {

						// Action fields open their own editors or screens instead of submitting.
						dialogState = 4;
						openTextBox("Mobile Number", "", 320, 3);
						return;
					} else if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("MSN")) {

						dialogState = 31;
						openTextBox("MSN Username", "", 320, 0);
						return;
					} else if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("AIM")) {

						dialogState = 31;
						openTextBox("AIM Username", "", 320, 0);
						return;
					} else if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Yahoo!")
							&& screenId == 3) {

						dialogState = 31;
						openTextBox("Yahoo! ID", "", 320, 0);
						return;
					} else if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Connection Type")) {

						screenId = 42;
						repaint();
						return;
					} else if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Enter Code")) {

						dialogState = 13;							
						openTextBox("Enter Code", "", 320, 2);
						return;
					} else if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Resend Code")) {

						screenId = 40;
					} else if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Remind me later")) {

						// Remind me later continues login at step 2, or returns to the roster when
						// the activation notice came from a menu action.
						if(!needsActivation) {
							handleLoginStep(2);
						} else {
							needsActivation = false;
							screenId = 10;
						}
					} else if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Forgot Details")) {
						screenId = 14;
					} else {
						//Form submit: collect and validate the fields
						boolean valid = true, shareNumber = false;
						// Submit: collect field values by label, stopping at the first required
						// field that is empty.
						int tnc = 0;

						String password = null, username = null;
						String msn = null, yahoo = null, aim = null;
						String mobileNumber = null, destinationNumber = null, originNumber = null;
						String roomName = null, mig33 = null, name = null;
						String host = null, port = null;

						for(int n = 0; n < currentPage.getFieldCount(); n++) {

							if(currentPage.getFieldKind(n) == FormPage.TEXT) {

								if(currentPage.getFieldLabel(n).equals("Username")
										|| currentPage.getFieldLabel(n).equals("Recipient username")) {
									// Each required-field failure sets the error text and breaks
									// the loop, so only the first problem is reported.
									if(currentPage.getFieldValue(n) == null || currentPage.getFieldValue(n).length() <= 0) {
										valid = false;
										this.errorMenu.setText("Username is required.");
										break;
									} else {
										username = currentPage.getFieldValue(n);
										if(screenId == 15) {
											mig33 = currentPage.getFieldValue(n);
										}
									}
								} else if(currentPage.getFieldLabel(n).equals("Display Name")
										|| currentPage.getFieldLabel(n).equals("Your name")) {
									if(currentPage.getFieldValue(n) == null || currentPage.getFieldValue(n).length() <= 0) {
										valid = false;
										this.errorMenu.setText(currentPage.getFieldLabel(n) + " is required.");
										break;
									} else {
										name = currentPage.getFieldValue(n);	
									}
								} else if(currentPage.getFieldLabel(n).equals("mig33 Username")){
									// The username-style and mobile number fields here are
									// optional only on the contact-details screen 9.
									if(currentPage.getFieldValue(n) != null && currentPage.getFieldValue(n).length() > 0) {
										mig33 = currentPage.getFieldValue(n);
									} else if(screenId != 9) {
										valid = false;
										this.errorMenu.setText("mig33 Username is required.");
										break;
									}
								} else if(currentPage.getFieldLabel(n).equals("MSN Username")){
									if(currentPage.getFieldValue(n) != null && currentPage.getFieldValue(n).length() > 0) {
										msn = currentPage.getFieldValue(n);
									}
								} else if(currentPage.getFieldLabel(n).equals("AIM Username")){
									if(currentPage.getFieldValue(n) != null && currentPage.getFieldValue(n).length() > 0) {
										aim = currentPage.getFieldValue(n);
									}
								} else if(currentPage.getFieldLabel(n).equals("Yahoo! ID")){
									if(currentPage.getFieldValue(n) != null && currentPage.getFieldValue(n).length() > 0) {
										yahoo = currentPage.getFieldValue(n);
									}
								} else if(currentPage.getFieldLabel(n).equals("Password")) {
									if(currentPage.getFieldValue(n) == null || currentPage.getFieldValue(n).length() <= 0) {
										valid = false;
										this.errorMenu.setText("Password is required.");
										break;
									} else {
										password = currentPage.getFieldValue(n);
									}
								} else if(currentPage.getFieldLabel(n).equals("Mobile Number")) {
									if(currentPage.getFieldValue(n) != null && currentPage.getFieldValue(n).length() > 0) {
										mobileNumber = currentPage.getFieldValue(n);
									} else if(screenId != 9) {
										valid = false;
										this.errorMenu.setText("Mobile Number is required.");
										break;
									}
								} else if(currentPage.getFieldLabel(n).equals("Destination Number")) {
									if(currentPage.getFieldValue(n) == null || currentPage.getFieldValue(n).length() <= 0) {
										valid = false;
										this.errorMenu.setText("Destination Number is required.");
										break;
									} else {
										destinationNumber = currentPage.getFieldValue(n);
									}
								} else if(currentPage.getFieldLabel(n).equals("Origin Number")) {
									if(currentPage.getFieldValue(n) == null || currentPage.getFieldValue(n).length() <= 0) {
										valid = false;
										this.errorMenu.setText("Origin Number is required.");
										break;
									} else {
										originNumber = currentPage.getFieldValue(n);
									}
								} else if(currentPage.getFieldLabel(n).equals("Room Name") 
										|| currentPage.getFieldLabel(n).equals("New room name")) {
									if(currentPage.getFieldValue(n) == null || currentPage.getFieldValue(n).length() <= 0) {
										valid = false;
										this.errorMenu.setText("Room Name is required.");
										break;
									} else {
										roomName = currentPage.getFieldValue(n);
									}
								} else if(currentPage.getFieldLabel(n).equals("Server")) {
									if(currentPage.getFieldValue(n) == null || currentPage.getFieldValue(n).length() <= 0) {
										valid = false;
										this.errorMenu.setText("Server is required.");
										break;
									} else {
										host = currentPage.getFieldValue(n);
									}
								} else if(currentPage.getFieldLabel(n).equals("Port")) {
									if(currentPage.getFieldValue(n) == null || currentPage.getFieldValue(n).length() <= 0) {
										valid = false;
										this.errorMenu.setText("Port is required.");
										break;
									} else {
										port = currentPage.getFieldValue(n);
									}
								}

							} else if(currentPage.getFieldKind(n) == FormPage.PASSWORD) {
								if(currentPage.getFieldLabel(n).equals("Password")) {
									if(currentPage.getFieldValue(n) == null || currentPage.getFieldValue(n).length() <= 0) {
										valid = false;
										this.errorMenu.setText("Password is required.");
										break;
									} else {
										password = currentPage.getFieldValue(n);
										if(screenId == 15)
											password = currentPage.getFieldValue(n).toString();
									}
								}
							} else if(currentPage.getFieldKind(n) == FormPage.CHECKBOX) {
								// Checkboxes are told apart by their value: terms must be ticked,
								// share and save-password have fixed uses, and any other checkbox
								// stores its state into a service setting or setting 6.
								int setting = 0;

								if(currentPage.getFieldValue(n).equals("TC")) {
									if(!currentPage.isChecked(n)) {
										valid = false;
										this.errorMenu.setText("You must agree to the terms and conditions.");
										break;
									}
								} else if(currentPage.getFieldValue(n).equals("Share Mobile")) {
									shareNumber = currentPage.isChecked(n);
								}else if(currentPage.getFieldValue(n).equals("Save Password")) {
									writeSetting(1, currentPage.isChecked(n) ? 1 : 0);
									settingsMenu.setItem(0, -1, "Save Password", (byte)1, readSetting(1)==1?"ON":"OFF", -1);
								} else {

									// Service checkbox labels map to settings 4, 5 and 7; any
									// other label writes setting 6, the show-offline flag.
									if(currentPage.getFieldLabel(n).equals("MSN")) {
										setting = 4;
									} else if(currentPage.getFieldLabel(n).equals("Yahoo!")) {
										setting = 5;
									} else if(currentPage.getFieldLabel(n).equals("AIM")) {
										setting = 7;
									} else
										setting = 6;

									writeSetting(setting, currentPage.isChecked(n) ? 1 : 0);

									if(currentPage.getFieldLabel(n).equals("Show offline contacts")) {
										showOffline = currentPage.isChecked(n);
									}
								}
							}
						}

						// Valid submissions run the action for the screen; otherwise the error
						// menu opens.
						if(valid) switch(screenId) {
						case 4:
							// The username and share flag are parked in smsText and
							// needsActivation for the Finish command in case a group must be
							// chosen.
							smsText = mig33;
							needsActivation = shareNumber;

							if(buildAddGroupMenu("Add to Group", getMenuId()) > 1) {
								setMenuId(8);
								repaint();
								break;
							}
							showNotice("Add Contact", 0, "Processing...");
							connection.addContact(null, null, mig33, 
									null, null, null, addGroupMenu.getItemValue(0), shareNumber);
							break;	
						case 9:
							showNotice("Update Details", 0, "Processing...");
							connection.updateContact(name, mobileNumber, mig33, msn, yahoo, aim, currentContact.getBuddyId(), currentContact.getGroupId());
							break;
						case 11:
							showNotice("Create Room", 0, "Processing...");
							connection.sendRequest((short)0x02c1, roomName);
							break;
						case 13:
							// Manual connection switches to TCP through the entered gateway and
							// pings with request 0x02.
							Main.connectionMode = Main.TCP_MODE;
							HttpWorker.gatewayHost = host;
							HttpWorker.gatewayPort = port;
							showNotice("Ping", 0, "Testing Connection...");
							connection.sendRequest((short)0x02);							
							break;
						case 14:
							showNotice("Forgot Details", 0, "Requesting Info...");
							connection.requestDetails(mobileNumber);
							break;
						case 15:
							showNotice("Login", 0, "Connecting...");
							connection.login(mig33, password);
							break;
						case 17:
							showNotice("Make Call", 0, "Retrieving Info...");
							connection.requestCall(originNumber, destinationNumber, 1);
							break;
						case 22:
							// Each service writes its username, password and a zero flag under its
							// own three keys, then saves the profile.
							if(profile == null) profile = new AttributeRecord((short)0x038a);
							if(protocol == 0x55) {	
								showNotice("MSN Setup", getMenuId(), "Processing...");
								profile.addValue(new TypedValue((short)0x000f, username));
								profile.addValue(new TypedValue((short)0x0010, password));
								profile.addValue(new TypedValue((short)0x0011, (byte)(0)));
							} else if(protocol == 0x56) {	                                                
								showNotice("Yahoo! Setup", getMenuId(), "Processing...");
								profile.addValue(new TypedValue((short)0x0012, username));
								profile.addValue(new TypedValue((short)0x0013, password));
								profile.addValue(new TypedValue((short)0x0014, (byte)(0)));
							} else if(protocol == 0x57) {	                                                
								showNotice("AIM Setup", getMenuId(), "Processing...");
								profile.addValue(new TypedValue((short)0x0015, username));
								profile.addValue(new TypedValue((short)0x0016, password));
								profile.addValue(new TypedValue((short)0x0017, (byte)(0)));
							}
							connection.saveProfile();

							break;
						case 23:
							showNotice("Invite Friend", 0, "Processing...");
							connection.inviteUser(mobileNumber, name);
							break;
						case 34:
							dynamicMenu = null;
							// The search term is kept so paging stays filtered.
							roomFilter = roomName; 
							showNotice("Search Room", 0, "Retrieving Info...");
							connection.requestRooms(roomName, -1, null);
							break;
						case 40:
							showNotice("Resend Code", 0, "Processing...");
							connection.sendRequest((short)0xcd, mobileNumber);
							break;
						}
						else 
							setMenuId(21);
					}

					repaint();
					break;
				case 8:
					if(popupPage.getFieldLabel(popupPage.getFocusIndex()).equals("Allow")) {
						// Allow: needsActivation takes the add-to-list checkbox and shareMobile
						// the share checkbox, both starting true.
						needsActivation = true;
						shareMobile = true;

						for(int n = 0; n < popupPage.getFieldCount(); n++) {        
							if(popupPage.getFieldKind(n) == FormPage.CHECKBOX) {

								if(popupPage.getFieldValue(n).equals("Add to Contact List")) {
									if(!popupPage.isChecked(n)) needsActivation = false;
								} else if(popupPage.getFieldValue(n).equals("Share Mobile") && !popupPage.isChecked(n)) {
									shareMobile = false;
								}
							}
						}

						// With several groups the chooser opens and Finish completes; otherwise
						// acceptance goes straight to the single group.
						if(buildAddGroupMenu("Add to Group", getMenuId()) > 1) {
							setMenuId(8);
							display.setCurrent(this);
							repaint();
							break;
						}
						showNotice("Accept Contact", 0, "Processing...");
						connection.acceptContact(pendingRequests.firstElement().toString(), needsActivation, shareMobile, 
								addGroupMenu.getItemValue(0));
						break;
					}
					// Reject sends 0x019e with the first queued requester.
					if(popupPage.getFieldLabel(popupPage.getFocusIndex()).equals("Reject")) {	
						showNotice("Contact Request", 0, "Processing...");
						connection.sendRequest((short)0x019e, pendingRequests.firstElement().toString());
					}
					break;
				case 42:
					// Manual opens server form 13; HTTP is saved as setting 10, while other
					// choices switch to TCP for this session without saving.
					if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Manual")) {
						screenId = 13;
						repaint();
						return;
					}

					if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("HTTP")) {
						Main.connectionMode = Main.HTTP_MODE;
						writeSetting(10, Main.connectionMode);
					} else
						Main.connectionMode = Main.TCP_MODE;

					showNotice("Connection", 0, "Connecting...");
					connection.sendRequest((short)0x02);
					break;
				case 43:
				case 45:
				case 47: {
					// The link is a url and post-data pair; nothing is opened when none is
					// selected.
					String[] pageInfo = loginSession.getSelectedLink();
					if(pageInfo != null) {
						openSession(pageInfo[0], pageInfo[1], 47);
					}
					repaint();
					break;
				}
				case 44: 
				case 46: 
					// On the file picker Continue opens the selected file; once data is loaded it
					// is sent instead.
					if(screenId == 46 && storageReader.state == 0) {
						storageReader.openSelected();
						break;
					}
					synchronized(rosterView) {
						RoomMember member = rosterView.getMember(rosterView.getFocusIndex());
						// A placeholder line is echoed locally; the photo goes by slot with the
						// protocol-specific id, or to the room.
						member.addLine(RoomMember.LINE_OWN, ConnectionManager.credentials[0], "Sending Photo in progress...");
						if(member.getSlot() != -1) {
							String id = null;
							switch(member.getProtocol()) {
							case 1: id = member.getUsername(); break;
							case 4: id = member.getMsnId(); break;
							case 5: id = member.getAimId(); break;
							case 6: id = member.getYahooId(); break;
							}

							connection.sendMessage((short)member.getProtocol(), id, 
									member.getSlot(), "Sending Photo in progress...", screenId == 44 ? 
											cameraCapture.photoData : storageReader.fileData);								
						} else if(member.getRoomId() != null) {
							connection.sendRoomMessage((short)member.getProtocol(), member.getRoomId(), null
									, member.getRole(), screenId == 44 ? 
											cameraCapture.photoData : storageReader.fileData);
						}
					}

					screenId = 6;
					repaint();
					break;
				case 48:
					// First-run Continue opens the connection-type page.
					currentPage = new FormPage("mig33", 42, null); 
					screenId = 42;
					repaint();
					break;
				}
			}
		} else if(c == finishCommand) {
			// Finish comes from the group chooser; the screen tells which flow it completes, each
			// using the chosen group's id.
			if(screenId == 3) {
				// In the phone flow textBox still holds the display name and smsText the number.
				if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Mobile Number")) {
					showNotice("Add Contact", 8, "Processing...");
					connection.addContact(textBox.getString(), smsText, null, null, null, null, 
							addGroupMenu.getItemValue(addGroupMenu.getSelectedIndex()), false);
				}
			} else if(screenId == 10) {
				showNotice("Move to Group", 8, "Processing...");
				connection.moveContact(currentContact.getBuddyId(), addGroupMenu.getItemValue(addGroupMenu.getSelectedIndex()));
			} else if(screenId == 4) {
				showNotice("Add Contact", 0, "Processing...");
				connection.addContact(null, null, smsText, null, null, null, 
						addGroupMenu.getItemValue(addGroupMenu.getSelectedIndex()), needsActivation);
			} else if(screenId == 8) {
				showNotice("Accept Contact", 0, "Processing...");
				connection.acceptContact(pendingRequests.firstElement().toString(), needsActivation, shareMobile, 
						addGroupMenu.getItemValue(addGroupMenu.getSelectedIndex()));
			}
		} else if(c == editCommand) {
			// The default 50 covers screens without their own editor state.
			dialogState = 50;
			switch(screenId) {
			case 4:
			case 9:
			case 15:
			case 22:
				// Non-text fields open no editor; a checkbox is toggled in place.
				if(currentPage.getFieldKind(currentPage.getFocusIndex()) != FormPage.TEXT 
						&& currentPage.getFieldKind(currentPage.getFocusIndex()) != FormPage.PASSWORD) {
					if(currentPage.getFieldKind(currentPage.getFocusIndex()) == FormPage.CHECKBOX) {
						currentPage.setChecked(currentPage.getFocusIndex(), !currentPage.isChecked(currentPage.getFocusIndex()));
						repaint();
					}
					break;
				}
				if(screenId == 9) {
					dialogState = 11;
				} else if(screenId == 15) {
					dialogState = 9;
				} else if(screenId == 22) {
					dialogState = 25;
				}
				// Constraint 3 is phone-number input, 65536 password masking and 0 any text.
				openTextBox(currentPage.getFieldLabel(currentPage.getFocusIndex()), 
						currentPage.getFieldValue(currentPage.getFocusIndex()) != null ? currentPage.getFieldValue(currentPage.getFocusIndex()) : "", 320,
						currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Mobile Number") ? 3
						: currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Password") ? 65536 : 0);
				break;
			case 8:
				popupPage.setChecked(popupPage.getFocusIndex(), !popupPage.isChecked(popupPage.getFocusIndex()));
				repaint();
				break;
			default: {
				dialogState = 27;
				// Other screens use dialogState 27 unless a case below changes it, with phone
				// input for numbers and 2 (numeric) for the port.
				int constraint = 0;
				if(screenId == 23) {
					if(currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Mobile Number")) {
						constraint = 3;
					}
				} else if(screenId == 17) {
					dialogState = 6;
					constraint = 3;
				} else if(screenId == 40) {
					dialogState = 15;
					constraint = 3;
				} else if(screenId == 14) {
					dialogState = 24;
					constraint = 3;
				} else if(screenId == 13 && currentPage.getFieldLabel(currentPage.getFocusIndex()).equals("Port")) {
					constraint = 2;
				}
				openTextBox(currentPage.getFieldLabel(currentPage.getFocusIndex()), 
						currentPage.getFieldValue(currentPage.getFocusIndex()) != null ? currentPage.getFieldValue(currentPage.getFocusIndex()) : "", 320, constraint);
				break;
			}
			}
		} else if(c == exitCommand) {
			// Logged-in screens log out with request 300; the login, connection and first-run
			// screens quit the application.
			if(screenId != 15 && screenId != 42 && screenId != 48) {
				showNotice("Logout", 0, "Logging Out...");
				connection.sendRequest((short)300);
			} else {
				midlet.exitApp();
			}
		}
	}

	public void openTextBox(String label, String text, int length, int constraint) {
		// Each call builds a new editor, and Continue becomes the command FIRE would trigger.
		textBox = new TextBox(label, text, length, constraint);
		textBox.setCommandListener(this);
		textBox.removeCommand(editCommand);
		textBox.removeCommand(finishCommand);
		textBox.removeCommand(sendCommand);
		textBox.addCommand(continueCommand);
		textBox.addCommand(backCommand);
		display.setCurrent(this.textBox);
		currentCommand = continueCommand;

		return;
	}

	public void handleKey(int key) {
		// Game actions are handled first; an open menu takes UP and DOWN before any screen does.
		switch(getGameAction(key)) {
		case UP:
			if(menuId > 0) {
				getActiveMenu().moveUp();
				repaint();
				break;
			}
			switch(screenId) {
			case 1:
			case 12:
			case 18:
			case 35:
			case 48:
				popupPage.focusPrevious();
				repaint();
				break;
			case 6:
				// Chats scroll only when the member reports movement, and only the area below the
				// header is repainted.
				if(rosterView.getMember(rosterView.getFocusIndex()).scrollUp()) {
					repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
				}
				break;
			case 10:
				rosterModel.moveUp();
				repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
				break;
			case 43:
			case 47:
				loginSession.scrollUp();
				repaint();
				break;
			case 46:
				storageReader.moveUp();
				repaint();
				break;
			default:
				(screenId == 8 ? popupPage : currentPage).focusPrevious();
				repaint();
				break;
			}
			break;
		case LEFT: 	
			// Left and right switch between open chats on the roster and chat screens; on page and
			// storage screens they move horizontally.
			if(getMenuId() == 0 && (screenId == 10 || screenId == 6)) {
				rosterView.switchChat(1);
				repaint();
				break;
			}
			if(screenId != 47 && screenId != 43) {
				if(screenId == 46) {
					storageReader.moveLeft();
					repaint();
				}
				break;
			}
			loginSession.moveLeft();
			repaint();
			break;
		case RIGHT:		
			if(getMenuId() == 0 && (screenId == 10 || screenId == 6)) {
				rosterView.switchChat(2);
				repaint();
				break;
			}
			if(screenId != 47 && screenId != 43) {
				if(screenId == 46) {
					storageReader.moveRight();
					repaint();
				}
				break;
			}
			loginSession.moveRight();
			repaint();
			break;
		case DOWN:
			if(getMenuId() > 0) {
				getActiveMenu().moveDown();
				repaint();
				break;
			}
			switch(screenId) {
			case 1:
			case 12:
			case 18:
			case 35:
			case 48:
				popupPage.focusNext();
				repaint();
				break;
			case 6:
				if(rosterView.getMember(rosterView.getFocusIndex()).scrollDown()) {
					repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
				}
				break;
			case 10:
				rosterModel.moveDown();
				repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
				break;
			case 43:
			case 47:
				loginSession.scrollDown();
				repaint();
				break;
			case 46:
				storageReader.moveDown();
				repaint();
				break;
			default:
				(screenId == 8 ? popupPage : currentPage).focusNext();
				repaint();
				break;
			}
			break;
		case FIRE:
			// FIRE on a roster row opens its menu and selects the first item at once. Example: on
			// a contact row it ends in the Chat action, on a group in Expand or Collapse; a
			// disabled first item leaves the menu open.
			if(screenId == 10 && getMenuId() == 0) {
				UnionHolder holder = rosterModel.getItem(rosterModel.getSelectedIndex());
				if(holder.getType() == 3) {
					setMenuId(10);
					roomMenu.show();
				} else if(holder.getType() == 4) {
					setMenuId(39);
					mailMenu.show();
				} else if(holder.getType() == 1) {
					setMenuId(1);
					boolean enabled = holder.asContact().isOnline() && holder.asContact().getStatus() == 99 ? false : true;
					if(mailUrl != null) {
						if(enabled) {
							chatMenu.setItem(0, -1, "Chat", (byte)1, null, -1);
						} else if(holder.asContact().getUsername() != null) {
							chatMenu.setItem(0, -1, "Send Mail", (byte)1, null, -1);
						} else {
							chatMenu.setItem(0, -1, "Chat", (byte)2, null, -1);
						}
					} else {
						chatMenu.setItem(0, -1, "Chat", enabled ? (byte)1 : (byte)2, null, -1);
					}
					chatMenu.show();
				} else if(holder.getType() == 0) {
					setMenuId(2);
					groupMenu.show();
				}
				commandAction(menuCommand, this);
				commandAction(selectCommand, this);
				break;
			}
			// Other screens trigger whatever command paint last made current.
			if(screenId != 47 && screenId != 43 && screenId != 45) {
				if(currentCommand != null)
					commandAction(currentCommand, this);
				break;
			}
			if(menuLocked) {
				commandAction(selectCommand, this);
				break;
			}
			// Unlocked page: opens the page menu and picks its first item, which is Continue when
			// offered and otherwise Close Window.
			commandAction(menuCommand, this);
			commandAction(selectCommand, this);
			break;
		default:
			// Number keys page the roster (3 up, 9 down, 1 top, 7 bottom) or the page (3 up, 9
			// down).
			if(getMenuId() == 0) {
				if(screenId == 10) {
					if(key == KEY_NUM3) {
						rosterModel.pageUp();
					} else if(key == KEY_NUM9) {
						rosterModel.pageDown();
					} else if(key == KEY_NUM1) {
						rosterModel.scrollToTop();
					} else if(key == KEY_NUM7) {
						rosterModel.scrollToBottom();
					}
				} else if(screenId == 47 || screenId == 45 || screenId == 43) {
					if(key == KEY_NUM9) {
						loginSession.pageDown();
					} else if(key == KEY_NUM3) {
						loginSession.pageUp();
					}
				}
				repaint();
			}
			break;
		}
	}


	private MenuForm getActiveMenu() { 
		// Ids without a dedicated field fall to dynamicMenu, so any new transient menu can reuse
		// it.
		if(getMenuId() == 0)
			return null;
		else if(getMenuId() == 3)
			return settingsMenu;
		else if(getMenuId() == 1)
			return chatMenu;
		else if(getMenuId() == 2)
			return groupMenu;
		else if(getMenuId() == 8)
			return addGroupMenu;
		else if(getMenuId() == 10)   
			return roomMenu;
		else if(getMenuId() == 21)   
			return errorMenu;
		else if(getMenuId() == 20)   
			return infoMenu;
		else if(getMenuId() == 22)   
			return confirmMenu;
		else if(getMenuId() == 23)   
			return inviteMenu;
		else if(getMenuId() == 39)   
			return mailMenu;
		else
			return dynamicMenu;
	}

	public static void drawArrowUp(Graphics g, int x, int y) {
		int originalColor = g.getColor();

		g.setColor(0x000000);

		// Four rows, each one pixel lower and two wider: from (10,5) the rows span 10-11, 9-12,
		// 8-13 and 7-14, tip at the top; the caller's colour is restored afterwards.
		for(int n = 0; n < 4; n++) {
			g.drawLine(x, y, x + 1 + (n * 2), y);
			x--; y++;
		}

		g.setColor(originalColor);
	}

	public static void drawArrowDown(Graphics g, int x, int y) {
		int originalColor = g.getColor();

		g.setColor(0x000000);

		// Starts one row above y and grows upward, so the widest row is on top: from (10,5) rows 4
		// down to 1 span 10-11 through 7-14.
		y--;
		for(int n = 0; n < 4; n++) {                
			g.drawLine(x, y, x + 1 + (n * 2), y);
			x--; y--;
		}

		g.setColor(originalColor);
	}

	public static void drawArrowLeft(Graphics g, int x, int y) {
		int originalColor = g.getColor();

		g.setColor(0x000000);

		// Vertical lines stepping right and growing, tip on the left: from (10,5) column 10 spans
		// 5-6 and column 13 spans 2-9.
		for(int n = 0; n < 4; n++) {
			g.drawLine(x, y, x , y + (2 * n) + 1);
			x++; y--;
		}

		g.setColor(originalColor);
	}

	public static void drawArrowRight(Graphics g, int x, int y) {
		int originalColor = g.getColor();

		g.setColor(0x000000);

		// Starts one column left of x and grows leftward, tip on the right: from (10,5) column 9
		// spans 5-6 and column 6 spans 2-9.
		x--;
		for(int n = 0; n < 4; n++) {
			g.drawLine(x, y, x , y + (2 * n) + 1);
			x--; y--;
		}

		g.setColor(originalColor);
	}

	public void addPendingPacket(AttributeRecord response) {
		synchronized(this) {
			// New notices go to the end, which is the one paint and the OK and No handlers use.
			pendingPackets.addElement(response);
		}
	}

	public void removeLastPendingPacket() {
		synchronized(this) {
			// Requires at least one pending notice; it removes the newest.
			pendingPackets.removeElementAt(pendingPackets.size() - 1);
		}
	}

	public AttributeRecord getLastPendingPacket() {
		synchronized(pendingPackets) {
			// Returns the newest notice, or null when none is pending.
			if(pendingPackets.size() > 0)
				return (AttributeRecord)pendingPackets.elementAt(pendingPackets.size() - 1);
		}

		return null;
	}

	public void run() {

		while(true) {
			// Startup: waits until paint's notify or 10 seconds, then builds the UI, and clearing
			// loading lets paint leave the splash.
			if(loading) {
				synchronized(this) {
					try {
						this.wait(10000);
					}catch(Exception e){}
				}

				initUi();
				loading = false;
				repaint();
			} else if(capturing) {
				// One camera size per loop pass; the text shows captureStep times 10 after
				// incrementing, e.g. 20% after size 1 and 90% after size 8, then the next pass
				// marks calibration done and shows the size menu.
				if(captureStep <= 8) {

					captureSnapshot(captureStep); 
					captureStep++;
					dynamicMenu.setText("Please wait.. " + (captureStep * 10) + "%");
				} else {
					capturing = false;
					writeSetting(9, 1);
					showCameraSettings();
				}

				repaint();
			} else if(animating) {
				// Blink step: only the header strip is repainted, then the thread sleeps 750 ms.
				blinkOn = !blinkOn;

				this.repaint(0, 0, screenWidth, headerHeight);
				try {
					Thread.sleep(750);
				}catch(Exception e){}
			} else {
				// Idle: waits up to 30 seconds or until startBusy or the calibration start
				// notifies.
				synchronized(this) {
					try {
						wait(30000);
					}catch(Exception e){}
				}
			}
		}

	}

	/**
	 * Puts the static state back as it was before the MIDlet ran.
	 */
	public static void cleanup() {
		// After this, fonts are null and the icon cache is empty, including the splash entry that
		// only the constructor stores.
		screenWidth = 0;
		screenHeight = 0;
		headerHeight = 0;
		listHeight = 0;
		imageTotal = 0;
		imageLoaded = 0;
		animating = false;
		loading = true;
		capturing = false;
		cameraStage = 1;
		captureStep = 1;
		ownNumber = null;
		activated = false;
		msnChatEnabled = false;
		yahooChatEnabled = false;
		aimChatEnabled = false;
		msnSaved = false;
		yahooSaved = false;
		aimSaved = false;
		showOffline = false;
		roomPage = 1;
		userAgent = null;
		cameraMode = 0;
		announcement = null;
		announcementType = 1;
		pendingUrl = null;
		pendingUrlType = (byte)1;
		fallbackTitle = null;
		fallbackUrl = null;
		refreshFlag = false;
		menuLocked = false;
		canContinue = false;
		loadStage = 0;
		iconCache = new Hashtable();
		dialogState = 0;
		smsText = "";
		callbackNumber = "";
		needsActivation = false;
		shareMobile = false;
		screenId = 0;
		lastInput = "";
		scrapbookUrl = null;
		announcementUrl = null;
		accountUrl = null;
		communityUrl = null;
		profileUrl = null;
		mailUrl = null;
		mailCount = 0;
		amountLabel = "Amount (AUD$)";
		// A fresh measuring context, since the old one kept the small font set by the constructor.
		measureGraphics = Image.createImage(1,1).getGraphics();
		smallFont = null;
		boldFont = null;
	}
}
