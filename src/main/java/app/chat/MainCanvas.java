/*
 * Drives the whole user interface from one full-screen canvas, using a few mostly static fields:
 * screenId names the screen being shown, menuType names the overlay menu drawn over it (0 for
 * none), and formState records what a pending text entry or confirmation is for. The constructor
 * starts a worker thread whose run loop waits for the first splash paint, builds the menus and the
 * connection task in initMenus, and then either blinks the busy marker, steps through camera
 * calibration, or sleeps until it is notified. paint draws the current screen and overlay and then
 * rebuilds the soft-key commands to match, so a state change needs only a field update and a
 * repaint. commandAction and handleKey read the same fields to decide what a key or command means,
 * send requests through the connection task and pick the next screen. User settings,
 * per-resolution camera support, server details and recent room names are kept in record stores.
 */
package app.chat;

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

import app.chat.com.projectgoth.Roshan.Main;

public class MainCanvas extends BaseCanvas implements CommandListener, Runnable {
   /**
    * Set once in the constructor from the canvas size. Static so that the drawing helpers and
    * other classes can lay out against the full screen without holding a reference to this canvas.
    */
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Top edge of the content area below the tab strip. The constructor sets it to the small font's
    * height plus 4, and barHeight to the rest of the screen. For example, a font height of 12 on a
    * 220-pixel-high screen gives barTop 16 and barHeight 204.
    */
   public static int barTop;
   public static int barHeight;
   /**
    * Queue of incoming contact requests. paint opens the request popup for element 0 only while
    * the list (10) or a chat (6) is showing. Allow and Reject both act on firstElement, so the
    * head of the queue is the request being answered.
    */
   public Vector contactRequests;
   private Main midlet;
   /**
    * Open chats shown as tabs. getActiveIndex returns -1 while the contact list is on screen, and
    * many branches below use that value to choose between screen 10 and screen 6.
    */
   public Colors chatTabs;
   /**
    * Contact list drawn when no tab is active. getCursor together with getItem gives the
    * highlighted entry, and the entry's kind decides which menu Menu or fire opens.
    */
   public ContactList2 contactTree;
   /**
    * Non-null only from "From Camera" until Close on screen 44. paint and commandAction read its
    * state and imageData.
    */
   private CameraCapture cameraTask;
   private Connection2 connectionTask;
   /**
    * Replaced with a new session by each openPage and by the Ok of a received-file prompt. Close
    * on a page screen sets it back to null.
    */
   private ChatSession sessionTask;
   /**
    * Created by "From Storage" for screen 46. Its state 0 is the picker; later states hold the
    * chosen image in imageData.
    */
   private FileUpload fileUploadTask;
   /**
    * Form shown during the camera preview. It carries only Capture and Close, both handled by
    * commandAction.
    */
   public Form cameraForm;
   /**
    * Form for the current screenId. paint builds a fresh one whenever formId differs from
    * screenId, so setting this to null (as handleConnectStep does) forces the form to be rebuilt
    * on the next paint.
    */
   public ChatForm currentForm;
   /**
    * Form used instead of currentForm on screens 1, 8, 12, 18, 35 and 48. It is rebuilt in the
    * same way when its formId no longer matches.
    */
   public ChatForm popupForm;
   /**
    * Group targeted by a pending rename or delete. It is captured when the menu item is chosen, so
    * the request still names that group if the list cursor moves before Continue.
    */
   public ChatRoom selectedGroup;
   /**
    * Contact targeted by a pending chat, mail, SMS, move, delete or detail edit. It is taken from
    * the list cursor when the action starts.
    */
   public Message selectedContact;
   /**
    * Room packets shown by showChatRooms. Each is listed by field 1, with fields 4 and 3 shown as
    * "(a/b)". "Open Chat Rooms" empties it before asking for a new list.
    */
   public Vector chatRooms;
   /**
    * Stack of received-file notices; the last element is the top. paint prompts for the top one
    * while screen 10 or 6 is showing, and Ok or No pops it.
    */
   private Vector pendingNotices;
   /**
    * Nesting count for beginLoad and endLoad, so busy clears only after every begin has been
    * matched by an end.
    */
   public int busyCount;
   /**
    * Image progress for the page being loaded. paint turns these into the status text and moves
    * loadStep from 2 to 3.
    */
   public static int totalImages;
   public static int loadedImages;
   /**
    * Read by the run loop: while it is true, the top bar is repainted every 750 ms with blinkOn
    * toggled.
    */
   public static boolean busy;
   /**
    * True from class load until run has finished initMenus. While it holds, paint draws only the
    * splash and adds no commands.
    */
   public static boolean splashShowing;
   /**
    * True while camera calibration runs. The run loop tests one resolution per pass, and
    * cameraProgress (1 to 8) is the size being tested; 9 stops the test.
    */
   public static boolean cameraRunning;
   public static int cameraStep;
   public static int cameraProgress;
   /**
    * Starts at 1. The values 85, 86 and 87 select MSN, Yahoo! or AIM as getProtocolName shows.
    * connect also uses it as a cursor, trying networks in that order.
    */
   public int protocol;
   public static String currentUser;
   /**
    * While false, handleConnectStep sends the user to the activation screen 41, and Make Call and
    * Send SMS show an activate-first notice instead.
    */
   public static boolean connected;
   /**
    * Per-network enabled flags. The chat chooser offers a network only when its flag is set and
    * the contact has an id and presence there.
    */
   public static boolean msnEnabled;
   public static boolean yahooEnabled;
   public static boolean aimEnabled;
   /**
    * When the MSN, Yahoo! and AIM settings (4, 5, 7) are first read from empty stores, these flags
    * supply the default values. They also decide whether Remove IM is enabled and whether the
    * login walk opens a setup form.
    */
   public static boolean msnSavePassword;
   public static boolean yahooSavePassword;
   public static boolean aimSavePassword;
   /**
    * Passed with every IM sign-in request and kept in step with setting 6 when the login form is
    * submitted.
    */
   public static boolean showOfflineContacts;
   /**
    * Current page of the room list. More and Previous (tags 4 and 5) move it by one, and
    * showChatRooms resets it to 1.
    */
   public static int roomPage;
   public static String userAgent;
   public static int cameraSize;
   /**
    * Read in step 2 of handleConnectStep. Type 1 shows the text as an alert; any other type opens
    * announcementUrl as a page.
    */
   public static String announcement;
   public static byte announcementType;
   /**
    * Consumed by the next paint once no text box is in front. Type 1 shows it as an Info alert;
    * any other type opens it as a page on screen 47.
    */
   public static String pendingAlert;
   public static byte pendingAlertType;
   public static String mailUrl;
   public static String smsText;
   public static boolean loggedIn;
   private String lastRoomName;
   /**
    * Progress of IM sign-in. It is 0 during the login walk, 1 while connect tries networks in
    * turn, 2 while IM details are edited from the presence menu, 3 while an IM is being removed,
    * and 4 when the walk has finished. The Back handlers of the error box and of screen 22 branch
    * on it.
    */
   public int loginStep;
   /**
    * While true on a page screen, paint offers Select and Back instead of Menu and Close, and
    * Select (including fire) activates the page focus.
    */
   public static boolean menuLocked;
   /**
    * Set by every page paint from sessionTask.paintContent. When true, the page menu adds a
    * Continue item that opens the focused link.
    */
   private static boolean focusOpensPage;
   /**
    * Page load step: 0 waiting, 1 document ready to lay out, 2 images loading, 3 done, after which
    * paint stops the loading animation.
    */
   public static int loadStep;
   public Vector pendingPhotos;
   /**
    * Pixel arrays keyed by Integer id: 0..51 are 12x12 icons and 52 is the 118x62 splash image.
    */
   public static Hashtable imageCache;
   /**
    * Toggled by the run loop while busy, giving the blink phase of the busy marker.
    */
   public boolean blinkOn;
   private Thread uiThread;
   /**
    * 0 means no overlay. Any other value is the id of the menu drawn over the screen; currentMenu
    * maps the id to the MenuList object, and paint and commandAction branch on it.
    */
   private int menuType;
   /**
    * Says what the next Continue or Back from a text box or confirmation means, for example 1 and
    * 2 for the two SMS steps or 21 for deleting a contact.
    */
   public static int formState;
   /**
    * Last text box shown. Comparing it with display.getCurrent() is how commandAction tells that a
    * command came from text entry rather than from the canvas.
    */
   private TextBox inputBox;
   public DisplayManager display;
   /**
    * Scratch value passed between steps of a flow: the SMS text between the two SMS inputs, the
    * mobile number while a contact is added by number, and the username collected on screen 4 for
    * the group picker's Finish.
    */
   public static String smsPrefix;
   public static String callbackNumber;
   /**
    * Flag with several uses depending on the flow: the share-mobile choice when adding a user, the
    * "Add to Contact List" choice for a request, and a marker that the activation screen was
    * opened from a menu, so that finishing or deferring it returns to the list rather than
    * resuming the login steps.
    */
   private static boolean acceptPending;
   /**
    * Share Mobile choice from the contact-request popup, sent with acceptContact.
    */
   private static boolean sharePending;
   /**
    * Current screen. From the form titles built in paint: 1 about, 3 add contact, 4 add user, 6
    * chat, 8 contact request, 9 details, 10 contact list, 11 create room, 13 manual connection, 14
    * forgot details, 15 login, 17 make call, 22 IM setup, 23 invite, 34 search room, 40 resend
    * code, 41 activate, 42 connection type, 43/45/47 pages, 44 camera, 46 file picker, 48 first
    * run.
    */
   public static int screenId;
   public static String lastInput;
   /**
    * IM login fields to send with sendImSettings. It is created on first use as packet 906, and
    * fields 15 to 23 are added for the network being saved or removed.
    */
   public ServerPacket imSettings;
   /**
    * Page links fetched on demand. While one is null the menu item asks for it with requestPageUrl
    * (1 scrapbook, 3 profile, 4 account, 5 community), and once it is set the page opens directly.
    */
   public static String scrapbookUrl;
   public static String announcementUrl;
   public static String accountUrl;
   public static String communityUrl;
   public static String profileUrl;
   /**
    * When non-null, the mail menu becomes reachable and a contact who cannot chat is offered Send
    * Mail instead of a disabled Chat.
    */
   public static String mailLink;
   public static int mailCount;
   /**
    * Soft-key commands. Positive ones use type 4 (Command.OK) and negative ones type 2
    * (Command.BACK). paint removes them all and adds back the set for the current state.
    */
   private Command cmdClose;
   private Command cmdMenu;
   private Command cmdWrite;
   private Command cmdBack;
   private Command cmdSelect;
   private Command cmdContinue;
   private Command cmdSendText;
   private Command cmdEdit;
   private Command cmdFinish;
   private Command cmdExit;
   /**
    * Command that the fire key triggers through handleKey. It is set alongside the visible
    * commands in paint and showTextInput.
    */
   private Command activeCommand;
   private Command cmdUnblock;
   private Command cmdCapture;
   /**
    * Has a one-space label; commandAction returns at once for it.
    */
   private Command cmdBlank;
   private Command cmdOk;
   private Command cmdNo;
   /**
    * Fixed menus built once in initMenus: contact (1), group (2), settings (3), rooms (10) and
    * mail (39). groupPicker (8) is rebuilt per use.
    */
   private MenuList mainMenu;
   private MenuList groupMenu;
   private MenuList settingsMenu;
   private MenuList groupPicker;
   private MenuList roomsMenu;
   private MenuList mailMenu;
   /**
    * Dialog menus: confirm (22), info/progress (23), error (21) and feedback (20). activeMenu
    * holds whichever other menu was built last; currentMenu returns it for every other menuType.
    */
   public MenuList confirmMenu;
   public MenuList activeMenu;
   public MenuList infoMenu;
   public MenuList errorMenu;
   public MenuList feedbackMenu;
   public static String amountLabel;
   /**
    * One-pixel offscreen Graphics created in the static block, so font metrics can be read in the
    * constructor before any paint has happened.
    */
   public static Graphics measureGraphics;
   /**
    * Font.getFont(64, 0, size) is a proportional plain font. Size 0 is medium, 8 small and 16
    * large.
    */
   public static Font smallFont;
   public static Font largeFont;
   public int fontHeight;

   /**
    * Runs on the MIDlet's thread. It only measures the screen and prepares the splash; the menus
    * and the connection are built later by the worker thread.
    */
   public MainCanvas(Main midlet) {
      this.contactRequests = new Vector();
      this.chatTabs = null;
      this.contactTree = null;
      this.cameraTask = null;
      this.connectionTask = null;
      this.sessionTask = null;
      this.fileUploadTask = null;
      this.cameraForm = new Form("Camera");
      this.currentForm = null;
      this.popupForm = null;
      this.chatRooms = new Vector();
      this.pendingNotices = new Vector();
      this.busyCount = 0;
      this.protocol = 1;
      this.loginStep = 0;
      this.pendingPhotos = new Vector();
      this.blinkOn = false;
      this.menuType = 0;
      this.imSettings = null;
      this.infoMenu = null;
      this.errorMenu = null;
      this.feedbackMenu = null;
      this.fontHeight = 0;
      this.midlet = midlet;
      // Started first. run blocks in wait(10000) until the first splash paint notifies it or ten
      // seconds pass, so initMenus runs after the splash has had a chance to appear.
      this.uiThread = new Thread(this);
      this.uiThread.start();
      this.display = DisplayManager.getInstance(this.midlet);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      // The small font set here is the one every later measurement of measureGraphics uses,
      // including the getFontHeight call below.
      measureGraphics.setFont(Font.getFont(64, 0, 8));
      smallFont = Font.getFont(64, 0, 0);
      largeFont = Font.getFont(64, 0, 16);
      this.fontHeight = getFontHeight(measureGraphics);
      barTop = this.fontHeight + 4;
      barHeight = screenHeight - barTop;
      // The splash pixels are loaded here, once, instead of being cut from the icon sheet like the
      // 12x12 icons.
      Image img = null;

      try {
         img = ResourceUtil.loadImage("/k.png", -115, 2);
      } catch (Exception ex) {
         ;
      }

      // 7316 = 118 × 62, one int per pixel of the splash.
      int[] pixels = new int[7316];
      // Reads the 118x62 block at the image's origin with a scanlength of 118, so rows are stored
      // back to back.
      img.getRGB(pixels, 0, 118, 0, 0, 118, 62);
      // Stored under id 52, so getIconPixels(52) returns the splash and never tries to cut it
      // from the icon sheet.
      imageCache.put(new Integer(52), pixels);
   }

   /**
    * Returns the baseline position when it is above 4 pixels and the full font height otherwise.
    * For example, a font with baseline 11 and height 14 yields 11, which is the height barTop is
    * built on.
    */
   public static int getFontHeight(Graphics g) {
      return g.getFont().getBaselinePosition() <= 4 ? g.getFont().getHeight() : g.getFont().getBaselinePosition();
   }

   /**
    * Valid ids are 0..52; anything else returns null. Icons are cut and cached lazily on first
    * request.
    */
   public static int[] getIconPixels(int id) {
      if (id >= 0 && id <= 52) {
         if (id != 52 && imageCache.get(new Integer(id)) == null) {
            // The sheet holds five icons per row, 12 pixels apart. For example, id 7 gives x =
            // 7/5*12 = 12 and y = 7%5*12 = 24.
            cacheIcon(id / 5 * 12, id % 5 * 12, new Integer(id));
         }

         return (int[])imageCache.get(new Integer(id));
      } else {
         return null;
      }
   }

   /**
    * Loads the whole icon sheet on each call and keeps only a 12x12 slice (144 ints) at (x, y)
    * under the given id. Because getIconPixels caches the slice, the sheet is read at most once
    * per icon id.
    */
   public static void cacheIcon(int x, int y, Integer id) {
      Image img = null;

      try {
         img = ResourceUtil.loadImage("/j.png", -115, 2);
      } catch (Exception ex) {
         ;
      }

      int[] pixels = new int[144];
      img.getRGB(pixels, 0, 12, x, y, 12, 12);
      imageCache.put(id, pixels);
      img = null;
   }

   /**
    * Each call must be matched by one endLoad. notify needs the monitor held, and it wakes the run
    * loop from its 30-second idle wait so the busy marker starts blinking at once.
    */
   public void beginLoad() {
      synchronized(this) {
         ++this.busyCount;
         busy = true;

         try {
            this.notify();
         } catch (Exception ex) {
            ;
         }

      }
   }

   /**
    * busy clears only when the count falls to zero or below. The run loop sees the change after
    * its current 750 ms sleep and then goes back to waiting.
    */
   public void endLoad() {
      synchronized(this) {
         --this.busyCount;
         if (this.busyCount <= 0) {
            busy = false;
         }

      }
   }

   /**
    * Forwards a chunk of a page response to the current session. Data that arrives when no session
    * exists is dropped.
    */
   public void onIncomingData(byte[] source, int off, int len) {
      if (this.sessionTask != null) {
         this.sessionTask.appendData(source, off, len);
      }

   }

   public void setMenuType(int type) {
      this.menuType = type;
   }

   public int getMenuType() {
      return this.menuType;
   }

   /**
    * Steps of a page load: reset loadStep, create a session tied to the connection task, record
    * the base URL for relative links, switch to returnScreen (47 for every caller here), close any
    * menu, request the URL with id 998, and start the loading animation. The session is created
    * before the request so that data passed through onIncomingData lands in it.
    */
   public void openPage(String url, String postData, int returnScreen) {
      loadStep = 0;
      this.sessionTask = new ChatSession(this, this.connectionTask);
      ChatSession.baseUrl = Device.getBaseUrl(url);
      screenId = returnScreen;
      this.menuType = 0;
      this.connectionTask.openUrl((short)998, url, postData);
      this.sessionTask.startLoading();
      this.repaint();
   }

   /**
    * Returns null for any other value, including the starting value 1.
    */
   public String getProtocolName() {
      if (this.protocol == 85) {
         return "MSN";
      } else if (this.protocol == 86) {
         return "Yahoo!";
      } else {
         return this.protocol == 87 ? "AIM" : null;
      }
   }

