/*
 * Draws and drives the phone chat client on one LCDUI canvas: the contact list and chat panel,
 * input forms, popup menus, a small web-page view, camera and file photo sending, and the steps
 * that follow login. Two numbers pick what is shown: screenState names the full screen and
 * pageState names the popup over it, while dialogMode tells commandAction what Continue, Send or
 * Back means for the current text box or popup. Handlers change those numbers and call repaint;
 * paint draws from them and then rebuilds the soft-key commands to match. A background thread
 * started by the constructor builds the UI after the splash, runs camera calibration and blinks
 * the busy indicator, and settings persist as one-record stores read and written through
 * readSetting and writeSetting.
 */
package app.roster;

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

import app.roster.com.projectgoth.Roshan.Main;

/**
 * Listens for commands from itself, the camera form and the text boxes it creates, and runs its
 * own background loop; much of its state is static, so other classes read and set it directly.
 */
public class ChatCanvas
        extends BaseCanvas
        implements CommandListener, Runnable {
    /**
     * Screen size in pixels, taken once in the constructor from getWidth and getHeight; layout
     * code uses these instead of asking the canvas again.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int menuTop; // height of the title bar; panels start below it
    /**
     * Height of the area under the title bar, screenHeight minus menuTop; the chat panel, the
     * popups and the partial repaints are placed inside it. Example: a 208 pixel screen with
     * menuTop 18 gives 190.
     */
    public static int panelHeight;
    /**
     * Contact requests waiting for an answer; paint turns element 0 into the Contact Request
     * screen, locking the vector while it reads it, and Allow, Finish and Reject read
     * firstElement.
     */
    public Vector pendingRequests = new Vector();
    private Main midlet;
    /**
     * Chat switcher over contactTree: getActiveIndex of -1 means the contact list is showing, any
     * other value selects the open chat that paint and the send paths use.
     */
    public Colors rosterView = null;
    /**
     * Roster of groups, contacts and the chat-room and mail entries; the entry under its cursor
     * decides which popup the Menu and FIRE keys open.
     */
    public RosterList contactTree = null;
    /**
     * Exists only while the camera screen is in use: created for From Camera, closed and set to
     * null by Close.
     */
    private CameraCapture cameraCapture = null;
    /**
     * Network side of the client, built and started in initUi; the server requests in this class
     * go through it, so nothing may send before initUi has run.
     */
    private ResponseListener client = null;
    /**
     * Web page shown on the S_CON screens; openSession replaces it, and closing the page sets it
     * to null so receiveData drops late data.
     */
    private AppState pageSession = null;
    /**
     * Browser for picking a stored photo, created by From Storage and set to null when its screen
     * is closed.
     */
    private FileLoader fileLoader = null;

    /**
     * Form put on the display while the camera captures; it carries Capture and Close and reports
     * them to commandAction.
     */
    public Form cameraForm = new Form("Camera");
    /**
     * Form used by the input screens; paint rebuilds it when its screenType no longer equals
     * screenState, so building one with the right type before switching keeps its prefilled
     * values.
     */
    public FormScreen generalScreen = null;
    /**
     * Second form slot for the About, help, welcome and contact request screens, so the
     * generalScreen underneath keeps its values while one of these shows.
     */
    public FormScreen overlayScreen = null;
    /**
     * Group chosen for a rename or delete; read again when the confirmed request is sent.
     */
    public TagNode selectedGroup;
    /**
     * Contact that the pending chat, mail, delete, move or details action refers to; taken from
     * the roster cursor before the popup or text box opens, so it does not follow later cursor
     * moves.
     */
    public TextNode selectedContact;
    /**
     * Room list reply messages; showChatRooms reads the name from field 1 and the two counts from
     * fields 4 and 3 of each, and Open Chat Rooms empties it before asking again.
     */
    public Vector chatRooms = new Vector();
    /**
     * Used as a stack: getPendingPacket and removePendingPacket both work on the last element, so
     * the newest notification is shown first.
     */
    private Vector packetQueue = new Vector(); // received file notifications
                                               // waiting to be shown
    public int busyCount = 0; // should be more than 0 to animate
    /**
     * Image counters for the web page; paint reports them as Loading Images x/y and leaves loading
     * step 2 once imageLoaded is greater than imageTotal.
     */
    public static int imageTotal = 0;
    public static int imageLoaded = 0;
    /**
     * Read by the background loop: while true it blinks the title strip every 750 ms instead of
     * waiting.
     */
    public static boolean animating = false;
    /**
     * True until initUi has finished on the background thread; paint draws only the logo while it
     * is set, and cleanup sets it back so a new canvas starts with the splash.
     */
    public static boolean splashShowing = true;
    /**
     * Set when camera calibration starts; the background loop then tries one capture size per
     * pass, cameraStep 1 to 8, and clears it after the last.
     */
    public static boolean cameraTesting = false;
    public static int layoutMode = 1;
    /**
     * Capture size being tried during calibration, numbered as in captureSnapshot; the progress
     * text shows cameraStep times 10 percent, and 9 ends the run.
     */
    public static int cameraStep = 1;
    /**
     * Which external IM the IM menus and connect code act on, one of IM_MSN, IM_YAHOO or IM_AIM
     * once chosen; getServiceName gives null for any other value.
     */
    public int imService = 1;
    /**
     * Caller number copied into the Origin Number field when Make Call opens.
     */
    public static String originNumber;
    /**
     * Gates Make Call and Send SMS, and decides whether advanceLogin sends the user to the
     * activation screen.
     */
    public static boolean accountActivated;
    /**
     * Whether chats over that IM may be offered; the Chat action adds the matching option only
     * when the flag is set and the contact is not offline there.
     */
    public static boolean msnChatEnabled = false;
    public static boolean yahooChatEnabled = false;
    public static boolean aimChatEnabled = false;
    /**
     * Whether details for that IM are saved; readSetting uses them as the first value of an empty
     * store, Remove IM can be chosen only when the current service's flag is set, and advanceLogin
     * shows setup for an enabled IM whose flag is false.
     */
    public static boolean msnSaved = false;
    public static boolean yahooSaved = false;
    public static boolean aimSaved = false;
    /**
     * Sent with each IM sign-in request and set from the Show offline contacts check box.
     */
    public static boolean showOffline = false;
    /**
     * Page of the room list last requested; showChatRooms resets it to 1, and the tag 4 and 5
     * items move it up or down by one before asking again.
     */
    public static int chatRoomPage = 1;
    public static String userAgent = null;
    /**
     * When 1, captureSnapshot sets the video display to 120 by 160 before starting the player.
     */
    public static int cameraMode = 0;
    /**
     * Login announcement: type 1 shows announcementText in a popup, any other type opens
     * announcementUrl as a page; advanceLogin checks it at stage 2 and below.
     */
    public static String announcementText = null;
    public static byte announcementType = 1;
    /**
     * When set, the next paint that is not covering the text box shows it as a message or opens it
     * as a page, then clears it.
     */
    public static String pendingUrl = null;
    public static byte pendingType = 1; // 1 = show as message, otherwise open
                                        // as a web page
    public static String pendingLabel = null;
    public static String pendingInfo = null;
    public static boolean pendingFlag = false;
    /**
     * Name from the last room search, kept so the next and previous page items repeat the same
     * search; null asks for the plain room list.
     */
    private String searchRoomName;
    /**
     * Progress of the IM steps after login: 0 while asking for missing IM setup, 1 while
     * connecting services one after another, 2 when IM details are edited from the menu, 3 while
     * removing an IM and 4 when done. Back on an error and Back on the IM setup screen read it to
     * choose what comes next.
     */
    public int loginStage = 0;
    /**
     * True while an element on the web page is selected; Select and FIRE then act on the page
     * instead of a menu, and Back clears it.
     */
    public static boolean selectionActive = false;
    /**
     * Result of the last page draw; when true the page menu offers Continue.
     */
    private static boolean continueAvailable = false;
    /**
     * Page loading step used by paint: 0 waiting for data, 1 content ready to lay out, 2 waiting
     * for images, 3 finished; openSession and okCmd set it back to 0.
     */
    public static int loadState = 0;
    public Vector pendingMessages = new Vector();
    /**
     * Keys are icon ids 0 to 52 holding ARGB pixel arrays: 52 is the 118 by 62 logo stored by the
     * constructor, the others are 12 by 12 cells cut on demand by getCachedIcon.
     */
    public static Hashtable iconCache = new Hashtable(); // caching icons
    /**
     * Flipped by the background loop every 750 ms while busy, for drawing code that blinks.
     */
    public boolean blinkOn = false;
    /**
     * Background thread running run(); started in the constructor before anything else is set up.
     */
    private Thread thread;
    /**
     * Popup currently over the screen, one of the P_ constants; P_NONE means none, and
     * getActiveMenu maps the value to the Menu to draw.
     */
    private int pageState = P_NONE;
    /**
     * Remembers what a text box or popup was opened for, so Continue, Send and Back in
     * commandAction know what to do with it.
     */
    public static int dialogMode = ChatCanvas.D_NONE;
    /**
     * Current text input; commandAction compares the displayed screen with it to know a text box
     * is in front.
     */
    private TextBox inputBox;
    public DisplayManager display;
    /**
     * Scratch text shared by several flows: the SMS body, the mobile number while adding a phone
     * contact, and the username while adding a native contact, read later by the Finish and send
     * steps.
     */
    public static String smsText = "";
    /**
     * Second number passed to makeCall when a call-back is confirmed.
     */
    public static String callBackNumber = "";
    /**
     * Flag reused by several flows: marks activation opened from the menu (so Remind me later
     * returns to the roster), holds Share Mobile while adding a native contact, and holds Add to
     * Contact List while accepting a request.
     */
    private static boolean contactFlag = false;
    /**
     * Share Mobile choice while accepting a contact request, kept for the group-picker step.
     */
    private static boolean shareMobileFlag = false;
    /**
     * Full-screen state, one of the S_ constants; paint chooses what to draw and which commands to
     * show from it.
     */
    public static int screenState;
    public static String searchText = "";
    /**
     * IM login details: fields 15 and 16, 18 and 19, 21 and 22 hold user name and password for
     * IM_MSN, IM_YAHOO and IM_AIM; null until fetched or first edited.
     */
    public Message imDetails = null;
    /**
     * Page addresses fetched on demand: while one is null the matching menu item asks the server
     * first, once set the item opens it directly.
     */
    public static String scrapbookUrl = null;
    public static String announcementUrl = null;
    public static String accountUrl = null;
    public static String communityUrl = null;
    public static String profileUrl = null;
    /**
     * When known, the contact popup offers Send Mail for unreachable contacts that have a
     * username.
     */
    public static String mailUrl = null;
    public static int mailCount = 0;

    // command objects
    private Command closeCmd;
    /**
     * Soft-key commands made once in initUi; paint removes the canvas ones and adds back those for
     * the current state, and commandAction tells them apart with ==.
     */
    private Command menuCmd;
    private Command writeCmd;
    private Command backCmd;
    private Command selectCmd;
    private Command continueCmd;
    private Command sendCmd;
    private Command editCmd;
    private Command finishCmd;
    private Command exitCmd;
    /**
     * Command run by FIRE on screens without their own FIRE handling; paint and showTextInput set
     * it.
     */
    private Command defaultCommand;
    private Command unblockCmd;
    private Command captureCmd;
    private Command blankCmd;
    private Command okCmd;
    private Command noCmd;

    // menu objects not visible to the user unless 'requested'
    private Menu contactMenu;
    private Menu groupMenu;
    private Menu settingsMenu;
    private Menu addToGroupMenu;
    private Menu roomMenu;
    private Menu mailMenu;

    /**
     * Yes-or-no popup; its parent state is where Back returns, and dialogMode says what Continue
     * does.
     */
    public Menu confirmMenu;
    /**
     * Popup shared by the page states not mapped to a fixed menu in getActiveMenu; building a new
     * one replaces whatever was there.
     */
    public Menu activeMenu;

    /**
     * Progress popup from showNotice; Back on it cancels the outstanding request.
     */
    public Menu noticeMenu = null;
    public Menu errorMenu = null; // menu class also used for 'yes/no' dialogs,
                                  // info's and notices' as well
    public Menu infoMenu = null;

    // free strings
    public static String amountLabel = "Amount (AUD$)";

    /**
     * Graphics of a 1 by 1 image, used to measure text in the small font before the canvas has
     * painted.
     */
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
    /**
     * Medium and large fonts set in the constructor and cleared by cleanup.
     */
    public static Font textFont;
    public static Font largeFont;
    /**
     * Height of the small font from fontHeight, used to size the title bar.
     */
    public int fontHeightValue = 0;

    // dialog modes
    public static final int D_NONE = 0;
    public static final int D_ADD_GROUP = 0;
    public static final int D_SMS_TEXT = 1;
    public static final int D_SMS_NUMBER = 2;
    public static final int D_MOBILE = 4;
    public static final int D_DISPLAY_NAME = 5;
    public static final int D_CALL_FIELD = 6;
    public static final int D_WRITE = 7;
    public static final int D_SEND_MAIL = 8;
    public static final int D_LOGIN_FIELD = 9;
    public static final int D_RENAME_GROUP = 10;
    public static final int D_DETAILS_FIELD = 11;
    public static final int D_ENTER_CODE = 13;
    public static final int D_ANNOUNCE = 14;
    public static final int D_RESEND_FIELD = 15;
    public static final int D_CAMERA_ERROR = 16;
    public static final int D_ACTIVATE_REMINDER = 18;
    public static final int D_SETTINGS_NOTICE = 19;
    public static final int D_LOGIN_CONTINUE = 20;
    public static final int D_DEL_C = 21;
    public static final int D_DEL_GROUP = 22;
    public static final int D_ACTIVATE = 23;
    public static final int D_FORGOT_FIELD = 24;
    public static final int D_IM_FIELD = 25;
    public static final int D_FIELD = 27;
    public static final int D_CALL_CONFIRM = 29;
    public static final int D_REMOVE_IM = 30;
    public static final int D_ADD_IM_CONTACT = 31;
    public static final int D_BLOCK_USER = 35;
    public static final int D_PRIVATE_USERNAME = 38;
    public static final int D_KICK_USER = 39;
    public static final int D_ROOM_USERS = 40;
    public static final int D_PRIVATE_CHAT = 41;
    public static final int D_ADD_GROUP_USER = 42;
    public static final int D_INFO = 43;
    public static final int D_RELOGIN_WEB = 44;
    public static final int D_CONTINUE = 46;
    public static final int D_WEB_INPUT = 47;
    public static final int D_EDIT = 50;

    // page states (popup menus)
    public static final int P_NONE = 0;
    /**
     * Page states select the popup drawn over the screen; values above P_NONE mean a popup is
     * open, which paint and the keys test with pageState > P_NONE.
     */
    public static final int P_MAIN = 1;
    public static final int P_GROUP = 2;
    public static final int P_SETTINGS = 3;
    public static final int P_CHAT_ROOM = 7;
    public static final int P_GROUP_MAIN = 8;
    public static final int P_PRESENCE = 9;
    public static final int P_ROOM = 10;
    public static final int P_INFO = 20;
    public static final int P_ERROR = 21;
    public static final int P_CONFIRM = 22;
    public static final int P_NOTICE = 23;
    public static final int P_IM = 24;
    public static final int P_CHAT = 25;
    public static final int P_IM_OPT = 27;
    public static final int P_SEND_PHOTO = 28;
    public static final int P_ROOM_CONF = 29;
    public static final int P_KICK_USER = 30;
    public static final int P_PRIVATE_CHAT = 31;
    public static final int P_INVITE_USER = 32;
    public static final int P_USER_PROFILE = 33;
    public static final int P_BLOCKED_USERS = 34;
    public static final int P_ROOM_USERS = 35;
    public static final int P_CAMERA_MENU = 36;
    public static final int P_CON_MSG = 37;
    public static final int P_WEB_MENU = 38;
    public static final int P_MAILBOX = 39;
    public static final int P_CAMERA_RESIZE = 40;

    // screen states
    public static final int S_ABOUT = 1;
    public static final int S_ADD_C = 3;
    public static final int S_ADD_MC = 4;
    public static final int S_WRITE = 6;
    public static final int S_CON_REQ = 8;
    public static final int S_EDIT_C = 9;
    public static final int S_MENU = 10;
    public static final int S_CREATE_ROOM = 11;
    public static final int S_CREATE_ROOM_HELP = 12;
    public static final int S_CON_TYPE = 13;
    public static final int S_FORGET = 14;
    public static final int S_LOGIN = 15;
    public static final int S_MAKE_CALL = 17;
    public static final int S_HELP = 18;
    public static final int S_IM_EDIT = 22;
    public static final int S_INVITE_F = 23;
    public static final int S_SEARCH_ROOM = 34;
    public static final int S_SEARCH_ROOM_HELP = 35;
    public static final int S_RESEND = 40;
    public static final int S_ACTIVATE = 41;
    public static final int S_REGISTER_MAIN = 42;
    public static final int S_CON = 43;
    public static final int S_CAMERA = 44;
    public static final int S_CON_POST = 45;
    public static final int S_FILE_LOAD = 46;
    public static final int S_CON_WEB = 47;
    public static final int S_WELCOME = 48;

    // record store settings
    public static final int SET_SAVE_PASSWORD = 1;
    public static final int SET_SOUND = 2;
    public static final int SET_MSN = 4;
    public static final int SET_YAHOO = 5;
    public static final int SET_OFFLINE = 6;
    public static final int SET_AIM = 7;
    public static final int SET_CAMERA = 8;
    public static final int SET_CALIBRATION = 9;
    public static final int SET_TCP = 10;

    /**
     * Values kept in imService to pick the external IM.
     */
    public static final byte IM_MSN = 85;
    public static final byte IM_YAHOO = 86;

    public static final byte IM_AIM = 87;

    // contact list entry types
    private static final int ENTRY_GROUP = 0;
    private static final int ENTRY_CONTACT = 1;
    private static final int ENTRY_ROOMS = 3;
    private static final int ENTRY_MAIL = 4;

    // chat types
    private static final int CHAT_MIG33 = 1;
    private static final int CHAT_MSN = 4;
    private static final int CHAT_AIM = 5;
    private static final int CHAT_YAHOO = 6;

    // presence values
    private static final int PRESENCE_ONLINE = 1;
    private static final int PRESENCE_BUSY = 3;
    private static final int PRESENCE_AWAY = 4;
    private static final int PRESENCE_OFFLINE = 99;

    // form item types
    private static final int ITEM_TEXT = 0;
    private static final int ITEM_PASSWORD = 1;
    private static final int ITEM_BUTTON = 5;
    private static final int ITEM_CHECKBOX = 6;

    /**
     * Returns str unchanged when it fits maxWidth in the font of g; otherwise grows a prefix one
     * character at a time while the next longer prefix still fits in maxWidth less the width of
     * three dots, then appends the dots. Example with 6 pixel characters, 9 pixel dots and
     * maxWidth 40: prefixes up to 5 characters (30 px) fit the 31 px budget, so 5 characters plus
     * the dots come back. At least one character is kept even if it does not fit.
     */
    public static String truncString(String str, int maxWidth, Graphics g) {

        if (g.getFont().stringWidth(str) <= maxWidth) {
            return str;
        } else {
            int i = 1;
            while ( ( i < str.length() )
                    && ( g.getFont().stringWidth(str.substring(0, i + 1) ) <= maxWidth
                            - g.getFont().stringWidth("..."))) {
                i += 1;
            }
            return str.substring(0, i).concat("...");
        }

    }

    /**
     * Maps imService to the name shown in menus and notices; null for any value other than IM_MSN,
     * IM_YAHOO and IM_AIM.
     */
    public String getServiceName() {

        if (imService == IM_MSN) {
            return "MSN";
        }
        if (imService == IM_YAHOO) {
            return "Yahoo!";
        }
        if (imService == IM_AIM) {
            return "AIM";
        } else {
            return null;
        }

    }

    /**
     * Starts the background thread first; run() then waits on the splash until paint draws it or
     * ten seconds pass, and only then calls initUi. Before that, this sets the screen size, fonts
     * and title-bar height and stores the logo pixels under icon id 52 for the splash.
     */
    public ChatCanvas(Main midlet) {

        this.midlet = midlet;

        thread = new Thread(this);
        thread.start();

        display = DisplayManager.getInstance(this.midlet);

        screenWidth = getWidth();
        screenHeight = getHeight();

        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);

        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_LARGE);

        fontHeightValue = fontHeight(measureGraphics);

        // Title bar is the small font height plus 4 pixels; a height of 12 gives menuTop 16.
        menuTop = fontHeightValue + 4;
        panelHeight = screenHeight - menuTop;

        // loading the 'mig33' logo
        Image img = null;
        try {
            // Logo image; its pixels are copied once into iconCache so the splash can draw them
            // with drawRGB.
            img = ResourceUtil.loadImage("/k.png", -115, 3);
        } catch (Exception e) {
        }
        // offset, scanlength
        int[] rgb = new int[118 * 62];
        // Copies the 118 by 62 logo with scan length 118, the layout getCachedIcon(52) returns and
        // paint draws.
        img.getRGB(rgb, 0, 118, 0, 0, 118, 62);
        iconCache.put(new Integer(52), rgb);

    }

    /**
     * Uses the font baseline position as the text height, falling back to the full font height
     * when the baseline is 4 pixels or less. Example: baseline 11 gives 11; baseline 3 gives
     * getHeight().
     */
    public static int fontHeight(Graphics g) {

        int h = 0;

        if (g.getFont().getBaselinePosition() <= 4) {
            h = g.getFont().getHeight();
        } else {
            h = g.getFont().getBaselinePosition();
        }

        return h;

    }

    /**
     * Returns the cached ARGB pixels for icon id, or null when id is below 0 or above 52. Ids 0 to
     * 51 are cut from the icon sheet on first use at x = (id / 5) * 12 and y = (id % 5) * 12, so
     * ids run down a column of five before moving right; id 13 gives x 24, y 36. Id 52 is never
     * cut, only read, since the constructor stores it.
     */
    public static int[] getCachedIcon(int id) {

        if ( (id < 0) || (id > 52)) {
            return null;
        }

        if ( (id != 52) && (iconCache.get(new Integer(id)) == null)) {

            cacheIcon( (id / 5) * 12, (id % 5) * 12, new Integer(id));

        }

        return (int[]) iconCache.get(new Integer(id));

    }

    /**
     * Cuts one 12x12 cell at (sx, sy) from the icon sheet and stores its pixels under key. The
     * whole sheet is decoded again on every call, so callers go through getCachedIcon() to do this
     * only once per id.
     */
    public static void cacheIcon(int sx, int sy, Integer key) {

        // loading icon images
        Image img = null;
        try {
            img = ResourceUtil.loadImage("/j.png", -115, 3);
        } catch (Exception e) {
        }
        // offset, scanlength
        int[] rgb = new int[12 * 12];

        // Copies one 12 by 12 cell with scan length 12, so row r of the icon starts at index 12 *
        // r.
        img.getRGB(rgb, 0, 12, sx, sy, 12, 12);

        iconCache.put(key, rgb);
        img = null;

    }

    /**
     * Called when background work starts: bumps the count, turns the blink on and wakes run() from
     * its wait so blinking starts at once; the lock is the same monitor run() waits on.
     */
    public void incrementBusy() {

        synchronized (this) {

            busyCount++;

            animating = true;

            try {
                notify();
            } catch (Exception err) {
            }

        }

    }

    /**
     * Ends one busy period; the blink stops only when the count drops to zero or below, so calls
     * must pair with incrementBusy. No notify is needed since the blinking loop falls through to
     * its wait once animating is false.
     */
    public void decrementBusy() {

        synchronized (this) {

            busyCount--;

            if (busyCount <= 0) {
                animating = false;
            }

        }

    }

    /**
     * Incoming data is passed on only while a web session screen exists. If it arrives after the
     * session is closed (pageSession set to null), it is dropped.
     */
    public void receiveData(byte[] data, int offset, int length) {

        if (pageSession != null) {
            pageSession.appendData(data, offset, length);
        }

    }

    /**
     * Only records the value; callers repaint to make the popup appear or vanish.
     */
    public void setPageState(int pageState) {
        this.pageState = pageState;
    }

    public int getPageState() {
        return pageState;
    }

    /**
     * Opens a web page: resets the loading step, makes a fresh AppState, switches to the given
     * screen with no popup, sends request 998 with url and postData, and starts the session
     * loading. The repaint lets paint show Loading... at once.
     */
    public void openSession(String url, String postData, int state) {

        loadState = 0;

        pageSession = new AppState(this, client);

        // baseUrl is static, so the newest page's host, taken from url by Utils.getHost, replaces
        // the previous one.
        AppState.baseUrl = Utils.getHost(url);
        screenState = state;
        this.pageState = P_NONE;

        client.send((short) 998, url, postData);

        pageSession.load();

        this.repaint();

    }

    /**
     * Builds the roster, chat switcher, commands, menus, camera form and response listener, then
     * picks the first screen. It runs on the background thread from run(), once per canvas, after
     * the splash has been shown.
     */
    private void initUi() {

        contactTree = new RosterList(this);
        rosterView = new Colors(this, contactTree);

        closeCmd = new Command("Close", Command.BACK, 1);
        menuCmd = new Command("Menu", Command.OK, 1);
        selectCmd = new Command("Select", Command.OK, 1);
        editCmd = new Command("Edit", Command.OK, 1);
        continueCmd = new Command("Continue", Command.OK, 1);
        finishCmd = new Command("Finish", Command.OK, 1);
        unblockCmd = new Command("Unblock", Command.OK, 1);
        blankCmd = new Command(" ", Command.OK, 1);
        captureCmd = new Command("Capture", Command.OK, 1);
        writeCmd = new Command("Write", Command.BACK, 1);
        backCmd = new Command("Back", Command.BACK, 1);
        exitCmd = new Command("Exit", Command.BACK, 1);
        okCmd = new Command("Ok", Command.OK, 1);
        noCmd = new Command("No", Command.BACK, 1);
        sendCmd = new Command("Send", Command.OK, 1);

        this.setCommandListener(this);

        /*
         * Menu: main user account menu.
         */

        contactMenu = new Menu(this, P_MAIN, "Menu", P_NONE);
        // Item 0 is rewritten by the Menu and FIRE keys to Chat, Send Mail or a Chat that cannot
        // be chosen, so it must stay first. The byte argument is 1 for items that may be chosen
        // and 2 where they may not, which Select checks through isDisabled.
        contactMenu.addItem(-1, "Chat", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        contactMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "View Profile", (byte) 1, null, -1);
        contactMenu.addItem(-1, "View Details", (byte) 1, null, -1);
        contactMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        contactMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        /*
         * Menu: group list menu.
         */

        groupMenu = new Menu(this, P_GROUP, "Menu", P_NONE);
        // Item 0 switches between Expand and Collapse for the selected group; the Menu key
        // rewrites it before opening.
        groupMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        groupMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        groupMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        /*
         * Menu: chat rooms menu.
         */

        roomMenu = new Menu(this, P_ROOM, "Menu", P_NONE);

        // Opened for the chat-room roster entry; its first item asks for the room list that
        // showChatRooms displays.
        roomMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
        roomMenu.addItem(-1, null, (byte) 1, null, -1);
        roomMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        roomMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        roomMenu.addItem(-1, null, (byte) 1, null, -1);
        roomMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        roomMenu.addItem(-1, null, (byte) 1, null, -1);
        roomMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        roomMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        /*
         * Menu: mailbox menu.
         */

        mailMenu = new Menu(this, P_MAILBOX, "Menu", P_NONE);
        // Opened for the mail roster entry; Open Mail shows mailUrl as a page.
        mailMenu.addItem(-1, "Open Mail", (byte) 1, null, -1);
        mailMenu.addItem(-1, null, (byte) 1, null, -1);
        mailMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        mailMenu.addItem(-1, null, (byte) 1, null, -1);
        mailMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        mailMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        mailMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        mailMenu.addItem(-1, null, (byte) 1, null, -1);
        mailMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        mailMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        /*
         * Menu: settings list menu.
         */

        settingsMenu = new Menu(this, P_SETTINGS, "Settings", P_NONE);

        // Positions matter: Select rewrites item 0 for Save Password, 1 for Sound and 3 for the
        // connection type. Save Password starts with the label ON until a toggle or the login form
        // rewrites it from the stored value.
        settingsMenu.addItem(-1, "Save Password", (byte) 1, "ON", -1);
        settingsMenu.addItem(-1, "Sound", (byte) 1,
                       readSetting(SET_SOUND) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);

        // Set as not choosable; its value is refreshed from Main.connectionType whenever Settings
        // is opened.
        settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        // Camera items can be chosen only when Utils.supportsCamera reports a camera.
        settingsMenu.addItem(-1, "Camera Settings", Utils.supportsCamera() ? (byte) 1 : (byte) 2,
                       null, -1);
        settingsMenu.addItem(-1, "Camera Retest", Utils.supportsCamera() ? (byte) 1 : (byte) 2,
                       null, -1);
        settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);

        // The camera form sends Capture and Close to commandAction, like the canvas.
        cameraForm.addCommand(captureCmd);
        cameraForm.addCommand(closeCmd);
        cameraForm.setCommandListener(this);

        /*
         * Start response listener thread.
         */

        client = new ResponseListener(this, midlet, contactTree, rosterView);
        // The listener is built after the roster and chat switcher because it receives both.
        client.start();

        // Saved credentials lead to the login form with the user name filled, and the password too
        // when Save Password is not 0; without them the welcome overlay starts registration.
        if (ResponseListener.loadCredentials()) {
            generalScreen = new FormScreen("mig33", S_LOGIN, null);

            generalScreen.setCredentials(ResponseListener.credentials[0],
                            readSetting(SET_SAVE_PASSWORD) == 0 ? null : ResponseListener.credentials[1]);
            screenState = S_LOGIN;
        } else {
            overlayScreen = new FormScreen("mig33", S_WELCOME, null);
            screenState = S_WELCOME;
        }

    }

    /**
     * Draws the current state and then resets the soft keys. Order: splash or pending work first,
     * then the roster and chat panel, a form, the camera or file view, or the web page, then any
     * popup on top, and last the commands for the popup or screen.
     */
    public void paint(Graphics g) {

        if (splashShowing) {

            // The logo is drawn centred from the pixels cached under id 52; 59 is half its 118
            // pixel width.
            g.drawRGB(getCachedIcon(52), 0, 118, screenWidth / 2 - 59,
                      screenHeight / 2 - 34, 118, 62, true);
            g.drawString("Loading...", screenWidth / 2, screenHeight / 2,
                         Graphics.HCENTER | Graphics.TOP);

            // Waking run() here ends its ten second splash wait as soon as the splash has been
            // drawn, so initUi starts at once.
            synchronized (this) {
                try {
                    notify();
                } catch (Exception err) {
                }
            }

        } else {

            // Contact requests interrupt only the roster and chat screens; the overlay is built
            // from the first waiting request, and screenState changes so the code below draws it
            // in this same paint.
            if ( (pendingRequests.isEmpty() == false)
                       && ( (screenState == S_MENU)
                           || (screenState == S_WRITE))) {

                // process contact request

                synchronized (pendingRequests) {

                    overlayScreen = new FormScreen("Contact Request",
                            S_CON_REQ,
                            pendingRequests.elementAt(0).toString());
                    screenState = S_CON_REQ;
                    setPageState(P_NONE);

                }

            } else if ( (pendingUrl != null) && (display.getCurrent() != inputBox)) {

                // pendingUrl is held back while the text box is in front. A type other than 1
                // opens it as a page and returns at once, skipping the rest of this paint, since
                // openSession's own repaint draws the page.
                if (pendingType != 1) {

                    // open the pending page

                    openSession(pendingUrl, null, S_CON_WEB);
                    pendingUrl = null;
                    return;

                }

                // display pending message

                showMessage(pendingUrl, D_INFO, "Info", P_NONE, screenState,
                            P_INFO);
                // Cleared after use so the message shows once; showMessage has already put the
                // info popup over the current screen.
                pendingUrl = null;

            }

            // process menus/the screens/the windows

            if ( (screenState == S_MENU) || (screenState == S_WRITE)) {

                // display the contact list

                rosterView.draw(g);

                // draw mig33 chat box panel over contact list

                g.setColor(142, 179, 231);
                // Blue frame below the title, then a white inner panel 2 pixels in from each side;
                // the clip keeps list or chat drawing inside the white area.
                g.fillRect(0, menuTop, screenWidth, screenHeight - menuTop);

                // Draw shade rectangle for chat window
                g.setColor(0xffffff);
                g.fillRect(2, menuTop + 2, screenWidth - 4, panelHeight - 4);

                g.setClip(2, menuTop + 2, screenWidth - 4, panelHeight - 4);

                // Active index -1 draws the contact list; any other index draws that open chat.
                if (rosterView.getActiveIndex() == -1) {
                    contactTree.paint(g);
                } else {
                    rosterView.getChat(rosterView.getActiveIndex()).draw(g);
                }

                // processing file received notifications
                if (!packetQueue.isEmpty()) {

                    // While file notices wait, the newest becomes an OK/No popup each paint; it
                    // stays until okCmd or noCmd removes it from the queue.
                    synchronized (packetQueue) {

                        Message notice = getPendingPacket();

                        activeMenu = new Menu(this, P_CON_MSG, "File Received", P_NONE);
                        // Field 4 of the notice is the text shown; okCmd later opens the address
                        // in field 5.
                        activeMenu.setMessage(notice.getString((short) 4));

                        setPageState(P_CON_MSG);

                    }

                }

                // Dark lines on the left and top and light lines on the right and bottom give the
                // panel a sunken edge.
                g.setColor(0x335599);
                g.drawLine(2, menuTop + panelHeight - 2, 2, menuTop + 2);
                g.drawLine(2, menuTop + 2, screenWidth - 2, menuTop + 2);
                g.setColor(0x88aadd);
                g.drawLine(screenWidth - 2, menuTop + 2, screenWidth - 2,
                           menuTop + panelHeight - 2);
                g.drawLine(screenWidth - 2, menuTop + panelHeight - 2, 2,
                           menuTop + panelHeight - 2);

            } else if ( (screenState != S_CON)
                       && (screenState != S_CON_POST)
                       && (screenState != S_CON_WEB)) {

                // display menus

                if (screenState == S_FILE_LOAD) {

                    fileLoader.draw(g);

                } else if (screenState == S_CAMERA) {

                    // The camera view is drawn only once its state is at least 1, which captureCmd
                    // sets.
                    if (cameraCapture.state >= 1) {
                        cameraCapture.draw(g);
                    }

                } else {

                    // Input forms are created lazily: a new FormScreen is made only when the
                    // current one is missing or is for another screen, so screens that built and
                    // filled generalScreen beforehand keep their values.
                    if ( (generalScreen == null)
                        || (generalScreen.screenType != screenState)) {

                        switch (screenState) {

                        case S_ADD_C:
                            generalScreen = new FormScreen("Add Contact",
                                    screenState, null);
                            break;
                        case S_ADD_MC:
                            generalScreen = new FormScreen("Add mig33 contact",
                                    screenState, null);
                            break;
                        case S_EDIT_C:
                            generalScreen = new FormScreen("Contact Details",
                                    screenState, null);
                            break;
                        case S_CREATE_ROOM:
                            generalScreen = new FormScreen("Create Room",
                                    screenState, null);
                            break;
                        case S_CON_TYPE:
                            generalScreen = new FormScreen("Connection Type",
                                    screenState, null);
                            break;
                        case S_FORGET:
                            generalScreen = new FormScreen("Forgot Details",
                                    screenState, null);
                            break;
                        case S_LOGIN:
                            generalScreen = new FormScreen("Login",
                                    screenState, null);

                            // The login form reloads stored credentials, filling the password only
                            // when Save Password reads 1.
                            ResponseListener.loadCredentials();
                            generalScreen.setCredentials(ResponseListener.credentials[0],
                                            readSetting(SET_SAVE_PASSWORD) == 1 ?
                                            ResponseListener.credentials[1] : null);
                            break;
                        case S_MAKE_CALL:
                            generalScreen = new FormScreen("Make Call",
                                    screenState, null);
                            break;
                        case S_IM_EDIT:
                            generalScreen = new FormScreen(
                                    imService == IM_MSN ? "MSN Setup" :
                                    imService == IM_YAHOO ?
                                    "Yahoo! Setup" : "AIM Setup",
                                    screenState, getServiceName());
                            break;
                        case S_INVITE_F:
                            generalScreen = new FormScreen("Invite Friend",
                                    screenState, null);
                            break;
                        case S_SEARCH_ROOM:
                            generalScreen = new FormScreen("Search Room",
                                    screenState, null);
                            break;
                        case S_RESEND:
                            generalScreen = new FormScreen("Resend Code",
                                    screenState, null);
                            break;
                        case S_ACTIVATE:
                            generalScreen = new FormScreen("Activate Account",
                                    screenState, null);
                            break;
                        case S_REGISTER_MAIN:
                            // The title depends on the previous form: Connection Type when coming
                            // from Login, otherwise the plain title, and the command setup below
                            // reads it to choose Exit or Back. generalScreen must not be null when
                            // this case runs, since its type is read.
                            generalScreen = new FormScreen(
                                    generalScreen.screenType == S_LOGIN ?
                                    "Connection Type" : "mig33",
                                    screenState, null);
                            break;
                        }

                    }

                    // Overlay screens follow the same rule; the contact request built here has a
                    // single space as its text, while paint's request branch builds it with the
                    // request text.
                    if ( (overlayScreen == null)
                        || (overlayScreen.screenType != screenState)) {
                        if (screenState == S_CON_REQ) {
                            overlayScreen = new FormScreen(
                                    "Contact Request",
                                    screenState, " ");
                        } else if (screenState == S_ABOUT) {
                            overlayScreen = new FormScreen(
                                    "About mig33",
                                    screenState, null);
                        } else if (screenState == S_WELCOME) {
                            overlayScreen = new FormScreen("mig33",
                                    screenState, null);
                        }
                    }

                    // Overlay screens draw the overlay slot; the other form screens draw
                    // generalScreen.
                    switch (screenState) {

                    case S_ABOUT:
                    case S_CON_REQ:
                    case S_CREATE_ROOM_HELP:
                    case S_HELP:
                    case S_SEARCH_ROOM_HELP:
                    case S_WELCOME:
                        overlayScreen.draw(g);
                        break;

                    default:
                        generalScreen.draw(g);
                    }

                }

            } else {

                // Page loading steps: 0 shows Loading...; 1 lays out the received content, then
                // moves to 2 when images are expected or 3 when none; 2 updates the image counter
                // until imageLoaded passes imageTotal; 3 calls stopLoading on each paint. Example:
                // with 3 images the status reads Loading Images x/3 and step 2 lasts until
                // imageLoaded reaches 4.
                if (loadState == 0) {
                    AppState.statusText = "Loading...";
                } else if ( (loadState == 1) && (AppState.content != null)) {

                    try {

                        pageSession.layout(g);

                        if (imageTotal > 0) {
                            AppState.statusText = "Loading Images " + imageLoaded
                                         + "/" +
                                         imageTotal;
                            loadState = 2;
                        } else {
                            loadState = 3;
                        }

                    } catch (Exception err) {

                        // A layout failure ends loading with Error loading instead of leaving the
                        // page in step 1.
                        loadState = 3;
                        AppState.statusText = "Error loading";

                    }

                } else if (loadState == 2) {

                    // still loading images

                    if (imageLoaded > imageTotal) {
                        AppState.statusText = "Loading Complete";
                        loadState = 3;
                    } else {
                        AppState.statusText = "Loading Images " + imageLoaded + "/" +
                                     imageTotal;
                    }
                }

                if (loadState == 3) {
                    pageSession.stopLoading();
                }

                // draw reports whether the page can continue, which decides if the page menu
                // offers Continue.
                continueAvailable = pageSession.draw(g);

            }

            // The popup is drawn last, centred in the panel below the title: a grey shadow offset
            // by 3 pixels, then a clip to the popup box. Example: width 120 on a 176 pixel screen
            // starts at x 28, with its shadow at x 31.
            Menu current = getActiveMenu();

            if (current != null) {

                /*
                 * Render the menus popup.
                 */

                g.setColor(160, 160, 160);
                g.fillRect( (screenWidth - current.width) / 2 + 3,
                           (panelHeight - current.height) / 2 + menuTop + 3,
                           current.width, current.height);

                g.setClip( (screenWidth - current.width) / 2,
                          (panelHeight - current.height) / 2 + menuTop,
                          current.width, current.height);

                current.draw(g);

            }

            // The canvas commands are removed and only the set for the current popup or screen is
            // added back, so the soft keys match the state after each paint that gets this far.
            removeCommand(selectCmd);
            removeCommand(menuCmd);
            removeCommand(writeCmd);
            removeCommand(closeCmd);
            removeCommand(finishCmd);
            removeCommand(editCmd);
            removeCommand(continueCmd);
            removeCommand(exitCmd);
            removeCommand(backCmd);
            removeCommand(unblockCmd);
            removeCommand(blankCmd);
            removeCommand(captureCmd);
            removeCommand(okCmd);
            removeCommand(noCmd);

            // An open popup decides the commands; the default is Select plus Back, while the info,
            // error, notice, resize and file-notice popups return early without the shared Back.
            if (pageState > P_NONE) {

                // render the current menu screen's associated menu commands

                switch (pageState) {

                case P_GROUP_MAIN:
                    addCommand(finishCmd);
                    // The group picker ends with Finish, which commits the move or add.
                    defaultCommand = finishCmd;
                    break;

                case P_INFO:
                    addCommand(continueCmd);
                    defaultCommand = continueCmd;
                    return;

                case P_ERROR:
                case P_NOTICE:
                case P_CAMERA_RESIZE:
                    // blankCmd does nothing when chosen; it sits beside Back on these popups.
                    addCommand(blankCmd);
                    addCommand(backCmd);
                    defaultCommand = backCmd;
                    return;

                case P_CONFIRM:
                    addCommand(continueCmd);
                    defaultCommand = continueCmd;
                    break;

                case P_BLOCKED_USERS:
                    addCommand(unblockCmd);
                    defaultCommand = unblockCmd;
                    break;

                case P_CON_MSG:
                    // OK opens the received file and No drops the notice; no default command is
                    // set here.
                    addCommand(okCmd);
                    addCommand(noCmd);
                    return;

                default:
                    addCommand(selectCmd);
                    defaultCommand = selectCmd;
                    break;
                }

                addCommand(backCmd);

            } else {

                // Without a popup the screen decides: help pages get Close, forms get Continue on
                // a button or Edit on a field, the roster gets Menu and a chat gets Menu and
                // Write.
                switch (screenState) {

                case S_ABOUT:
                case S_CREATE_ROOM_HELP:
                case S_HELP:
                case S_SEARCH_ROOM_HELP:
                    addCommand(blankCmd);
                    addCommand(closeCmd);
                    defaultCommand = closeCmd;
                    break;

                case S_ADD_C:
                case S_ADD_MC:
                case S_EDIT_C:
                case S_CREATE_ROOM:
                case S_CON_TYPE:
                case S_FORGET:
                case S_LOGIN:
                case S_MAKE_CALL:
                case S_IM_EDIT:
                case S_INVITE_F:
                case S_SEARCH_ROOM:
                case S_RESEND:
                case S_ACTIVATE:
                case S_REGISTER_MAIN:

                    // Continue when the selected form item is a button, Edit for fields and check
                    // boxes.
                    if (generalScreen.getItemType(generalScreen.getSelectedIndex()) == ITEM_BUTTON) {
                        addCommand(continueCmd);
                        defaultCommand = continueCmd;
                    } else {
                        addCommand(editCmd);
                        defaultCommand = editCmd;
                    }

                    // Activation, login and registration get no Back from this rule. Login gets
                    // Exit; registration reached from Login, titled Connection Type, gets Back,
                    // and the other registration title gets Exit.
                    if ( (screenState != S_ACTIVATE)
                        && (screenState != S_LOGIN)
                        && (screenState != S_REGISTER_MAIN)) {
                        addCommand(backCmd);
                    }

                    if ( (screenState == S_LOGIN)
                        || ( (screenState == S_REGISTER_MAIN)
                            && (generalScreen.title.equals("mig33")))) {
                        addCommand(exitCmd);
                    } else if ( (screenState == S_REGISTER_MAIN)
                               && (generalScreen.title.equals("Connection Type"))) {
                        addCommand(backCmd);
                    }

                    break;

                case S_WRITE:
                    addCommand(menuCmd);
                    addCommand(writeCmd);
                    defaultCommand = writeCmd;
                    break;

                case S_CON_REQ:

                    if (overlayScreen.getItemType(overlayScreen.getSelectedIndex()) == ITEM_BUTTON) {
                        addCommand(continueCmd);
                        defaultCommand = continueCmd;
                    } else {
                        addCommand(editCmd);
                        defaultCommand = editCmd;
                    }

                    addCommand(backCmd);
                    break;

                case S_MENU:

                    addCommand(menuCmd);
                    defaultCommand = menuCmd;

                    break;

                case S_CON:
                case S_CON_POST:
                case S_CON_WEB:

                    // A selected page element gets Select and Back; otherwise the page offers Menu
                    // and Close.
                    if (selectionActive) {
                        addCommand(selectCmd);
                        defaultCommand = selectCmd;
                        addCommand(backCmd);
                    } else {
                        addCommand(menuCmd);
                        defaultCommand = menuCmd;
                        addCommand(closeCmd);
                    }

                    break;

                case S_CAMERA:

                    // Continue appears only at capture state 2; Close is offered in every camera
                    // state.
                    if (cameraCapture.state == 2) {
                        addCommand(continueCmd);
                        defaultCommand = continueCmd;
                    }

                    addCommand(closeCmd);
                    break;

                case S_FILE_LOAD:

                    // State 0 is the file list, where Continue opens the selection; later states
                    // offer Continue once data is loaded, and otherwise blankCmd with Back as the
                    // FIRE command.
                    if (fileLoader.state == 0) {

                        addCommand(continueCmd);
                        addCommand(closeCmd);
                        defaultCommand = continueCmd;

                    } else {

                        if (fileLoader.data != null) {
                            addCommand(continueCmd);
                            defaultCommand = continueCmd;
                        } else {
                            addCommand(blankCmd);
                            defaultCommand = backCmd;
                        }

                        addCommand(backCmd);
                    }

                    break;

                case S_WELCOME:
                    defaultCommand = continueCmd;
                    addCommand(continueCmd);
                    addCommand(exitCmd);
                    break;

                }

            }

        }

    }

    /**
     * Reads one numeric setting, kept as decimal text in record 1 of a store named for the
     * setting. An empty store is seeded and that default returned: 1 for Save Password and Sound,
     * the saved flag for the three IMs, 0 for offline contacts and both camera settings. SET_TCP
     * returns -1 without writing, so a missing connection choice stays detectable. An exception,
     * including an unknown type that leaves rs null, returns answer. Example: on a fresh install
     * readSetting(SET_SOUND) writes "1" and returns 1.
     */
    public static int readSetting(int type) {

        int answer = 1;

        RecordStore rs = null;

        try {

            switch (type) {

            case SET_SAVE_PASSWORD:
                rs = ResourceUtil.openStore("Save Password", true, -115, 3);
                break;
            case SET_SOUND:
                rs = ResourceUtil.openStore("Sound", true, -115, 3);
                break;
            case SET_MSN:
                rs = ResourceUtil.openStore("MSN", true, -115, 3);
                break;
            case SET_YAHOO:
                rs = ResourceUtil.openStore("Yahoo!", true, -115, 3);
                break;
            case SET_OFFLINE:
                rs = ResourceUtil.openStore("Show offline contacts", true, -115, 3);
                break;
            case SET_AIM:
                rs = ResourceUtil.openStore("AIM", true, -115, 3);
                break;
            case SET_CAMERA:
                rs = ResourceUtil.openStore("Camera Settings", true, -115, 3);
                break;
            case SET_CALIBRATION:
                rs = ResourceUtil.openStore("Camera Calibration", true, -115, 3);
                break;
            case SET_TCP:
                rs = ResourceUtil.openStore("TCP", true, -115, 3);
                break;

            }

            byte[] b = null;

            if (rs.getNumRecords() == 0) {

                if (type == SET_MSN) {
                    answer = msnSaved == true ? 1 : 0;
                } else if (type == SET_YAHOO) {
                    answer = yahooSaved == true ? 1 : 0;
                } else if (type == SET_OFFLINE) {
                    answer = 0;
                } else if (type == SET_AIM) {
                    answer = aimSaved == true ? 1 : 0;
                } else if (type == SET_CAMERA) {
                    answer = 0;
                } else if (type == SET_CALIBRATION) {
                    answer = 0;
                } else if (type == SET_TCP) {
                    // no connection type stored yet
                    return -1;
                }

                // The default is written back so later writeSetting calls find record 1 to
                // overwrite.
                b = (new StringBuffer()).append(answer).toString().getBytes();

                rs.addRecord(b, 0, b.length);

                return answer;

            } else {

                b = rs.getRecord(1);

            }

            // Record text such as "0" parses to 0; text that is not a number throws and the
            // default is returned.
            return Integer.parseInt(new String(b));

        } catch (Exception e) {

            return answer;

        } finally {
            // finally closes the store on every path, including the early returns.
            closeStore(rs);
        }

    }

    /**
     * Stores value as decimal text in the setting's store. For types other than SET_TCP it
     * overwrites record 1, which exists once readSetting has seeded the store; before that
     * setRecord throws, the exception is swallowed and nothing is stored. SET_TCP adds record 1
     * when the store is empty and overwrites it later.
     */
    public static void writeSetting(int type, int value) {

        RecordStore rs = null;

        try {

            switch (type) {

            case SET_SAVE_PASSWORD:
                rs = ResourceUtil.openStore("Save Password", true, -115, 3);
                break;
            case SET_SOUND:
                rs = ResourceUtil.openStore("Sound", true, -115, 3);
                break;
            case SET_MSN:
                rs = ResourceUtil.openStore("MSN", true, -115, 3);
                break;
            case SET_YAHOO:
                rs = ResourceUtil.openStore("Yahoo!", true, -115, 3);
                break;
            case SET_OFFLINE:
                rs = ResourceUtil.openStore("Show offline contacts", true, -115, 3);
                break;
            case SET_AIM:
                rs = ResourceUtil.openStore("AIM", true, -115, 3);
                break;
            case SET_CAMERA:
                rs = ResourceUtil.openStore("Camera Settings", true, -115, 3);
                break;
            case SET_CALIBRATION:
                rs = ResourceUtil.openStore("Camera Calibration", true, -115, 3);
                break;
            case SET_TCP:
                rs = ResourceUtil.openStore("TCP", true, -115, 3);
                break;
            }

            // Example: value 1 is stored as the text "1".
            byte[] b = (new StringBuffer()).append(value).toString().getBytes();

            if ( (type != SET_TCP) || (rs.getNumRecords() != 0)) {
                rs.setRecord(1, b, 0, b.length);
            } else {
                rs.addRecord(b, 0, b.length);
                return;
            }

        } catch (Exception e) {

        } finally {
            closeStore(rs);
        }

    }

    /**
     * Records whether a snapshot at capture size type (1 to 8, numbered as in captureSnapshot)
     * worked, 1 or 0, in a store named after that size's query text. The record is added when the
     * store is empty and overwritten otherwise; an unknown type leaves rs null and the exception
     * is swallowed.
     */
    public static void writeCaptureSize(int type, int value) {

        RecordStore rs = null;

        try {

            switch (type) {

            case 1:
                rs = ResourceUtil.openStore("&width=120&height=160", true, -115, 3);
                break;

            case 2:
                rs = ResourceUtil.openStore("&width=240&height=320", true, -115, 3);
                break;

            case 3:
                rs = ResourceUtil.openStore("&width=288&height=352", true, -115, 3);
                break;

            case 4:
                rs = ResourceUtil.openStore("&width=480&height=640", true, -115, 3);
                break;

            case 5:
                rs = ResourceUtil.openStore("&width=160&height=120", true, -115, 3);
                break;

            case 6:
                rs = ResourceUtil.openStore("&width=320&height=240", true, -115, 3);
                break;

            case 7:
                rs = ResourceUtil.openStore("&width=352&height=288", true, -115, 3);
                break;

            case 8:
                rs = ResourceUtil.openStore("&width=640&height=480", true, -115, 3);
                break;

            }

            byte[] b = (new StringBuffer()).append(value).toString().getBytes();

            if (rs.getNumRecords() == 0) {

                rs.addRecord(b, 0, b.length);

            } else {

                rs.setRecord(1, b, 0, b.length);

            }

        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }

    }

    /**
     * Returns the stored result for capture size type, 0 when nothing has been recorded. An empty
     * store is seeded with 0 so later writes overwrite record 1; unknown types or read errors also
     * give 0. buildCameraMenu blocks sizes whose value is 0.
     */
    public static int readCaptureSize(int type) {

        RecordStore rs = null;

        int value = 0;

        try {

            switch (type) {

            case 1:
                rs = ResourceUtil.openStore("&width=120&height=160", true, -115, 3);
                break;
            case 2:
                rs = ResourceUtil.openStore("&width=240&height=320", true, -115, 3);
                break;
            case 3:
                rs = ResourceUtil.openStore("&width=288&height=352", true, -115, 3);
                break;

            case 4:
                rs = ResourceUtil.openStore("&width=480&height=640", true, -115, 3);
                break;
            case 5:
                rs = ResourceUtil.openStore("&width=160&height=120", true, -115, 3);
                break;

            case 6:
                rs = ResourceUtil.openStore("&width=320&height=240", true, -115, 3);
                break;

            case 7:
                rs = ResourceUtil.openStore("&width=352&height=288", true, -115, 3);
                break;

            case 8:
                rs = ResourceUtil.openStore("&width=640&height=480", true, -115, 3);
                break;

            }

            byte[] b = null;

            if (rs.getNumRecords() == 0) {

                b = (new StringBuffer()).append(value).toString().getBytes();

                rs.addRecord(b, 0, b.length);
            } else {

                b = rs.getRecord(1);
                value = Integer.parseInt(new String(b));
            }

        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }

        return value;
    }

    /**
     * Tries a JPEG snapshot at capture size type 1 to 8 and records the outcome with
     * writeCaptureSize: 1 on success, 0 when getSnapshot throws. Returns false when opening or
     * starting the camera fails, recording nothing; an unknown type records nothing and returns
     * true. The player is stopped and closed in finally.
     */
    public boolean captureSnapshot(int type) {

        Player mediaPlayer = null;

        String sizeQuery = null;

        try {

            // The MMAPI camera locator; realize must come before getControl can return the
            // VideoControl.
            mediaPlayer = Manager.createPlayer("capture://video");

            mediaPlayer.realize();

            VideoControl vc = (VideoControl) mediaPlayer.getControl(
                    "VideoControl");

            // USE_GUI_PRIMITIVE with null returns a GUI item that this method does not add to any
            // screen; the control is used for getSnapshot.
            vc.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);

            if (cameraMode == 1) {
                vc.setDisplaySize(120, 160);
            }

            mediaPlayer.start();

            // Types 1 to 4 are portrait sizes and 5 to 8 the same sizes turned to landscape; the
            // query is appended to encoding=jpeg.
            switch (type) {

            case 1:
                sizeQuery = "&width=120&height=160";
                break;

            case 2:
                sizeQuery = "&width=240&height=320";
                break;

            case 3:
                sizeQuery = "&width=288&height=352";
                break;

            case 4:
                sizeQuery = "&width=480&height=640";
                break;

            case 5:
                sizeQuery = "&width=160&height=120";
                break;

            case 6:
                sizeQuery = "&width=320&height=240";
                break;

            case 7:
                sizeQuery = "&width=352&height=288";
                break;

            case 8:
                sizeQuery = "&width=640&height=480";
                break;

            }

            try {

                if (sizeQuery != null) {
                    // The image is discarded; only whether the call succeeded is stored.
                    vc.getSnapshot("encoding=jpeg" + sizeQuery);
                    writeCaptureSize(type, 1);
                }

            } catch (Exception err) {
                writeCaptureSize(type, 0);
            }

        } catch (Exception err) {
            return false;
        } finally {

            if (mediaPlayer != null) {

                // stop is wrapped so an exception there does not skip close.
                try {
                    mediaPlayer.stop();
                } catch (Exception err) {
                }

                mediaPlayer.close();

            }

            mediaPlayer = null;

        }

        return true;

    }

    /**
     * Reads the saved server (type 1) or port (type 2) text from record 1; null when nothing is
     * saved, the type is unknown or reading fails.
     */
    public static String readServerSetting(int type) {

        RecordStore rs = null;

        try {

            switch (type) {

            case 1:
                rs = ResourceUtil.openStore("Server", true, -115, 3);
                break;

            case 2:
                rs = ResourceUtil.openStore("Port", true, -115, 3);
                break;

            }

            if (rs.getNumRecords() == 0) {
                return null;
            } else {
                return new String(rs.getRecord(1));
            }

        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }

    }

    /**
     * Saves server (type 1) or port (type 2) text, adding record 1 the first time and overwriting
     * it after; a null value or unknown type ends in a swallowed exception.
     */
    public static void writeServerSetting(int type, String value) {

        RecordStore rs = null;

        try {

            switch (type) {

            case 1:
                rs = ResourceUtil.openStore("Server", true, -115, 3);
                break;

            case 2:
                rs = ResourceUtil.openStore("Port", true, -115, 3);
                break;

            }

            byte[] b = value.getBytes();

            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }

        } catch (Exception e) {

        } finally {
            closeStore(rs);
        }

    }

    /**
     * Closes a store opened by the helpers above; null is ignored and close errors are swallowed
     * so their finally blocks cannot throw.
     */
    public static void closeStore(RecordStore store) {

        try {

            if (store != null) {
                store.closeRecordStore();
            }

        } catch (Exception err) {
        }

    }

    /**
     * Remembers a joined room name in the frms store for the recent list sent with room requests.
     * A name already stored, compared exactly, is not added again. With five or more stored, the
     * first record the enumeration yields is deleted before adding, keeping five; with no
     * comparator RMS leaves that order to the implementation.
     */
    public void saveRecentItem(String item) {

        RecordStore rs = null;

        RecordEnumeration re = null;
        String str = "";

        try {

            rs = ResourceUtil.openStore("frms", true, -115, 3);
            re = rs.enumerateRecords(null, null, false);

            // Walks as many records as the store holds; returning on a match still runs finally,
            // which closes the store and destroys the enumeration.
            for (int i = 1; i <= rs.getNumRecords(); i += 1) {

                str = new String(re.nextRecord());

                if (item.compareTo(str) == 0) {
                    return;
                }

            }

            // Rewinds so nextRecordId gives the first record again.
            re.reset();

            // keep at most five recent items
            if (rs.getNumRecords() >= 5) {
                rs.deleteRecord(re.nextRecordId());
            }

            rs.addRecord(item.getBytes(), 0, item.getBytes().length);

        } catch (Exception err) {
        } finally {
            closeStore(rs);

            if (re != null) {
                re.destroy();
            }

        }

    }

    /**
     * Joins the stored room names with a semicolon before each, for example ";Lobby;Music";
     * returns an empty string when the store does not exist, since it is opened without create, or
     * on any error.
     */
    private String loadRecentItems() {
        RecordStore rs = null;
        RecordEnumeration re = null;
        String items = "";

        try {

            rs = ResourceUtil.openStore("frms", false, -115, 3);
            re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                items += ";" + new String(re.nextRecord());
            }

            return items;

        } catch (Exception err) {
        } finally {

            closeStore(rs);

            if (re != null) {
                re.destroy();
            }

        }

        return items;

    }

    /**
     * Shows a popup message. returnState is the state to return to, and type P_INFO uses the info
     * popup while every other type uses the error popup. Note that these assignments write the
     * static dialogMode and screenState.
     */
    public void showMessage(String msg, int dialogMode, String title, int returnState, int screenState, int type) {

        // The popup records returnState as its parent; Back on the error popup reads it, and a
        // parent of -1 sends the user to the login screen.
        this.dialogMode = dialogMode;
        this.screenState = screenState;

        if (type == P_INFO) {
            infoMenu = new Menu(this, type, title, returnState);
            infoMenu.setMessage(msg);

        } else {
            errorMenu = new Menu(this, type, title, returnState);
            errorMenu.setMessage(msg);
        }

        setPageState(type);

    }

    /**
     * Shows a progress popup while a request runs: records returnState for Back, brings the canvas
     * back in front of any text box or form, and starts the progress display. Back on it cancels
     * the request and returns to returnState.
     */
    public synchronized void showNotice(String title, int returnState, String text) {

        setPageState(P_NOTICE);

        noticeMenu = new Menu(this, P_NOTICE, title, returnState);
        noticeMenu.setMessage(text);

        display.setCurrent(this);
        noticeMenu.startProgress();

    }

    /**
     * Opens the sign-in menu for the current imService with the current popup as parent. Remove IM
     * can be chosen only when the service's saved flag is set; serviceName stays null if imService
     * is not one of the three IM values.
     */
    public synchronized void buildIMMenu() {

        boolean imSaved = false;
        String serviceName = null;

        if (imService == IM_MSN) {
            serviceName = "MSN";
            imSaved = msnSaved;
        } else if (imService == IM_YAHOO) {
            serviceName = "Yahoo!";
            imSaved = yahooSaved;
        } else if (imService == IM_AIM) {
            serviceName = "AIM";
            imSaved = aimSaved;
        }

        activeMenu = new Menu(this, P_IM, serviceName, getPageState());

        activeMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        activeMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        activeMenu.addItem(-1, null, (byte) 1, null, -1);
        activeMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        activeMenu.addItem(-1, "Remove IM", imSaved ? (byte) 1 : (byte) 2, null, -1);

        setPageState(P_IM);

    }

    /**
     * Builds the camera size menu: item 0 is the device default and items 1 to 8 the capture
     * sizes, each tag equal to its index, so Select can store the selected index as SET_CAMERA. A
     * size whose calibration result is 0 cannot be chosen, an asterisk marks the stored choice,
     * and Back returns to Settings.
     */
    public void buildCameraMenu() {

        int calibrationValue = readSetting(SET_CAMERA);

        activeMenu = new Menu(this, P_CAMERA_MENU, "Camera Settings", P_SETTINGS);
        activeMenu.addItem(-1, "Camera Default", (byte) 1,
                       calibrationValue == 0 ? "*" : null, 0);
        activeMenu.addItem(-1, "120x160", (readCaptureSize(1) == 0) ? (byte) 2 : (byte) 1,
                       calibrationValue == 1 ? "*" : null, 1);
        activeMenu.addItem(-1, "240x320", (readCaptureSize(2) == 0) ? (byte) 2 : (byte) 1,
                       calibrationValue == 2 ? "*" : null, 2);
        activeMenu.addItem(-1, "288x352", (readCaptureSize(3) == 0) ? (byte) 2 : (byte) 1,
                       calibrationValue == 3 ? "*" : null, 3);
        activeMenu.addItem(-1, "480x640", (readCaptureSize(4) == 0) ? (byte) 2 : (byte) 1,
                       calibrationValue == 4 ? "*" : null, 4);
        activeMenu.addItem(-1, "160x120", (readCaptureSize(5) == 0) ? (byte) 2 : (byte) 1,
                       calibrationValue == 5 ? "*" : null, 5);
        activeMenu.addItem(-1, "320x240", (readCaptureSize(6) == 0) ? (byte) 2 : (byte) 1,
                       calibrationValue == 6 ? "*" : null, 6);
        activeMenu.addItem(-1, "352x288", (readCaptureSize(7) == 0) ? (byte) 2 : (byte) 1,
                       calibrationValue == 7 ? "*" : null, 7);
        activeMenu.addItem(-1, "640x480", (readCaptureSize(8) == 0) ? (byte) 2 : (byte) 1,
                       calibrationValue == 8 ? "*" : null, 8);

        setPageState(P_CAMERA_MENU);

    }

    /**
     * Runs the post-login checks from stage onward, stopping at the first that needs the user; the
     * follow-up handlers call it again with a later stage. Stage 0: TCP chosen but connected over
     * HTTP gives an info popup (D_LOGIN_CONTINUE, then stage 1). Stage 1: unactivated accounts go
     * to activation. Stage 2: announcements show as text or a page (D_ANNOUNCE, then stage 3).
     * Stage 3: enabled IMs without saved details get setup, one at a time; otherwise services
     * connect.
     */
    public synchronized void advanceLogin(int stage) {

        // steps through the checks that follow a login

        if ( (stage == 0) && (readSetting(SET_TCP) == Main.TCP) &&
            (Main.connectionType == Main.HTTP)) {
            showMessage(
                    "Your current connection is connected through HTTP instead of TCP.",
                    D_LOGIN_CONTINUE, "Info", P_NONE, screenState, P_INFO);
        } else if ( (stage <= 1) && (accountActivated == false)) {
            // contactFlag false marks activation reached from login, so Remind me later continues
            // with stage 2.
            screenState = S_ACTIVATE;
            contactFlag = false;
        } else if ( (stage <= 2) &&
                   ( (announcementText != null) || (announcementUrl != null))) {
            if (announcementType == 1) {
                showMessage(announcementText, D_ANNOUNCE, "Announcement",
                            P_NONE, screenState, P_INFO);
            } else {
                // dialogMode is set first so closing the announcement page continues with stage 3.
                dialogMode = D_ANNOUNCE;
                openSession(announcementUrl, null, S_CON_WEB);
            }
        } else if ( (stage <= 3)) {

            // by default, show the menu after login

            imService = IM_MSN;
            // IMs are checked in the order IM_MSN, IM_YAHOO, IM_AIM; generalScreen is cleared so
            // paint builds a fresh setup form for the chosen one. Back on that form disables the
            // service and calls stage 3 again, which moves on to the next.
            loginStage = 0;
            setPageState(P_NONE);
            if ( (readSetting(SET_MSN) == 1) && (msnSaved == false)) {
                screenState = S_IM_EDIT;
                generalScreen = null;
                imService = IM_MSN;
            } else if ( (readSetting(SET_YAHOO) == 1) && (yahooSaved == false)) {
                screenState = S_IM_EDIT;
                generalScreen = null;
                imService = IM_YAHOO;
            } else if ( (readSetting(SET_AIM) == 1) && (aimSaved == false)) {
                screenState = S_IM_EDIT;
                generalScreen = null;
                imService = IM_AIM;
            } else {
                // No setup needed: loginStage 1 marks automatic connecting, so Back on an error
                // popup moves on to the next service.
                loginStage = 1;
                screenState = S_MENU;
                imService = IM_MSN;
                connectService();
            }

        }

    }

    /**
     * Signs in to the first enabled service at or after imService, in the order IM_MSN, IM_YAHOO,
     * IM_AIM, with service codes 2, 4 and 3. Example: imService IM_MSN with IM_MSN disabled and
     * IM_YAHOO enabled signs in to IM_YAHOO, since IM_MSN is below IM_YAHOO. With none left it
     * sets loginStage 4 and shows the roster with no popup.
     */
    public synchronized void connectService() {

        if ( (readSetting(SET_MSN) == 1) && (imService == IM_MSN)) {
            showNotice("Connect", P_NONE, "Connecting to MSN");
            client.sendImCommand((short) 206, 2, 1, showOffline);
        } else if ( (readSetting(SET_YAHOO) == 1)
                    && (imService <= IM_YAHOO)) {
            showNotice("Connect", P_NONE, "Connecting to Yahoo!");
            client.sendImCommand((short) 206, 4, 1, showOffline);
        } else if ( (readSetting(SET_AIM) == 1)
                    && (imService <= IM_AIM)) {
            showNotice("Connect", P_NONE, "Connecting to AIM");
            client.sendImCommand((short) 206, 3, 1, showOffline);
        } else {

            loginStage = 4;
            screenState = S_MENU;
            setPageState(P_NONE);

        }

    }

    public void updatePresence(int contactId, int status) {
        // Passes a presence change straight to the chat switcher.
        rosterView.updatePresence(contactId, status);
    }

    /**
     * Drops one trailing U+0000 character from a phone-number text box before the number is used;
     * other constraints and empty text are left as they are.
     */
    private void stripTrailingNull() {

        if ( (inputBox.getConstraints() == TextField.PHONENUMBER) &&
            (inputBox.getString().length() > 0) &&
            (inputBox.getString().charAt(inputBox.getString().length() - 1) == 0)) {
            inputBox
                    .setString(inputBox.getString().substring(0,
                    inputBox.getString().length() - 1));
        }

    }

    /**
     * Rebuilds the room list popup from chatRooms: one row per room with its name and a (x/y)
     * count, then More Rooms, Search and Create Room tagged 1, 2 and 3. Room rows carry tag -1,
     * which Select treats as joining the room named by the label. The page counter goes back to 1.
     */
    private void showChatRooms() {

        chatRoomPage = 1;

        activeMenu = new Menu(this, P_CHAT_ROOM, "Chat Rooms", P_NONE);

        for (int i = 0; i < chatRooms.size(); i++) {

            Message room = (Message) chatRooms.elementAt(i);

            activeMenu.addItem(0, room.getString((short) 1), (byte) 1,
                          "(" + room.getInt((short) 4) + "/" +
                          room.getInt((short) 3) + ")",
                          -1);

        }

        activeMenu.addItem(-1, null, (byte) 1, null, -1);
        activeMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        activeMenu.addItem(-1, "Search", (byte) 1, null, 2);
        activeMenu.addItem(-1, "Create Room", (byte) 1, null, 3);

        screenState = S_MENU;

        setPageState(P_CHAT_ROOM);

    }

    /**
     * Fills addToGroupMenu with the roster's groups, tagging each item with its group id, and
     * returns the item count. Callers open the picker when this is above 1, otherwise they use
     * getTag(0), the single group; returnState becomes the picker's parent for Back.
     */
    private int buildGroupPicker(String title, int returnState) {

        addToGroupMenu = new Menu(this, P_GROUP_MAIN, title, returnState);

        Vector groups = contactTree.getGroups();

        for (int i = 0; i < groups.size(); i += 1) {

            addToGroupMenu.addItem(-1,
                                  ( (TagNode) groups.elementAt(i)).getName(),
                                  (byte) 1,
                                  null,
                                  ( (TagNode) groups.elementAt(i)).getId());

        }

        return addToGroupMenu.getItemCount();

    }

    /**
     * Popup for the open chat, chosen by chat type: 3 gets room actions, 2 group-chat actions,
     * others private-chat actions, with Add to Contact List only when the contact id is -1 and
     * Invite and Block only when a username is known. It also brings the canvas in front, so it
     * works after a text box.
     */
    private void showContactMenu() {

        RosterEntry chat = rosterView.getChat(rosterView.getActiveIndex());

        setPageState(P_ROOM_CONF);

        activeMenu = new Menu(this, P_ROOM_CONF, "Menu", P_NONE);

        activeMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);

        if (chat.getChatType() == 3) {
            activeMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
        } else if (chat.getChatType() == 2) {
            activeMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        } else {

            if (chat.getContactId() == -1) {
                activeMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            }

            if (chat.getUsername() != null) {
                activeMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
                activeMenu.addItem(-1, "Block User", (byte) 1, null, -1);
            }

            activeMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        }

        chat = null;

        display.setCurrent(this);

    }

    /**
     * Reopens the roster popup for the entry under the cursor; a mail entry leaves pageState as it
     * was.
     */
    private void returnToList() {

        switch (contactTree.itemAt(contactTree.getCursor()).type()) {

        case ENTRY_GROUP:
            setPageState(P_GROUP);
            break;

        case ENTRY_CONTACT:
            setPageState(P_MAIN);
            break;

        case ENTRY_ROOMS:
            setPageState(P_ROOM);
            break;

        }

    }

    /**
     * Handles commands from the canvas, the camera form and the text boxes.
     * ResourceUtil.handleCommand gets the first chance and can consume the command. After that the
     * command picks the branch, and inside it pageState, dialogMode and screenState decide the
     * action; branches usually end with repaint so paint rebuilds the soft keys.
     */
    public void commandAction(Command command, Displayable displayable) {

        if (ResourceUtil.handleCommand(this, command, displayable) == true) {
            return;
        }

        if (command == okCmd) {

            // OK on a file notice opens the address in field 5 of the newest notice as a page,
            // then removes that notice; the packet must be read before removePendingPacket drops
            // it.
            loadState = 0;
            pageSession = new AppState(this, client);
            screenState = S_CON_WEB;
            this.pageState = P_NONE;

            client.send((short) 998, getPendingPacket().getString((short) 5));
            removePendingPacket();

            pageSession.load();

            repaint();

        } else if (command == noCmd) {

            // No discards the newest notice; if more remain, the next paint shows another.
            setPageState(P_NONE);
            removePendingPacket();
            repaint();

        } else if (command == captureCmd) {

            // Capture makes the camera view drawable (state 1) and puts the canvas back in front
            // of the camera form before capture starts.
            cameraCapture.state = 1;

            display.setCurrent(this);

            cameraCapture.start();

            repaint();

        } else if (command == blankCmd) {
            // Placeholder key; nothing happens.
            return;
        } else if (command == closeCmd) {

            // Close leaves help pages for the screen they explain and ends the camera, file and
            // web screens.
            switch (screenState) {

            case S_ABOUT:
                screenState = S_MENU;
                setPageState(P_SETTINGS);
                break;

            case S_CREATE_ROOM_HELP:
                screenState = S_CREATE_ROOM;
                break;

            case S_HELP:
                // Help returns to the form it was opened from, whose type generalScreen still
                // holds.
                screenState = generalScreen.screenType;
                break;

            case S_SEARCH_ROOM_HELP:
                screenState = S_SEARCH_ROOM;
                break;

            case S_CON:
            case S_CON_POST:
            case S_CON_WEB:

                // Closing a page cancels the request and loading; an announcement page continues
                // the login steps at stage 3, otherwise the user lands on the roster or the open
                // chat. The session is dropped so later data is ignored.
                client.cancelRequest();

                pageSession.stopLoading();

                if (dialogMode == D_ANNOUNCE) {
                    dialogMode = D_NONE;
                    advanceLogin(3);
                } else if (rosterView.getActiveIndex() == -1) {
                    screenState = S_MENU;
                } else {
                    screenState = S_WRITE;
                }

                pageSession = null;

                break;

            case S_CAMERA:
                screenState = S_WRITE;

                display.setCurrent(this);

                // The camera is released and dropped, so From Camera builds a new one next time.
                cameraCapture.close();
                cameraCapture = null;

                break;

            case S_FILE_LOAD:

                if (rosterView.getActiveIndex() == -1) {
                    screenState = S_MENU;
                } else {
                    screenState = S_WRITE;
                }

                fileLoader = null;
                break;

            }

            repaint();

        } else if (command == menuCmd) {

            // Menu on a chat opens its chat popup; on the roster it picks the popup for the entry
            // under the cursor and refreshes its first item before showing it.
            if (screenState == S_WRITE) {
                showContactMenu();
            } else if (screenState == S_MENU) {

                Union item = contactTree.itemAt(contactTree.getCursor());

                if (item.type() == ENTRY_ROOMS) {

                    setPageState(P_ROOM);

                    roomMenu.resetSelection();

                } else if (item.type() == ENTRY_MAIL) {

                    setPageState(P_MAILBOX);

                    mailMenu.resetSelection();

                } else if (item.type() == ENTRY_GROUP) {

                    // Empty groups get an Expand that cannot be chosen; others show Expand or
                    // Collapse from the group's current state.
                    if (item.asTagNode().getContactCount() == 0) {
                        groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
                    } else {
                        groupMenu.setItem(0, -1,
                                         item.asTagNode().isCollapsed() ? "Expand" : "Collapse",
                                         (byte) 1, null, -1);
                    }

                    setPageState(P_GROUP);

                    groupMenu.resetSelection();

                } else if (item.type() == ENTRY_CONTACT) {

                    boolean enabled = false;

                    // A contact counts as reachable when online and its status is not
                    // PRESENCE_OFFLINE. With a mail address known, unreachable contacts with a
                    // username get Send Mail in place of Chat; other cases get Chat, which cannot
                    // be chosen when unreachable.
                    if ( (item.asTextNode().isOnline())
                        && (item.asTextNode().getStatus() != PRESENCE_OFFLINE)) {
                        enabled = true;
                    }

                    if (mailUrl != null) {
                        if (enabled) {
                            contactMenu
                                    .setItem(0, -1, "Chat", (byte) 1, null, -1);
                        } else if (item.asTextNode().getUsername() != null) {
                            contactMenu.setItem(0, -1, "Send Mail", (byte) 1, null,
                                           -1);
                        } else {
                            contactMenu
                                    .setItem(0, -1, "Chat", (byte) 2, null, -1);
                        }
                    } else {
                        contactMenu.setItem(0, -1, "Chat",
                                      enabled ? (byte) 1 : (byte) 2, null, -1);
                    }

                    setPageState(P_MAIN);

                    contactMenu.resetSelection();

                }

            } else if ( (screenState == S_CON) || (screenState == S_CON_POST) ||
                       (screenState == S_CON_WEB)) {

                // The page menu returns to the current popup state on Back; Continue appears only
                // when the last draw reported it.
                activeMenu = new Menu(this, P_WEB_MENU, "Menu",
                                      getPageState());

                if (continueAvailable) {
                    activeMenu.addItem(-1, "Continue", (byte) 0, null, -1);
                }

                activeMenu.addItem(-1, "Close Window", (byte) 0, null, -1);

                setPageState(P_WEB_MENU);

            }

            repaint();

        } else if (command == unblockCmd) {

            // Unblocks the name on the selected blocked-users row, keeping that list as the
            // notice's parent.
            showNotice("Blocked Users", getPageState(),
                       "Unblocking " + activeMenu.getLabel(activeMenu.getSelectedIndex()));

            client.setBlocked(activeMenu.getLabel(activeMenu.getSelectedIndex()), false);

        } else if (command == backCmd) {

            // Back closes the open popup first; with a text box in front it steps back through the
            // input flow; otherwise it leaves the current screen.
            if (pageState > P_NONE) {

                switch (pageState) {

                case P_MAIN:
                case P_GROUP:
                case P_ROOM:
                case P_ROOM_CONF:
                    setPageState(P_NONE);
                    break;

                case P_SETTINGS:
                case P_PRESENCE:
                case P_CHAT:
                case P_IM_OPT:
                    // Popups reached from a roster popup return to the popup for the entry under
                    // the cursor.
                    returnToList();
                    break;

                case P_CHAT_ROOM:
                    // When the last item carries a tag from 0 to 3, Back goes to the rooms popup;
                    // a last tag of -1 or above 3 rebuilds the room list instead.
                    if ( (activeMenu.getTag(activeMenu.getItemCount() - 1) <= 3)
                        && (activeMenu.getTag(activeMenu.getItemCount() - 1) != -1)) {
                        setPageState(P_ROOM);
                        break;
                    }
                    showChatRooms();
                    break;

                case P_GROUP_MAIN:
                    // A picker parent of -1 becomes 0, which is P_NONE.
                    setPageState(addToGroupMenu.getParentState() == -1 ? 0 : addToGroupMenu.getParentState());
                    break;

                case P_ERROR:
                    // An error parent of -1 sends the user to the login screen and resets the
                    // roster.
                    if (errorMenu.getParentState() == -1) {
                        screenState = S_LOGIN;
                        contactTree.reset();
                        setPageState(P_NONE);
                        break;
                    }

                    setPageState(errorMenu.getParentState());

                    // The room list and chat popups are rebuilt from current data after the state
                    // is restored.
                    if (errorMenu.getParentState() == P_CHAT_ROOM) {
                        showChatRooms();
                    } else if (errorMenu.getParentState() == P_ROOM_CONF) {
                        showContactMenu();
                    }

                    // During automatic connecting, an error on one service disables it and tries
                    // the next; after IM_AIM the roster is shown. Example: an IM_MSN failure
                    // writes SET_MSN 0, sets imService to IM_YAHOO and calls connectService again.
                    if (loginStage == 1) {
                        // advance to next service
                        if (imService == IM_MSN) {
                            imService = IM_YAHOO;
                            writeSetting(SET_MSN, 0);
                            connectService();
                            break;
                        }
                        if (imService == IM_YAHOO) {
                            imService = IM_AIM;
                            writeSetting(SET_YAHOO, 0);
                            connectService();
                            break;
                        }
                        writeSetting(SET_AIM, 0);
                        screenState = S_MENU;
                        setPageState(P_NONE);
                    }

                    break;

                case P_CONFIRM:
                    // Confirms opened from the IM menu rebuild it with buildIMMenu; others restore
                    // their parent state.
                    if (confirmMenu.getParentState() == P_IM) {
                        buildIMMenu();
                        break;
                    }
                    setPageState(confirmMenu.getParentState());
                    break;

                case P_NOTICE:
                    // Back on a progress notice cancels the outstanding request and stops the
                    // progress display.
                    setPageState(noticeMenu.getParentState());
                    client.cancelRequest();
                    noticeMenu.stopProgress();

                    break;

                case P_IM:
                    // Back from an IM menu lists the three IMs again; loginStage 2 marks editing
                    // from the menu.
                    loginStage = 2;

                    activeMenu = new Menu(this, P_IM_OPT, "IMs", P_NONE);
                    activeMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                    activeMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                    activeMenu.addItem(-1, "AIM", (byte) 1, null, -1);

                    setPageState(P_IM_OPT);
                    break;

                case P_SEND_PHOTO:
                    setPageState(P_ROOM_CONF);
                    showContactMenu();
                    break;

                case P_KICK_USER:
                case P_PRIVATE_CHAT:
                case P_INVITE_USER:
                case P_USER_PROFILE:
                case P_ROOM_USERS:
                    showContactMenu();
                    break;

                case P_BLOCKED_USERS:
                    setPageState(P_SETTINGS);
                    break;

                case P_CAMERA_RESIZE:
                    // Abandons calibration: step 9 and cameraTesting false stop the background
                    // loop taking more snapshots.
                    cameraStep = 9;
                    cameraTesting = false;
                    setPageState(P_SETTINGS);
                    break;

                default:
                    // Other popups return to the parent recorded in the active menu.
                    setPageState(getActiveMenu().getParentState());
                    break;
                }

            } else if (this.display.getCurrent() == inputBox) {

                // Back inside a text input flow: the SMS and add-contact flows step back to their
                // previous text box and return, so the canvas is not put in front of it; other
                // modes restore a screen or popup and show the canvas.
                switch (dialogMode) {

                case D_ADD_GROUP:
                case D_SMS_TEXT:
                    returnToList();
                    break;

                case D_SMS_NUMBER:
                    dialogMode = D_SMS_TEXT;

                    // Keeps the typed SMS text when stepping back to it.
                    showTextInput("SMS Message:",
                                  smsText != null ? smsText : "", 160, 0);

                    return;

                case D_MOBILE:
                    screenState = S_ADD_C;
                    break;

                case D_DISPLAY_NAME:
                    dialogMode = D_MOBILE;
                    showTextInput("Mobile Number", "", 320,
                                  TextField.PHONENUMBER);
                    return;

                case D_CALL_FIELD:
                    screenState = S_MAKE_CALL;
                    break;

                case D_RENAME_GROUP:
                    setPageState(P_GROUP);
                    break;

                case D_ENTER_CODE:
                    screenState = S_ACTIVATE;
                    break;

                case D_RESEND_FIELD:
                    screenState = S_RESEND;
                    break;

                case D_PRIVATE_USERNAME:
                    showContactMenu();
                    break;

                }

                display.setCurrent(this);
            } else if ( (pageState != -1) && (screenState != S_FORGET)
                       && (screenState != S_REGISTER_MAIN)) {

                // No popup and no text box: leave the form screen for the one it came from.
                switch (screenState) {

                case S_ADD_C:
                case S_MAKE_CALL:
                case S_INVITE_F:
                    returnToList();
                    screenState = S_MENU;
                    break;

                case S_ADD_MC:
                    // Adding a native contact returns to Add Contact from the roster, or to the
                    // chat it was started from.
                    if (rosterView.getActiveIndex() == -1) {
                        screenState = S_ADD_C;
                        break;
                    }
                    screenState = S_WRITE;
                    break;

                case S_EDIT_C:
                    // Contact details return to the chat popup when opened from a chat.
                    if (rosterView.getActiveIndex() != -1) {
                        showContactMenu();
                        break;
                    }
                    returnToList();
                    screenState = S_MENU;
                    break;

                case S_CREATE_ROOM:
                case S_SEARCH_ROOM:
                    showChatRooms();
                    break;

                case S_CON_TYPE:
                    screenState = S_REGISTER_MAIN;
                    break;

                case S_IM_EDIT:

                    // Back on IM setup during login disables that IM and resumes the checks at
                    // stage 3; during menu editing it returns to the IM menu.
                    if (loginStage == 0) {

                        switch (imService) {
                        case IM_MSN:
                            writeSetting(SET_MSN, 0);
                            break;
                        case IM_YAHOO:
                            writeSetting(SET_YAHOO, 0);
                            break;
                        case IM_AIM:
                            writeSetting(SET_AIM, 0);
                            break;
                        }

                        advanceLogin(3);
                        break;
                    }

                    if (loginStage == 2) {
                        loginStage = 4;
                        screenState = S_MENU;
                        buildIMMenu();
                    }

                    break;

                case S_RESEND:
                    screenState = S_ACTIVATE;
                    break;

                case S_CON:
                case S_CON_WEB:
                    selectionActive = false;
                    break;

                case S_FILE_LOAD:

                    // Back in the file browser after picking resets it to the list: state 0, no
                    // data and the Processing... status.
                    fileLoader.state = 0;
                    fileLoader.data = null;
                    fileLoader.status = "Processing...";

                    break;
                }

            } else {
                // Forgot Details and registration screens go back to the login screen.
                screenState = S_LOGIN;
                setPageState(P_NONE);
            }

            repaint();

        } else if (command == selectCmd) {

            // Select runs the highlighted popup item; items that cannot be chosen do nothing. The
            // branch is picked by pageState for popups with their own items, and by label for the
            // fixed roster, group, room, mail, settings and IM popups in the default case.
            Menu menu = getActiveMenu();

            // While an element of a web page is selected, Select acts on that element instead of
            // on a menu.
            if ( (menu != null) && (selectionActive == false)) {

                if (menu.isDisabled(menu.getSelectedIndex()) == false) {

                    String item = menu.getLabel(menu.getSelectedIndex());

                    switch (pageState) {

                    case P_CHAT_ROOM:

                        // Room list tags 1 to 5 are list actions: More Rooms, Search, Create Room,
                        // and the next and previous result pages; tag -1 rows join the room with
                        // that name.
                        if (activeMenu.getTag(activeMenu.getSelectedIndex()) != -1) {

                            if (activeMenu.getTag(activeMenu.getSelectedIndex()) == 1) {
                                searchRoomName = null;
                                showNotice("Chat Rooms", P_NONE, "Retrieving...");
                                client.requestChatRooms(null, -1, null);
                            } else
                                if (activeMenu.getTag(activeMenu.getSelectedIndex()) == 2) {
                                screenState = S_SEARCH_ROOM;
                                setPageState(P_NONE);

                            } else
                                if (activeMenu.getTag(activeMenu.getSelectedIndex()) == 3) {
                                searchRoomName = null;
                                screenState = S_CREATE_ROOM;
                                setPageState(P_NONE);

                            } else
                                if (activeMenu.getTag(activeMenu.getSelectedIndex()) == 4) {

                                showNotice("Chat Rooms", P_NONE, "Retrieving...");
                                // The page moves by one before the request, so page 1 asks for
                                // page 2; the last search name is repeated.
                                client.requestChatRooms(
                                        searchRoomName != null ?
                                        searchRoomName : null,
                                        ++chatRoomPage, null);
                            } else
                                if (activeMenu.getTag(activeMenu.getSelectedIndex()) == 5) {
                                showNotice("Chat Rooms", P_NONE, "Retrieving...");
                                client.requestChatRooms(
                                        searchRoomName != null ?
                                        searchRoomName : null,
                                        --chatRoomPage, null);
                            }

                            repaint();

                        } else {

                            // join the selected chat room

                            saveRecentItem(activeMenu.getLabel(activeMenu.getSelectedIndex()));

                            // Joining first remembers the room name in the recent list, then sends
                            // request 703 with the name; Back on the notice returns to the room
                            // list.
                            showNotice("Chat Rooms", P_CHAT_ROOM, "Joining chat room...");
                            client.send( (short) 703, activeMenu.getLabel(
                                    activeMenu.getSelectedIndex()));

                        }

                        break;

                    case P_PRESENCE:

                        int presence = PRESENCE_ONLINE;

                        // Maps the presence menu item icon, 10 to 14, to a server presence value.
                        // Any unexpected icon is treated as online.
                        switch (activeMenu.getIcon(activeMenu.getSelectedIndex())) {

                        case 10:
                            presence = PRESENCE_ONLINE;
                            break;
                        case 11:
                            presence = PRESENCE_AWAY;
                            break;
                        case 12:
                            presence = PRESENCE_BUSY;
                            break;
                        case 14:
                            presence = PRESENCE_OFFLINE;
                            break;
                        }

                        showNotice("Presence", P_NONE, "Changing Presence");
                        client.setPresence(presence);

                        break;
                    case P_CHAT:

                        // start the chat type chosen for the selected contact

                        if (activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("mig33 chat")) {
                            // The option chosen picks the chat transport for selectedContact, set
                            // when the Chat action built this popup.
                            rosterView.openChat(selectedContact, CHAT_MIG33, 1);
                        } else if (activeMenu.getLabel(activeMenu.getSelectedIndex()).equals(
                                "MSN chat")) {
                            rosterView.openChat(selectedContact, CHAT_MSN, 1);
                        } else
                            if (activeMenu.getLabel(activeMenu.getSelectedIndex())
                                .equals("Yahoo! chat")) {
                            rosterView.openChat(selectedContact, CHAT_YAHOO, 1);
                        } else if (activeMenu.getLabel(activeMenu.getSelectedIndex()).equals(
                                "AIM chat")) {
                            rosterView.openChat(selectedContact, CHAT_AIM, 1);
                        }

                        repaint();

                        break;
                    case P_IM_OPT:
                        // The chosen IM becomes imService and its sign-in menu opens.
                        if (activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("MSN")) {
                            imService = IM_MSN;
                        } else if (activeMenu.getLabel(activeMenu.getSelectedIndex())
                                   .equals("Yahoo!")) {
                            imService = IM_YAHOO;
                        } else if (activeMenu.getLabel(activeMenu.getSelectedIndex())
                                   .equals("AIM")) {
                            imService = IM_AIM;
                        }

                        buildIMMenu();

                        repaint();

                        break;
                    case P_SEND_PHOTO:

                        if (activeMenu.getLabel(activeMenu.getSelectedIndex())
                            .equals("From Camera")) {

                            try {

                                // The camera screen state is set and the form emptied before
                                // CameraCapture is created; a failure there shows an error that
                                // returns to the chat screen.
                                screenState = S_CAMERA;
                                pageState = P_NONE;
                                cameraForm.deleteAll();

                                cameraCapture = new CameraCapture(this);

                                display.setCurrent(cameraForm);

                            } catch (Exception error) {

                                showMessage(
                                        "Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. Please contact mig33 support to confirm. " +
                                        error.toString(), dialogMode, "Error", P_NONE,
                                        S_WRITE, P_ERROR);

                                repaint();

                            }

                        } else if (activeMenu.getLabel(activeMenu.getSelectedIndex())
                                   .equals("From Storage")) {
                            screenState = S_FILE_LOAD;
                            pageState = P_NONE;
                            // The file browser starts in mode 0 and is drawn by paint while
                            // screenState is S_FILE_LOAD.
                            fileLoader = new FileLoader(this);
                            fileLoader.mode = 0;
                            fileLoader.start();
                            repaint();
                        }

                        break;

                    case P_ROOM_CONF:

                        if (activeMenu.getLabel(activeMenu.getSelectedIndex())
                            .equals("View User's Profile")) {

                            RosterEntry chat = rosterView
                                            .getChat(rosterView.getActiveIndex());

                            // Profile view depends on the chat: a room (type 3) lists its users
                            // with request 707 and a group chat (type 2) fetches members with 754,
                            // both under D_ROOM_USERS; a private chat opens the partner's profile
                            // when the username is known.
                            if (chat.getChatType() == 3) {
                                dialogMode = D_ROOM_USERS;
                                showNotice("View User's Profile", getPageState(),
                                           "List room users");
                                client.send( (short) 707, chat.getRoomId());
                            } else if (chat.getChatType() == 2) {

                                dialogMode = D_ROOM_USERS;
                                showNotice("Group Chat", P_NONE, "Retrieving Info...");
                                client.send( (short) 754, chat.getRoomId());
                            } else {
                                if (chat.getUsername() != null) {
                                    showNotice("View Profile",
                                               getPageState(),
                                               "Retrieving Info...");
                                    client.requestUrl((byte) 2, chat.getUsername());
                                }
                            }

                            chat = null;

                        } else if (activeMenu.getLabel(activeMenu.getSelectedIndex())
                                   .equals("Invite User")) {
                            // The invite list holds roster contacts with a username who are not
                            // offline, leaving out the user's own name, read under the contactTree
                            // lock; an empty list shows a warning that returns to the chat popup.
                            activeMenu = new Menu(this, P_INVITE_USER,
                                                  "Invite User", 0);

                            synchronized (contactTree) {

                                int maxSize = contactTree.getItemCount();

                                for (int i = 0; i < maxSize; i++) {

                                    if ( (contactTree.itemAt(i).type() == ENTRY_CONTACT)
                                        && (contactTree.itemAt(i).asTextNode().getUsername() != null)
                                        && (contactTree.itemAt(i).asTextNode().getPresence() != PRESENCE_OFFLINE)
                                        && (contactTree.itemAt(i).asTextNode()
                                            .getUsername()
                                            .equals(ResponseListener.credentials[0]) == false)) {

                                        activeMenu.addItem(-1,
                                                              contactTree.itemAt(i)
                                                              .asTextNode().getUsername(),
                                                              (byte) 1, null, -1);

                                    }
                                }
                            }

                            if (activeMenu.getItemCount() == 0) {
                                showMessage(
                                        "None of your contacts are online.",
                                        dialogMode,
                                        "Warning", P_ROOM_CONF, screenState,
                                        P_ERROR);
                            } else {
                                setPageState(P_INVITE_USER);
                            }

                        } else if (activeMenu
                                 .getLabel(activeMenu.getSelectedIndex()).equals("Private Chat")) {
                            // Private chat and kick both fetch the room's users with 707;
                            // dialogMode tells the reply which list to build.
                            dialogMode = D_PRIVATE_CHAT;
                            showNotice("Private Chat", P_ROOM_CONF,
                                       "Retrieving...");
                            client.send( (short) 707, rosterView
                                    .getChat(rosterView.getActiveIndex()).getRoomId());
                        } else if (activeMenu.getLabel(activeMenu.getSelectedIndex())
                                   .equals("Kick User")) {
                            dialogMode = D_KICK_USER;
                            showNotice("Kick User", P_ROOM_CONF, "Retrieving...");
                            client.send( (short) 707, rosterView
                                    .getChat(rosterView.getActiveIndex()).getRoomId());
                        } else if (activeMenu.getLabel(activeMenu.getSelectedIndex())
                                   .equals("Leave Room")) {

                            showNotice("Leave Room", P_NONE, "Processing...");
                            client.send( (short) 704, rosterView
                                    .getChat(rosterView.getActiveIndex()).getRoomId());

                        } else if (activeMenu.getLabel(activeMenu.getSelectedIndex())
                                   .equals("Add to Contact List")) {

                            // A known username opens the add form prefilled with it; without one,
                            // members are fetched first and P_ROOM_USERS builds the form from the
                            // chosen name.
                            if (rosterView.getChat(rosterView.getActiveIndex()).getUsername() != null) {
                                generalScreen = new FormScreen("Add mig33 contact",
                                        S_ADD_MC,
                                        rosterView.getChat(rosterView
                                        .getActiveIndex()).getUsername());
                                screenState = S_ADD_MC;
                                setPageState(P_NONE);
                            } else {

                                // add group chat user
                                dialogMode = D_ADD_GROUP_USER;
                                showNotice("Group Chat", P_NONE, "Retrieving Info...");
                                client.send( (short) 754, rosterView
                                        .getChat(rosterView.getActiveIndex()).getRoomId());

                            }

                        } else if (activeMenu.getLabel(activeMenu.getSelectedIndex())
                                   .equals("Block User")) {
                            // Blocking asks first; D_BLOCK_USER makes Continue send it.
                            dialogMode = D_BLOCK_USER;
                            confirmMenu = new Menu(this, P_CONFIRM, "Block User", getPageState());
                            confirmMenu
                                    .setMessage("Are you sure you would like to block " +
                                       rosterView
                                            .getChat(rosterView.getActiveIndex()).getUsername() + " ?");
                            setPageState(P_CONFIRM);

                        } else if (activeMenu.getLabel(activeMenu.getSelectedIndex())
                                   .equals("Close Chat")) {

                            // Group chats (type 2) are left with request 753; other chats are
                            // closed locally.
                            if (rosterView.getChat(rosterView.getActiveIndex()).getChatType() == 2) {

                                showNotice("Leave Room", P_NONE, "Leaving group chat...");
                                client.send( (short) 753, rosterView
                                        .getChat(rosterView.getActiveIndex()).getRoomId());

                            } else {
                                rosterView.closeChat();
                                setPageState(P_NONE);
                            }

                        } else if (activeMenu.getLabel(activeMenu.getSelectedIndex())
                                   .equals("Send Photo")) {
                            // Photo sources can be chosen only when Utils reports file access or a
                            // camera.
                            activeMenu = new Menu(this, P_SEND_PHOTO, "Send Photo",
                                                  getPageState());
                            activeMenu.addItem(-1, "From Storage", Utils.supportsFileAccess() ?
                                          (byte) 1 : (byte) 2, null, -1);
                            activeMenu.addItem(-1, "From Camera", Utils.supportsCamera() ?
                                          (byte) 1 : (byte) 2, null, -1);
                            setPageState(P_SEND_PHOTO);
                        }

                        repaint();

                        break;

                    case P_KICK_USER:

                        showNotice("Kick User", P_NONE, "Request Kick...");
                        client.kickUser(activeMenu.getLabel(activeMenu.getSelectedIndex()),
                                 rosterView.getChat(rosterView.getActiveIndex()).getRoomId());

                        break;
                    case P_PRIVATE_CHAT:

                        // Row 0 asks for a name to type; other rows open a native chat with the
                        // listed user, also stored as attribute 57 as the typed path does.
                        if (activeMenu.getSelectedIndex() == 0) {

                            dialogMode = D_PRIVATE_USERNAME;

                            showTextInput("Enter Username", "", 320, 0);

                        } else {

                            TextNode chat = new TextNode(activeMenu.getLabel(activeMenu.getSelectedIndex()),
                                    1, 1, 0);
                            chat.setAttribute(57,
                                         activeMenu.getLabel(activeMenu.getSelectedIndex()));

                            rosterView.openChat(chat, 1, 1);

                            setPageState(P_NONE);

                            repaint();
                        }

                        break;

                    case P_INVITE_USER:
                        showNotice("Invite User", getPageState(),
                                   "Inviting user...");

                        // Room chats send no username and private chats send the partner's; the
                        // selected label is the invitee, and the room id is passed either way.
                        client.inviteUser(rosterView.getChat(rosterView.getActiveIndex()).getRoomId() != null ?
                                 null :
                                 rosterView.getChat(rosterView.getActiveIndex()).getUsername(),
                                 activeMenu.getLabel(activeMenu.getSelectedIndex()),
                                 rosterView.getChat(rosterView.getActiveIndex()).getRoomId());

                        break;
                    case P_USER_PROFILE:

                        showNotice("View Profile", getPageState(),
                                   "Retrieving Info...");

                        client.requestUrl((byte) 2, activeMenu.getLabel(activeMenu.getSelectedIndex()));

                        break;

                    case P_ROOM_USERS:

                        // Only the add-group-user flow acts on a picked name here; for profile
                        // listings the list is just shown.
                        if (dialogMode == D_ADD_GROUP_USER) {
                            generalScreen = new FormScreen("Add mig33 contact",
                                    S_ADD_MC, activeMenu.getLabel(activeMenu.getSelectedIndex()));
                            screenState = S_ADD_MC;
                            setPageState(P_NONE);
                        }

                        repaint();

                        break;

                    case P_CAMERA_MENU:

                        // Selected index 0 means device default and 1 to 8 the capture sizes,
                        // matching buildCameraMenu.
                        writeSetting(SET_CAMERA, activeMenu.getSelectedIndex());

                        setPageState(activeMenu.getParentState());

                        repaint();

                        break;

                    case P_WEB_MENU:

                        // Continue closes the menu and re-enters commandAction with continueCmd,
                        // which follows the selected page link; Close Window drops the page and
                        // returns to the roster.
                        if (!activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("Close Chat")
                            && !activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("Close Window")) {
                            if (activeMenu.getLabel(activeMenu.getSelectedIndex()).equals("Continue")) {
                                setPageState(P_NONE);
                                commandAction(continueCmd, this);
                            }
                        } else {
                            screenState = S_MENU;
                            setPageState(P_NONE);
                            pageSession = null;
                        }

                        repaint();

                        break;

                    default:

                        // Labels from the fixed popups are matched here, so a label changed in
                        // initUi or the Menu key code needs the matching test changed too.
                        if (item.compareTo("Chat") == 0) {

                            // chatType ends as the last IM option added, or CHAT_MIG33 when none.
                            // With two or more options the user picks; with one or none the chat
                            // opens at once with chatType. Example: a contact reachable only over
                            // IM_YAHOO opens a CHAT_YAHOO chat directly.
                            int chatType = CHAT_MIG33;

                            selectedContact = contactTree.itemAt(contactTree
                                    .getCursor()).asTextNode();
                            activeMenu = new Menu(this, P_CHAT, "Chat", getPageState());

                            if ( (selectedContact.getUsername() != null)
                                && (selectedContact.getPresence() != PRESENCE_OFFLINE)) {
                                activeMenu.addItem(-1, "mig33 chat", (byte) 1,
                                              null, -1);
                            }

                            if ( (msnChatEnabled)
                                && (selectedContact.getMsnName() != null)
                                && (selectedContact.getMsnPresence() != PRESENCE_OFFLINE)) {
                                activeMenu.addItem(-1, "MSN chat", (byte) 1, null,
                                              -1);
                                chatType = CHAT_MSN;
                            }

                            if ( (yahooChatEnabled)
                                && (selectedContact.getYahooName() != null)
                                && (selectedContact.getYahooPresence() != PRESENCE_OFFLINE)) {
                                activeMenu.addItem(-1, "Yahoo! chat", (byte) 1,
                                              null, -1);
                                chatType = CHAT_YAHOO;
                            }

                            if ( (aimChatEnabled)
                                && (selectedContact.getAimName() != null)
                                && (selectedContact.getAimPresence() != PRESENCE_OFFLINE)) {
                                activeMenu.addItem(-1, "AIM chat", (byte) 1,
                                              null, -1);
                                chatType = CHAT_AIM;
                            }

                            if (activeMenu.getItemCount() > 1) // start chat if only one
                                                    // option
                            {
                                setPageState(P_CHAT);
                            } else {
                                rosterView.openChat(selectedContact,
                                        chatType, 1);
                            }

                            repaint();

                        } else if (item.compareTo("Send Mail") == 0) {

                            // Send Mail asks for the text; D_SEND_MAIL makes Continue send it as
                            // type 9 to the contact.
                            selectedContact = contactTree.itemAt(contactTree
                                    .getCursor()).asTextNode();

                            dialogMode = D_SEND_MAIL;

                            showTextInput("Write Message:", null, 320, 0);

                            pageState = P_NONE;

                        } else if (item.compareTo("View Profile") == 0) {

                            String username = contactTree.itemAt(contactTree
                                    .getCursor()).asTextNode().getUsername();

                            if (username != null) {
                                showNotice("View Profile", getPageState(),
                                           "Retrieving Info...");
                                client.requestUrl((byte) 2, username);
                            }

                        } else if (item.compareTo("View Details") == 0) {

                            // The details form is built and filled before screenState changes, so
                            // paint keeps it because its screenType already matches. Fields are
                            // matched by label and left empty where the contact has no value.
                            selectedContact = contactTree.itemAt(contactTree
                                    .getCursor()).asTextNode();

                            generalScreen = new FormScreen("Contact Details",
                                    S_EDIT_C, null);

                            for (int i = 0; i < generalScreen.getItemCount(); i += 1) {

                                if (generalScreen.getItemType(i) == ITEM_TEXT) {

                                    if (generalScreen.getLabel(i).compareTo(
                                            "Display Name") == 0) {
                                        generalScreen.setValue(i, selectedContact
                                                                        .getDisplayName());
                                    } else if (generalScreen.getLabel(i).compareTo(
                                            "mig33 Username") == 0
                                            && selectedContact.getUsername() != null) {

                                        if (selectedContact
                                            .getUsername() != null) {

                                            generalScreen
                                                    .setValue(i,
                                                    selectedContact
                                                    .getUsername());
                                        }
                                    } else if (generalScreen.getLabel(i).compareTo(
                                            "Mobile Number") == 0) {
                                        if (selectedContact.getMobile() != null) {
                                            generalScreen.setValue(i, selectedContact.
                                                    getMobile());
                                        }
                                    } else
                                        if (generalScreen.getLabel(i).compareTo(
                                            "MSN Username") == 0) {
                                        if (selectedContact.getMsnName() != null) {
                                            generalScreen.setValue(i,
                                                    selectedContact.getMsnName());
                                        }
                                    } else
                                        if (generalScreen.getLabel(i).compareTo(
                                            "Yahoo! ID") == 0) {
                                        if (selectedContact.getYahooName() != null) {
                                            generalScreen.setValue(i,
                                                    selectedContact.getYahooName());
                                        }
                                    } else
                                        if (generalScreen.getLabel(i).compareTo(
                                            "AIM Username") == 0
                                            && selectedContact.getAimName() != null) {
                                        generalScreen.setValue(i,
                                                selectedContact.getAimName());
                                    }

                                }
                            }
                            screenState = S_EDIT_C;
                            setPageState(P_NONE);

                            repaint();

                        } else if (item.compareTo("Sign In") == 0) {

                            // Sign in and out use service codes 2, 4 and 3 for IM_MSN, IM_YAHOO
                            // and IM_AIM; sign-in also passes showOffline.
                            showNotice("Connect", getPageState(),
                                       "Connecting to " + getServiceName());
                            client.sendImCommand((short) 206,
                                    imService == IM_MSN ? 2 : imService ==
                                    IM_YAHOO ? 4 : 3, 1, showOffline);
                        } else if (item.compareTo("Sign Out") == 0) {

                            showNotice("Disconnect", getPageState(),
                                       "Disconnecting from " + getServiceName());

                            client.sendImCommand((short) 302,
                                    imService == IM_MSN ? 2 : imService ==
                                    IM_YAHOO ?
                                    4 : 3, -1, false);

                        } else if (item.compareTo("Add/Edit IM") == 0) {
                            // Editing IM details needs imDetails; without it request 905 is sent
                            // first. Otherwise the setup form is filled from the service's user
                            // and password fields, empty where missing.
                            loginStage = 2;

                            if (imDetails == null) {
                                showNotice("IM Details", getPageState(),
                                           "Retrieving Info...");
                                client.send((short) 905);
                            } else {

                                if (imService == IM_MSN) {

                                    generalScreen = new FormScreen("MSN Setup",
                                            S_IM_EDIT, "MSN");

                                    generalScreen
                                            .setCredentials(imDetails.
                                                         getString((short) 15) !=
                                               null ? imDetails.
                                               getString((short) 15) : "",
                                               imDetails.
                                               getString((short) 16) != null ?
                                               imDetails.
                                               getString((short) 16) : "");

                                } else if (imService == IM_YAHOO) {

                                    generalScreen = new FormScreen(
                                            "Yahoo! Setup",
                                            S_IM_EDIT, "Yahoo!");

                                    generalScreen
                                            .setCredentials(imDetails
                                                        .getString((short) 18) !=
                                               null ? imDetails
                                               .getString((short) 18) : "",
                                               imDetails
                                               .getString((short) 19) != null ?
                                               imDetails
                                               .getString((short) 19) : "");

                                } else if (imService == IM_AIM) {
                                    generalScreen = new FormScreen("AIM Setup",
                                            S_IM_EDIT, "AIM");

                                    generalScreen
                                            .setCredentials(imDetails.
                                                         getString((short) 21) !=
                                               null ? imDetails.
                                               getString((short) 21) : "",
                                               imDetails.
                                               getString((short) 22) != null ?
                                               imDetails.
                                               getString((short) 22) : "");

                                }

                                screenState = S_IM_EDIT;

                                setPageState(P_NONE);

                                repaint();
                            }

                        } else if (item.compareTo("Open Chat Rooms") == 0) {
                            searchRoomName = null;
                            // The room list is cleared and requested again, with the recent room
                            // names attached.
                            chatRooms.removeAllElements();
                            showNotice("Chat Rooms", P_NONE, "Retrieving...");
                            client.requestChatRooms(null, -1, loadRecentItems());
                        } else if (item.compareTo("Open Mail") == 0) {
                            openSession(mailUrl, null, S_CON_WEB);
                            repaint();
                        } else if (item.compareTo("Expand") == 0) {
                            // Expand and Collapse change the cursor group under the contactTree
                            // lock; Collapse also asks for a redraw.
                            synchronized (contactTree) {

                                contactTree.setCollapsed(false, contactTree
                                                       .getCursor());
                            }

                            setPageState(P_NONE);

                            repaint();

                        } else if (item.compareTo("Collapse") == 0) {
                            synchronized (contactTree) {

                                contactTree.setCollapsed(true, contactTree
                                              .getCursor());
                                contactTree.setNeedsRedraw(true);

                            }

                            setPageState(P_NONE);

                            repaint();

                        } else if (item.compareTo("Delete Contact") == 0) {
                            // Delete asks first; the text adds a desktop IM note when the contact
                            // has an IM name, and Continue with D_DEL_C sends request 406.
                            dialogMode = D_DEL_C;

                            selectedContact = contactTree.itemAt(contactTree
                                    .getCursor()).asTextNode();

                            confirmMenu = new Menu(this, P_CONFIRM, "Delete Contact",
                                                 getPageState());
                            confirmMenu
                                    .setMessage("You are about to delete \"" +
                                       selectedContact.getDisplayName() +
                                       "\" " +
                                       "from your contact list." +
                                       ( (selectedContact.getMsnName() == null)
                                        &&
                                        (selectedContact.getYahooName() == null)
                                        &&
                                        (selectedContact.getAimName() == null) ?
                                        "" :
                                        "" +
                                        "This will also delete this contact from your desktop IM."));

                            setPageState(P_CONFIRM);

                            repaint();

                        } else if (item.compareTo("Delete Group") == 0) {
                            // A group can be deleted only when its contact count is 0 and it is
                            // not the last group; otherwise a warning returns to the group popup.
                            selectedGroup = contactTree.itemAt(contactTree
                                    .getCursor()).asTagNode();

                            if (selectedGroup.getContactCount() == 0) {

                                if (contactTree.getGroups().size() > 1) {
                                    dialogMode = D_DEL_GROUP;
                                    confirmMenu = new Menu(this, P_CONFIRM, "Delete Group",
                                                         getPageState());
                                    confirmMenu
                                            .setMessage("You are about to delete the group \"" +
                                               selectedGroup
                                                    .getName() +
                                               "\" from your contact list.");
                                    setPageState(P_CONFIRM);
                                } else {
                                    showMessage(
                                            "You must have at least one group.",
                                            dialogMode, "Warning", P_GROUP,
                                            screenState, P_ERROR);
                                }

                            } else {
                                showMessage(
                                        "Group must be empty and must not contain hidden contacts.",
                                        dialogMode, "Warning", P_GROUP,
                                        screenState, P_ERROR);
                            }
                            repaint();

                        } else if (item.compareTo("Exit") == 0) {

                            // Exit from a roster popup logs out with request 300 instead of
                            // quitting.
                            showNotice("Logout", P_NONE, "Logging Out...");
                            client.send((short) 300);

                        } else if (item.compareTo("About mig33") == 0) {

                            screenState = S_ABOUT;
                            setPageState(P_NONE);

                            repaint();

                        } else if (item.compareTo("Make Call") == 0) {

                            // Make Call needs an activated account. The form is built before paint
                            // sees the state, so it is kept; Destination Number takes the
                            // contact's mobile and Origin Number takes originNumber. When the
                            // destination was filled, selection moves from the origin field to the
                            // next button.
                            if (accountActivated) {

                                boolean ok = false;

                                screenState = S_MAKE_CALL;

                                setPageState(P_NONE);

                                generalScreen = new FormScreen("Make Call",
                                        S_MAKE_CALL, null);

                                Union entry = contactTree.itemAt(contactTree.getCursor());

                                for (int i = 0; i < generalScreen.getItemCount(); i += 1) {

                                    if (generalScreen.getItemType(i) == ITEM_TEXT) {

                                        if ( (generalScreen.getLabel(i) != null) &&
                                            (generalScreen.getLabel(i)
                                             .equals("Destination Number"))) {
                                            if ( (entry.type() == ENTRY_CONTACT)
                                                && (entry.asTextNode().getMobile() != null)) {
                                                generalScreen
                                                        .setValue(i, entry.asTextNode().getMobile());

                                                ok = true;
                                            }
                                        } else
                                            if ( (generalScreen.getLabel(i) != null) &&
                                                (generalScreen.getLabel(i)
                                                 .equals("Origin Number"))) {

                                            generalScreen
                                                    .setValue(i, originNumber);

                                            if (ok == true) {

                                                // move the selection to the next button
                                                while (generalScreen.getItemType(i) !=
                                                        ITEM_BUTTON) {
                                                    i += 1;
                                                }

                                                generalScreen.setSelectedIndex(i);

                                            }

                                        }

                                    }
                                }

                            } else {
                                // Not activated: contactFlag true makes the activation screen's
                                // Remind me later return to the roster instead of the login steps.
                                contactFlag = true;
                                confirmMenu = new Menu(this, P_CONFIRM, "Info",
                                                     getPageState());
                                confirmMenu
                                        .setMessage("You need to activate your account first.");
                                setPageState(P_CONFIRM);
                                dialogMode = D_ACTIVATE;
                            }

                            repaint();

                        } else if (item.compareTo("Add Contact") == 0) {

                            screenState = S_ADD_C;
                            setPageState(P_NONE);
                            repaint();

                        } else if (item.compareTo("Invite Friend") == 0) {

                            screenState = S_INVITE_F;
                            setPageState(P_NONE);
                            repaint();
                        } else if (item.compareTo("My Scrapbook") == 0) {

                            if (scrapbookUrl == null) {
                                showNotice("My Scrapbook", getPageState(),
                                           "Retrieving Info...");
                                client.requestUrl((byte) 1, null);
                            } else {
                                openSession(scrapbookUrl, null, S_CON_WEB);
                                repaint();
                            }
                        } else if (item.compareTo("mig33 Community") == 0) {

                            if (communityUrl == null) {
                                showNotice("mig33 Community", getPageState(),
                                           "Retrieving Info...");
                                client.requestUrl((byte) 5, null);
                            } else {
                                openSession(communityUrl, null, S_CON_WEB);
                                repaint();
                            }
                        } else
                            if ( (item.compareTo("Add Group") == 0) ||
                                (item.compareTo("Rename Group") == 0)) {
                            // Add and rename share the text box; rename remembers the cursor group
                            // for the request.
                            if (item.compareTo("Add Group") == 0) {
                                dialogMode = D_ADD_GROUP;
                            } else if (item.compareTo("Rename Group") == 0) {
                                dialogMode = D_RENAME_GROUP;
                                selectedGroup = contactTree.itemAt(contactTree.getCursor()).asTagNode();
                            }

                            setPageState(P_NONE);

                            showTextInput(item.equals("Add Group") ?
                                          "Group Name" :
                                          "New Group Name", "", 320, 0);

                        } else if (item.compareTo("Send SMS") == 0) {
                            // SMS takes two steps: the text, up to 160 characters, then the
                            // number, prefilled with the contact's mobile when the cursor is on a
                            // contact.
                            if (accountActivated) {
                                dialogMode = D_SMS_TEXT;
                                selectedContact = null;
                                selectedGroup = null;
                                if (contactTree.itemAt(contactTree.getCursor()).type() ==
                                    ENTRY_CONTACT) {
                                    selectedContact = contactTree.itemAt(
                                            contactTree.getCursor()).asTextNode();
                                }
                                setPageState(P_NONE);
                                showTextInput("SMS Message:", "", 160, 0);
                            } else {
                                contactFlag = true;
                                dialogMode = D_ACTIVATE;
                                confirmMenu = new Menu(this, P_CONFIRM, "Info",
                                                     getPageState());
                                confirmMenu
                                        .setMessage("You need to activate your account first.");
                                setPageState(P_CONFIRM);
                                repaint();
                            }

                        } else if (item.compareTo("Settings") == 0) {

                            // Settings refreshes the connection item from Main.connectionType each
                            // time it opens.
                            setPageState(P_SETTINGS);

                            settingsMenu.resetSelection();

                            settingsMenu
                                    .setItem(3, -1, "Current Conn.",
                                         (byte) 2,
                                         Main.connectionType ==
                                         Main.HTTP ? "HTTP" : "TCP",
                                         -1);

                            repaint();

                        } else if (item.compareTo("Move to Group") == 0) {

                            // Move to Group remembers the contact and opens the group picker;
                            // Finish then sends the move.
                            selectedContact = contactTree.itemAt(contactTree
                                    .getCursor()).asTextNode();

                            buildGroupPicker("Add to Group", getPageState());

                            setPageState(P_GROUP_MAIN);

                            repaint();

                        } else if (item.compareTo("Set Presence") == 0) {

                            // Presence items carry icon ids 10, 11, 12 and 14, which P_PRESENCE
                            // maps back to presence codes.
                            activeMenu = new Menu(this, P_PRESENCE, "Presence", P_NONE);

                            activeMenu.addItem(10,
                                         "Online", (byte) 1, null, -1);
                            activeMenu.addItem(11, "Away",
                                          (byte) 1, null, -1);
                            activeMenu.addItem(12, "Busy",
                                          (byte) 1, null, -1);
                            activeMenu.addItem(14,
                                          "Appear Offline", (byte) 1, null,
                                          -1);

                            setPageState(P_PRESENCE);

                            repaint();

                        } else if (item.compareTo("Other IM") == 0) {
                            activeMenu = new Menu(this, P_IM_OPT, "IMs", P_NONE);
                            activeMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                            activeMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                            activeMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                            setPageState(P_IM_OPT);
                            repaint();

                        } else if (item.compareTo("Save Password") == 0) {
                            // toggle
                            writeSetting(SET_SAVE_PASSWORD, readSetting(SET_SAVE_PASSWORD) == 1 ?
                                          0 : 1);
                            // The label is re-read from the store after the toggle, so it shows
                            // what was stored.
                            settingsMenu.setItem(0, -1, "Save Password",
                                           (byte) 1,
                                           readSetting(SET_SAVE_PASSWORD) == 1 ? "ON" :
                                           "OFF", -1);

                            setPageState(P_SETTINGS);

                            repaint();

                        } else if (item.compareTo("Sound") == 0) {
                            // toggle
                            writeSetting(SET_SOUND,
                                         readSetting(SET_SOUND) == 1 ?
                                         0 : 1);
                            settingsMenu.setItem(1, -1, "Sound", (byte) 1,
                                           readSetting(SET_SOUND) == 1 ?
                                           "ON" : "OFF", -1);

                            setPageState(P_SETTINGS);

                            repaint();

                        } else if (item.compareTo("My Account") == 0) {

                            // Account and profile pages are requested with codes 4 and 3 the first
                            // time, then opened from the cached address.
                            if (accountUrl == null) {
                                showNotice("My Account", getPageState(),
                                           "Retrieving Info...");
                                client.requestUrl((byte) 4, null);
                            } else {
                                openSession(accountUrl, null, S_CON_WEB);
                                repaint();
                            }
                        } else if (item.compareTo("My Profile") == 0) {

                            if (profileUrl == null) {
                                showNotice("My Profile", getPageState(),
                                           "Retrieving Info...");
                                client.requestUrl((byte) 3, null);
                            } else {
                                openSession(profileUrl, null, S_CON_WEB);
                                repaint();
                            }
                        }

                        else if (item.compareTo("Remove IM") == 0) {
                            // Removing an IM asks first; Back on the confirm rebuilds the IM menu.
                            dialogMode = D_REMOVE_IM;
                            confirmMenu = new Menu(this, P_CONFIRM,
                                                 "Remove IM", P_IM);
                            confirmMenu.setMessage("Removing " + getServiceName() +
                                        " IM will " +
                                        "remove all " + getServiceName() +
                                        " contacts as well as your login details for that messenger.");
                            setPageState(P_CONFIRM);
                            repaint();
                        } else if (item.compareTo("Blocked Users") == 0) {
                            // The blocked list is requested with the settings popup as the
                            // notice's parent.
                            showNotice("Blocked Users", getPageState(),
                                       "Retrieving...");
                            client.requestBlockedUsers();
                        } else if ( (item.compareTo("Camera Settings") == 0) ||
                                   (item.compareTo("Camera Retest") == 0)) {

                            // Retest clears the stored calibration so the sizes are tried again.
                            // Without a calibration the test runs on the background thread:
                            // cameraTesting is set, a progress popup shows 10%, and notify wakes
                            // run(). With one stored, the size menu opens at once.
                            if (item.compareTo("Camera Retest") == 0) {
                                writeSetting(SET_CALIBRATION, 0);
                            }

                            cameraStep = 1;

                            if (readSetting(SET_CALIBRATION) == 0) {

                                // perform a calibration
                                cameraTesting = true;

                                activeMenu = new Menu(this, P_CAMERA_RESIZE,
                                        "Camera Settings", P_SETTINGS);
                                activeMenu.setMessage("Please wait.. " +
                                              (cameraStep * 10) + "%");

                                setPageState(P_CAMERA_RESIZE);

                                synchronized (this) {
                                    try {
                                        notify();
                                    } catch (Exception ex) {
                                    }
                                }

                            } // calibration already performed
                            else {
                                buildCameraMenu();
                                repaint();
                            }

                        }

                        break;
                    }

                }

            } else {

                // A selected page element is submitted instead of a menu item.
                pageSession.submit();
                selectionActive = false;
                repaint();

            }

        } else if (command == writeCmd) {

            // Write opens a new message box with Send and Back; D_WRITE makes Send deliver it to
            // the active chat.
            dialogMode = D_WRITE;
            setPageState(P_NONE);
            inputBox = new TextBox("", "", 320, 0);
            inputBox.addCommand(sendCmd);
            inputBox.addCommand(backCmd);
            inputBox.setCommandListener(this);
            inputBox.setTitle("Write Message:");

            display.setCurrent(inputBox);

            defaultCommand = sendCmd;

        } else if ( (command == continueCmd) || (command == sendCmd)) {

            // Continue on a popup acts on dialogMode; cases that send a request show a notice and
            // return, the rest repaint.
            if (pageState > P_NONE) {

                switch (dialogMode) {

                case D_ANNOUNCE:
                    // The announcement is cleared so it does not show again, then login continues
                    // at stage 3.
                    announcementText = null;
                    setPageState(P_NONE);
                    dialogMode = D_NONE;
                    advanceLogin(3);

                    break;

                case D_RESEND_FIELD:
                    // Resend reads the number still held in the last text box.
                    if ( (inputBox.getString() != null)
                        && (inputBox.getString().length() > 0)) {
                        stripTrailingNull();
                        showNotice("Resend Code", P_NONE, "Requesting Activation Code...");
                        client.send( (short) 205, inputBox.getString());
                    }
                    return;

                case D_CAMERA_ERROR:
                case D_RELOGIN_WEB:

                    setPageState(P_NONE);

                    break;

                case D_ACTIVATE_REMINDER:
                    // An activation reminder from login continues with stage 1; from the menu it
                    // returns to the roster.
                    if (!contactFlag) {
                        advanceLogin(1);
                        break;
                    }
                    contactFlag = false;
                    screenState = S_MENU;
                    setPageState(P_NONE);
                    break;

                case D_SETTINGS_NOTICE:
                    setPageState(P_SETTINGS);
                    break;

                case D_LOGIN_CONTINUE:
                    advanceLogin(1);
                    break;

                case D_DEL_C:
                    showNotice("Delete Contact", P_NONE, "Processing...");
                    client.send( (short) 406,
                             selectedContact.getId());
                    return;

                case D_DEL_GROUP:
                    showNotice("Delete Group", P_NONE, "Processing...");
                    client.send( (short) 409, selectedGroup.getId());
                    return;

                case D_ACTIVATE:
                    screenState = S_ACTIVATE;
                    setPageState(P_NONE);
                    break;

                case D_CALL_CONFIRM:

                    // call back with given credit

                    showNotice("Make Call", P_NONE, "Request Call Back...");

                    // Call-back passes smsText and callBackNumber with mode 0, where the Make Call
                    // form passes mode 1.
                    client.makeCall(smsText, callBackNumber, 0);

                    break;

                case D_REMOVE_IM:
                    // Removal sends empty user and password fields for the service; loginStage 3
                    // marks it.
                    loginStage = 3;

                    if (imDetails == null) {
                        imDetails = new Message( (short) 906);
                    }

                    if (imService == IM_MSN) {
                        showNotice("Remove IM", getPageState(),
                                   "Remove MSN...");
                        imDetails.addField(new TypedValue(
                                (short) 15, ""));
                        imDetails.addField(new TypedValue(
                                (short) 16, ""));
                    } else if (imService == IM_YAHOO) {
                        showNotice("Remove IM", getPageState(),
                                   "Remove YAHOO...");
                        imDetails.addField(new TypedValue(
                                (short) 18, ""));
                        imDetails.addField(new TypedValue(
                                (short) 19, ""));
                    } else if (imService == IM_AIM) {
                        showNotice("Remove IM", getPageState(),
                                   "Remove AIM...");
                        imDetails.addField(new TypedValue(
                                (short) 21, ""));
                        imDetails.addField(new TypedValue(
                                (short) 22, ""));
                    }

                    client.sendImSettings();

                    break;

                case D_BLOCK_USER:
                    showNotice("Block User", P_ROOM_CONF, "Processing...");
                    client.setBlocked(rosterView
                             .getChat(rosterView.getActiveIndex()).getUsername(), true);
                    break;

                case D_PRIVATE_USERNAME:

                    if ( (inputBox.getString() != null)
                        && (inputBox.getString().length() > 0)) {

                        // Typed private-chat names are lowercased and opened as native chats.
                        TextNode chat = new TextNode(inputBox.getString().toLowerCase(),
                                1, 1, 0);

                        chat.setAttribute(57,
                                     inputBox.getString().toLowerCase());
                        rosterView.openChat(chat, 1, 1);

                        display.setCurrent(this);

                    }

                    break;

                case D_INFO:
                    // The info popup returns to the state recorded when showMessage built it.
                    setPageState(infoMenu.getParentState());
                    break;

                case D_CONTINUE:
                    // Closes the popup and runs Continue again for the screen underneath.
                    setPageState(P_NONE);
                    commandAction(continueCmd, this);

                    break;
                }

                repaint();

            } else if (this.display.getCurrent() == inputBox) {

                // Continue from a text box, picked by dialogMode. Branches that open another box
                // or a notice return; the others break, put the canvas back and repaint.
                switch (dialogMode) {

                case D_ADD_GROUP:
                case D_SEND_MAIL:
                case D_RENAME_GROUP:

                    // Empty input does nothing and leaves the box in front; otherwise the request
                    // goes out under a progress notice.
                    if ( (inputBox.getString() != null)
                        && (inputBox.getString().length() > 0)) {

                        if (dialogMode == D_ADD_GROUP) {

                            showNotice("Add Group", P_NONE, "Processing...");

                            client.addGroup(inputBox.getString());

                        } else if (dialogMode == D_RENAME_GROUP) {

                            showNotice("Update", P_NONE, "Processing...");

                            client.renameGroup(inputBox.getString(),
                                     selectedGroup.getId());
                        } else if (dialogMode == D_SEND_MAIL) {
                            showNotice("Send Mail", P_NONE, "Processing...");
                            client.sendMessage( (short) 9,
                                     selectedContact.getUsername(), selectedContact.getId(),
                                     inputBox.getString(), null);
                        }

                    }

                    return;

                case D_SMS_TEXT:
                    // The text is kept in smsText while the number is asked for.
                    smsText = inputBox.getString();
                    dialogMode = D_SMS_NUMBER;
                    showTextInput("Mobile Number", selectedContact != null &&
                                  selectedContact.getMobile() != null ?
                                  selectedContact.getMobile() : "",
                                  320, TextField.PHONENUMBER);

                    return;

                case D_SMS_NUMBER:
                    if ( (inputBox.getString() != null)
                        && (inputBox.getString().length() > 0)) {
                        stripTrailingNull();
                        showNotice("SMS", P_NONE, "Sending SMS...");
                        client.sendMessage( (short) 2, inputBox.getString(), -1, smsText, null);
                    }

                    return;

                case D_MOBILE:
                    // The mobile number loses a trailing NUL and is held in smsText while the
                    // display name is asked for.
                    if ( (inputBox.getString().length() > 0)) {
                        stripTrailingNull();
                        smsText = inputBox.getString();
                        dialogMode = D_DISPLAY_NAME;
                        showTextInput("Display Name", "", 320, 0);

                    }

                    return;

                case D_DISPLAY_NAME:

                    // With more than one group the picker opens and Finish adds the contact,
                    // reading the display name still in inputBox; with one group it is added there
                    // at once.
                    if (buildGroupPicker("Add to Group", getPageState()) > 1) {
                        setPageState(P_GROUP_MAIN);
                        break;
                    }

                    showNotice("Add Contact", P_NONE, "Processing...");
                    client.addContact(inputBox.getString(),
                             smsText, null, null, null, null,
                             addToGroupMenu.getTag(0), false);

                    return;

                case D_CALL_FIELD:
                case D_LOGIN_FIELD:
                case D_DETAILS_FIELD:
                case D_RESEND_FIELD:
                case D_FORGOT_FIELD:
                case D_IM_FIELD:
                case D_FIELD:

                    // Form fields: the value goes back into the selected item, lowercased for
                    // Username and with a trailing NUL removed otherwise.
                    if (inputBox.getTitle().equals("Username")) {
                        generalScreen.setValue(generalScreen.getSelectedIndex(),
                                inputBox.getString().toLowerCase());
                        break;
                    }

                    stripTrailingNull();

                    generalScreen.setValue(generalScreen.getSelectedIndex(), inputBox
                            .getString());

                    break;

                case D_WRITE:

                    // send the message to the active chat

                    String text = inputBox.getString().trim();

                    // Blank messages after trimming leave the box open. Otherwise the text is
                    // added to the chat as the user's own line and sent: room chats by room id,
                    // contact chats to the IM name for the chat's type, other chats to the
                    // username.
                    if (text.length() > 0) {

                        synchronized (rosterView) {

                            RosterEntry chat = rosterView
                                    .getChat(rosterView.getActiveIndex());

                            chat.addMessage(0, ResponseListener.credentials[0], text);

                            if (chat.getRoomId() != null) {
                                client.sendRoomMessage((short) chat.getImType(), chat.getRoomId(),
                                         text, chat.getChatType(), null);
                            } else if (chat.getContactId() != -1) {

                                String user = null;

                                switch (chat.getImType()) {

                                case CHAT_MIG33:
                                    user = chat.getUsername();
                                    break;
                                case CHAT_MSN:
                                    user = chat.getMsnName();
                                    break;
                                case CHAT_AIM:
                                    user = chat.getAimName();
                                    break;
                                case CHAT_YAHOO:
                                    user = chat.getYahooName();
                                    break;

                                }

                                client.sendMessage((short) chat.getImType(), user,
                                         chat.getContactId(), text, null);

                            } else if (chat.getUsername() != null) {
                                client.sendMessage((short) chat.getImType(), chat.getUsername(),
                                         -1, text, null);
                            }

                        }

                        screenState = S_WRITE;

                        break;

                    }

                    return;

                case D_ENTER_CODE:
                    if ( (inputBox.getString() != null)
                        && (inputBox.getString().length() > 0)) {
                        showNotice("Activate Account", P_NONE, "Processing...");
                        client.send( (short) 204,
                                 inputBox.getString());
                    }
                    break;

                case D_ADD_IM_CONTACT:

                    if ( (inputBox.getString() != null)
                        && (inputBox.getString().length() > 0)) {

                        // The name goes into the addContact argument position for the service
                        // named by the selected form item.
                        if (generalScreen.getLabel(generalScreen.getSelectedIndex()).equals("MSN")) {
                            showNotice("Add Contact", P_NONE, "Processing...");
                            client.addContact(null, null, null, null,
                                     inputBox.getString().trim(), null, -1,
                                     false);
                        } else if (generalScreen.getLabel(generalScreen.getSelectedIndex())
                                   .equals("Yahoo!")) {
                            showNotice("Add Contact", P_NONE, "Processing...");
                            client.addContact(null, null, null, null, null,
                                     inputBox.getString().trim(), -1, false);
                        } else if (generalScreen.getLabel(generalScreen.getSelectedIndex())
                                   .equals("AIM")) {
                            showNotice("Add Contact", P_NONE, "Processing...");
                            client.addContact(null, null, null,
                                     inputBox.getString().trim(), null, null, -1,
                                     false);
                        }

                    }

                    return;

                case D_WEB_INPUT:

                    if ( (inputBox.getString() != null)
                        && (inputBox.getString().length() > 0)) {
                        // Page input is submitted and the canvas returns; empty input keeps the
                        // box open.
                        pageSession.submitInput(inputBox.getString());
                        break;
                    }

                    return;

                case D_EDIT:

                    // Username fields are stored lowercased.
                    if (!generalScreen.getLabel(generalScreen.getSelectedIndex())
                        .equals("mig33 Username") &&
                        !generalScreen.getLabel(generalScreen.getSelectedIndex())
                        .equals("Recipient username")) {
                        generalScreen.setValue(generalScreen.getSelectedIndex(), inputBox.getString());
                        break;
                    }

                    generalScreen.setValue(generalScreen.getSelectedIndex(),
                                        inputBox.getString().toLowerCase());
                    break;
                }

                display.setCurrent(this);

                repaint();

            } else {

                // Continue on a form screen: buttons that open other screens or text boxes are
                // handled by label first; other buttons validate the whole form and send the
                // screen's request.
                switch (screenState) {

                case S_ADD_C:
                case S_ADD_MC:
                case S_EDIT_C:
                case S_CREATE_ROOM:
                case S_CON_TYPE:
                case S_FORGET:
                case S_LOGIN:
                case S_MAKE_CALL:
                case S_IM_EDIT:
                case S_INVITE_F:
                case S_SEARCH_ROOM:
                case S_RESEND:
                case S_ACTIVATE:

                    // A fresh error popup is made so validation can set its text; it is shown only
                    // if a check fails.
                    errorMenu = new Menu(this, P_ERROR, "Error", P_NONE);

                    if (generalScreen.getLabel(generalScreen.getSelectedIndex())
                        .compareTo("Help?") == 0) {

                        // Help requests use codes 4, 2 and 1 for calls, room creation and room
                        // search.
                        if (screenState == S_MAKE_CALL) {
                            showNotice("Make Call", P_NONE, "Retrieving help...");
                            client.requestHelp(4);
                        } else if (screenState == S_CREATE_ROOM) {
                            showNotice("Create Room", P_NONE, "Retrieving help...");
                            client.requestHelp(2);
                        } else if (screenState == S_SEARCH_ROOM) {
                            showNotice("Search Room", P_NONE, "Retrieving help...");
                            client.requestHelp(1);

                        }

                    } else if (generalScreen.getLabel(generalScreen.getSelectedIndex())
                               .equals("mig33")) {
                        // This button switches Add Contact to the native-contact form.
                        screenState = S_ADD_MC;
                    } else {

                        if ( (generalScreen.getLabel(generalScreen.getSelectedIndex())
                             .equals("Mobile Number"))
                            && (generalScreen.getItemType(generalScreen.getSelectedIndex()) == ITEM_BUTTON)) {
                            dialogMode = D_MOBILE;
                            showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
                            return;
                        }

                        if (generalScreen.getLabel(generalScreen.getSelectedIndex())
                                   .equals("MSN")) {
                            dialogMode = D_ADD_IM_CONTACT;
                            showTextInput("MSN Username", "", 320, 0);
                            return;
                        }

                        if (generalScreen.getLabel(generalScreen.getSelectedIndex())
                                   .equals("AIM")) {
                            dialogMode = D_ADD_IM_CONTACT;
                            showTextInput("AIM Username", "", 320, 0);
                            return;
                        }

                        if ( (generalScreen.getLabel(generalScreen.getSelectedIndex())
                                    .equals("Yahoo!")) &&
                                   (screenState == S_ADD_C)) {
                            dialogMode = D_ADD_IM_CONTACT;
                            showTextInput("Yahoo! ID", "", 320, 0);
                            return;
                        }

                        if (generalScreen.getLabel(generalScreen.getSelectedIndex())
                                   .equals("Connection Type")) {
                            screenState = S_REGISTER_MAIN;
                            repaint();
                            return;
                        }

                        if (generalScreen.getLabel(generalScreen.getSelectedIndex())
                                   .equals("Enter Code")) {
                            dialogMode = D_ENTER_CODE;
                            showTextInput("Enter Code", "", 320, TextField.NUMERIC);
                            return;
                        }

                        if (generalScreen.getLabel(generalScreen.getSelectedIndex())
                                   .equals("Resend Code")) {
                            screenState = S_RESEND;
                        } else
                            if (generalScreen.getLabel(generalScreen.getSelectedIndex())
                                .equals("Remind me later")) {
                            // Remind me later continues login at stage 2, or returns to the roster
                            // when activation was opened from the menu.
                            if (contactFlag == false) {
                                advanceLogin(2);
                            } else {
                                contactFlag = false;
                                screenState = S_MENU;
                            }
                        } else
                            if (!generalScreen.getLabel(generalScreen.getSelectedIndex())
                                .equals("Forgot Details")) {

                            boolean valid = true;
                            boolean shareMobile = false;

                            String username = null;
                            String password = null;
                            String mobile = null;
                            String destination = null;
                            String origin = null;
                            String roomName = null;
                            String nativeName = null;
                            String displayName = null;
                            String msnName = null;
                            String aimName = null;
                            String yahooName = null;
                            String server = null;
                            String port = null;

                            // Scans the items in order: text and password items are read by label,
                            // and a required one left empty stops the scan with an error text,
                            // while check boxes are read by their value. Settings check boxes are
                            // saved as they are met, even if a later item fails.
                            for (int i = 0; i < generalScreen.getItemCount(); i++) {

                                if (generalScreen.getItemType(i) == ITEM_TEXT) {

                                    if ( (generalScreen.getLabel(i)
                                          .equals("Username")) ||
                                        (generalScreen.getLabel(i)
                                         .equals("Recipient username"))) {
                                        if ( (generalScreen.getValue(i) == null)
                                            || (generalScreen.getValue(i).length() <= 0)) {
                                            valid = false;
                                            errorMenu.setText("Username is required.");
                                            break;
                                        }

                                        username = generalScreen.getValue(i);

                                        // On login the user name is also the native name sent with
                                        // the password.
                                        if (screenState == S_LOGIN) {
                                            nativeName = generalScreen.getValue(i);
                                        }

                                    }

                                    else
                                        if ( (generalScreen.getLabel(i)
                                              .equals("Display Name")) ||
                                            (generalScreen.getLabel(i)
                                             .equals("Your name"))) {

                                        if ( (generalScreen.getValue(i) == null)
                                            || (generalScreen.getValue(i).length() <= 0)) {
                                            valid = false;
                                            errorMenu
                                                    .setText(generalScreen.getLabel(i)
                                                    + " is required.");
                                            break;
                                        }

                                        displayName = generalScreen.getValue(i);

                                    } else
                                        if (generalScreen.getLabel(i)
                                            .equals("mig33 Username")) {

                                        if ( (generalScreen.getValue(i) != null)
                                            && (generalScreen.getValue(i).length() > 0)) {
                                            nativeName = generalScreen.getValue(i);

                                        } else {

                                            // The native username and mobile number are optional
                                            // only on the contact details screen.
                                            if (screenState != S_EDIT_C) {
                                                valid = false;
                                                errorMenu
                                                        .setText(
                                                        "mig33 Username is required.");
                                                break;
                                            }
                                        }

                                    } else
                                        if (generalScreen.getLabel(i)
                                            .equals("MSN Username")) {

                                        if ( (generalScreen.getValue(i) != null)
                                            && (generalScreen.getValue(i).length() > 0)) {
                                            msnName = generalScreen.getValue(i);
                                        }

                                    } else
                                        if (generalScreen.getLabel(i)
                                            .equals("AIM Username")) {

                                        if ( (generalScreen.getValue(i) != null)
                                            && (generalScreen.getValue(i).length() > 0)) {
                                            aimName = generalScreen.getValue(i);
                                        }

                                    } else
                                        if (generalScreen.getLabel(i).equals("Yahoo! ID")) {

                                        if ( (generalScreen.getValue(i) != null)
                                            && (generalScreen.getValue(i).length() > 0)) {
                                            yahooName = generalScreen.getValue(i);
                                        }

                                    } else
                                        if (generalScreen.getLabel(i)
                                            .equals("Password")) {

                                        if ( (generalScreen.getValue(i) == null)
                                            || (generalScreen.getValue(i).length() <= 0)) {
                                            valid = false;
                                            errorMenu.setText("Password is required.");
                                            break;
                                        }

                                        password = generalScreen.getValue(i);

                                    } else
                                        if (generalScreen.getLabel(i).equals(
                                            "Mobile Number")) {

                                        if ( (generalScreen.getValue(i) != null)
                                            && (generalScreen.getValue(i).length() > 0)) {
                                            mobile = generalScreen.getValue(i);

                                        } else {

                                            if (screenState != S_EDIT_C) {
                                                valid = false;
                                                errorMenu
                                                        .setText(
                                                        "Mobile Number is required.");
                                                break;
                                            }

                                        }

                                    } else
                                        if (generalScreen.getLabel(i)
                                            .equals("Destination Number")) {

                                        if ( (generalScreen.getValue(i) == null)
                                            || (generalScreen.getValue(i).length() <= 0)) {
                                            valid = false;
                                            errorMenu
                                                    .setText(
                                                    "Destination Number is required.");
                                            break;
                                        }

                                        destination = generalScreen.getValue(i);

                                    } else
                                        if (generalScreen.getLabel(i).equals(
                                            "Origin Number")) {

                                        if ( (generalScreen.getValue(i) == null)
                                            || (generalScreen.getValue(i).length() <= 0)) {
                                            valid = false;
                                            errorMenu
                                                    .setText("Origin Number is required.");
                                            break;
                                        }

                                        origin = generalScreen.getValue(i);

                                    } else
                                        if (generalScreen.getLabel(i).equals(
                                            "Room Name") ||
                                            generalScreen.getLabel(i)
                                            .equals("New room name")) {

                                        if ( (generalScreen.getValue(i) == null)
                                            || (generalScreen.getValue(i).length() <= 0)) {
                                            valid = false;
                                            errorMenu.setText("Room Name is required.");
                                            break;
                                        }

                                        roomName = generalScreen.getValue(i);

                                    } else if (generalScreen.getLabel(i)
                                               .equals("Server")) {

                                        if ( (generalScreen.getValue(i) == null)
                                            || (generalScreen.getValue(i).length() <= 0)) {
                                            valid = false;
                                            errorMenu.setText("Server is required.");
                                            break;
                                        }

                                        server = generalScreen.getValue(i);

                                    } else if (generalScreen.getLabel(i)
                                               .equals("Port")) {

                                        if ( (generalScreen.getValue(i) == null)
                                            || (generalScreen.getValue(i).length() <= 0)) {
                                            valid = false;
                                            errorMenu.setText("Port is required.");
                                            break;
                                        }

                                        port = generalScreen.getValue(i);

                                    }
                                } else if (generalScreen.getItemType(i) == ITEM_PASSWORD) {

                                    if (generalScreen.getLabel(i).equals("Password")) {

                                        if ( (generalScreen.getValue(i) == null)
                                            || (generalScreen.getValue(i).length() <= 0)) {
                                            valid = false;
                                            errorMenu.setText("Password is required.");
                                            break;
                                        }

                                        password = generalScreen.getValue(i);

                                        if (screenState == S_LOGIN) {
                                            password = generalScreen.getValue(i).
                                                    toString();
                                        }

                                    }

                                } else if (generalScreen.getItemType(i) ==
                                        ITEM_CHECKBOX) {

                                    // TC must be checked; Share Mobile is kept for the request;
                                    // Save Password is stored at once and mirrored in Settings
                                    // item 0.
                                    if (generalScreen.getValue(i)
                                          .equals("TC")) {
                                        if (generalScreen.isChecked(i) == false) {
                                            valid = false;
                                            errorMenu
                                                    .setText("You must agree to the terms and conditions.");
                                            break;
                                        }
                                    } else
                                        if (generalScreen.getValue(i)
                                            .equals("Share Mobile")) {
                                        shareMobile = generalScreen.isChecked(i);
                                    } else
                                        if (generalScreen.getValue(i).equals(
                                            "Save Password")) {
                                        writeSetting(SET_SAVE_PASSWORD, generalScreen.isChecked(i) ?
                                                     1 : 0);
                                        settingsMenu.setItem(0, -1,
                                                "Save Password",
                                                (byte) 1,
                                                readSetting(SET_SAVE_PASSWORD) == 1 ?
                                                "ON" : "OFF",
                                                -1);

                                    } else {

                                        // Remaining check boxes enable an IM by label, or
                                        // otherwise set the show-offline setting; Show offline
                                        // contacts also updates showOffline.
                                        int id = 0;

                                        if (generalScreen.getLabel(i)
                                            .equals("MSN")) {
                                            id = SET_MSN;
                                        } else if (generalScreen.getLabel(i)
                                                   .equals("Yahoo!")) {
                                            id = SET_YAHOO;
                                        } else if (generalScreen.getLabel(i)
                                                   .equals("AIM")) {
                                            id = SET_AIM;
                                        } else {
                                            id = SET_OFFLINE;
                                        }

                                        writeSetting(id,
                                                generalScreen.isChecked(i) ? 1
                                                : 0);

                                        if (generalScreen.getLabel(i)
                                            .equals("Show offline contacts")) {
                                            showOffline = generalScreen.isChecked(i);
                                        }

                                    }

                                }
                            }

                            // Checks passed: send the request for the current screen under a
                            // progress notice.
                            if (valid) {

                                switch (screenState) {

                                case S_ADD_MC:

                                    // add with offline messaging data (SMS)

                                    smsText = nativeName;
                                    // The native username and Share Mobile are kept in smsText and
                                    // contactFlag for Finish when a group must be picked.
                                    contactFlag = shareMobile;

                                    if (buildGroupPicker("Add to Group", getPageState()) >
                                        1) {
                                        setPageState(P_GROUP_MAIN);
                                        repaint();
                                        break;
                                    }

                                    showNotice("Add Contact", P_NONE, "Processing...");
                                    client.addContact(null, null, nativeName, null, null, null,
                                             addToGroupMenu
                                             .getTag(0), shareMobile);

                                    break;

                                case S_EDIT_C:

                                    showNotice("Update Details", P_NONE, "Processing...");

                                    client.updateContact(displayName,
                                             mobile,
                                             nativeName,
                                             msnName,
                                             yahooName,
                                             aimName,
                                             selectedContact.getId(),
                                             selectedContact.getGroupId());

                                    break;

                                case S_CREATE_ROOM:
                                    showNotice("Create Room", P_NONE, "Processing...");
                                    client.send( (short) 705,
                                             roomName);

                                    break;

                                case S_CON_TYPE:

                                    // Manual connection uses TCP with the typed server and port,
                                    // tested with request 2.
                                    Main.connectionType = Main.TCP;

                                    ServerConnection.host = server;
                                    ServerConnection.port = port;

                                    showNotice("Ping", P_NONE, "Testing Connection...");
                                    client.send( (short) 2);

                                    break;

                                case S_FORGET:

                                    // contact the server to retrieve login info
                                    // for that mobile number

                                    showNotice("Forgot Details", P_NONE, "Requesting Info...");
                                    client.requestForgotDetails(mobile);

                                    break;

                                case S_LOGIN:

                                    showNotice("Login", P_NONE, "Connecting...");

                                    client.login(nativeName, password);

                                    break;

                                case S_MAKE_CALL:
                                    showNotice("Make Call", P_NONE, "Retrieving Info...");
                                    client.makeCall(origin, destination, 1);

                                    break;

                                case S_IM_EDIT:

                                    // IM setup writes user, password and a 0 byte into the
                                    // service's three fields, then sends imDetails.
                                    if (imDetails == null) {
                                        imDetails = new Message( (short) 906);
                                    }

                                    if (imService == IM_MSN) {
                                        showNotice("MSN Setup", getPageState(),
                                                   "Processing...");
                                        imDetails.addField(new TypedValue(
                                                (short) 15,
                                                username));
                                        imDetails.addField(new TypedValue(
                                                (short) 16,
                                                password));
                                        imDetails
                                                .addField(new TypedValue(
                                                (short) 17,
                                                (byte) 0));
                                    } else if (imService == IM_YAHOO) {
                                        showNotice("Yahoo! Setup", getPageState(),
                                                   "Processing...");
                                        imDetails.addField(new TypedValue(
                                                (short) 18,
                                                username));
                                        imDetails.addField(new TypedValue(
                                                (short) 19,
                                                password));
                                        imDetails
                                                .addField(new TypedValue(
                                                (short) 20,
                                                (byte) 0));
                                    } else if (imService == IM_AIM) {
                                        showNotice("AIM Setup", getPageState(),
                                                   "Processing...");
                                        imDetails.addField(new TypedValue(
                                                (short) 21,
                                                username));
                                        imDetails.addField(new TypedValue(
                                                (short) 22,
                                                password));
                                        imDetails
                                                .addField(new TypedValue(
                                                (short) 23,
                                                (byte) 0));
                                    }

                                    client.sendImSettings();

                                    break;

                                case S_INVITE_F:

                                    showNotice("Invite Friend", P_NONE, "Processing...");

                                    client.inviteFriend(mobile, displayName);

                                    break;

                                case S_SEARCH_ROOM:

                                    // Search results replace the popup; the name is kept for
                                    // paging.
                                    activeMenu = null;

                                    searchRoomName = roomName;

                                    showNotice("Search Room", P_NONE, "Retrieving Info...");
                                    client.requestChatRooms(roomName, -1, null);

                                    break;

                                case S_RESEND:

                                    showNotice("Resend Code", P_NONE, "Processing...");
                                    client.send( (short) 205, mobile);

                                    break;

                                }

                            } else {
                                // Shows the error text set during the scan.
                                setPageState(P_ERROR);
                            }

                        } else {
                            // The Forgot Details button opens that screen.
                            screenState = S_FORGET;
                        }

                    }

                    repaint();

                    break;

                case S_CON_REQ:

                    // Allow starts with both flags true and clears them from unchecked boxes, then
                    // adds the requester to a group, using the picker when there is more than one.
                    if (overlayScreen.getLabel(overlayScreen.getSelectedIndex()).equals("Allow")) {

                        contactFlag = true;
                        shareMobileFlag = true;

                        for (int i = 0; i < overlayScreen.getItemCount(); i++) {
                            if (overlayScreen.getItemType(i) == ITEM_CHECKBOX) {
                                if (overlayScreen.getValue(i).equals("Add to Contact List")) {
                                    if (!overlayScreen.isChecked(i)) {
                                        contactFlag = false;
                                    }
                                } else if (overlayScreen.getValue(i).equals("Share Mobile")
                                        && !overlayScreen.isChecked(i)) {
                                    shareMobileFlag = false;
                                }
                            }
                        }

                        if (buildGroupPicker("Add to Group", getPageState()) > 1) {
                            setPageState(P_GROUP_MAIN);
                            display.setCurrent(this);
                            repaint();
                            break;
                        }

                        showNotice("Accept Contact", P_NONE, "Processing...");
                        client.acceptContact(pendingRequests.firstElement().toString(),
                                contactFlag, shareMobileFlag, addToGroupMenu.getTag(0));
                        break;
                    }

                    if (overlayScreen.getLabel(overlayScreen.getSelectedIndex()).equals("Reject")) {
                        showNotice("Contact Request", P_NONE, "Processing...");
                        // Reject sends 414 with the first waiting request.
                        client.send( (short) 414, pendingRequests.firstElement().toString());
                    }

                    break;

                case S_REGISTER_MAIN:

                    // Manual opens server and port entry; HTTP is stored as the connection
                    // setting, another choice uses TCP without storing it; both then test with
                    // request 2.
                    if (generalScreen.getLabel(generalScreen.getSelectedIndex()).equals("Manual")) {
                        screenState = S_CON_TYPE;
                        repaint();
                        return;
                    }

                    if (generalScreen.getLabel(generalScreen.getSelectedIndex()).equals("HTTP")) {
                        Main.connectionType = Main.HTTP;
                        writeSetting(SET_TCP, Main.connectionType);
                    } else {
                        Main.connectionType = Main.TCP;
                    }

                    showNotice("Connection", P_NONE, "Connecting...");
                    client.send( (short) 2);

                    break;

                case S_CON:
                case S_CON_POST:
                case S_CON_WEB:

                    // A selected link opens as a new page; link holds the address and the post
                    // data.
                    String[] link = pageSession.getSelectedLink();

                    if (link != null) {

                        openSession(link[0], link[1], S_CON_WEB);

                    }

                    repaint();

                    break;

                case S_CAMERA:
                case S_FILE_LOAD:

                    // In the file list, Continue opens the selected file. Otherwise the photo or
                    // capture is sent: a progress line is added to the chat, then the image goes
                    // to the contact by IM name or to the room.
                    if ( (screenState == S_FILE_LOAD) && (fileLoader.state == 0)) {
                        fileLoader.openSelected();
                        break;
                    }

                    synchronized (rosterView) {

                        RosterEntry chat = rosterView
                                .getChat(rosterView.getActiveIndex());

                        chat.addMessage(0, ResponseListener.credentials[0],
                                 "Sending Photo in progress...");

                        if (chat.getContactId() != -1) {

                            String user = null;

                            switch (chat.getImType()) {

                            case CHAT_MIG33:
                                user = chat.getUsername();
                                break;
                            case CHAT_MSN:
                                user = chat.getMsnName();
                                break;
                            case CHAT_AIM:
                                user = chat.getAimName();
                                break;
                            case CHAT_YAHOO:
                                user = chat.getYahooName();
                                break;
                            }
                            client.sendMessage((short) chat.getImType(), user,
                                     chat.getContactId(),
                                     "Sending Photo in progress...",
                                     screenState == S_CAMERA ?
                                     cameraCapture.image :
                                     fileLoader.data);

                        } else
                            if (chat.getRoomId() != null) {

                            client.sendRoomMessage((short) chat.getImType(), chat.getRoomId(),
                                     null, chat.getChatType(),
                                     screenState == S_CAMERA ?
                                     cameraCapture.image :
                                     fileLoader.data);

                        }

                    }

                    screenState = S_WRITE;

                    repaint();

                    break;

                case S_WELCOME:
                    // Welcome continues into registration with a new form whose title makes the
                    // command setup offer Exit.
                    generalScreen = new FormScreen("mig33", S_REGISTER_MAIN, null);
                    screenState = S_REGISTER_MAIN;
                    repaint();
                    break;
                }

            }

        } else if (command == finishCmd) {

            // Finish commits the group picker with the chosen group tag: adding a phone contact
            // uses the display name still in inputBox and the number in smsText; on the roster it
            // moves selectedContact; adding a native contact uses smsText and contactFlag;
            // accepting a request uses the flags set by Allow.
            if (screenState == S_ADD_C) {
                if (generalScreen.getLabel(generalScreen.getSelectedIndex()).equals("Mobile Number")) {
                    showNotice("Add Contact", P_GROUP_MAIN, "Processing...");
                    client.addContact(inputBox.getString(), smsText, null, null, null, null,
                            addToGroupMenu.getTag(addToGroupMenu.getSelectedIndex()), false);
                }
            } else if (screenState == S_MENU) {
                showNotice("Move to Group", P_GROUP_MAIN, "Processing...");
                client.moveContact(selectedContact.getId(),
                        addToGroupMenu.getTag(addToGroupMenu.getSelectedIndex()));
            } else if (screenState == S_ADD_MC) {
                showNotice("Add Contact", P_NONE, "Processing...");
                client.addContact(null, null, smsText, null, null, null,
                        addToGroupMenu.getTag(addToGroupMenu.getSelectedIndex()), contactFlag);
            } else if (screenState == S_CON_REQ) {
                showNotice("Accept Contact", P_NONE, "Processing...");
                client.acceptContact(pendingRequests.firstElement().toString(), contactFlag,
                        shareMobileFlag, addToGroupMenu.getTag(addToGroupMenu.getSelectedIndex()));
            }

        } else if (command == editCmd) {

            // edit the selected text item or toggle the selected check box

            dialogMode = D_EDIT;

            // Edit on these forms opens a text box for text and password items, with a phone or
            // password constraint by label, and toggles check boxes in place; buttons do nothing.
            switch (screenState) {

            case S_ADD_MC:
            case S_EDIT_C:
            case S_LOGIN:
            case S_IM_EDIT:
                if ( (generalScreen.getItemType(generalScreen.getSelectedIndex()) != ITEM_TEXT)
                    && (generalScreen.getItemType(generalScreen.getSelectedIndex()) !=
                        ITEM_PASSWORD)) {

                    if (generalScreen.getItemType(generalScreen.getSelectedIndex()) == ITEM_CHECKBOX) {

                        generalScreen.setChecked(generalScreen.getSelectedIndex(), !generalScreen
                                       .isChecked(generalScreen.getSelectedIndex()));
                        repaint();
                    }

                    break;
                }

                if (screenState == S_EDIT_C) {
                    dialogMode = D_DETAILS_FIELD;
                } else if (screenState == S_LOGIN) {
                    dialogMode = D_LOGIN_FIELD;
                } else if (screenState == S_IM_EDIT) {
                    dialogMode = D_IM_FIELD;
                }

                showTextInput(generalScreen.getLabel(generalScreen.getSelectedIndex()),
                              generalScreen.getValue(generalScreen.getSelectedIndex()) != null ?
                              generalScreen.getValue(generalScreen.getSelectedIndex()) : "", 320,
                              generalScreen.getLabel(generalScreen.getSelectedIndex())
                              .equals("Mobile Number") ?
                              TextField.PHONENUMBER :
                              generalScreen.getLabel(generalScreen.getSelectedIndex())
                              .equals("Password") ?
                              TextField.PASSWORD : 0);

                break;

            case S_CON_REQ:

                // On the contact request screen Edit toggles the selected item's check state.
                overlayScreen.setChecked(overlayScreen
                        .getSelectedIndex(),
                        !overlayScreen
                        .isChecked(overlayScreen.getSelectedIndex()));
                repaint();

                break;

            default:
                // Other forms use D_FIELD, with phone entry for call, resend, forgot and invite
                // mobile fields and numeric entry for the port.
                dialogMode = D_FIELD;
                int mode = 0;

                if (screenState == S_INVITE_F) {
                    if (generalScreen.getLabel(generalScreen.getSelectedIndex()).equals("Mobile Number")) {
                        mode = TextField.PHONENUMBER;
                    }
                } else if (screenState == S_MAKE_CALL) {
                    dialogMode = D_CALL_FIELD;
                    mode = TextField.PHONENUMBER;
                } else if (screenState == S_RESEND) {
                    dialogMode = D_RESEND_FIELD;
                    mode = TextField.PHONENUMBER;
                } else if (screenState == S_FORGET) {
                    dialogMode = D_FORGOT_FIELD;
                    mode = TextField.PHONENUMBER;
                } else
                    if (screenState == S_CON_TYPE
                        && generalScreen.getLabel(generalScreen.getSelectedIndex()).equals("Port")) {
                    mode = TextField.NUMERIC;
                }

                showTextInput(generalScreen.getLabel(generalScreen.getSelectedIndex()),
                              generalScreen.getValue(generalScreen.getSelectedIndex()) != null ?
                              generalScreen.getValue(generalScreen.getSelectedIndex()) : "", 320,
                              mode);
                break;

            }

        } else if (command == exitCmd) {
            // Exit logs out from logged-in screens; on login, registration and welcome it quits
            // the MIDlet.
            if (screenState != S_LOGIN && screenState != S_REGISTER_MAIN &&
                 screenState != S_WELCOME) {
                showNotice("Logout", P_NONE, "Logging Out...");
                client.send((short) 300);
            } else {
                midlet.quit();
            }
        }

    }

    /**
     * Opens a new text box with the title, initial text, maximum size and constraints, routes its
     * commands to commandAction, and makes Continue the default. Callers set dialogMode first,
     * since Continue and Back act on it.
     */
    public void showTextInput(String title, String def, int size, int opt) {

        inputBox = new TextBox(title, def, size, opt);

        inputBox.setCommandListener(this);

        inputBox.removeCommand(editCmd);
        inputBox.removeCommand(finishCmd);
        inputBox.removeCommand(sendCmd);

        inputBox.addCommand(continueCmd);
        inputBox.addCommand(backCmd);

        display.setCurrent(inputBox);

        defaultCommand = continueCmd;

    }

    /**
     * Maps keys to navigation: UP and DOWN move the popup selection or scroll the screen, LEFT and
     * RIGHT switch chats or move within the page or file browser, FIRE runs an action, and digit
     * keys page through the roster or page.
     */
    public void handleKey(int keyCode) {

        switch (getGameAction(keyCode)) {

        case Canvas.UP:

            if (pageState > P_NONE) {
                getActiveMenu().moveUp();
                repaint();

            } else {
                switch (screenState) {

                case S_ABOUT:
                case S_CREATE_ROOM_HELP:
                case S_HELP:
                case S_SEARCH_ROOM_HELP:
                case S_WELCOME:
                    overlayScreen.scrollUp();
                    repaint();
                    break;

                case S_WRITE:

                    // Chat scrolling repaints only the panel below the title, and only when
                    // scrollUp reports movement.
                    if (rosterView.getChat(rosterView.getActiveIndex()).scrollUp()) {
                        repaint(0, menuTop, screenWidth, screenHeight -
                                menuTop);
                    }

                    break;

                case S_MENU:

                    contactTree.moveUp();
                    repaint(0, menuTop, screenWidth, screenHeight -
                            menuTop);

                    break;

                case S_CON:
                case S_CON_WEB:

                    pageSession.moveUp();
                    repaint();

                    break;

                case S_FILE_LOAD:

                    fileLoader.moveUp();
                    repaint();

                    break;

                default:
                    ( (screenState == S_CON_REQ ? overlayScreen :
                       generalScreen)).previousItem();
                    // Other form screens move the selection on the contact request overlay or on
                    // generalScreen.
                    repaint();
                }

            }

            break;

        case Canvas.LEFT:

            // On the roster or a chat with no popup, LEFT and RIGHT switch chats, passing 1 and 2
            // to switchChat.
            if (getPageState() == P_NONE
                    && ( (screenState == S_MENU) || (screenState == S_WRITE))) {
                rosterView.switchChat(1);
                repaint();
                break;
            }

            if ( (screenState != S_CON_WEB) && (screenState != S_CON)) {
                if (screenState == S_FILE_LOAD) {
                    fileLoader.moveLeft();
                    repaint();
                }
                break;
            }

            pageSession.moveLeft();
            repaint();

            break;

        case Canvas.RIGHT:

            if (getPageState() == P_NONE
                    && ( (screenState == S_MENU) || (screenState == S_WRITE))) {
                rosterView.switchChat(2);
                repaint();
                break;
            }

            if ( (screenState != S_CON_WEB) && (screenState != S_CON)) {
                if (screenState == S_FILE_LOAD) {
                    fileLoader.moveRight();
                    repaint();
                }
                break;
            }

            pageSession.moveRight();
            repaint();

            break;

        case Canvas.DOWN:

            if (getPageState() > P_NONE) {
                getActiveMenu().moveDown();
                repaint();
            } else {
                switch (screenState) {

                case S_ABOUT:
                case S_CREATE_ROOM_HELP:
                case S_HELP:
                case S_SEARCH_ROOM_HELP:
                case S_WELCOME:
                    overlayScreen.scrollDown();
                    repaint();
                    break;

                case S_WRITE:

                    if (rosterView.getChat(rosterView.getActiveIndex()).scrollDown()) {
                        repaint(0, menuTop, screenWidth, screenHeight -
                                menuTop);
                    }

                    break;

                case S_MENU:

                    contactTree.moveDown();
                    repaint(0, menuTop, screenWidth, screenHeight -
                            menuTop);

                    break;

                case S_CON:
                case S_CON_WEB:

                    pageSession.moveDown();
                    repaint();

                    break;

                case S_FILE_LOAD:

                    fileLoader.moveDown();
                    repaint();

                    break;

                default:

                    ( (screenState == S_CON_REQ ? overlayScreen :
                       generalScreen)).nextItem();
                    repaint();
                }
            }

            break;

        case Canvas.FIRE:

            // FIRE on the roster sets the popup for the cursor entry, then runs menuCmd, which
            // rebuilds that popup, and selectCmd on the item resetSelection leaves selected; for
            // contacts item 0 is refreshed here too.
            if (screenState == S_MENU && getPageState() == P_NONE) {

                Union entry = contactTree.itemAt(contactTree.getCursor());
                if (entry.type() == ENTRY_ROOMS) { // accessed like
                                                   // menu
                                                   // button
                    setPageState(P_ROOM);
                    roomMenu.resetSelection();
                } else if (entry.type() == ENTRY_MAIL) {
                    setPageState(P_MAILBOX);
                    mailMenu.resetSelection();
                } else if (entry.type() == ENTRY_CONTACT) {
                    setPageState(P_MAIN);
                    boolean enabled = true;
                    if ( (entry.asTextNode().isOnline())
                        && (entry.asTextNode().getStatus() == PRESENCE_OFFLINE)) {
                        enabled = false;
                    }
                    if (mailUrl != null) {
                        if (enabled) {
                            contactMenu.setItem(0, -1, "Chat", (byte) 1, null, -1);
                        } else if (entry.asTextNode().getUsername() != null) {
                            contactMenu
                                    .setItem(0, -1, "Send Mail", (byte) 1, null, -1);
                        } else {
                            contactMenu
                                    .setItem(0, -1, "Chat", (byte) 2, null, -1);
                        }
                    } else {
                        contactMenu.setItem(0, -1, "Chat",
                                          enabled ? (byte) 1 : (byte) 2, null, -1);
                    }
                    contactMenu.resetSelection();
                } else if (entry.type() == ENTRY_GROUP) {
                    setPageState(P_GROUP);
                    groupMenu.resetSelection();
                }

                commandAction(menuCmd, this);
                commandAction(selectCmd, this);

            } else if ( (screenState == S_CON) || (screenState == S_CON_POST) ||
                       (screenState == S_CON_WEB)) {

                // On a page FIRE submits a selected element, or opens the page menu and runs its
                // selected item.
                if (selectionActive == true) {
                    commandAction(selectCmd, this);
                } else {
                    commandAction(menuCmd, this);
                    commandAction(selectCmd, this);
                }

            } else {

                // Elsewhere FIRE runs the command paint or showTextInput marked as default.
                if (defaultCommand != null) {
                    commandAction(defaultCommand, this);
                }

            }

            break;

        default:

            if (getPageState() == P_NONE) {
                if (screenState == S_MENU) {
                    // Digit keys on the roster: 3 page up, 9 page down, 1 top, 7 end; on a page 9
                    // and 3 page down and up. They act only with no popup open.
                    if (keyCode == '3') {
                        contactTree.pageUp();
                    } else if (keyCode == '9') {
                        contactTree.pageDown();
                    } else if (keyCode == '1') {
                        contactTree.scrollToTop();
                    } else if (keyCode == '7') {
                        contactTree.scrollToEnd();
                    }
                }

                else if ( (screenState == S_CON) ||
                         (screenState == S_CON_WEB) ||
                         (screenState == S_CON_POST)) {
                    if (keyCode == '9') {
                        pageSession.pageDown();
                    } else if (keyCode == '3') {
                        pageSession.pageUp();
                    }

                }

                repaint();
            }

        }

    }

    /**
     * Returns the Menu to draw and navigate for pageState: fixed menus for settings, roster,
     * group, picker, rooms, mail, error, info, confirm and notice, activeMenu for any other popup,
     * and null when none is open.
     */
    private Menu getActiveMenu() {

        if (getPageState() == P_NONE) {
            return null;
        } else if (getPageState() == P_SETTINGS) {
            return settingsMenu;
        } else if (getPageState() == P_MAIN) {
            return contactMenu;
        } else if (getPageState() == P_GROUP) {
            return groupMenu;
        } else if (getPageState() == P_GROUP_MAIN) {
            return addToGroupMenu;
        } else if (getPageState() == P_ROOM) {
            return roomMenu;
        } else if (getPageState() == P_ERROR) {
            return errorMenu;
        } else if (getPageState() == P_INFO) {
            return infoMenu;
        } else if (getPageState() == P_CONFIRM) {
            return confirmMenu;
        } else if (getPageState() == P_NOTICE) {
            return noticeMenu;
        } else if (getPageState() == P_MAILBOX) {
            return mailMenu;
        } else {
            return activeMenu;
        }
    }

    /**
     * Draws a 4-row black triangle pointing up, with its tip at (x, y), then restores the
     * previous colour.
     */
    public static void drawArrowUp(Graphics g, int x, int y) {

        // Draws four rows from the tip down, each one pixel further left and two wider: 2, 4, 6, 8
        // pixels. Example with the tip at (10,5): y 5 spans x 10 to 11, y 6 spans 9 to 12, y 7
        // spans 8 to 13, y 8 spans 7 to 14.
        int original = g.getColor();

        g.setColor(0);

        for (int i = 0; i < 4; i += 1) {
            g.drawLine(x, y, x + (1 + (2 * i)), y);
            x -= 1;
            y += 1;
        }

        g.setColor(original);

    }

    /**
     * Same as drawArrowUp but pointing down: the tip sits one row above y and the rows widen
     * upward.
     */
    public static void drawArrowDown(Graphics g, int x, int y) {

        // Rows start one above y and go upward, widening as in drawArrowUp. Example y 20: rows at
        // 19, 18, 17 and 16 with widths 2, 4, 6 and 8.
        int original = g.getColor();

        g.setColor(0);

        y -= 1;

        for (int i = 0; i < 4; i += 1) {
            g.drawLine(x, y, x + (1 + (2 * i)), y);
            x -= 1;
            y -= 1;
        }

        g.setColor(original);

    }

    /**
     * Draws four columns from the tip rightward, each one pixel higher and two taller, so it
     * points left. Example tip (5,10): x 5 covers y 10 to 11, x 6 covers 9 to 12, x 7 covers 8 to
     * 13, x 8 covers 7 to 14.
     */
    public static void drawArrowLeft(Graphics g, int x, int y) {

        int original = g.getColor();

        g.setColor(0);

        for (int i = 0; i < 4; i += 1) {
            g.drawLine(x, y, x, y + ( (2 * i) + 1));
            x += 1;
            y -= 1;
        }

        g.setColor(original);

    }

    /**
     * Mirror of drawArrowLeft: columns start one left of x and move left while growing, so the tip
     * at x minus 1 points right.
     */
    public static void drawArrowRight(Graphics g, int x, int y) {

        int original = g.getColor();

        g.setColor(0);

        x -= 1;

        for (int i = 0; i < 4; i += 1) {
            g.drawLine(x, y, x, y + ( (2 * i) + 1));
            x -= 1;
            y -= 1;
        }

        g.setColor(original);

    }

    /**
     * Queues a file notice at the end; paint shows the newest.
     */
    public void addPendingPacket(Message packet) {

        synchronized (this) {
            packetQueue.addElement(packet);
        }

    }

    /**
     * Removes the newest notice; call it only after getPendingPacket returned one, since an empty
     * queue makes removeElementAt throw.
     */
    public void removePendingPacket() {

        synchronized (this) {
            packetQueue.removeElementAt(packetQueue.size() - 1);
        }

    }

    /**
     * Returns the newest notice without removing it, or null when the queue is empty.
     */
    public Message getPendingPacket() {

        synchronized (packetQueue) {
            if (packetQueue.size() > 0) {
                return (Message) packetQueue.elementAt(packetQueue
                        .size() - 1);
            }
        }

        return null;
    }

    /**
     * Background loop, in priority order: on the first pass wait for the splash (up to 10 s or
     * until paint notifies), build the UI and drop the splash; during calibration try one capture
     * size per pass and update the progress; while busy blink the title every 750 ms; otherwise
     * wait up to 30 s or until notified.
     */
    public void run() {

        while (true) {

            if (splashShowing) {

                synchronized (this) {
                    try {
                        wait(10000); // 10 secs
                    } catch (Exception err) {
                    }
                }

                // initUi runs here, before splashShowing is cleared, so the first full paint finds
                // the menus and client ready.
                initUi();

                splashShowing = false;

                repaint();

            } else if (cameraTesting == true) {

                if (cameraStep <= 8) {

                    // Example: step 3 tries 288x352, then shows 40%. After step 8 the counter
                    // reaches 9, and the next pass stores calibration 1 and opens the size menu.
                    captureSnapshot(cameraStep);

                    cameraStep++;
                    activeMenu.setText("Please wait.. " + (cameraStep * 10) +
                                  "%");

                } else {
                    cameraTesting = false;
                    writeSetting(SET_CALIBRATION, 1);
                    buildCameraMenu();
                }

                repaint();
            } else if (animating == true) {
                blinkOn = !blinkOn;
                // Repaints only the title strip above the panel.
                repaint(0, 0, screenWidth, menuTop);
                try {
                    Thread.sleep(750);
                } catch (Exception err) {
                }
            } else {

                // wait here if no work left to do

                synchronized (this) {
                    try {
                        wait(30000); // sleep for half a minute
                    } catch (Exception err) {
                    }
                }

            }

        }

    }

    /**
     * Puts the static state back as it was before the MIDlet ran.
     */
    public static void cleanup() {
        // Instance fields such as the menus, roster and client are untouched; iconCache is
        // replaced, so the logo is stored again by the next constructor.
        screenWidth = 0;
        screenHeight = 0;
        menuTop = 0;
        panelHeight = 0;
        imageTotal = 0;
        imageLoaded = 0;
        animating = false;
        splashShowing = true;
        cameraTesting = false;
        layoutMode = 1;
        cameraStep = 1;
        originNumber = null;
        accountActivated = false;
        msnChatEnabled = false;
        yahooChatEnabled = false;
        aimChatEnabled = false;
        msnSaved = false;
        yahooSaved = false;
        aimSaved = false;
        showOffline = false;
        chatRoomPage = 1;
        userAgent = null;
        cameraMode = 0;
        announcementText = null;
        announcementType = 1;
        pendingUrl = null;
        pendingType = 1;
        pendingLabel = null;
        pendingInfo = null;
        pendingFlag = false;
        selectionActive = false;
        continueAvailable = false;
        loadState = 0;
        iconCache = new Hashtable();
        dialogMode = ChatCanvas.D_NONE;
        smsText = "";
        callBackNumber = "";
        contactFlag = false;
        shareMobileFlag = false;
        screenState = 0;
        searchText = "";
        scrapbookUrl = null;
        announcementUrl = null;
        accountUrl = null;
        communityUrl = null;
        profileUrl = null;
        mailUrl = null;
        mailCount = 0;
        amountLabel = "Amount (AUD$)";
        textFont = null;
        largeFont = null;
    }
}
