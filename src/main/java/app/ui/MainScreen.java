/*
 * Drives the client's whole interface from one canvas as a state machine: the static screenCode
 * picks the screen (10 contact list, 6 chat, 43/45/47 page views, 44 camera, 46 photo picker,
 * other codes forms or overlays) and menuState picks the overlay menu, with 0 meaning none. paint
 * draws the current state and on every call also turns queued contact requests, notices and file
 * offers into dialogs and re-adds the soft keys. commandAction and handleKey change the two codes,
 * fill forms and send requests through ProtocolClient, usually behind a pending dialog whose Back
 * cancels the request. A background thread in run waits for the first splash paint, builds the
 * menus and protocol client, then runs camera calibration steps and the busy-blink toggle, idling
 * on this object's monitor until notify wakes it. Settings, server details, camera size results
 * and recent rooms persist in RMS, one small record store per value.
 */
package app.ui;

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

import app.ui.com.projectgoth.Roshan.Main;

/**
 * Primary canvas of the client. Renders the contact list, chats, forms and page views,
 * handles user input and menu navigation, and coordinates between sub-components.
 */
public class MainScreen extends BaseCanvas implements CommandListener, Runnable {

    /** Screen dimensions cached at startup */
    public static int screenWidth;
    /**
     * Set once in the constructor from getWidth and getHeight and read by every layout calculation
     * here; cleanup puts both back to zero for a later instance.
     */
    public static int screenHeight;
    /** Layout metrics */
    public static int contentTop;
    /**
     * contentTop is one text line plus 4 px, the strip the roster view paints as a header;
     * contentHeight is everything below it. With a 320 px screen and a 16 px line, contentTop is
     * 20 and contentHeight 300, and menus and the contact frame are centred inside that 300 px
     * area.
     */
    public static int contentHeight;

    /** Queue of pending contact requests */
    public Vector pendingRequests = new Vector();

    /** Reference to the parent midlet */
    private Main midlet;

    /** Header view holding the open chats */
    public RosterView rosterView = null;
    /** Contact list data model */
    public ContactList contactList = null;
    /** Camera capture component */
    private CameraCapture cameraCapture = null;
    /** Protocol client managing server connection */
    private ProtocolClient protocolClient = null;
    /** Page view session */
    private ChatSession chatSession = null;
    /** Photo picker for images from storage */
    private PhotoSender photoSender = null;
    /** Form for camera-related UI */
    public Form cameraForm = new Form("Camera");

    /** Current full-screen form (login, settings, etc.) */
    public FormScreen currentForm = null;
    /** Overlay form (about, contact request, welcome) */
    public FormScreen overlayForm = null;
    /** Selected group for operations */
    public ChatRoom selectedGroup;
    /** Selected contact for operations */
    public ContactInfo selectedContact;

    /** Available chat rooms from server */
    public Vector chatRooms = new Vector();

    /** Received file notifications awaiting confirmation */
    private Vector pendingPackets = new Vector();

    /** Number of busy operations in progress */
    public int busyCount = 0;
    /** Image loading progress of the page view */
    public static int photoTotal = 0;
    /**
     * paint shows photoLoaded/photoTotal while loadState is 2 and moves on only once photoLoaded
     * exceeds photoTotal; nothing in this class raises either count, and cleanup zeroes both.
     */
    public static int photoLoaded = 0;
    /**
     * Raised by enableBlink and lowered by disableBlink once busyCount reaches zero or less; while
     * it is true, run flips blinkOn every 750 ms and repaints the header strip.
     */
    public static boolean blinkEnabled = false;
    /** Application state flags */
    public static boolean loadingSplash = true;
    /**
     * While cameraTesting is true, run tests one capture size per pass, using cameraTestStep as
     * the size index 1 to 8; Back on the test dialog sets the step to 9 and the flag to false to
     * stop it.
     */
    public static boolean cameraTesting = false;
    public static int cameraTestStep = 1;
    public static int screenId = 1;
    /** Active IM protocol: 85 MSN, 86 Yahoo!, 87 AIM */
    public int protocolType = 1;
    /** Number offered as the origin of calls */
    public static String originNumber;
    /** Whether the account has been activated */
    public static boolean accountActivated;
    /** Per-protocol enablement states */
    public static boolean msnEnabled = false;
    /**
     * Each enabled flag lets the Chat menu offer that network's chat for a contact who has a name
     * on it and a status other than 99 there.
     */
    public static boolean yahooEnabled = false;
    public static boolean aimEnabled = false;
    /** Per-protocol default loading flags */
    public static boolean msnDefault = false;
    /**
     * A set default flag stops handleLoginStep from opening that network's setup form, enables
     * Remove IM in the account menu, and is the value loadSettingInt stores when the network's
     * enable setting has no record yet.
     */
    public static boolean yahooDefault = false;
    public static boolean aimDefault = false;
    /** Show offline contacts preference */
    public static boolean showOffline = false;
    /** Chat room pagination page counter */
    public static int roomPage = 1;
    public static String userAgent = null;
    /** Camera size preference */
    public static int cameraSmall = 0;
    /** Server announcement data */
    public static String announcement = null;
    /**
     * announcementType 1 shows the announcement text in an info dialog; any other value opens
     * announcementUrl as a page, as chosen in handleLoginStep step 2.
     */
    public static byte announcementType = 1;
    /** Pending notice, shown as text or opened as a page */
    public static String pendingUrl = null;
    /**
     * paint consumes pendingUrl once no text box is showing: type 1 shows it as info text, any
     * other type opens it as a page with screen hint 47, and either way it is cleared so it is
     * handled once.
     */
    public static byte pendingUrlType = 1;
    public static String pendingMessage = null;
    public static String pendingNote = null;
    public static boolean loginDone = false;
    /** Chat room search filter string */
    private String chatRoomFilter;
    /** Login sequence step counter */
    public int loginStep = 0;
    /**
     * True while a page view is in selection mode: the soft keys become Select and Back, FIRE and
     * Select go to chatSession.select, and Back on codes 43 and 47 clears it.
     */
    public static boolean selectionActive = false;
    /** Whether the page view offers "Continue" */
    private static boolean canContinue = false;
    /** Page view load state machine */
    public static int loadState = 0;
    public Vector photoQueue = new Vector();
    /** Icon cache hashtable */
    public static Hashtable iconCache = new Hashtable();
    /** Blink toggle state */
    public boolean blinkOn = false;

    /** Background thread */
    private Thread uiThread;
    /** Current active menu overlay */
    private int menuState = 0;
    /** Input mode for text boxes */
    public static int inputMode = 0;
    /** Active text entry widget */
    private TextBox textBox;
    /** LCDUI display manager */
    public DisplayManager display;
    /** Text carried between input steps */
    public static String pendingSms = "";
    /**
     * pendingSms carries text between input steps and, depending on the flow, holds the SMS body,
     * a new contact's mobile number or a name to add; pendingNumber is read only by the call-back
     * request of input mode 29.
     */
    public static String pendingNumber = "";
    /** Flags carried between dialog steps */
    private static boolean activateFlag = false;
    /**
     * activateFlag marks that the activation form was reached from a menu rather than from login,
     * so Remind me later returns to the contact list, and it also carries the share-mobile or
     * add-to-list choice into addContact and acceptContact; acceptFlag carries the share-mobile
     * choice of a contact request.
     */
    private static boolean acceptFlag = false;
    /** Current screen state code */
    public static int screenCode;
    public static String pendingTarget = "";
    /** IM settings packet */
    public Packet imSettings = null;
    /** Resource URLs from server */
    public static String scrapbookUrl = null;
    /**
     * Each address, once known, is opened directly by its menu item as a page; while it is null
     * the item first asks the server with requestUrl under a pending dialog.
     */
    public static String announcementUrl = null;
    public static String accountUrl = null;
    public static String communityUrl = null;
    public static String profileUrl = null;
    /**
     * A non-null mailUrl lets the contact menu offer Send Mail for a contact who cannot be chatted
     * with but has a name.
     */
    public static String mailUrl = null;
    public static int mailCount = 0;

    // LCDUI Command objects
    private Command closeCommand;
    /**
     * Command objects are created once in buildMenus and compared by identity in commandAction;
     * paint removes all of them and adds back the set for the current state on each call.
     */
    private Command menuCommand;
    private Command writeCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command continueCommand;
    private Command sendTextCommand;
    private Command editCommand;
    private Command finishCommand;
    private Command exitCommand;
    /**
     * The command FIRE triggers outside the contact list and page views; paint and showTextBox set
     * it together with the soft keys.
     */
    private Command defaultCommand;
    private Command unblockCommand;
    private Command captureCommand;
    private Command spaceCommand;
    private Command okCommand;
    private Command noCommand;

    // Menu references
    private Menu rosterMenu;
    /**
     * Fixed menus built once in buildMenus and returned by activeMenu for menu states 1, 2, 3, 10
     * and 39; the group picker for state 8 is rebuilt by showGroupPicker each time it is needed.
     */
    private Menu groupMenu;
    private Menu settingsMenu;
    private Menu groupPickerMenu;
    private Menu openRoomsMenu;
    private Menu mailMenu;
    /** General-purpose confirmation menu */
    public Menu confirmMenu;
    /** Currently displayed menu */
    public Menu currentMenu;
    /**
     * Dialog menus for states 23, 21 and 20, replaced on every showPending or showMessage call;
     * Back and Continue read their return state to decide where to go next.
     */
    public Menu pendingMenu = null;
    public Menu errorMenu = null;
    public Menu infoMenu = null;

    /** Default label for monetary amount fields */
    public static String amountLabel = "Amount (AUD$)";

    /** Temporary graphics for text measurement */
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
    /** Font instances */
    public static Font smallFont;
    /**
     * Fonts are created in the constructor at medium and large size; text measurement uses
     * measureGraphics, which holds a separate small font.
     */
    public static Font largeFont;
    /** Height of a standard text line */
    public int fontHeight = 0;

    /**
     * Main constructor. Initializes the canvas, starts the UI thread,
     * and prepares rendering resources.
     */
    public MainScreen(Main midlet) {
        // The thread starts before the display and metrics are set; this works because run first
        // waits on this object for up to 10 seconds, or until a splash paint notifies it, before
        // buildMenus reads any of them.
        this.midlet = midlet;

        uiThread = new Thread(this);
        uiThread.start();

        // The display manager switches between this canvas, the camera form and text boxes
        // throughout commandAction.
        display = DisplayManager.getInstance(this.midlet);
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Metrics come from a small proportional font set on a 1x1 offscreen image, so line height
        // is known before any real Graphics is handed to paint.
        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        fontHeight = textLineHeight(measureGraphics);
        // For example a 13 px line height gives a 17 px header and, on a 320 px screen, 303 px of
        // content.
        contentTop = (fontHeight + 4);
        contentHeight = (screenHeight - contentTop);

        Image splashImage = null;
        try {
            splashImage = ResourceUtil.loadImage("/k.png", -115, 1);
        } catch (Exception e) {
        }

        // 118 by 62 is the splash size in pixels; its ARGB pixels are copied into a flat array
        // with row stride 118, the same stride paint passes to drawRGB.
        int[] buffer = new int[118 * 62];

        splashImage.getRGB(buffer, 0, 118, 0, 0, 118, 62);

        // Id 52 is kept for the splash: getIconPixels accepts it but never cuts it from the icon
        // sheet, so the entry exists only after this constructor has run.
        iconCache.put(new Integer(52), buffer);
    }

    /**
     * Helper to get the line height for a given graphics context.
     */
    public static int textLineHeight(Graphics g) {
        // Uses the font's baseline as line height, falling back to the full font height when the
        // baseline is 4 px or less; baseline 13 with height 16 gives 13, baseline 3 with height 16
        // gives 16.
        return g.getFont().getBaselinePosition() <= 4 ? g.getFont().getHeight() : g.getFont().getBaselinePosition();
    }

    /**
     * Retrieves a cached icon pixel array for use with drawRGB.
     */
    public static int[] getIconPixels(int iconId) {
        // Ids outside 0 to 52 return null without touching the cache, so callers must tolerate a
        // missing icon.
        if (iconId < 0 || iconId > 52) {
            return null;
        }

        // Icons are cut on first request from a 12 px grid read column by column, five cells per
        // column: id 7 gives x = (7/5)*12 = 12 and y = (7%5)*12 = 24. Id 52 is skipped because it
        // is the splash, not a sheet cell.
        if (iconId != 52 && iconCache.get(new Integer(iconId)) == null) {
            cacheIcon((iconId / 5) * 12, (iconId % 5) * 12, new Integer(iconId));
        }

        // Returns the cached array itself, not a copy, so a caller that writes into it changes the
        // icon for all later draws.
        return (int[]) iconCache.get(new Integer(iconId));
    }

    /**
     * Loads an icon from the icons sheet and caches its pixel data.
     */
    public static void cacheIcon(int srcX, int srcY, Integer iconId) {
        // The whole sheet is loaded again for every icon not yet cached and dropped after one cell
        // is copied.
        Image sheetImage = null;
        try {
            sheetImage = ResourceUtil.loadImage("/j.png", -115, 1);
        } catch (Exception e) {
        }

        // 144 ARGB pixels for one 12x12 cell, read with row stride 12 from the given sheet offset.
        int[] buffer = new int[12 * 12];

        sheetImage.getRGB(buffer, 0, 12, srcX, srcY, 12, 12);

        // Integer keys compare by value, so getIconPixels finds the entry with a new Integer of
        // the same id.
        iconCache.put(iconId, buffer);

        sheetImage = null;
    }