   /**
    * Runs once on the worker thread after the splash. Building the menus here keeps that work off
    * the MIDlet's startup thread.
    */
   private void initMenus() {
      this.contactTree = new ContactList2(this);
      // Built after contactTree because the tab holder is given the list.
      this.chatTabs = new Colors(this, this.contactTree);
      this.cmdSendText = new Command("Send", 4, 1);
      this.cmdMenu = new Command("Menu", 4, 1);
      this.cmdSelect = new Command("Select", 4, 1);
      this.cmdEdit = new Command("Edit", 4, 1);
      this.cmdContinue = new Command("Continue", 4, 1);
      this.cmdFinish = new Command("Finish", 4, 1);
      this.cmdUnblock = new Command("Unblock", 4, 1);
      this.cmdBlank = new Command(" ", 4, 1);
      this.cmdCapture = new Command("Capture", 4, 1);
      this.cmdWrite = new Command("Write", 2, 1);
      this.cmdClose = new Command("Close", 2, 1);
      this.cmdBack = new Command("Back", 2, 1);
      this.cmdExit = new Command("Exit", 2, 1);
      this.cmdOk = new Command("Ok", 4, 1);
      this.cmdNo = new Command("No", 2, 1);
      this.setCommandListener(this);
      // Item positions matter: setItem(0, ...) later swaps the first entry between Chat and Send
      // Mail. Entries with a null label sit between groups of items.
      this.mainMenu = new MenuList(this, 1, "Menu", 0);
      this.mainMenu.addItem(-1, "Chat", (byte)1, null, -1);
      this.mainMenu.addItem(-1, null, (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Make Call", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
      this.mainMenu.addItem(-1, null, (byte)1, null, -1);
      this.mainMenu.addItem(-1, "View Profile", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "View Details", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "chatnet Community", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Add Group", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Delete Contact", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Move to Group", (byte)1, null, -1);
      this.mainMenu.addItem(-1, null, (byte)1, null, -1);
      this.mainMenu.addItem(-1, "My Profile", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "My Account", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Other IM", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Settings", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Exit", (byte)1, null, -1);
      // Item 0 is replaced by Expand or Collapse before the menu is shown.
      this.groupMenu = new MenuList(this, 2, "Menu", 0);
      this.groupMenu.addItem(-1, "Collapse", (byte)1, null, -1);
      this.groupMenu.addItem(-1, null, (byte)1, null, -1);
      this.groupMenu.addItem(-1, "Make Call", (byte)1, null, -1);
      this.groupMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
      this.groupMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
      this.groupMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
      this.groupMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
      this.groupMenu.addItem(-1, null, (byte)1, null, -1);
      this.groupMenu.addItem(-1, "chatnet Community", (byte)1, null, -1);
      this.groupMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
      this.groupMenu.addItem(-1, "Add Group", (byte)1, null, -1);
      this.groupMenu.addItem(-1, "Rename Group", (byte)1, null, -1);
      this.groupMenu.addItem(-1, "Delete Group", (byte)1, null, -1);
      this.groupMenu.addItem(-1, null, (byte)1, null, -1);
      this.groupMenu.addItem(-1, "My Profile", (byte)1, null, -1);
      this.groupMenu.addItem(-1, "My Account", (byte)1, null, -1);
      this.groupMenu.addItem(-1, "Other IM", (byte)1, null, -1);
      this.groupMenu.addItem(-1, "Settings", (byte)1, null, -1);
      this.groupMenu.addItem(-1, "Exit", (byte)1, null, -1);
      this.roomsMenu = new MenuList(this, 10, "Menu", 0);
      this.roomsMenu.addItem(-1, "Open Chat Rooms", (byte)1, null, -1);
      this.roomsMenu.addItem(-1, null, (byte)1, null, -1);
      this.roomsMenu.addItem(-1, "Make Call", (byte)1, null, -1);
      this.roomsMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
      this.roomsMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
      this.roomsMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
      this.roomsMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
      this.roomsMenu.addItem(-1, null, (byte)1, null, -1);
      this.roomsMenu.addItem(-1, "chatnet Community", (byte)1, null, -1);
      this.roomsMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
      this.roomsMenu.addItem(-1, "Add Group", (byte)1, null, -1);
      this.roomsMenu.addItem(-1, null, (byte)1, null, -1);
      this.roomsMenu.addItem(-1, "My Profile", (byte)1, null, -1);
      this.roomsMenu.addItem(-1, "My Account", (byte)1, null, -1);
      this.roomsMenu.addItem(-1, "Other IM", (byte)1, null, -1);
      this.roomsMenu.addItem(-1, "Settings", (byte)1, null, -1);
      this.roomsMenu.addItem(-1, "Exit", (byte)1, null, -1);
      this.mailMenu = new MenuList(this, 39, "Menu", 0);
      this.mailMenu.addItem(-1, "Open Mail", (byte)1, null, -1);
      this.mailMenu.addItem(-1, null, (byte)1, null, -1);
      this.mailMenu.addItem(-1, "Make Call", (byte)1, null, -1);
      this.mailMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
      this.mailMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
      this.mailMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
      this.mailMenu.addItem(-1, null, (byte)1, null, -1);
      this.mailMenu.addItem(-1, "My Account", (byte)1, null, -1);
      this.mailMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
      this.mailMenu.addItem(-1, "chatnet Community", (byte)1, null, -1);
      this.mailMenu.addItem(-1, "Other IM", (byte)1, null, -1);
      this.mailMenu.addItem(-1, null, (byte)1, null, -1);
      this.mailMenu.addItem(-1, "Add Group", (byte)1, null, -1);
      this.mailMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
      this.mailMenu.addItem(-1, "Settings", (byte)1, null, -1);
      this.mailMenu.addItem(-1, "Exit", (byte)1, null, -1);
      // commandAction updates items 0 (Save Password), 1 (Sound) and 3 (Current Conn.) by index,
      // so the order here must not change. Item state 2 is the disabled state, as the enabled-flag
      // choices in buildPresenceMenu show.
      this.settingsMenu = new MenuList(this, 3, "Settings", 0);
      this.settingsMenu.addItem(-1, "Save Password", (byte)1, "ON", -1);
      this.settingsMenu.addItem(-1, "Sound", (byte)1, readSetting(2) == 1 ? "ON" : "OFF", -1);
      this.settingsMenu.addItem(-1, "Blocked Users", (byte)1, null, -1);
      this.settingsMenu.addItem(-1, "Current Conn.", (byte)2, "HTTP", -1);
      this.settingsMenu.addItem(-1, "Camera Settings", Device.isCameraAvailable() ? (byte)1 : (byte)2, null, -1);
      this.settingsMenu.addItem(-1, "Camera Retest", Device.isCameraAvailable() ? (byte)1 : (byte)2, null, -1);
      this.settingsMenu.addItem(-1, "About chatnet", (byte)1, null, -1);
      this.cameraForm.addCommand(this.cmdCapture);
      this.cameraForm.addCommand(this.cmdClose);
      this.cameraForm.setCommandListener(this);
      // Built after the menus and given the list and tabs so that it can update them as server
      // data arrives.
      this.connectionTask = new Connection2(this, this.midlet, this.contactTree, this.chatTabs);
      this.connectionTask.start();
      // With stored credentials the user lands on the login form, with the password filled in only
      // when setting 1 is not 0. Otherwise the first-run popup (48) is shown.
      if (Connection2.loadCredentials()) {
         this.currentForm = new ChatForm("chatnet", 15, null);
         this.currentForm.setLoginFields(Connection2.credentials[0], readSetting(1) == 0 ? null : Connection2.credentials[1]);
         screenId = 15;
      } else {
         this.popupForm = new ChatForm("chatnet", 48, null);
         screenId = 48;
      }

   }

   /**
    * Runs on the UI thread for every repaint, full or partial. It also handles queued popups and
    * alerts and ends by resetting the soft keys.
    */
   public void paint(Graphics g) {
      // The splash is centred. On a 176x208 screen it is drawn at (88−59, 104−34) = (29, 70), and
      // anchor 17 (TOP | HCENTER) places the text from the centre point. Notifying wakes run to
      // build the menus, and returning early skips command setup.
      if (splashShowing) {
         g.drawRGB(getIconPixels(52), 0, 118, screenWidth / 2 - 59, screenHeight / 2 - 34, 118, 62, true);
         g.drawString("Loading...", screenWidth / 2, screenHeight / 2, 17);
         synchronized(this) {
            try {
               this.notify();
            } catch (Exception ex) {
               ;
            }

            return;
         }
      } else {
         // A pending contact request takes over only from the list or a chat screen, so other
         // flows are not interrupted. Each paint rebuilds the popup for the head of the queue.
         if (!this.contactRequests.isEmpty() && (screenId == 10 || screenId == 6)) {
            synchronized(this.contactRequests) {
               this.popupForm = new ChatForm("Contact Request", 8, this.contactRequests.elementAt(0).toString());
               screenId = 8;
               this.setMenuType(0);
            }
         } else if (pendingAlert != null && this.display.getCurrent() != this.inputBox) {
            if (pendingAlertType != 1) {
               this.openPage(pendingAlert, null, 47);
               pendingAlert = null;
               return;
            }

            this.showAlert(pendingAlert, 43, "Info", 0, screenId, 20);
            pendingAlert = null;
         }

         // Three groups: the list and chat screens (10, 6), the page screens (43, 45, 47), and
         // every other screen, which draws a form, the camera or the file picker.
         if (screenId != 10 && screenId != 6) {
            if (screenId != 43 && screenId != 47 && screenId != 45) {
               if (screenId == 44) {
                  // The camera output is drawn only after Capture has set state to 1 or more.
                  if (this.cameraTask.state >= 1) {
                     this.cameraTask.paint(g);
                  }
               } else if (screenId == 46) {
                  this.fileUploadTask.paint(g);
               } else {
                  // Forms are built lazily. A screen change alone is enough for the next paint to
                  // create the matching form, and the switch is skipped while the current form
                  // already belongs to this screen.
                  if (this.currentForm == null || this.currentForm.formId != screenId) {
                     switch(screenId) {
                     case 3:
                        this.currentForm = new ChatForm("Add Contact", screenId, null);
                        break;
                     case 4:
                        this.currentForm = new ChatForm("Add chatnet contact", screenId, null);
                        break;
                     case 9:
                        this.currentForm = new ChatForm("Contact Details", screenId, null);
                        break;
                     case 11:
                        this.currentForm = new ChatForm("Create Room", screenId, null);
                        break;
                     case 13:
                        this.currentForm = new ChatForm("Connection Type", screenId, null);
                        break;
                     case 14:
                        this.currentForm = new ChatForm("Forgot Details", screenId, null);
                        break;
                     case 15:
                        this.currentForm = new ChatForm("Login", screenId, null);
                        Connection2.loadCredentials();
                        // The login form is rebuilt from stored credentials each time screen 15 is
                        // entered afresh. The password is filled in only when setting 1 is 1.
                        this.currentForm.setLoginFields(Connection2.credentials[0], readSetting(1) == 1 ? Connection2.credentials[1] : null);
                        break;
                     case 17:
                        this.currentForm = new ChatForm("Make Call", screenId, null);
                        break;
                     case 22:
                        this.currentForm = new ChatForm(this.protocol == 85 ? "MSN Setup" : (this.protocol == 86 ? "Yahoo! Setup" : "AIM Setup"), screenId, this.getProtocolName());
                        break;
                     case 23:
                        this.currentForm = new ChatForm("Invite Friend", screenId, null);
                        break;
                     case 34:
                        this.currentForm = new ChatForm("Search Room", screenId, null);
                        break;
                     case 40:
                        this.currentForm = new ChatForm("Resend Code", screenId, null);
                        break;
                     case 41:
                        this.currentForm = new ChatForm("Activate Account", screenId, null);
                        break;
                     case 42:
                        // The title depends on where the user came from: the login form (15) gives
                        // "Connection Type", anything else gives the app title. Later in paint the
                        // title decides between Exit and Back.
                        this.currentForm = new ChatForm(this.currentForm.formId == 15 ? "Connection Type" : "chatnet", screenId, null);
                        break;
                     default:
                        break;
                     }
                  }

                  if (this.popupForm == null || this.popupForm.formId != screenId) {
                     if (screenId == 8) {
                        this.popupForm = new ChatForm("Contact Request", screenId, " ");
                     } else if (screenId == 1) {
                        this.popupForm = new ChatForm("About chatnet", screenId, null);
                     } else if (screenId == 48) {
                        this.popupForm = new ChatForm("chatnet", screenId, null);
                     }
                  }

                  // These screens draw popupForm; every other form screen draws currentForm.
                  switch(screenId) {
                  case 1:
                  case 8:
                  case 12:
                  case 18:
                  case 35:
                  case 48:
                     this.popupForm.paint(g);
                     break;
                  default:
                     this.currentForm.paint(g);
                  }
               }
            } else {
               // Page load steps: step 1 lays out the document once, then goes to 2 if images are
               // pending and straight to 3 if not. Step 2 keeps the counter text up to date until
               // loadedImages goes past totalImages.
               if (loadStep == 0) {
                  ChatSession.statusText = "Loading...";
               } else if (loadStep == 1 && ChatSession.document != null) {
                  try {
                     this.sessionTask.paint(g);
                     if (totalImages > 0) {
                        ChatSession.statusText = "Loading Images " + loadedImages + "/" + totalImages;
                        loadStep = 2;
                     } else {
                        loadStep = 3;
                     }
                  } catch (Exception ex) {
                     // Any error while laying out ends loading with an error status instead of
                     // retrying on every paint.
                     loadStep = 3;
                     ChatSession.statusText = "Error loading";
                  }
               } else if (loadStep == 2) {
                  if (loadedImages > totalImages) {
                     ChatSession.statusText = "Loading Complete";
                     loadStep = 3;
                  } else {
                     ChatSession.statusText = "Loading Images " + loadedImages + "/" + totalImages;
                  }
               }

               if (loadStep == 3) {
                  this.sessionTask.stopLoading();
               }

               // Draws the page every time, whatever the step, and records whether the focused
               // element would open a page.
               focusOpensPage = this.sessionTask.paintContent(g);
            }
         } else {
            // Tabs at the top, then a blue frame filling the content area and a white inner box.
            // The clip keeps the list or chat inside the frame.
            this.chatTabs.paint(g);
            // With screenWidth 176, barTop 18 and barHeight 190, the frame fills (0,18,176,190)
            // and the inner box (2,20,172,186).
            g.setColor(142, 179, 231);
            g.fillRect(0, barTop, screenWidth, screenHeight - barTop);
            g.setColor(255, 255, 255);
            g.fillRect(2, barTop + 2, screenWidth - 4, barHeight - 4);
            g.setClip(2, barTop + 2, screenWidth - 4, barHeight - 4);
            if (this.chatTabs.getActiveIndex() == -1) {
               this.contactTree.paint(g);
            } else {
               this.chatTabs.getChat(this.chatTabs.getActiveIndex()).paint(g);
            }

            // While any file notice is pending, each paint rebuilds menu 37 for the top notice,
            // showing its field 4, and makes it the open menu.
            if (!this.pendingNotices.isEmpty()) {
               synchronized(this.pendingNotices) {
                  ServerPacket p = this.topPendingPacket();
                  this.activeMenu = new MenuList(this, 37, "File Received", 0);
                  this.activeMenu.setMessage(p.getString((short)4));
                  this.setMenuType(37);
               }
            }

            // Dark lines on the left and top and light lines on the right and bottom give the
            // frame a sunken look.
            g.setColor(51, 85, 153);
            g.drawLine(2, barTop + barHeight - 2, 2, barTop + 2);
            g.drawLine(2, barTop + 2, screenWidth - 2, barTop + 2);
            g.setColor(136, 170, 221);
            g.drawLine(screenWidth - 2, barTop + 2, screenWidth - 2, barTop + barHeight - 2);
            g.drawLine(screenWidth - 2, barTop + barHeight - 2, 2, barTop + barHeight - 2);
         }

         // The menu is centred in the content area over a grey shadow 3 pixels down and right. For
         // a 140x100 menu on a 176-wide screen with barTop 18 and barHeight 190, it is drawn at
         // (18, 63) and the shadow at (21, 66).
         MenuList menu = this.currentMenu();
         if (menu != null) {
            g.setColor(160, 160, 160);
            g.fillRect((screenWidth - menu.width) / 2 + 3, (barHeight - menu.height) / 2 + barTop + 3, menu.width, menu.height);
            g.setClip((screenWidth - menu.width) / 2, (barHeight - menu.height) / 2 + barTop, menu.width, menu.height);
            menu.paint(g);
         }

         // All commands are removed and then only those for the current state are added back, so
         // the soft keys always match what was just painted.
         this.removeCommand(this.cmdSelect);
         this.removeCommand(this.cmdMenu);
         this.removeCommand(this.cmdWrite);
         this.removeCommand(this.cmdClose);
         this.removeCommand(this.cmdFinish);
         this.removeCommand(this.cmdEdit);
         this.removeCommand(this.cmdContinue);
         this.removeCommand(this.cmdExit);
         this.removeCommand(this.cmdBack);
         this.removeCommand(this.cmdUnblock);
         this.removeCommand(this.cmdBlank);
         this.removeCommand(this.cmdCapture);
         this.removeCommand(this.cmdOk);
         this.removeCommand(this.cmdNo);
         // With a menu open, the default is Select plus Back. Menus 20, 21/23/40 and 37 return
         // early with their own set (Continue; a blank plus Back; Ok and No), so they get no
         // second Back. Menu 37 leaves activeCommand unchanged.
         if (this.menuType > 0) {
            switch(this.menuType) {
            case 8:
               this.addCommand(this.cmdFinish);
               this.activeCommand = this.cmdFinish;
               break;
            case 20:
               this.addCommand(this.cmdContinue);
               this.activeCommand = this.cmdContinue;
               return;
            case 21:
            case 23:
            case 40:
               this.addCommand(this.cmdBlank);
               this.addCommand(this.cmdBack);
               this.activeCommand = this.cmdBack;
               return;
            case 22:
               this.addCommand(this.cmdContinue);
               this.activeCommand = this.cmdContinue;
               break;
            case 34:
               this.addCommand(this.cmdUnblock);
               this.activeCommand = this.cmdUnblock;
               break;
            case 37:
               this.addCommand(this.cmdOk);
               this.addCommand(this.cmdNo);
               return;
            default:
               this.addCommand(this.cmdSelect);
               this.activeCommand = this.cmdSelect;
            }

            this.addCommand(this.cmdBack);
         } else {
            // With no menu open, the screen decides the commands.
            switch(screenId) {
            case 1:
            case 12:
            case 18:
            case 35:
               this.addCommand(this.cmdBlank);
               this.addCommand(this.cmdClose);
               this.activeCommand = this.cmdClose;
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
               // On form screens the left key is Continue when the highlighted field is a button
               // and Edit otherwise.
               if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) == ChatForm.ACTION) {
                  this.addCommand(this.cmdContinue);
                  this.activeCommand = this.cmdContinue;
               } else {
                  this.addCommand(this.cmdEdit);
                  this.activeCommand = this.cmdEdit;
               }

               // The entry screens 15, 41 and 42 have no Back. Login, and screen 42 when titled
               // with the app name, get Exit. Screen 42 titled "Connection Type" gets Back.
               if (screenId != 41 && screenId != 15 && screenId != 42) {
                  this.addCommand(this.cmdBack);
               }

               if (screenId != 15 && (screenId != 42 || !this.currentForm.title.equals("chatnet"))) {
                  if (screenId == 42 && this.currentForm.title.equals("Connection Type")) {
                     this.addCommand(this.cmdBack);
                  }
               } else {
                  this.addCommand(this.cmdExit);
               }
               break;
            case 6:
               this.addCommand(this.cmdMenu);
               this.addCommand(this.cmdWrite);
               this.activeCommand = this.cmdWrite;
               break;
            case 8:
               if (this.popupForm.getFieldType(this.popupForm.getSelectedIndex()) == ChatForm.ACTION) {
                  this.addCommand(this.cmdContinue);
                  this.activeCommand = this.cmdContinue;
               } else {
                  this.addCommand(this.cmdEdit);
                  this.activeCommand = this.cmdEdit;
               }

               this.addCommand(this.cmdBack);
               break;
            case 10:
               this.addCommand(this.cmdMenu);
               this.activeCommand = this.cmdMenu;
               break;
            case 43:
            case 45:
            case 47:
               // Page screens show Select and Back while the page holds the focus (menuLocked);
               // otherwise they show Menu and Close.
               if (menuLocked) {
                  this.addCommand(this.cmdSelect);
                  this.activeCommand = this.cmdSelect;
                  this.addCommand(this.cmdBack);
               } else {
                  this.addCommand(this.cmdMenu);
                  this.activeCommand = this.cmdMenu;
                  this.addCommand(this.cmdClose);
               }
               break;
            case 44:
               // Continue appears only once the camera task reaches state 2.
               if (this.cameraTask.state == 2) {
                  this.addCommand(this.cmdContinue);
                  this.activeCommand = this.cmdContinue;
               }

               this.addCommand(this.cmdClose);
               break;
            case 46:
               // In the picker (state 0) Continue opens the selection. Later, Continue appears
               // only once imageData exists; otherwise fire maps to Back while a blank fills the
               // other key.
               if (this.fileUploadTask.state == 0) {
                  this.addCommand(this.cmdContinue);
                  this.addCommand(this.cmdClose);
                  this.activeCommand = this.cmdContinue;
               } else {
                  if (this.fileUploadTask.imageData != null) {
                     this.addCommand(this.cmdContinue);
                     this.activeCommand = this.cmdContinue;
                  } else {
                     this.addCommand(this.cmdBlank);
                     this.activeCommand = this.cmdBack;
                  }

                  this.addCommand(this.cmdBack);
               }
               break;
            case 48:
               this.activeCommand = this.cmdContinue;
               this.addCommand(this.cmdContinue);
               this.addCommand(this.cmdExit);
               break;
            default:
               break;
            }
         }

      }
   }

   // Reads a numeric setting; a missing record is created with its default value.
   public static int readSetting(int sub) {
      // 1 is the default for settings 1 (Save Password) and 2 (Sound) and the value returned on
      // any failure. Other ids: 4 MSN, 5 Yahoo!, 6 show offline, 7 AIM, 8 chosen camera size, 9
      // calibration done, 10 preferred connection. An id with no store leaves store null, so the
      // lookup throws and 1 is returned.
      int returnVal = 1;
      RecordStore store = null;

      try {
         switch(sub) {
         case 1:
            store = ResourceUtil.openStore("Save Password", true, -115, 2);
            break;
         case 2:
            store = ResourceUtil.openStore("Sound", true, -115, 2);
            break;
         case 4:
            store = ResourceUtil.openStore("MSN", true, -115, 2);
            break;
         case 5:
            store = ResourceUtil.openStore("Yahoo!", true, -115, 2);
            break;
         case 6:
            store = ResourceUtil.openStore("Show offline contacts", true, -115, 2);
            break;
         case 7:
            store = ResourceUtil.openStore("AIM", true, -115, 2);
            break;
         case 8:
            store = ResourceUtil.openStore("Camera Settings", true, -115, 2);
            break;
         case 9:
            store = ResourceUtil.openStore("Camera Calibration", true, -115, 2);
            break;
         case 10:
            store = ResourceUtil.openStore("TCP", true, -115, 2);
            break;
         default:
            break;
         }

         byte[] val = null;
         // An empty store is seeded with its default and returns it. For example, the first read
         // of Sound writes "1" and returns 1, and the first read of setting 4 writes 1 or 0 from
         // msnSavePassword.
         if (store.getNumRecords() == 0) {
            if (sub == 4) {
               returnVal = msnSavePassword ? 1 : 0;
            } else if (sub == 5) {
               returnVal = yahooSavePassword ? 1 : 0;
            } else if (sub == 6) {
               returnVal = 0;
            } else if (sub == 7) {
               returnVal = aimSavePassword ? 1 : 0;
            } else if (sub == 8) {
               returnVal = 0;
            } else if (sub == 9) {
               returnVal = 0;
            } else if (sub == 10) {
               // Setting 10 returns -1 without writing anything, so writeSetting is what creates
               // its record. The finally block still closes the store.
               return -1;
            }

            val = (new StringBuffer()).append(returnVal).toString().getBytes();
            store.addRecord(val, 0, val.length);
            return returnVal;
         }

         // Values are stored as decimal text in record 1. Text that does not parse throws, and the
         // catch returns 1.
         return Integer.parseInt(new String(store.getRecord(1)));
      } catch (Exception ex) {
         return returnVal;
      } finally {
         closeStore(store);
      }
   }

   /**
    * Rule: for every id except 10, record 1 must already exist, which readSetting ensures by
    * seeding on the first read. Otherwise setRecord throws and the write is dropped without
    * notice.
    */
   public static void writeSetting(int sub, int val) {
      RecordStore store = null;

      try {
         switch(sub) {
         case 1:
            store = ResourceUtil.openStore("Save Password", true, -115, 2);
            break;
         case 2:
            store = ResourceUtil.openStore("Sound", true, -115, 2);
            break;
         case 4:
            store = ResourceUtil.openStore("MSN", true, -115, 2);
            break;
         case 5:
            store = ResourceUtil.openStore("Yahoo!", true, -115, 2);
            break;
         case 6:
            store = ResourceUtil.openStore("Show offline contacts", true, -115, 2);
            break;
         case 7:
            store = ResourceUtil.openStore("AIM", true, -115, 2);
            break;
         case 8:
            store = ResourceUtil.openStore("Camera Settings", true, -115, 2);
            break;
         case 9:
            store = ResourceUtil.openStore("Camera Calibration", true, -115, 2);
            break;
         case 10:
            store = ResourceUtil.openStore("TCP", true, -115, 2);
            break;
         default:
            break;
         }

         // Stored as decimal text, matching what readSetting parses.
         byte[] bytes = (new StringBuffer()).append(val).toString().getBytes();
         if (sub == 10 && store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }
      } catch (Exception ex) {
         ;
      } finally {
         closeStore(store);
      }

   }

   /**
    * One store per resolution, named after the snapshot parameters: 1–4 are portrait and 5–8
    * landscape. The value is 1 when a test snapshot at that size worked and 0 when it failed.
    */
   public static void writeCameraSize(int sub, int val) {
      RecordStore store = null;

      try {
         switch(sub) {
         case 1:
            store = ResourceUtil.openStore("&width=120&height=160", true, -115, 2);
            break;
         case 2:
            store = ResourceUtil.openStore("&width=240&height=320", true, -115, 2);
            break;
         case 3:
            store = ResourceUtil.openStore("&width=288&height=352", true, -115, 2);
            break;
         case 4:
            store = ResourceUtil.openStore("&width=480&height=640", true, -115, 2);
            break;
         case 5:
            store = ResourceUtil.openStore("&width=160&height=120", true, -115, 2);
            break;
         case 6:
            store = ResourceUtil.openStore("&width=320&height=240", true, -115, 2);
            break;
         case 7:
            store = ResourceUtil.openStore("&width=352&height=288", true, -115, 2);
            break;
         case 8:
            store = ResourceUtil.openStore("&width=640&height=480", true, -115, 2);
            break;
         default:
            break;
         }

         byte[] bytes = (new StringBuffer()).append(val).toString().getBytes();
         if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }
      } catch (Exception ex) {
         ;
      } finally {
         closeStore(store);
      }

   }

   /**
    * Returns 0 for a size never tested and seeds it, so buildCameraMenu shows untested sizes as
    * disabled. An unknown id leaves store null, and the catch returns 0.
    */
   public static int readCameraSize(int sub) {
      int returnVal = 0;
      RecordStore store = null;

      try {
         switch(sub) {
         case 1:
            store = ResourceUtil.openStore("&width=120&height=160", true, -115, 2);
            break;
         case 2:
            store = ResourceUtil.openStore("&width=240&height=320", true, -115, 2);
            break;
         case 3:
            store = ResourceUtil.openStore("&width=288&height=352", true, -115, 2);
            break;
         case 4:
            store = ResourceUtil.openStore("&width=480&height=640", true, -115, 2);
            break;
         case 5:
            store = ResourceUtil.openStore("&width=160&height=120", true, -115, 2);
            break;
         case 6:
            store = ResourceUtil.openStore("&width=320&height=240", true, -115, 2);
            break;
         case 7:
            store = ResourceUtil.openStore("&width=352&height=288", true, -115, 2);
            break;
         case 8:
            store = ResourceUtil.openStore("&width=640&height=480", true, -115, 2);
            break;
         default:
            break;
         }

         byte[] val = null;
         if (store.getNumRecords() == 0) {
            byte[] bytes = (new StringBuffer()).append(returnVal).toString().getBytes();
            store.addRecord(bytes, 0, bytes.length);
         } else {
            returnVal = Integer.parseInt(new String(store.getRecord(1)));
         }
      } catch (Exception ex) {
         ;
      } finally {
         closeStore(store);
      }

      return returnVal;
   }

   // Takes one test snapshot at the given size and records whether the camera supports it.
   public boolean captureSnapshot(int sub) {
      Player player = null;
      String params = null;

      try {
         // Opens the camera through the standard capture locator. A failure here or in realize
         // goes to the outer catch and returns false without recording anything.
         player = Manager.createPlayer("capture://video");
         player.realize();
         VideoControl vc = (VideoControl)player.getControl("VideoControl");
         // Mode 0 is VideoControl.USE_GUI_PRIMITIVE; the returned item is not used because only
         // getSnapshot is needed. When cameraSize is 1 the display is set to 120x160.
         vc.initDisplayMode(0, null);
         if (cameraSize == 1) {
            vc.setDisplaySize(120, 160);
         }

         player.start();
         switch(sub) {
         case 1:
            params = "&width=120&height=160";
            break;
         case 2:
            params = "&width=240&height=320";
            break;
         case 3:
            params = "&width=288&height=352";
            break;
         case 4:
            params = "&width=480&height=640";
            break;
         case 5:
            params = "&width=160&height=120";
            break;
         case 6:
            params = "&width=320&height=240";
            break;
         case 7:
            params = "&width=352&height=288";
            break;
         case 8:
            params = "&width=640&height=480";
            break;
         default:
            break;
         }

         // The inner try records the result for this one size, so a failed snapshot still counts
         // as a completed test and the method returns true.
         try {
            if (params != null) {
               vc.getSnapshot("encoding=jpeg" + params);
               writeCameraSize(sub, 1);
            }
         } catch (Exception ex) {
            writeCameraSize(sub, 0);
         }
      } catch (Exception ex) {
         return false;
      } finally {
         // The player is stopped and closed on every path, so the next size in the calibration can
         // open the camera again.
         if (player != null) {
            try {
               player.stop();
            } catch (Exception ex) {
               ;
            }

            player.close();
         }

         player = null;
      }

      return true;
   }

   /**
    * Sub 1 reads the server store and sub 2 the port store. null is returned for an empty store,
    * an unknown sub or any error.
    */
   public static String readServerSetting(int sub) {
      RecordStore store = null;

      try {
         switch(sub) {
         case 1:
            store = ResourceUtil.openStore("Server", true, -115, 2);
            break;
         case 2:
            store = ResourceUtil.openStore("Port", true, -115, 2);
            break;
         default:
            break;
         }

         if (store.getNumRecords() == 0) {
            return null;
         }

         return new String(store.getRecord(1));
      } catch (Exception ex) {
         return null;
      } finally {
         closeStore(store);
      }
   }

   /**
    * Creates record 1 on first write and overwrites it afterwards, so each store holds a single
    * value.
    */
   public static void writeServerSetting(int sub, String s) {
      RecordStore store = null;

      try {
         switch(sub) {
         case 1:
            store = ResourceUtil.openStore("Server", true, -115, 2);
            break;
         case 2:
            store = ResourceUtil.openStore("Port", true, -115, 2);
            break;
         default:
            break;
         }

         byte[] bytes = s.getBytes();
         if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }
      } catch (Exception ex) {
         ;
      } finally {
         closeStore(store);
      }

   }

