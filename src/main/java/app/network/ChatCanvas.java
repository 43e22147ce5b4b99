/*
 * Runs the main canvas of a J2ME chat client. A background thread waits for the first paint,
 * builds every menu, form and the server Listener in initUi, and then either blinks a busy header
 * or runs a camera calibration loop. paint() is also the screen controller: it picks what to draw
 * from screenState (contact list and chat tabs, a ChatSession page, camera, file picker or a
 * DialogForm), overlays the PopupMenu that menuState selects, and rebuilds the soft keys for that
 * state. Key presses in handleKey and soft keys in commandAction change screenState, menuState and
 * pendingAction and send requests through serverConnection, and pendingAction carries a flow from
 * one dialog or text box to the next. Settings persist as decimal text in record 1 of small
 * per-setting RecordStores.
 */
package app.network;

import app.dispatch.BaseCanvas;
import app.dispatch.DisplayManager;
import app.dispatch.ResourceUtil;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.network.com.projectgoth.Roshan.Main;

/**
 * Single controller for this UI: it is the CommandListener for the canvas, the shared TextBox and
 * the camera Form, and the Runnable behind the thread started in the constructor. Most public
 * statics hold process-wide state, and cleanup puts them back to their starting values.
 */
public class ChatCanvas extends BaseCanvas implements CommandListener, Runnable {
    /**
     * Screen metrics are static and set once in the constructor. headerHeight is the strip the tab
     * bar paints into, and listHeight is everything below it, used to size the list panel and to
     * centre popups.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int headerHeight;
    public static int listHeight;
 /**
  * Pending contact requests, read through toString. While this is non-empty and the list or chat
  * screen is showing, paint turns element 0 into a request dialog, and the accept and reject
  * handlers also read firstElement.
  */
 public Vector contactRequests = new Vector();
    private Main mainApp;
    /**
     * Tab strip for open chats. getSelected() returning -1 means no chat tab is selected, so the
     * contact tree is shown and several Close and Back paths return to screen 10 instead of chat
     * screen 6.
     */
    public Colors chatTabs = null;
    public ContactTree contactTree = null;
    private CameraCapture cameraCapture = null;
    private Listener serverConnection = null;
    private ChatSession chatSession = null;
    private FilePicker filePicker = null;
    /**
     * Form made current while the camera is active; it carries Capture and Close, and both are
     * handled by this canvas.
     */
    public Form cameraForm = new Form("Camera");
    /**
     * currentScreen holds full-screen forms and popupScreen the dialog-style ones (screens 1, 8,
     * 12, 18, 35 and 48). paint rebuilds either one when its state no longer equals screenState,
     * so setting screenState is enough to switch forms, and nulling currentScreen forces a fresh,
     * empty form.
     */
    public DialogForm currentScreen = null;
    public DialogForm popupScreen = null;
    /**
     * Targets stored when a menu action starts and read when its confirmation or text box
     * finishes. For example, Delete Contact stores selectedContact, and Continue with
     * pendingAction 21 then sends that contact's id.
     */
    public ContactGroup selectedGroup;
    public Contact selectedContact;
    /**
     * Room packets shown by showChatRooms. Open Chat Rooms empties this list before it sends a new
     * room-list request.
     */
    public Vector chatRooms = new Vector();
    /**
     * Stack of packets waiting for the File Received dialog. pushPacket adds an entry, and
     * peekPacket and popPacket work on the newest one.
     */
    private Vector pendingPackets = new Vector();
    /**
     * Nesting count for markBusy and markIdle. busy stays true until the count drops back to zero
     * or below.
     */
    public int busyCount = 0;
    /**
     * Image progress for the page on screens 43, 45 and 47. paint compares the two counts to
     * decide when loading stage 2 ends and to build the status text.
     */
    public static int totalImages = 0;
    public static int loadedImages = 0;
    public static boolean busy = false;
    /**
     * True until the background thread has finished initUi. While it is set, paint draws only the
     * splash and returns.
     */
    public static boolean loading = true;
    /**
     * These drive the camera probe in run(). While capturingPhoto is set, each pass tests
     * resolution index captureProgress from 1 to 8, and a value above 8 ends the probe.
     */
    public static boolean capturingPhoto = false;
    public static int cameraStep = 1;
    public static int captureProgress = 1;
    /**
     * Selects which external IM service the IM menu, setup form 22 and Remove IM act on: 85, 86 or
     * 87. connectNext also uses it as a cursor that moves through those three in order.
     */
    public int serviceType = 1;
    public static String myUsername;
    /**
     * When false, handleLoginState sends the user to activation form 41, and Make Call and Send
     * SMS ask for activation first.
     */
    public static boolean connected;
    public static boolean msnEnabled = false;
    public static boolean yahooEnabled = false;
    public static boolean aimEnabled = false;
    /**
     * Whether login details are stored for each external service. They seed the first stored value
     * of settings 4, 5 and 7, decide whether Remove IM is enabled, and decide whether login stage
     * 3 asks for setup.
     */
    public static boolean msnSaved = false;
    public static boolean yahooSaved = false;
    public static boolean aimSaved = false;
    public static boolean showOffline = false;
    /**
     * Page number for room-list paging. showChatRooms resets it to 1, and the page entries with
     * values 4 and 5 in menu 7 increment or decrement it before each request.
     */
    public static int roomPage = 1;
    public static String userAgent = null;
    public static int cameraResolution = 0;
    public static String announcement = null;
    public static byte announcementType = 1;
    /**
     * A URL waiting to be shown; paint consumes it on the next frame. Type 1 shows the text in an
     * info dialog, and any other type opens it as page screen 47.
     */
    public static String pendingUrl = null;
    public static byte pendingUrlType = 1;
    public static String pendingLabel = null;
    public static String pendingInfo = null;
    public static boolean pendingReady = false;
    private String searchText;
    public int loginState = 0;
    /**
     * When set, page screens send FIRE and Select straight to the selected link instead of opening
     * the page menu, and the soft keys become Select and Back.
     */
    public static boolean menuLocked = false;
    /**
     * Result of the last paintPanel call. The page menu built by cmdMenu offers Continue only
     * while it is true.
     */
    private static boolean scrollable = false;
    /**
     * Page loading stage read by paint. paint moves stage 1 to 2 or 3, and stage 2 to 3; at stage
     * 3 it calls finish on every frame. openSession and cmdOk reset it to 0.
     */
    public static int loadStage = 0;
    public Vector pendingList = new Vector();
    /**
     * Decoded ARGB pixel arrays keyed by Integer tile index, filled lazily by getImage. Key 52
     * holds the 118x62 splash stored by the constructor.
     */
    public static Hashtable imageCache = new Hashtable();
    /**
     * Flipped every 750 ms by run() while busy. Only the header strip is repainted when it
     * changes.
     */
    public boolean blinkOn = false;
    private Thread uiThread;
    /**
     * Which popup is open. 0 means none, and currentDialog maps every nonzero value to a
     * PopupMenu. The value also picks the soft keys in paint and the branch taken by Back and
     * Select.
     */
    private int menuState = 0;
    /**
     * Records what the next Continue, Send or Back should finish, because the same few commands
     * serve every dialog and text box. Flows set it before they show their dialog or text box, and
     * the handlers switch on it.
     */
    public static int pendingAction = 0;
    /**
     * The one TextBox shared by text entry. showTextBox and cmdWrite both replace it, so a step
     * must read its string before the next text box opens.
     */
    private TextBox textBox;
    public DisplayManager display;
    /**
     * Carries text between steps of multi-step flows: the SMS body before the number is asked, the
     * mobile number before the display name, or the username before the group picker's Finish.
     */
    public static String smsText = "";
    public static String callbackNumber = "";
    /**
     * addContactFlag has two roles. It carries the add or share choice into contact requests, and
     * it also marks activation started from a menu, so Remind me later and pendingAction 18 return
     * to the list instead of resuming login.
     */
    private static boolean addContactFlag = false;
    private static boolean shareMobileFlag = false;
    /**
     * Current screen code. paint draws and sets the soft keys from it, and handleKey and
     * commandAction branch on it.
     */
    public static int screenState;
    public static String draftText = "";
    /**
     * Cached IM detail packet. When it is null, Add/Edit IM requests the details first; the setup
     * and Remove IM flows add fields to it, creating it with code 906 if needed, and then post it.
     */
    public Packet imDetails = null;
    /**
     * Page URLs behind menu entries. While a URL is null, its entry requests it from the server
     * behind a progress dialog; once set, the entry opens it directly with openSession.
     */
    public static String scrapbookUrl = null;
    public static String announcementUrl = null;
    public static String accountUrl = null;
    public static String communityUrl = null;
    public static String profileUrl = null;
    public static String mailUrl = null;
    public static int mailCount = 0;

    /**
     * Soft-key commands created once in initUi. paint removes and adds them every frame, and
     * commandAction compares them by identity.
     */
    private Command cmdClose;
    private Command cmdMenu;
    private Command cmdWrite;
    private Command cmdBack;
    private Command cmdSelect;
    private Command cmdContinue;
    private Command cmdSend;
    private Command cmdEdit;
    private Command cmdFinish;
    private Command cmdExit;
    /**
     * The command FIRE runs on screens that have no FIRE handling of their own. paint, showTextBox
     * and cmdWrite set it together with the soft keys they add.
     */
    private Command currentCommand;
    private Command cmdUnblock;
    private Command cmdCapture;
    /**
     * Blank soft key placed next to Back or Close on some screens; commandAction returns at once
     * when it is pressed.
     */
    private Command cmdSpacer;
    private Command cmdOk;
    private Command cmdNo;

    /**
     * Fixed menus built once in initUi. currentDialog returns them for menu states 1, 2, 3, 10 and
     * 39, and groupPicker (state 8) is rebuilt on each use by buildGroupPicker.
     */
    private PopupMenu contactMenuPopup;
    private PopupMenu groupMenuPopup;
    private PopupMenu settingsPopup;
    private PopupMenu groupPicker;
    private PopupMenu roomMenuPopup;
    private PopupMenu mailMenuPopup;

    /**
     * Menus rebuilt for each use: confirmMenu for state 22, progressDialog 23, errorDialog 21 and
     * infoDialog 20. dynamicMenu serves every other nonzero state.
     */
    public PopupMenu confirmMenu;
    public PopupMenu dynamicMenu;
    public PopupMenu progressDialog = null;
    public PopupMenu errorDialog = null;
    public PopupMenu infoDialog = null;

    public static String amountLabel = "Amount (AUD$)";
    /**
     * Graphics of a 1x1 off-screen image, so font metrics can be taken before any paint happens.
     * The constructor sets its font.
     */
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
    /**
     * smallFont holds the medium size and largeFont the large size; cleanup clears both.
     */
    public static Font smallFont;
    public static Font largeFont;
    /**
     * Line height taken from measureGraphics by getFontHeight; the header is this plus 4 px.
     */
    public int fontHeight = 0;



    /**
     * Starts the background thread first. run() sees loading set and waits up to 10 s for a notify
     * from paint or markBusy before it calls initUi, so this constructor only sets metrics, fonts
     * and the splash.
     */
    public ChatCanvas(Main mainApp) {
        this.mainApp = mainApp;

        // The thread holds no reference other than this canvas; its loop never exits.
        uiThread = new Thread(this);
        uiThread.start();
        display = DisplayManager.getInstance(this.mainApp);
        screenWidth = getWidth();
        screenHeight = getHeight();

        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Example: a baseline of 12 gives headerHeight 16, and on a 320-pixel-high screen
        // listHeight becomes 304.
        fontHeight = getFontHeight(measureGraphics);
        headerHeight = fontHeight + 4;
        listHeight = screenHeight - headerHeight;


        // Tile 52 is the 118x62 splash image. It is cached here, so getImage(52) never reads the
        // tile sheet.
        Image image = null;
        try {
            // The splash comes from /k.png through ResourceUtil, with the same two trailing
            // arguments that every image and store call in this class passes.
            image = ResourceUtil.loadImage("/k.png", -115, 4);
        } catch (Exception ex) {
        }
        // Copies all 118 * 62 = 7316 pixels with scanlength 118, which matches the width and
        // scanlength that paint passes to drawRGB.
        int[] pixels = new int[118 * 62];
        image.getRGB(pixels, 0, 118, 0, 0, 118, 62);
        imageCache.put(new Integer(52), pixels);


    }

    /**
     * Uses the baseline position as the line height and falls back to the full font height when
     * the baseline is 4 or less. Example: baseline 11 and height 14 give 11, while baseline 3
     * gives 14.
     */
    public static int getFontHeight(Graphics g) {
        return g.getFont().getBaselinePosition() <= 4 ? g.getFont().getHeight() : g.getFont().getBaselinePosition();
    }

    /**
     * Returns the 12x12 ARGB tile for indices 0 to 51, or the splash for 52, and loads a tile on
     * its first request; any other index gives null. Tiles run five per column: index 13 reads
     * from x = 13/5*12 = 24, y = 13%5*12 = 36, so 52 tiles take 11 columns.
     */
    public static int[] getImage(int tileIndex) {

        if (tileIndex < 0 || tileIndex > 52)
            return null;
        // Index 52 is only read from the cache, so after cleanup has replaced the table it comes
        // back null.
        if (tileIndex == 52 || imageCache.get(new Integer(tileIndex)) != null)
            return (int[]) imageCache.get(new Integer(tileIndex));

        loadTile(tileIndex / 5 * 12, tileIndex % 5 * 12, new Integer(tileIndex));

        return (int[]) imageCache.get(new Integer(tileIndex));

    }

    /**
     * Decodes the whole /j.png sheet on every cache miss and keeps only the 12x12 block at (x, y).
     * The sheet reference is dropped at the end, so only the small pixel array stays referenced.
     */
    public static void loadTile(int x, int y, Integer key) {
        Image tileImage = null;
        try {
            tileImage = ResourceUtil.loadImage("/j.png", -115, 4);
        } catch (Exception ex) {
        }
        int[] pixels = new int[12 * 12];
        tileImage.getRGB(pixels, 0, 12, x, y, 12, 12);
        imageCache.put(key, pixels);
        tileImage = null;
    }