    /**
     * Enables the blinking indicator for busy operations.
     */
    public void enableBlink() {
        // Each call adds one to busyCount and wakes run from its idle wait, so blinking starts at
        // once rather than after up to 30 seconds; every call should be paired with one
        // disableBlink.
        synchronized (this) {
            busyCount++;
            blinkEnabled = true;
            try {
                notify();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Disables the blinking indicator.
     */
    public void disableBlink() {
        // Blinking stops only when the count reaches zero or less, so overlapping busy operations
        // keep the indicator on until the last one ends; run sees the cleared flag after its
        // current 750 ms sleep.
        synchronized (this) {
            busyCount--;
            if (busyCount <= 0) {
                blinkEnabled = false;
            }
        }
    }

    /**
     * Passes received data to the page session.
     */
    public void handleIncomingData(byte[] data, int offset, int length) {
        // Data that arrives while no page session exists is dropped.
        if (chatSession != null) {
            chatSession.feed(data, offset, length);
        }
    }

    /**
     * Sets the current menu overlay state.
     */
    public void setMenuState(int state) {
        // Zero means no overlay; any positive value selects a menu through activeMenu, and paint
        // chooses the soft keys from it on the next repaint.
        menuState = state;
    }

    /**
     * Gets the current menu overlay state.
     */
    public int getMenuState() {
        return menuState;
    }

    /**
     * Opens a page session for the given address.
     */
    public void startSession(String url, String postData, int screenHint) {
        // Resetting the load state makes the next paint show Loading... until the session reports
        // data and paint moves it through states 1 to 3.
        loadState = 0;

        // A new session is created per page; it is assigned before the request goes out, so data
        // passed to handleIncomingData reaches this session rather than the previous one.
        chatSession = new ChatSession(this, protocolClient);
        // The base URL is static on ChatSession, so only one page session's base is held at a
        // time.
        ChatSession.baseUrl = Utils.normalize(url);

        // The hint becomes the screen code; callers here pass 47, which paint draws as a page view
        // together with 43 and 45. The menu is closed so the page is not covered.
        screenCode = screenHint;
        menuState = 0;

        protocolClient.loadPage((short) 998, url, postData);

        // begin runs after the request has been sent; the repaint then draws the Loading...
        // status.
        chatSession.begin();

        repaint();
    }

    /**
     * Returns the display name of the current active protocol.
     */
    public String getProtocolName() {
        // Maps protocol codes 85, 86 and 87 to display names; any other code yields null.
        if (protocolType == 85) {
            return "MSN";
        }
        if (protocolType == 86) {
            return "Yahoo!";
        }
        if (protocolType == 87) {
            return "AIM";
        }
        return null;
    }

    /**
     * Builds all menu structures, creates command objects, and initializes UI components. Called once
     * during loading screen.
     */
    private void buildMenus() {
        // Runs once on the UI thread after the splash wait; the contact list is created first
        // because the roster view takes it, and both exist before ProtocolClient below receives
        // them.
        contactList = new ContactList(this);
        rosterView = new RosterView(this, contactList);

        // OK-type commands fill the primary soft key and BACK-type ones the secondary; all have
        // priority 1, so exact placement is left to the device.
        sendTextCommand = new Command("Send", Command.OK, 1);
        menuCommand = new Command("Menu", Command.OK, 1);
        selectCommand = new Command("Select", Command.OK, 1);
        editCommand = new Command("Edit", Command.OK, 1);
        continueCommand = new Command("Continue", Command.OK, 1);
        finishCommand = new Command("Finish", Command.OK, 1);
        unblockCommand = new Command("Unblock", Command.OK, 1);
        spaceCommand = new Command(" ", Command.OK, 1);
        captureCommand = new Command("Capture", Command.OK, 1);
        writeCommand = new Command("Write", Command.BACK, 1);
        closeCommand = new Command("Close", Command.BACK, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        exitCommand = new Command("Exit", Command.BACK, 1);
        okCommand = new Command("Ok", Command.OK, 1);
        noCommand = new Command("No", Command.BACK, 1);

        // The canvas listens to its own commands; the camera form and each text box register this
        // same listener, so commandAction serves every display.
        setCommandListener(this);

        // Item state: 1 enabled, 2 disabled
        rosterMenu = new Menu(this, 1, "Menu", 0);

        // The select handler dispatches these items by their label text, so renaming an entry here
        // needs the same change there. Item 0 is rewritten before each show to Chat or Send Mail
        // and enabled or disabled by the selected contact's state.
        rosterMenu.addItem(-1, "Chat", (byte) 1, null, -1);
        rosterMenu.addItem(-1, null, (byte) 1, null, -1);
        rosterMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        rosterMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        rosterMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        rosterMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        rosterMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        rosterMenu.addItem(-1, null, (byte) 1, null, -1);
        rosterMenu.addItem(-1, "View Profile", (byte) 1, null, -1);
        rosterMenu.addItem(-1, "View Details", (byte) 1, null, -1);
        rosterMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        rosterMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        rosterMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        rosterMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
        rosterMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
        rosterMenu.addItem(-1, null, (byte) 1, null, -1);
        rosterMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        rosterMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        rosterMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        rosterMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        rosterMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        // Item 0 is set before each show to Expand or Collapse from the group's state, or to a
        // disabled Expand when the group has no contacts.
        groupMenu = new Menu(this, 2, "Menu", 0);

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

        // Shown in menu state 10 for the contact-list row of kind 3; its first item requests the
        // room list together with the recent rooms.
        openRoomsMenu = new Menu(this, 10, "Menu", 0);

        openRoomsMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        openRoomsMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        // Shown in menu state 39 for the contact-list row of kind 4; its first item opens mailUrl
        // as a page.
        mailMenu = new Menu(this, 39, "Menu", 0);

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

        // Positions matter: setItem rewrites index 0 (Save Password), 1 (Sound) and 3 (Current
        // Conn.) in place, so the items must not be reordered without updating those calls.
        settingsMenu = new Menu(this, 3, "Settings", 0);

        settingsMenu.addItem(-1, "Save Password", (byte) 1, "ON", -1);
        // Setting key 2 reads as 1 and is stored as 1 when its store is empty, so sound starts ON.
        settingsMenu.addItem(-1, "Sound", (byte) 1, loadSettingInt(2) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
        // The connection row is disabled and only displays state; opening Settings rewrites its
        // value from Main.connectionMode.
        settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        // Both camera rows are disabled on devices where Utils reports no camera support.
        settingsMenu.addItem(-1, "Camera Settings", Utils.isCameraSupported() ? (byte) 1 : (byte) 2, null, -1);
        settingsMenu.addItem(-1, "Camera Retest", Utils.isCameraSupported() ? (byte) 1 : (byte) 2, null, -1);
        settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);

        // The camera form gets Capture and Close and shares this listener, so commandAction
        // receives them while the form is on screen.
        cameraForm.addCommand(captureCommand);
        cameraForm.addCommand(closeCommand);
        cameraForm.setCommandListener(this);

        // The protocol client is created only after the menus and views it receives exist, and
        // started before the first screen code is chosen.
        protocolClient = new ProtocolClient(this, midlet, contactList, rosterView);
        protocolClient.start();

        // hasSavedLogin fills savedLogins; with a saved login the login form opens prefilled, with
        // the password only when setting 1 is nonzero. Without one, first-run overlay 48 is shown
        // instead.
        if (ProtocolClient.hasSavedLogin()) {
            currentForm = new FormScreen("mig33", 15, null);
            currentForm.setCredentials(ProtocolClient.savedLogins[0], loadSettingInt(1) == 0 ? null : ProtocolClient.savedLogins[1]);
            screenCode = 15;
        } else {
            overlayForm = new FormScreen("mig33", 48, null);
            screenCode = 48;
        }
    }

    /**
     * Main rendering method called by the LCDUI system. Handles splash screen, contact list, chats,
     * forms, page views and all menu overlays.
     */
    public void paint(Graphics g) {
        // SPLASH SCREEN
        if (loadingSplash) {
            // The splash is placed from the screen centre: on 240x320 its top-left is (240/2 - 59,
            // 320/2 - 34) = (61, 126).
            g.drawRGB(getIconPixels(52), 0, 118, (screenWidth / 2) - 59, (screenHeight / 2) - 34, 118, 62, true);

            g.drawString("Loading...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);

            // Each splash paint wakes run, which waits on this object before building the menus.
            synchronized (this) {
                try {
                    notify();
                } catch (Exception e) {
                }
            }
        } else {
            // CONTACT REQUEST ALERT
            if (!pendingRequests.isEmpty() && (screenCode == 10 || screenCode == 6)) {
                // A queued contact request replaces the contact list or chat (codes 10 and 6) with
                // overlay 8 showing the first request's text; paint does not remove it from the
                // queue, so the accept and reject handlers read the same first element.
                synchronized (pendingRequests) {
                    overlayForm = new FormScreen("Contact Request", 8, pendingRequests.elementAt(0).toString());

                    screenCode = 8;

                    setMenuState(0);
                }
            } else if (pendingUrl != null && display.getCurrent() != textBox) {
                // A pending notice waits while a text box is on screen, so typing is not
                // interrupted. Types other than 1 open as a page and return at once, because
                // startSession has already requested a repaint.
                if (pendingUrlType != 1) {
                    startSession(pendingUrl, null, 47);

                    pendingUrl = null;

                    return;
                }

                // Type 1 shows the text in the info menu with input mode 43, whose Continue
                // returns to the info menu's return state, and keeps the current screen code.
                showMessage(pendingUrl, 43, "Info", 0, screenCode, 20);

                pendingUrl = null;
            }

            // RENDER CURRENT SCREEN
            if (screenCode != 10 && screenCode != 6) {
                // Codes 10 and 6 use the roster branch at the end; 43, 45 and 47 are page views;
                // 44 is the camera and 46 the photo picker; other codes are forms or overlays.
                if (screenCode != 43 && screenCode != 47 && screenCode != 45) {
                    if (screenCode == 44) {
                        // The camera capture is painted only after it has started (state 1 or
                        // more); before that the LCDUI camera form is on screen, not this canvas.
                        if (cameraCapture.captureState >= 1) {
                            cameraCapture.paint(g);
                        }
                    } else if (screenCode == 46) {
                        photoSender.paint(g);
                    } else {
                        // Forms are created lazily: when the screen code no longer matches the
                        // current form, the next paint builds a fresh one, which drops values
                        // typed into the old form. A form prepared elsewhere with the same code is
                        // kept.
                        if (currentForm == null || currentForm.code != screenCode) {
                            switch (screenCode) {
                            case 3:
                                currentForm = new FormScreen("Add Contact", screenCode, null);
                                break;
                            case 4:
                                currentForm = new FormScreen("Add mig33 contact", screenCode, null);
                                break;
                            case 9:
                                currentForm = new FormScreen("Contact Details", screenCode, null);
                                break;
                            case 11:
                                currentForm = new FormScreen("Create Room", screenCode, null);
                                break;
                            case 13:
                                currentForm = new FormScreen("Connection Type", screenCode, null);
                                break;
                            case 14:
                                currentForm = new FormScreen("Forgot Details", screenCode, null);
                                break;
                            case 15:
                                currentForm = new FormScreen("Login", screenCode, null);

                                // Called for its effect of filling savedLogins; the return value
                                // is not used.
                                ProtocolClient.hasSavedLogin();

                                // The saved password is filled only while setting 1 equals 1.
                                currentForm.setCredentials(ProtocolClient.savedLogins[0],
                                        loadSettingInt(1) == 1 ? ProtocolClient.savedLogins[1] : null);
                                break;
                            case 17:
                                currentForm = new FormScreen("Make Call", screenCode, null);
                                break;
                            case 22:
                                // The setup title and the name passed to FormScreen follow
                                // protocolType, so it must be set before the screen code changes
                                // to 22.
                                currentForm = new FormScreen(protocolType == 85
                                        ? "MSN Setup"
                                        : protocolType == 86 ? "Yahoo! Setup" : "AIM Setup", screenCode,
                                        getProtocolName());
                                break;
                            case 23:
                                currentForm = new FormScreen("Invite Friend", screenCode, null);
                                break;
                            case 34:
                                currentForm = new FormScreen("Search Room", screenCode, null);
                                break;
                            case 40:
                                currentForm = new FormScreen("Resend Code", screenCode, null);
                                break;
                            case 41:
                                currentForm = new FormScreen("Activate Account", screenCode, null);
                                break;
                            case 42:
                                // Reads the old form's code before replacing it: from the login
                                // form the title is Connection Type, otherwise a generic title,
                                // and paint later adds Back or Exit by that title.
                                currentForm = new FormScreen(currentForm.code == 15 ? "Connection Type" : "mig33",
                                        screenCode, null);
                                break;
                            default:
                                break;
                            }
                        }

                        // Overlay forms follow the same lazy rule for codes 8, 1 and 48; code 8
                        // built here gets a blank text, since a request that arrives is given its
                        // text in the branch near the top of this method.
                        if (overlayForm == null || overlayForm.code != screenCode) {
                            if (screenCode == 8) {
                                overlayForm = new FormScreen("Contact Request", screenCode, " ");
                            } else if (screenCode == 1) {
                                overlayForm = new FormScreen("About mig33", screenCode, null);
                            } else if (screenCode == 48) {
                                overlayForm = new FormScreen("mig33", screenCode, null);
                            }
                        }

                        // Codes 1, 8, 12, 18, 35 and 48 draw overlayForm; every other form code
                        // draws currentForm, which must be non-null by now.
                        switch (screenCode) {
                        case 1:
                        case 8:
                        case 12:
                        case 18:
                        case 35:
                        case 48:
                            overlayForm.paint(g);
                            break;
                        default:
                            currentForm.paint(g);
                            break;
                        }
                    }
                } else {
                    // PAGE VIEW RENDERING
                    if (loadState == 0) {
                        // loadState moves 0 (request sent) to 1 (data arrived) to 2 (images
                        // loading) to 3 (done); paint advances states 1 and 2, and nothing in this
                        // class sets 1.
                        ChatSession.statusText = "Loading...";
                    } else if (loadState == 1 && ChatSession.sessionData != null) {
                        try {
                            // drawLoading can throw on page data it cannot handle; any exception
                            // skips image loading, goes straight to state 3 and shows an error
                            // status.
                            chatSession.drawLoading(g);

                            if (photoTotal > 0) {
                                // For example 0 of 4 images loaded shows Loading Images 0/4.
                                ChatSession.statusText = new StringBuffer("Loading Images ").append(photoLoaded)
                                        .append("/").append(photoTotal).toString();

                                loadState = 2;
                            } else {
                                loadState = 3;
                            }
                        } catch (Exception e) {
                            loadState = 3;

                            ChatSession.statusText = "Error loading";
                        }
                    } else if (loadState == 2) {
                        // Loading ends only once photoLoaded exceeds photoTotal, e.g. 5 of 4; at
                        // 4/4 the status still reads Loading Images 4/4.
                        if (photoLoaded > photoTotal) {
                            ChatSession.statusText = "Loading Complete";

                            loadState = 3;
                        } else {
                            ChatSession.statusText = new StringBuffer("Loading Images ").append(photoLoaded)
                                    .append("/").append(photoTotal).toString();
                        }
                    }

                    // In state 3 finish runs on each paint, before drawContent.
                    if (loadState == 3) {
                        chatSession.finish();
                    }

                    // drawContent reports whether the page offers Continue, which the page menu
                    // built by the menu command reads.
                    canContinue = chatSession.drawContent(g);
                }
            } else {
                // The roster view draws the header strip; the content frame below is then filled
                // and clipped so the list or chat cannot draw over the header or the frame border.
                rosterView.paint(g);

                g.setColor(142, 179, 231);
                g.fillRect(0, contentTop, screenWidth, screenHeight - contentTop);

                g.setColor(255, 255, 255);
                g.fillRect(2, contentTop + 2, screenWidth - 4, contentHeight - 4);

                g.setClip(2, contentTop + 2, screenWidth - 4, contentHeight - 4);

                // Selection -1 means no chat tab is selected, so the contact list is drawn;
                // otherwise the selected chat draws itself.
                if (rosterView.getSelection() == -1) {
                    contactList.paint(g);
                } else {
                    rosterView.getContact(rosterView.getSelection()).paint(g);
                }

                // A queued file notice opens menu 37 with the newest packet's field 4 as its text;
                // this repeats on every roster paint while packets remain, until OK or No removes
                // one.
                if (!pendingPackets.isEmpty()) {
                    synchronized (pendingPackets) {
                        Packet packet = getPendingPacket();
                        currentMenu = new Menu(this, 37, "File Received", 0);

                        currentMenu.setMessage(packet.getString((short) 4));

                        setMenuState(37);
                    }
                }

                // Darker top and left lines and lighter bottom and right lines frame the content
                // area.
                g.setColor(51, 85, 153);
                g.drawLine(2, contentTop + contentHeight - 2, 2, contentTop + 2);
                g.drawLine(2, contentTop + 2, screenWidth - 2, contentTop + 2);
                g.setColor(136, 170, 221);
                g.drawLine(screenWidth - 2, contentTop + 2, screenWidth - 2, contentTop + contentHeight - 2);
                g.drawLine(screenWidth - 2, contentTop + contentHeight - 2, 2, contentTop + contentHeight - 2);
            }

            Menu menu = activeMenu();

            // The menu is centred in the content area with a grey shadow offset 3 px right and
            // down, then clipped to its own box: a 100x60 menu on a 240 px width and 300 px of
            // content starting at 20 sits at x 70, y 140.
            if (menu != null) {
                g.setColor(160, 160, 160);
                g.fillRect(((screenWidth - menu.width) / 2) + 3,
                        ((contentHeight - menu.height) / 2) + contentTop + 3, menu.width, menu.height);
                g.setClip((screenWidth - menu.width) / 2, ((contentHeight - menu.height) / 2) + contentTop, menu.width, menu.height);
                menu.paint(g);
            }

            // All soft keys are removed and re-added on every paint, so the visible commands track
            // the current menu and screen state.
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
            removeCommand(spaceCommand);
            removeCommand(captureCommand);
            removeCommand(okCommand);
            removeCommand(noCommand);

            // With a menu open, its state chooses the keys; the cases that return skip the
            // trailing Back, so states 20, 21, 23, 37 and 40 show only the keys listed in them.
            if (menuState > 0) {
                switch (menuState) {
                case 8:
                    addCommand(finishCommand);

                    defaultCommand = finishCommand;

                    break;
                case 20:
                    addCommand(continueCommand);

                    defaultCommand = continueCommand;

                    return;
                case 21:
                case 23:
                case 40:
                    // The blank space command is a placeholder that commandAction ignores.
                    addCommand(spaceCommand);
                    addCommand(backCommand);

                    defaultCommand = backCommand;

                    return;
                case 22:
                    addCommand(continueCommand);

                    defaultCommand = continueCommand;

                    break;
                case 34:
                    addCommand(unblockCommand);

                    defaultCommand = unblockCommand;

                    break;
                case 37:
                    addCommand(okCommand);
                    addCommand(noCommand);

                    return;
                default:
                    addCommand(selectCommand);

                    defaultCommand = selectCommand;

                    break;
                }

                addCommand(backCommand);
            } else {
                // With no menu open, the screen code chooses the keys.
                switch (screenCode) {
                case 1:
                case 12:
                case 18:
                case 35:
                    addCommand(spaceCommand);
                    addCommand(closeCommand);

                    defaultCommand = closeCommand;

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
                    // The focused field decides the primary key: an action field gets Continue,
                    // any other field gets Edit, and FIRE runs whichever was set.
                    if (currentForm.getFieldType(currentForm.getFocusedIndex()) == FormScreen.ACTION) {
                        addCommand(continueCommand);

                        defaultCommand = continueCommand;
                    } else {
                        addCommand(editCommand);

                        defaultCommand = editCommand;
                    }

                    // Login 15, activation 41 and connection choice 42 get no Back here. Login,
                    // and code 42 with the generic title, get Exit; code 42 titled Connection
                    // Type, reached from login, gets Back instead.
                    if (screenCode != 41 && screenCode != 15 && screenCode != 42) {
                        addCommand(backCommand);
                    }

                    if (screenCode != 15 && (screenCode != 42 || !currentForm.title.equals("mig33"))) {
                        if (screenCode == 42 && currentForm.title.equals("Connection Type")) {
                            addCommand(backCommand);
                        }

                        break;
                    }

                    addCommand(exitCommand);

                    break;
                case 6:
                    addCommand(menuCommand);
                    addCommand(writeCommand);

                    defaultCommand = writeCommand;

                    break;
                case 8:
                    // The contact request overlay uses the same rule on overlayForm.
                    if (overlayForm.getFieldType(overlayForm.getFocusedIndex()) == FormScreen.ACTION) {
                        addCommand(continueCommand);

                        defaultCommand = continueCommand;
                    } else {
                        addCommand(editCommand);

                        defaultCommand = editCommand;
                    }

                    addCommand(backCommand);
                    break;
                case 10:
                    addCommand(menuCommand);

                    defaultCommand = menuCommand;

                    break;
                case 43:
                case 45:
                case 47:
                    // In selection mode a page view offers Select and Back; otherwise Menu and
                    // Close.
                    if (selectionActive) {
                        addCommand(selectCommand);

                        defaultCommand = selectCommand;

                        addCommand(backCommand);

                        break;
                    }

                    addCommand(menuCommand);

                    defaultCommand = menuCommand;

                    addCommand(closeCommand);
                    break;
                case 44:
                    // Continue appears only once the capture reaches state 2.
                    if (cameraCapture.captureState == 2) {
                        addCommand(continueCommand);

                        defaultCommand = continueCommand;
                    }

                    addCommand(closeCommand);

                    break;
                case 46:
                    // In picker state 0 Continue confirms a choice; afterwards Continue appears
                    // only when image data is ready, with a placeholder and Back as default until
                    // then.
                    if (photoSender.state == 0) {
                        addCommand(continueCommand);
                        addCommand(closeCommand);

                        defaultCommand = continueCommand;

                        break;
                    }

                    if (photoSender.data != null) {
                        addCommand(continueCommand);

                        defaultCommand = continueCommand;
                    } else {
                        addCommand(spaceCommand);

                        defaultCommand = backCommand;
                    }

                    addCommand(backCommand);
                    break;
                case 48:
                    // First-run overlay 48 offers Continue to the connection choice and Exit.
                    defaultCommand = continueCommand;

                    addCommand(continueCommand);
                    addCommand(exitCommand);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Retrieves an integer setting from the device's RMS record store.
     */
    public static int loadSettingInt(int settingKey) {
        // Each setting is one integer stored as decimal text in record 1 of its own record store;
        // a record holding "0" returns 0. The result starts at 1, which is what any failure
        // returns.
        int result = 1;

        RecordStore settingsStore = null;
        try {
            // Keys 1, 2 and 4 to 10 have stores; key 3 or any other leaves the store null, the
            // next call throws, the catch swallows it and 1 is returned.
            switch (settingKey) {
            case 1:
                settingsStore = ResourceUtil.openStore("Save Password", true, -115, 1);
                break;
            case 2:
                settingsStore = ResourceUtil.openStore("Sound", true, -115, 1);
                break;

            case 4:
                settingsStore = ResourceUtil.openStore("MSN", true, -115, 1);
                break;
            case 5:
                settingsStore = ResourceUtil.openStore("Yahoo!", true, -115, 1);
                break;
            case 6:
                settingsStore = ResourceUtil.openStore("Show offline contacts", true, -115, 1);
                break;
            case 7:
                settingsStore = ResourceUtil.openStore("AIM", true, -115, 1);
                break;
            case 8:
                settingsStore = ResourceUtil.openStore("Camera Settings", true, -115, 1);
                break;

            case 9:
                settingsStore = ResourceUtil.openStore("Camera Calibration", true, -115, 1);
                break;
            case 10:
                settingsStore = ResourceUtil.openStore("TCP", true, -115, 1);
                break;
            }

            byte[] settingBytes = null;

            // An empty store is seeded with its default so later saves can overwrite record 1: 1
            // for keys 1 and 2, the network default flags for keys 4, 5 and 7, and 0 for keys 6, 8
            // and 9.
            if (settingsStore.getNumRecords() == 0) {
                if (settingKey == 4) {
                    result = msnDefault ? 1 : 0;
                } else if (settingKey == 5) {
                    result = yahooDefault ? 1 : 0;
                } else if (settingKey == 6) {
                    result = 0;
                } else if (settingKey == 7) {
                    result = aimDefault ? 1 : 0;
                } else if (settingKey == 8) {
                    result = 0;
                } else if (settingKey == 9) {
                    result = 0;
                } else if (settingKey == 10) {
                    // Key 10 is not seeded and reports -1, so callers can tell an unset connection
                    // setting from a saved one; finally still closes the store.
                    return (-1);
                }

                settingBytes = new StringBuffer().append(result).toString().getBytes();

                settingsStore.addRecord(settingBytes, 0, settingBytes.length);
            } else {
                // A record that does not parse throws before the assignment, so the result stays
                // 1.
                result = Integer.parseInt(new String(settingsStore.getRecord(1)));
            }
        } catch (Exception e) {} finally {
            closeStore(settingsStore);
        }

        return result;
    }

    /**
     * Saves an integer setting to the device's RMS record store.
     */
    public static void saveSettingInt(int settingKey, int value) {
        // Writes record 1 in place, so for keys other than 10 the store must already hold a
        // record, which loadSettingInt creates on its first read; key 10 adds its first record
        // here because loading never seeds it.
        RecordStore settingsStore = null;
        try {
            switch (settingKey) {
            case 1:
                settingsStore = ResourceUtil.openStore("Save Password", true, -115, 1);
                break;
            case 2:
                settingsStore = ResourceUtil.openStore("Sound", true, -115, 1);
                break;

            case 4:
                settingsStore = ResourceUtil.openStore("MSN", true, -115, 1);
                break;
            case 5:
                settingsStore = ResourceUtil.openStore("Yahoo!", true, -115, 1);
                break;
            case 6:
                settingsStore = ResourceUtil.openStore("Show offline contacts", true, -115, 1);
                break;
            case 7:
                settingsStore = ResourceUtil.openStore("AIM", true, -115, 1);
                break;
            case 8:
                settingsStore = ResourceUtil.openStore("Camera Settings", true, -115, 1);
                break;

            case 9:
                settingsStore = ResourceUtil.openStore("Camera Calibration", true, -115, 1);
                break;
            case 10:
                settingsStore = ResourceUtil.openStore("TCP", true, -115, 1);
                break;
            }

            // The value is stored as decimal text, e.g. 1 as the single byte of "1".
            byte[] settingBytes = new StringBuffer().append(value).toString().getBytes();

            if ((settingKey == 10) && (settingsStore.getNumRecords() == 0)) {
                settingsStore.addRecord(settingBytes, 0, settingBytes.length);
            } else {
                settingsStore.setRecord(1, settingBytes, 0, settingBytes.length);
            }
        } catch (Exception e) {} finally {
            closeStore(settingsStore);
        }
    }

    /**
     * Saves the camera capture success state for a given resolution option.
     */
    public static void saveVideoSize(int sizeIndex, int captureSuccess) {
        // Each of the eight capture sizes has a store named after its query string, holding 1 when
        // a snapshot at that size worked and 0 when it failed; a sizeIndex outside 1 to 8 writes
        // nothing.
        RecordStore settingsStore = null;
        try {
            switch (sizeIndex) {
            case 1:
                settingsStore = ResourceUtil.openStore("&width=120&height=160", true, -115, 1);
                break;
            case 2:
                settingsStore = ResourceUtil.openStore("&width=240&height=320", true, -115, 1);
                break;
            case 3:
                settingsStore = ResourceUtil.openStore("&width=288&height=352", true, -115, 1);
                break;
            case 4:
                settingsStore = ResourceUtil.openStore("&width=480&height=640", true, -115, 1);
                break;
            case 5:
                settingsStore = ResourceUtil.openStore("&width=160&height=120", true, -115, 1);
                break;
            case 6:
                settingsStore = ResourceUtil.openStore("&width=320&height=240", true, -115, 1);
                break;
            case 7:
                settingsStore = ResourceUtil.openStore("&width=352&height=288", true, -115, 1);
                break;
            case 8:
                settingsStore = ResourceUtil.openStore("&width=640&height=480", true, -115, 1);
                break;
            }

            byte[] settingBytes = new StringBuffer().append(captureSuccess).toString().getBytes();

            // The first save adds record 1 and later saves overwrite it, so each store keeps one
            // value.
            if (settingsStore.getNumRecords() == 0) {
                settingsStore.addRecord(settingBytes, 0, settingBytes.length);
            } else {
                settingsStore.setRecord(1, settingBytes, 0, settingBytes.length);
            }
        } catch (Exception e) {} finally {
            closeStore(settingsStore);
        }
    }

    /**
     * Loads the camera capture success state for a given resolution option.
     */
    public static int loadVideoSize(int sizeIndex) {
        // An untested size reads as 0 and its store is seeded with 0, so showCameraSettings lists
        // it as disabled until a calibration run saves 1.
        int captureSuccess = 0;

        RecordStore settingsStore = null;
        try {
            switch (sizeIndex) {
            case 1:
                settingsStore = ResourceUtil.openStore("&width=120&height=160", true, -115, 1);
                break;
            case 2:
                settingsStore = ResourceUtil.openStore("&width=240&height=320", true, -115, 1);
                break;
            case 3:
                settingsStore = ResourceUtil.openStore("&width=288&height=352", true, -115, 1);
                break;
            case 4:
                settingsStore = ResourceUtil.openStore("&width=480&height=640", true, -115, 1);
                break;
            case 5:
                settingsStore = ResourceUtil.openStore("&width=160&height=120", true, -115, 1);
                break;
            case 6:
                settingsStore = ResourceUtil.openStore("&width=320&height=240", true, -115, 1);
                break;
            case 7:
                settingsStore = ResourceUtil.openStore("&width=352&height=288", true, -115, 1);
                break;
            case 8:
                settingsStore = ResourceUtil.openStore("&width=640&height=480", true, -115, 1);
                break;
            }

            byte[] settingBytes = null;

            if (settingsStore.getNumRecords() == 0) {
                settingBytes = new StringBuffer().append(captureSuccess).toString().getBytes();

                settingsStore.addRecord(settingBytes, 0, settingBytes.length);
            } else {
                captureSuccess = Integer.parseInt(new String(settingsStore.getRecord(1)));
            }
        } catch (Exception e) {} finally {
            closeStore(settingsStore);
        }

        return captureSuccess;
    }

    /**
     * Attempts to capture a video snapshot from the device's camera using the specified resolution
     * option and records whether that resolution works.
     */
    public boolean captureSnapshot(int sizeIndex) {
        // Opens the camera, tries one JPEG snapshot at the chosen size and records the outcome. It
        // returns true whenever the player starts, even if the snapshot failed, and false when the
        // camera setup itself throws.
        Player player = null;

        VideoControl videoControl = null;

        String mmapiSizeParam = null;
        try {
            player = Manager.createPlayer("capture://video");

            player.realize();

            videoControl = (VideoControl) player.getControl("VideoControl");

            // The GUI item returned here is discarded; nothing in this method shows the preview.
            videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);

            // cameraSmall 1 limits the display area to 120x160.
            if (cameraSmall == 1) {
                videoControl.setDisplaySize(120, 160);
            }

            player.start();

            // Indexes 1 to 4 are portrait sizes and 5 to 8 the same sizes turned to landscape; any
            // other index leaves the parameter null, takes no snapshot and records nothing, yet
            // still returns true.
            switch (sizeIndex) {
            case 1:
                mmapiSizeParam = "&width=120&height=160";
                break;

            case 2:
                mmapiSizeParam = "&width=240&height=320";
                break;

            case 3:
                mmapiSizeParam = "&width=288&height=352";
                break;

            case 4:
                mmapiSizeParam = "&width=480&height=640";
                break;

            case 5:
                mmapiSizeParam = "&width=160&height=120";
                break;

            case 6:
                mmapiSizeParam = "&width=320&height=240";
                break;

            case 7:
                mmapiSizeParam = "&width=352&height=288";
                break;

            case 8:
                mmapiSizeParam = "&width=640&height=480";
                break;
            }

            try {
                if (mmapiSizeParam != null) {
                    // Index 2, for example, requests encoding=jpeg&width=240&height=320; the image
                    // bytes are discarded because only success is recorded.
                    videoControl.getSnapshot(new StringBuffer("encoding=jpeg")
                            .append(mmapiSizeParam).toString());

                    saveVideoSize(sizeIndex, 1);
                }
            } catch (Exception error) {
                // A snapshot failure is recorded as 0 and does not change the return value.
                saveVideoSize(sizeIndex, 0);
            }

            return true;
        } catch (Exception e) {} finally {
            // A failing stop is ignored so close still runs and releases the camera; this finally
            // runs for both the true and the false return.
            if (player != null) {
                try {
                    player.stop();
                } catch (Exception e) {
                }

                player.close();
            }

            videoControl = null;
        }

        return false;
    }

    /**
     * Retrieves a server configuration string from RMS storage.
     */
    public static String loadServerSetting(int serverKey) {
        // Key 1 reads the Server store and key 2 the Port store, each one string in record 1; an
        // empty store, an unmapped key or a failure gives null.
        RecordStore serverStore = null;
        try {
            switch (serverKey) {
            case 1:
                serverStore = ResourceUtil.openStore("Server", true, -115, 1);
                break;
            case 2:
                serverStore = ResourceUtil.openStore("Port", true, -115, 1);
                break;
            }

            if (serverStore.getNumRecords() == 0) {
                return null;
            }

            return new String(serverStore.getRecord(1));
        } catch (Exception e) {} finally {
            closeStore(serverStore);
        }

        return null;
    }

    /**
     * Saves a server configuration string to RMS storage.
     */
    public static void saveServerSetting(int serverKey, String value) {
        // The first save adds record 1 and later saves overwrite it; a failure is swallowed and
        // leaves the old value.
        RecordStore serverStore = null;
        try {
            switch (serverKey) {
            case 1:
                serverStore = ResourceUtil.openStore("Server", true, -115, 1);
                break;
            case 2:
                serverStore = ResourceUtil.openStore("Port", true, -115, 1);
                break;
            }

            byte[] valueBytes = value.getBytes();

            if (serverStore.getNumRecords() == 0) {
                serverStore.addRecord(valueBytes, 0, valueBytes.length);
            } else {
                serverStore.setRecord(1, valueBytes, 0, valueBytes.length);
            }
        } catch (Exception e) {} finally {
            closeStore(serverStore);
        }
    }

    /**
     * Utility method to safely close a RecordStore.
     */
    public static void closeStore(RecordStore store) {
        // Null is accepted so callers can close in finally whether or not the open succeeded;
        // close errors are ignored.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds a chat room to the recently-used list in RMS storage, keeping at most five entries.
     */
    public void addRecentItem(String item) {
        // Keeps up to five distinct names: an exact duplicate returns early, otherwise once five
        // exist the first record the enumeration yields is deleted, then the new name is appended.
        RecordStore recentStore = null;
        RecordEnumeration recordEnum = null;
        try {
            recentStore = ResourceUtil.openStore("frms", true, -115, 1);

            recordEnum = recentStore.enumerateRecords(null, null, false);

            // Each record is visited once and compared by exact string; the enumeration has no
            // comparator, so RMS does not define its order and the record deleted below need not
            // be the oldest.
            for (int i = 1; i <= recentStore.getNumRecords(); i++) {
                if (item.compareTo(new String(recordEnum.nextRecord())) == 0) {
                    // Returning here still runs finally, which closes the store and destroys the
                    // enumeration.
                    return;
                }
            }

            // reset rewinds the enumeration so nextRecordId below yields its first record again.
            recordEnum.reset();

            if (recentStore.getNumRecords() >= 5) {
                recentStore.deleteRecord(recordEnum.nextRecordId());
            }

            recentStore.addRecord(item.getBytes(), 0, item.getBytes().length);
        } catch (Exception e) {} finally {
            closeStore(recentStore);

            if (recordEnum != null) {
                recordEnum.destroy();
            }
        }
    }

    /**
     * Loads all recent items from RMS storage, semicolon-delimited.
     */
    private String loadRecentItems() {
        // Each stored name is prefixed by a semicolon, so two rooms give ";roomA;roomB" with a
        // leading separator; when nothing can be read the empty string is returned.
        String result = "";
        RecordStore recentStore = null;
        RecordEnumeration recordEnum = null;
        try {
            recentStore = ResourceUtil.openStore("frms", false, -115, 1);
            recordEnum = recentStore.enumerateRecords(null, null, false);

            while (recordEnum.hasNextElement()) {
                result = new StringBuffer(String.valueOf(result)).append(";").append(new String(recordEnum.nextRecord()))
                        .toString();
            }
        } catch (Exception e) {} finally {
            closeStore(recentStore);

            if (recordEnum != null) {
                recordEnum.destroy();
            }
        }

        return result;
    }

    /**
     * Shows a message dialog; menu type 20 uses the info menu, any other the error menu.
     */
    public void showMessage(String text, int nextInputMode, String title, int returnState,
            int targetScreen, int menuType) {
        // inputMode tells the Continue handler what to do after this dialog; targetScreen takes
        // effect at once; returnState is where Back from an error dialog goes, with -1 sending the
        // user to the login form.
        inputMode = nextInputMode;

        screenCode = targetScreen;

        // Info and error dialogs live in separate fields, so showing one leaves the other's text
        // in place.
        if (menuType == 20) {
            infoMenu = new Menu(this, menuType, title, returnState);

            infoMenu.setMessage(text);
        } else {
            errorMenu = new Menu(this, menuType, title, returnState);

            errorMenu.setMessage(text);
        }

        setMenuState(menuType);
    }

    /**
     * Shows a pending operation menu that can be dismissed.
     */
    public synchronized void showPending(String title, int returnState, String message) {
        // Shows a dismissible progress dialog: this canvas is brought back to the front, since a
        // text box or the camera form may be showing, and Back on state 23 cancels the request and
        // returns to returnState.
        setMenuState(23);

        pendingMenu = new Menu(this, 23, title, returnState);

        pendingMenu.setMessage(message);

        display.setCurrent(this);

        pendingMenu.activate();
    }

    /**
     * Displays the protocol-specific account management menu.
     */
    public synchronized void showAccountMenu() {
        // Title and Remove IM follow protocolType: Remove IM is enabled only when that network's
        // default flag is set, and an unknown code leaves the title null.
        String protocolName = null;

        boolean isDefault = false;

        if (protocolType == 85) {
            protocolName = "MSN";

            if (msnDefault) {
                isDefault = true;
            }
        } else if (protocolType == 86) {
            protocolName = "Yahoo!";

            if (yahooDefault) {
                isDefault = true;
            }
        } else if (protocolType == 87) {
            protocolName = "AIM";

            if (aimDefault) {
                isDefault = true;
            }
        }

        currentMenu = new Menu(this, 24, protocolName, getMenuState());

        currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        currentMenu.addItem(-1, null, (byte) 1, null, -1);
        currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Remove IM", isDefault ? (byte) 1 : (byte) 2, null, -1);

        setMenuState(24);
    }

    /**
     * Shows the camera resolution settings submenu.
     */
    public void showCameraSettings() {
        // Setting 8 is the chosen option, 0 for the camera default, and marks its row with an
        // asterisk. Sizes stored as 0, failed or never tested, appear disabled. Each row's value
        // equals its row index, so the select handler can save getSelectedIndex directly.
        int selectedOption = loadSettingInt(8);

        // Return state 3 takes Back to the settings menu.
        currentMenu = new Menu(this, 36, "Camera Settings", 3);

        currentMenu.addItem(-1, "Camera Default", (byte) 1, selectedOption == 0 ? "*" : null, 0);
        currentMenu.addItem(-1, "120x160",
                loadVideoSize(1) == 0 ? (byte) 2 : (byte) 1, selectedOption == 1 ? "*" : null, 1);
        currentMenu.addItem(-1, "240x320",
                loadVideoSize(2) == 0 ? (byte) 2 : (byte) 1, selectedOption == 2 ? "*" : null, 2);
        currentMenu.addItem(-1, "288x352",
                loadVideoSize(3) == 0 ? (byte) 2 : (byte) 1, selectedOption == 3 ? "*" : null, 3);
        currentMenu.addItem(-1, "480x640",
                loadVideoSize(4) == 0 ? (byte) 2 : (byte) 1, selectedOption == 4 ? "*" : null, 4);
        currentMenu.addItem(-1, "160x120",
                loadVideoSize(5) == 0 ? (byte) 2 : (byte) 1, selectedOption == 5 ? "*" : null, 5);
        currentMenu.addItem(-1, "320x240",
                loadVideoSize(6) == 0 ? (byte) 2 : (byte) 1, selectedOption == 6 ? "*" : null, 6);
        currentMenu.addItem(-1, "352x288",
                loadVideoSize(7) == 0 ? (byte) 2 : (byte) 1, selectedOption == 7 ? "*" : null, 7);
        currentMenu.addItem(-1, "640x480",
                loadVideoSize(8) == 0 ? (byte) 2 : (byte) 1, selectedOption == 8 ? "*" : null, 8);

        setMenuState(36);
    }

    /**
     * Handles the next step in the login sequence.
     */
    public synchronized void handleLoginStep(int step) {
        // Steps run in order 0 to 3 and each call performs the first check its step allows; step 0
        // on an activated account with the expected connection and no announcement falls through
        // to step 3. Each dialog opened here sets an input mode whose Continue calls this again
        // with a later step.
        if (step == 0 && loadSettingInt(10) == Main.MODE_TCP &&
                Main.connectionMode == Main.MODE_HTTP) {
            // Input mode 20 makes Continue call handleLoginStep(1).
            showMessage("Your current connection is connected through HTTP instead of TCP.",
                    20, "Info", 0, screenCode, 20);
        } else if (step <= 1 && !accountActivated) {
            // Code 41 shows the activation form; activateFlag false marks the login path, so
            // Remind me later continues with step 2.
            screenCode = 41;

            activateFlag = false;
        } else if (step <= 2 && (announcement != null || announcementUrl != null)) {
            // Input mode 14 makes Continue on the dialog, or Close on the page, clear the
            // announcement and continue with step 3.
            if (announcementType == 1) {
                showMessage(announcement, 14, "Announcement", 0, screenCode, 20);
            } else {
                inputMode = 14;

                startSession(announcementUrl, null, 47);
            }
        } else if (step <= 3) {
            protocolType = 85;

            loginStep = 0;

            setMenuState(0);

            // The first network, in order 85, 86, 87, that is enabled in settings but has no
            // default flag opens its setup form; when none needs setup, loginStep 1 starts
            // connecting from 85.
            if ((loadSettingInt(4) == 1) && (!msnDefault)) {
                screenCode = 22;

                // Clearing currentForm makes the next paint build the setup form for the new
                // protocol code.
                currentForm = null;

                protocolType = 85;
            } else if ((loadSettingInt(5) == 1) && (!yahooDefault)) {
                screenCode = 22;

                currentForm = null;

                protocolType = 86;
            } else if ((loadSettingInt(7) == 1) && (!aimDefault)) {
                screenCode = 22;

                currentForm = null;

                protocolType = 87;
            } else {
                loginStep = 1;

                screenCode = 10;

                protocolType = 85;

                connectNext();
            }
        }
    }

    /**
     * Initiates connection to the next enabled protocol in the login sequence.
     */
    public synchronized void connectNext() {
        // Connects the first enabled network at or after protocolType; with only 86 and 87 enabled
        // and protocolType 85, 86 connects. With none left, loginStep 4 ends the sequence on the
        // contact list.
        if ((loadSettingInt(4) == 1) && (protocolType == 85)) {
            showPending("Connect", 0, "Connecting to MSN");

            // The second argument is the network number, mapped the same way Sign In maps it (85
            // to 2, 86 to 4, 87 to 3). During loginStep 1, Back on an error dialog disables the
            // failing network and calls this again with the next code.
            protocolClient.sendImCommand((short) 206, 2, 1, showOffline);
        } else if ((loadSettingInt(5) == 1) && (protocolType <= 86)) {
            showPending("Connect", 0, "Connecting to Yahoo!");

            protocolClient.sendImCommand((short) 206, 4, 1, showOffline);
        } else if ((loadSettingInt(7) == 1) && (protocolType <= 87)) {
            showPending("Connect", 0, "Connecting to AIM");

            protocolClient.sendImCommand((short) 206, 3, 1, showOffline);
        } else {
            loginStep = 4;

            screenCode = 10;

            setMenuState(0);
        }
    }

    /**
     * Truncates text to fit within a maximum pixel width, appending "..." if truncated.
     */
    public static String truncateText(String text, int maxWidth, Graphics g) {
        // Text that already fits is returned unchanged, with no ellipsis.
        if (g.getFont().stringWidth(text) <= maxWidth) {
            return text;
        }

        int charCount;
        // Grows the prefix while the next longer one still fits in the room left for "...". The
        // prefix is never shorter than one character, even if that one overflows.
        for (charCount = 1; charCount < text.length()
                && g.getFont().stringWidth(text.substring(0, charCount + 1)) <= maxWidth - g.getFont().stringWidth("...");
                charCount++) {
        }

        // For example, if "..." takes 9 px of a 50 px limit, the prefix stays within 41 px before
        // "..." is added.
        return text.substring(0, charCount).concat("...");
    }

    /**
     * Forwards a contact's merged status to the roster view.
     */
    public void updatePresence(int contactId, int status) {
        rosterView.updatePresence(contactId, status);
    }

    /**
     * Removes a trailing null character from phone number text input.
     */
    private void trimTrailingNull() {
        // Only phone-number boxes are trimmed, and only one trailing NUL character is removed.
        if ((textBox.getConstraints() == TextField.PHONENUMBER) && (textBox.getString().length() > 0) &&
                (textBox.getString().charAt(textBox.getString().length() - 1) == '\000')) {
            textBox.setString(textBox.getString().substring(0, textBox.getString().length() - 1));
        }
    }

    /**
     * Populates and displays the chat rooms menu from the chatRooms vector.
     */
    private void showChatRooms() {
        // Room rows get value -1 and the command rows values 1 to 3; the select handler uses that
        // split to join a room by its label or run a command. Paging restarts at page 1.
        roomPage = 1;

        currentMenu = new Menu(this, 7, "Chat Rooms", 0);

        for (int i = 0; i < chatRooms.size(); i++) {
            Packet room = (Packet) chatRooms.elementAt(i);

            // A room with field 4 equal to 3 and field 3 equal to 20 shows (3/20).
            currentMenu.addItem(0, room.getString((short) 1),
                    (byte) 1, new StringBuffer("(").append(room.getInt((short) 4)).append("/")
                    .append(room.getInt((short) 3)).append(")").toString(), -1);
        }

        currentMenu.addItem(-1, null, (byte) 1, null, -1);
        currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
        currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);

        // Screen code 10 keeps the contact list behind the room menu.
        screenCode = 10;

        setMenuState(7);
    }

    /**
     * Builds the group picker menu and returns the number of groups in it.
     */
    private int showGroupPicker(String title, int returnState) {
        // Each group row carries its id as its value, which addContact, moveContact and
        // acceptContact send; callers show the picker only when it has more than one group and
        // otherwise use item 0 directly.
        groupPickerMenu = new Menu(this, 8, title, returnState);

        Vector groups = contactList.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            groupPickerMenu.addItem(-1, ((ChatRoom) groups.elementAt(i)).getName(),
                    (byte) 1, null, ((ChatRoom) groups.elementAt(i)).getId());
        }

        return groupPickerMenu.getItemCount();
    }

    /**
     * Shows the contact-specific action menu based on contact type.
     */
    private void showContactMenu() {
        // Items depend on the open chat: type 3 gets room actions, type 2 group-chat actions, and
        // others get items by id and name; the select handler for state 29 matches these labels.
        Contact contact = rosterView.getContact(rosterView.getSelection());

        setMenuState(29);

        currentMenu = new Menu(this, 29, "Menu", 0);

        currentMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);

        if (contact.getType() == 3) {
            currentMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
        } else if (contact.getType() == 2) {
            currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        } else {
            if (contact.getId() == -1) {
                currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            }

            if (contact.getMig33Name() != null) {
                currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
                currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
            }

            currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        }

        contact = null;

        // Shows this canvas again, since the menu is also opened after a text box's Back and after
        // Back on several dialogs.
        display.setCurrent(this);
    }

    /**
     * Returns to the appropriate roster menu based on the current selection type.
     */
    private void returnToRoster() {
        // Reopens the menu for the selected contact-list row: group rows (kind 0) the group menu,
        // contacts (kind 1) the roster menu, rooms (kind 3) the rooms menu; other kinds leave the
        // menu state as it is.
        switch (contactList.itemAt(contactList.getSelection()).getKind()) {
        case 0:
            setMenuState(2);

            break;
        case 1:
            setMenuState(1);

            break;
        case 3:
            setMenuState(10);

            break;
        default:
            break;
        }
    }

    /**
     * LCDUI command handler dispatcher. Routes commands to appropriate action handlers.
     */
    public void commandAction(Command c, Displayable d) {
        // ResourceUtil sees each command first; a true return means it handled the command and
        // nothing else runs.
        if (ResourceUtil.handleCommand(this, c, d)) {
            return;
        }

        if (c == spaceCommand) {
            return;
        }

        // OK on a file notice opens the newest packet's field 5 as a page (code 47) and drops that
        // packet; as in startSession, the session exists before the request is sent.
        if (c == okCommand) {
            loadState = 0;

            chatSession = new ChatSession(this, protocolClient);

            screenCode = 47;

            menuState = 0;

            protocolClient.send((short) 998, getPendingPacket().getString((short) 5));

            removePendingPacket();

            chatSession.begin();

            repaint();
        } else if (c == noCommand) {
            // No drops the newest file notice and closes menu 37; a further queued notice opens on
            // the next roster paint.
            setMenuState(0);

            removePendingPacket();

            repaint();
        } else if (c == captureCommand) {
            // Capture moves the camera to state 1 and shows the canvas, so paint draws the capture
            // in place of the camera form.
            cameraCapture.captureState = 1;

            display.setCurrent(this);

            cameraCapture.start();

            repaint();
        } else if (c == closeCommand) {
            // Close returns each overlay or special screen to the screen it came from.
            switch (screenCode) {
            case 1:
                screenCode = 10;

                setMenuState(3);

                break;
            case 12:
                screenCode = 11;

                break;
            case 18:
                // Overlay 18 returns to the current form's code.
                screenCode = currentForm.code;

                break;
            case 35:
                screenCode = 34;

                break;
            case 43:
            case 45:
            case 47:
                // Closing a page cancels its request and finishes the session; an announcement
                // page (input mode 14) continues login at step 3, otherwise the user returns to
                // the contact list or the open chat.
                protocolClient.cancel();

                chatSession.finish();

                if (inputMode == 14) {
                    inputMode = 0;

                    handleLoginStep(3);
                } else if (rosterView.getSelection() == -1) {
                    screenCode = 10;
                } else {
                    screenCode = 6;
                }

                chatSession = null;

                break;
            case 44:
                // The camera is released and dropped, so the next From Camera creates a new
                // CameraCapture.
                screenCode = 6;

                display.setCurrent(this);

                cameraCapture.release();

                cameraCapture = null;

                break;
            case 46:
                if (rosterView.getSelection() == -1) {
                    screenCode = 10;
                } else {
                    screenCode = 6;
                }

                photoSender = null;

                break;
            default:
                break;
            }

            repaint();
        } else if (c == menuCommand) {
            // The menu key opens the contact menu in a chat, the row's menu on the contact list,
            // and the page menu in a page view.
            if (screenCode == 6) {
                showContactMenu();
            } else if (screenCode == 10) {
                Payload payload = contactList.itemAt(contactList.getSelection());

                if (payload.getKind() == 3) {
                    setMenuState(10);

                    openRoomsMenu.show();
                } else if (payload.getKind() == 4) {
                    setMenuState(39);

                    mailMenu.show();
                } else if (payload.getKind() == 0) {
                    // A group with no contacts gets a disabled Expand as item 0.
                    if (payload.asGroup().getContactCount() == 0) {
                        groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
                    } else {
                        groupMenu.setItem(0, -1, payload.asGroup().isCollapsed()
                                ? "Expand"
                                : "Collapse", (byte) 1, null, -1);
                    }

                    setMenuState(2);

                    groupMenu.show();
                } else if (payload.getKind() == 1) {
                    // A contact counts as online only when isOnline holds and overall presence is
                    // not 99. With mail available, an offline contact with a name gets Send Mail
                    // instead of a disabled Chat.
                    boolean online = (payload.asContact().isOnline() && (payload.asContact().getOverallPresence() != 99));

                    if (mailUrl != null) {
                        if (online) {
                            rosterMenu.setItem(0, -1, "Chat", (byte) 1, null, -1);
                        } else if (payload.asContact().getMig33Name() != null) {
                            rosterMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1);
                        } else {
                            rosterMenu.setItem(0, -1, "Chat", (byte) 2, null, -1);
                        }
                    } else {
                        rosterMenu.setItem(0, -1, "Chat", online ? (byte) 1 : (byte) 2, null, -1);
                    }

                    setMenuState(1);

                    rosterMenu.show();
                }
            } else if ((screenCode == 47) || (screenCode == 43) || (screenCode == 45)) {
                // Page menu 38 offers Continue only when the last drawContent reported it; its
                // return state is the current menu state.
                currentMenu = new Menu(this, 38, "Menu", getMenuState());

                if (canContinue) {
                    currentMenu.addItem(-1, "Continue", (byte) 0, null, -1);
                }

                currentMenu.addItem(-1, "Close Window", (byte) 0, null, -1);

                setMenuState(38);
            }

            repaint();
        } else if (c == unblockCommand) {
            // Unblocks the highlighted name in the blocked-users menu; Back on the pending dialog
            // returns to that menu's state.
            showPending("Blocked Users", getMenuState(), new StringBuffer("Unblocking ")
                    .append(currentMenu.getItemLabel(currentMenu.getSelectedIndex())).toString());

            protocolClient.setBlocked(currentMenu.getItemLabel(currentMenu.getSelectedIndex()), false);
        } else if (c == backCommand) {
            // Back with a menu open goes to the menu's logical parent, chosen per state.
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
                    returnToRoster();

                    break;
                case 7:
                    // A list built by showChatRooms ends with Create Room, value 3, so Back goes
                    // straight to the rooms menu; any other list in this state is first rebuilt by
                    // showChatRooms.
                    if ((currentMenu.getItemValue(currentMenu.getItemCount() - 1) <= 3) &&
                            (currentMenu.getItemValue(currentMenu.getItemCount() - 1) != -1)) {
                        setMenuState(10);

                        break;
                    }

                    showChatRooms();

                    break;
                case 8:
                    // A picker return state of -1 closes all menus.
                    setMenuState(groupPickerMenu.getReturnState() == -1
                            ? 0
                            : groupPickerMenu.getReturnState());

                    break;
                case 21:
                    // Return state -1 means the error ends the session: the contact list is
                    // cleared and the login form returns.
                    if (errorMenu.getReturnState() == -1) {
                        screenCode = 15;

                        contactList.resetItems();

                        setMenuState(0);

                        break;
                    }

                    setMenuState(errorMenu.getReturnState());

                    // States 7 and 29 are rebuilt with showChatRooms and showContactMenu instead
                    // of reusing currentMenu.
                    if (errorMenu.getReturnState() == 7) {
                        showChatRooms();
                    } else if (errorMenu.getReturnState() == 29) {
                        showContactMenu();
                    }

                    // During login (loginStep 1) an error on a network disables that network's
                    // setting and connects the next one; after the last one the user lands on the
                    // contact list.
                    if (loginStep == 1) {
                        if (protocolType == 85) {
                            protocolType = 86;

                            saveSettingInt(4, 0);

                            connectNext();

                            break;
                        }

                        if (protocolType == 86) {
                            protocolType = 87;

                            saveSettingInt(5, 0);

                            connectNext();

                            break;
                        }

                        saveSettingInt(7, 0);

                        screenCode = 10;

                        setMenuState(0);
                    }

                    break;
                case 22:
                    // A confirmation opened from the account menu (return state 24) rebuilds that
                    // menu; others return to their stored state.
                    if (confirmMenu.getReturnState() == 24) {
                        showAccountMenu();

                        break;
                    }

                    setMenuState(confirmMenu.getReturnState());

                    break;
                case 23:
                    // Back on a pending dialog cancels the request in progress and returns to the
                    // state given to showPending.
                    setMenuState(pendingMenu.getReturnState());

                    protocolClient.cancel();

                    pendingMenu.finish();

                    break;
                case 24:
                    // Back from the account menu opens the network list and sets loginStep 2, the
                    // value the setup form's Back checks.
                    loginStep = 2;

                    currentMenu = new Menu(this, 27, "IMs", 0);

                    currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                    currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                    currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);

                    setMenuState(27);

                    break;
                case 28:
                    setMenuState(29);

                    showContactMenu();

                    break;
                case 30:
                case 31:
                case 32:
                case 33:
                case 35:
                    showContactMenu();

                    break;
                case 34:
                    setMenuState(3);

                    break;
                case 40:
                    // Step 9 and a false flag stop run's calibration; calibration is not marked
                    // done, so the next Camera Settings runs the test again.
                    cameraTestStep = 9;
                    cameraTesting = false;

                    setMenuState(3);

                    break;
                default:
                    // Other menus return to the state stored in the active menu.
                    setMenuState(activeMenu().getReturnState());

                    break;
                }
            } else if (display.getCurrent() == textBox) {
                // Back in a text box steps back one input stage for multi-step entries, or returns
                // to the screen the box was opened from.
                switch (inputMode) {
                case 0:
                case 1:
                    returnToRoster();

                    break;
                case 2:
                    inputMode = 1;

                    // Back from the number step reopens the message step with the text kept in
                    // pendingSms.
                    showTextBox("SMS Message:", pendingSms != null ? pendingSms : "", 160, TextField.ANY);

                    return;
                case 4:
                    screenCode = 3;

                    break;
                case 5:
                    inputMode = 4;

                    // Back from the display-name step reopens the number step empty, though the
                    // number is still held in pendingSms.
                    showTextBox("Mobile Number", "", 320, TextField.PHONENUMBER);

                    return;
                case 6:
                    screenCode = 17;

                    break;
                case 10:
                    setMenuState(2);

                    break;
                case 13:
                    screenCode = 41;

                    break;
                case 15:
                    screenCode = 40;

                    break;
                case 38:
                    showContactMenu();

                    break;
                default:
                    break;
                }

                display.setCurrent(this);
            } else if (menuState != -1 && screenCode != 14 && screenCode != 42) {
                switch (screenCode) {
                case 3:
                case 17:
                case 23:
                    returnToRoster();

                    screenCode = 10;

                    break;
                case 4:
                    if (rosterView.getSelection() == -1) {
                        screenCode = 3;

                        break;
                    }

                    screenCode = 6;

                    break;
                case 9:
                    if (rosterView.getSelection() != -1) {
                        showContactMenu();

                        break;
                    }

                    returnToRoster();

                    screenCode = 10;

                    break;
                case 11:
                case 34:
                    showChatRooms();

                    break;
                case 13:
                    screenCode = 42;

                    break;
                case 22:
                    // Back on a setup form during login disables that network and resumes at step
                    // 3, which offers the next network's setup; from the IM menu (loginStep 2) it
                    // shows the account menu.
                    if (loginStep == 0) {
                        switch (protocolType) {
                        case 85:
                            saveSettingInt(4, 0);

                            break;
                        case 86:
                            saveSettingInt(5, 0);

                            break;
                        case 87:
                            saveSettingInt(7, 0);

                            break;
                        default:
                            break;
                        }

                        handleLoginStep(3);

                        break;
                    }

                    if (loginStep == 2) {
                        loginStep = 4;

                        screenCode = 10;

                        showAccountMenu();
                    }

                    break;
                case 40:
                    screenCode = 41;

                    break;
                case 43:
                case 47:
                    selectionActive = false;

                    break;
                case 46:
                    // Back in the photo picker resets it to choosing and clears any prepared image
                    // data.
                    photoSender.state = 0;
                    photoSender.data = null;
                    photoSender.status = "Processing...";

                    break;
                default:
                    break;
                }
            } else {
                screenCode = 15;

                setMenuState(0);
            }

            repaint();
        } else if (c == selectCommand) {
            Menu menu = activeMenu();

            // Select acts on the open menu unless a page view is in selection mode, in which case
            // the page handles it.
            if (menu != null && !selectionActive) {
                // Disabled items ignore Select.
                if (!menu.isItemDisabled(menu.getSelectedIndex())) {
                    String menuLabel = menu.getItemLabel(menu.getSelectedIndex());

                    switch (menuState) {
                    case 7:
                        // In the room menu a value other than -1 is a command: 1 refreshes, 2
                        // opens search, 3 opens room creation, 4 and 5 page forward and back.
                        if (currentMenu.getItemValue(currentMenu.getSelectedIndex()) != -1) {
                            if (currentMenu.getItemValue(currentMenu.getSelectedIndex()) == 1) {
                                chatRoomFilter = null;

                                showPending("Chat Rooms", 0, "Retrieving...");

                                protocolClient.requestRooms(null, -1, null);
                            } else if (currentMenu.getItemValue(currentMenu.getSelectedIndex()) == 2) {
                                screenCode = 34;

                                setMenuState(0);
                            } else if (currentMenu.getItemValue(currentMenu.getSelectedIndex()) == 3) {
                                chatRoomFilter = null;

                                screenCode = 11;

                                setMenuState(0);
                            } else if (currentMenu.getItemValue(currentMenu.getSelectedIndex()) == 4) {
                                showPending("Chat Rooms", 0, "Retrieving...");

                                // roomPage changes before the request, so the first More Rooms
                                // page moves from 1 to 2; the search filter is kept while paging.
                                protocolClient.requestRooms(chatRoomFilter != null ? chatRoomFilter : null, ++roomPage, null);
                            } else if (currentMenu.getItemValue(currentMenu.getSelectedIndex()) == 5) {
                                showPending("Chat Rooms", 0, "Retrieving...");

                                protocolClient.requestRooms(chatRoomFilter != null ? chatRoomFilter : null, --roomPage, null);
                            }

                            repaint();
                        } else {
                            // Value -1 is a room: its name is recorded in recents and a join is
                            // sent; the pending return state 7 brings the room list back on Back.
                            addRecentItem(currentMenu.getItemLabel(currentMenu.getSelectedIndex()));

                            showPending("Chat Rooms", 7, "Joining chat room...");

                            protocolClient.send((short) 703, currentMenu.getItemLabel(currentMenu.getSelectedIndex()));
                        }

                        return;
                    case 9: {
                        int presence = 1;

                        // Presence follows the icon id given in Set Presence: 10 gives 1, 11 gives
                        // 4, 12 gives 3, 14 gives 99; any other icon keeps 1.
                        switch (currentMenu.getItemIcon(currentMenu.getSelectedIndex())) {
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
                        default:
                            break;
                        }

                        showPending("Presence", 0, "Changing Presence");

                        protocolClient.setPresence(presence);

                        return;
                    }
                    case 25:
                        // The chosen label picks the network number passed to showContact: 1, 4, 6
                        // or 5, the same numbers the Chat item assigns.
                        if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("mig33 chat")) {
                            rosterView.showContact(selectedContact, 1, 1);
                        } else if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("MSN chat")) {
                            rosterView.showContact(selectedContact, 4, 1);
                        } else if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Yahoo! chat")) {
                            rosterView.showContact(selectedContact, 6, 1);
                        } else if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("AIM chat")) {
                            rosterView.showContact(selectedContact, 5, 1);
                        }

                        repaint();

                        return;
                    case 27:
                        // The chosen name sets protocolType before the account menu is built for
                        // it.
                        if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("MSN")) {
                            protocolType = 85;
                        } else if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Yahoo!")) {
                            protocolType = 86;
                        } else if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("AIM")) {
                            protocolType = 87;
                        }