   /**
    * Accepts null and ignores close errors, so finally blocks can call it whatever state the store
    * is in.
    */
   public static void closeStore(RecordStore store) {
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception ex) {
         ;
      }

   }

   // Remembers a recently joined room name; keeps at most five, dropping the oldest.
   public void addRecentString(String roomName) {
      // Names are kept in the "frms" store, one record per room, as the platform's default bytes
      // of the name.
      RecordStore store = null;
      RecordEnumeration re = null;

      try {
         store = ResourceUtil.openStore("frms", true, -115, 2);
         re = store.enumerateRecords(null, null, false);

         // A name already stored ends the method at once; the finally block still closes the store
         // and destroys the enumeration.
         for(int i = 1; i <= store.getNumRecords(); ++i) {
            if (roomName.compareTo(new String(re.nextRecord())) == 0) {
               return;
            }
         }

         // The enumeration is rewound so that, with five names stored, the record it yields first
         // is deleted before the new one is added, keeping the count at five.
         re.reset();
         if (store.getNumRecords() >= 5) {
            store.deleteRecord(re.nextRecordId());
         }

         store.addRecord(roomName.getBytes(), 0, roomName.getBytes().length);
      } catch (Exception ex) {
         return;
      } finally {
         closeStore(store);
         if (re != null) {
            re.destroy();
         }

      }

   }

   /**
    * Returns the stored names, each preceded by ';', for example ";lobby;music". When the store
    * does not exist, opening it without create throws and "" is returned. The result goes to
    * requestRooms with the room-list request.
    */
   private String loadRecentStrings() {
      String names = "";
      RecordStore store = null;
      RecordEnumeration re = null;

      try {
         store = ResourceUtil.openStore("frms", false, -115, 2);
         re = store.enumerateRecords(null, null, false);

         while(re.hasNextElement()) {
            names = names + ";" + new String(re.nextRecord());
         }

         return names;
      } catch (Exception ex) {
         ;
      } finally {
         closeStore(store);
         if (re != null) {
            re.destroy();
         }

      }

      return names;
   }

   /**
    * Menu id 20 builds the feedback box and any other id the error box. The two are kept apart so
    * an error does not replace a pending feedback message. nextFormState sets formState and
    * nextScreen sets screenId before the menu is shown.
    */
   public void showAlert(String message, int nextFormState, String alertTitle, int returnMenu, int nextScreen, int menuId) {
      // Only sets state; the caller repaints. Because currentMenu maps id 20 to feedbackMenu and
      // every other id here to errorMenu, a menuId other than 20 or 21 shows activeMenu instead of
      // the box built here.
      formState = nextFormState;
      screenId = nextScreen;
      if (menuId == 20) {
         this.feedbackMenu = new MenuList(this, menuId, alertTitle, returnMenu);
         this.feedbackMenu.setMessage(message);
      } else {
         this.errorMenu = new MenuList(this, menuId, alertTitle, returnMenu);
         this.errorMenu.setMessage(message);
      }

      this.setMenuType(menuId);
   }

   /**
    * Builds the progress box (menu 23) and brings the canvas forward in case a text box was
    * showing. Back on this box cancels the request and returns to returnMenu.
    */
   public synchronized void showWaitForm(String title, int returnMenu, String message) {
      this.setMenuType(23);
      this.infoMenu = new MenuList(this, 23, title, returnMenu);
      this.infoMenu.setMessage(message);
      this.display.setCurrent(this);
      this.infoMenu.startProgress();
   }

   /**
    * Builds the sign-in menu for the network in protocol. Remove IM is enabled only when that
    * network's save-password flag is set. The return menu is the one that was open when it was
    * built.
    */
   public synchronized void buildPresenceMenu() {
      String protocolText = null;
      int removeEnabled = 0;
      if (this.protocol == 85) {
         protocolText = "MSN";
         if (msnSavePassword) {
            removeEnabled = 1;
         }
      } else if (this.protocol == 86) {
         protocolText = "Yahoo!";
         if (yahooSavePassword) {
            removeEnabled = 1;
         }
      } else if (this.protocol == 87) {
         protocolText = "AIM";
         if (aimSavePassword) {
            removeEnabled = 1;
         }
      }

      this.activeMenu = new MenuList(this, 24, protocolText, this.getMenuType());
      this.activeMenu.addItem(-1, "Sign In", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Sign Out", (byte)1, null, -1);
      this.activeMenu.addItem(-1, null, (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Add/Edit IM", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Remove IM", removeEnabled != 0 ? (byte)1 : (byte)2, null, -1);
      this.setMenuType(24);
   }

   /**
    * Item tags 0–8 equal the value stored as setting 8, and the star marks the current choice.
    * Sizes whose test failed or never ran (readCameraSize 0) are disabled. The return menu is
    * settings (3).
    */
   public void buildCameraMenu() {
      int cameraSetting = readSetting(8);
      this.activeMenu = new MenuList(this, 36, "Camera Settings", 3);
      this.activeMenu.addItem(-1, "Camera Default", (byte)1, cameraSetting == 0 ? "*" : null, 0);
      this.activeMenu.addItem(-1, "120x160", readCameraSize(1) == 0 ? (byte)2 : (byte)1, cameraSetting == 1 ? "*" : null, 1);
      this.activeMenu.addItem(-1, "240x320", readCameraSize(2) == 0 ? (byte)2 : (byte)1, cameraSetting == 2 ? "*" : null, 2);
      this.activeMenu.addItem(-1, "288x352", readCameraSize(3) == 0 ? (byte)2 : (byte)1, cameraSetting == 3 ? "*" : null, 3);
      this.activeMenu.addItem(-1, "480x640", readCameraSize(4) == 0 ? (byte)2 : (byte)1, cameraSetting == 4 ? "*" : null, 4);
      this.activeMenu.addItem(-1, "160x120", readCameraSize(5) == 0 ? (byte)2 : (byte)1, cameraSetting == 5 ? "*" : null, 5);
      this.activeMenu.addItem(-1, "320x240", readCameraSize(6) == 0 ? (byte)2 : (byte)1, cameraSetting == 6 ? "*" : null, 6);
      this.activeMenu.addItem(-1, "352x288", readCameraSize(7) == 0 ? (byte)2 : (byte)1, cameraSetting == 7 ? "*" : null, 7);
      this.activeMenu.addItem(-1, "640x480", readCameraSize(8) == 0 ? (byte)2 : (byte)1, cameraSetting == 8 ? "*" : null, 8);
      this.setMenuType(36);
   }

   // Runs the steps after login from the given one on: connection notice, activation, announcement, IM sign-in.
   public synchronized void handleConnectStep(int step) {
      // Each step falls through to the next when it does not apply, so callers resume with a
      // higher step after the user deals with one step. Step 0 warns only when TCP was chosen
      // (setting 10) but the session ended up on HTTP.
      if (step == 0 && readSetting(10) == Main.connectionTcp && Main.connectionType == Main.connectionHttp) {
         // The feedback box's formState 20 makes Continue resume at step 1.
         this.showAlert("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, screenId, 20);
      } else if (step <= 1 && !connected) {
         // Clearing acceptPending makes "Remind me later" on the activation screen resume at step
         // 2 instead of going to the list.
         screenId = 41;
         acceptPending = false;
      } else if (step <= 2 && (announcement != null || announcementUrl != null)) {
         // Both paths set formState 14, so Continue on the alert, or Close on the page, resumes at
         // step 3.
         if (announcementType == 1) {
            this.showAlert(announcement, 14, "Announcement", 0, screenId, 20);
         } else {
            formState = 14;
            this.openPage(announcementUrl, null, 47);
         }
      } else if (step <= 3) {
         // The first enabled network whose password is not saved opens its setup form (screen 22,
         // form rebuilt). For example, with MSN off and Yahoo! on without a saved password,
         // protocol becomes 86. When none needs setup, connect signs into the enabled ones in
         // turn.
         this.protocol = 85;
         this.loginStep = 0;
         this.setMenuType(0);
         if (readSetting(4) == 1 && !msnSavePassword) {
            screenId = 22;
            this.currentForm = null;
            this.protocol = 85;
         } else if (readSetting(5) == 1 && !yahooSavePassword) {
            screenId = 22;
            this.currentForm = null;
            this.protocol = 86;
         } else if (readSetting(7) == 1 && !aimSavePassword) {
            screenId = 22;
            this.currentForm = null;
            this.protocol = 87;
         } else {
            this.loginStep = 1;
            screenId = 10;
            this.protocol = 85;
            this.connect();
         }
      }

   }

   /**
    * Uses protocol as a cursor through MSN, Yahoo! and AIM. For example, after an MSN failure the
    * error box's Back sets protocol to 86 and writes setting 4 as 0; the next call then skips MSN
    * and tries Yahoo!. Network codes sent with request 206 are 2 MSN, 4 Yahoo! and 3 AIM. When
    * none remain, loginStep becomes 4 and the list shows.
    */
   public synchronized void connect() {
      if (readSetting(4) == 1 && this.protocol == 85) {
         this.showWaitForm("Connect", 0, "Connecting to MSN");
         this.connectionTask.sendImCommand((short)206, 2, 1, showOfflineContacts);
      } else if (readSetting(5) == 1 && this.protocol <= 86) {
         this.showWaitForm("Connect", 0, "Connecting to Yahoo!");
         this.connectionTask.sendImCommand((short)206, 4, 1, showOfflineContacts);
      } else if (readSetting(7) == 1 && this.protocol <= 87) {
         this.showWaitForm("Connect", 0, "Connecting to AIM");
         this.connectionTask.sendImCommand((short)206, 3, 1, showOfflineContacts);
      } else {
         this.loginStep = 4;
         screenId = 10;
         this.setMenuType(0);
      }

   }

   /**
    * Keeps the longest prefix that still leaves room for "...", but never fewer than one
    * character. With width 40, "..." 9 px wide and 6 px per character, the limit is 31: five
    * characters (30 px) fit and six (36 px) do not, so the result is five characters plus "...",
    * 39 px in all.
    */
   public static String truncateText(String s, int width, Graphics g) {
      if (g.getFont().stringWidth(s) <= width) {
         return s;
      } else {
         int i = 1;

         while(i < s.length() && !(g.getFont().stringWidth(s.substring(0, i + 1)) > width - g.getFont().stringWidth("..."))) {
            ++i;
         }

         String truncatedString = s.substring(0, i);
         truncatedString = truncatedString.concat("...");
         return truncatedString;
      }
   }

   /**
    * Forwards a presence change to the open chat tabs.
    */
   public void setChatPresence(int contactId, int status) {
      this.chatTabs.setPresence(contactId, status);
   }

   /**
    * Only number boxes (constraint 3, PHONENUMBER) are touched. One trailing character 0 is
    * dropped before the text is used.
    */
   private void trimTrailingNull() {
      if (this.inputBox.getConstraints() == 3 && this.inputBox.getString().length() > 0 && this.inputBox.getString().charAt(this.inputBox.getString().length() - 1) == 0) {
         this.inputBox.setString(this.inputBox.getString().substring(0, this.inputBox.getString().length() - 1));
      }

   }

   /**
    * Rebuilds the room list from chatRooms. Rooms carry tag -1, which Select treats as "join this
    * room"; the action rows are tagged 1 (more rooms), 2 (search) and 3 (create). Back on menu 7
    * returns to the rooms menu because the last tag is 3.
    */
   private void showChatRooms() {
      roomPage = 1;
      this.activeMenu = new MenuList(this, 7, "Chat Rooms", 0);

      for(int i = 0; i < this.chatRooms.size(); ++i) {
         ServerPacket p = (ServerPacket)this.chatRooms.elementAt(i);
         this.activeMenu.addItem(0, p.getString((short)1), (byte)1, "(" + p.getInt((short)4) + "/" + p.getInt((short)3) + ")", -1);
      }

      this.activeMenu.addItem(-1, null, (byte)1, null, -1);
      this.activeMenu.addItem(-1, "More Rooms", (byte)1, null, 1);
      this.activeMenu.addItem(-1, "Search", (byte)1, null, 2);
      this.activeMenu.addItem(-1, "Create Room", (byte)1, null, 3);
      screenId = 10;
      this.setMenuType(7);
   }

   /**
    * Lists every group with its id as the tag and returns the item count. Callers show the picker
    * only when there is more than one group; otherwise they use the tag of item 0 directly.
    */
   private int buildGroupMenu(String title, int returnId) {
      this.groupPicker = new MenuList(this, 8, title, returnId);
      Vector groups = this.contactTree.getGroups();

      for(int i = 0; i < groups.size(); ++i) {
         this.groupPicker.addItem(-1, ((ChatRoom)groups.elementAt(i)).getName(), (byte)1, null, ((ChatRoom)groups.elementAt(i)).getId());
      }

      return this.groupPicker.getItemCount();
   }

   /**
    * Items depend on the chat type: type 3 (room) offers Private Chat, Kick and Leave; type 2
    * (group chat) offers add, invite, photo and close; other chats offer Add only for people not
    * in the list (contact id −1) and Invite and Block only when a username is known.
    */
   private void showUserMenu() {
      ChatMember user = this.chatTabs.getChat(this.chatTabs.getActiveIndex());
      this.setMenuType(29);
      this.activeMenu = new MenuList(this, 29, "Menu", 0);
      this.activeMenu.addItem(-1, "View User's Profile", (byte)1, null, -1);
      if (user.getType() == 3) {
         this.activeMenu.addItem(-1, "Private Chat", (byte)1, null, -1);
         this.activeMenu.addItem(-1, "Kick User", (byte)1, null, -1);
         this.activeMenu.addItem(-1, "Leave Room", (byte)1, null, -1);
      } else if (user.getType() == 2) {
         this.activeMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
         this.activeMenu.addItem(-1, "Invite User", (byte)1, null, -1);
         this.activeMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
         this.activeMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
      } else {
         if (user.getContactId() == -1) {
            this.activeMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
         }

         if (user.getUsername() != null) {
            this.activeMenu.addItem(-1, "Invite User", (byte)1, null, -1);
            this.activeMenu.addItem(-1, "Block User", (byte)1, null, -1);
         }

         this.activeMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
         this.activeMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
      }

      user = null;
      // Brings the canvas back, because this menu is also opened on Back from a text box.
      this.display.setCurrent(this);
   }

   /**
    * Reopens the menu that matches the highlighted list item: kind 0 the group menu, kind 1 the
    * contact menu, kind 3 the rooms menu. Any other kind leaves menuType unchanged.
    */
   private void returnToList() {
      switch(this.contactTree.getItem(this.contactTree.getCursor()).getKind()) {
      case 0:
         this.setMenuType(2);
         break;
      case 1:
         this.setMenuType(1);
         break;
      case 3:
         this.setMenuType(10);
         break;
      default:
         break;
      }

   }

   /**
    * Entry point for every command on the canvas, the camera form and every text box. Branches
    * test which command fired, then the open menu, the visible text box or the screen.
    */
   public void commandAction(Command cmd, Displayable d) {
      // The shared handler gets the first chance; when it returns true the command is consumed
      // here.
      if (ResourceUtil.handleCommand(this, cmd, d)) {
         return;
      }

      if (cmd == this.cmdBlank) {
         return;
      }

      // Ok on a received-file prompt opens the link in field 5 of the top notice as a page, like
      // openPage. The top is read before it is popped.
      if (cmd == this.cmdOk) {
         loadStep = 0;
         this.sessionTask = new ChatSession(this, this.connectionTask);
         screenId = 47;
         this.menuType = 0;
         this.connectionTask.sendCommand((short)998, this.topPendingPacket().getString((short)5));
         this.removePendingPacket();
         this.sessionTask.startLoading();
         this.repaint();
      } else if (cmd == this.cmdNo) {
         this.setMenuType(0);
         this.removePendingPacket();
         this.repaint();
      } else if (cmd == this.cmdCapture) {
         this.cameraTask.state = 1;
         this.display.setCurrent(this);
         this.cameraTask.start();
         this.repaint();
      } else if (cmd == this.cmdClose) {
         switch(screenId) {
         case 1:
            screenId = 10;
            this.setMenuType(3);
            break;
         case 12:
            screenId = 11;
            break;
         case 18:
            screenId = this.currentForm.formId;
            break;
         case 35:
            screenId = 34;
            break;
         case 43:
         case 45:
         case 47:
            this.connectionTask.cancelRequest();
            this.sessionTask.stopLoading();
            // Closing a page shown as the login announcement (formState 14) resumes the login
            // steps at step 3; otherwise the user goes back to the list or the open chat.
            if (formState == 14) {
               formState = 0;
               this.handleConnectStep(3);
            } else if (this.chatTabs.getActiveIndex() == -1) {
               screenId = 10;
            } else {
               screenId = 6;
            }

            this.sessionTask = null;
            break;
         // Closing the camera returns to the chat and releases the camera task.
         case 44:
            screenId = 6;
            this.display.setCurrent(this);
            this.cameraTask.closeCamera();
            this.cameraTask = null;
            break;
         case 46:
            if (this.chatTabs.getActiveIndex() == -1) {
               screenId = 10;
            } else {
               screenId = 6;
            }

            this.fileUploadTask = null;
            break;
         default:
            break;
         }

         this.repaint();
      } else if (cmd == this.cmdMenu) {
         // Menu opens the menu that fits the screen: the user menu in a chat, a menu for the
         // highlighted list item on the list, and the page menu (38) on page screens.
         if (screenId == 6) {
            this.showUserMenu();
         } else if (screenId == 10) {
            ItemRef item = this.contactTree.getItem(this.contactTree.getCursor());
            if (item.getKind() == 3) {
               this.setMenuType(10);
               this.roomsMenu.resetSelection();
            } else if (item.getKind() == 4) {
               this.setMenuType(39);
               this.mailMenu.resetSelection();
            } else if (item.getKind() == ItemRef.GROUP) {
               // A group with no members gets a disabled Expand entry.
               if (item.asGroup().getMemberCount() == 0) {
                  this.groupMenu.setItem(0, -1, "Expand", (byte)2, null, -1);
               } else {
                  this.groupMenu.setItem(0, -1, item.asGroup().isCollapsed() ? "Expand" : "Collapse", (byte)1, null, -1);
               }

               this.setMenuType(2);
               this.groupMenu.resetSelection();
            } else if (item.getKind() == ItemRef.CONTACT) {
               // A contact can chat only when online and their overall presence is not 99, the
               // code that Appear Offline maps to. When mail is available and chat is not, a
               // contact with a username is offered Send Mail instead.
               boolean canChat = item.asContact().isOnline() && item.asContact().getOverallPresence() != 99;
               if (mailLink != null) {
                  if (canChat) {
                     this.mainMenu.setItem(0, -1, "Chat", (byte)1, null, -1);
                  } else if (item.asContact().getUsername() != null) {
                     this.mainMenu.setItem(0, -1, "Send Mail", (byte)1, null, -1);
                  } else {
                     this.mainMenu.setItem(0, -1, "Chat", (byte)2, null, -1);
                  }
               } else {
                  this.mainMenu.setItem(0, -1, "Chat", canChat ? (byte)1 : (byte)2, null, -1);
               }

               this.setMenuType(1);
               this.mainMenu.resetSelection();
            }
         } else if (screenId == 47 || screenId == 43 || screenId == 45) {
            // The page menu offers Continue only when the focused element opens a page; its return
            // menu is the one open before.
            this.activeMenu = new MenuList(this, 38, "Menu", this.getMenuType());
            if (focusOpensPage) {
               this.activeMenu.addItem(-1, "Continue", (byte)0, null, -1);
            }

            this.activeMenu.addItem(-1, "Close Window", (byte)0, null, -1);
            this.setMenuType(38);
         }

         this.repaint();
      } else if (cmd == this.cmdUnblock) {
         // The selected item's label is the blocked username that is sent.
         this.showWaitForm("Blocked Users", this.getMenuType(), "Unblocking " + this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()));
         this.connectionTask.setBlocked(this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()), false);
      } else if (cmd == this.cmdBack) {
         // Back has three cases: a menu is open, a text box is showing, or a form screen is
         // showing.
         if (this.menuType > 0) {
            switch(this.menuType) {
            case 1:
            case 2:
            case 10:
            case 29:
               this.setMenuType(0);
               break;
            case 3:
            case 9:
            case 25:
            case 27:
               this.returnToList();
               break;
            case 7:
               // The last item's tag tells which room list is open: tags 0–3 mean the first page
               // built by showChatRooms, so Back closes to the rooms menu; any other list (search
               // results or another page) is replaced by the first page.
               if (this.activeMenu.getItemTag(this.activeMenu.getItemCount() - 1) <= 3 && this.activeMenu.getItemTag(this.activeMenu.getItemCount() - 1) != -1) {
                  this.setMenuType(10);
                  break;
               }

               this.showChatRooms();
               break;
            case 8:
               this.setMenuType(this.groupPicker.getReturnMenu() == -1 ? 0 : this.groupPicker.getReturnMenu());
               break;
            case 21:
               // An error box with return −1 sends the user to login and clears the list.
               if (this.errorMenu.getReturnMenu() == -1) {
                  screenId = 15;
                  this.contactTree.reset();
                  this.setMenuType(0);
                  break;
               }

               this.setMenuType(this.errorMenu.getReturnMenu());
               if (this.errorMenu.getReturnMenu() == 7) {
                  this.showChatRooms();
               } else if (this.errorMenu.getReturnMenu() == 29) {
                  this.showUserMenu();
               }

               // During the sign-in walk, dismissing an error disables the network that failed
               // (settings 4, 5, 7) and tries the next one. After AIM, the walk ends on the list.
               if (this.loginStep == 1) {
                  if (this.protocol == 85) {
                     this.protocol = 86;
                     writeSetting(4, 0);
                     this.connect();
                  } else if (this.protocol == 86) {
                     this.protocol = 87;
                     writeSetting(5, 0);
                     this.connect();
                  } else {
                     writeSetting(7, 0);
                     screenId = 10;
                     this.setMenuType(0);
                  }
               }
               break;
            case 22:
               if (this.confirmMenu.getReturnMenu() == 24) {
                  this.buildPresenceMenu();
               } else {
                  this.setMenuType(this.confirmMenu.getReturnMenu());
               }
               break;
            case 23:
               // Back on a progress box cancels the request in flight and stops its animation.
               this.setMenuType(this.infoMenu.getReturnMenu());
               this.connectionTask.cancelRequest();
               this.infoMenu.stopProgress();
               break;
            case 24:
               // Back from the presence menu opens the network chooser, with loginStep 2 so that
               // IM setup returns here.
               this.loginStep = 2;
               this.activeMenu = new MenuList(this, 27, "IMs", 0);
               this.activeMenu.addItem(-1, "MSN", (byte)1, null, -1);
               this.activeMenu.addItem(-1, "Yahoo!", (byte)1, null, -1);
               this.activeMenu.addItem(-1, "AIM", (byte)1, null, -1);
               this.setMenuType(27);
               break;
            case 28:
               this.setMenuType(29);
               this.showUserMenu();
               break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 35:
               this.showUserMenu();
               break;
            case 34:
               this.setMenuType(3);
               break;
            case 40:
               // Setting cameraProgress past 8 and clearing cameraRunning stops calibration after
               // the size now being tested.
               cameraProgress = 9;
               cameraRunning = false;
               this.setMenuType(3);
               break;
            default:
               this.setMenuType(this.currentMenu().getReturnMenu());
               break;
            }
         } else if (this.display.getCurrent() == this.inputBox) {
            // From a text box, Back steps back through the flow: the second SMS step returns to
            // the message box, and the display-name step returns to the number box.
            switch(formState) {
            case 0:
            case 1:
               this.returnToList();
               break;
            case 2:
               formState = 1;
               this.showTextInput("SMS Message:", smsPrefix != null ? smsPrefix : "", 160, 0);
               return;
            case 4:
               screenId = 3;
               break;
            case 5:
               formState = 4;
               this.showTextInput("Mobile Number", "", 320, 3);
               return;
            case 6:
               screenId = 17;
               break;
            case 10:
               this.setMenuType(2);
               break;
            case 13:
               screenId = 41;
               break;
            case 15:
               screenId = 40;
               break;
            case 38:
               this.showUserMenu();
               break;
            default:
               break;
            }

            this.display.setCurrent(this);
         } else if (this.menuType != -1 && screenId != 14 && screenId != 42) {
            switch(screenId) {
            case 3:
            case 17:
            case 23:
               this.returnToList();
               screenId = 10;
               break;
            case 4:
               if (this.chatTabs.getActiveIndex() == -1) {
                  screenId = 3;
               } else {
                  screenId = 6;
               }
               break;
            case 9:
               if (this.chatTabs.getActiveIndex() != -1) {
                  this.showUserMenu();
               } else {
                  this.returnToList();
                  screenId = 10;
               }
               break;
            case 11:
            case 34:
               this.showChatRooms();
               break;
            case 13:
               screenId = 42;
               break;
            case 22:
               // During the login walk (loginStep 0), Back on IM setup disables that network and
               // continues at step 3; when IM setup was opened from the presence menu (2), Back
               // returns there.
               if (this.loginStep == 0) {
                  switch(this.protocol) {
                  case 85:
                     writeSetting(4, 0);
                     break;
                  case 86:
                     writeSetting(5, 0);
                     break;
                  case 87:
                     writeSetting(7, 0);
                     break;
                  default:
                     break;
                  }

                  this.handleConnectStep(3);
               } else if (this.loginStep == 2) {
                  this.loginStep = 4;
                  screenId = 10;
                  this.buildPresenceMenu();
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
               // Back in the file picker after a choice resets it to the picker state.
               this.fileUploadTask.state = 0;
               this.fileUploadTask.imageData = null;
               this.fileUploadTask.statusText = "Processing...";
               break;
            default:
               break;
            }
         } else {
            screenId = 15;
            this.setMenuType(0);
         }

         this.repaint();
      } else if (cmd == this.cmdSelect) {
         MenuList menu = this.currentMenu();
         // With no menu or with the page holding the focus, Select activates the page focus (the
         // final else). Disabled items are ignored.
         if (menu != null && !menuLocked) {
            if (!menu.isItemDisabled(menu.getSelectedIndex())) {
               String itemLabel = menu.getItemLabel(menu.getSelectedIndex());
               switch(this.menuType) {
               case 7:
                  if (this.activeMenu.getItemTag(this.activeMenu.getSelectedIndex()) != -1) {
                     if (this.activeMenu.getItemTag(this.activeMenu.getSelectedIndex()) == 1) {
                        this.lastRoomName = null;
                        this.showWaitForm("Chat Rooms", 0, "Retrieving...");
                        this.connectionTask.requestRooms(null, -1, null);
                     } else if (this.activeMenu.getItemTag(this.activeMenu.getSelectedIndex()) == 2) {
                        screenId = 34;
                        this.setMenuType(0);
                     } else if (this.activeMenu.getItemTag(this.activeMenu.getSelectedIndex()) == 3) {
                        this.lastRoomName = null;
                        screenId = 11;
                        this.setMenuType(0);
                     } else if (this.activeMenu.getItemTag(this.activeMenu.getSelectedIndex()) == 4) {
                        this.showWaitForm("Chat Rooms", 0, "Retrieving...");
                        // Paging repeats the last search term; null lists all rooms.
                        this.connectionTask.requestRooms(this.lastRoomName != null ? this.lastRoomName : null, ++roomPage, null);
                     } else if (this.activeMenu.getItemTag(this.activeMenu.getSelectedIndex()) == 5) {
                        this.showWaitForm("Chat Rooms", 0, "Retrieving...");
                        this.connectionTask.requestRooms(this.lastRoomName != null ? this.lastRoomName : null, --roomPage, null);
                     }

                     this.repaint();
                  } else {
                     // Joining records the room name in the recent list and sends request 703 with
                     // the name; menu 7 is the return target if the join fails.
                     this.addRecentString(this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()));
                     this.showWaitForm("Chat Rooms", 7, "Joining chat room...");
                     this.connectionTask.sendCommand((short)703, this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()));
                  }
                  return;
               case 9:
                  int presence = 1;
                  // Item ids map to presence codes: Online 1, Away 4, Busy 3, Appear Offline 99.
                  // Any other id keeps 1.
                  switch(this.activeMenu.getItemId(this.activeMenu.getSelectedIndex())) {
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

                  this.showWaitForm("Presence", 0, "Changing Presence");
                  this.connectionTask.setPresence(presence);
                  return;
               case 25:
                  // Chat chooser labels map to protocol codes: 1 for the app's own network, 4 MSN,
                  // 6 Yahoo!, 5 AIM.
                  if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("chatnet chat")) {
                     this.chatTabs.openChat(this.selectedContact, 1, 1);
                  } else if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("MSN chat")) {
                     this.chatTabs.openChat(this.selectedContact, 4, 1);
                  } else if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("Yahoo! chat")) {
                     this.chatTabs.openChat(this.selectedContact, 6, 1);
                  } else if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("AIM chat")) {
                     this.chatTabs.openChat(this.selectedContact, 5, 1);
                  }

                  this.repaint();
                  return;
               case 27:
                  if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("MSN")) {
                     this.protocol = 85;
                  } else if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("Yahoo!")) {
                     this.protocol = 86;
                  } else if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("AIM")) {
                     this.protocol = 87;
                  }

                  this.buildPresenceMenu();
                  this.repaint();
                  return;
               case 28:
                  if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("From Camera")) {
                     // Creating the camera task can fail on phones without picture support; an
                     // error box then returns to the chat screen (6).
                     try {
                        screenId = 44;
                        this.menuType = 0;
                        this.cameraForm.deleteAll();
                        this.cameraTask = new CameraCapture(this);
                        this.display.setCurrent(this.cameraForm);
                     } catch (Exception ex) {
                        this.showAlert("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. Please contact chatnet support to confirm. " + ex.toString(), formState, "Error", 0, 6, 21);
                        this.repaint();
                     }
                  } else if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("From Storage")) {
                     screenId = 46;
                     this.menuType = 0;
                     this.fileUploadTask = new FileUpload(this);
                     this.fileUploadTask.sourceType = 0;
                     this.fileUploadTask.start();
                     this.repaint();
                  }
                  return;
               case 29:
                  if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("View User's Profile")) {
                     // View profile depends on the chat type: a room lists its users first (707,
                     // formState 40), a group chat asks for its details (754), and a one-to-one
                     // chat asks for the profile page of the username.
                     ChatMember member = this.chatTabs.getChat(this.chatTabs.getActiveIndex());
                     if (member.getType() == 3) {
                        formState = 40;
                        this.showWaitForm("View User's Profile", this.getMenuType(), "List room users");
                        this.connectionTask.sendCommand((short)707, member.getRoomName());
                     } else if (member.getType() == 2) {
                        formState = 40;
                        this.showWaitForm("Group Chat", 0, "Retrieving Info...");
                        this.connectionTask.sendCommand((short)754, member.getRoomName());
                     } else if (member.getUsername() != null) {
                        this.showWaitForm("View Profile", this.getMenuType(), "Retrieving Info...");
                        this.connectionTask.requestPageUrl((byte)2, member.getUsername());
                     }

                     member = null;
                  } else if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("Invite User")) {
                     this.activeMenu = new MenuList(this, 32, "Invite User", 0);
                     // Only contacts with a username, a presence other than 99 and a name
                     // different from the logged-in user are listed. The list is read under the
                     // list's lock.
                     synchronized(this.contactTree) {
                        int count = this.contactTree.size();

                        for(int i = 0; i < count; ++i) {
                           if (this.contactTree.getItem(i).getKind() == ItemRef.CONTACT && this.contactTree.getItem(i).asContact().getUsername() != null && this.contactTree.getItem(i).asContact().getPresence() != 99 && !this.contactTree.getItem(i).asContact().getUsername().equals(Connection2.credentials[0])) {
                              this.activeMenu.addItem(-1, this.contactTree.getItem(i).asContact().getUsername(), (byte)1, null, -1);
                           }
                        }
                     }

                     if (this.activeMenu.getItemCount() == 0) {
                        this.showAlert("None of your contacts are online.", formState, "Warning", 29, screenId, 21);
                     } else {
                        this.setMenuType(32);
                     }
                  } else if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("Private Chat")) {
                     // Private Chat and Kick both request the room's user list (707); formState 41
                     // or 39 records which of the two the list is for.
                     formState = 41;
                     this.showWaitForm("Private Chat", 29, "Retrieving...");
                     this.connectionTask.sendCommand((short)707, this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getRoomName());
                  } else if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("Kick User")) {
                     formState = 39;
                     this.showWaitForm("Kick User", 29, "Retrieving...");
                     this.connectionTask.sendCommand((short)707, this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getRoomName());
                  } else if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("Leave Room")) {
                     this.showWaitForm("Leave Room", 0, "Processing...");
                     this.connectionTask.sendCommand((short)704, this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getRoomName());
                  } else if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("Add to Contact List")) {
                     if (this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getUsername() != null) {
                        this.currentForm = new ChatForm("Add chatnet contact", 4, this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getUsername());
                        screenId = 4;
                        this.setMenuType(0);
                     } else {
                        formState = 42;
                        this.showWaitForm("Group Chat", 0, "Retrieving Info...");
                        this.connectionTask.sendCommand((short)754, this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getRoomName());
                     }
                  } else if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("Block User")) {
                     // Block asks first; formState 35 makes Continue on the confirm box send the
                     // block for the active chat's username.
                     formState = 35;
                     this.confirmMenu = new MenuList(this, 22, "Block User", this.getMenuType());
                     this.confirmMenu.setMessage("Are you sure you would like to block " + this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getUsername() + " ?");
                     this.setMenuType(22);
                  } else if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("Close Chat")) {
                     // A group chat (type 2) is left on the server with request 753; other chats
                     // close only their tab.
                     if (this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getType() == 2) {
                        this.showWaitForm("Leave Room", 0, "Leaving group chat...");
                        this.connectionTask.sendCommand((short)753, this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getRoomName());
                     } else {
                        this.chatTabs.closeActive();
                        this.setMenuType(0);
                     }
                  } else if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("Send Photo")) {
                     this.activeMenu = new MenuList(this, 28, "Send Photo", this.getMenuType());
                     this.activeMenu.addItem(-1, "From Storage", Device.isStorageAvailable() ? (byte)1 : (byte)2, null, -1);
                     this.activeMenu.addItem(-1, "From Camera", Device.isCameraAvailable() ? (byte)1 : (byte)2, null, -1);
                     this.setMenuType(28);
                  }

                  this.repaint();
                  return;
               case 30:
                  this.showWaitForm("Kick User", 0, "Request Kick...");
                  this.connectionTask.kickUser(this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()), this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getRoomName());
                  return;
               case 31:
                  // Item 0 asks for a username; any other item opens a chat with that label, with
                  // field 57 also set to it.
                  if (this.activeMenu.getSelectedIndex() == 0) {
                     formState = 38;
                     this.showTextInput("Enter Username", "", 320, 0);
                  } else {
                     Message msg = new Message(this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()), 1, 1, 0);
                     msg.setField(57, this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()));
                     this.chatTabs.openChat(msg, 1, 1);
                     this.setMenuType(0);
                     this.repaint();
                  }
                  return;
               case 32:
                  this.showWaitForm("Invite User", this.getMenuType(), "Inviting user...");
                  this.connectionTask.inviteUser(this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getRoomName() != null ? null : this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getUsername(), this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()), this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getRoomName());
                  return;
               case 33:
                  this.showWaitForm("View Profile", this.getMenuType(), "Retrieving Info...");
                  this.connectionTask.requestPageUrl((byte)2, this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()));
                  return;
               case 35:
                  // After "Add to Contact List" from a group chat (formState 42), picking a member
                  // opens the add-user form filled with that name.
                  if (formState == 42) {
                     this.currentForm = new ChatForm("Add chatnet contact", 4, this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()));
                     screenId = 4;
                     this.setMenuType(0);
                  }

                  this.repaint();
                  return;
               case 36:
                  // The selected index is stored as setting 8; it equals the item tags 0–8,
                  // because the items are added in tag order.
                  writeSetting(8, this.activeMenu.getSelectedIndex());
                  this.setMenuType(this.activeMenu.getReturnMenu());
                  this.repaint();
                  return;
               case 38:
                  // Continue reissues the Continue command, which on a page screen opens the
                  // selected link; Close Chat and Close Window leave the page for the list.
                  if (!this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("Close Chat") && !this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("Close Window")) {
                     if (this.activeMenu.getItemLabel(this.activeMenu.getSelectedIndex()).equals("Continue")) {
                        this.setMenuType(0);
                        this.commandAction(this.cmdContinue, this);
                     }
                  } else {
                     screenId = 10;
                     this.setMenuType(0);
                     this.sessionTask = null;
                  }

                  this.repaint();
                  return;
               default:
                  if (itemLabel.compareTo("Chat") == 0) {
                     // When only one network is available, the chat opens directly on it.
                     // Otherwise a chooser is shown. chatProtocol keeps the last network added: 1
                     // chatnet, 4 MSN, 6 Yahoo!, 5 AIM.
                     int chatProtocol = 1;
                     // Example: a contact with a username and a Yahoo! id, both reachable, gets
                     // two items and sees the chooser. A contact reachable only on MSN opens
                     // straight into an MSN chat with code 4.
                     this.selectedContact = this.contactTree.getItem(this.contactTree.getCursor()).asContact();
                     this.activeMenu = new MenuList(this, 25, "Chat", this.getMenuType());
                     if (this.selectedContact.getUsername() != null && this.selectedContact.getPresence() != 99) {
                        this.activeMenu.addItem(-1, "chatnet chat", (byte)1, null, -1);
                     }

                     if (msnEnabled && this.selectedContact.getMsnUsername() != null && this.selectedContact.getMsnPresence() != 99) {
                        this.activeMenu.addItem(-1, "MSN chat", (byte)1, null, -1);
                        chatProtocol = 4;
                     }

                     if (yahooEnabled && this.selectedContact.getYahooId() != null && this.selectedContact.getYahooPresence() != 99) {
                        this.activeMenu.addItem(-1, "Yahoo! chat", (byte)1, null, -1);
                        chatProtocol = 6;
                     }

                     if (aimEnabled && this.selectedContact.getAimUsername() != null && this.selectedContact.getAimPresence() != 99) {
                        this.activeMenu.addItem(-1, "AIM chat", (byte)1, null, -1);
                        chatProtocol = 5;
                     }

                     if (this.activeMenu.getItemCount() > 1) {
                        this.setMenuType(25);
                     } else {
                        this.chatTabs.openChat(this.selectedContact, chatProtocol, 1);
                     }

                     this.repaint();
                  } else if (itemLabel.compareTo("Send Mail") == 0) {
                     // Mail is written in a text box; formState 8 makes Continue send it as
                     // message type 9 to the contact's username.
                     this.selectedContact = this.contactTree.getItem(this.contactTree.getCursor()).asContact();
                     formState = 8;
                     this.showTextInput("Write Message:", null, 320, 0);
                     this.menuType = 0;
                  } else if (itemLabel.compareTo("View Profile") == 0) {
                     String username = this.contactTree.getItem(this.contactTree.getCursor()).asContact().getUsername();
                     if (username != null) {
                        this.showWaitForm("View Profile", this.getMenuType(), "Retrieving Info...");
                        this.connectionTask.requestPageUrl((byte)2, username);
                     }
                  } else if (itemLabel.compareTo("View Details") == 0) {
                     this.selectedContact = this.contactTree.getItem(this.contactTree.getCursor()).asContact();
                     this.currentForm = new ChatForm("Contact Details", 9, null);

                     // Each text field is filled by its label. Fields whose value is null are left
                     // empty.
                     for(int i = 0; i < this.currentForm.getFieldCount(); ++i) {
                        if (this.currentForm.getFieldType(i) == ChatForm.TEXT) {
                           if (this.currentForm.getFieldLabel(i).compareTo("Display Name") == 0) {
                              this.currentForm.setFieldValue(i, this.selectedContact.getDisplayName());
                           } else if (this.currentForm.getFieldLabel(i).compareTo("chatnet Username") == 0 && this.selectedContact.getUsername() != null) {
                              if (this.selectedContact.getUsername() != null) {
                                 this.currentForm.setFieldValue(i, this.selectedContact.getUsername());
                              }
                           } else if (this.currentForm.getFieldLabel(i).compareTo("Mobile Number") == 0) {
                              if (this.selectedContact.getMobileNumber() != null) {
                                 this.currentForm.setFieldValue(i, this.selectedContact.getMobileNumber());
                              }
                           } else if (this.currentForm.getFieldLabel(i).compareTo("MSN Username") == 0) {
                              if (this.selectedContact.getMsnUsername() != null) {
                                 this.currentForm.setFieldValue(i, this.selectedContact.getMsnUsername());
                              }
                           } else if (this.currentForm.getFieldLabel(i).compareTo("Yahoo! ID") == 0) {
                              if (this.selectedContact.getYahooId() != null) {
                                 this.currentForm.setFieldValue(i, this.selectedContact.getYahooId());
                              }
                           } else if (this.currentForm.getFieldLabel(i).compareTo("AIM Username") == 0 && this.selectedContact.getAimUsername() != null) {
                              this.currentForm.setFieldValue(i, this.selectedContact.getAimUsername());
                           }
                        }
                     }

                     screenId = 9;
                     this.setMenuType(0);
                     this.repaint();
                  } else if (itemLabel.compareTo("Sign In") == 0) {
                     this.showWaitForm("Connect", this.getMenuType(), "Connecting to " + this.getProtocolName());
                     // Network codes match connect: 2 MSN, 4 Yahoo!, 3 AIM. Sign In sends 206 with
                     // 1 and the offline preference; Sign Out sends 302 with −1 and false.
                     this.connectionTask.sendImCommand((short)206, this.protocol == 85 ? 2 : (this.protocol == 86 ? 4 : 3), 1, showOfflineContacts);
                  } else if (itemLabel.compareTo("Sign Out") == 0) {
                     this.showWaitForm("Disconnect", this.getMenuType(), "Disconnecting from " + this.getProtocolName());
                     this.connectionTask.sendImCommand((short)302, this.protocol == 85 ? 2 : (this.protocol == 86 ? 4 : 3), -1, false);
                  } else if (itemLabel.compareTo("Add/Edit IM") == 0) {
                     this.loginStep = 2;
                     // Without cached IM settings they are fetched first (905). Otherwise the
                     // setup form is filled with the stored username and password fields of the
                     // network (15/16, 18/19, 21/22).
                     if (this.imSettings == null) {
                        this.showWaitForm("IM Details", this.getMenuType(), "Retrieving Info...");
                        this.connectionTask.sendSimpleCommand((short)905);
                     } else {
                        if (this.protocol == 85) {
                           this.currentForm = new ChatForm("MSN Setup", 22, "MSN");
                           this.currentForm.setLoginFields(this.imSettings.getString((short)15) != null ? this.imSettings.getString((short)15) : "", this.imSettings.getString((short)16) != null ? this.imSettings.getString((short)16) : "");
                        } else if (this.protocol == 86) {
                           this.currentForm = new ChatForm("Yahoo! Setup", 22, "Yahoo!");
                           this.currentForm.setLoginFields(this.imSettings.getString((short)18) != null ? this.imSettings.getString((short)18) : "", this.imSettings.getString((short)19) != null ? this.imSettings.getString((short)19) : "");
                        } else if (this.protocol == 87) {
                           this.currentForm = new ChatForm("AIM Setup", 22, "AIM");
                           this.currentForm.setLoginFields(this.imSettings.getString((short)21) != null ? this.imSettings.getString((short)21) : "", this.imSettings.getString((short)22) != null ? this.imSettings.getString((short)22) : "");
                        }

                        screenId = 22;
                        this.setMenuType(0);
                        this.repaint();
                     }
                  } else if (itemLabel.compareTo("Open Chat Rooms") == 0) {
                     this.lastRoomName = null;
                     this.chatRooms.removeAllElements();
                     this.showWaitForm("Chat Rooms", 0, "Retrieving...");
                     // The room list is emptied and the stored recent names are sent with the
                     // request.
                     this.connectionTask.requestRooms(null, -1, this.loadRecentStrings());
                  } else if (itemLabel.compareTo("Open Mail") == 0) {
                     this.openPage(mailLink, null, 47);
                     this.repaint();
                  } else if (itemLabel.compareTo("Expand") == 0) {
                     synchronized(this.contactTree) {
                        // "Expand" passes false to setExpanded and "Collapse" passes true, under
                        // the list's lock; Collapse also flags the list for redraw.
                        this.contactTree.setExpanded(false, this.contactTree.getCursor());
                     }

                     this.setMenuType(0);
                     this.repaint();
                  } else if (itemLabel.compareTo("Collapse") == 0) {
                     synchronized(this.contactTree) {
                        this.contactTree.setExpanded(true, this.contactTree.getCursor());
                        this.contactTree.setNeedsRedraw(true);
                     }

                     this.setMenuType(0);
                     this.repaint();
                  } else if (itemLabel.compareTo("Delete Contact") == 0) {
                     formState = 21;
                     this.selectedContact = this.contactTree.getItem(this.contactTree.getCursor()).asContact();
                     this.confirmMenu = new MenuList(this, 22, "Delete Contact", this.getMenuType());
                     // The extra warning appears when the contact has any MSN, Yahoo! or AIM id.
                     this.confirmMenu.setMessage("You are about to delete \"" + this.selectedContact.getDisplayName() + "\" from your contact list." + (this.selectedContact.getMsnUsername() == null && this.selectedContact.getYahooId() == null && this.selectedContact.getAimUsername() == null ? "" : "This will also delete this contact from your desktop IM."));
                     this.setMenuType(22);
                     this.repaint();
                  } else if (itemLabel.compareTo("Delete Group") == 0) {
                     this.selectedGroup = this.contactTree.getItem(this.contactTree.getCursor()).asGroup();
                     // A group can be deleted only when it has no members and is not the last
                     // group; formState 22 makes Continue send request 409.
                     if (this.selectedGroup.getMemberCount() == 0) {
                        if (this.contactTree.getGroups().size() > 1) {
                           formState = 22;
                           this.confirmMenu = new MenuList(this, 22, "Delete Group", this.getMenuType());
                           this.confirmMenu.setMessage("You are about to delete the group \"" + this.selectedGroup.getName() + "\" from your contact list.");
                           this.setMenuType(22);
                        } else {
                           this.showAlert("You must have at least one group.", formState, "Warning", 2, screenId, 21);
                        }
                     } else {
                        this.showAlert("Group must be empty and must not contain hidden contacts.", formState, "Warning", 2, screenId, 21);
                     }

                     this.repaint();
                  } else if (itemLabel.compareTo("Exit") == 0) {
                     this.showWaitForm("Logout", 0, "Logging Out...");
                     // Exit from a menu logs out (300) instead of quitting, so the server is told
                     // first.
                     this.connectionTask.sendSimpleCommand((short)300);
                  } else if (itemLabel.compareTo("About chatnet") == 0) {
                     screenId = 1;
                     this.setMenuType(0);
                     this.repaint();
                  } else if (itemLabel.compareTo("Make Call") == 0) {
                     if (connected) {
                        boolean destinationSet = false;
                        screenId = 17;
                        this.setMenuType(0);
                        this.currentForm = new ChatForm("Make Call", 17, null);
                        ItemRef item = this.contactTree.getItem(this.contactTree.getCursor());

                        // The call form is filled by label: the destination from the contact's
                        // mobile number and the origin from currentUser. When both are set, the
                        // selection jumps to the first button after the origin field.
                        for(int i = 0; i < this.currentForm.getFieldCount(); ++i) {
                           if (this.currentForm.getFieldType(i) == ChatForm.TEXT) {
                              if (this.currentForm.getFieldLabel(i) != null && this.currentForm.getFieldLabel(i).equals("Destination Number")) {
                                 if (item.getKind() == ItemRef.CONTACT && item.asContact().getMobileNumber() != null) {
                                    this.currentForm.setFieldValue(i, item.asContact().getMobileNumber());
                                    destinationSet = true;
                                 }
                              } else if (this.currentForm.getFieldLabel(i) != null && this.currentForm.getFieldLabel(i).equals("Origin Number")) {
                                 this.currentForm.setFieldValue(i, currentUser);
                                 if (destinationSet) {
                                    // Both numbers are known, so jump to the first button.
                                    while(this.currentForm.getFieldType(i) != ChatForm.ACTION) {
                                       ++i;
                                    }

                                    this.currentForm.setSelectedIndex(i);
                                 }
                              }
                           }
                        }
                     } else {
                        // Not activated: formState 23 makes Continue open the activation screen,
                        // and acceptPending makes "Remind me later" return to the list.
                        acceptPending = true;
                        this.confirmMenu = new MenuList(this, 22, "Info", this.getMenuType());
                        this.confirmMenu.setMessage("You need to activate your account first.");
                        this.setMenuType(22);
                        formState = 23;
                     }

                     this.repaint();
                  } else if (itemLabel.compareTo("Add Contact") == 0) {
                     screenId = 3;
                     this.setMenuType(0);
                     this.repaint();
                  } else if (itemLabel.compareTo("Invite Friend") == 0) {
                     screenId = 23;
                     this.setMenuType(0);
                     this.repaint();
                  } else if (itemLabel.compareTo("My Scrapbook") == 0) {
                     if (scrapbookUrl == null) {
                        this.showWaitForm("My Scrapbook", this.getMenuType(), "Retrieving Info...");
                        this.connectionTask.requestPageUrl((byte)1, null);
                     } else {
                        this.openPage(scrapbookUrl, null, 47);
                        this.repaint();
                     }
                  } else if (itemLabel.compareTo("chatnet Community") == 0) {
                     if (communityUrl == null) {
                        this.showWaitForm("chatnet Community", this.getMenuType(), "Retrieving Info...");
                        this.connectionTask.requestPageUrl((byte)5, null);
                     } else {
                        this.openPage(communityUrl, null, 47);
                        this.repaint();
                     }
                  } else if (itemLabel.compareTo("Add Group") != 0 && itemLabel.compareTo("Rename Group") != 0) {
                     if (itemLabel.compareTo("Send SMS") == 0) {
                        // SMS takes two steps: the message (up to 160 characters, formState 1) and
                        // then the number (formState 2).
                        if (connected) {
                           formState = 1;
                           this.selectedContact = null;
                           this.selectedGroup = null;
                           if (this.contactTree.getItem(this.contactTree.getCursor()).getKind() == ItemRef.CONTACT) {
                              this.selectedContact = this.contactTree.getItem(this.contactTree.getCursor()).asContact();
                           }

                           this.setMenuType(0);
                           this.showTextInput("SMS Message:", "", 160, 0);
                        } else {
                           acceptPending = true;
                           formState = 23;
                           this.confirmMenu = new MenuList(this, 22, "Info", this.getMenuType());
                           this.confirmMenu.setMessage("You need to activate your account first.");
                           this.setMenuType(22);
                           this.repaint();
                        }
                     } else if (itemLabel.compareTo("Settings") == 0) {
                        this.setMenuType(3);
                        this.settingsMenu.resetSelection();
                        // The label is refreshed from the live connection type every time Settings
                        // opens.
                        this.settingsMenu.setItem(3, -1, "Current Conn.", (byte)2, Main.connectionType == Main.connectionHttp ? "HTTP" : "TCP", -1);
                        this.repaint();
                     } else if (itemLabel.compareTo("Move to Group") == 0) {
                        this.selectedContact = this.contactTree.getItem(this.contactTree.getCursor()).asContact();
                        this.buildGroupMenu("Add to Group", this.getMenuType());
                        this.setMenuType(8);
                        this.repaint();
                     } else if (itemLabel.compareTo("Set Presence") == 0) {
                        this.activeMenu = new MenuList(this, 9, "Presence", 0);
                        this.activeMenu.addItem(10, "Online", (byte)1, null, -1);
                        this.activeMenu.addItem(11, "Away", (byte)1, null, -1);
                        this.activeMenu.addItem(12, "Busy", (byte)1, null, -1);
                        this.activeMenu.addItem(14, "Appear Offline", (byte)1, null, -1);
                        this.setMenuType(9);
                        this.repaint();
                     } else if (itemLabel.compareTo("Other IM") == 0) {
                        this.activeMenu = new MenuList(this, 27, "IMs", 0);
                        this.activeMenu.addItem(-1, "MSN", (byte)1, null, -1);
                        this.activeMenu.addItem(-1, "Yahoo!", (byte)1, null, -1);
                        this.activeMenu.addItem(-1, "AIM", (byte)1, null, -1);
                        this.setMenuType(27);
                        this.repaint();
                     } else if (itemLabel.compareTo("Save Password") == 0) {
                        // Each toggle reads, flips and writes the setting, then reads it again for
                        // the label, so the label shows what was stored.
                        writeSetting(1, readSetting(1) == 1 ? 0 : 1);
                        this.settingsMenu.setItem(0, -1, "Save Password", (byte)1, readSetting(1) == 1 ? "ON" : "OFF", -1);
                        this.setMenuType(3);
                        this.repaint();
                     } else if (itemLabel.compareTo("Sound") == 0) {
                        writeSetting(2, readSetting(2) == 1 ? 0 : 1);
                        this.settingsMenu.setItem(1, -1, "Sound", (byte)1, readSetting(2) == 1 ? "ON" : "OFF", -1);
                        this.setMenuType(3);
                        this.repaint();
                     } else if (itemLabel.compareTo("My Account") == 0) {
                        if (accountUrl == null) {
                           this.showWaitForm("My Account", this.getMenuType(), "Retrieving Info...");
                           this.connectionTask.requestPageUrl((byte)4, null);
                        } else {
                           this.openPage(accountUrl, null, 47);
                           this.repaint();
                        }
                     } else if (itemLabel.compareTo("My Profile") == 0) {
                        if (profileUrl == null) {
                           this.showWaitForm("My Profile", this.getMenuType(), "Retrieving Info...");
                           this.connectionTask.requestPageUrl((byte)3, null);
                        } else {
                           this.openPage(profileUrl, null, 47);
                           this.repaint();
                        }
                     } else if (itemLabel.compareTo("Remove IM") == 0) {
                        formState = 30;
                        // The confirm box returns to the presence menu (24), and formState 30
                        // makes Continue clear the network's login.
                        this.confirmMenu = new MenuList(this, 22, "Remove IM", 24);
                        this.confirmMenu.setMessage("Removing " + this.getProtocolName() + " IM will remove all " + this.getProtocolName() + " contacts as well as your login details for that messenger.");
                        this.setMenuType(22);
                        this.repaint();
                     } else if (itemLabel.compareTo("Blocked Users") == 0) {
                        this.showWaitForm("Blocked Users", this.getMenuType(), "Retrieving...");
                        this.connectionTask.requestBlockedUsers();
                     } else if (itemLabel.compareTo("Camera Settings") == 0 || itemLabel.compareTo("Camera Retest") == 0) {
                        if (itemLabel.compareTo("Camera Retest") == 0) {
                           // Retest clears the done flag (setting 9) so calibration runs again.
                           writeSetting(9, 0);
                        }

                        cameraProgress = 1;
                        if (readSetting(9) == 0) {
                           // Calibration runs on the UI thread in run().
                           cameraRunning = true;
                           this.activeMenu = new MenuList(this, 40, "Camera Settings", 3);
                           this.activeMenu.setMessage("Please wait.. " + cameraProgress * 10 + "%");
                           this.setMenuType(40);
                           synchronized(this) {
                              try {
                                 this.notify();
                              } catch (Exception ex) {
                                 ;
                              }
                           }
                        } else {
                           this.buildCameraMenu();
                           this.repaint();
                        }
                     }
                  } else {
                     if (itemLabel.compareTo("Add Group") == 0) {
                        formState = 0;
                     } else if (itemLabel.compareTo("Rename Group") == 0) {
                        formState = 10;
                        this.selectedGroup = this.contactTree.getItem(this.contactTree.getCursor()).asGroup();
                     }

                     this.setMenuType(0);
                     // Add Group (formState 0) and Rename Group (formState 10) share one name box;
                     // the formState decides which request Continue sends.
                     this.showTextInput(itemLabel.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0);
                  }
                  break;
               }
            }
         } else {
            // Page focus activation; unlocking returns the page to its Menu/Close commands.
            this.sessionTask.activateFocus();
            menuLocked = false;
            this.repaint();
         }
      } else if (cmd == this.cmdWrite) {
         // The compose box gets Send and Back; formState 7 makes Send post to the active chat.
         formState = 7;
         this.setMenuType(0);
         this.inputBox = new TextBox("", "", 320, 0);
         this.inputBox.addCommand(this.cmdSendText);
         this.inputBox.addCommand(this.cmdBack);
         this.inputBox.setCommandListener(this);
         this.inputBox.setTitle("Write Message:");
         this.display.setCurrent(this.inputBox);
         this.activeCommand = this.cmdSendText;
      } else if (cmd != this.cmdContinue && cmd != this.cmdSendText) {
         // Finish comes from the group picker, and screenId says which flow it completes. On
         // screen 3 the text box holds the display name and smsPrefix the number; on screen 4
         // smsPrefix holds the username and acceptPending the share flag.
         if (cmd == this.cmdFinish) {
            if (screenId == 3) {
               if (this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number")) {
                  this.showWaitForm("Add Contact", 8, "Processing...");
                  this.connectionTask.addContact(this.inputBox.getString(), smsPrefix, null, null, null, null, this.groupPicker.getItemTag(this.groupPicker.getSelectedIndex()), false);
               }
            } else if (screenId == 10) {
               this.showWaitForm("Move to Group", 8, "Processing...");
               this.connectionTask.moveContact(this.selectedContact.getId(), this.groupPicker.getItemTag(this.groupPicker.getSelectedIndex()));
            } else if (screenId == 4) {
               this.showWaitForm("Add Contact", 0, "Processing...");
               this.connectionTask.addContact(null, null, smsPrefix, null, null, null, this.groupPicker.getItemTag(this.groupPicker.getSelectedIndex()), acceptPending);
            } else if (screenId == 8) {
               this.showWaitForm("Accept Contact", 0, "Processing...");
               this.connectionTask.acceptContact(this.contactRequests.firstElement().toString(), acceptPending, sharePending, this.groupPicker.getItemTag(this.groupPicker.getSelectedIndex()));
            }
         } else if (cmd == this.cmdEdit) {
            // Edit opens a text box for text and password fields and toggles checkboxes in place.
            // Constraint 3 is TextField.PHONENUMBER and 65536 is TextField.PASSWORD. formState 11,
            // 9 or 25 tells Continue which form to update.
            formState = 50;
            switch(screenId) {
            case 4:
            case 9:
            case 15:
            case 22:
               if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != ChatForm.TEXT && this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) != ChatForm.PASSWORD) {
                  if (this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) == ChatForm.CHECKBOX) {
                     this.currentForm.setChecked(this.currentForm.getSelectedIndex(), !this.currentForm.isChecked(this.currentForm.getSelectedIndex()));
                     this.repaint();
                  }
                  break;
               }

               if (screenId == 9) {
                  formState = 11;
               } else if (screenId == 15) {
                  formState = 9;
               } else if (screenId == 22) {
                  formState = 25;
               }

               this.showTextInput(this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex()), this.currentForm.getFieldValue(this.currentForm.getSelectedIndex()) != null ? this.currentForm.getFieldValue(this.currentForm.getSelectedIndex()) : "", 320, this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number") ? 3 : (this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex()).equals("Password") ? 65536 : 0));
               break;
            case 8:
               this.popupForm.setChecked(this.popupForm.getSelectedIndex(), !this.popupForm.isChecked(this.popupForm.getSelectedIndex()));
               this.repaint();
               break;
            default:
               // Other forms use formState 27; phone-number fields use constraint 3, and the Port
               // field uses 2 (TextField.NUMERIC).
               formState = 27;
               int constraints = 0;
               if (screenId == 23) {
                  if (this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number")) {
                     constraints = 3;
                  }
               } else if (screenId == 17) {
                  formState = 6;
                  constraints = 3;
               } else if (screenId == 40) {
                  formState = 15;
                  constraints = 3;
               } else if (screenId == 14) {
                  formState = 24;
                  constraints = 3;
               } else if (screenId == 13 && this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex()).equals("Port")) {
                  constraints = 2;
               }

               this.showTextInput(this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex()), this.currentForm.getFieldValue(this.currentForm.getSelectedIndex()) != null ? this.currentForm.getFieldValue(this.currentForm.getSelectedIndex()) : "", 320, constraints);
               break;
            }
         } else if (cmd == this.cmdExit) {
            // On login, connection-type and first-run screens Exit quits the MIDlet; elsewhere it
            // logs out first.
            if (screenId != 15 && screenId != 42 && screenId != 48) {
               this.showWaitForm("Logout", 0, "Logging Out...");
               this.connectionTask.sendSimpleCommand((short)300);
            } else {
               this.midlet.quit();
            }
         }
      } else if (this.menuType > 0) {
         // Continue or Send with a menu open: formState, set when the menu was shown, says what is
         // being confirmed. For example, the step-0 HTTP notice uses formState 20, so Continue
         // resumes the login at step 1.
         switch(formState) {
         case 14:
            announcement = null;
            this.setMenuType(0);
            formState = 0;
            this.handleConnectStep(3);
            break;
         case 15:
            if (this.inputBox.getString() != null && this.inputBox.getString().length() > 0) {
               this.trimTrailingNull();
               this.showWaitForm("Resend Code", 0, "Requesting Activation Code...");
               this.connectionTask.sendCommand((short)205, this.inputBox.getString());
            }
            return;
         case 16:
         case 44:
            this.setMenuType(0);
            break;
         case 18:
            // Without a detour marker, the login steps resume at step 1; with it, the user returns
            // to the list.
            if (!acceptPending) {
               this.handleConnectStep(1);
               break;
            }

            acceptPending = false;
            screenId = 10;
            this.setMenuType(0);
            break;
         case 19:
            this.setMenuType(3);
            break;
         case 20:
            this.handleConnectStep(1);
            break;
         case 21:
            this.showWaitForm("Delete Contact", 0, "Processing...");
            // Deletion sends request 406 with the contact id or 409 with the group id captured
            // when the menu item was chosen.
            this.connectionTask.sendRequest((short)406, this.selectedContact.getId());
            return;
         case 22:
            this.showWaitForm("Delete Group", 0, "Processing...");
            this.connectionTask.sendRequest((short)409, this.selectedGroup.getId());
            return;
         case 23:
            screenId = 41;
            this.setMenuType(0);
            break;
         case 29:
            this.showWaitForm("Make Call", 0, "Request Call Back...");
            this.connectionTask.requestCall(smsPrefix, callbackNumber, 0);
            break;
         case 30:
            // Removing an IM sends blank username and password fields for that network.
            this.loginStep = 3;
            if (this.imSettings == null) {
               this.imSettings = new ServerPacket((short)906);
            }

            if (this.protocol == 85) {
               this.showWaitForm("Remove IM", this.getMenuType(), "Remove MSN...");
               this.imSettings.addField(new PacketValue((short)15, ""));
               this.imSettings.addField(new PacketValue((short)16, ""));
            } else if (this.protocol == 86) {
               this.showWaitForm("Remove IM", this.getMenuType(), "Remove YAHOO...");
               this.imSettings.addField(new PacketValue((short)18, ""));
               this.imSettings.addField(new PacketValue((short)19, ""));
            } else if (this.protocol == 87) {
               this.showWaitForm("Remove IM", this.getMenuType(), "Remove AIM...");
               this.imSettings.addField(new PacketValue((short)21, ""));
               this.imSettings.addField(new PacketValue((short)22, ""));
            }

            this.connectionTask.sendImSettings();
            break;
         case 35:
            this.showWaitForm("Block User", 29, "Processing...");
            this.connectionTask.setBlocked(this.chatTabs.getChat(this.chatTabs.getActiveIndex()).getUsername(), true);
            break;
         case 38:
            if (this.inputBox.getString() != null && this.inputBox.getString().length() > 0) {
               // The username typed is lowercased before the chat opens.
               Message msg = new Message(this.inputBox.getString().toLowerCase(), 1, 1, 0);
               msg.setField(57, this.inputBox.getString().toLowerCase());
               this.chatTabs.openChat(msg, 1, 1);
               this.display.setCurrent(this);
            }
            break;
         case 43:
            this.setMenuType(this.feedbackMenu.getReturnMenu());
            break;
         case 46:
            this.setMenuType(0);
            // Closing the menu first makes the repeated Continue reach the screen branch at the
            // end of this method.
            this.commandAction(this.cmdContinue, this);
            break;
         default:
            break;
         }

         this.repaint();
      } else if (this.display.getCurrent() == this.inputBox) {
         switch(formState) {
         case 0:
         case 8:
         case 10:
            // An empty entry leaves the box open, because the return skips setCurrent.
            if (this.inputBox.getString() != null && this.inputBox.getString().length() > 0) {
               if (formState == 0) {
                  this.showWaitForm("Add Group", 0, "Processing...");
                  this.connectionTask.addGroup(this.inputBox.getString());
               } else if (formState == 10) {
                  this.showWaitForm("Update", 0, "Processing...");
                  this.connectionTask.renameGroup(this.inputBox.getString(), this.selectedGroup.getId());
               } else if (formState == 8) {
                  this.showWaitForm("Send Mail", 0, "Processing...");
                  this.connectionTask.sendMessage((short)9, this.selectedContact.getUsername(), this.selectedContact.getId(), this.inputBox.getString(), null);
               }
            }
            return;
         case 1:
            // The SMS text is kept while the number is asked for, prefilled from the selected
            // contact when they have a mobile number.
            smsPrefix = this.inputBox.getString();
            formState = 2;
            this.showTextInput("Mobile Number", this.selectedContact != null && this.selectedContact.getMobileNumber() != null ? this.selectedContact.getMobileNumber() : "", 320, 3);
            return;
         case 2:
            if (this.inputBox.getString() != null && this.inputBox.getString().length() > 0) {
               this.trimTrailingNull();
               this.showWaitForm("SMS", 0, "Sending SMS...");
               // The SMS is sent as message type 2 to the number, with the text held in smsPrefix.
               this.connectionTask.sendMessage((short)2, this.inputBox.getString(), -1, smsPrefix, null);
            }
            return;
         case 4:
            if (this.inputBox.getString().length() > 0) {
               this.trimTrailingNull();
               smsPrefix = this.inputBox.getString();
               formState = 5;
               this.showTextInput("Display Name", "", 320, 0);
            }
            return;
         case 5:
            // With one group the contact goes straight into it (tag of item 0); with more, the
            // picker opens and Finish sends the request.
            if (this.buildGroupMenu("Add to Group", this.getMenuType()) > 1) {
               this.setMenuType(8);
               break;
            }

            this.showWaitForm("Add Contact", 0, "Processing...");
            this.connectionTask.addContact(this.inputBox.getString(), smsPrefix, null, null, null, null, this.groupPicker.getItemTag(0), false);
            return;
         case 6:
         case 9:
         case 11:
         case 15:
         case 24:
         case 25:
         case 27:
            // Username boxes are lowercased; other boxes lose a trailing character 0 from number
            // entry before being stored in the form.
            if (this.inputBox.getTitle().equals("Username")) {
               this.currentForm.setFieldValue(this.currentForm.getSelectedIndex(), this.inputBox.getString().toLowerCase());
            } else {
               this.trimTrailingNull();
               this.currentForm.setFieldValue(this.currentForm.getSelectedIndex(), this.inputBox.getString());
            }
            break;
         case 7:
            // Blank messages are ignored. The user's own line is added to the chat before sending,
            // so it shows even while the send is in flight.
            String msgText = this.inputBox.getString().trim();
            if (msgText.length() <= 0) {
               return;
            }

            synchronized(this.chatTabs) {
               ChatMember chat = this.chatTabs.getChat(this.chatTabs.getActiveIndex());
               chat.addMessage(ChatMember.LINE_OWN, Connection2.credentials[0], msgText);
               if (chat.getRoomName() != null) {
                  this.connectionTask.sendRoomMessage((short)chat.getProtocol(), chat.getRoomName(), msgText, chat.getType(), null);
               } else if (chat.getContactId() != -1) {
                  String target = null;
                  // The address used depends on the chat's network code: 1 username, 4 MSN name, 5
                  // AIM name, 6 Yahoo! id.
                  switch(chat.getProtocol()) {
                  case 1:
                     target = chat.getUsername();
                     break;
                  case 4:
                     target = chat.getMsnUsername();
                     break;
                  case 5:
                     target = chat.getAimUsername();
                     break;
                  case 6:
                     target = chat.getYahooId();
                     break;
                  default:
                     break;
                  }

                  this.connectionTask.sendMessage((short)chat.getProtocol(), target, chat.getContactId(), msgText, null);
               } else if (chat.getUsername() != null) {
                  this.connectionTask.sendMessage((short)chat.getProtocol(), chat.getUsername(), -1, msgText, null);
               }
            }

            screenId = 6;
            break;
         case 13:
            if (this.inputBox.getString() != null && this.inputBox.getString().length() > 0) {
               this.showWaitForm("Activate Account", 0, "Processing...");
               // The activation code is sent with request 204.
               this.connectionTask.sendCommand((short)204, this.inputBox.getString());
            }
            break;
         case 31:
            if (this.inputBox.getString() != null && this.inputBox.getString().length() > 0) {
               // The name goes into a different argument of addContact per network: AIM fourth,
               // MSN fifth, Yahoo! sixth.
               if (this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex()).equals("MSN")) {
                  this.showWaitForm("Add Contact", 0, "Processing...");
                  this.connectionTask.addContact(null, null, null, null, this.inputBox.getString().trim(), null, -1, false);
               } else if (this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex()).equals("Yahoo!")) {
                  this.showWaitForm("Add Contact", 0, "Processing...");
                  this.connectionTask.addContact(null, null, null, null, null, this.inputBox.getString().trim(), -1, false);
               } else if (this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex()).equals("AIM")) {
                  this.showWaitForm("Add Contact", 0, "Processing...");
                  this.connectionTask.addContact(null, null, null, this.inputBox.getString().trim(), null, null, -1, false);
               }
            }
            return;
         case 47:
            if (this.inputBox.getString() == null || this.inputBox.getString().length() <= 0) {
               return;
            }

            this.sessionTask.submitInput(this.inputBox.getString());
            break;
         case 50:
            // Username fields are lowercased; every other field is stored as typed.
            if (!this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex()).equals("chatnet Username") && !this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex()).equals("Recipient username")) {
               this.currentForm.setFieldValue(this.currentForm.getSelectedIndex(), this.inputBox.getString());
            } else {
               this.currentForm.setFieldValue(this.currentForm.getSelectedIndex(), this.inputBox.getString().toLowerCase());
            }
            break;
         default:
            break;
         }

         // Every case that breaks ends back on the canvas with a repaint.
         this.display.setCurrent(this);
         this.repaint();
      } else {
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
            // The error box is prepared first; the scan writes the first missing field's message
            // into it, and it is shown only when validation fails.
            this.errorMenu = new MenuList(this, 21, "Error", 0);
            String label = this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex());
            if (label.compareTo("Help?") == 0) {
               // Help requests carry a topic: 4 make call, 2 create room, 1 search room.
               if (screenId == 17) {
                  this.showWaitForm("Make Call", 0, "Retrieving help...");
                  this.connectionTask.requestHelp(4);
               } else if (screenId == 11) {
                  this.showWaitForm("Create Room", 0, "Retrieving help...");
                  this.connectionTask.requestHelp(2);
               } else if (screenId == 34) {
                  this.showWaitForm("Search Room", 0, "Retrieving help...");
                  this.connectionTask.requestHelp(1);
               }
            } else if (label.equals("chatnet")) {
               screenId = 4;
            } else {
               // These buttons start multi-step entry flows (mobile number, MSN, AIM, Yahoo!,
               // activation code) instead of submitting the form.
               if (label.equals("Mobile Number") && this.currentForm.getFieldType(this.currentForm.getSelectedIndex()) == ChatForm.ACTION) {
                  formState = 4;
                  this.showTextInput("Mobile Number", "", 320, 3);
                  return;
               }

               if (label.equals("MSN")) {
                  formState = 31;
                  this.showTextInput("MSN Username", "", 320, 0);
                  return;
               }

               if (label.equals("AIM")) {
                  formState = 31;
                  this.showTextInput("AIM Username", "", 320, 0);
                  return;
               }

               if (label.equals("Yahoo!") && screenId == 3) {
                  formState = 31;
                  this.showTextInput("Yahoo! ID", "", 320, 0);
                  return;
               }

               if (label.equals("Connection Type")) {
                  screenId = 42;
                  this.repaint();
                  return;
               }

               if (label.equals("Enter Code")) {
                  formState = 13;
                  this.showTextInput("Enter Code", "", 320, 2);
                  return;
               }

               if (label.equals("Resend Code")) {
                  screenId = 40;
               } else if (label.equals("Remind me later")) {
                  // Deferring activation resumes the login at step 2, or returns to the list after
                  // a menu detour.
                  if (!acceptPending) {
                     this.handleConnectStep(2);
                  } else {
                     acceptPending = false;
                     screenId = 10;
                  }
               } else if (!label.equals("Forgot Details")) {
                  // Collect and validate the form fields; the first missing field stops the scan.
                  boolean valid = true;
                  boolean shareMobile = false;
                  String UserName = null;
                  String Password = null;
                  String MobileNumber = null;
                  String DestNumber = null;
                  String OrigNumber = null;
                  String RoomName = null;
                  String NativeUsername = null;
                  String DisplayName = null;
                  String MSNUsername = null;
                  String AIMUsername = null;
                  String YahooID = null;
                  String Server = null;
                  String Port = null;

                  for(int i = 0; i < this.currentForm.getFieldCount(); ++i) {
                     if (this.currentForm.getFieldType(i) == ChatForm.TEXT) {
                        // Username fields are required; on login the value is also the native
                        // username sent.
                        if (!this.currentForm.getFieldLabel(i).equals("Username") && !this.currentForm.getFieldLabel(i).equals("Recipient username")) {
                           if (!this.currentForm.getFieldLabel(i).equals("Display Name") && !this.currentForm.getFieldLabel(i).equals("Your name")) {
                              if (this.currentForm.getFieldLabel(i).equals("chatnet Username")) {
                                 if (this.currentForm.getFieldValue(i) != null && this.currentForm.getFieldValue(i).length() > 0) {
                                    NativeUsername = this.currentForm.getFieldValue(i);
                                 } else if (screenId != 9) {
                                    valid = false;
                                    this.errorMenu.updateMessage("chatnet Username is required.");
                                    break;
                                 }
                              } else if (this.currentForm.getFieldLabel(i).equals("MSN Username")) {
                                 if (this.currentForm.getFieldValue(i) != null && this.currentForm.getFieldValue(i).length() > 0) {
                                    MSNUsername = this.currentForm.getFieldValue(i);
                                 }
                              } else if (this.currentForm.getFieldLabel(i).equals("AIM Username")) {
                                 if (this.currentForm.getFieldValue(i) != null && this.currentForm.getFieldValue(i).length() > 0) {
                                    AIMUsername = this.currentForm.getFieldValue(i);
                                 }
                              } else if (this.currentForm.getFieldLabel(i).equals("Yahoo! ID")) {
                                 if (this.currentForm.getFieldValue(i) != null && this.currentForm.getFieldValue(i).length() > 0) {
                                    YahooID = this.currentForm.getFieldValue(i);
                                 }
                              } else if (this.currentForm.getFieldLabel(i).equals("Password")) {
                                 if (this.currentForm.getFieldValue(i) == null || this.currentForm.getFieldValue(i).length() <= 0) {
                                    valid = false;
                                    this.errorMenu.updateMessage("Password is required.");
                                    break;
                                 }

                                 Password = this.currentForm.getFieldValue(i);
                              } else if (this.currentForm.getFieldLabel(i).equals("Mobile Number")) {
                                 if (this.currentForm.getFieldValue(i) != null && this.currentForm.getFieldValue(i).length() > 0) {
                                    MobileNumber = this.currentForm.getFieldValue(i);
                                 } else if (screenId != 9) {
                                    valid = false;
                                    this.errorMenu.updateMessage("Mobile Number is required.");
                                    break;
                                 }
                              } else if (this.currentForm.getFieldLabel(i).equals("Destination Number")) {
                                 if (this.currentForm.getFieldValue(i) == null || this.currentForm.getFieldValue(i).length() <= 0) {
                                    valid = false;
                                    this.errorMenu.updateMessage("Destination Number is required.");
                                    break;
                                 }

                                 DestNumber = this.currentForm.getFieldValue(i);
                              } else if (this.currentForm.getFieldLabel(i).equals("Origin Number")) {
                                 if (this.currentForm.getFieldValue(i) == null || this.currentForm.getFieldValue(i).length() <= 0) {
                                    valid = false;
                                    this.errorMenu.updateMessage("Origin Number is required.");
                                    break;
                                 }

                                 OrigNumber = this.currentForm.getFieldValue(i);
                              } else if (!this.currentForm.getFieldLabel(i).equals("Room Name") && !this.currentForm.getFieldLabel(i).equals("New room name")) {
                                 if (this.currentForm.getFieldLabel(i).equals("Server")) {
                                    if (this.currentForm.getFieldValue(i) == null || this.currentForm.getFieldValue(i).length() <= 0) {
                                       valid = false;
                                       this.errorMenu.updateMessage("Server is required.");
                                       break;
                                    }

                                    Server = this.currentForm.getFieldValue(i);
                                 } else if (this.currentForm.getFieldLabel(i).equals("Port")) {
                                    if (this.currentForm.getFieldValue(i) == null || this.currentForm.getFieldValue(i).length() <= 0) {
                                       valid = false;
                                       this.errorMenu.updateMessage("Port is required.");
                                       break;
                                    }

                                    Port = this.currentForm.getFieldValue(i);
                                 }
                              } else {
                                 if (this.currentForm.getFieldValue(i) == null || this.currentForm.getFieldValue(i).length() <= 0) {
                                    valid = false;
                                    this.errorMenu.updateMessage("Room Name is required.");
                                    break;
                                 }

                                 RoomName = this.currentForm.getFieldValue(i);
                              }
                           } else {
                              if (this.currentForm.getFieldValue(i) == null || this.currentForm.getFieldValue(i).length() <= 0) {
                                 valid = false;
                                 this.errorMenu.updateMessage(this.currentForm.getFieldLabel(i) + " is required.");
                                 break;
                              }

                              DisplayName = this.currentForm.getFieldValue(i);
                           }
                        } else {
                           if (this.currentForm.getFieldValue(i) == null || this.currentForm.getFieldValue(i).length() <= 0) {
                              valid = false;
                              this.errorMenu.updateMessage("Username is required.");
                              break;
                           }

                           UserName = this.currentForm.getFieldValue(i);
                           if (screenId == 15) {
                              NativeUsername = this.currentForm.getFieldValue(i);
                           }
                        }
                     } else if (this.currentForm.getFieldType(i) == ChatForm.PASSWORD) {
                        if (this.currentForm.getFieldLabel(i).equals("Password")) {
                           if (this.currentForm.getFieldValue(i) == null || this.currentForm.getFieldValue(i).length() <= 0) {
                              valid = false;
                              this.errorMenu.updateMessage("Password is required.");
                              break;
                           }

                           Password = this.currentForm.getFieldValue(i);
                           if (screenId == 15) {
                              Password = this.currentForm.getFieldValue(i).toString();
                           }
                        }
                     } else if (this.currentForm.getFieldType(i) == ChatForm.CHECKBOX) {
                        // Checkboxes: the terms box must be ticked, and Share Mobile is collected.
                        // Save Password and the network/offline boxes (settings 4, 5, 7, else 6)
                        // are written during the scan, before the form has been fully checked.
                        int val = 0;
                        if (this.currentForm.getFieldValue(i).equals("TC")) {
                           if (!this.currentForm.isChecked(i)) {
                              valid = false;
                              this.errorMenu.updateMessage("You must agree to the terms and conditions.");
                              break;
                           }
                        } else if (this.currentForm.getFieldValue(i).equals("Share Mobile")) {
                           shareMobile = this.currentForm.isChecked(i);
                        } else if (this.currentForm.getFieldValue(i).equals("Save Password")) {
                           writeSetting(1, this.currentForm.isChecked(i) ? 1 : 0);
                           this.settingsMenu.setItem(0, -1, "Save Password", (byte)1, readSetting(1) == 1 ? "ON" : "OFF", -1);
                        } else {
                           int settingId;
                           if (this.currentForm.getFieldLabel(i).equals("MSN")) {
                              settingId = 4;
                           } else if (this.currentForm.getFieldLabel(i).equals("Yahoo!")) {
                              settingId = 5;
                           } else if (this.currentForm.getFieldLabel(i).equals("AIM")) {
                              settingId = 7;
                           } else {
                              settingId = 6;
                           }

                           writeSetting(settingId, this.currentForm.isChecked(i) ? 1 : 0);
                           if (this.currentForm.getFieldLabel(i).equals("Show offline contacts")) {
                              showOfflineContacts = this.currentForm.isChecked(i);
                           }
                        }
                     }
                  }

                  if (valid) {
                     switch(screenId) {
                     case 4:
                        // The username and share flag are kept for the picker's Finish; with one
                        // group the request is sent at once.
                        smsPrefix = NativeUsername;
                        acceptPending = shareMobile;
                        if (this.buildGroupMenu("Add to Group", this.getMenuType()) > 1) {
                           this.setMenuType(8);
                           this.repaint();
                           break;
                        }

                        this.showWaitForm("Add Contact", 0, "Processing...");
                        this.connectionTask.addContact(null, null, NativeUsername, null, null, null, this.groupPicker.getItemTag(0), shareMobile);
                        break;
                     case 9:
                        this.showWaitForm("Update Details", 0, "Processing...");
                        this.connectionTask.updateContact(DisplayName, MobileNumber, NativeUsername, MSNUsername, YahooID, AIMUsername, this.selectedContact.getId(), this.selectedContact.getGroupId());
                        break;
                     case 11:
                        this.showWaitForm("Create Room", 0, "Processing...");
                        this.connectionTask.sendCommand((short)705, RoomName);
                        break;
                     case 13:
                        // Manual entry switches to TCP with the given host and port, then tests
                        // them with request 2.
                        Main.connectionType = Main.connectionTcp;
                        ServerConnection.host = Server;
                        ServerConnection.port = Port;
                        this.showWaitForm("Ping", 0, "Testing Connection...");
                        this.connectionTask.sendSimpleCommand((short)2);
                        break;
                     case 14:
                        this.showWaitForm("Forgot Details", 0, "Requesting Info...");
                        this.connectionTask.requestForgotDetails(MobileNumber);
                        break;
                     case 15:
                        this.showWaitForm("Login", 0, "Connecting...");
                        this.connectionTask.login(NativeUsername, Password);
                        break;
                     case 17:
                        this.showWaitForm("Make Call", 0, "Retrieving Info...");
                        this.connectionTask.requestCall(OrigNumber, DestNumber, 1);
                        break;
                     case 22:
                        // The settings packet gets the username, password and a zero flag for the
                        // network being set up.
                        if (this.imSettings == null) {
                           this.imSettings = new ServerPacket((short)906);
                        }

                        if (this.protocol == 85) {
                           this.showWaitForm("MSN Setup", this.getMenuType(), "Processing...");
                           this.imSettings.addField(new PacketValue((short)15, UserName));
                           this.imSettings.addField(new PacketValue((short)16, Password));
                           this.imSettings.addField(new PacketValue((short)17, (byte)0));
                        } else if (this.protocol == 86) {
                           this.showWaitForm("Yahoo! Setup", this.getMenuType(), "Processing...");
                           this.imSettings.addField(new PacketValue((short)18, UserName));
                           this.imSettings.addField(new PacketValue((short)19, Password));
                           this.imSettings.addField(new PacketValue((short)20, (byte)0));
                        } else if (this.protocol == 87) {
                           this.showWaitForm("AIM Setup", this.getMenuType(), "Processing...");
                           this.imSettings.addField(new PacketValue((short)21, UserName));
                           this.imSettings.addField(new PacketValue((short)22, Password));
                           this.imSettings.addField(new PacketValue((short)23, (byte)0));
                        }

                        this.connectionTask.sendImSettings();
                        break;
                     case 23:
                        this.showWaitForm("Invite Friend", 0, "Processing...");
                        this.connectionTask.inviteFriend(MobileNumber, DisplayName);
                        break;
                     case 34:
                        this.activeMenu = null;
                        // The search term is kept so More and Previous page through the same
                        // search.
                        this.lastRoomName = RoomName;
                        this.showWaitForm("Search Room", 0, "Retrieving Info...");
                        this.connectionTask.requestRooms(RoomName, -1, null);
                        break;
                     case 40:
                        this.showWaitForm("Resend Code", 0, "Processing...");
                        this.connectionTask.sendCommand((short)205, MobileNumber);
                        break;
                     default:
                        break;
                     }
                  } else {
                     this.setMenuType(21);
                  }
               } else {
                  screenId = 14;
               }
            }

            this.repaint();
            break;
         case 8:
            if (this.popupForm.getFieldLabel(this.popupForm.getSelectedIndex()).equals("Allow")) {
               boolean share = false;
               // Both flags start true and are cleared for each unticked checkbox; the group
               // picker follows when there is more than one group.
               acceptPending = true;
               sharePending = true;

               for(int i = 0; i < this.popupForm.getFieldCount(); ++i) {
                  if (this.popupForm.getFieldType(i) == ChatForm.CHECKBOX) {
                     if (this.popupForm.getFieldValue(i).equals("Add to Contact List")) {
                        if (!this.popupForm.isChecked(i)) {
                           acceptPending = false;
                        }
                     } else if (this.popupForm.getFieldValue(i).equals("Share Mobile") && !this.popupForm.isChecked(i)) {
                        sharePending = false;
                     }
                  }
               }

               if (this.buildGroupMenu("Add to Group", this.getMenuType()) > 1) {
                  this.setMenuType(8);
                  this.display.setCurrent(this);
                  this.repaint();
               } else {
                  this.showWaitForm("Accept Contact", 0, "Processing...");
                  this.connectionTask.acceptContact(this.contactRequests.firstElement().toString(), acceptPending, sharePending, this.groupPicker.getItemTag(0));
               }
            } else if (this.popupForm.getFieldLabel(this.popupForm.getSelectedIndex()).equals("Reject")) {
               this.showWaitForm("Contact Request", 0, "Processing...");
               // Rejecting sends request 414 with the head request.
               this.connectionTask.sendCommand((short)414, this.contactRequests.firstElement().toString());
            }
            break;
         case 42:
            // Manual opens the server/port form. Only the HTTP choice is written to setting 10;
            // TCP is set for this session only.
            if (this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex()).equals("Manual")) {
               screenId = 13;
               this.repaint();
               return;
            }

            if (this.currentForm.getFieldLabel(this.currentForm.getSelectedIndex()).equals("HTTP")) {
               Main.connectionType = Main.connectionHttp;
               writeSetting(10, Main.connectionType);
            } else {
               Main.connectionType = Main.connectionTcp;
            }

            this.showWaitForm("Connection", 0, "Connecting...");
            this.connectionTask.sendSimpleCommand((short)2);
            break;
         case 43:
         case 45:
         case 47:
            // Continue opens the selected link, passing its post data as well.
            String[] link = this.sessionTask.getSelectedLink();
            if (link != null) {
               this.openPage(link[0], link[1], 47);
            }

            this.repaint();
            break;
         case 44:
         case 46:
            // In the file picker Continue opens the selection. Otherwise the captured or chosen
            // image is sent to the active chat with a placeholder line.
            if (screenId == 46 && this.fileUploadTask.state == 0) {
               this.fileUploadTask.openSelected();
               break;
            }

            synchronized(this.chatTabs) {
               ChatMember chat = this.chatTabs.getChat(this.chatTabs.getActiveIndex());
               chat.addMessage(ChatMember.LINE_OWN, Connection2.credentials[0], "Sending Photo in progress...");
               if (chat.getContactId() != -1) {
                  String target = null;
                  switch(chat.getProtocol()) {
                  case 1:
                     target = chat.getUsername();
                     break;
                  case 4:
                     target = chat.getMsnUsername();
                     break;
                  case 5:
                     target = chat.getAimUsername();
                     break;
                  case 6:
                     target = chat.getYahooId();
                     break;
                  default:
                     break;
                  }

                  this.connectionTask.sendMessage((short)chat.getProtocol(), target, chat.getContactId(), "Sending Photo in progress...", screenId == 44 ? this.cameraTask.imageData : this.fileUploadTask.imageData);
               } else if (chat.getRoomName() != null) {
                  this.connectionTask.sendRoomMessage((short)chat.getProtocol(), chat.getRoomName(), null, chat.getType(), screenId == 44 ? this.cameraTask.imageData : this.fileUploadTask.imageData);
               }
            }

            screenId = 6;
            this.repaint();
            break;
         case 48:
            // The first-run popup leads to the connection-type screen, titled with the app name so
            // paint offers Exit.
            this.currentForm = new ChatForm("chatnet", 42, null);
            screenId = 42;
            this.repaint();
            break;
         default:
            break;
         }
      }
   }

   /**
    * A new box is made on every call. Continue and Back are added, and fire maps to Continue.
    */
   public void showTextInput(String title, String prefill, int maxSize, int constraints) {
      this.inputBox = new TextBox(title, prefill, maxSize, constraints);
      this.inputBox.setCommandListener(this);
      this.inputBox.removeCommand(this.cmdEdit);
      this.inputBox.removeCommand(this.cmdFinish);
      this.inputBox.removeCommand(this.cmdSendText);
      this.inputBox.addCommand(this.cmdContinue);
      this.inputBox.addCommand(this.cmdBack);
      this.display.setCurrent(this.inputBox);
      this.activeCommand = this.cmdContinue;
   }

   public void handleKey(int key) {
      // Game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
      switch(this.getGameAction(key)) {
      case 1:
         if (this.menuType > 0) {
            this.currentMenu().selectPrevious();
            this.repaint();
            break;
         }

         switch(screenId) {
         case 1:
         case 12:
         case 18:
         case 35:
         case 48:
            this.popupForm.scrollUp();
            this.repaint();
            break;
         case 6:
            if (this.chatTabs.getChat(this.chatTabs.getActiveIndex()).scrollUp()) {
               // Only the content area below the tabs is repainted, and only when the chat
               // actually scrolled.
               this.repaint(0, barTop, screenWidth, screenHeight - barTop);
            }
            break;
         case 10:
            this.contactTree.selectPrevious();
            this.repaint(0, barTop, screenWidth, screenHeight - barTop);
            break;
         case 43:
         case 47:
            this.sessionTask.scrollUp();
            this.repaint();
            break;
         case 46:
            this.fileUploadTask.selectPrevious();
            this.repaint();
            break;
         default:
            (screenId == 8 ? this.popupForm : this.currentForm).selectPrevious();
            this.repaint();
            break;
         }
         break;
      case 2:
         // Left and right switch tabs on the list or a chat with no menu open; elsewhere they
         // scroll a page sideways or move in the file picker.
         if (this.getMenuType() != 0 || screenId != 10 && screenId != 6) {
            if (screenId != 47 && screenId != 43) {
               if (screenId == 46) {
                  this.fileUploadTask.moveLeft();
                  this.repaint();
               }
            } else {
               this.sessionTask.scrollLeft();
               this.repaint();
            }
         } else {
            this.chatTabs.switchTab(1);
            this.repaint();
         }
         break;
      case 5:
         if (this.getMenuType() != 0 || screenId != 10 && screenId != 6) {
            if (screenId != 47 && screenId != 43) {
               if (screenId == 46) {
                  this.fileUploadTask.moveRight();
                  this.repaint();
               }
            } else {
               this.sessionTask.scrollRight();
               this.repaint();
            }
         } else {
            this.chatTabs.switchTab(2);
            this.repaint();
         }
         break;
      case 6:
         if (this.getMenuType() > 0) {
            this.currentMenu().selectNext();
            this.repaint();
            break;
         }

         switch(screenId) {
         case 1:
         case 12:
         case 18:
         case 35:
         case 48:
            this.popupForm.scrollDown();
            this.repaint();
            break;
         case 6:
            if (this.chatTabs.getChat(this.chatTabs.getActiveIndex()).scrollDown()) {
               this.repaint(0, barTop, screenWidth, screenHeight - barTop);
            }
            break;
         case 10:
            this.contactTree.selectNext();
            this.repaint(0, barTop, screenWidth, screenHeight - barTop);
            break;
         case 43:
         case 47:
            this.sessionTask.scrollDown();
            this.repaint();
            break;
         case 46:
            this.fileUploadTask.selectNext();
            this.repaint();
            break;
         default:
            (screenId == 8 ? this.popupForm : this.currentForm).selectNext();
            this.repaint();
            break;
         }
         break;
      case 8:
         // Fire on the list opens the item's menu and then replays Menu and Select, so the first
         // entry runs at once: Chat for a contact, Expand/Collapse for a group, Open Chat Rooms or
         // Open Mail.
         if (screenId == 10 && this.getMenuType() == 0) {
            ItemRef item = this.contactTree.getItem(this.contactTree.getCursor());
            if (item.getKind() == 3) {
               this.setMenuType(10);
               this.roomsMenu.resetSelection();
            } else if (item.getKind() == 4) {
               this.setMenuType(39);
               this.mailMenu.resetSelection();
            } else if (item.getKind() == ItemRef.CONTACT) {
               this.setMenuType(1);
               boolean canChat = !(item.asContact().isOnline() && item.asContact().getOverallPresence() == 99);
               if (mailLink != null) {
                  if (canChat) {
                     this.mainMenu.setItem(0, -1, "Chat", (byte)1, null, -1);
                  } else if (item.asContact().getUsername() != null) {
                     this.mainMenu.setItem(0, -1, "Send Mail", (byte)1, null, -1);
                  } else {
                     this.mainMenu.setItem(0, -1, "Chat", (byte)2, null, -1);
                  }
               } else {
                  this.mainMenu.setItem(0, -1, "Chat", canChat ? (byte)1 : (byte)2, null, -1);
               }

               this.mainMenu.resetSelection();
            } else if (item.getKind() == ItemRef.GROUP) {
               this.setMenuType(2);
               this.groupMenu.resetSelection();
            }

            this.commandAction(this.cmdMenu, this);
            this.commandAction(this.cmdSelect, this);
         } else if (screenId != 47 && screenId != 43 && screenId != 45) {
            // On other screens fire runs whatever command paint last marked as active.
            if (this.activeCommand != null) {
               this.commandAction(this.activeCommand, this);
            }
         } else if (menuLocked) {
            this.commandAction(this.cmdSelect, this);
         } else {
            this.commandAction(this.cmdMenu, this);
            this.commandAction(this.cmdSelect, this);
         }
         break;
      default:
         // Number keys with no menu open: 3 (code 51) and 9 (code 57) page up and down, while 1
         // (49) and 7 (55) jump to the top and bottom of the list.
         if (this.getMenuType() == 0) {
            if (screenId == 10) {
               if (key == 51) {
                  this.contactTree.pageUp();
               } else if (key == 57) {
                  this.contactTree.pageDown();
               } else if (key == 49) {
                  this.contactTree.scrollToTop();
               } else if (key == 55) {
                  this.contactTree.scrollToBottom();
               }
            } else if (screenId == 47 || screenId == 45 || screenId == 43) {
               if (key == 57) {
                  this.sessionTask.pageDown();
               } else if (key == 51) {
                  this.sessionTask.pageUp();
               }
            }

            this.repaint();
         }
         break;
      }

   }

   /**
    * Maps menuType to its menu object. Types without a fixed menu, including 7, 9, 24, 25, 27–38
    * and 40, use activeMenu.
    */
   private MenuList currentMenu() {
      if (this.getMenuType() == 0) {
         return null;
      } else if (this.getMenuType() == 3) {
         return this.settingsMenu;
      } else if (this.getMenuType() == 1) {
         return this.mainMenu;
      } else if (this.getMenuType() == 2) {
         return this.groupMenu;
      } else if (this.getMenuType() == 8) {
         return this.groupPicker;
      } else if (this.getMenuType() == 10) {
         return this.roomsMenu;
      } else if (this.getMenuType() == 21) {
         return this.errorMenu;
      } else if (this.getMenuType() == 20) {
         return this.feedbackMenu;
      } else if (this.getMenuType() == 22) {
         return this.confirmMenu;
      } else if (this.getMenuType() == 23) {
         return this.infoMenu;
      } else {
         return this.getMenuType() == 39 ? this.mailMenu : this.activeMenu;
      }
   }

   /**
    * Draws four black rows 2, 4, 6 and 8 pixels wide, each shifted one left and one down, so the
    * tip sits at (x0, y0). At (10,5) the rows span x 10–11, 9–12, 8–13 and 7–14. The caller's
    * colour is restored.
    */
   public static void drawArrowUp(Graphics g, int x0, int y0) {
      int oldColor = g.getColor();
      g.setColor(0, 0, 0);

      for(int i = 0; i < 4; ++i) {
         g.drawLine(x0, y0, x0 + 1 + 2 * i, y0);
         --x0;
         ++y0;
      }

      g.setColor(oldColor);
   }

   /**
    * Same rows as drawArrowUp, but starting one pixel above y0 and moving upward, so the narrow
    * tip is at the bottom.
    */
   public static void drawArrowDown(Graphics g, int x0, int y0) {
      int oldColor = g.getColor();
      g.setColor(0, 0, 0);
      --y0;

      for(int i = 0; i < 4; ++i) {
         g.drawLine(x0, y0, x0 + 1 + 2 * i, y0);
         --x0;
         --y0;
      }

      g.setColor(oldColor);
   }

   /**
    * Vertical rows 2, 4, 6 and 8 pixels tall, moving right and up, give a tip that points left at
    * (x0, y0).
    */
   public static void drawArrowLeft(Graphics g, int x0, int y0) {
      int oldColor = g.getColor();
      g.setColor(0, 0, 0);

      for(int i = 0; i < 4; ++i) {
         g.drawLine(x0, y0, x0, y0 + 2 * i + 1);
         ++x0;
         --y0;
      }

      g.setColor(oldColor);
   }

   /**
    * Mirror of drawArrowLeft: the rows start one pixel left of x0 and move left, so the tip points
    * right.
    */
   public static void drawArrowRight(Graphics g, int x0, int y0) {
      int oldColor = g.getColor();
      g.setColor(0, 0, 0);
      --x0;

      for(int i = 0; i < 4; ++i) {
         g.drawLine(x0, y0, x0, y0 + 2 * i + 1);
         --x0;
         --y0;
      }

      g.setColor(oldColor);
   }

   /**
    * Pushes a notice onto the stack; the next list or chat paint prompts for it.
    */
   public void addPendingPacket(ServerPacket p) {
      synchronized(this) {
         this.pendingNotices.addElement(p);
      }
   }

   /**
    * Pops the top notice. Rule: call only while a notice is pending; the Ok and No handlers run
    * only after the prompt for one was shown.
    */
   public void removePendingPacket() {
      synchronized(this) {
         this.pendingNotices.removeElementAt(this.pendingNotices.size() - 1);
      }
   }

   /**
    * Returns the top notice, or null when none is pending.
    */
   public ServerPacket topPendingPacket() {
      synchronized(this.pendingNotices) {
         return this.pendingNotices.size() > 0 ? (ServerPacket)this.pendingNotices.elementAt(this.pendingNotices.size() - 1) : null;
      }
   }

   /**
    * Worker loop that never exits: splash once, then one calibration step, one blink, or an idle
    * wait per pass.
    */
   public void run() {
      while(true) {
         if (splashShowing) {
            synchronized(this) {
               try {
                  this.wait(10000L);
               } catch (Exception ex) {
                  ;
               }
            }

            // The menus, forms and connection are built once, after the splash wait; clearing the
            // flag and repainting replaces the splash with the first screen.
            this.initMenus();
            splashShowing = false;
            this.repaint();
         } else if (cameraRunning) {
            // Each pass tests one size. The percentage shown is based on the next step, so after
            // testing size 3 it reads 40%. At 9 the done flag is stored and the size menu appears.
            if (cameraProgress <= 8) {
               this.captureSnapshot(cameraProgress);
               ++cameraProgress;
               this.activeMenu.updateMessage("Please wait.. " + cameraProgress * 10 + "%");
            } else {
               cameraRunning = false;
               writeSetting(9, 1);
               this.buildCameraMenu();
            }

            this.repaint();
         } else if (busy) {
            // Blinks the busy indicator in the top bar.
            this.blinkOn = !this.blinkOn;
            // Only the top bar is repainted to show the blink.
            this.repaint(0, 0, screenWidth, barTop);

            try {
               Thread.sleep(750L);
            } catch (Exception ex) {
               ;
            }
         } else {
            synchronized(this) {
               try {
                  // With nothing to do, the loop waits up to 30 seconds or until beginLoad or the
                  // camera setup notifies it.
                  this.wait(30000L);
               } catch (Exception ex) {
                  ;
               }
            }
         }
      }
   }

   static {
      // Starting values for the shared state, so a new canvas starts on the splash with no menu,
      // alert or camera test pending.
      totalImages = 0;
      loadedImages = 0;
      busy = false;
      splashShowing = true;
      cameraRunning = false;
      cameraStep = 1;
      cameraProgress = 1;
      msnEnabled = false;
      yahooEnabled = false;
      aimEnabled = false;
      msnSavePassword = false;
      yahooSavePassword = false;
      aimSavePassword = false;
      showOfflineContacts = false;
      roomPage = 1;
      userAgent = null;
      cameraSize = 0;
      announcement = null;
      announcementType = 1;
      pendingAlert = null;
      pendingAlertType = 1;
      mailUrl = null;
      smsText = null;
      loggedIn = false;
      menuLocked = false;
      focusOpensPage = false;
      loadStep = 0;
      imageCache = new Hashtable();
      formState = 0;
      smsPrefix = "";
      callbackNumber = "";
      acceptPending = false;
      sharePending = false;
      lastInput = "";
      scrapbookUrl = null;
      announcementUrl = null;
      accountUrl = null;
      communityUrl = null;
      profileUrl = null;
      mailLink = null;
      mailCount = 0;
      amountLabel = "Amount (AUD$)";
      // Created here so that the constructor can set its font before any paint.
      measureGraphics = Image.createImage(1, 1).getGraphics();
   }

   /**
    * Puts the static state back as it was before the MIDlet ran.
    */
   public static void cleanup() {
      // Besides the values set in the static block, this clears those set by the constructor
      // (screen size, bar, fonts, current user, screen id) and swaps in a new empty image cache,
      // so the next canvas must load the splash again. measureGraphics is kept.
      screenWidth = 0;
      screenHeight = 0;
      barTop = 0;
      barHeight = 0;
      currentUser = null;
      connected = false;
      screenId = 0;
      smallFont = null;
      largeFont = null;
      totalImages = 0;
      loadedImages = 0;
      busy = false;
      splashShowing = true;
      cameraRunning = false;
      cameraStep = 1;
      cameraProgress = 1;
      msnEnabled = false;
      yahooEnabled = false;
      aimEnabled = false;
      msnSavePassword = false;
      yahooSavePassword = false;
      aimSavePassword = false;
      showOfflineContacts = false;
      roomPage = 1;
      userAgent = null;
      cameraSize = 0;
      announcement = null;
      announcementType = 1;
      pendingAlert = null;
      pendingAlertType = 1;
      mailUrl = null;
      smsText = null;
      loggedIn = false;
      menuLocked = false;
      focusOpensPage = false;
      loadStep = 0;
      imageCache = new Hashtable();
      formState = 0;
      smsPrefix = "";
      callbackNumber = "";
      acceptPending = false;
      sharePending = false;
      lastInput = "";
      scrapbookUrl = null;
      announcementUrl = null;
      accountUrl = null;
      communityUrl = null;
      profileUrl = null;
      mailLink = null;
      mailCount = 0;
      amountLabel = "Amount (AUD$)";
   }
}