    /**
     * Raises the nesting count and wakes the background thread from its idle wait, so the header
     * starts blinking at once rather than after the 30 s timeout. notify needs the monitor, hence
     * the synchronized block.
     */
    public void markBusy() {
        synchronized (this) {
            busyCount++;
            busy = true;
            try {
                notify();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Lowers the count and clears busy once it reaches zero or below. There is no notify: run()
     * rechecks busy after each 750 ms sleep and then falls back to its idle wait.
     */
    public void markIdle() {
        synchronized (this) {
            busyCount--;
            if (busyCount <= 0)
                busy = false;
        }
    }

    /**
     * Hands received page data to the open ChatSession. The data is dropped when no session
     * exists, for example after Close has set chatSession to null.
     */
    public void deliver(byte[] data, int offset, int length) {
        if (chatSession != null)
            chatSession.receive(data, offset, length);
    }

    public void setMenuState(int value) {
        menuState = value;
    }

    public int getMenuState() {
        return menuState;
    }

    /**
     * Starts a page load. It resets loadStage so paint shows the loading status, creates a new
     * ChatSession, stores the normalised URL as its base, switches to nextScreen with no popup,
     * and sends request 998 with the raw URL and optional post data. chatSession is set before the
     * request, so data passed to deliver afterwards reaches the new session.
     */
    public void openSession(String url, String postData, int nextScreen) {
        loadStage = 0;
        chatSession = new ChatSession(this, serverConnection);
        ChatSession.baseUrl = DeviceUtil.normalize(url);
        screenState = nextScreen;
        menuState = 0;
        serverConnection.request((short) 998, url, postData);
        chatSession.open();
        repaint();
    }


    /**
     * Maps serviceType to the label used in progress messages, setup forms and the Remove IM
     * warning. Any value other than 85, 86 or 87 gives null.
     */
    public String getServiceName() {
        if (serviceType == 85)
            return "MSN";
        if (serviceType == 86)
            return "Yahoo!";
        if (serviceType == 87)
            return "AIM";
        return null;

    }

    /**
     * Runs once on the background thread while the splash is up. ContactTree is created before the
     * tab strip, which takes it, and both exist before the Listener, which receives them. It ends
     * by choosing the first screen: the login form when a saved login exists, otherwise popup
     * screen 48.
     */
    private void initUi() {
        contactTree = new ContactTree(this);
        chatTabs = new Colors(this, contactTree);


        // The device places SCREEN and BACK commands on different soft keys. Each object is
        // created once, because paint adds and removes these same instances and commandAction
        // matches them by reference.
        cmdSend = new Command("Send", Command.SCREEN, 1);
        cmdMenu = new Command("Menu", Command.SCREEN, 1);
        cmdSelect = new Command("Select", Command.SCREEN, 1);
        cmdEdit = new Command("Edit", Command.SCREEN, 1);
        cmdContinue = new Command("Continue", Command.SCREEN, 1);
        cmdFinish = new Command("Finish", Command.SCREEN, 1);
        cmdUnblock = new Command("Unblock", Command.SCREEN, 1);
        cmdSpacer = new Command(" ", Command.SCREEN, 1);
        cmdCapture = new Command("Capture", Command.SCREEN, 1);
        cmdWrite = new Command("Write", Command.BACK, 1);
        cmdClose = new Command("Close", Command.BACK, 1);
        cmdBack = new Command("Back", Command.BACK, 1);
        cmdExit = new Command("Exit", Command.BACK, 1);
        cmdOk = new Command("Ok", Command.SCREEN, 1);
        cmdNo = new Command("No", Command.BACK, 1);

        setCommandListener(this);


        // commandAction dispatches popup entries by label text in its default branch, so a
        // relabelled entry needs its handler changed too. Slot 0 is overwritten each time this
        // menu opens, by cmdMenu or FIRE, with Chat or Send Mail and its enabled state.
        contactMenuPopup = new PopupMenu(this, 1, "Menu", 0);
            contactMenuPopup.addItem(-1, "Chat", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, null, (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "Make Call", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "Send SMS", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "Invite Friend", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "Set Presence", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, null, (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "View Profile", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "View Details", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "mig33 Community", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "Add Contact", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "Add Group", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "Delete Contact", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "Move to Group", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, null, (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "My Profile", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "My Account", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "Other IM", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "Settings", (byte) 1, null, -1);
            contactMenuPopup.addItem(-1, "Exit", (byte) 1, null, -1);
        
        // Slot 0 becomes Expand or Collapse each time the menu opens; it is disabled for an empty
        // group. Rename Group and Delete Group act on the group selected in the tree.
        groupMenuPopup = new PopupMenu(this, 2, "Menu", 0);
            groupMenuPopup.addItem(-1, "Collapse", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, null, (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "Make Call", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "Send SMS", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "Invite Friend", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "Set Presence", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, null, (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "mig33 Community", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "Add Contact", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "Add Group", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "Rename Group", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "Delete Group", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, null, (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "My Profile", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "My Account", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "Other IM", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "Settings", (byte) 1, null, -1);
            groupMenuPopup.addItem(-1, "Exit", (byte) 1, null, -1);
        
        // Shown for tree items of target type 3. Its first entry clears chatRooms and requests the
        // first page of rooms together with the recent-room list.
        roomMenuPopup = new PopupMenu(this, 10, "Menu", 0);
            roomMenuPopup.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, null, (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, "Make Call", (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, "Send SMS", (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, "Invite Friend", (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, "Set Presence", (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, null, (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, "mig33 Community", (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, "Add Contact", (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, "Add Group", (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, null, (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, "My Profile", (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, "My Account", (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, "Other IM", (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, "Settings", (byte) 1, null, -1);
            roomMenuPopup.addItem(-1, "Exit", (byte) 1, null, -1);
        
        // Shown for tree items of target type 4. Open Mail opens mailUrl as page screen 47.
        mailMenuPopup = new PopupMenu(this, 39, "Menu", 0);
            mailMenuPopup.addItem(-1, "Open Mail", (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, null, (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, "Make Call", (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, "Send SMS", (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, "Add Contact", (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, "Invite Friend", (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, null, (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, "My Account", (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, "mig33 Community", (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, "Other IM", (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, null, (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, "Add Group", (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, "Set Presence", (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, "Settings", (byte) 1, null, -1);
            mailMenuPopup.addItem(-1, "Exit", (byte) 1, null, -1);
        
        // Slot 0 shows the Save Password state and slot 1 the Sound state, and both are rewritten
        // after each toggle. Slot 3 is disabled and is refreshed with the connection type in use
        // each time Settings opens. Entries passed (byte) 2 are refused by commandAction through
        // isItemDisabled; the camera entries get it when DeviceUtil reports no camera.
        settingsPopup = new PopupMenu(this, 3, "Settings", 0);
            settingsPopup.addItem(-1, "Save Password", (byte) 1, "ON", -1);
            settingsPopup.addItem(-1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
            settingsPopup.addItem(-1, "Blocked Users", (byte) 1, null, -1);
            settingsPopup.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
            settingsPopup.addItem(-1, "Camera Settings", DeviceUtil.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
            settingsPopup.addItem(-1, "Camera Retest", DeviceUtil.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
            settingsPopup.addItem(-1, "About mig33", (byte) 1, null, -1);

        // Capture and Close on the camera form come back to this canvas's commandAction, like the
        // canvas's own keys.
        cameraForm.addCommand(cmdCapture);
        cameraForm.addCommand(cmdClose);
        cameraForm.setCommandListener(this);

        // The Listener is created last, so the tree and tab strip it is given already exist, and
        // it is started here. Every server request in this class goes through it.
        serverConnection = new Listener(this, mainApp, contactTree, chatTabs);
        serverConnection.start();

        // The stored password is passed only when setting 1 is nonzero, so an unsaved password
        // leaves the field empty. Without a saved login, popup screen 48 is shown first; its
        // Continue leads to connection form 42.
        if (Listener.hasSavedLogin()) {
            currentScreen = new DialogForm("mig33", 15, null);
            currentScreen.setFields(Listener.credentials[0], readSetting(1) == 0 ? null : Listener.credentials[1]);
            screenState = 15;
        } else {
            popupScreen = new DialogForm("mig33", 48, null);
            screenState = 48;
        }

    }

    /**
     * Besides drawing, this consumes queued events (contact requests, pending URLs, pending
     * packets), advances page loading, builds forms lazily, and re-creates the soft keys for the
     * current state at the end of every non-splash frame.
     */
    public void paint(Graphics g) {
        if (loading) {
            // Centres the splash: on a 240x320 screen it is drawn at x = 120 - 59 = 61, y = 160 -
            // 34 = 126, and the text is anchored with its top at the screen centre.
            g.drawRGB(getImage(52), 0, 118, screenWidth / 2 - 59, screenHeight / 2 - 34, 118, 62, true);
            g.drawString("Loading...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);

            // Wakes run() from its 10 s wait, so initUi starts as soon as the splash has been
            // painted once.
            synchronized (this) {
                try {
                    notify();
                } catch (Exception e) {
                }
            }
        } else {
            // A queued contact request takes over the list or chat screen: the first request
            // becomes popup screen 8, and any open menu is closed.
            if (!contactRequests.isEmpty() && (screenState == 10 || screenState == 6)) {
                synchronized(contactRequests) {
                popupScreen = new DialogForm("Contact Request", 8, contactRequests.elementAt(0).toString());
                screenState = 8;
                setMenuState(0);
                }
            } else if (pendingUrl != null && display.getCurrent() != textBox) {
                // A queued URL waits while the text box is showing. A page type opens at once and
                // this frame draws nothing more, since openSession calls repaint. Type 1 shows the
                // text in an info dialog over the current screen, and its Continue (pendingAction
                // 43) returns to menu 0.
                if (pendingUrlType != 1) {
                    openSession(pendingUrl, null, 47);
                    pendingUrl = null;
                    return;
                }
                showDialog(pendingUrl, 43, "Info", 0, screenState, 20);
                pendingUrl = null;
            }
            // List and chat screens: the tab header on top, a blue frame below it, and a white
            // panel clipped 2 px inside it, so the tree or chat text cannot draw over the border.
            if (screenState == 10 || screenState == 6) {
                chatTabs.paint(g);
                g.setColor(142, 179, 231);
                g.fillRect(0, headerHeight, screenWidth, screenHeight - headerHeight);
                g.setColor(255, 255, 255);
                g.fillRect(2, headerHeight + 2, screenWidth - 4, listHeight - 4);
                g.setClip(2, headerHeight + 2, screenWidth - 4, listHeight - 4);
                // -1 draws the contact tree; otherwise the selected chat tab paints its own
                // content into the clipped panel.
                if (chatTabs.getSelected() == -1) {
                    contactTree.paint(g);
                } else {
                    chatTabs.getItem(chatTabs.getSelected()).paint(g);
                }

                // A queued packet opens the File Received dialog (menu 37, Ok and No keys) using
                // its text field 4. The dialog is rebuilt on every paint until cmdOk or cmdNo pops
                // that packet.
                if (!pendingPackets.isEmpty()) {
                    synchronized(pendingPackets) {
                    Packet pendingPacket = peekPacket();
                    dynamicMenu = new PopupMenu(this, 37, "File Received", 0);
                    dynamicMenu.setText(pendingPacket.getText((short) 4));
                    setMenuState(37);
                    }
                }

                // Bevel: dark lines on the left and top edges and light lines on the right and
                // bottom, 2 px inside the list area.
                g.setColor(51, 85, 153);
                g.drawLine(2, headerHeight + listHeight - 2, 2, headerHeight + 2);
                g.drawLine(2, headerHeight + 2, screenWidth - 2, headerHeight + 2);
                g.setColor(136, 170, 221);
                g.drawLine(screenWidth - 2, headerHeight + 2, screenWidth - 2, headerHeight + listHeight - 2);
                g.drawLine(screenWidth - 2, headerHeight + listHeight - 2, 2, headerHeight + listHeight - 2);

            } else if (screenState == 43 || screenState == 47 || screenState == 45) {
                // Page screens step through loadStage once per paint. Stage 1 renders the content
                // once and moves to 2 when images are expected, otherwise straight to 3; a render
                // exception also ends at 3 with an error status. Stage 2 only updates the status
                // until loadedImages exceeds totalImages; with 3 images, for example, it ends once
                // the count reaches 4.
                if (loadStage == 0) {
                    ChatSession.status = "Loading...";
                } else if (loadStage == 1 && ChatSession.content != null) {
                    try {
                        chatSession.render(g);
                        if (totalImages > 0) {
                            ChatSession.status = "Loading Images " + loadedImages + "/" + totalImages;
                            loadStage = 2;
                        } else {
                            loadStage = 3;
                        }
                    } catch (Exception ex) {
                        loadStage = 3;
                        ChatSession.status = "Error loading";
                    }
                } else if (loadStage == 2) {
                    if (loadedImages > totalImages) {
                        ChatSession.status = "Loading Complete";
                        loadStage = 3;
                    } else {
                        ChatSession.status = "Loading Images " + loadedImages + "/" + totalImages;
                    }
                }
                if (loadStage == 3) {
                    chatSession.finish();
                }
                // paintPanel draws the page and returns the flag stored in scrollable, which
                // decides whether the page menu offers Continue.
                scrollable = chatSession.paintPanel(g);
            } else if (screenState == 44) {
                // The camera view is drawn only once capture has started, that is, state 1 or
                // higher, which cmdCapture sets.
                if (cameraCapture.state >= 1) {
                    cameraCapture.paint(g);
                }
            } else if (screenState == 46) {
                filePicker.paint(g);
            } else {
                // Forms are built lazily. A new DialogForm is created only when the current one
                // belongs to another screen, so entered values survive repaints. Form 15 reloads
                // the stored credentials each time it is rebuilt. Form 42 reads the old form's
                // state before replacing it and is titled Connection Type when reached from login
                // form 15.
                if (currentScreen == null || currentScreen.state != screenState) {
                    switch (screenState) {
                    case 3:
                        currentScreen = new DialogForm("Add Contact", screenState, null);
                        break;
                    case 4:
                        currentScreen = new DialogForm("Add mig33 contact", screenState, null);
                        break;
                    case 9:
                        currentScreen = new DialogForm("Contact Details", screenState, null);
                        break;
                    case 11:
                        currentScreen = new DialogForm("Create Room", screenState, null);
                        break;
                    case 13:
                        currentScreen = new DialogForm("Connection Type", screenState, null);
                        break;
                    case 14:
                        currentScreen = new DialogForm("Forgot Details", screenState, null);
                        break;
                    case 15:
                        currentScreen = new DialogForm("Login", screenState, null);
                        Listener.hasSavedLogin();
                        currentScreen.setFields(Listener.credentials[0], readSetting(1) == 1 ? Listener.credentials[1] : null);
                        break;
                    case 17:
                        currentScreen = new DialogForm("Make Call", screenState, null);
                        break;
                    case 22:
                        currentScreen = new DialogForm(
                                serviceType == 85 ? "MSN Setup" : serviceType == 86 ? "Yahoo! Setup" : "AIM Setup",
                                screenState, getServiceName());
                        break;
                    case 23:
                        currentScreen = new DialogForm("Invite Friend", screenState, null);
                        break;
                    case 34:
                        currentScreen = new DialogForm("Search Room", screenState, null);
                        break;
                    case 40:
                        currentScreen = new DialogForm("Resend Code", screenState, null);
                        break;
                    case 41:
                        currentScreen = new DialogForm("Activate Account", screenState, null);
                        break;
                    case 42:
                        currentScreen = new DialogForm(currentScreen.state == 15 ? "Connection Type" : "mig33",
                                screenState, null);
                        break;
                    }
                }
                // Popup forms follow the same lazy rule; Contact Request gets a single-space
                // argument, and the others get null.
                if (popupScreen == null || popupScreen.state != screenState) {
                    if (screenState == 8) {
                        popupScreen = new DialogForm("Contact Request", screenState, " ");
                    } else if (screenState == 1) {
                        popupScreen = new DialogForm("About mig33", screenState, null);
                    } else if (screenState == 48) {
                        popupScreen = new DialogForm("mig33", screenState, null);
                    }

                }

                // Screens 1, 8, 12, 18, 35 and 48 draw the popup form; every other screen handled
                // here draws currentScreen.
                switch (screenState) {
                case 1:
                case 8:
                case 12:
                case 18:
                case 35:
                case 48:
                    popupScreen.paint(g);
                    break;
                default:
                    currentScreen.paint(g);
                    break;
                }
            }
            
            // Draws the open popup centred in the list area, with a grey shadow offset 3 px down
            // and right, and clips to the popup box. Example: a 200x100 popup on a 240-wide screen
            // with listHeight 300 and headerHeight 20 sits at x = 20, y = 120, with its shadow at
            // 23, 123.
            PopupMenu currentPopup = currentDialog();
            if (currentPopup != null) {
                g.setColor(160, 160, 160);
                g.fillRect((screenWidth - currentPopup.width) / 2 + 3,
                        (listHeight - currentPopup.height) / 2 + headerHeight + 3,
                        currentPopup.width, currentPopup.height);
                g.setClip((screenWidth - currentPopup.width) / 2,
                        (listHeight - currentPopup.height) / 2 + headerHeight,
                        currentPopup.width, currentPopup.height);
                currentPopup.paint(g);
            }

            //Remove Commands
            removeCommand(cmdSelect);
            // Every soft key is removed and the right set added again on each frame, so the keys
            // follow the latest screenState and menuState. Removing a command that is not present
            // has no effect in MIDP.
            removeCommand(cmdMenu);
            removeCommand(cmdWrite);
            removeCommand(cmdClose);
            removeCommand(cmdFinish);
            removeCommand(cmdEdit);
            removeCommand(cmdContinue);
            removeCommand(cmdExit);
            removeCommand(cmdBack);
            removeCommand(cmdUnblock);
            removeCommand(cmdSpacer);
            removeCommand(cmdCapture);
            removeCommand(cmdOk);
            removeCommand(cmdNo);

            // With a popup open, the keys follow menuState. 20 shows Continue only; 21, 23 and 40
            // show a blank key and Back; 37 shows Ok and No. These cases return before the shared
            // Back. Otherwise 8 (group picker) gets Finish, 22 Continue, 34 Unblock and any other
            // menu Select, each followed by Back.
            if (menuState > 0) {
                switch (menuState) {
                case 8:
                    addCommand(cmdFinish);
                    currentCommand = cmdFinish;
                    break;
                case 20:
                    addCommand(cmdContinue);
                    currentCommand = cmdContinue;
                    return;
                case 21:
                case 23:
                case 40:
                    addCommand(cmdSpacer);
                    addCommand(cmdBack);
                    currentCommand = cmdBack;
                    return;
                case 22:
                    addCommand(cmdContinue);
                    currentCommand = cmdContinue;
                    break;
                case 34:
                    addCommand(cmdUnblock);
                    currentCommand = cmdUnblock;
                    break;
                case 37:
                    addCommand(cmdOk);
                    addCommand(cmdNo);
                    return;
                default:
                    addCommand(cmdSelect);
                    currentCommand = cmdSelect;
                    break;
                }
                addCommand(cmdBack);
            } else {
                // Without a popup, the keys follow screenState.
                switch (screenState) {
                case 1:
                case 12:
                case 18:
                case 35:
                    addCommand(cmdSpacer);
                    addCommand(cmdClose);
                    currentCommand = cmdClose;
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
                    // On forms, a selected field of type 5 is an action that Continue carries out;
                    // any other field type gets Edit, which opens a text box or toggles a
                    // checkbox.
                    if (currentScreen.fieldType(currentScreen.getSelected()) == 5) {
                        addCommand(cmdContinue);
                        currentCommand = cmdContinue;
                    } else {
                        addCommand(cmdEdit);
                        currentCommand = cmdEdit;
                    }
                    // Forms 41, 15 and 42 get no Back here. Login form 15 gets Exit, and form 42
                    // gets Exit unless it was reached from the login form (title Connection Type),
                    // in which case it gets Back.
                    if (screenState != 41 && screenState != 15 && screenState != 42) {
                        addCommand(cmdBack);
                    }

                    if (screenState == 15 || (screenState == 42 && currentScreen.title.equals("mig33"))) {
                        addCommand(cmdExit);
                    } else if (screenState == 42 && currentScreen.title.equals("Connection Type")) {
                        addCommand(cmdBack);
                    }
                    break;
                case 6:
                    addCommand(cmdMenu);
                    addCommand(cmdWrite);
                    currentCommand = cmdWrite;
                    break;
                case 8:
                    if (popupScreen.fieldType(popupScreen.getSelected()) == 5) {
                        addCommand(cmdContinue);
                        currentCommand = cmdContinue;
                    } else {
                        addCommand(cmdEdit);
                        currentCommand = cmdEdit;
                    }
                    addCommand(cmdBack);
                    break;
                case 10:
                    addCommand(cmdMenu);
                    currentCommand = cmdMenu;
                    break;
                case 43:
                case 45:
                case 47:
                    if (menuLocked) {
                        addCommand(cmdSelect);
                        currentCommand = cmdSelect;
                        addCommand(cmdBack);
                    } else {
                        addCommand(cmdMenu);
                        currentCommand = cmdMenu;
                        addCommand(cmdClose);
                    }
                    break;
                case 44:
                    // Continue appears only once the camera capture has reached state 2; before
                    // that, Close is the only key.
                    if (cameraCapture.state == 2) {
                        addCommand(cmdContinue);
                        currentCommand = cmdContinue;
                    }
                    addCommand(cmdClose);
                    break;
                case 46:
                    // File picker state 0 is browsing, and Continue chooses the file. In any other
                    // state Continue appears only when data was loaded; otherwise a blank key
                    // takes its place and FIRE maps to Back.
                    if (filePicker.state == 0) {
                        addCommand(cmdContinue);
                        addCommand(cmdClose);
                        currentCommand = cmdContinue;
                    } else {
                        if (filePicker.data != null) {
                            addCommand(cmdContinue);
                            currentCommand = cmdContinue;
                        } else {
                            addCommand(cmdSpacer);
                            currentCommand = cmdBack;
                        }
                        addCommand(cmdBack);
                    }
                    break;
                // Popup 48 offers Continue, which opens connection form 42, and Exit, which ends
                // the MIDlet from this screen.
                case 48:
                    currentCommand = cmdContinue;
                    addCommand(cmdContinue);
                    addCommand(cmdExit);
                    break;
                }
            }
        }
    }

    /**
     * Reads a small integer setting stored as decimal text in record 1 of a store named per type.
     * On an empty store a default is written and returned: 4, 5 and 7 copy the saved-login flags,
     * 6, 8 and 9 give 0, and 1 and 2 give 1. Type 10 returns -1 without writing. Example: Sound
     * (2) on first use adds record "1" and returns 1.
     */
    public static int readSetting(int settingType) {
        int value = 1;
        RecordStore rs = null;
        try {
            switch (settingType) {
            case 1:
                rs = ResourceUtil.openStore("Save Password", true, -115, 4);
                break;
            case 2:
                rs = ResourceUtil.openStore("Sound", true, -115, 4);
                break;
            case 4:
                rs = ResourceUtil.openStore("MSN", true, -115, 4);
                break;
            case 5:
                rs = ResourceUtil.openStore("Yahoo!", true, -115, 4);
                break;
            case 6:
                rs = ResourceUtil.openStore("Show offline contacts", true, -115, 4);
                break;
            case 7:
                rs = ResourceUtil.openStore("AIM", true, -115, 4);
                break;
            case 8:
                rs = ResourceUtil.openStore("Camera Settings", true, -115, 4);
                break;
            case 9:
                rs = ResourceUtil.openStore("Camera Calibration", true, -115, 4);
                break;
            case 10:
                rs = ResourceUtil.openStore("TCP", true, -115, 4);
                break;
            }
            byte[] bytes = null;

            // An unlisted type leaves rs null; the resulting exception is swallowed and 1 is
            // returned. A record that does not parse as a number also ends in the catch and
            // returns 1.
            if (rs.getNumRecords() == 0) {
                if (settingType == 4) {
                    value = msnSaved ? 1 : 0;
                } else if (settingType == 5) {
                    value = yahooSaved ? 1 : 0;
                } else if (settingType == 6) {
                    value = 0;
                } else if (settingType == 7) {
                    value = aimSaved ? 1 : 0;
                } else if (settingType == 8) {
                    value = 0;
                } else if (settingType == 9) {
                    value = 0;
                } else if (settingType == 10) {
                    return -1;
                }

                bytes = (value + "").getBytes();
                rs.addRecord(bytes, 0, bytes.length);
                return value;
            }
            return Integer.parseInt(new String(rs.getRecord(1)));
        } catch (Exception err) {
        } finally {
            closeStore(rs);
        }
        return value;
    }

    /**
     * Overwrites record 1 with the value as decimal text. Only setting 10 adds the record when the
     * store is empty, because readSetting(10) never creates it. For other types, setRecord fails
     * on an empty store, the exception is swallowed and nothing is stored, so those settings are
     * normally read once before being written.
     */
    public static void writeSetting(int settingType, int value) {
        RecordStore rs = null;
        try {
            switch (settingType) {
            case 1:
                rs = ResourceUtil.openStore("Save Password", true, -115, 4);
                break;
            case 2:
                rs = ResourceUtil.openStore("Sound", true, -115, 4);
                break;
            case 4:
                rs = ResourceUtil.openStore("MSN", true, -115, 4);
                break;
            case 5:
                rs = ResourceUtil.openStore("Yahoo!", true, -115, 4);
                break;
            case 6:
                rs = ResourceUtil.openStore("Show offline contacts", true, -115, 4);
                break;
            case 7:
                rs = ResourceUtil.openStore("AIM", true, -115, 4);
                break;
            case 8:
                rs = ResourceUtil.openStore("Camera Settings", true, -115, 4);
                break;
            case 9:
                rs = ResourceUtil.openStore("Camera Calibration", true, -115, 4);
                break;
            case 10:
                rs = ResourceUtil.openStore("TCP", true, -115, 4);
                break;
            }
            byte[] bytes = (value + "").getBytes();
            if (settingType == 10 && rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Stores one camera probe result (1 for a snapshot that worked, 0 for one that failed) in a
     * store named after that resolution's query suffix, and adds record 1 on first use.
     */
    public static void writeResolution(int resIndex, int value) {
        RecordStore rs = null;
        try {
             // 8=640x480 7=352x288 6=320x240 5=160x120 4=480x640 3=288x352 2=240x320 1=120x160
            switch (resIndex) {
            case 1:
                rs = ResourceUtil.openStore("&width=120&height=160", true, -115, 4);
                break;
            case 2:
                rs = ResourceUtil.openStore("&width=240&height=320", true, -115, 4);
                break;
            case 3:
                rs = ResourceUtil.openStore("&width=288&height=352", true, -115, 4);
                break;
            case 4:
                rs = ResourceUtil.openStore("&width=480&height=640", true, -115, 4);
                break;
            case 5:
                rs = ResourceUtil.openStore("&width=160&height=120", true, -115, 4);
                break;
            case 6:
                rs = ResourceUtil.openStore("&width=320&height=240", true, -115, 4);
                break;
            case 7:
                rs = ResourceUtil.openStore("&width=352&height=288", true, -115, 4);
                break;
            case 8:
                rs = ResourceUtil.openStore("&width=640&height=480", true, -115, 4);
                break;
            }
            byte[] bytes = (value + "").getBytes();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception err) {
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Returns the stored probe result for a resolution index. An unprobed resolution gets 0
     * written and returned, so showCameraSettings lists it as disabled; an index outside 1 to 8
     * also gives 0.
     */
    public static int readResolution(int resIndex) {
        int value = 0;
        RecordStore rs = null;
        try {
            switch (resIndex) {
            case 1:
                rs = ResourceUtil.openStore("&width=120&height=160", true, -115, 4);
                break;
            case 2:
                rs = ResourceUtil.openStore("&width=240&height=320", true, -115, 4);
                break;
            case 3:
                rs = ResourceUtil.openStore("&width=288&height=352", true, -115, 4);
                break;
            case 4:
                rs = ResourceUtil.openStore("&width=480&height=640", true, -115, 4);
                break;
            case 5:
                rs = ResourceUtil.openStore("&width=160&height=120", true, -115, 4);
                break;
            case 6:
                rs = ResourceUtil.openStore("&width=320&height=240", true, -115, 4);
                break;
            case 7:
                rs = ResourceUtil.openStore("&width=352&height=288", true, -115, 4);
                break;
            case 8:
                rs = ResourceUtil.openStore("&width=640&height=480", true, -115, 4);
                break;
            }

            byte[] bytes = null;
            if (rs.getNumRecords() == 0) {
                bytes = (value + "").getBytes();
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                value = Integer.parseInt(new String(rs.getRecord(1)));
            }
        } catch (Exception err) {
        } finally {
            closeStore(rs);
        }
        return value;
    }

    /**
     * Probes one camera resolution. It opens the capture player, starts it and asks for a JPEG
     * snapshot at that size, then records 1 or 0 through writeResolution depending on whether that
     * call throws. The snapshot bytes are not kept. It returns false only when player or control
     * setup throws; a failed snapshot still returns true. A created player is stopped and closed
     * in finally.
     */
    public boolean captureSnapshot(int resIndex) {
        Player videoPlayer = null;
        String resParam = null;
        try {
            videoPlayer = Manager.createPlayer("capture://video");
            videoPlayer.realize();

            VideoControl videoControl = (VideoControl) videoPlayer.getControl("VideoControl");
            videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
            // cameraResolution 1 shrinks the preview area to 120x160 before the player starts.
            if (cameraResolution == 1) {
                videoControl.setDisplaySize(120, 160);
            }
            videoPlayer.start();

            switch (resIndex) {
                // 8=640x480 7=352x288 6=320x240 5=160x120 4=480x640 3=288x352 2=240x320 1=120x160
                case 1:
                    resParam = "&width=120&height=160";
                    break;
                case 2:
                    resParam = "&width=240&height=320";
                    break;
                case 3:
                    resParam = "&width=288&height=352";
                    break;
                case 4:
                    resParam = "&width=480&height=640";
                    break;
                case 5:
                    resParam = "&width=160&height=120";
                    break;
                case 6:
                    resParam = "&width=320&height=240";
                    break;
                case 7:
                    resParam = "&width=352&height=288";
                    break;
                case 8:
                    resParam = "&width=640&height=480";
                    break;
            }

            try {
                // An index outside 1 to 8 leaves resParam null: no snapshot is taken, nothing is
                // recorded and true is returned.
                if (resParam != null) {
                    videoControl.getSnapshot("encoding=jpeg" + resParam);
                    writeResolution(resIndex, 1);
                }
            } catch (Exception ex) {
                writeResolution(resIndex, 0);
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (videoPlayer != null) {
                try {
                    videoPlayer.stop();
                } catch (Exception ex) {
                }
                videoPlayer.close();
            }
            videoPlayer = null;
        }
        return true;
    }


    /**
     * Reads the stored server (1) or port (2) as text. An empty store gives null, and so does any
     * other type, through the swallowed exception.
     */
    public static String readConnectionSetting(int settingType) {
        RecordStore rs = null;
        try {
            switch (settingType) {
            case 1:
                rs = ResourceUtil.openStore("Server", true, -115, 4);
                break;
            case 2:
                rs = ResourceUtil.openStore("Port", true, -115, 4);
                break;
            }
            if (rs.getNumRecords() == 0) {
                return null;
            }
            return new String(rs.getRecord(1));
        } catch (Exception err) {
        } finally {
            closeStore(rs);
        }
        return null;
    }

    /**
     * Writes the server (1) or port (2) text to record 1 and adds the record on first use. A null
     * value or an unknown type fails inside the try, and nothing is written.
     */
    public static void writeConnectionSetting(int settingType, String value) {
        RecordStore rs = null;
        try {
            switch (settingType) {
            case 1:
                rs = ResourceUtil.openStore("Server", true, -115, 4);
                break;
            case 2:
                rs = ResourceUtil.openStore("Port", true, -115, 4);
                break;
            }
            byte[] bytes = value.getBytes();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception err) {
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Closes a store and ignores null and any close error, so callers can use it from finally
     * whether or not the open succeeded.
     */
    public static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Keeps up to five distinct room names in the store frms. A name already stored returns early,
     * and finally still closes the store and destroys the enumeration. Otherwise, with five names
     * stored, the record the enumeration yields first is deleted before the new name is added, so
     * the count stays at five. RMS leaves enumeration order undefined without a comparator, so
     * which name is dropped is not fixed.
     */
    public void addRecentItem(String room) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = ResourceUtil.openStore("frms", true, -115, 4);
            enumeration = store.enumerateRecords(null, null, false);
            // Reads exactly getNumRecords entries; compareTo returning 0 means an exact match.
            for (int i = 1; i <= store.getNumRecords(); i++) {
                if (room.compareTo(new String(enumeration.nextRecord())) == 0) {
                    return;
                }
            }
            // no match
            enumeration.reset();
            if (store.getNumRecords() >= 5) {
                store.deleteRecord(enumeration.nextRecordId());
            }
            store.addRecord(room.getBytes(), 0, room.getBytes().length);
        } catch (Exception err) {
        } finally {
            closeStore(store);
            if (enumeration != null) {
                enumeration.destroy();
            }
        }
    }

    /**
     * Joins every stored room name, each with a leading ';', for example ";lobby;games". The store
     * is opened without create, so when it does not exist yet the exception is swallowed and an
     * empty string is returned.
     */
    private String loadRecentItems() {
        String rooms = "";
        RecordStore rs = null;
        RecordEnumeration enumerator = null;

        try {
            rs = ResourceUtil.openStore("frms", false, -115, 4);
            enumerator = rs.enumerateRecords(null, null, false);

            while (enumerator.hasNextElement()) {
                rooms += ";" + new String(enumerator.nextRecord());
            }
        } catch (Exception err) {
        } finally {
            closeStore(rs);
            if (enumerator != null) {
                enumerator.destroy();
            }
        }
        return rooms;
    }

    /**
     * Shows a message popup. menuState 20 builds the info dialog and any other value the error
     * dialog; currentDialog returns these for states 20 and 21. nextAction goes into pendingAction
     * for the Continue handler, nextMenuState becomes the popup's return state, and screenState
     * switches to nextScreen underneath. The parameter menuState shadows the field, which is set
     * last through setMenuState.
     */
    public void showDialog(String message, int nextAction, String title, int nextMenuState, int nextScreen, int menuState) {
        pendingAction = nextAction;
        screenState = nextScreen;
        if (menuState == 20) {
            infoDialog = new PopupMenu(this, menuState, title, nextMenuState);
            infoDialog.setText(message);
        } else {
            errorDialog = new PopupMenu(this, menuState, title, nextMenuState);
            errorDialog.setText(message);
        }
        setMenuState(menuState);
    }

    /**
     * returnState is the menu state to return to when this progress popup is cancelled with Back.
     */
    public synchronized void showProgress(String title, int returnState, String message) {
        setMenuState(23);
        progressDialog = new PopupMenu(this, 23, title, returnState);
        progressDialog.setText(message);
        // Brings the canvas back to the front, because progress is often shown straight from the
        // text box's Continue.
        display.setCurrent(this);
        progressDialog.open();
    }

    /**
     * Builds the per-service IM menu (state 24) for serviceType. Remove IM is enabled only when
     * that service's saved flag is set, and the popup returns to whichever menu was open. An
     * unknown serviceType leaves the title null.
     */
    public synchronized void showImMenu() {
        String serviceLabel = null;
        int detailsSaved = 0;
        if (serviceType == 85) {
            serviceLabel = "MSN";
            if (msnSaved)
                detailsSaved = 1;
        }
        else if (serviceType == 86) {
            serviceLabel = "Yahoo!";
            if (yahooSaved)
                detailsSaved = 1;
        }
        else if (serviceType == 87) {
            serviceLabel = "AIM";
            if (aimSaved)
                detailsSaved = 1;
        }
        dynamicMenu = new PopupMenu(this, 24, serviceLabel, getMenuState());
        dynamicMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        dynamicMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        dynamicMenu.addItem(-1, null, (byte) 1, null, -1);
        dynamicMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        dynamicMenu.addItem(-1, "Remove IM", detailsSaved != 0 ? (byte) 1 : (byte) 2, null, -1);
        setMenuState(24);
    }

    /**
     * Builds the resolution menu (state 36). Each item's value and position equal the setting
     * value 0 to 8, because Select in state 36 stores selectedIndex as setting 8, so the order
     * must stay fixed. '*' marks the stored choice, and a resolution whose probe stored 0 is
     * disabled. Return state 3 goes back to Settings.
     */
    public void showCameraSettings() {
        int currentRes = readSetting(8);
        dynamicMenu = new PopupMenu(this, 36, "Camera Settings", 3);
        dynamicMenu.addItem(-1, "Camera Default", (byte) 1, currentRes == 0 ? "*" : null, 0);
        dynamicMenu.addItem(-1, "120x160", readResolution(1) == 0 ? (byte) 2 : (byte) 1, currentRes == 1 ? "*" : null, 1);
        dynamicMenu.addItem(-1, "240x320", readResolution(2) == 0 ? (byte) 2 : (byte) 1, currentRes == 2 ? "*" : null, 2);
        dynamicMenu.addItem(-1, "288x352", readResolution(3) == 0 ? (byte) 2 : (byte) 1, currentRes == 3 ? "*" : null, 3);
        dynamicMenu.addItem(-1, "480x640", readResolution(4) == 0 ? (byte) 2 : (byte) 1, currentRes == 4 ? "*" : null, 4);
        dynamicMenu.addItem(-1, "160x120", readResolution(5) == 0 ? (byte) 2 : (byte) 1, currentRes == 5 ? "*" : null, 5);
        dynamicMenu.addItem(-1, "320x240", readResolution(6) == 0 ? (byte) 2 : (byte) 1, currentRes == 6 ? "*" : null, 6);
        dynamicMenu.addItem(-1, "352x288", readResolution(7) == 0 ? (byte) 2 : (byte) 1, currentRes == 7 ? "*" : null, 7);
        dynamicMenu.addItem(-1, "640x480", readResolution(8) == 0 ? (byte) 2 : (byte) 1, currentRes == 8 ? "*" : null, 8);
        setMenuState(36);
    }

    /**
     * Runs the post-login steps in order, starting at stage state and stopping at the first one
     * that needs the user; the dialog or form it opens later calls back with a higher stage. 0: an
     * info dialog if TCP was stored but HTTP is in use. 1: activation when not connected. 2: the
     * announcement. 3: IM setup. Example: stage 0 on TCP, connected and with no announcement falls
     * through to stage 3.
     */
    public synchronized void handleLoginState(int state) {
        if (state == 0 && readSetting(10) == Main.TCP && Main.connectionType == Main.HTTP) {
            showDialog("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, screenState, 20);
        } else if (state <= 1 && !connected) {
            screenState = 41;
            addContactFlag = false;
        } else if (state <= 2 && (announcement != null || announcementUrl != null)) {
            if (announcementType == 1) {
                showDialog(announcement, 14, "Announcement", 0, screenState, 20);
            } else {
                pendingAction = 14;
                openSession(announcementUrl, null, 47);
            }
        } else if (state <= 3) {
            // Stage 3 asks for details for the first service whose auto sign-in setting (4, 5 or
            // 7) is on but which has no saved details. It nulls currentScreen so form 22 is
            // rebuilt for that service. When no service needs setup, it switches to the list and
            // starts connectNext from the first service.
            serviceType = 85;
            loginState = 0;
            setMenuState(0);
            if (readSetting(4) == 1 && !msnSaved) {
                screenState = 22;
                currentScreen = null;
                serviceType = 85;
            } else if (readSetting(5) == 1 && !yahooSaved) {
                screenState = 22;
                currentScreen = null;
                serviceType = 86;
            } else if (readSetting(7) == 1 && !aimSaved) {
                screenState = 22;
                currentScreen = null;
                serviceType = 87;
            } else {
                loginState = 1;
                screenState = 10;
                serviceType = 85;
                connectNext();
            }
        }
    }

    /**
     * Signs in to the next enabled external service and uses serviceType as a cursor: 85 allows
     * the first check, up to 86 the second, and up to 87 the third. Example: with only setting 5
     * on and serviceType 85, the first test fails and the second passes because 85 <= 86. Back on
     * an error during loginState 1 advances serviceType and clears that service's setting before
     * calling again. With nothing left, loginState becomes 4.
     */
    public synchronized void connectNext() {
        if (readSetting(4) == 1 && serviceType == 85) {
            showProgress("Connect", 0, "Connecting to MSN");
            serverConnection.request((short) 206, 2, 1, showOffline);
        } else if (readSetting(5) == 1 && serviceType <= 86) {
            showProgress("Connect", 0, "Connecting to Yahoo!");
            serverConnection.request((short) 206, 4, 1, showOffline);
        } else if (readSetting(7) == 1 && serviceType <= 87) {
            showProgress("Connect", 0, "Connecting to AIM");
            serverConnection.request((short) 206, 3, 1, showOffline);
        } else {
            loginState = 4;
            screenState = 10;
            setMenuState(0);
        }
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it keeps the longest prefix that fits in
     * the space left after "...", and always at least one character.
     */
    public static String truncate(String text, int pixels, Graphics g) {
        if (g.getFont().stringWidth(text) <= pixels) {
            return text;
        }

        int chars;
        // Finds the first prefix length whose next character would exceed the space left after
        // "...". Example: with 50 px available, "..." 9 px wide and 6 px per character, 41 px
        // remain; a 7-character prefix is 42 px, so 6 characters are kept before "...".
        for (chars = 1; chars < text.length(); chars++) {
            if (g.getFont().stringWidth(text.substring(0, chars + 1)) > pixels - g.getFont().stringWidth("...")) {
                break;
            }
        }

        return text.substring(0, chars).concat("...");
    }

    public void setContactStatus(int contactId, int status) {
        chatTabs.setContactStatus(contactId, status);
    }

    /**
     * For phone-number boxes only, removes one trailing character with code 0 before the number is
     * stored or sent. Boxes with other constraints are left as typed.
     */
    private void stripTrailingNull() {
        if (textBox.getConstraints() == TextField.PHONENUMBER &&
                textBox.getString().length() > 0 &&
                textBox.getString().charAt(textBox.getString().length() - 1) == 0) {

            textBox.setString(textBox.getString().substring(0, textBox.getString().length() - 1));
        }
    }

    /**
     * Rebuilds the room list (menu 7) from chatRooms. Each room shows field 1 as its label and
     * "(field 4/field 3)" beside it, with value -1 so that Select joins it. The fixed entries
     * carry values 1 (More Rooms), 2 (Search) and 3 (Create Room); Back treats a last value of 0
     * to 3 as this first page.
     */
    private void showChatRooms() {
        roomPage = 1;
        dynamicMenu = new PopupMenu(this, 7, "Chat Rooms", 0);
        for (int counter = 0; counter < chatRooms.size(); counter++) {
            Packet room = (Packet) chatRooms.elementAt(counter);
            dynamicMenu.addItem(0, room.getText((short) 1), (byte) 1,
                    "(" + room.getInt((short) 4) + "/" + room.getInt((short) 3) + ")", -1);
        }
        dynamicMenu.addItem(-1, null, (byte) 1, null, -1);
        dynamicMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        dynamicMenu.addItem(-1, "Search", (byte) 1, null, 2);
        dynamicMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
        screenState = 10;
        setMenuState(7);
    }

    /**
     * Rebuilds the group picker (menu 8) with each group's name as the label and its id as the
     * value, and returns the count. Callers skip the picker when there is at most one group and
     * send groupPicker.valueAt(0) directly.
     */
    private int buildGroupPicker(String title, int returnState) {
        groupPicker = new PopupMenu(this, 8, title, returnState);
        Vector groups = contactTree.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            groupPicker.addItem(-1, ((ContactGroup) groups.elementAt(i)).getName(), (byte) 1, null,
            ((ContactGroup) groups.elementAt(i)).getId());
        }
        return groupPicker.size();
    }

    /**
     * Builds the menu for the selected chat tab (menu 29). The canvas is made current because this
     * also runs from text-box Back (pendingAction 38) and from form Back.
     */
    private void showFriendMenu() {
        ChatMember friend = chatTabs.getItem(chatTabs.getSelected());
        setMenuState(29);
        dynamicMenu = new PopupMenu(this, 29, "Menu", 0);
        dynamicMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);
        // Type 3 and type 2 chats get room actions. Other chats get contact actions, limited by
        // what the contact has.
        if (friend.getType() == 3) {
            dynamicMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
            dynamicMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
            dynamicMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
        } else if (friend.getType() == 2) {
            dynamicMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            dynamicMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
            dynamicMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            dynamicMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        } else {
            // For a one-to-one chat, Add to Contact List appears only when the chat has no contact
            // id, and Invite and Block only when the chat has a username.
            if (friend.getContactId() == -1) {
                dynamicMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            }
            if (friend.getMig33Name() != null) {
                dynamicMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
                dynamicMenu.addItem(-1, "Block User", (byte) 1, null, -1);
            }
            dynamicMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            dynamicMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        }
        friend = null;
        display.setCurrent(this);
    }

    /**
     * Reopens the popup for the item selected in the tree: group items (0) get menu 2, contacts
     * (1) menu 1 and rooms (3) menu 10. Other target types, such as 4, leave menuState unchanged.
     */
    private void returnToList() {
        switch (contactTree.getItem(contactTree.getSelectedIndex()).getTargetType()) {
        case 0:
            setMenuState(2);
            break;
        case 1:
            setMenuState(1);
            break;
        case 3:
            setMenuState(10);
            break;
        }

    }

    /**
     * Central handler for every soft key on the canvas, the text box and the camera form.
     * ResourceUtil.handleCommand gets the first chance, and handling ends if it returns true.
     * Branches are chosen by command identity, then by menuState, pendingAction or screenState;
     * most end with repaint, since paint rebuilds the soft keys.
     */
    public void commandAction(Command c, Displayable d) {
        if (ResourceUtil.handleCommand(this, c, d)) {
            return;
        }

        if (c == cmdSpacer) {
            return;
        }

        // Ok on the File Received dialog opens the newest packet's field 5 as page screen 47 and
        // then pops that packet; the peek must come before the pop.
        if (c == cmdOk) {
            loadStage = 0;
            chatSession = new ChatSession(this, serverConnection);
            screenState = 47;
            menuState = 0;
            serverConnection.request((short) 998, peekPacket().getText((short) 5));
            popPacket();
            chatSession.open();
            repaint();
        } else if (c == cmdNo) {
            setMenuState(0);
            popPacket();
            repaint();
        } else if (c == cmdCapture) {
            // Capture moves the capture object to state 1 and returns the display to the canvas,
            // which paints the camera view from then on.
            cameraCapture.state = 1;
            display.setCurrent(this);
            cameraCapture.start();
            repaint();
        } else if (c == cmdClose) {
            // Close returns each full screen to the one it came from and repaints.
            switch (screenState) {
            case 1:
                screenState = 10;
                setMenuState(3);
                break;
            case 12:
                screenState = 11;
                break;
            case 18:
                screenState = currentScreen.state;
                break;
            case 35:
                screenState = 34;
                break;
            case 43:
            case 45:
            case 47:
                // Leaving a page stops the connection and finishes the session. pendingAction 14
                // marks a page opened as the login announcement, so login resumes at stage 3;
                // otherwise Close returns to the chat tab or the contact list.
                serverConnection.stop();
                chatSession.finish();
                if (pendingAction == 14) {
                    pendingAction = 0;
                    handleLoginState(3);
                } else if (chatTabs.getSelected() == -1) {
                    screenState = 10;
                } else {
                    screenState = 6;
                }
                chatSession = null;
                break;
            case 44:
                // Closing the camera returns to chat screen 6 and makes the canvas current before
                // capture is stopped and the object dropped.
                screenState = 6;
                display.setCurrent(this);
                cameraCapture.stop();
                cameraCapture = null;
                break;
            case 46:
                if (chatTabs.getSelected() == -1) {
                    screenState = 10;
                } else {
                    screenState = 6;
                }
                filePicker = null;
                break;
            }
            repaint();
        } else if (c == cmdMenu) {
            // Menu opens the popup that fits the screen: the friend menu on a chat, a menu chosen
            // by the selected tree item's target type on the list, or page menu 38 on page
            // screens.
            if (screenState == 6) {
                showFriendMenu();
            } else if (screenState == 10) {
                ItemRef selectedItem = contactTree.getItem(contactTree.getSelectedIndex());
                if (selectedItem.getTargetType() == 3) {
                    setMenuState(10);
                    roomMenuPopup.show();
                } else if (selectedItem.getTargetType() == 4) {
                    setMenuState(39);
                    mailMenuPopup.show();
                } else if (selectedItem.getTargetType() == 0) {
                    // Slot 0 is replaced each time. An empty group gets a disabled entry. The
                    // label pairs with the "Expand"/"Collapse" handlers further down, which call
                    // setCollapsed with the opposite flag.
                    if (selectedItem.asGroup().getSize() == 0) {
                        groupMenuPopup.addItem(0, -1, "Expand", (byte) 2, null, -1);
                    } else {
                        groupMenuPopup.addItem(0, -1,
                        selectedItem.asGroup().isCollapsed() ? "Expand" : "Collapse", (byte) 1, null, -1);
                    }
                    setMenuState(2);
                    groupMenuPopup.show();
                } else if (selectedItem.getTargetType() == 1) {
                    // Chat is enabled for an online contact whose status is not 99. When mailUrl
                    // is known, a contact that cannot chat but has a username gets Send Mail in
                    // slot 0 instead of a disabled Chat.
                    boolean chatEnabled = selectedItem.asContact().isOnline() && selectedItem.asContact().getStatus() != 99;
                    if (mailUrl != null) {
                        if (chatEnabled) {
                            contactMenuPopup.addItem(0, -1, "Chat", (byte) 1, null, -1);
                        } else {
                            if (selectedItem.asContact().getMig33Name() != null) {
                                contactMenuPopup.addItem(0, -1, "Send Mail", (byte) 1, null, -1);
                            } else {
                                contactMenuPopup.addItem(0, -1, "Chat", (byte) 2, null, -1);
                            }
                        }
                    } else {
                        contactMenuPopup.addItem(0, -1, "Chat", chatEnabled ? (byte) 1 : (byte) 2, null, -1);
                    }
                    setMenuState(1);
                    contactMenuPopup.show();
                }
            } else if (screenState == 47 || screenState == 43 || screenState == 45) {
                dynamicMenu = new PopupMenu(this, 38, "Menu", getMenuState());
                if (scrollable) {
                    dynamicMenu.addItem(-1, "Continue", (byte) 0, null, -1);
                }
                dynamicMenu.addItem(-1, "Close Window", (byte) 0, null, -1);
                setMenuState(38);
            }
            repaint();
        } else if (c == cmdUnblock) {
            // Unblock acts on the name under the cursor in the list shown in menu 34; the progress
            // dialog returns to that menu on Back.
            showProgress("Blocked Users", getMenuState(), "Unblocking " + dynamicMenu.labelAt(dynamicMenu.selectedIndex()));
            serverConnection.request(dynamicMenu.labelAt(dynamicMenu.selectedIndex()), false);
        } else if (c == cmdBack) {
            // Back with a popup open closes it or steps back to the previous menu, depending on
            // menuState.
            if (menuState > 0) {
                switch (menuState) {
                case 1:
                case 2:
                case 10:
                case 29:
                    setMenuState(0);
                    break;
                case 3:
                case 9:
                case 25:
                case 27:
                    returnToList();
                    break;
                case 7:
                    // In the room list, a last item value of 0 to 3 means the first page, built by
                    // showChatRooms, so Back returns to the room menu. Any other last value makes
                    // Back rebuild page one from chatRooms.
                    if (dynamicMenu.valueAt(dynamicMenu.size() - 1) <= 3 && dynamicMenu.valueAt(dynamicMenu.size() - 1) != -1) {
                        setMenuState(10);
                    } else {
                        showChatRooms();
                    }
                    break;
                case 8:
                    setMenuState(groupPicker.getReturnState() == -1 ? 0 : groupPicker.getReturnState());
                    break;
                // Back on an error with return state -1 drops to the login form and clears the
                // tree. Otherwise the return menu reopens, rebuilt where it is dynamic (7 or 29).
                // During automatic IM sign-in (loginState 1), the failed service's auto setting is
                // turned off and connectNext moves on: 85 to 86, 86 to 87, and after 87 the list
                // is shown.
                case 21:
                    if (errorDialog.getReturnState() == -1) {
                        screenState = 15;
                        contactTree.resetItems();
                        setMenuState(0);
                    } else {
                        setMenuState(errorDialog.getReturnState());
                        if (errorDialog.getReturnState() == 7) {
                            showChatRooms();
                        } else if (errorDialog.getReturnState() == 29) {
                            showFriendMenu();
                        }
                        if (loginState == 1) {
                            if (serviceType == 85) {
                                serviceType = 86;
                                writeSetting(4, 0);
                                connectNext();
                            } else if (serviceType == 86) {
                                serviceType = 87;
                                writeSetting(5, 0);
                                connectNext();
                            } else {
                                writeSetting(7, 0);
                                screenState = 10;
                                setMenuState(0);
                            }
                        }
                    }
                    break;
                case 22:
                    // Cancelling a confirmation returns to its return menu. Return state 24
                    // rebuilds the IM menu, because that menu is dynamic.
                    if (confirmMenu.getReturnState() == 24) {
                        showImMenu();
                    } else {
                        setMenuState(confirmMenu.getReturnState());
                    }
                    break;
                case 23:
                    // Cancelling progress restores its return menu, stops the server connection
                    // and closes the dialog.
                    setMenuState(progressDialog.getReturnState());
                    serverConnection.stop();
                    progressDialog.close();
                    break;
                case 24:
                    // Back from the per-service IM menu opens the service picker (menu 27) and
                    // sets loginState 2, which form 22's Back later uses to return to the IM menu.
                    loginState = 2;
                    dynamicMenu = new PopupMenu(this, 27, "IMs", 0);
                    dynamicMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                    dynamicMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                    dynamicMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                    setMenuState(27);
                    break;
                case 28:
                    setMenuState(29);
                    showFriendMenu();
                    break;
                case 30:
                case 31:
                case 32:
                case 33:
                case 35:
                    showFriendMenu();
                    break;
                case 34:
                    setMenuState(3);
                    break;
                case 40:
                    // Back during camera probing stops the loop in run(): a captureProgress above
                    // 8 and a cleared capturingPhoto end it before the next probe.
                    captureProgress = 9;
                    capturingPhoto = false;
                    setMenuState(3);
                    break;
                default:
                    // Any other menu goes back to the return state its popup was built with.
                    setMenuState(currentDialog().getReturnState());
                    break;
                }
            } else if (display.getCurrent() == textBox) {
                // Back from the text box steps back within multi-box flows by pendingAction: from
                // the SMS number box (2) to the message box with smsText kept, and from the
                // display-name box (5) to the mobile box. Other cases return to a form, a menu or
                // the list, and then the canvas is shown again.
                switch (pendingAction) {
                case 0:
                case 1:
                    returnToList();
                    break;
                case 2:
                    pendingAction = 1;
                    showTextBox("SMS Message:", smsText != null ? smsText : "", 160, 0);
                    return;
                case 4:
                    screenState = 3;
                    break;
                case 5:
                    pendingAction = 4;
                    showTextBox("Mobile Number", "", 320, TextField.PHONENUMBER);
                    return;
                case 6:
                    screenState = 17;
                    break;
                case 10:
                    setMenuState(2);
                    break;
                case 13:
                    screenState = 41;
                    break;
                case 15:
                    screenState = 40;
                    break;
                case 38:
                    showFriendMenu();
                    break;
                }
                display.setCurrent(this);
            } else if (menuState == -1 || screenState == 14 || screenState == 42) {
                // Forgot Details (14) and the connection form (42) go back to login form 15, as
                // does a menuState of -1.
                screenState = 15;
                setMenuState(0);
            } else {
                // Back on a form returns to the screen or menu it was opened from.
                switch (screenState) {
                case 3:
                case 17:
                case 23:
                    returnToList();
                    screenState = 10;
                    break;
                case 4:
                    if (chatTabs.getSelected() == -1) {
                        screenState = 3;
                    } else {
                        screenState = 6;
                    }
                    break;
                case 9:
                    if (chatTabs.getSelected() != -1) {
                        showFriendMenu();
                    } else {
                        returnToList();
                        screenState = 10;
                    }
                    break;
                case 11:
                case 34:
                    showChatRooms();
                    break;
                case 13:
                    screenState = 42;
                    break;
                case 22:
                    // Back on IM setup during login (loginState 0) turns that service's auto
                    // sign-in setting off and continues login at stage 3. From the IM menu
                    // (loginState 2) it returns to that menu.
                    if (loginState == 0) {
                        switch (serviceType) {
                        case 85:
                            writeSetting(4, 0);
                            break;
                        case 86:
                            writeSetting(5, 0);
                            break;
                        case 87:
                            writeSetting(7, 0);
                            break;
                        }
                        handleLoginState(3);
                    } else if (loginState == 2) {
                        loginState = 4;
                        screenState = 10;
                        showImMenu();
                    }
                    break;
                case 40:
                    screenState = 41;
                    break;
                case 43:
                case 47:
                    menuLocked = false;
                    break;
                // Back from a file preview returns the picker to browsing and drops the loaded
                // data.
                case 46:
                    filePicker.state = 0;
                    filePicker.data = null;
                    filePicker.status = "Processing...";
                    break;
                }
            }
            repaint();
        } else if (c == cmdSelect) {
            // Select acts on the open popup's current item, and disabled items do nothing. With no
            // popup open, or while menuLocked is set, it activates the selected link on the page
            // instead.
            PopupMenu currentPopup = currentDialog();
            if (currentPopup != null && !menuLocked) {
                if (currentPopup.isItemDisabled(currentPopup.selectedIndex())) {
                    return;
                }
                String selected = currentPopup.labelAt(currentPopup.selectedIndex());
                switch (menuState) {
                // In the room list, value -1 marks a room to join. 1 fetches more rooms, 2 opens
                // search, 3 opens Create Room, and 4 and 5 step roomPage forward or back and
                // repeat the stored searchText.
                case 7:
                    if (dynamicMenu.valueAt(dynamicMenu.selectedIndex()) != -1) {
                        if (dynamicMenu.valueAt(dynamicMenu.selectedIndex()) == 1) {
                            searchText = null;
                            showProgress("Chat Rooms", 0, "Retrieving...");
                            serverConnection.request(null, -1, null);
                        } else if (dynamicMenu.valueAt(dynamicMenu.selectedIndex()) == 2) {
                            screenState = 34;
                            setMenuState(0);
                        } else if (dynamicMenu.valueAt(dynamicMenu.selectedIndex()) == 3) {
                            searchText = null;
                            screenState = 11;
                            setMenuState(0);
                        } else if (dynamicMenu.valueAt(dynamicMenu.selectedIndex()) == 4) {
                            showProgress("Chat Rooms", 0, "Retrieving...");
                            serverConnection.request(searchText != null ? searchText : null, ++roomPage, null);
                        } else if (dynamicMenu.valueAt(dynamicMenu.selectedIndex()) == 5) {
                            showProgress("Chat Rooms", 0, "Retrieving...");
                            serverConnection.request(searchText != null ? searchText : null, --roomPage, null);
                        }
                        repaint();
                    } else {
                        // The room is remembered before joining, so loadRecentItems sends it with the
                        // next room list request.
                        addRecentItem(dynamicMenu.labelAt(dynamicMenu.selectedIndex()));
                        showProgress("Chat Rooms", 7, "Joining chat room...");
                        serverConnection.request((short) 703, dynamicMenu.labelAt(dynamicMenu.selectedIndex()));
                    }
                    return;
                case 9: {
                    int presence = 1;
                    // Maps the item icons 10, 11, 12 and 14 to the presence codes sent to the server. An
                    // unknown id sends 1.
                    switch (dynamicMenu.getIconAt(dynamicMenu.selectedIndex())) {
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
                    showProgress("Presence", 0, "Changing Presence");
                    serverConnection.post(presence);
                }
                return;
                // Service picker reached from Chat: the label chooses the protocol number passed
                // to openChat (1, 4, 6 or 5), the same numbers Chat uses when it skips this menu.
                case 25:
                    if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("mig33 chat")) {
                        chatTabs.openChat(selectedContact, 1, 1);
                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("MSN chat")) {
                        chatTabs.openChat(selectedContact, 4, 1);
                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("Yahoo! chat")) {
                        chatTabs.openChat(selectedContact, 6, 1);
                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("AIM chat")) {
                        chatTabs.openChat(selectedContact, 5, 1);
                    }
                    repaint();
                    return;
                // Service picker reached from Other IM: the label sets serviceType, and that
                // service's menu opens.
                case 27:
                    if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("MSN")) {
                        serviceType = 85;
                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("Yahoo!")) {
                        serviceType = 86;
                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("AIM")) {
                        serviceType = 87;
                    }
                    showImMenu();
                    repaint();
                    return;
                // Photo source. The camera choice switches to screen 44 and shows cameraForm; if
                // CameraCapture cannot be created, an error dialog returns to chat screen 6. The
                // storage choice opens file picker screen 46 in mode 0 on the canvas.
                case 28:
                    if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("From Camera")) {
                        try {
                            screenState = 44;
                            menuState = 0;
                            cameraForm.deleteAll();
                            cameraCapture = new CameraCapture(this);
                            display.setCurrent(cameraForm);
                        } catch (Exception ex) {
                            showDialog("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. Please contact mig33 support to confirm. " + ex.toString(), pendingAction, "Error", 0, 6, 21);
                            repaint();
                        }
                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("From Storage")) {
                        screenState = 46;
                        menuState = 0;
                        filePicker = new FilePicker(this);
                        filePicker.mode = 0;
                        filePicker.start();
                        repaint();
                    }
                    return;
                case 29:
                    // View User's Profile depends on the chat type. Rooms request the member list
                    // (707) and group chats the group info (754), with pendingAction 40 recording
                    // the action; one-to-one chats fetch the profile by username.
                    if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("View User's Profile")) {
                        ChatMember friend = chatTabs.getItem(chatTabs.getSelected());
                        if (friend.getType() == 3) {
                            pendingAction = 40;
                            showProgress("View User's Profile", getMenuState(), "List room users");
                            serverConnection.request((short) 707, friend.getRoomId());
                        } else if (friend.getType() == 2) {
                            pendingAction = 40;
                            showProgress("Group Chat", 0, "Retrieving Info...");
                            serverConnection.request((short) 754, friend.getRoomId());
                        } else if (friend.getMig33Name() != null) {
                            showProgress("View Profile", getMenuState(), "Retrieving Info...");
                            serverConnection.fetch((byte) 2, friend.getMig33Name());
                        }
                        friend = null;
                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("Invite User")) {
                        // Invite lists tree contacts that have a username, a status other than 99
                        // and a name different from the logged-in user in credentials[0]. The tree
                        // is locked while it is scanned, and with no match a warning returns to
                        // friend menu 29.
                        dynamicMenu = new PopupMenu(this, 32, "Invite User", 0);
                        synchronized(contactTree) {
                        int size = contactTree.getItemCount();
                        for (int index = 0; index < size; index++) {
                            if (contactTree.getItem(index).getTargetType() == 1 &&
                                    contactTree.getItem(index).asContact().getMig33Name() != null &&
                                    contactTree.getItem(index).asContact().getMig33Status() != 99 &&
                                    !contactTree.getItem(index).asContact().getMig33Name().equals(Listener.credentials[0])) {
                                dynamicMenu.addItem(-1, contactTree.getItem(index).asContact().getMig33Name(), (byte) 1, null, -1);
                            }
                        }
                        }
                        if (dynamicMenu.size() == 0) {
                            showDialog("None of your contacts are online.", pendingAction, "Warning", 29, screenState, 21);
                        } else {
                            setMenuState(32);
                        }

                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("Private Chat")) {
                        // Private Chat and Kick User both fetch the room member list (707).
                        // pendingAction 41 or 39 records which one asked, and the progress dialog
                        // returns to friend menu 29.
                        pendingAction = 41;
                        showProgress("Private Chat", 29, "Retrieving...");
                        serverConnection.request((short) 707, chatTabs.getItem(chatTabs.getSelected()).getRoomId());
                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("Kick User")) {
                        pendingAction = 39;
                        showProgress("Kick User", 29, "Retrieving...");
                        serverConnection.request((short) 707, chatTabs.getItem(chatTabs.getSelected()).getRoomId());
                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("Leave Room")) {
                        showProgress("Leave Room", 0, "Processing...");
                        serverConnection.request((short) 704, chatTabs.getItem(chatTabs.getSelected()).getRoomId());
                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("Add to Contact List")) {
                        // A chat with a username prefills form 4 with it. Otherwise group info is
                        // requested under pendingAction 42, and menu 35's Select then opens form 4
                        // for the chosen member.
                        if (chatTabs.getItem(chatTabs.getSelected()).getMig33Name() != null) {
                            currentScreen = new DialogForm("Add mig33 contact", 4, chatTabs.getItem(chatTabs.getSelected()).getMig33Name());
                            screenState = 4;
                            setMenuState(0);
                        } else {
                            pendingAction = 42;
                            showProgress("Group Chat", 0, "Retrieving Info...");
                            serverConnection.request((short) 754, chatTabs.getItem(chatTabs.getSelected()).getRoomId());
                        }
                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("Block User")) {
                        // Block asks for confirmation first; its Continue (pendingAction 35) sends
                        // the block request, and that progress dialog returns to the friend menu.
                        pendingAction = 35;
                        confirmMenu = new PopupMenu(this, 22, "Block User", getMenuState());
                        confirmMenu.setText("Are you sure you would like to block " + chatTabs.getItem(chatTabs.getSelected()).getMig33Name() + " ?");
                        setMenuState(22);
                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("Close Chat")) {
                        // Group chats (type 2) are left on the server with request 753; other
                        // chats just lose their tab locally.
                        if (chatTabs.getItem(chatTabs.getSelected()).getType() == 2) {
                            showProgress("Leave Room", 0, "Leaving group chat...");
                            serverConnection.request((short) 753, chatTabs.getItem(chatTabs.getSelected()).getRoomId());
                        } else {
                            chatTabs.removeSelected();
                            setMenuState(0);
                        }
                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("Send Photo")) {
                        // Send Photo offers storage and camera sources, each disabled when
                        // DeviceUtil reports the feature missing, and returns to the friend menu
                        // on Back.
                        dynamicMenu = new PopupMenu(this, 28, "Send Photo", getMenuState());
                        dynamicMenu.addItem(-1, "From Storage", DeviceUtil.hasStorage() ? (byte) 1 : (byte) 2, null, -1);
                        dynamicMenu.addItem(-1, "From Camera", DeviceUtil.hasCamera() ? (byte) 1 : (byte) 2, null, -1);
                        setMenuState(28);
                    }
                    repaint();
                    return;
                case 30:
                    // In the kick list, the selected member name and the chat's room id go to the
                    // kick request.
                    showProgress("Kick User", 0, "Request Kick...");
                    serverConnection.post(dynamicMenu.labelAt(dynamicMenu.selectedIndex()), chatTabs.getItem(chatTabs.getSelected()).getRoomId());
                    return;
                case 31: {
                    // Private chat picker: item 0 asks for a username in a text box (pendingAction
                    // 38). Any other item opens a chat with a temporary Contact built from the
                    // label, with field 57 set to the same name.
                    if (dynamicMenu.selectedIndex() == 0) {
                        pendingAction = 38;
                        showTextBox("Enter Username", "", 320, 0);
                    } else {
                        Contact dummyContact = new Contact(dynamicMenu.labelAt(dynamicMenu.selectedIndex()), 1, 1, 0);
                        dummyContact.setField(57, dynamicMenu.labelAt(dynamicMenu.selectedIndex()));
                        chatTabs.openChat(dummyContact, 1, 1);
                        setMenuState(0);
                        repaint();
                    }
                }
                return;
                case 32: {
                    // Invite into a chat that has a room id passes no username; otherwise the
                    // chat's username goes along with the invitee.
                    showProgress("Invite User", getMenuState(), "Inviting user...");
                    serverConnection.invite(chatTabs.getItem(chatTabs.getSelected()).getRoomId() != null ? null : chatTabs.getItem(chatTabs.getSelected()).getMig33Name(),
                    dynamicMenu.labelAt(dynamicMenu.selectedIndex()), chatTabs.getItem(chatTabs.getSelected()).getRoomId());
                }
                return;
                case 33:
                    // Profile lookup for the chosen name, returning to this menu on Back.
                    showProgress("View Profile", getMenuState(), "Retrieving Info...");
                    serverConnection.fetch((byte) 2, dynamicMenu.labelAt(dynamicMenu.selectedIndex()));
                    return;
                case 35:
                    // Only the Add to Contact List path (pendingAction 42) acts on the chosen
                    // member; it opens form 4 prefilled with the name.
                    if (pendingAction == 42) {
                        currentScreen = new DialogForm("Add mig33 contact", 4, dynamicMenu.labelAt(dynamicMenu.selectedIndex()));
                        screenState = 4;
                        setMenuState(0);
                    }
                    repaint();
                    return;
                case 36:
                    // The selected index itself becomes setting 8. This works because
                    // showCameraSettings places choice n at index n.
                    writeSetting(8, dynamicMenu.selectedIndex());
                    setMenuState(dynamicMenu.getReturnState());
                    repaint();
                    return;
                
                case 38: {
                    // Page menu: Close Window drops the session and returns to the list, and
                    // Continue reruns the Continue command, which opens the selected link.
                    if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("Close Chat")
                    || dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("Close Window")) {
                        screenState = 10;
                        setMenuState(0);
                        chatSession = null;
                    } else if (dynamicMenu.labelAt(dynamicMenu.selectedIndex()).equals("Continue")) {
                        setMenuState(0);
                        commandAction(cmdContinue, this);
                    }
                    
                    repaint();
                    return;
                }
                
                default:
                    // Lists every service on which the contact is reachable. bestService ends as
                    // the last service added, or 1 when no external one qualified. With at most
                    // one entry the chat opens directly; for example, if only the third external
                    // service qualifies, one entry is listed and protocol 5 opens at once.
                    if (selected.compareTo("Chat") == 0) {
                        selectedContact = contactTree.getItem(contactTree.getSelectedIndex()).asContact();
                        int bestService = 1;
                        dynamicMenu = new PopupMenu(this, 25, "Chat", getMenuState());
                        if (selectedContact.getMig33Name() != null && selectedContact.getMig33Status() != 99) {
                            dynamicMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
                        }
                        if (msnEnabled && selectedContact.getMsnName() != null && selectedContact.getMsnStatus() != 99) {
                            dynamicMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
                            bestService = 4;
                        }
                        if (yahooEnabled && selectedContact.getYahooName() != null && selectedContact.getYahooStatus() != 99) {
                            dynamicMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
                            bestService = 6;
                        }
                        if (aimEnabled && selectedContact.getAimName() != null && selectedContact.getAimStatus() != 99) {
                            dynamicMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
                            bestService = 5;
                        }
                        if (dynamicMenu.size() > 1) {
                            setMenuState(25);
                        } else {
                            chatTabs.openChat(selectedContact, bestService, 1);
                        }
                        repaint();
                    } else if (selected.compareTo("Send Mail") == 0) {
                        selectedContact = contactTree.getItem(contactTree.getSelectedIndex()).asContact();
                        pendingAction = 8;
                        showTextBox("Write Message:", null, 320, 0);
                        menuState = 0;
                    } else if (selected.compareTo("View Profile") == 0) {
                        String name = contactTree.getItem(contactTree.getSelectedIndex()).asContact().getMig33Name();
                        if (name != null) {
                            showProgress("View Profile", getMenuState(), "Retrieving Info...");
                            serverConnection.fetch((byte) 2, name);
                        }
                    } else if (selected.compareTo("View Details") == 0) {
                        // Fills form 9 from the selected contact by matching text-field labels;
                        // null values leave fields empty. Continue on this form later sends the
                        // edited values with the contact's id and group.
                        selectedContact = contactTree.getItem(contactTree.getSelectedIndex()).asContact();
                        currentScreen = new DialogForm("Contact Details", 9, null);
                        for (int count = 0; count < currentScreen.size(); count++) {
                            if (currentScreen.fieldType(count) == DialogForm.TEXT) {
                                if (currentScreen.labelAt(count).compareTo("Display Name") == 0) {
                                    currentScreen.setText(count, selectedContact.getDisplayName());
                                } else if (currentScreen.labelAt(count).compareTo("mig33 Username") == 0 &&
                                selectedContact.getMig33Name() != null) {
                                    if (selectedContact.getMig33Name() != null) {
                                        currentScreen.setText(count, selectedContact.getMig33Name());
                                    }
                                } else if (currentScreen.labelAt(count).compareTo("Mobile Number") == 0) {
                                    if (selectedContact.getMobile() != null) {
                                        currentScreen.setText(count, selectedContact.getMobile());
                                    }
                                } else if (currentScreen.labelAt(count).compareTo("MSN Username") == 0) {
                                    if (selectedContact.getMsnName() != null) {
                                        currentScreen.setText(count, selectedContact.getMsnName());
                                    }
                                } else if (currentScreen.labelAt(count).compareTo("Yahoo! ID") == 0) {
                                    if (selectedContact.getYahooName() != null) {
                                        currentScreen.setText(count, selectedContact.getYahooName());
                                    }
                                } else if (currentScreen.labelAt(count).compareTo("AIM Username") == 0 &&
                                selectedContact.getAimName() != null) {
                                    currentScreen.setText(count, selectedContact.getAimName());
                                }
                            }
                        }
                        screenState = 9;
                        setMenuState(0);
                        repaint();
                    } else if (selected.compareTo("Sign In") == 0) {
                        // Sign In and Sign Out map serviceType 85, 86 and any other value to ids
                        // 2, 4 and 3, the same ids connectNext uses.
                        showProgress("Connect", getMenuState(), "Connecting to " + getServiceName());
                        serverConnection.request((short) 206, serviceType == 85 ? 2 : serviceType == 86 ? 4 : 3, 1, showOffline);
                    } else if (selected.compareTo("Sign Out") == 0) {
                        showProgress("Disconnect", getMenuState(), "Disconnecting from " + getServiceName());
                        serverConnection.request((short) 302, serviceType == 85 ? 2 : serviceType == 86 ? 4 : 3, -1, false);
                    } else if (selected.compareTo("Add/Edit IM") == 0) {
                        // The first use requests the stored details (905) under loginState 2. Once
                        // imDetails is cached, form 22 opens prefilled from its fields for the
                        // current service, with missing fields as empty strings.
                        loginState = 2;
                        if (imDetails == null) {
                            showProgress("IM Details", getMenuState(), "Retrieving Info...");
                            serverConnection.request((short) 905);
                        } else {
                            if (serviceType == 85) {
                                currentScreen = new DialogForm("MSN Setup", 22, "MSN");
                                currentScreen.setFields(imDetails.getText((short) 15) != null ? imDetails.getText((short) 15) : "",
                                imDetails.getText((short) 16) != null ? imDetails.getText((short) 16) : "");
                            } else if (serviceType == 86) {
                                currentScreen = new DialogForm("Yahoo! Setup", 22, "Yahoo!");
                                currentScreen.setFields(imDetails.getText((short) 18) != null ? imDetails.getText((short) 18) : "",
                                imDetails.getText((short) 19) != null ? imDetails.getText((short) 19) : "");
                            } else if (serviceType == 87) {
                                currentScreen = new DialogForm("AIM Setup", 22, "AIM");
                                currentScreen.setFields(imDetails.getText((short) 21) != null ? imDetails.getText((short) 21) : "",
                                imDetails.getText((short) 22) != null ? imDetails.getText((short) 22) : "");
                            }
                            screenState = 22;
                            setMenuState(0);
                            repaint();
                        }
                    } else if (selected.compareTo("Open Chat Rooms") == 0) {
                        // chatRooms is emptied, and the recent rooms from loadRecentItems go along
                        // with the first-page request.
                        searchText = null;
                        chatRooms.removeAllElements();
                        showProgress("Chat Rooms", 0, "Retrieving...");
                        serverConnection.request(null, -1, loadRecentItems());
                    } else if (selected.compareTo("Open Mail") == 0) {
                        // Mail opens directly as a page, because this entry only exists in the
                        // mail menu, shown for tree items of type 4.
                        openSession(mailUrl, null, 47);
                        repaint();
                    } else if (selected.compareTo("Expand") == 0) {
                        synchronized(contactTree) {
                        contactTree.setCollapsed(false, contactTree.getSelectedIndex());
                        }
                        setMenuState(0);
                        repaint();
                    } else if (selected.compareTo("Collapse") == 0) {
                        synchronized(contactTree) {
                        contactTree.setCollapsed(true, contactTree.getSelectedIndex());
                        contactTree.setRepaint(true);
                        }
                        setMenuState(0);
                        repaint();
                    } else if (selected.compareTo("Delete Contact") == 0) {
                        // Confirmation (menu 22) whose Continue, through pendingAction 21, sends
                        // request 406 with selectedContact's id. The extra sentence is added when
                        // the contact has any external IM name.
                        pendingAction = 21;
                        selectedContact = contactTree.getItem(contactTree.getSelectedIndex()).asContact();
                        confirmMenu = new PopupMenu(this, 22, "Delete Contact", getMenuState());
                        confirmMenu.setText("You are about to delete \"" + selectedContact.getDisplayName() +
                        "\" from your contact list." +
                        (selectedContact.getMsnName() != null || selectedContact.getYahooName() != null ||
                        selectedContact.getAimName() != null ? "This will also delete this contact from your desktop IM." : ""));
                        setMenuState(22);
                        repaint();
                    } else if (selected.compareTo("Delete Group") == 0) {
                        // A group can be deleted only when its size is 0 and another group exists;
                        // otherwise a warning returns to group menu 2.
                        selectedGroup = contactTree.getItem(contactTree.getSelectedIndex()).asGroup();
                        if (selectedGroup.getSize() == 0) {
                            if (contactTree.getGroups().size() > 1) {
                                pendingAction = 22;
                                confirmMenu = new PopupMenu(this, 22, "Delete Group", getMenuState());
                                confirmMenu.setText("You are about to delete the group \"" + selectedGroup.getName() + "\" from your contact list.");
                                setMenuState(22);
                            } else {
                                showDialog("You must have at least one group.", pendingAction, "Warning", 2, screenState, 21);
                            }
                        } else {
                            showDialog("Group must be empty and must not contain hidden contacts.", pendingAction, "Warning", 2, screenState, 21);
                        }
                        repaint();
                    } else if (selected.compareTo("Exit") == 0) {
                        showProgress("Logout", 0, "Logging Out...");
                        serverConnection.request((short) 300);
                    } else if (selected.compareTo("About mig33") == 0) {
                        screenState = 1;
                        setMenuState(0);
                        repaint();
                    } else if (selected.compareTo("Make Call") == 0) {
                        // When connected, this opens call form 17 with the destination taken from
                        // the selected contact's mobile and the origin from myUsername. When the
                        // destination was filled, the selection jumps to the first ACTION field
                        // after Origin Number, and the outer loop continues from there. When not
                        // connected, a confirmation leads to activation, with addContactFlag set
                        // so that activation returns to the list.
                        if (connected) {
                            int destinationFilled = 0;
                            screenState = 17;
                            setMenuState(0);
                            currentScreen = new DialogForm("Make Call", 17, null);
                            ItemRef selectedItem = contactTree.getItem(contactTree.getSelectedIndex());
                            for (int count = 0; count < currentScreen.size(); count++) {
                                if (currentScreen.fieldType(count) == DialogForm.TEXT) {
                                    if (currentScreen.labelAt(count) != null && currentScreen.labelAt(count).equals("Destination Number")) {
                                        if (selectedItem.getTargetType() == 1 && selectedItem.asContact().getMobile() != null) {
                                            currentScreen.setText(count, selectedItem.asContact().getMobile());
                                            destinationFilled = 1;
                                        }
                                    } else if (currentScreen.labelAt(count) != null && currentScreen.labelAt(count).equals("Origin Number")) {
                                        currentScreen.setText(count, myUsername);
                                        if (destinationFilled != 0) {
                                            while (currentScreen.fieldType(count) != DialogForm.ACTION) {
                                                count++;
                                            }
                                            currentScreen.setSelected(count);
                                        }
                                    }
                                }
                            }
                        } else {
                            addContactFlag = true;
                            confirmMenu = new PopupMenu(this, 22, "Info", getMenuState());
                            confirmMenu.setText("You need to activate your account first.");
                            setMenuState(22);
                            pendingAction = 23;
                        }
                        repaint();
                    } else if (selected.compareTo("Add Contact") == 0) {
                        // Add Contact and Invite Friend only switch screens; paint builds forms 3
                        // and 23 on the next frame.
                        screenState = 3;
                        setMenuState(0);
                        repaint();
                    } else if (selected.compareTo("Invite Friend") == 0) {
                        screenState = 23;
                        setMenuState(0);
                        repaint();
                    } else if (selected.compareTo("My Scrapbook") == 0) {
                        // My Scrapbook, Community, Account and Profile follow one pattern: fetch
                        // the URL with a type code the first time, then open it as a page.
                        if (scrapbookUrl == null) {
                            showProgress("My Scrapbook", getMenuState(), "Retrieving Info...");
                            serverConnection.fetch((byte) 1, null);
                        } else {
                            openSession(scrapbookUrl, null, 47);
                            repaint();
                        }
                    } else if (selected.compareTo("mig33 Community") == 0) {
                        if (communityUrl == null) {
                            showProgress("mig33 Community", getMenuState(), "Retrieving Info...");
                            serverConnection.fetch((byte) 5, null);
                        } else {
                            openSession(communityUrl, null, 47);
                            repaint();
                        }
                    } else if (selected.compareTo("Add Group") == 0 || selected.compareTo("Rename Group") == 0) {
                        // Both open a name text box. pendingAction 0 makes Continue post a new
                        // group, and 10 renames selectedGroup.
                        if (selected.compareTo("Add Group") == 0) {
                            pendingAction = 0;
                        } else if (selected.compareTo("Rename Group") == 0) {
                            pendingAction = 10;
                            selectedGroup = contactTree.getItem(contactTree.getSelectedIndex()).asGroup();
                        }
                        setMenuState(0);
                        showTextBox(selected.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0);
                    } else if (selected.compareTo("Send SMS") == 0) {
                        // Three-step flow when connected: the message box (pendingAction 1), then
                        // a number box prefilled with the selected contact's mobile (2), then
                        // request 2 with the number and smsText. selectedContact is cleared first,
                        // so a non-contact selection leaves the number empty.
                        if (connected) {
                            pendingAction = 1;
                            selectedContact = null;
                            selectedGroup = null;
                            if (contactTree.getItem(contactTree.getSelectedIndex()).getTargetType() == 1) {
                                selectedContact = contactTree.getItem(contactTree.getSelectedIndex()).asContact();
                            }
                            setMenuState(0);
                            showTextBox("SMS Message:", "", 160, 0);
                        } else {
                            addContactFlag = true;
                            pendingAction = 23;
                            confirmMenu = new PopupMenu(this, 22, "Info", getMenuState());
                            confirmMenu.setText("You need to activate your account first.");
                            setMenuState(22);
                            repaint();
                        }
                    } else if (selected.compareTo("Settings") == 0) {
                        // Slot 3 is rewritten every time, so it shows the connection type in use
                        // now.
                        setMenuState(3);
                        settingsPopup.show();
                        settingsPopup.addItem(3, -1, "Current Conn.", (byte) 2,
                        Main.connectionType == Main.HTTP ? "HTTP" : "TCP", -1);
                        repaint();
                    } else if (selected.compareTo("Move to Group") == 0) {
                        // The group picker remembers the current menu as its return state, and
                        // Finish on screen 10 moves selectedContact to the chosen group.
                        selectedContact = contactTree.getItem(contactTree.getSelectedIndex()).asContact();
                        buildGroupPicker("Add to Group", getMenuState());
                        setMenuState(8);
                        repaint();
                    } else if (selected.compareTo("Set Presence") == 0) {
                        // The icon numbers given to these items are what case 9 maps to presence
                        // codes; the labels are not read there.
                        dynamicMenu = new PopupMenu(this, 9, "Presence", 0);
                        dynamicMenu.addItem(10, "Online", (byte) 1, null, -1);
                        dynamicMenu.addItem(11, "Away", (byte) 1, null, -1);
                        dynamicMenu.addItem(12, "Busy", (byte) 1, null, -1);
                        dynamicMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
                        setMenuState(9);
                        repaint();
                    } else if (selected.compareTo("Other IM") == 0) {
                        // Opens service picker 27; its Select sets serviceType and builds that
                        // service's IM menu.
                        dynamicMenu = new PopupMenu(this, 27, "IMs", 0);
                        dynamicMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                        dynamicMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                        dynamicMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                        setMenuState(27);
                        repaint();
                    } else if (selected.compareTo("Save Password") == 0) {
                        // Writes the inverse of the stored value and then reads it back for the
                        // label, so the label matches what was stored.
                        writeSetting(1, readSetting(1) == 1 ? 0 : 1);
                        settingsPopup.addItem(0, -1, "Save Password", (byte) 1,
                        readSetting(1) == 1 ? "ON" : "OFF", -1);
                        setMenuState(3);
                        repaint();
                    } else if (selected.compareTo("Sound") == 0) {
                        writeSetting(2, readSetting(2) == 1 ? 0 : 1);
                        settingsPopup.addItem(1, -1, "Sound", (byte) 1,
                        readSetting(2) == 1 ? "ON" : "OFF", -1);
                        setMenuState(3);
                        repaint();
                    } else if (selected.compareTo("My Account") == 0) {
                        if (accountUrl == null) {
                            showProgress("My Account", getMenuState(), "Retrieving Info...");
                            serverConnection.fetch((byte) 4, null);
                        } else {
                            openSession(accountUrl, null, 47);
                            repaint();
                        }
                    } else if (selected.compareTo("My Profile") == 0) {
                        if (profileUrl == null) {
                            showProgress("My Profile", getMenuState(), "Retrieving Info...");
                            serverConnection.fetch((byte) 3, null);
                        } else {
                            openSession(profileUrl, null, 47);
                            repaint();
                        }
                    } else if (selected.compareTo("Remove IM") == 0) {
                        // Confirmation with return state 24, so Back rebuilds the IM menu.
                        // Continue, through pendingAction 30, blanks the service's fields and
                        // posts them.
                        pendingAction = 30;
                        confirmMenu = new PopupMenu(this, 22, "Remove IM", 24);
                        confirmMenu.setText("Removing " + getServiceName() + " IM will remove all " + getServiceName() +
                        " contacts as well as your login details for that messenger.");
                        setMenuState(22);
                        repaint();
                    } else if (selected.compareTo("Blocked Users") == 0) {
                        // The list is requested from the server; the progress dialog returns to
                        // Settings on Back.
                        showProgress("Blocked Users", getMenuState(), "Retrieving...");
                        serverConnection.fetch();
                    } else if (selected.compareTo("Camera Settings") == 0 || selected.compareTo("Camera Retest") == 0) {
                        // Retest clears the calibrated flag (setting 9). While uncalibrated, a
                        // progress popup (menu 40) starts at 10% and run() is woken to probe
                        // resolutions 1 to 8, showing 20% to 90% as it advances; it then writes 9
                        // = 1 and opens the settings menu. Once calibrated, the menu opens at
                        // once.
                        if (selected.compareTo("Camera Retest") == 0) {
                            writeSetting(9, 0);
                        }
                        captureProgress = 1;
                        if (readSetting(9) == 0) {
                            capturingPhoto = true;
                            dynamicMenu = new PopupMenu(this, 40, "Camera Settings", 3);
                            dynamicMenu.setText("Please wait.. " + (captureProgress * 10) + "%");
                            setMenuState(40);
                            synchronized (this) {
                                try {
                                    notify();
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            showCameraSettings();
                            repaint();
                        }
                    }
                }
            } else {
                // Without a popup, or while the page is locked to a link, Select activates the
                // page's current selection and unlocks the menu.
                chatSession.activateSelection();
                menuLocked = false;
                repaint();
                return;
            }
        } else if (c == cmdWrite) {
            // Write opens a fresh message box with Send and Back; Send arrives in the Continue
            // branch with pendingAction 7.
            pendingAction = 7;
            setMenuState(0);
            textBox = new TextBox("", "", 320, 0);
            textBox.addCommand(cmdSend);
            textBox.addCommand(cmdBack);
            textBox.setCommandListener(this);
            textBox.setTitle("Write Message:");
            display.setCurrent(textBox);
            currentCommand = cmdSend;
        } else if (c == cmdFinish) {
            // Finish on the group picker submits the flow that opened it, chosen by screenState,
            // with the chosen group id. Screen 3 adds a phone contact (textBox holds the display
            // name, smsText the mobile), 10 moves selectedContact, 4 adds the user named in
            // smsText, and 8 accepts the first contact request with the stored flags.
            if (screenState == 3) {
                if (currentScreen.labelAt(currentScreen.getSelected()).equals("Mobile Number")) {
                    showProgress("Add Contact", 8, "Processing...");
                    serverConnection.request(textBox.getString(), smsText, null, null, null, null,
                    groupPicker.valueAt(groupPicker.selectedIndex()), false);
                }
            } else if (screenState == 10) {
                showProgress("Move to Group", 8, "Processing...");
                serverConnection.request(selectedContact.getId(), groupPicker.valueAt(groupPicker.selectedIndex()));
            } else if (screenState == 4) {
                showProgress("Add Contact", 0, "Processing...");
                serverConnection.request(null, null, smsText, null, null, null,
                groupPicker.valueAt(groupPicker.selectedIndex()), addContactFlag);
            } else if (screenState == 8) {
                showProgress("Accept Contact", 0, "Processing...");
                serverConnection.request(contactRequests.firstElement().toString(), addContactFlag, shareMobileFlag,
                groupPicker.valueAt(groupPicker.selectedIndex()));
            }
        } else if (c == cmdEdit) {
            // Edit opens a text box for the selected field and sets pendingAction so that Continue
            // writes the text back with the right handling; 50 is the default.
            pendingAction = 50;
            switch (screenState) {
            case 4:
            case 9:
            case 15:
            case 22:
                // On forms 4, 9, 15 and 22, only field types 0 and 1 open a text box; type 6
                // toggles in place, and other types do nothing.
                if (currentScreen.fieldType(currentScreen.getSelected()) != 0
                && currentScreen.fieldType(currentScreen.getSelected()) != 1) {
                    // checkbox fields toggle in place instead of opening a text box
                    if (currentScreen.fieldType(currentScreen.getSelected()) == 6) {
                        currentScreen.setChecked(currentScreen.getSelected(), !currentScreen.isChecked(currentScreen.getSelected()));
                        repaint();
                    }
                    break;
                }
                // These codes route the write-back to the shared case in the text-box Continue
                // handler, where Username titles are lowercased and phone input is cleaned.
                if (screenState == 9) {
                    pendingAction = 11;
                } else if (screenState == 15) {
                    pendingAction = 9;
                } else if (screenState == 22) {
                    pendingAction = 25;
                }
                // Input constraints follow the label: Mobile Number gets PHONENUMBER, Password
                // gets PASSWORD, and anything else ANY.
                showTextBox(currentScreen.labelAt(currentScreen.getSelected()),
                currentScreen.valueAt(currentScreen.getSelected()) != null ? currentScreen.valueAt(currentScreen.getSelected()) : "", 320,
                currentScreen.labelAt(currentScreen.getSelected()).equals("Mobile Number") ? TextField.PHONENUMBER
                : currentScreen.labelAt(currentScreen.getSelected()).equals("Password") ? TextField.PASSWORD : TextField.ANY);
                break;
            case 8:
                // On the contact request popup, Edit only toggles the selected checkbox, whose
                // state Allow reads later.
                popupScreen.setChecked(popupScreen.getSelected(), !popupScreen.isChecked(popupScreen.getSelected()));
                repaint();
                break;
            default: {
                // Other forms use pendingAction 27 by default. Forms 17, 40 and 14 set their own
                // code with PHONENUMBER, and Port on form 13 is NUMERIC.
                pendingAction = 27;
                int constraints = TextField.ANY;
                if (screenState == 23) {
                    if (currentScreen.labelAt(currentScreen.getSelected()).equals("Mobile Number")) {
                        constraints = TextField.PHONENUMBER;
                    }
                } else if (screenState == 17) {
                    pendingAction = 6;
                    constraints = TextField.PHONENUMBER;
                } else if (screenState == 40) {
                    pendingAction = 15;
                    constraints = TextField.PHONENUMBER;
                } else if (screenState == 14) {
                    pendingAction = 24;
                    constraints = TextField.PHONENUMBER;
                } else if (screenState == 13 && currentScreen.labelAt(currentScreen.getSelected()).equals("Port")) {
                    constraints = TextField.NUMERIC;
                }
                showTextBox(currentScreen.labelAt(currentScreen.getSelected()),
                currentScreen.valueAt(currentScreen.getSelected()) != null ? currentScreen.valueAt(currentScreen.getSelected()) : "", 320,
                constraints);
                break;
            }
            }
        } else if (c == cmdExit) {
            // Exit sends logout (300) behind a progress dialog when signed in. From the login
            // form, connection form 42 or popup 48, it ends the MIDlet at once.
            if (screenState != 15 && screenState != 42 && screenState != 48) {
                showProgress("Logout", 0, "Logging Out...");
                serverConnection.request((short) 300);
            } else {
                mainApp.exit();
            }
        } else if (c == cmdContinue || c == cmdSend) {
            // Continue and Send share one handler. With a popup open, pendingAction decides what
            // the dialog confirms.
            if (menuState > 0) {
                switch (pendingAction) {
                // The announcement dialog is cleared, and login resumes at stage 3.
                case 14:
                    announcement = null;
                    setMenuState(0);
                    pendingAction = 0;
                    handleLoginState(3);
                    break;
                case 15:
                    if (textBox.getString() != null && textBox.getString().length() > 0) {
                        stripTrailingNull();
                        showProgress("Resend Code", 0, "Requesting Activation Code...");
                        serverConnection.request((short) 205, textBox.getString());
                    }
                    return;
                case 16:
                case 44:
                    setMenuState(0);
                    break;
                // addContactFlag tells whether this confirmation came from a menu, which returns
                // to the list, or from login, which continues at stage 1.
                case 18:
                    if (!addContactFlag) {
                        handleLoginState(1);
                    }
                    else {
                        addContactFlag = false;
                        screenState = 10;
                        setMenuState(0);
                    }
                    break;
                case 19:
                    setMenuState(3);
                    break;
                case 20:
                    handleLoginState(1);
                    break;
                // Deletes act on the contact or group stored when the confirmation opened, and
                // return before repaint because showProgress takes over the display.
                case 21:
                    showProgress("Delete Contact", 0, "Processing...");
                    serverConnection.request((short) 406, selectedContact.getId());
                    return;
                case 22:
                    showProgress("Delete Group", 0, "Processing...");
                    serverConnection.request((short) 409, selectedGroup.getId());
                    return;
                // The activation prompt from Make Call or Send SMS opens activation form 41.
                case 23:
                    screenState = 41;
                    setMenuState(0);
                    break;
                // Call-back request built from smsText and callbackNumber.
                case 29:
                    showProgress("Make Call", 0, "Request Call Back...");
                    serverConnection.request(smsText, callbackNumber, 0);
                    break;
                // Remove IM creates the detail packet if needed, appends empty username and
                // password fields for the current service and posts it; loginState becomes 3 on
                // this path.
                case 30:
                    loginState = 3;
                    if (imDetails == null) {
                        imDetails = new Packet((short) 906);
                    }
                    if (serviceType == 85) {
                        showProgress("Remove IM", getMenuState(), "Remove MSN...");
                        imDetails.addField(new ValueField((short) 15, ""));
                        imDetails.addField(new ValueField((short) 16, ""));
                    } else if (serviceType == 86) {
                        showProgress("Remove IM", getMenuState(), "Remove YAHOO...");
                        imDetails.addField(new ValueField((short) 18, ""));
                        imDetails.addField(new ValueField((short) 19, ""));
                    } else if (serviceType == 87) {
                        showProgress("Remove IM", getMenuState(), "Remove AIM...");
                        imDetails.addField(new ValueField((short) 21, ""));
                        imDetails.addField(new ValueField((short) 22, ""));
                    }
                    serverConnection.post();
                    break;
                // Sends the block for the selected chat's username; its progress returns to friend
                // menu 29.
                case 35:
                    showProgress("Block User", 29, "Processing...");
                    serverConnection.request(chatTabs.getItem(chatTabs.getSelected()).getMig33Name(), true);
                    break;
                // A username typed in the private-chat box opens a chat with a temporary Contact,
                // with the name lowercased.
                case 38:
                    if (textBox.getString() != null && textBox.getString().length() > 0) {
                        Contact dummyContact = new Contact(textBox.getString().toLowerCase(), 1, 1, 0);
                        dummyContact.setField(57, textBox.getString().toLowerCase());
                        chatTabs.openChat(dummyContact, 1, 1);
                        display.setCurrent(this);
                    }
                    break;
                case 43:
                    // Info dialog Continue returns to the menu the dialog was built with.
                    setMenuState(infoDialog.getReturnState());
                    break;
                case 46:
                    // Closes the popup and runs Continue again with no menu open, so the screen's
                    // own Continue branch handles it.
                    setMenuState(0);
                    commandAction(cmdContinue, this);
                    break;
                }
                repaint();
            } else {
                // Without a popup, Continue while the text box is showing completes the step named
                // by pendingAction.
                if (display.getCurrent() == textBox) {
                    switch (pendingAction) {
                    // Group add (0), rename (10) and mail (8) need non-empty text and return
                    // early; showProgress brings the canvas back in place of the text box.
                    case 0:
                    case 8:
                    case 10:
                        if (textBox.getString() != null && textBox.getString().length() > 0) {
                            if (pendingAction == 0) {
                                showProgress("Add Group", 0, "Processing...");
                                serverConnection.post(textBox.getString());
                            } else if (pendingAction == 10) {
                                showProgress("Update", 0, "Processing...");
                                serverConnection.post(textBox.getString(), selectedGroup.getId());
                            } else if (pendingAction == 8) {
                                showProgress("Send Mail", 0, "Processing...");
                                serverConnection.request((short) 9, selectedContact.getMig33Name(), selectedContact.getId(), textBox.getString(), null);
                            }
                        }
                        return;
                    // SMS step 1 keeps the message in smsText and asks for the number, prefilled
                    // with the selected contact's mobile when known.
                    case 1:
                        smsText = textBox.getString();
                        pendingAction = 2;
                        showTextBox("Mobile Number",
                        selectedContact != null && selectedContact.getMobile() != null ? selectedContact.getMobile() : "",
                        320, TextField.PHONENUMBER);
                        return;
                    case 2:
                        if (textBox.getString() != null && textBox.getString().length() > 0) {
                            stripTrailingNull();
                            showProgress("SMS", 0, "Sending SMS...");
                            serverConnection.request((short) 2, textBox.getString(), -1, smsText, null);
                        }
                        return;
                    // Add-by-phone step 1 keeps the number in smsText and asks for the display
                    // name. Step 2 (5) opens the group picker when there are several groups, whose
                    // Finish sends the request, or sends it at once with the only group.
                    case 4:
                        if (textBox.getString().length() > 0) {
                            stripTrailingNull();
                            smsText = textBox.getString();
                            pendingAction = 5;
                            showTextBox("Display Name", "", 320, 0);
                        }
                        return;
                    case 5:
                        if (buildGroupPicker("Add to Group", getMenuState()) > 1) {
                            setMenuState(8);
                        } else {
                            showProgress("Add Contact", 0, "Processing...");
                            serverConnection.request(textBox.getString(), smsText,
                            null, null, null, null, groupPicker.valueAt(0), false);
                            return;
                        }
                        break;
                    // Write-back cases store the text in the form's selected field. Boxes titled
                    // Username are lowercased, and the rest pass through stripTrailingNull.
                    case 6:
                    case 9:
                    case 11:
                    case 15:
                    case 24:
                    case 25:
                    case 27:
                        if (textBox.getTitle().equals("Username")) {
                            currentScreen.setText(currentScreen.getSelected(), textBox.getString().toLowerCase());
                        } else {
                            stripTrailingNull();
                            currentScreen.setText(currentScreen.getSelected(), textBox.getString());
                        }
                        break;
                    // The chat message is echoed into the tab first, then sent: to the room, to
                    // the contact under the handle for its protocol (1, 4, 5 or 6), or by name
                    // with contact id -1. Blank text returns and leaves the text box up; otherwise
                    // the break leads to the shared switch back to the canvas.
                    case 7: {
                        String text = textBox.getString().trim();
                        if (text.length() > 0) {
                            synchronized(chatTabs) {
                            ChatMember chatFriend = chatTabs.getItem(chatTabs.getSelected());
                            chatFriend.setMessage(ChatMember.LINE_OWN, Listener.credentials[0], text);
                            if (chatFriend.getRoomId() != null) {
                                serverConnection.request((short) chatFriend.getProtocol(), chatFriend.getRoomId(), text, chatFriend.getType(), null);
                            } else if (chatFriend.getContactId() != -1) {
                                String id = null;
                                switch (chatFriend.getProtocol()) {
                                case 1:
                                    id = chatFriend.getMig33Name();
                                    break;
                                case 4:
                                    id = chatFriend.getMsnName();
                                    break;
                                case 5:
                                    id = chatFriend.getAimName();
                                    break;
                                case 6:
                                    id = chatFriend.getYahooId();
                                    break;
                                }
                                serverConnection.request((short) chatFriend.getProtocol(), id,
                                        chatFriend.getContactId(), text, null);
                            } else if (chatFriend.getMig33Name() != null) {
                                serverConnection.request((short) chatFriend.getProtocol(), chatFriend.getMig33Name(), -1, text, null);
                            }
                            }
                            screenState = 6;
                            break;
                        }
                    }
                    return;
                    // An activation code is sent with request 204 only when it is non-empty; the
                    // canvas returns either way.
                    case 13:
                        if (textBox.getString() != null && textBox.getString().length() > 0) {
                            showProgress("Activate Account", 0, "Processing...");
                            serverConnection.request((short) 204, textBox.getString());
                        }
                        break;
                    // Adds an external IM contact from the add form; the selected field's service
                    // label decides which argument position carries the trimmed name.
                    case 31:
                        if (textBox.getString() != null && textBox.getString().length() > 0) {
                            if (currentScreen.labelAt(currentScreen.getSelected()).equals("MSN")) {
                                showProgress("Add Contact", 0, "Processing...");
                                serverConnection.request(null, null, null, null, textBox.getString().trim(), null, -1, false);
                            } else if (currentScreen.labelAt(currentScreen.getSelected()).equals("Yahoo!")) {
                                showProgress("Add Contact", 0, "Processing...");
                                serverConnection.request(null, null, null, null, null, textBox.getString().trim(), -1, false);
                            } else if (currentScreen.labelAt(currentScreen.getSelected()).equals("AIM")) {
                                showProgress("Add Contact", 0, "Processing...");
                                serverConnection.request(null, null, null, textBox.getString().trim(), null, null, -1, false);
                            }
                        }
                        return;
                    // Page text is passed to the session only when non-empty; empty input keeps
                    // the text box up.
                    case 47:
                        if (textBox.getString() != null && textBox.getString().length() > 0) {
                            chatSession.sendText(textBox.getString());
                        } else {
                            return;
                        }
                        break;
                    // Generic write-back: username fields are lowercased, and other fields are
                    // stored as typed.
                    case 50:
                        if (currentScreen.labelAt(currentScreen.getSelected()).equals("mig33 Username")
                        || currentScreen.labelAt(currentScreen.getSelected()).equals("Recipient username")) {
                            currentScreen.setText(currentScreen.getSelected(), textBox.getString().toLowerCase());
                        } else {
                            currentScreen.setText(currentScreen.getSelected(), textBox.getString());
                        }
                        break;
                    }

                    display.setCurrent(this);
                    repaint();
                } else {
                    // Form Continue acts on the selected field. Help links request help text by
                    // code, action labels open sub-forms or text boxes, and any other field except
                    // Forgot Details validates and submits the whole form. errorDialog is built
                    // first so that validation can store its message in it.
                    switch (screenState) {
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
                        errorDialog = new PopupMenu(this, 21, "Error", 0);
                        if (currentScreen.labelAt(currentScreen.getSelected()).compareTo("Help?") == 0) {
                            if (screenState == 17) {
                                showProgress("Make Call", 0, "Retrieving help...");
                                serverConnection.request(4);
                            } else if (screenState == 11) {
                                showProgress("Create Room", 0, "Retrieving help...");
                                serverConnection.request(2);
                            } else if (screenState == 34) {
                                showProgress("Search Room", 0, "Retrieving help...");
                                serverConnection.request(1);
                            }
                        } else if (currentScreen.labelAt(currentScreen.getSelected()).equals("mig33")) {
                            // The action field labelled with the app name opens form 4, and Remind
                            // me later below skips activation in the same way as pendingAction 18.
                            screenState = 4;
                        } else if (currentScreen.labelAt(currentScreen.getSelected()).equals("Mobile Number") &&
                        currentScreen.fieldType(currentScreen.getSelected()) == 5) {
                            pendingAction = 4;
                            showTextBox("Mobile Number", "", 320, TextField.PHONENUMBER);
                            return;
                        } else if (currentScreen.labelAt(currentScreen.getSelected()).equals("MSN")) {
                            pendingAction = 31;
                            showTextBox("MSN Username", "", 320, TextField.ANY);
                            return;
                        } else if (currentScreen.labelAt(currentScreen.getSelected()).equals("AIM")) {
                            pendingAction = 31;
                            showTextBox("AIM Username", "", 320, TextField.ANY);
                            return;
                        } else if (currentScreen.labelAt(currentScreen.getSelected()).equals("Yahoo!") &&
                        screenState == 3) {
                            pendingAction = 31;
                            showTextBox("Yahoo! ID", "", 320, TextField.ANY);
                            return;
                        } else if (currentScreen.labelAt(currentScreen.getSelected()).equals("Connection Type")) {
                            screenState = 42;
                            repaint();
                            return;
                        } else if (currentScreen.labelAt(currentScreen.getSelected()).equals("Enter Code")) {
                            pendingAction = 13;
                            showTextBox("Enter Code", "", 320, TextField.NUMERIC);
                            return;
                        } else if (currentScreen.labelAt(currentScreen.getSelected()).equals("Resend Code")) {
                            screenState = 40;
                        } else if (currentScreen.labelAt(currentScreen.getSelected()).equals("Remind me later")) {
                            if (!addContactFlag) {
                                handleLoginState(2);
                            }
                            else {
                                addContactFlag = false;
                                screenState = 10;
                            }
                        } else if (!currentScreen.labelAt(currentScreen.getSelected()).equals("Forgot Details")) {
                        	
                            // Validation walks the fields in order and stops at the first failure,
                            // whose message goes to errorDialog; that dialog's Back returns to
                            // state 0. Checkbox side effects, such as Save Password and the auto
                            // sign-in settings, are written as they are reached, before the result
                            // is known.
                            boolean valid = true;
                            boolean shareMobile = false;
                            String username = null;
                            String password = null;
                            String mobile = null;
                            String displayName = null;
                            String destination = null;
                            String origin = null;
                            String roomName = null;
                            String mig33User = null;
                            String msnLogin = null;
                            String aimLogin = null;
                            String yahooID = null;
                            String host = null;
                            String port = null;

                            for (int count = 0; count < currentScreen.size(); count++) {
                                if (currentScreen.fieldType(count) == DialogForm.TEXT) {
                                    // Username and Recipient username are required. On login form
                                    // 15 the username also becomes mig33User, which is what the
                                    // login fetch sends.
                                    if (currentScreen.labelAt(count).equals("Username") ||
                                    currentScreen.labelAt(count).equals("Recipient username")) {
                                        if (currentScreen.valueAt(count) == null || currentScreen.valueAt(count).length() <= 0) {
                                            valid = false;
                                            errorDialog.setError("Username is required.");
                                            break;
                                        } else {
                                            username = currentScreen.valueAt(count);
                                            if (screenState == 15) {
                                                mig33User = currentScreen.valueAt(count);
                                            }
                                        }
                                    } else if (currentScreen.labelAt(count).equals("Display Name") ||
                                    currentScreen.labelAt(count).equals("Your name")) {
                                        if (currentScreen.valueAt(count) == null || currentScreen.valueAt(count).length() <= 0) {
                                            valid = false;
                                            errorDialog.setError(currentScreen.labelAt(count) + " is required.");
                                            break;
                                        } else {
                                            displayName = currentScreen.valueAt(count);
                                        }
                                    } else if (currentScreen.labelAt(count).equals("mig33 Username")) {
                                        // Username and mobile fields are optional on details form
                                        // 9 but required on every other form that has them.
                                        if (currentScreen.valueAt(count) != null && currentScreen.valueAt(count).length() > 0) {
                                            mig33User = currentScreen.valueAt(count);
                                        } else if (screenState != 9) {
                                            valid = false;
                                            errorDialog.setError("mig33 Username is required.");
                                            break;
                                        }
                                    } else if (currentScreen.labelAt(count).equals("MSN Username")) {
                                        if (currentScreen.valueAt(count) != null && currentScreen.valueAt(count).length() > 0) {
                                            msnLogin = currentScreen.valueAt(count);
                                        }
                                    } else if (currentScreen.labelAt(count).equals("AIM Username")) {
                                        if (currentScreen.valueAt(count) != null && currentScreen.valueAt(count).length() > 0) {
                                            aimLogin = currentScreen.valueAt(count);
                                        }
                                    } else if (currentScreen.labelAt(count).equals("Yahoo! ID")) {
                                        if (currentScreen.valueAt(count) != null && currentScreen.valueAt(count).length() > 0) {
                                            yahooID = currentScreen.valueAt(count);
                                        }
                                    } else if (currentScreen.labelAt(count).equals("Password")) {
                                        if (currentScreen.valueAt(count) == null || currentScreen.valueAt(count).length() <= 0) {
                                            valid = false;
                                            errorDialog.setError("Password is required.");
                                            break;
                                        } else {
                                            password = currentScreen.valueAt(count);
                                        }
                                    } else if (currentScreen.labelAt(count).equals("Mobile Number")) {
                                        if (currentScreen.valueAt(count) != null && currentScreen.valueAt(count).length() > 0) {
                                            mobile = currentScreen.valueAt(count);
                                        } else if (screenState != 9) {
                                            valid = false;
                                            errorDialog.setError("Mobile Number is required.");
                                            break;
                                        }
                                    } else if (currentScreen.labelAt(count).equals("Destination Number")) {
                                        if (currentScreen.valueAt(count) == null || currentScreen.valueAt(count).length() <= 0) {
                                            valid = false;
                                            errorDialog.setError("Destination Number is required.");
                                            break;
                                        } else {
                                            destination = currentScreen.valueAt(count);
                                        }
                                    } else if (currentScreen.labelAt(count).equals("Origin Number")) {
                                        if (currentScreen.valueAt(count) == null || currentScreen.valueAt(count).length() <= 0) {
                                            valid = false;
                                            errorDialog.setError("Origin Number is required.");
                                            break;
                                        } else {
                                            origin = currentScreen.valueAt(count);
                                        }
                                    } else if (currentScreen.labelAt(count).equals("Room Name") ||
                                    currentScreen.labelAt(count).equals("New room name")) {
                                        if (currentScreen.valueAt(count) == null || currentScreen.valueAt(count).length() <= 0) {
                                            valid = false;
                                            errorDialog.setError("Room Name is required.");
                                            break;
                                        } else {
                                            roomName = currentScreen.valueAt(count);
                                        }
                                    } else if (currentScreen.labelAt(count).equals("Server")) {
                                        if (currentScreen.valueAt(count) == null || currentScreen.valueAt(count).length() <= 0) {
                                            valid = false;
                                            errorDialog.setError("Server is required.");
                                            break;
                                        } else {
                                            host = currentScreen.valueAt(count);
                                        }
                                    } else if (currentScreen.labelAt(count).equals("Port")) {
                                        if (currentScreen.valueAt(count) == null || currentScreen.valueAt(count).length() <= 0) {
                                            valid = false;
                                            errorDialog.setError("Port is required.");
                                            break;
                                        } else {
                                            port = currentScreen.valueAt(count);
                                        }
                                    }
                                } else if (currentScreen.fieldType(count) == DialogForm.PASSWORD) {
                                    // A dedicated PASSWORD field is checked in the same way as a
                                    // text field labelled Password.
                                    if (currentScreen.labelAt(count).equals("Password")) {
                                        if (currentScreen.valueAt(count) == null || currentScreen.valueAt(count).length() <= 0) {
                                            valid = false;
                                            errorDialog.setError("Password is required.");
                                            break;
                                        } else {
                                            password = currentScreen.valueAt(count);
                                            if (screenState == 15) {
                                                password = currentScreen.valueAt(count).toString();
                                            }
                                        }
                                    }
                                } else if (currentScreen.fieldType(count) == DialogForm.CHECKBOX) {
                                    // Checkboxes are identified by their value text: TC must be
                                    // checked, and Share Mobile only records its state.
                                    if (currentScreen.valueAt(count).equals("TC")) {
                                        if (!currentScreen.isChecked(count)) {
                                            valid = false;
                                            errorDialog.setError("You must agree to the terms and conditions.");
                                            break;
                                        }
                                    } else if (currentScreen.valueAt(count).equals("Share Mobile")) {
                                        shareMobile = currentScreen.isChecked(count);
                                    } else if (currentScreen.valueAt(count).equals("Save Password")) {
                                        writeSetting(1, currentScreen.isChecked(count) ? 1 : 0);
                                        settingsPopup.addItem(0, -1, "Save Password", (byte) 1,
                                        readSetting(1) == 1 ? "ON" : "OFF", -1);
                                    } else {
                                        // For other checkboxes, the three IM labels map to
                                        // settings 4, 5 and 7, and any other label to setting 6,
                                        // which also updates showOffline.
                                        int value = 0; // Offline Contacts
                                        if (currentScreen.labelAt(count).equals("MSN")) {
                                            value = 4;
                                        } else if (currentScreen.labelAt(count).equals("Yahoo!")) {
                                            value = 5;
                                        } else if (currentScreen.labelAt(count).equals("AIM")) {
                                            value = 7;
                                        }
                                        writeSetting(value == 0 ? 6 : value, currentScreen.isChecked(count) ? 1 : 0);
                                        if (currentScreen.labelAt(count).equals("Show offline contacts")) {
                                            showOffline = currentScreen.isChecked(count);
                                        }
                                    }
                                }
                            }

                            // Submit per form, each behind a progress dialog, using the values
                            // collected above; fields a form lacks stay null.
                            if (valid) {
                                switch (screenState) {
                                case 4:
                                    // Form 4 keeps the username in smsText and the share choice in
                                    // addContactFlag for cmdFinish, then offers the group picker
                                    // only when there is more than one group.
                                    smsText = mig33User;
                                    addContactFlag = shareMobile;
                                    if (buildGroupPicker("Add to Group", getMenuState()) > 1) {
                                        setMenuState(8);
                                        repaint();
                                    } else {
                                        showProgress("Add Contact", 0, "Processing...");
                                        serverConnection.request(null, null, mig33User,
                                        null, null, null, groupPicker.valueAt(0), shareMobile);
                                    }
                                    break;
                                case 9:
                                    // Details update sends every edited value along with the
                                    // stored contact's id and group id.
                                    showProgress("Update Details", 0, "Processing...");
                                    serverConnection.request(displayName, mobile, mig33User, msnLogin, yahooID, aimLogin, selectedContact.getId(), selectedContact.getGroupId());
                                    break;
                                case 11:
                                    showProgress("Create Room", 0, "Processing...");
                                    serverConnection.request((short) 705, roomName);
                                    break;
                                case 13:
                                    // Manual connection switches to TCP with the entered host and
                                    // port on GatewayClient, then pings with request 2.
                                    Main.connectionType = Main.TCP;
                                    GatewayClient.gatewayHost = host;
                                    GatewayClient.gatewayPort = port;
                                    showProgress("Ping", 0, "Testing Connection...");
                                    serverConnection.request((short) 2);
                                    break;
                                case 14:
                                    showProgress("Forgot Details", 0, "Requesting Info...");
                                    serverConnection.request(mobile);
                                    break;
                                case 15:
                                    // Login sends the entered username and password through the
                                    // Listener's fetch.
                                    showProgress("Login", 0, "Connecting...");
                                    serverConnection.fetch(mig33User, password);
                                    break;
                                case 17:
                                    showProgress("Make Call", 0, "Retrieving Info...");
                                    serverConnection.request(origin, destination, 1);
                                    break;
                                case 22:
                                    // IM setup adds username, password and a zero flag field for
                                    // the current service to the cached detail packet and then
                                    // posts it.
                                    if (imDetails == null) {
                                        imDetails = new Packet((short) 906);
                                    }

                                    if (serviceType == 85) {
                                        showProgress("MSN Setup", getMenuState(), "Processing...");
                                        imDetails.addField(new ValueField((short) 15, username));
                                        imDetails.addField(new ValueField((short) 16, password));
                                        imDetails.addField(new ValueField((short) 17, (byte) 0));
                                    } else if (serviceType == 86) {
                                        showProgress("Yahoo! Setup", getMenuState(), "Processing...");
                                        imDetails.addField(new ValueField((short) 18, username));
                                        imDetails.addField(new ValueField((short) 19, password));
                                        imDetails.addField(new ValueField((short) 20, (byte) 0));
                                    } else if (serviceType == 87) {
                                        showProgress("AIM Setup", getMenuState(), "Processing...");
                                        imDetails.addField(new ValueField((short) 21, username));
                                        imDetails.addField(new ValueField((short) 22, password));
                                        imDetails.addField(new ValueField((short) 23, (byte) 0));
                                    }
                                    serverConnection.post();
                                    break;
                                case 23:
                                    showProgress("Invite Friend", 0, "Processing...");
                                    serverConnection.invite(mobile, displayName);
                                    break;
                                case 34:
                                    dynamicMenu = null;
                                    // Room search keeps the query in searchText, so the paging
                                    // entries repeat it.
                                    searchText = roomName;
                                    showProgress("Search Room", 0, "Retrieving Info...");
                                    serverConnection.request(roomName, -1, null);
                                    break;
                                case 40:
                                    showProgress("Resend Code", 0, "Processing...");
                                    serverConnection.request((short) 205, mobile);
                                    break;
                                }
                            } else {
                                setMenuState(21);
                            }
                        } else {
                            screenState = 14;
                        }
                        repaint();
                        return;
                    case 8:
                        // Contact request: Allow starts with both flags true and clears each one
                        // whose checkbox is unchecked, then uses the group picker as elsewhere.
                        // Reject sends 414 with the request.
                        if (popupScreen.labelAt(popupScreen.getSelected()).equals("Allow")) {
                            int count = 0;
                            addContactFlag = true;
                            shareMobileFlag = true;
                            for (count = 0; count < popupScreen.size(); count++) {
                                if (popupScreen.fieldType(count) == DialogForm.CHECKBOX) {
                                    if (popupScreen.valueAt(count).equals("Add to Contact List")) {
                                        if (!popupScreen.isChecked(count)) {
                                            addContactFlag = false;
                                        }
                                    } else if (popupScreen.valueAt(count).equals("Share Mobile")) {
                                        if (!popupScreen.isChecked(count)) {
                                            shareMobileFlag = false;
                                        }
                                    }
                                }
                            }
                            if (buildGroupPicker("Add to Group", getMenuState()) > 1) {
                                setMenuState(8);
                                display.setCurrent(this);
                                repaint();
                            } else {
                                showProgress("Accept Contact", 0, "Processing...");
                                serverConnection.request(contactRequests.firstElement().toString(), addContactFlag, shareMobileFlag, groupPicker.valueAt(0));
                            }
                        } else if (popupScreen.labelAt(popupScreen.getSelected()).equals("Reject")) {
                            showProgress("Contact Request", 0, "Processing...");
                            serverConnection.request((short) 414, contactRequests.firstElement().toString());
                        }
                        break;
                    case 42:
                        // Connection choice: Manual opens form 13, and HTTP is stored as setting
                        // 10. Any other choice switches to TCP without storing it. Both paths then
                        // test the connection with request 2.
                        if (currentScreen.labelAt(currentScreen.getSelected()).equals("Manual")) {
                            screenState = 13;
                            repaint();
                            return;
                        } else if (currentScreen.labelAt(currentScreen.getSelected()).equals("HTTP")) {
                            Main.connectionType = Main.HTTP;
                            writeSetting(10, Main.connectionType);
                        } else {
                            Main.connectionType = Main.TCP;
                        }
                        showProgress("Connection", 0, "Connecting...");
                        serverConnection.request((short) 2);
                        break;
                    case 43:
                    case 45:
                    case 47: {
                        // Page Continue opens the selected link. getSelection gives the URL and
                        // optional post data, and null means nothing is selected.
                        String[] selection = chatSession.getSelection();
                        if (selection != null) {
                            openSession(selection[0], selection[1], 47);
                        }
                        repaint();
                        break;
                    }
                    case 44:
                    case 46:
                        // In picker state 0, Continue chooses the file. Otherwise the photo data
                        // is sent to the selected chat, a progress line is echoed locally, and the
                        // chat screen returns.
                        if (screenState == 46 && filePicker.state == 0) {
                            filePicker.choose();
                            break;
                        }
                        synchronized (chatTabs) {
                            ChatMember chatFriend = chatTabs.getItem(chatTabs.getSelected());
                            String progressText = "Sending Photo in progress...";
                            chatFriend.setMessage(ChatMember.LINE_OWN, Listener.credentials[0], progressText);
                            if (chatFriend.getContactId() != -1) {
                                String id = null;
                                switch (chatFriend.getProtocol()) {
                                case 1:
                                    id = chatFriend.getMig33Name();
                                    break;
                                case 4:
                                    id = chatFriend.getMsnName();
                                    break;
                                case 5:
                                    id = chatFriend.getAimName();
                                    break;
                                case 6:
                                    id = chatFriend.getYahooId();
                                    break;
                                }
                                // The photo data comes from the camera or the file picker,
                                // depending on the screen that started the send.
                                serverConnection.request((short) chatFriend.getProtocol(), id,
                                        chatFriend.getContactId(), progressText, screenState == 44 ? cameraCapture.data : filePicker.data);
                            } else if (chatFriend.getRoomId() != null) {
                                // Room chats get the photo with the chat type and no caption text.
                                serverConnection.request((short) chatFriend.getProtocol(), chatFriend.getRoomId(),
                                null, chatFriend.getType(), screenState == 44 ? cameraCapture.data : filePicker.data);
                            }
                        }

                        screenState = 6;
                        repaint();
                        break;
                    case 48:
                        // Popup 48's Continue opens the connection form under the app-name title,
                        // which paint keys Exit on.
                        currentScreen = new DialogForm("mig33", 42, null);
                        screenState = 42;
                        repaint();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the shared text box with a new one and shows it with Continue and Back, which
     * commandAction routes by pendingAction; FIRE is mapped to Continue. Callers set pendingAction
     * before calling.
     */
    public void showTextBox(String title, String text, int size, int constraints) {
        textBox = new TextBox(title, text, size, constraints);
        textBox.setCommandListener(this);
        textBox.removeCommand(cmdEdit);
        textBox.removeCommand(cmdFinish);
        textBox.removeCommand(cmdSend);
        textBox.addCommand(cmdContinue);
        textBox.addCommand(cmdBack);
        display.setCurrent(textBox);
        currentCommand = cmdContinue;
    }

    /**
     * Maps game actions to navigation. UP and DOWN move within the open popup, or else within the
     * current screen. LEFT and RIGHT switch chat tabs or page content. FIRE runs the matching
     * command, and the number keys jump within the list or page.
     */
    public void handleKey(int key) {
        switch (getGameAction(key)) {
        case Canvas.UP:
            // With a popup open, the arrows move inside it, not the screen beneath.
            if (menuState > 0) {
                currentDialog().moveUp();
                repaint();
            } else {
                switch (screenState) {
                case 1:
                case 12:
                case 18:
                case 35:
                case 48:
                    popupScreen.pageUp();
                    repaint();
                    break;
                case 6:
                    // A chat repaints only the area below the header, and only when scrollUp
                    // reports movement.
                    if (chatTabs.getItem(chatTabs.getSelected()).scrollUp()) {
                        repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                    }
                    break;
                case 10:
                    contactTree.moveUp();
                    repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                    break;
                case 43:
                case 47:
                    chatSession.moveUp();
                    repaint();
                    break;
                case 46:
                    filePicker.up();
                    repaint();
                    break;
                // Other forms move within the contact-request popup on screen 8, or else within
                // currentScreen.
                default:
                    (screenState == 8 ? popupScreen : currentScreen).moveUp();
                    repaint();
                    break;
                }
            }
            break;
        case Canvas.LEFT:
            // Tab scrolling only happens on the list or a chat with no popup open: 1 moves one way
            // and 2 the other.
            if (getMenuState() == 0 && (screenState == 10 || screenState == 6)) {
                chatTabs.scroll(1);
                repaint();
            } else if (screenState == 47 || screenState == 43) {
                chatSession.previousPage();
                repaint();
            } else if (screenState == 46) {
                filePicker.left();
                repaint();
            }
            break;
        case Canvas.RIGHT:
            if (getMenuState() == 0 && (screenState == 10 || screenState == 6)) {
                chatTabs.scroll(2);
                repaint();
            } else if (screenState == 47 || screenState == 43) {
                chatSession.nextPage();
                repaint();
            } else if (screenState == 46) {
                filePicker.right();
                repaint();
            }
            break;
        case Canvas.DOWN:
            // Mirrors UP, with pageDown on the popup-form screens.
            if (getMenuState() > 0) {
                currentDialog().moveDown();
                repaint();
            } else {
                switch (screenState) {
                case 1:
                case 12:
                case 18:
                case 35:
                case 48:
                    popupScreen.pageDown();
                    repaint();
                    break;
                case 6:
                    if (chatTabs.getItem(chatTabs.getSelected()).scrollDown()) {
                        repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                    }
                    break;
                case 10:
                    contactTree.moveDown();
                    repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                    break;
                case 43:
                case 47:
                    chatSession.moveDown();
                    repaint();
                    break;
                case 46:
                    filePicker.down();
                    repaint();
                    break;
                default:
                    (screenState == 8 ? popupScreen : currentScreen).moveDown();
                    repaint();
                    break;
                }
            }
            break;
        case Canvas.FIRE:
            // FIRE on a list item opens its menu and then runs Select on it at once, so the menu's
            // current entry acts immediately. The cmdMenu call rebuilds slot 0 of the contact menu
            // with its own enabled rule before Select reads it.
            if (screenState == 10 && getMenuState() == 0) {
                ItemRef selectedItem = contactTree.getItem(contactTree.getSelectedIndex());
                if (selectedItem.getTargetType() == 3) {
                    setMenuState(10);
                    roomMenuPopup.show();
                } else if (selectedItem.getTargetType() == 4) {
                    setMenuState(39);
                    mailMenuPopup.show();
                } else if (selectedItem.getTargetType() == 1) {
                    setMenuState(1);
                    boolean chatEnabled = !(selectedItem.asContact().isOnline() && selectedItem.asContact().getStatus() == 99);
                    if (mailUrl != null) {
                        if (chatEnabled) {
                            contactMenuPopup.addItem(0, -1, "Chat", (byte) 1, null, -1);
                        } else {
                            if (selectedItem.asContact().getMig33Name() != null) {
                                contactMenuPopup.addItem(0, -1, "Send Mail", (byte) 1, null, -1);
                            } else {
                                contactMenuPopup.addItem(0, -1, "Chat", (byte) 2, null, -1);
                            }
                        }
                    } else {
                        contactMenuPopup.addItem(0, -1, "Chat", chatEnabled ? (byte) 1 : (byte) 2, null, -1);
                    }
                    contactMenuPopup.show();
                } else if (selectedItem.getTargetType() == 0) {
                    setMenuState(2);
                    groupMenuPopup.show();
                }
                commandAction(cmdMenu, this);
                commandAction(cmdSelect, this);
            } else if (screenState == 47 || screenState == 43 || screenState == 45) {
                // On page screens FIRE follows the locked link directly, or otherwise opens the
                // page menu and selects its current entry.
                if (menuLocked) {
                    commandAction(cmdSelect, this);
                } else {
                    commandAction(cmdMenu, this);
                    commandAction(cmdSelect, this);
                }
            } else if (currentCommand != null) {
                commandAction(currentCommand, this);
            }
            break;
        default:
            // Number keys work only with no popup open: 3 and 9 page up and down, and on the list
            // 1 and 7 jump to the first and last item.
            if (getMenuState() == 0) {
                if (screenState == 10) {
                    if (key == KEY_NUM3) {
                        contactTree.pageUp();
                    } else if (key == KEY_NUM9) {
                        contactTree.pageDown();
                    } else if (key == KEY_NUM1) {
                        contactTree.resetToTop();
                    } else if (key == KEY_NUM7) {
                        contactTree.focusLast();
                    }
                } else if (screenState == 47 || screenState == 45 || screenState == 43) {
                    if (key == KEY_NUM9) {
                        chatSession.pageDown();
                    } else if (key == KEY_NUM3) {
                        chatSession.pageUp();
                    }
                }
                repaint();
            }
            break;
        }
    }

    /**
     * Resolves menuState to the popup that is drawn and driven by keys. Fixed menus and the four
     * dialog fields have their own states, and any other nonzero state, such as 7, 9, 24, 29 or
     * 36, uses dynamicMenu, so a new dynamic menu needs only an unused number.
     */
    private PopupMenu currentDialog() {
        if (getMenuState() == 0) {
            return null;
        }
        if (getMenuState() == 3) {
            return settingsPopup;
        }
        if (getMenuState() == 1) {
            return contactMenuPopup;
        }
        if (getMenuState() == 2) {
            return groupMenuPopup;
        }
        if (getMenuState() == 8) {
            return groupPicker;
        }
        if (getMenuState() == 10) {
            return roomMenuPopup;
        }
        if (getMenuState() == 21) {
            return errorDialog;
        }
        if (getMenuState() == 20) {
            return infoDialog;
        }
        if (getMenuState() == 22) {
            return confirmMenu;
        }
        if (getMenuState() == 23) {
            return progressDialog;
        }
        if (getMenuState() == 39) {
            return mailMenuPopup;
        }
        return dynamicMenu;
    }

    /**
     * Draws an arrow pointing up: four black lines of length 1, 3, 5 and 7 px, each one a step
     * lower and wider. The caller's colour is restored.
     */
    public static void drawUpArrow(Graphics g, int x, int y) {
        int savedColor = g.getColor();
        g.setColor(0, 0, 0);
        for (int count = 0; count < 4; count++) {
            g.drawLine(x, y, x + 1 + 2 * count, y);
            x -= 1;
            y += 1;
        }
        g.setColor(savedColor);
    }

    /**
     * Mirror of drawUpArrow. Starting one row above y, each line is a row higher and wider, so the
     * narrow tip is at y - 1 and the wide edge at y - 4.
     */
    public static void drawDownArrow(Graphics g, int x, int y) {
        int savedColor = g.getColor();
        g.setColor(0, 0, 0);
        --y;
        for (int count = 0; count < 4; count++) {
            g.drawLine(x, y, x + 1 + 2 * count, y);
            x -= 1;
            y -= 1;
        }
        g.setColor(savedColor);
    }

    /**
     * Vertical lines that grow toward the right, each one a column right and a pixel higher at its
     * top. Example at (10, 20): x = 10 spans y 20 to 21, x = 11 spans 19 to 22, and so on up to x
     * = 13 spanning 17 to 24, so the tip points left.
     */
    public static void drawLeftArrow(Graphics g, int x, int y) {
        int savedColor = g.getColor();
        g.setColor(0, 0, 0);
        for (int count = 0; count < 4; count++) {
            g.drawLine(x, y, x, y + 2 * count + 1);
            x += 1;
            y -= 1;
        }
        g.setColor(savedColor);
    }

    /**
     * Same lines as drawLeftArrow but stepping left from x - 1, so the tip at x - 1 points right.
     */
    public static void drawRightArrow(Graphics g, int x, int y) {
        int savedColor = g.getColor();
        g.setColor(0, 0, 0);
        x -= 1;
        for (int count = 0; count < 4; count++) {
            g.drawLine(x, y, x, y + 2 * count + 1);
            x -= 1;
            y -= 1;
        }
        g.setColor(savedColor);
    }

    /**
     * The newest packet is shown first; peekPacket and popPacket both use the last element.
     */
    public void pushPacket(Packet p) {
        synchronized (this) {
            pendingPackets.addElement(p);
        }
    }

    public void popPacket() {
        synchronized (this) {
            pendingPackets.removeElementAt(pendingPackets.size() - 1);
        }
    }

    /**
     * Returns null when no packet is queued.
     */
    public Packet peekPacket() {
        synchronized(pendingPackets) {
            if (pendingPackets.size() > 0) {
                return (Packet) pendingPackets.elementAt(pendingPackets.size() - 1);
            }
        }
        return null;
    }

    /**
     * Background loop. First it waits for the splash (up to 10 s), builds the UI and clears
     * loading. After that, each pass either runs one camera probe step, blinks the header every
     * 750 ms while busy, or waits up to 30 s for a notify from markBusy or the camera settings
     * entry.
     */
    public void run() {
        while (true) {
            if (loading) {
                synchronized (this) {
                    try {
                        wait(10000);
                    } catch (Exception e) {
                    }
                }
                // loading is cleared after initUi, so no paint leaves the splash before it is done.
                initUi();
                loading = false;
                repaint();
            } else if (capturingPhoto) {
                if (captureProgress <= 8) {
                    // Probe steps run back to back with no sleep; each one updates the percentage
                    // text and repaints.
                    captureSnapshot(captureProgress);
                    captureProgress += 1;
                    dynamicMenu.setError("Please wait.. " + (captureProgress * 10) + "%");
                } else {
                    capturingPhoto = false;
                    writeSetting(9, 1);
                    showCameraSettings();
                }
                repaint();
            } else if (busy) {
                // Only the header strip is repainted for the blink, which leaves the list and
                // popups untouched.
                blinkOn = !blinkOn;
                repaint(0, 0, screenWidth, headerHeight);
                try {
                    Thread.sleep(750);
                } catch (Exception e) {
                }
            } else {
                // Idle wait; the 30 s timeout rechecks the flags even without a notify.
                synchronized (this) {
                    try {
                        wait(30000);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Puts the static state back as it was before the MIDlet ran.
     */
    public static void cleanup() {
        // Only statics are reset. The new imageCache has no splash entry, and getImage(52) only
        // reads the cache, so it returns null until a new constructor caches the splash again.
        // measureGraphics keeps its image and font.
        screenWidth = 0;
        screenHeight = 0;
        headerHeight = 0;
        listHeight = 0;
        totalImages = 0;
        loadedImages = 0;
        busy = false;
        loading = true;
        capturingPhoto = false;
        cameraStep = 1;
        captureProgress = 1;
        myUsername = null;
        connected = false;
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnSaved = false;
        yahooSaved = false;
        aimSaved = false;
        showOffline = false;
        roomPage = 1;
        userAgent = null;
        cameraResolution = 0;
        announcement = null;
        announcementType = 1;
        pendingUrl = null;
        pendingUrlType = 1;
        pendingLabel = null;
        pendingInfo = null;
        pendingReady = false;
        menuLocked = false;
        scrollable = false;
        loadStage = 0;
        imageCache = new Hashtable();
        pendingAction = 0;
        smsText = "";
        callbackNumber = "";
        addContactFlag = false;
        shareMobileFlag = false;
        screenState = 0;
        draftText = "";
        scrapbookUrl = null;
        announcementUrl = null;
        accountUrl = null;
        communityUrl = null;
        profileUrl = null;
        mailUrl = null;
        mailCount = 0;
        amountLabel = "Amount (AUD$)";
        smallFont = null;
        largeFont = null;
    }
}