                        showAccountMenu();

                        repaint();

                        return;
                    case 28:
                        // Creating CameraCapture can throw when the device does not allow capture;
                        // the error dialog then returns to chat code 6. The camera form is shown
                        // empty until Capture.
                        if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("From Camera")) {
                            try {
                                screenCode = 44;
                                menuState = 0;

                                cameraForm.deleteAll();

                                cameraCapture = new CameraCapture(this);

                                display.setCurrent(cameraForm);
                            } catch (Exception ex) {
                                showMessage(new StringBuffer("Ooops. Unfortunately we detected that your " +
                                        "mobile phone does not support taking pictures from the " +
                                        "application. Please contact mig33 support to confirm. ")
                                        .append(ex.toString()).toString(),
                                        inputMode, "Error", 0, 6, 21);

                                repaint();
                            }
                        } else if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("From Storage")) {
                            // The photo picker starts in mode 0 and state 0, in which Continue
                            // confirms a choice.
                            screenCode = 46;
                            menuState = 0;

                            photoSender = new PhotoSender(this);
                            photoSender.mode = 0;

                            photoSender.start();

                            repaint();
                        }

                        return;
                    case 29:
                        if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("View User's Profile")) {
                            Contact contact = rosterView.getContact(rosterView.getSelection());

                            // Viewing a profile depends on the chat type: rooms list their users
                            // first, group chats fetch their details, and other chats request the
                            // profile address by name.
                            if (contact.getType() == 3) {
                                // Mode 40 here, 41 for Private Chat and 39 for Kick User all
                                // precede the same request, so inputMode is what tells the three
                                // apart.
                                inputMode = 40;

                                showPending("View User's Profile", getMenuState(), "List room users");

                                protocolClient.send((short) 707, contact.getRoomId());
                            } else if (contact.getType() == 2) {
                                inputMode = 40;

                                showPending("Group Chat", 0, "Retrieving Info...");

                                protocolClient.send((short) 754, contact.getRoomId());
                            } else if (contact.getMig33Name() != null) {
                                showPending("View Profile", getMenuState(), "Retrieving Info...");

                                protocolClient.requestUrl((byte) 2, contact.getMig33Name());
                            }

                            contact = null;
                        } else if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Invite User")) {
                            currentMenu = new Menu(this, 32, "Invite User", 0);

                            // Lists contacts with a name, a presence other than 99 and a name
                            // other than the logged-in user's; built under the contact list's lock
                            // so the count stays valid during the loop.
                            synchronized (contactList) {
                                int itemCount = contactList.getItemCount();

                                for (int i = 0; i < itemCount; i++) {
                                    if (contactList.itemAt(i).getKind() == 1
                                            && contactList.itemAt(i).asContact().getMig33Name() != null
                                            && contactList.itemAt(i).asContact().getPresence() != 99
                                            && !contactList.itemAt(i).asContact().getMig33Name()
                                                    .equals(ProtocolClient.savedLogins[0])) {
                                        currentMenu.addItem(-1, contactList.itemAt(i).asContact().getMig33Name(),
                                                (byte) 1, null, -1);
                                    }
                                }
                            }

                            // With nobody to invite, the warning returns to the contact menu,
                            // state 29.
                            if (currentMenu.getItemCount() == 0) {
                                showMessage("None of your contacts are online.", inputMode, "Warning", 29,
                                        screenCode, 21);
                            } else {
                                setMenuState(32);
                            }
                        } else if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Private Chat")) {
                            inputMode = 41;

                            showPending("Private Chat", 29, "Retrieving...");

                            protocolClient.send((short) 707, rosterView.getContact(rosterView.getSelection()).getRoomId());
                        } else if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Kick User")) {
                            inputMode = 39;

                            showPending("Kick User", 29, "Retrieving...");

                            protocolClient.send((short) 707, rosterView.getContact(rosterView.getSelection()).getRoomId());
                        } else if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Leave Room")) {
                            showPending("Leave Room", 0, "Processing...");

                            protocolClient.send((short) 704, rosterView.getContact(rosterView.getSelection()).getRoomId());
                        } else if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Add to Contact List")) {
                            // A chat partner with a name opens add-contact form 4 prefilled;
                            // otherwise the group's details are fetched with input mode 42, and a
                            // choice from that listing in menu 35 fills the form.
                            if (rosterView.getContact(rosterView.getSelection()).getMig33Name() != null) {
                                currentForm = new FormScreen("Add mig33 contact", 4,
                                        rosterView.getContact(rosterView.getSelection()).getMig33Name());

                                screenCode = 4;

                                setMenuState(0);
                            } else {
                                inputMode = 42;

                                showPending("Group Chat", 0, "Retrieving Info...");

                                protocolClient.send((short) 754, rosterView.getContact(rosterView.getSelection()).getRoomId());
                            }
                        } else if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Block User")) {
                            // Input mode 35 makes Continue on the confirmation send the block
                            // request.
                            inputMode = 35;

                            confirmMenu = new Menu(this, 22, "Block User", getMenuState());

                            confirmMenu.setMessage(new StringBuffer("Are you sure you would like to block ")
                                    .append(rosterView.getContact(rosterView.getSelection()).getMig33Name())
                                    .append(" ?").toString());

                            setMenuState(22);
                        } else if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Close Chat")) {
                            // Group chats (type 2) are left through the server; other chats close
                            // locally.
                            if (rosterView.getContact(rosterView.getSelection()).getType() == 2) {
                                showPending("Leave Room", 0, "Leaving group chat...");

                                protocolClient.send((short) 753, rosterView.getContact(rosterView.getSelection()).getRoomId());
                            } else {
                                rosterView.closeChat();

                                setMenuState(0);
                            }
                        } else if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Send Photo")) {
                            currentMenu = new Menu(this, 28, "Send Photo", getMenuState());

                            // Each source is disabled when Utils reports no support for it.
                            currentMenu.addItem(-1, "From Storage", Utils.isStorageSupported() ? (byte) 1 : (byte) 2, null, -1);
                            currentMenu.addItem(-1, "From Camera", Utils.isCameraSupported() ? (byte) 1 : (byte) 2, null, -1);

                            setMenuState(28);
                        }

                        repaint();

                        return;
                    case 30:
                        showPending("Kick User", 0, "Request Kick...");

                        // Kicks the highlighted user from the current room.
                        protocolClient.kickUser(currentMenu.getItemLabel(currentMenu.getSelectedIndex()),
                                rosterView.getContact(rosterView.getSelection()).getRoomId());

                        return;
                    case 31:
                        // Row 0 asks for a username to chat with; any other row opens a private
                        // chat with that row's name.
                        if (currentMenu.getSelectedIndex() == 0) {
                            inputMode = 38;

                            showTextBox("Enter Username", "", 320, TextField.ANY);
                        } else {
                            ContactInfo bufferedContact = new ContactInfo(currentMenu
                                    .getItemLabel(currentMenu.getSelectedIndex()), 1, 1, 0);

                            bufferedContact.setField(57, currentMenu.getItemLabel(currentMenu.getSelectedIndex()));

                            rosterView.showContact(bufferedContact, 1, 1);

                            setMenuState(0);

                            repaint();
                        }

                        return;
                    case 32:
                        showPending("Invite User", getMenuState(), "Inviting user...");

                        // A room chat sends a null name and its room id; a one-to-one chat sends
                        // the partner's name and a null room id.
                        protocolClient.inviteToChat(rosterView.getContact(rosterView.getSelection()).getRoomId() != null
                                ? null
                                : rosterView.getContact(rosterView.getSelection()).getMig33Name(),
                                currentMenu.getItemLabel(currentMenu.getSelectedIndex()),
                                rosterView.getContact(rosterView.getSelection()).getRoomId());

                        return;
                    case 33:
                        showPending("View Profile", getMenuState(), "Retrieving Info...");

                        protocolClient.requestUrl((byte) 2, currentMenu.getItemLabel(currentMenu.getSelectedIndex()));

                        return;
                    case 35:
                        // Only a listing fetched for Add to Contact List (input mode 42) acts on
                        // the choice.
                        if (inputMode == 42) {
                            currentForm = new FormScreen("Add mig33 contact", 4,
                                    currentMenu.getItemLabel(currentMenu.getSelectedIndex()));

                            screenCode = 4;

                            setMenuState(0);
                        }

                        repaint();

                        return;
                    case 36:
                        // Saves the row index, which equals the option number set in
                        // showCameraSettings.
                        saveSettingInt(8, currentMenu.getSelectedIndex());

                        setMenuState(currentMenu.getReturnState());

                        repaint();

                        return;
                    case 38:
                        // Close Window returns to the contact list and drops the session; Continue
                        // is re-dispatched through commandAction with the menu closed, so it
                        // reaches the page-view branch that follows the page's link.
                        if (!currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Close Chat")
                                && !currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Close Window")) {
                            if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Continue")) {
                                setMenuState(0);

                                commandAction(continueCommand, this);
                            }
                        } else {
                            screenCode = 10;

                            setMenuState(0);

                            chatSession = null;
                        }

                        repaint();

                        return;
                    default:
                        if (menuLabel.compareTo("Chat") == 0) {
                            // Offers one row per reachable network. chatProtocol ends as the last
                            // network added and is used directly when at most one row exists: only
                            // a row for code 4 opens chat on 4, and no rows open chat on 1.
                            int chatProtocol = 1;
                            selectedContact = contactList.itemAt(contactList.getSelection()).asContact();
                            currentMenu = new Menu(this, 25, "Chat", getMenuState());
                            if (selectedContact.getMig33Name() != null && selectedContact.getPresence() != 99) {
                                currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
                            }
                            if (msnEnabled && selectedContact.getMsnName() != null && selectedContact.getMsnStatus() != 99) {
                                currentMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
                                chatProtocol = 4;
                            }
                            if (yahooEnabled && selectedContact.getYahooId() != null && selectedContact.getYahooStatus() != 99) {
                                currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
                                chatProtocol = 6;
                            }
                            if (aimEnabled && selectedContact.getAimUsername() != null && selectedContact.getAimStatus() != 99) {
                                currentMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
                                chatProtocol = 5;
                            }
                            // Two or more rows show choice menu 25.
                            if (currentMenu.getItemCount() > 1) {
                                setMenuState(25);
                            } else {
                                rosterView.showContact(selectedContact, chatProtocol, 1);
                            }
                            repaint();
                        } else if (menuLabel.compareTo("Send Mail") == 0) {
                            // Send Mail uses input mode 8, handled in the text-box branch of
                            // Continue.
                            selectedContact = contactList.itemAt(contactList.getSelection()).asContact();
                            inputMode = 8;
                            showTextBox("Write Message:", null, 320, TextField.ANY);
                            menuState = 0;
                        } else if (menuLabel.compareTo("View Profile") == 0) {
                            String username = contactList.itemAt(contactList.getSelection()).asContact().getMig33Name();
                            if (username != null) {
                                showPending("View Profile", getMenuState(), "Retrieving Info...");
                                protocolClient.requestUrl((byte) 2, username);
                            }
                        } else if (menuLabel.compareTo("View Details") == 0) {
                            // Copies the contact's known values into the matching labelled text
                            // fields of the details form; missing values leave a field blank.
                            selectedContact = contactList.itemAt(contactList.getSelection()).asContact();
                            currentForm = new FormScreen("Contact Details", 9, null);
                            for (int i = 0; i < currentForm.getFieldCount(); i++) {
                                if (currentForm.getFieldType(i) == FormScreen.TEXT) {
                                    if (currentForm.getFieldLabel(i).compareTo("Display Name") == 0) {
                                        currentForm.setFieldValue(i, selectedContact.getDisplayName());
                                    } else if (currentForm.getFieldLabel(i).compareTo("mig33 Username") == 0
                                            && selectedContact.getMig33Name() != null) {
                                        if (selectedContact.getMig33Name() != null) {
                                            currentForm.setFieldValue(i, selectedContact.getMig33Name());
                                        }
                                    } else if (currentForm.getFieldLabel(i).compareTo("Mobile Number") == 0) {
                                        if (selectedContact.getMobileNumber() != null) {
                                            currentForm.setFieldValue(i, selectedContact.getMobileNumber());
                                        }
                                    } else if (currentForm.getFieldLabel(i).compareTo("MSN Username") == 0) {
                                        if (selectedContact.getMsnName() != null) {
                                            currentForm.setFieldValue(i, selectedContact.getMsnName());
                                        }
                                    } else if (currentForm.getFieldLabel(i).compareTo("Yahoo! ID") == 0) {
                                        if (selectedContact.getYahooId() != null) {
                                            currentForm.setFieldValue(i, selectedContact.getYahooId());
                                        }
                                    } else if (currentForm.getFieldLabel(i).compareTo("AIM Username") == 0
                                            && selectedContact.getAimUsername() != null) {
                                        currentForm.setFieldValue(i, selectedContact.getAimUsername());
                                    }
                                }
                            }
                            screenCode = 9;
                            setMenuState(0);
                            repaint();
                        } else if (menuLabel.compareTo("Sign In") == 0) {
                            // Sign In and Sign Out use the same network numbers as connectNext;
                            // Back on the pending dialog returns to the account menu.
                            showPending("Connect", getMenuState(), "Connecting to " + getProtocolName());
                            protocolClient.sendImCommand((short) 206, protocolType == 85
                                    ? 2
                                    : protocolType == 86
                                    ? 4
                                    : 3, 1, showOffline);
                        } else if (menuLabel.compareTo("Sign Out") == 0) {
                            showPending("Disconnect", getMenuState(), "Disconnecting from " + getProtocolName());
                            protocolClient.sendImCommand((short) 302,
                                    protocolType == 85
                                    ? 2
                                    : protocolType == 86
                                    ? 4
                                    : 3, -1, false);
                        } else if (menuLabel.compareTo("Add/Edit IM") == 0) {
                            // Without cached IM settings the server is asked first; otherwise the
                            // setup form is filled from the field pair of the active network
                            // (15/16, 18/19 or 21/22), with empty strings in place of missing
                            // values.
                            loginStep = 2;
                            if (imSettings == null) {
                                showPending("IM Details", getMenuState(), "Retrieving Info...");
                                protocolClient.sendCommand((short) 905);
                            } else {
                                if (protocolType == 85) {
                                    currentForm = new FormScreen("MSN Setup", 22, "MSN");
                                    currentForm.setCredentials(imSettings.getString((short) 15) != null
                                            ? imSettings.getString((short) 15)
                                            : "",
                                            imSettings.getString((short) 16) != null
                                            ? imSettings.getString((short) 16)
                                            : "");
                                } else if (protocolType == 86) {
                                    currentForm = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
                                    currentForm.setCredentials(imSettings.getString((short) 18) != null
                                            ? imSettings.getString((short) 18)
                                            : "",
                                            imSettings.getString((short) 19) != null
                                            ? imSettings.getString((short) 19)
                                            : "");
                                } else if (protocolType == 87) {
                                    currentForm = new FormScreen("AIM Setup", 22, "AIM");
                                    currentForm.setCredentials(imSettings.getString((short) 21) != null
                                            ? imSettings.getString((short) 21)
                                            : "",
                                            imSettings.getString((short) 22) != null
                                            ? imSettings.getString((short) 22)
                                            : "");
                                }
                                screenCode = 22;
                                setMenuState(0);
                                repaint();
                            }
                        } else if (menuLabel.compareTo("Open Chat Rooms") == 0) {
                            // The room list is cleared and requested fresh, sending the recent
                            // rooms string from loadRecentItems.
                            chatRoomFilter = null;
                            chatRooms.removeAllElements();
                            showPending("Chat Rooms", 0, "Retrieving...");
                            protocolClient.requestRooms(null, -1, loadRecentItems());
                        } else if (menuLabel.compareTo("Open Mail") == 0) {
                            startSession(mailUrl, null, 47);
                            repaint();
                        } else if (menuLabel.compareTo("Expand") == 0) {
                            synchronized (contactList) {
                                // The flag says whether the group is collapsed: "Expand" passes
                                // false and "Collapse" passes true.
                                contactList.setCollapsed(false, contactList.getSelection());
                            }
                            setMenuState(0);
                            repaint();
                        } else if (menuLabel.compareTo("Collapse") == 0) {
                            synchronized (contactList) {
                                // Collapse also sets the list's redraw flag.
                                contactList.setCollapsed(true, contactList.getSelection());
                                contactList.setRedrawFlag(true);
                            }
                            setMenuState(0);
                            repaint();
                        } else if (menuLabel.compareTo("Delete Contact") == 0) {
                            // Input mode 21 makes Continue send the delete; the message adds a
                            // second sentence when the contact has any network name.
                            inputMode = 21;
                            selectedContact = contactList.itemAt(contactList.getSelection()).asContact();
                            confirmMenu = new Menu(this, 22, "Delete Contact", getMenuState());
                            confirmMenu.setMessage("You are about to delete \"" +
                                    selectedContact.getDisplayName() + "\" from your contact list." +
                                    ((selectedContact.getMsnName() == null) && (selectedContact.getYahooId() == null) && (selectedContact.getAimUsername() == null) ? "" : "This will also delete this contact from your desktop IM."));

                            setMenuState(22);
                            repaint();
                        } else if (menuLabel.compareTo("Delete Group") == 0) {
                            // A group can be deleted only when it is empty and more than one group
                            // exists; both warnings return to the group menu, state 2.
                            selectedGroup = contactList.itemAt(contactList.getSelection()).asGroup();
                            if (selectedGroup.getContactCount() == 0) {
                                if (contactList.getGroups().size() > 1) {
                                    inputMode = 22;
                                    confirmMenu = new Menu(this, 22, "Delete Group", getMenuState());
                                    confirmMenu.setMessage("You are about to delete the group \"" +
                                            selectedGroup.getName() + "\" from your contact list.");
                                    setMenuState(22);
                                } else {
                                    showMessage("You must have at least one group.",
                                            inputMode, "Warning", 2, screenCode, 21);
                                }
                            } else {
                                showMessage("Group must be empty and must not contain hidden contacts.",
                                        inputMode, "Warning", 2, screenCode, 21);
                            }
                            repaint();
                        } else if (menuLabel.compareTo("Exit") == 0) {
                            // Exit from a menu logs out through the server under a pending dialog.
                            showPending("Logout", 0, "Logging Out...");
                            protocolClient.sendCommand((short) 300);
                        } else if (menuLabel.compareTo("About mig33") == 0) {
                            screenCode = 1;
                            setMenuState(0);
                            repaint();
                        } else if (menuLabel.compareTo("Make Call") == 0) {
                            // When the selected row is a contact with a mobile number it fills
                            // Destination Number; if Origin Number comes after it in the form,
                            // focus then jumps to the next action field so the call can be sent at
                            // once.
                            if (accountActivated) {
                                boolean destinationFilled = false;
                                screenCode = 17;
                                setMenuState(0);
                                currentForm = new FormScreen("Make Call", 17, null);
                                Payload selectedRow = contactList.itemAt(contactList.getSelection());
                                for (int i = 0; i < currentForm.getFieldCount(); i++) {
                                    if (currentForm.getFieldType(i) == FormScreen.TEXT) {
                                        if ((currentForm.getFieldLabel(i) != null) &&
                                                (currentForm.getFieldLabel(i).equals("Destination Number"))) {
                                            if ((selectedRow.getKind() == 1) &&
                                                    (selectedRow.asContact().getMobileNumber() != null)) {
                                                currentForm.setFieldValue(i, selectedRow.asContact().getMobileNumber());
                                                destinationFilled = true;
                                            }
                                        } else if ((currentForm.getFieldLabel(i) != null) &&
                                                (currentForm.getFieldLabel(i).equals("Origin Number"))) {
                                            currentForm.setFieldValue(i, originNumber);
                                            if (destinationFilled) {
                                                // Both numbers known: focus the next command item
                                                while (currentForm.getFieldType(i) != FormScreen.ACTION) {
                                                    ++i;
                                                }
                                                currentForm.setFocusedIndex(i);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Without activation the confirmation uses input mode 23, whose
                                // Continue opens activation form 41; activateFlag true makes
                                // Remind me later return to the contact list.
                                activateFlag = true;
                                confirmMenu = new Menu(this, 22, "Info", getMenuState());
                                confirmMenu.setMessage("You need to activate your account first.");
                                setMenuState(22);
                                inputMode = 23;
                            }
                            repaint();
                        } else if (menuLabel.compareTo("Add Contact") == 0) {
                            screenCode = 3;
                            setMenuState(0);
                            repaint();
                        } else if (menuLabel.compareTo("Invite Friend") == 0) {
                            screenCode = 23;
                            setMenuState(0);
                            repaint();
                        } else if (menuLabel.compareTo("My Scrapbook") == 0) {
                            if (scrapbookUrl == null) {
                                showPending("My Scrapbook", getMenuState(), "Retrieving Info...");
                                protocolClient.requestUrl((byte) 1, null);
                            } else {
                                startSession(scrapbookUrl, null, 47);
                                repaint();
                            }
                        } else if (menuLabel.compareTo("mig33 Community") == 0) {
                            if (communityUrl == null) {
                                showPending("mig33 Community", getMenuState(), "Retrieving Info...");
                                protocolClient.requestUrl((byte) 5, null);
                            } else {
                                startSession(communityUrl, null, 47);
                                repaint();
                            }
                        } else if ((menuLabel.compareTo("Add Group") == 0) ||
                                (menuLabel.compareTo("Rename Group") == 0)) {
                            // Add Group uses input mode 0 and Rename Group mode 10 with the
                            // selected group remembered; Continue in the text box sends the
                            // matching request.
                            if (menuLabel.compareTo("Add Group") == 0) {
                                inputMode = 0;
                            } else if (menuLabel.compareTo("Rename Group") == 0) {
                                inputMode = 10;
                                selectedGroup = contactList.itemAt(contactList.getSelection()).asGroup();
                            }
                            setMenuState(0);
                            showTextBox(menuLabel.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, TextField.ANY);
                        } else if (menuLabel.compareTo("Send SMS") == 0) {
                            // The SMS flow takes the message first (mode 1), then the number (mode
                            // 2), prefilling the number from the selected contact when the row is
                            // a contact.
                            if (accountActivated) {
                                inputMode = 1;
                                selectedContact = null;
                                selectedGroup = null;
                                if (contactList.itemAt(contactList.getSelection()).getKind() == 1) {
                                    selectedContact = contactList.itemAt(contactList.getSelection()).asContact();
                                }
                                setMenuState(0);
                                showTextBox("SMS Message:", "", 160, TextField.ANY);
                            } else {
                                activateFlag = true;
                                inputMode = 23;
                                confirmMenu = new Menu(this, 22, "Info", getMenuState());
                                confirmMenu.setMessage("You need to activate your account first.");
                                setMenuState(22);
                                repaint();
                            }
                        } else if (menuLabel.compareTo("Settings") == 0) {
                            setMenuState(3);
                            settingsMenu.show();
                            // Refreshes the connection row each time Settings opens.
                            settingsMenu.setItem(3, -1, "Current Conn.",
                                    (byte) 2, Main.connectionMode == Main.MODE_HTTP
                                    ? "HTTP"
                                    : "TCP", -1);
                            repaint();
                        } else if (menuLabel.compareTo("Move to Group") == 0) {
                            // The contact is remembered; Finish on the picker sends the move with
                            // the chosen group id.
                            selectedContact = contactList.itemAt(contactList.getSelection()).asContact();
                            showGroupPicker("Add to Group", getMenuState());
                            setMenuState(8);
                            repaint();
                        } else if (menuLabel.compareTo("Set Presence") == 0) {
                            // Icon ids 10, 11, 12 and 14 are read back by the Set Presence select
                            // handler to choose the value sent.
                            currentMenu = new Menu(this, 9, "Presence", 0);
                            currentMenu.addItem(10, "Online", (byte) 1, null, -1);
                            currentMenu.addItem(11, "Away", (byte) 1, null, -1);
                            currentMenu.addItem(12, "Busy", (byte) 1, null, -1);
                            currentMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
                            setMenuState(9);
                            repaint();
                        } else if (menuLabel.compareTo("Other IM") == 0) {
                            currentMenu = new Menu(this, 27, "IMs", 0);
                            currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                            currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                            currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                            setMenuState(27);
                            repaint();
                        } else if (menuLabel.compareTo("Save Password") == 0) {
                            // Toggles the stored value, then reads it back to label the row, so
                            // the shown state is what was saved.
                            saveSettingInt(1, loadSettingInt(1) == 1 ? 0 : 1);
                            settingsMenu.setItem(0, -1, "Save Password", (byte) 1,
                                    loadSettingInt(1) == 1 ? "ON" : "OFF", -1);
                            setMenuState(3);
                            repaint();
                        } else if (menuLabel.compareTo("Sound") == 0) {
                            saveSettingInt(2, loadSettingInt(2) == 1 ? 0 : 1);
                            settingsMenu.setItem(1, -1, "Sound", (byte) 1,
                                    loadSettingInt(2) == 1 ? "ON" : "OFF", -1);
                            setMenuState(3);
                            repaint();
                        } else if (menuLabel.compareTo("My Account") == 0) {
                            if (accountUrl == null) {
                                showPending("My Account", getMenuState(), "Retrieving Info...");
                                protocolClient.requestUrl((byte) 4, null);
                            } else {
                                startSession(accountUrl, null, 47);
                                repaint();
                            }
                        } else if (menuLabel.compareTo("My Profile") == 0) {
                            if (profileUrl == null) {
                                showPending("My Profile", getMenuState(), "Retrieving Info...");
                                protocolClient.requestUrl((byte) 3, null);
                            } else {
                                startSession(profileUrl, null, 47);
                                repaint();
                            }
                        } else if (menuLabel.compareTo("Remove IM") == 0) {
                            // Input mode 30 makes Continue clear that network's credentials;
                            // return state 24 sends Back to the account menu.
                            inputMode = 30;
                            confirmMenu = new Menu(this, 22, "Remove IM", 24);
                            confirmMenu.setMessage("Removing " + getProtocolName() + " IM " +
                                    "will remove all " + getProtocolName() + " contacts " +
                                    "as well as your login details for that messenger.");
                            setMenuState(22);
                            repaint();
                        } else if (menuLabel.compareTo("Blocked Users") == 0) {
                            showPending("Blocked Users", getMenuState(), "Retrieving...");
                            protocolClient.requestBlockedUsers();
                        } else if ((menuLabel.compareTo("Camera Settings") == 0) ||
                                (menuLabel.compareTo("Camera Retest") == 0)) {
                            // Retest clears the calibration flag so the size test runs again;
                            // otherwise a completed calibration goes straight to the size menu.
                            if (menuLabel.compareTo("Camera Retest") == 0) {
                                saveSettingInt(9, 0);
                            }
                            cameraTestStep = 1;
                            if (loadSettingInt(9) == 0) {
                                // Calibration runs step by step on the UI thread
                                cameraTesting = true;
                                currentMenu = new Menu(this, 40, "Camera Settings", 3);
                                currentMenu.setMessage("Please wait.. " + cameraTestStep * 10 + "%");
                                setMenuState(40);

                                // Wakes run, which performs one test step per pass until step 8.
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
                        break;
                    }
                }
            } else {
                // In selection mode Select goes to the page and ends selection mode.
                chatSession.select();

                selectionActive = false;

                repaint();
            }
        } else if (c == writeCommand) {
            // Opens a fresh chat text box with Send and Back; Send reaches the text-box branch
            // with input mode 7.
            inputMode = 7;

            setMenuState(0);

            textBox = new TextBox("", "", 320, TextField.ANY);

            textBox.addCommand(sendTextCommand);
            textBox.addCommand(backCommand);

            textBox.setCommandListener(this);
            textBox.setTitle("Write Message:");

            display.setCurrent(textBox);

            defaultCommand = sendTextCommand;
        } else if (c != continueCommand && c != sendTextCommand) {
            // Finish completes the group picker: the chosen group's id is sent, and the request
            // depends on the screen behind the picker.
            if (c == finishCommand) {
                if (screenCode == 3) {
                    // Adding by number: the text box holds the display name and pendingSms the
                    // number from the previous step.
                    if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Mobile Number")) {
                        showPending("Add Contact", 8, "Processing...");
                        protocolClient.addContact(textBox.getString(), pendingSms, null, null, null, null,
                                groupPickerMenu.getItemValue(groupPickerMenu.getSelectedIndex()), false);
                    }
                } else if (screenCode == 10) {
                    showPending("Move to Group", 8, "Processing...");
                    protocolClient.moveContact(selectedContact.getContactId(),
                            groupPickerMenu.getItemValue(groupPickerMenu.getSelectedIndex()));
                } else if (screenCode == 4) {
                    // Adding by name: pendingSms holds the name and activateFlag the share-mobile
                    // choice set on form submit.
                    showPending("Add Contact", 0, "Processing...");
                    protocolClient.addContact(null, null, pendingSms, null, null, null,
                            groupPickerMenu.getItemValue(groupPickerMenu.getSelectedIndex()), activateFlag);
                } else if (screenCode == 8) {
                    // Accepting a request: the first queued request and both flags from the
                    // overlay go with the chosen group.
                    showPending("Accept Contact", 0, "Processing...");
                    protocolClient.acceptContact(pendingRequests.firstElement().toString(), activateFlag, acceptFlag,
                            groupPickerMenu.getItemValue(groupPickerMenu.getSelectedIndex()));
                }
            } else if (c == editCommand) {
                // Edit toggles a focused checkbox or opens a text box for the field, and inputMode
                // records which screen the value returns to; codes 4, 9, 15 and 22 end with modes
                // 50, 11, 9 and 25.
                inputMode = 50;

                switch (screenCode) {
                case 4:
                case 9:
                case 15:
                case 22:
                    if (currentForm.getFieldType(currentForm.getFocusedIndex()) != FormScreen.TEXT
                            && currentForm.getFieldType(currentForm.getFocusedIndex()) != FormScreen.PASSWORD) {
                        if (currentForm.getFieldType(currentForm.getFocusedIndex()) == FormScreen.CHECKBOX) {
                            currentForm.setFieldChecked(currentForm.getFocusedIndex(),
                                    !currentForm.isFieldChecked(currentForm.getFocusedIndex()));
                            repaint();
                        }
                        break;
                    }

                    if (screenCode == 9) {
                        inputMode = 11;
                    } else if (screenCode == 15) {
                        inputMode = 9;
                    } else if (screenCode == 22) {
                        inputMode = 25;
                    }

                    // The box's constraint follows the field label: Mobile Number gets phone
                    // input, Password masked input, others any text.
                    showTextBox(currentForm.getFieldLabel(currentForm.getFocusedIndex()),
                            currentForm.getFieldValue(currentForm.getFocusedIndex()) != null
                                    ? currentForm.getFieldValue(currentForm.getFocusedIndex())
                                    : "", 320,
                            currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Mobile Number")
                                    ? TextField.PHONENUMBER
                                    : currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Password")
                                    ? TextField.PASSWORD
                                    : TextField.ANY);
                    break;
                case 8:
                    overlayForm.setFieldChecked(overlayForm.getFocusedIndex(),
                            !overlayForm.isFieldChecked(overlayForm.getFocusedIndex()));
                    repaint();
                    break;
                default: {
                    // Other forms use mode 27 by default, with phone or numeric constraints for
                    // the call, resend, forgot and Port fields.
                    inputMode = 27;
                    int constraints = TextField.ANY;
                    if (screenCode == 23) {
                        if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Mobile Number")) {
                            constraints = TextField.PHONENUMBER;
                        }
                    } else if (screenCode == 17) {
                        inputMode = 6;
                        constraints = TextField.PHONENUMBER;
                    } else if (screenCode == 40) {
                        inputMode = 15;
                        constraints = TextField.PHONENUMBER;
                    } else if (screenCode == 14) {
                        inputMode = 24;
                        constraints = TextField.PHONENUMBER;
                    } else if (screenCode == 13 && currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Port")) {
                        constraints = TextField.NUMERIC;
                    }
                    showTextBox(currentForm.getFieldLabel(currentForm.getFocusedIndex()),
                            currentForm.getFieldValue(currentForm.getFocusedIndex()) != null
                                    ? currentForm.getFieldValue(currentForm.getFocusedIndex())
                                    : "", 320, constraints);
                    break;
                }
                }
            } else if (c == exitCommand) {
                // From login, connection choice or the first-run overlay the app quits at once;
                // elsewhere it logs out through the server first.
                if (screenCode != 15 && screenCode != 42 && screenCode != 48) {
                    showPending("Logout", 0, "Logging Out...");
                    protocolClient.sendCommand((short) 300);
                } else {
                    midlet.quit();
                }
            }
        } else if (menuState > 0) {
            // Continue with a menu open is handled by inputMode, which whoever opened the dialog
            // set.
            switch (inputMode) {
            case 14:
                announcement = null;
                setMenuState(0);
                inputMode = 0;
                handleLoginStep(3);
                break;
            case 15:
                // An empty number keeps the dialog; a given one is trimmed and sent as the resend
                // request.
                if ((textBox.getString() != null) && (textBox.getString().length() > 0)) {
                    trimTrailingNull();
                    showPending("Resend Code", 0, "Requesting Activation Code...");

                    protocolClient.send((short) 205, textBox.getString());
                }

                return;
            case 16:
            case 44:
                setMenuState(0);
                break;
            case 18:
                // On the login path (activateFlag false) login continues with step 1; from a menu
                // it returns to the contact list.
                if (!activateFlag) {
                    handleLoginStep(1);
                    break;
                }

                activateFlag = false;

                screenCode = 10;

                setMenuState(0);

                break;
            case 19:
                setMenuState(3);
                break;
            case 20:
                handleLoginStep(1);
                break;
            case 21:
                showPending("Delete Contact", 0, "Processing...");
                protocolClient.sendId((short) 406, selectedContact.getContactId());
                return;
            case 22:
                showPending("Delete Group", 0, "Processing...");
                protocolClient.sendId((short) 409, selectedGroup.getId());
                return;
            case 23:
                screenCode = 41;
                setMenuState(0);
                break;
            case 29:
                showPending("Make Call", 0, "Request Call Back...");
                // Input mode 29 sends the call-back request with the stored pendingSms and
                // pendingNumber.
                protocolClient.requestCall(pendingSms, pendingNumber, 0);
                break;
            case 30:
                // loginStep 3 marks removal; the active network's credential fields are set to
                // empty strings in the shared settings packet, which is then sent.
                loginStep = 3;
                if (imSettings == null) {
                    imSettings = new Packet((short) 906);
                }
                if (protocolType == 85) {
                    showPending("Remove IM", getMenuState(), "Remove MSN...");
                    imSettings.addValue(new TypedValue((short) 15, ""));
                    imSettings.addValue(new TypedValue((short) 16, ""));
                } else if (protocolType == 86) {
                    showPending("Remove IM", getMenuState(), "Remove YAHOO...");
                    imSettings.addValue(new TypedValue((short) 18, ""));
                    imSettings.addValue(new TypedValue((short) 19, ""));
                } else if (protocolType == 87) {
                    showPending("Remove IM", getMenuState(), "Remove AIM...");
                    imSettings.addValue(new TypedValue((short) 21, ""));
                    imSettings.addValue(new TypedValue((short) 22, ""));
                }
                protocolClient.sendImSettings();
                break;
            case 35:
                // Return state 29 sends Back to the contact menu.
                showPending("Block User", 29, "Processing...");
                protocolClient.setBlocked(rosterView.getContact(rosterView.getSelection()).getMig33Name(), true);
                break;
            case 38:
                if ((textBox.getString() != null) && (textBox.getString().length() > 0)) {
                    // The typed name is lowercased before a private chat opens with it.
                    ContactInfo contact = new ContactInfo(textBox.getString().toLowerCase(), 1, 1, 0);

                    contact.setField(57, textBox.getString().toLowerCase());

                    rosterView.showContact(contact, 1, 1);

                    display.setCurrent(this);
                }

                break;
            case 43:
                // Info dialogs return to their stored state.
                setMenuState(infoMenu.getReturnState());

                break;
            case 46:
                setMenuState(0);

                // Closes the menu and re-dispatches Continue so the screen-code branch handles it.
                commandAction(continueCommand, this);

                break;
            default:
                break;
            }

            repaint();
        } else if (display.getCurrent() == textBox) {
            // Continue in a text box uses inputMode to decide what the entered text is for; cases
            // that return keep the box on screen.
            switch (inputMode) {
            case 0:
            case 8:
            case 10:
                // Empty text sends nothing and keeps the box open.
                if ((textBox.getString() != null) && (textBox.getString().length() > 0)) {
                    if (inputMode == 0) {
                        showPending("Add Group", 0, "Processing...");
                        protocolClient.addGroup(textBox.getString());
                    } else if (inputMode == 10) {
                        showPending("Update", 0, "Processing...");
                        protocolClient.renameGroup(textBox.getString(), selectedGroup.getId());
                    } else if (inputMode == 8) {
                        showPending("Send Mail", 0, "Processing...");
                        protocolClient.sendMessage((short) 9, selectedContact.getMig33Name(),
                                selectedContact.getContactId(), textBox.getString(), null);
                    }
                }
                return;
            case 1:
                // Keeps the message in pendingSms and asks for the number, prefilled from the
                // selected contact when known.
                pendingSms = textBox.getString();

                inputMode = 2;

                showTextBox("Mobile Number", selectedContact != null &&
                        selectedContact.getMobileNumber() != null
                        ? selectedContact.getMobileNumber()
                        : "", 320, TextField.PHONENUMBER);

                return;
            case 2:
                // Sends the SMS to the typed number with the kept message text.
                if ((textBox.getString() != null) && (textBox.getString().length() > 0)) {
                    trimTrailingNull();

                    showPending("SMS", 0, "Sending SMS...");

                    protocolClient.sendMessage((short) 2, textBox.getString(), -1, pendingSms, null);
                }

                return;
            case 4:
                // A non-empty number is kept in pendingSms and the display-name step opens.
                if (textBox.getString().length() > 0) {
                    trimTrailingNull();

                    pendingSms = textBox.getString();

                    inputMode = 5;

                    showTextBox("Display Name", "", 320, TextField.ANY);
                }
                return;
            case 5:
                // More than one group shows the picker and Finish completes the add; otherwise the
                // only group's id is used.
                if (showGroupPicker("Add to Group", getMenuState()) > 1) {
                    setMenuState(8);

                    break;
                }

                showPending("Add Contact", 0, "Processing...");
                protocolClient.addContact(textBox.getString(), pendingSms,
                        null, null, null, null, groupPickerMenu.getItemValue(0), false);

                return;
            case 6:
            case 9:
            case 11:
            case 15:
            case 24:
            case 25:
            case 27:
                // Username fields are stored lowercased; other values lose a trailing NUL from
                // phone input before going into the focused field.
                if (textBox.getTitle().equals("Username")) {
                    currentForm.setFieldValue(currentForm.getFocusedIndex(), textBox.getString()
                            .toLowerCase());

                    break;
                }

                trimTrailingNull();

                currentForm.setFieldValue(currentForm.getFocusedIndex(), textBox.getString());

                break;
            case 7: {
                // The text is trimmed, and blank text keeps the box open. The line is added to the
                // chat before sending, then sent by room id, by contact id with the name for its
                // network, or by name alone.
                String text = textBox.getString().trim();

                if (text.length() > 0) {
                    synchronized (rosterView) {
                        Contact contact = rosterView.getContact(rosterView.getSelection());

                        contact.addMessage(Contact.LINE_OWN, ProtocolClient.savedLogins[0], text);

                        if (contact.getRoomId() != null) {
                            protocolClient.sendRoomMessage((short) contact.getProtocol(),
                                    contact.getRoomId(), text, contact.getType(), null);
                        } else if (contact.getId() != -1) {
                            String name = null;

                            // Network numbers 1, 4, 5 and 6 select which name the message is
                            // addressed to; any other number sends a null name.
                            switch (contact.getProtocol()) {
                            case 1:
                                name = contact.getMig33Name();

                                break;
                            case 4:
                                name = contact.getMsnName();

                                break;
                            case 5:
                                name = contact.getAimName();

                                break;
                            case 6:
                                name = contact.getYahooName();

                                break;
                            default:
                                break;
                            }

                            protocolClient
                                    .sendMessage((short) contact.getProtocol(), name, contact.getId(), text, null);
                        } else if (contact.getMig33Name() != null) {
                            protocolClient.sendMessage((short) contact.getProtocol(),
                                    contact.getMig33Name(), -1, text, null);
                        }
                    }

                    // The chat view, code 6, is shown after sending.
                    screenCode = 6;

                    break;
                }

                return;
            }
            case 13:
                // The activation code is sent; an empty code just returns to the canvas.
                if ((textBox.getString() != null) && (textBox.getString().length() > 0)) {
                    showPending("Activate Account", 0, "Processing...");

                    protocolClient.send((short) 204, textBox.getString());
                }

                break;
            case 31:
                if ((textBox.getString() != null) && (textBox.getString().length() > 0)) {
                    // The name goes in a different argument per network: fourth for AIM, fifth for
                    // MSN, sixth for Yahoo!; the group id passed is -1.
                    if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("MSN")) {
                        showPending("Add Contact", 0, "Processing...");
                        protocolClient.addContact(null, null, null, null, textBox.getString().trim(),
                                null, -1, false);
                    } else if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Yahoo!")) {
                        showPending("Add Contact", 0, "Processing...");
                        protocolClient.addContact(null, null, null, null, null,
                                textBox.getString().trim(), -1, false);
                    } else if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("AIM")) {
                        showPending("Add Contact", 0, "Processing...");
                        protocolClient.addContact(null, null, null, textBox.getString().trim(),
                                null, null, -1, false);
                    }
                }

                return;
            case 47:
                if ((textBox.getString() != null) && (textBox.getString().length() > 0)) {
                    // Non-empty page input is submitted to the session; empty input keeps the box
                    // open.
                    chatSession.submitInput(textBox.getString());

                    break;
                }

                return;
            case 50:
                // Fields labelled as usernames are stored lowercased; others are stored as typed.
                if (!currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("mig33 Username")
                        && !currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Recipient username")) {
                    currentForm.setFieldValue(currentForm.getFocusedIndex(), textBox.getString());

                    break;
                }

                currentForm.setFieldValue(currentForm.getFocusedIndex(), textBox.getString()
                        .toLowerCase());

                break;
            default:
                break;
            }

            // Every case that breaks returns to this canvas and repaints.
            display.setCurrent(this);

            repaint();
        } else {
            // Continue on a screen without a menu or text box acts on the focused field of the
            // form.
            switch (screenCode) {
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
                // A fresh error dialog is prepared first so the validation loop can set its
                // message; state 21 shows it when a check fails.
                errorMenu = new Menu(this, 21, "Error", 0);

                // Help fields request help text by screen: 4 for calls, 2 for room creation, 1 for
                // room search.
                if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).compareTo("Help?") == 0) {
                    if (screenCode == 17) {
                        showPending("Make Call", 0, "Retrieving help...");

                        protocolClient.requestHelp(4);
                    } else if (screenCode == 11) {
                        showPending("Create Room", 0, "Retrieving help...");

                        protocolClient.requestHelp(2);
                    } else if (screenCode == 34) {
                        showPending("Search Room", 0, "Retrieving help...");

                        protocolClient.requestHelp(1);
                    }
                } else if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("mig33")) {
                    // This action field switches to add-contact form 4.
                    screenCode = 4;
                } else {
                    // An action field labelled Mobile Number starts the add-by-number entry in
                    // mode 4.
                    if ((currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Mobile Number")) &&
                            (currentForm.getFieldType(currentForm.getFocusedIndex()) == FormScreen.ACTION)) {
                        inputMode = 4;

                        showTextBox("Mobile Number", "", 320, TextField.PHONENUMBER);

                        return;
                    }

                    // Network fields open a name entry in mode 31, which sends addContact for that
                    // network; the Yahoo! field acts only on code 3.
                    if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("MSN")) {
                        inputMode = 31;

                        showTextBox("MSN Username", "", 320, TextField.ANY);

                        return;
                    }

                    if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("AIM")) {
                        inputMode = 31;

                        showTextBox("AIM Username", "", 320, TextField.ANY);

                        return;
                    }

                    if ((currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Yahoo!")) &&
                            (screenCode == 3)) {
                        inputMode = 31;

                        showTextBox("Yahoo! ID", "", 320, TextField.ANY);

                        return;
                    }

                    // Connection Type opens choice form 42.
                    if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Connection Type")) {
                        screenCode = 42;

                        repaint();

                        return;
                    }

                    // Enter Code reads the activation code with numeric input.
                    if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Enter Code")) {
                        inputMode = 13;

                        showTextBox("Enter Code", "", 320, TextField.NUMERIC);

                        return;
                    }

                    if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Resend Code")) {
                        screenCode = 40;
                    } else if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Remind me later")) {
                        // Remind me later continues login at step 2, or returns to the contact
                        // list when activation was reached from a menu.
                        if (!activateFlag) {
                            handleLoginStep(2);
                        } else {
                            activateFlag = false;

                            screenCode = 10;
                        }
                    } else if (!currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Forgot Details")) {
                        // Collects form values by field label; the first missing required value
                        // sets valid to false, writes its message and stops the loop.
                        boolean valid = true;

                        boolean shareMobile = false;

                        String username = null;
                        String password = null;
                        String mobile = null;
                        String destination = null;
                        String origin = null;
                        String room = null;
                        String mig33Username = null;
                        String name = null;
                        String msn = null;
                        String aim = null;
                        String yahoo = null;
                        String server = null;
                        String port = null;

                        for (int i = 0; i < currentForm.getFieldCount(); i++) {
                            if (currentForm.getFieldType(i) == FormScreen.TEXT) {
                                if ((currentForm.getFieldLabel(i).equals("Username")) || (currentForm.getFieldLabel(i).equals("Recipient username"))) {
                                    if ((currentForm.getFieldValue(i) == null) || (currentForm.getFieldValue(i).length() <= 0)) {
                                        valid = false;

                                        errorMenu.updateMessage("Username is required.");

                                        break;
                                    }

                                    username = currentForm.getFieldValue(i);

                                    // On the login form the Username field is also the login name.
                                    if (screenCode == 15) {
                                        mig33Username = currentForm.getFieldValue(i);
                                    }
                                } else if ((currentForm.getFieldLabel(i).equals("Display Name")) ||
                                        (currentForm.getFieldLabel(i).equals("Your name"))) {
                                    if ((currentForm.getFieldValue(i) == null) ||
                                            (currentForm.getFieldValue(i).length() <= 0)) {
                                        valid = false;

                                        errorMenu.updateMessage(new StringBuffer(String.valueOf(currentForm.getFieldLabel(i)))
                                                .append(" is required.").toString());

                                        break;
                                    }

                                    name = currentForm.getFieldValue(i);
                                } else if (currentForm.getFieldLabel(i).equals("mig33 Username")) {
                                    // This username field and Mobile Number below are optional
                                    // only on the details form, code 9.
                                    if ((currentForm.getFieldValue(i) != null) &&
                                            (currentForm.getFieldValue(i).length() > 0)) {
                                        mig33Username = currentForm.getFieldValue(i);
                                    } else if (screenCode != 9) {
                                        valid = false;

                                        errorMenu.updateMessage("mig33 Username is required.");

                                        break;
                                    }
                                } else if (currentForm.getFieldLabel(i).equals("MSN Username")) {
                                    if ((currentForm.getFieldValue(i) != null) &&
                                            (currentForm.getFieldValue(i).length() > 0)) {
                                        msn = currentForm.getFieldValue(i);
                                    }
                                } else if (currentForm.getFieldLabel(i).equals("AIM Username")) {
                                    if ((currentForm.getFieldValue(i) != null) &&
                                            (currentForm.getFieldValue(i).length() > 0)) {
                                        aim = currentForm.getFieldValue(i);
                                    }
                                } else if (currentForm.getFieldLabel(i).equals("Yahoo! ID")) {
                                    if ((currentForm.getFieldValue(i) != null) &&
                                            (currentForm.getFieldValue(i).length() > 0)) {
                                        yahoo = currentForm.getFieldValue(i);
                                    }
                                } else if (currentForm.getFieldLabel(i).equals("Password")) {
                                    if ((currentForm.getFieldValue(i) == null) || (currentForm.getFieldValue(i).length() <= 0)) {
                                        valid = false;

                                        errorMenu.updateMessage("Password is required.");

                                        break;
                                    }

                                    password = currentForm.getFieldValue(i);
                                } else if (currentForm.getFieldLabel(i).equals("Mobile Number")) {
                                    if ((currentForm.getFieldValue(i) != null) &&
                                            (currentForm.getFieldValue(i).length() > 0)) {
                                        mobile = currentForm.getFieldValue(i);
                                    } else if (screenCode != 9) {
                                        valid = false;

                                        errorMenu.updateMessage("Mobile Number is required.");

                                        break;
                                    }
                                } else if (currentForm.getFieldLabel(i).equals("Destination Number")) {
                                    if ((currentForm.getFieldValue(i) == null) ||
                                            (currentForm.getFieldValue(i).length() <= 0)) {
                                        valid = false;

                                        errorMenu.updateMessage("Destination Number is required.");

                                        break;
                                    }

                                    destination = currentForm.getFieldValue(i);
                                } else if (currentForm.getFieldLabel(i).equals("Origin Number")) {
                                    if ((currentForm.getFieldValue(i) == null) ||
                                            (currentForm.getFieldValue(i).length() <= 0)) {
                                        valid = false;

                                        errorMenu.updateMessage("Origin Number is required.");

                                        break;
                                    }

                                    origin = currentForm.getFieldValue(i);
                                } else if ((currentForm.getFieldLabel(i).equals("Room Name")) || (currentForm.getFieldLabel(i).equals("New room name"))) {
                                    if ((currentForm.getFieldValue(i) == null) ||
                                            (currentForm.getFieldValue(i).length() <= 0)) {
                                        valid = false;

                                        errorMenu.updateMessage("Room Name is required.");

                                        break;
                                    }

                                    room = currentForm.getFieldValue(i);
                                } else if (currentForm.getFieldLabel(i).equals("Server")) {
                                    if ((currentForm.getFieldValue(i) == null) ||
                                            (currentForm.getFieldValue(i).length() <= 0)) {
                                        valid = false;

                                        errorMenu.updateMessage("Server is required.");

                                        break;
                                    }

                                    server = currentForm.getFieldValue(i);
                                } else if (currentForm.getFieldLabel(i).equals("Port")) {
                                    if ((currentForm.getFieldValue(i) == null) ||
                                            (currentForm.getFieldValue(i).length() <= 0)) {
                                        valid = false;

                                        errorMenu.updateMessage("Port is required.");

                                        break;
                                    }

                                    port = currentForm.getFieldValue(i);
                                }
                            } else if (currentForm.getFieldType(i) == FormScreen.PASSWORD) {
                                // A masked Password field is validated the same way as a text one.
                                if (currentForm.getFieldLabel(i).equals("Password")) {
                                    if ((currentForm.getFieldValue(i) == null) ||
                                            (currentForm.getFieldValue(i).length() <= 0)) {
                                        valid = false;

                                        errorMenu.updateMessage("Password is required.");

                                        break;
                                    }

                                    password = currentForm.getFieldValue(i);

                                    if (screenCode == 15) {
                                        password = currentForm.getFieldValue(i).toString();
                                    }
                                }
                            } else if (currentForm.getFieldType(i) == FormScreen.CHECKBOX) {
                                // Checkboxes are told apart by their value: TC must be checked,
                                // Share Mobile is read, Save Password is saved at once.
                                if (currentForm.getFieldValue(i).equals("TC")) {
                                    if (!currentForm.isFieldChecked(i)) {
                                        valid = false;

                                        errorMenu.updateMessage("You must agree to the terms and conditions.");

                                        break;
                                    }
                                } else if (currentForm.getFieldValue(i).equals("Share Mobile")) {
                                    shareMobile = currentForm.isFieldChecked(i);
                                } else if (currentForm.getFieldValue(i).equals("Save Password")) {
                                    // The Save Password choice is stored and the settings row
                                    // updated even when a later field fails validation.
                                    saveSettingInt(1, currentForm.isFieldChecked(i) ? 1 : 0);

                                    settingsMenu.setItem(0, -1, "Save Password", (byte) 1,
                                            loadSettingInt(1) == 1 ? "ON" : "OFF", -1);
                                } else {
                                    // Any other checkbox is a network enable or the show-offline
                                    // option, stored under key 4, 5, 7 or 6 by its label.
                                    int settingKey;

                                    if (currentForm.getFieldLabel(i).equals("MSN")) {
                                        settingKey = 4;
                                    } else if (currentForm.getFieldLabel(i).equals("Yahoo!")) {
                                        settingKey = 5;
                                    } else if (currentForm.getFieldLabel(i).equals("AIM")) {
                                        settingKey = 7;
                                    } else {
                                        settingKey = 6;
                                    }

                                    saveSettingInt(settingKey, currentForm.isFieldChecked(i) ? 1 : 0);

                                    if (currentForm.getFieldLabel(i).equals("Show offline contacts")) {
                                        showOffline = currentForm.isFieldChecked(i);
                                    }
                                }
                            }
                        }

                        // A valid form sends the request for its screen under a pending dialog.
                        if (valid) {
                            switch (screenCode) {
                            case 4:
                                // The name and share choice are kept for Finish in case the group
                                // picker is shown.
                                pendingSms = mig33Username;
                                activateFlag = shareMobile;
                                if (showGroupPicker("Add to Group", getMenuState()) > 1) {
                                    setMenuState(8);
                                    repaint();
                                    break;
                                }
                                showPending("Add Contact", 0, "Processing...");
                                protocolClient.addContact(null, null, mig33Username, null, null,
                                        null, groupPickerMenu.getItemValue(0), shareMobile);
                                break;
                            case 9:
                                showPending("Update Details", 0, "Processing...");
                                protocolClient.updateContact(name, mobile, mig33Username, msn, yahoo, aim,
                                        selectedContact.getContactId(), selectedContact.getGroupId());
                                break;
                            case 11:
                                showPending("Create Room", 0, "Processing...");
                                protocolClient.send((short) 705, room);
                                break;
                            case 13:
                                // A manual server and port switch to TCP and send a test request;
                                // these values are not saved by this method.
                                Main.connectionMode = Main.MODE_TCP;
                                ServerConnection.gatewayHost = server;
                                ServerConnection.gatewayPort = port;
                                showPending("Ping", 0, "Testing Connection...");
                                protocolClient.sendCommand((short) 2);
                                break;
                            case 14:
                                showPending("Forgot Details", 0, "Requesting Info...");
                                protocolClient.requestForgotDetails(mobile);
                                break;
                            case 15:
                                showPending("Login", 0, "Connecting...");
                                protocolClient.login(mig33Username, password);
                                break;
                            case 17:
                                showPending("Make Call", 0, "Retrieving Info...");
                                protocolClient.requestCall(origin, destination, 1);
                                break;
                            case 22:
                                // The shared settings packet gains the active network's username
                                // and password with a zero byte in the field after them, then is
                                // sent.
                                if (imSettings == null) {
                                    imSettings = new Packet((short) 906);
                                }
                                if (protocolType == 85) {
                                    showPending("MSN Setup", getMenuState(), "Processing...");
                                    imSettings.addValue(new TypedValue((short) 15, username));
                                    imSettings.addValue(new TypedValue((short) 16, password));
                                    imSettings.addValue(new TypedValue((short) 17, (byte) 0));
                                } else if (protocolType == 86) {
                                    showPending("Yahoo! Setup", getMenuState(), "Processing...");
                                    imSettings.addValue(new TypedValue((short) 18, username));
                                    imSettings.addValue(new TypedValue((short) 19, password));
                                    imSettings.addValue(new TypedValue((short) 20, (byte) 0));
                                } else if (protocolType == 87) {
                                    showPending("AIM Setup", getMenuState(), "Processing...");
                                    imSettings.addValue(new TypedValue((short) 21, username));
                                    imSettings.addValue(new TypedValue((short) 22, password));
                                    imSettings.addValue(new TypedValue((short) 23, (byte) 0));
                                }
                                protocolClient.sendImSettings();
                                break;
                            case 23:
                                showPending("Invite Friend", 0, "Processing...");
                                protocolClient.inviteFriend(mobile, name);
                                break;
                            case 34:
                                currentMenu = null;

                                // The search term is kept so More Rooms pages through the same
                                // search.
                                chatRoomFilter = room;

                                showPending("Search Room", 0, "Retrieving Info...");
                                protocolClient.requestRooms(room, -1, null);
                                break;
                            case 40:
                                showPending("Resend Code", 0, "Processing...");
                                protocolClient.send((short) 205, mobile);
                                break;
                            default:
                                break;
                            }
                        } else {
                            // A failed check shows the error dialog built above, with return state
                            // 0.
                            setMenuState(21);
                        }
                    } else {
                        // Forgot Details opens form 14.
                        screenCode = 14;
                    }
                }
                repaint();
                break;
            case 8:
                // Allow starts with both flags true; an unchecked Add to Contact List clears
                // activateFlag and an unchecked Share Mobile clears acceptFlag, and both go with
                // the accept.
                if (overlayForm.getFieldLabel(overlayForm.getFocusedIndex()).equals("Allow")) {
                    activateFlag = true;
                    acceptFlag = true;
                    for (int i = 0; i < overlayForm.getFieldCount(); i++) {
                        if (overlayForm.getFieldType(i) == FormScreen.CHECKBOX) {
                            if (overlayForm.getFieldValue(i).equals("Add to Contact List")) {
                                if (!overlayForm.isFieldChecked(i)) {
                                    activateFlag = false;
                                }
                            } else if (overlayForm.getFieldValue(i).equals("Share Mobile") && !overlayForm.isFieldChecked(i)) {
                                acceptFlag = false;
                            }
                        }
                    }

                    // With more than one group the picker opens and Finish sends the accept;
                    // otherwise the only group is used.
                    if (showGroupPicker("Add to Group", getMenuState()) > 1) {
                        setMenuState(8);

                        display.setCurrent(this);

                        repaint();

                        break;
                    }

                    showPending("Accept Contact", 0, "Processing...");
                    protocolClient.acceptContact(pendingRequests.firstElement().toString(), activateFlag,
                            acceptFlag, groupPickerMenu.getItemValue(0));
                    break;
                }
                // Reject sends the first queued request's text with a reject request.
                if (overlayForm.getFieldLabel(overlayForm.getFocusedIndex()).equals("Reject")) {
                    showPending("Contact Request", 0, "Processing...");
                    protocolClient.send((short) 414, pendingRequests.firstElement().toString());
                }
                break;
            case 42:
                // Manual opens server entry form 13; HTTP is chosen and saved as setting 10; any
                // other choice selects TCP without saving; then a connection test is sent.
                if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("Manual")) {
                    screenCode = 13;

                    repaint();

                    return;
                }

                if (currentForm.getFieldLabel(currentForm.getFocusedIndex()).equals("HTTP")) {
                    Main.connectionMode = Main.MODE_HTTP;

                    saveSettingInt(10, Main.connectionMode);
                } else {
                    Main.connectionMode = Main.MODE_TCP;
                }

                showPending("Connection", 0, "Connecting...");
                protocolClient.sendCommand((short) 2);

                break;
            case 43:
            case 45:
            case 47: {
                // A followed link opens as a new page with getLink's address and post data; null
                // leaves the page as it is.
                String[] link = chatSession.getLink();

                if (link != null) {
                    startSession(link[0], link[1], 47);
                }

                repaint();
                break;
            }
            case 44:
            case 46:
                // In the picker's first state Continue confirms the choice; once data exists the
                // image is sent.
                if ((screenCode == 46) && (photoSender.state == 0)) {
                    photoSender.confirmSelection();

                    break;
                }

                synchronized (rosterView) {
                    Contact contact = rosterView.getContact(rosterView.getSelection());

                    // The chat shows a placeholder line while the image goes as the attachment, to
                    // the contact by id or to the room; a chat with neither gets only the local
                    // line.
                    contact.addMessage(Contact.LINE_OWN, ProtocolClient.savedLogins[0], "Sending Photo in progress...");

                    if (contact.getId() != -1) {
                        String name = null;

                        switch (contact.getProtocol()) {
                        case 1:
                            name = contact.getMig33Name();

                            break;
                        case 4:
                            name = contact.getMsnName();

                            break;
                        case 5:
                            name = contact.getAimName();

                            break;
                        case 6:
                            name = contact.getYahooName();

                            break;
                        default:
                            break;
                        }

                        protocolClient.sendMessage((short) contact.getProtocol(), name,
                                contact.getId(), "Sending Photo in progress...",
                                screenCode == 44
                                ? cameraCapture.data
                                : photoSender.data);
                    } else if (contact.getRoomId() != null) {
                        protocolClient.sendRoomMessage((short) contact.getProtocol(),
                                contact.getRoomId(), null, contact.getType(),
                                screenCode == 44
                                ? cameraCapture.data
                                : photoSender.data);
                    }
                }

                // Sending returns to the chat view.
                screenCode = 6;

                repaint();
                break;
            case 48:
                // First-run Continue opens connection choice form 42 with the generic title, which
                // paint gives Exit rather than Back.
                currentForm = new FormScreen("mig33", 42, null);

                screenCode = 42;

                repaint();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Displays a text input box for the given field.
     */
    public void showTextBox(String title, String initialValue, int maxLength, int constraints) {
        // Each call builds a new box, so earlier steps survive only through fields like
        // pendingSms; Continue and Back are its commands and Continue becomes the default.
        textBox = new TextBox(title, initialValue, maxLength, constraints);

        textBox.setCommandListener(this);

        textBox.removeCommand(editCommand);
        textBox.removeCommand(finishCommand);
        textBox.removeCommand(sendTextCommand);

        textBox.addCommand(continueCommand);
        textBox.addCommand(backCommand);

        display.setCurrent(textBox);

        defaultCommand = continueCommand;
    }

    /**
     * Handles navigation key events for scrolling and menu interaction.
     */
    public void handleKey(int keyCode) {
        // With a menu open, UP and DOWN move its selection; otherwise they scroll the current
        // screen. LEFT and RIGHT switch roster tabs on the list or chat and turn pages in page
        // views 43 and 47.
        int gameAction = getGameAction(keyCode);

        switch (gameAction) {
        case Canvas.UP:
            if (menuState > 0) {
                activeMenu().scrollUp();
                repaint();
                break;
            }

            switch (screenCode) {
            case 1:
            case 12:
            case 18:
            case 35:
            case 48:
                overlayForm.scrollUp();

                repaint();

                break;
            case 6:
                // The chat repaints, below the header only, when scrolling moved it.
                if (rosterView.getContact(rosterView.getSelection()).scrollUp()) {
                    repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                }
                break;
            case 10:
                // Only the area below the header is repainted for list moves.
                contactList.moveUp();

                repaint(0, contentTop, screenWidth, screenHeight - contentTop);

                break;
            case 43:
            case 47:
                chatSession.moveUp();

                repaint();

                break;
            case 46:
                photoSender.moveUp();

                repaint();

                break;
            // Other screens move the focus of the contact-request overlay (code 8) or of the
            // current form.
            default:
                (screenCode == 8
                        ? overlayForm
                        : currentForm).moveUp();

                repaint();

                break;
            }

            break;
        case Canvas.LEFT:
            // Tabs switch only with no menu open on the list or the chat.
            if ((getMenuState() == 0) && ((screenCode == 10) || (screenCode == 6))) {
                rosterView.switchTab(1);

                repaint();

                break;
            }

            if (screenCode != 47 && screenCode != 43) {
                if (screenCode == 46) {
                    photoSender.moveLeft();

                    repaint();
                }

                break;
            }

            chatSession.previousPage();

            repaint();

            break;
        case Canvas.RIGHT:
            if ((getMenuState() == 0) && ((screenCode == 10) || (screenCode == 6))) {
                rosterView.switchTab(2);

                repaint();

                break;
            }

            if (screenCode != 47 && screenCode != 43) {
                if (screenCode == 46) {
                    photoSender.moveRight();

                    repaint();
                }

                break;
            }

            chatSession.nextPage();

            repaint();

            break;
        case Canvas.DOWN:
            if (getMenuState() > 0) {
                activeMenu().scrollDown();
                repaint();
                break;
            }

            switch (screenCode) {
            case 1:
            case 12:
            case 18:
            case 35:
            case 48:
                overlayForm.moveDown();

                repaint();

                break;
            case 6:
                if (rosterView.getContact(rosterView.getSelection()).scrollDown()) {
                    repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                }
                break;
            case 10:
                contactList.moveDown();

                repaint(0, contentTop, screenWidth, screenHeight - contentTop);

                break;
            case 43:
            case 47:
                chatSession.moveDown();

                repaint();

                break;
            case 46:
                photoSender.moveDown();

                repaint();

                break;
            default:
                (screenCode == 8
                        ? overlayForm
                        : currentForm).scrollDown();

                repaint();

                break;
            }

            break;
        case Canvas.FIRE:
            // FIRE on the list shows the row's menu, then runs Menu and Select, which set up the
            // row's menu again and act on its selected item, so FIRE runs that item directly.
            if ((screenCode == 10) && (getMenuState() == 0)) {
                Payload payload = contactList.itemAt(contactList.getSelection());

                if (payload.getKind() == 3) {
                    setMenuState(10);

                    openRoomsMenu.show();
                } else if (payload.getKind() == 4) {
                    setMenuState(39);

                    mailMenu.show();
                } else if (payload.getKind() == 1) {
                    setMenuState(1);

                    boolean chatCapable = !(payload.asContact().isOnline() &&
                            (payload.asContact().getOverallPresence() == 99));

                    if (mailUrl != null) {
                        if (chatCapable) {
                            rosterMenu.setItem(0, -1, "Chat", (byte) 1, null, -1);
                        } else if (payload.asContact().getMig33Name() != null) {
                            rosterMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1);
                        } else {
                            rosterMenu.setItem(0, -1, "Chat", (byte) 2, null, -1);
                        }
                    } else {
                        rosterMenu.setItem(0, -1, "Chat", chatCapable
                                ? (byte) 1
                                : (byte) 2, null, -1);
                    }

                    rosterMenu.show();
                } else if (payload.getKind() == 0) {
                    setMenuState(2);

                    groupMenu.show();
                }

                commandAction(menuCommand, this);
                commandAction(selectCommand, this);

                break;
            }

            // On other screens FIRE runs the default command set by the last paint or text box.
            if (screenCode != 47 && screenCode != 43 && screenCode != 45) {
                if (defaultCommand != null) {
                    commandAction(defaultCommand, this);
                }

                break;
            }

            // On page views FIRE selects in selection mode, otherwise opens the page menu and
            // selects its current item.
            if (selectionActive) {
                commandAction(selectCommand, this);

                break;
            }

            commandAction(menuCommand, this);
            commandAction(selectCommand, this);

            break;
        default:
            // Digit keys work only with no menu open: on the list 3 and 9 page up and down and 1
            // and 7 jump to top and bottom; on page views 3 and 9 page.
            if (getMenuState() == 0) {
                if (screenCode == 10) {
                    if (keyCode == '3') {
                        contactList.pageUp();
                    } else if (keyCode == '9') {
                        contactList.pageDown();
                    } else if (keyCode == '1') {
                        contactList.scrollToTop();
                    } else if (keyCode == '7') {
                        contactList.scrollToBottom();
                    }
                } else if (screenCode == 47 || screenCode == 45 || screenCode == 43) {
                    if (keyCode == '9') {
                        chatSession.pageDown();
                    } else if (keyCode == '3') {
                        chatSession.pageUp();
                    }
                }

                repaint();
            }

            break;
        }
    }

    /**
     * Gets the currently active menu based on menu state. Returns null if no menu is active.
     */
    private Menu activeMenu() {
        // States without a fixed menu fall through to currentMenu, so code that sets such a state
        // must build currentMenu first.
        if (getMenuState() == 0) {
            return null;
        }

        if (getMenuState() == 3) {
            return settingsMenu;
        }

        if (getMenuState() == 1) {
            return rosterMenu;
        }

        if (getMenuState() == 2) {
            return groupMenu;
        }

        if (getMenuState() == 8) {
            return groupPickerMenu;
        }

        if (getMenuState() == 10) {
            return openRoomsMenu;
        }

        if (getMenuState() == 21) {
            return errorMenu;
        }

        if (getMenuState() == 20) {
            return infoMenu;
        }

        if (getMenuState() == 22) {
            return confirmMenu;
        }

        if (getMenuState() == 23) {
            return pendingMenu;
        }

        if (getMenuState() == 39) {
            return mailMenu;
        }

        return currentMenu;
    }

    /**
     * Draws an upward-pointing arrow.
     */
    public static void drawArrowUp(Graphics g, int x, int y) {
        // Four rows, each 2 px wider and shifted left by one: at (10,5) the rows span x 10-11,
        // 9-12, 8-13 and 7-14 at y 5 to 8, a triangle with its tip on top. The previous colour is
        // restored afterwards.
        int oldColor = g.getColor();

        g.setColor(0, 0, 0);

        for (int i = 0; i < 4; i++) {
            g.drawLine(x, y, x + 1 + (2 * i), y);

            x -= 1;
            y++;
        }

        g.setColor(oldColor);
    }

    /**
     * Draws a downward-pointing arrow.
     */
    public static void drawArrowDown(Graphics g, int x, int y) {
        // Starts one row above y and steps upward: at (10,5) the rows span x 10-11 at y 4, then
        // 9-12, 8-13 and 7-14 at y 3, 2 and 1, tip at the bottom.
        int oldColor = g.getColor();

        g.setColor(0, 0, 0);

        y--;

        for (int i = 0; i < 4; i++) {
            g.drawLine(x, y, x + 1 + (2 * i), y);

            x -= 1;
            y--;
        }

        g.setColor(oldColor);
    }

    /**
     * Draws a left-pointing arrow.
     */
    public static void drawArrowLeft(Graphics g, int x, int y) {
        // Vertical strokes growing 2 px and moving right: at (5,10) they cover y 10-11 at x 5,
        // 9-12 at x 6, 8-13 at x 7 and 7-14 at x 8, tip on the left.
        int oldColor = g.getColor();

        g.setColor(0, 0, 0);

        for (int i = 0; i < 4; i++) {
            g.drawLine(x, y, x, y + (2 * i) + 1);

            x++;
            y--;
        }

        g.setColor(oldColor);
    }

    /**
     * Draws a right-pointing arrow.
     */
    public static void drawArrowRight(Graphics g, int x, int y) {
        // Starts one column left of x and steps left: at (10,10) the strokes cover y 10-11 at x 9,
        // then 9-12, 8-13 and 7-14 at x 8, 7 and 6, tip on the right.
        int oldColor = g.getColor();

        g.setColor(0, 0, 0);

        x--;

        for (int i = 0; i < 4; i++) {
            g.drawLine(x, y, x, y + (2 * i) + 1);

            x--;
            y--;
        }

        g.setColor(oldColor);
    }

    /**
     * Adds a packet to the pending packets queue for file transfer confirmation.
     */
    public void addPendingPacket(Packet packet) {
        // New notices go at the end; the newest is the one paint shows and OK or No removes.
        synchronized (this) {
            pendingPackets.addElement(packet);
        }
    }

    /**
     * Removes the most recent pending packet.
     */
    public void removePendingPacket() {
        synchronized (this) {
            // Requires a non-empty queue; it removes the same element getPendingPacket returns.
            pendingPackets.removeElementAt(pendingPackets.size() - 1);
        }
    }

    /**
     * Gets the most recent pending packet without removing it.
     */
    public Packet getPendingPacket() {
        synchronized (pendingPackets) {
            // Returns null when the queue is empty.
            if (pendingPackets.size() > 0) {
                return (Packet) pendingPackets.elementAt(pendingPackets.size() - 1);
            }

            return null;
        }
    }

    /**
     * Main UI thread loop. Handles splash screen timing, camera calibration, blink animation,
     * and idles when there is nothing to do.
     */
    public void run() {
        // One pass handles the first pending job in priority order: building after the splash, a
        // calibration step, a blink toggle, or else an idle wait.
        while (true) {
            if (loadingSplash) {
                synchronized (this) {
                    try {
                        // Waits up to 10 seconds, or until the first splash paint notifies, so the
                        // splash is shown before the build.
                        wait(10000L);
                    } catch (Exception e) {
                    }
                }

                // The flag is cleared after building, so paints during the build keep the splash.
                buildMenus();

                loadingSplash = false;

                repaint();

                continue;
            }

            if (cameraTesting) {
                if (cameraTestStep <= 8) {
                    // One size is tested per pass with a repaint between, so the percentage
                    // climbs: after size 1 it shows 20%, after size 8 90%.
                    captureSnapshot(cameraTestStep);

                    cameraTestStep++;

                    currentMenu.updateMessage("Please wait.. " + (cameraTestStep * 10) + "%");
                } else {
                    cameraTesting = false;

                    // With all eight sizes tried, calibration is marked done and the size menu
                    // replaces the progress dialog.
                    saveSettingInt(9, 1);

                    showCameraSettings();
                }

                repaint();

                continue;
            }

            if (blinkEnabled) {
                // Blink toggles every 750 ms while busy; only the header strip above contentTop is
                // repainted.
                blinkOn = !blinkOn;

                repaint(0, 0, screenWidth, contentTop);

                try {
                    Thread.sleep(750L);
                } catch (Exception e) {
                }

                continue;
            }

            synchronized (this) {
                try {
                    // Idles up to 30 seconds; enableBlink and starting the camera test wake it
                    // earlier with notify.
                    wait(30000L);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Puts the static state back as it was before the MIDlet ran.
     */
    public static void cleanup() {
        // Static fields belong to the class, not the canvas, so a new instance in the same VM
        // would inherit them; this puts each back to its declared start value, with screenCode at
        // 0.
        screenWidth = 0;
        screenHeight = 0;
        contentTop = 0;
        contentHeight = 0;
        photoTotal = 0;
        photoLoaded = 0;
        blinkEnabled = false;
        loadingSplash = true;
        cameraTesting = false;
        cameraTestStep = 1;
        screenId = 1;
        originNumber = null;
        accountActivated = false;
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnDefault = false;
        yahooDefault = false;
        aimDefault = false;
        showOffline = false;
        roomPage = 1;
        userAgent = null;
        cameraSmall = 0;
        announcement = null;
        announcementType = 1;
        pendingUrl = null;
        pendingUrlType = 1;
        pendingMessage = null;
        pendingNote = null;
        loginDone = false;
        selectionActive = false;
        canContinue = false;
        loadState = 0;
        // A fresh cache drops the splash pixels too, so the constructor must run again before a
        // splash paint.
        iconCache = new Hashtable();
        inputMode = 0;
        pendingSms = "";
        pendingNumber = "";
        activateFlag = false;
        acceptFlag = false;
        screenCode = 0;
        pendingTarget = "";
        scrapbookUrl = null;
        announcementUrl = null;
        accountUrl = null;
        communityUrl = null;
        profileUrl = null;
        mailUrl = null;
        mailCount = 0;
        amountLabel = "Amount (AUD$)";
        // Fonts are recreated by the next constructor.
        smallFont = null;
        largeFont = null;
    }
}
