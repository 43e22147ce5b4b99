/*
 * Base class for the network tests. Before the class it starts a ChatServer and points the HTTP
 * proxy properties at it. Before each test it restarts that server and launches the Main MIDlet,
 * keeping the MIDlet and its ChatCanvas. The helpers drive the client by key presses and command
 * labels, then poll its state through waitFor or seek; many of them read private fields and
 * methods by reflection. Higher steps build on lower ones: signInToList chains chooseHttp, signIn
 * and toContactList, and edit chains focus, the Edit command and type.
 */
package app.network;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.launcher.Launcher;

import app.Midlets;
import app.ui.PeerClient;
import app.network.com.projectgoth.Roshan.Main;
import chatserver.ChatServer;

/**
 * Runs the network MIDlet as Main creates it, in MicroEmulator Headless, against the chat server
 * stand-in on free ports (HTTP through the proxy settings), with the steps the tests share.
 */
public abstract class NetworkTest {
    /**
     * Shared by all tests of a class, but replaced by freshServer before each test, so tests
     * should read it only after startClient.
     */
    protected static ChatServer server;
    protected MIDlet midlet;
    protected ChatCanvas screen;

    @BeforeClass
    public static void startServer() throws Exception {
        // The proxy port is set to the HTTP port this server reports, so the client's HTTP
        // requests go to it.
        server = ChatServer.start(0, 0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        // Set for the whole JVM before any client starts.
        System.setProperty("supports.video.capture", "true");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startClient() throws Exception {
        // Each test gets a new server, so server-side state from the previous test does not carry
        // over; freshServer also moves the proxy port to the new server.
        freshServer();
        midlet = Midlets.start(Main.class.getName());
        // The cast expects the first displayable Main shows to be the ChatCanvas; every helper
        // below works through this screen.
        screen = (ChatCanvas) Midlets.current(midlet);
    }

    /**
     * Stops the client's UI thread through its private uiThread field before stopping the MIDlet,
     * so that thread does not go on into the next test. restart also calls this.
     */
    @After
    @SuppressWarnings("deprecation")
    public void stopClient() throws Exception {
        ((Thread) privateField(screen, ChatCanvas.class, "uiThread")).stop();
        Midlets.stop(midlet);
    }

    /**
     * Polls the condition for up to 10 seconds. Before each check it repaints the canvas whenever
     * the canvas is the current displayable, and a condition that throws counts as not yet met. On
     * timeout, state() is added to the failure message.
     */
    protected void waitFor(Midlets.Condition condition) throws Exception {
        try {
            Midlets.waitUntil(() -> {
                if (Midlets.current(midlet) == screen) {
                    Midlets.paint(midlet);
                }
                try {
                    return condition.holds();
                } catch (RuntimeException e) {
                    return false; // read half changed by the client's threads
                }
            }, 10000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ": " + state(), e);
        }
    }

    /**
     * screenState is static and read from the class, while the menu state comes from this test's
     * screen.
     */
    protected String state() {
        return "screen " + ChatCanvas.screenState + " menu " + screen.getMenuState() + " shown " + Midlets.current(midlet);
    }

    /**
     * Converts a game action such as Canvas.DOWN into the key code this canvas maps it to, then
     * sends that key.
     */
    protected void press(int gameAction) {
        Midlets.key(midlet, screen.getKeyCode(gameAction));
    }

    /**
     * Returns true once position differs from its value before the press; Objects.equals lets null
     * positions compare. Returns false if it stays the same for 2 seconds, which seek reads as the
     * end of the list in that direction.
     */
    protected boolean step(int gameAction, Callable<?> position) throws Exception {
        Object before = position.call();
        press(gameAction);
        try {
            Midlets.waitUntil(() -> !Objects.equals(before, position.call()), 2000);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /**
     * Walks down first, then up, with up to 40 steps each way, checking found before each step. A
     * direction ends early when a step does not move. Example: if the target is above the start,
     * the down presses run until the position stops changing, then the up presses pass the start
     * and reach the target. Fails with state() once both directions are used up.
     */
    protected void seek(Callable<Boolean> found, Callable<?> position, String what) throws Exception {
        for (int key : new int[] {Canvas.DOWN, Canvas.UP}) {
            for (int i = 0; i < 40; i++) {
                if (found.call()) {
                    return;
                }
                if (!step(key, position)) {
                    break;
                }
            }
        }
        throw new AssertionError("no " + what + ": " + state());
    }

    /**
     * Any exception from the command lookup counts as not shown, so this can sit inside waitFor
     * conditions.
     */
    protected boolean shows(String label) {
        try {
            return Midlets.hasCommand(midlet, label);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each attempt waits for the label before invoking the command. Failures are retried, six
     * tries in all (attempts 0 to 5), and the sixth failure is rethrown.
     */
    protected void command(String label) throws Exception {
        for (int attempt = 0;; attempt++) {
            waitFor(() -> shows(label));
            try {
                Midlets.command(midlet, label);
                return;
            } catch (Exception | AssertionError e) {
                if (attempt == 5) {
                    throw e;
                }
            }
        }
    }

    /**
     * The declaring class must be given, because getDeclaredField does not search superclasses.
     */
    protected static Object privateField(Object owner, Class<?> declaringClass, String name) throws Exception {
        Field field = declaringClass.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    protected DialogForm form() {
        // In screen state 8 the popup form is the one read; otherwise it is the current screen's
        // form.
        return ChatCanvas.screenState == 8 ? screen.popupScreen : screen.currentScreen;
    }

    protected void focus(String label) throws Exception {
        // Waits until the form's state matches the screen state, so a form left from the previous
        // screen is not searched.
        waitFor(() -> form() != null && form().state == ChatCanvas.screenState);
        int target = -1;
        // Keeps the last matching field and skips paragraphs, so a paragraph with the same label
        // is never the target.
        for (int i = 0; i < form().size(); i++) {
            if (label.equals(form().labelAt(i)) && form().fieldType(i) != DialogForm.PARAGRAPH) {
                target = i;
            }
        }
        // At most 30 steps toward the target; a step that does not move is not an error here,
        // because the check below decides.
        for (int i = 0; i < 30 && target >= 0 && form().getSelected() != target; i++) {
            step(form().getSelected() < target ? Canvas.DOWN : Canvas.UP, () -> form().getSelected());
        }
        if (target < 0 || form().getSelected() != target) {
            throw new AssertionError("no field " + label + ": " + state());
        }
    }

    protected String field(String label) {
        // Reads only the current screen's form, never a popup, and returns the first field with
        // the label.
        DialogForm form = screen.currentScreen;
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.labelAt(i))) {
                return form.valueAt(i);
            }
        }
        throw new AssertionError("no field " + label + ": " + state());
    }

    protected void type(String text) throws Exception {
        enter(text);
        waitFor(() -> Midlets.current(midlet) == screen);
    }

    /**
     * Waits for a shown TextBox, sets its text and confirms with Continue, then waits until
     * another displayable is shown. Unlike type, it does not require that displayable to be the
     * canvas.
     */
    protected void enter(String text) throws Exception {
        waitFor(() -> Midlets.current(midlet) instanceof TextBox && Midlets.current(midlet).isShown());
        TextBox box = (TextBox) Midlets.current(midlet);
        box.setString(text);
        command("Continue");
        waitFor(() -> Midlets.current(midlet) != box && Midlets.current(midlet).isShown());
    }

    protected void edit(String label, String text) throws Exception {
        focus(label);
        command("Edit");
        type(text);
    }

    protected void act(String label) throws Exception {
        focus(label);
        press(Canvas.FIRE);
    }

    /**
     * Edit is sent only when the box differs from the wanted state, and the wait confirms the
     * flip, so calling this twice is harmless.
     */
    protected void setChecked(String label, boolean checked) throws Exception {
        focus(label);
        DialogForm form = screen.currentScreen;
        if (form.isChecked(form.getSelected()) != checked) {
            command("Edit");
            waitFor(() -> form.isChecked(form.getSelected()) == checked);
        }
    }

    /**
     * Calls the canvas's private currentDialog method; the result can be null when no dialog is
     * up, which indexOf allows.
     */
    protected PopupMenu currentDialog() throws Exception {
        Method active = ChatCanvas.class.getDeclaredMethod("currentDialog");
        active.setAccessible(true);
        return (PopupMenu) active.invoke(screen);
    }

    protected static String message(PopupMenu menu) throws Exception {
        return (String) privateField(menu, PopupMenu.class, "message");
    }

    protected String message() throws Exception {
        return message(currentDialog());
    }

    protected static String title(PopupMenu menu) throws Exception {
        return (String) privateField(menu, PopupMenu.class, "title");
    }

    /**
     * Waits for the given menu state, then returns the message of the dialog that is open.
     */
    protected String dialog(int state) throws Exception {
        waitFor(() -> screen.getMenuState() == state);
        return message();
    }

    /**
     * A null menu counts as empty and gives -1.
     */
    protected static int indexOf(PopupMenu menu, String label) {
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (label.equals(menu.labelAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First waits until the item exists in the dialog, then seeks with the selected index as the
     * position.
     */
    protected void highlight(String item) throws Exception {
        waitFor(() -> indexOf(currentDialog(), item) >= 0);
        seek(() -> item.equals(currentDialog().labelAt(currentDialog().selectedIndex())),
                () -> currentDialog().selectedIndex(), "menu item " + item);
    }

    protected void choose(String item) throws Exception {
        highlight(item);
        command("Select");
    }

    /**
     * Any non-zero menu state counts as the menu being open before the item is chosen.
     */
    protected void menu(String item) throws Exception {
        command("Menu");
        waitFor(() -> screen.getMenuState() > 0);
        choose(item);
    }

    /**
     * Rows of target type 1 are read as contacts; returns null when no contact with that display
     * name is listed.
     */
    protected Contact listed(String name) {
        for (int i = 0; i < screen.contactTree.getItemCount(); i++) {
            ItemRef row = screen.contactTree.getItem(i);
            if (row.getTargetType() == 1 && name.equals(row.asContact().getDisplayName())) {
                return row.asContact();
            }
        }
        return null;
    }

    protected void selectRow(Predicate<ItemRef> row) throws Exception {
        seek(() -> {
            // An index with no row gives null, which counts as not found.
            ItemRef selected = screen.contactTree.getItem(screen.contactTree.getSelectedIndex());
            return selected != null && row.test(selected);
        }, () -> screen.contactTree.getSelectedIndex(), "such row in the contact list");
    }

    protected void selectContact(String name) throws Exception {
        selectRow(row -> row.getTargetType() == 1 && name.equals(row.asContact().getDisplayName()));
    }

    /**
     * Rows of type 0 are read through asGroup.
     */
    protected void selectGroup(String name) throws Exception {
        selectRow(row -> row.getTargetType() == 0 && name.equals(row.asGroup().getName()));
    }

    protected void openChat(String name) throws Exception {
        // Waits until the contact is listed with a status other than 99 before selecting it.
        waitFor(() -> listed(name) != null && listed(name).getMig33Status() != 99);
        selectContact(name);
        press(Canvas.FIRE);
        // The chat counts as open when screen state is 6 and the selected chat tab's title is the
        // contact's name.
        waitFor(() -> ChatCanvas.screenState == 6 && name.equals(chat().getTitle()));
    }

    protected ChatMember chat() {
        return screen.chatTabs.getItem(screen.chatTabs.getSelected());
    }

    protected static List<String> lines(ChatMember chat) throws Exception {
        List<String> texts = new ArrayList<>();
        // Copies the Vector before iterating, since the client's threads may add lines meanwhile.
        // Each line is an Object array: element 2 is the text, and a non-null element 1 is put in
        // front with ": ". For example, {x, "bob", "hi"} gives "bob: hi" and {x, null, "hi"} gives
        // "hi".
        for (Object line : new ArrayList<Object>((Vector) privateField(chat, ChatMember.class, "lines"))) {
            Object[] fields = (Object[]) line;
            texts.add(fields[1] == null ? (String) fields[2] : fields[1] + ": " + fields[2]);
        }
        return texts;
    }

    protected void awaitLine(String text) throws Exception {
        waitFor(() -> chat() != null && lines(chat()).contains(text));
    }

    /**
     * Here the text box is confirmed with Send, and the wait ends only when the canvas is current
     * and shown again.
     */
    protected void write(String text) throws Exception {
        command("Write");
        waitFor(() -> Midlets.current(midlet) instanceof TextBox && Midlets.current(midlet).isShown());
        ((TextBox) Midlets.current(midlet)).setString(text);
        command("Send");
        waitFor(() -> Midlets.current(midlet) == screen && screen.isShown());
    }

    /**
     * Leaves state 48 with Continue once loading has stopped, then on state 42 focuses the field
     * for the connection type and continues.
     */
    private void chooseConnection(String type) throws Exception {
        waitFor(() -> ChatCanvas.screenState == 48 && !ChatCanvas.loading);
        command("Continue");
        waitFor(() -> ChatCanvas.screenState == 42);
        focus(type);
        command("Continue");
    }

    protected void chooseHttp() throws Exception {
        chooseConnection("HTTP");
        // The HTTP path ends on state 15 with no menu open, which is where signIn starts.
        waitFor(() -> ChatCanvas.screenState == 15 && screen.getMenuState() == 0);
    }

    /**
     * The Manual path opens a state 13 form, whose Server and Port fields get localhost and the
     * given port before Continue is sent from the Connect field.
     */
    protected void manualTcp(int port) throws Exception {
        chooseConnection("Manual");
        waitFor(() -> ChatCanvas.screenState == 13);
        edit("Server", "localhost");
        edit("Port", String.valueOf(port));
        focus("Connect");
        command("Continue");
    }

    protected void signIn(String user, String password) throws Exception {
        edit("Username", user);
        edit("Password", password);
        act("Login");
    }

    /**
     * Same steps as signIn, with the Save Password check box set before Login.
     */
    protected void signIn(String user, String password, boolean savePassword) throws Exception {
        edit("Username", user);
        edit("Password", password);
        setChecked("Save Password", savePassword);
        act("Login");
    }

    /**
     * Always uses the password secret.
     */
    protected void signInToList(String user) throws Exception {
        chooseHttp();
        signIn(user, "secret");
        toContactList();
    }

    /** The contact list, once the login's steps are done (the list shows for a moment before the announcement). */
    private boolean onContactList() {
        return ChatCanvas.screenState == 10 && screen.getMenuState() == 0 && screen.loginState == 4
                && screen.contactTree.getGroups().size() > 0 && shows("Menu");
    }

    protected void toContactList() throws Exception {
        // Up to 10 rounds. Each round waits for the contact list, a fully loaded page (state 47
        // with load stage 3) or state 22. A page is closed, state 22 is left with Back, and
        // reaching the list ends the loop. The wait at the end of a round keeps the next round
        // from seeing the same screen again.
        for (int i = 0; i < 10; i++) {
            waitFor(() -> onContactList() || (ChatCanvas.screenState == 47 && ChatCanvas.loadStage == 3)
                    || ChatCanvas.screenState == 22);
            int shown = ChatCanvas.screenState;
            if (shown == 47) {
                closePage();
            } else if (shown == 22) {
                command("Back");
            } else {
                break;
            }
            waitFor(() -> ChatCanvas.screenState != shown);
        }
        // Checked again because ten rounds can end without the list having been reached.
        waitFor(this::onContactList);
    }

    /**
     * While menuLocked is set, the page's command is Back, otherwise Close. Each try waits up to 2
     * seconds for the screen state or menuLocked to change. A timeout just leads to the next try,
     * at most 10, and the loop stops once the state differs from the page.
     */
    protected void closePage() throws Exception {
        int page = ChatCanvas.screenState;
        for (int i = 0; i < 10 && ChatCanvas.screenState == page; i++) {
            boolean selecting = ChatCanvas.menuLocked;
            command(selecting ? "Back" : "Close");
            try {
                Midlets.waitUntil(() -> ChatCanvas.screenState != page || ChatCanvas.menuLocked != selecting, 2000);
            } catch (AssertionError e) {
            }
        }
    }

    protected void signOut() throws Exception {
        menu("Exit");
        // Exit is done when the emulator's current MIDlet is no longer this one.
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
    }

    /**
     * Expects the emulator to have fallen back to its Launcher. It then stops this client and has
     * the emulator start the MIDlet again, waiting up to 20 seconds for a different MIDlet showing
     * a ChatCanvas before replacing midlet and screen.
     */
    protected void restart() throws Exception {
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 10000);
        MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        stopClient();
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != launcher
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof ChatCanvas, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = (ChatCanvas) Midlets.current(midlet);
    }

    /**
     * Returns record 1 as UTF-8 text, or null when the store does not exist or is empty. The store
     * is opened without being created, and it is closed even if reading fails.
     */
    protected static String record(String store) throws Exception {
        RecordStore records;
        try {
            records = RecordStore.openRecordStore(store, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            return records.getNumRecords() == 0 ? null : new String(records.getRecord(1), "UTF-8");
        } finally {
            records.closeRecordStore();
        }
    }

    /**
     * Only the proxy port is updated, since the proxy host stays localhost.
     */
    protected void freshServer() throws Exception {
        server.stop();
        server = ChatServer.start(0, 0);
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
    }

    protected void storeIm(String user, int im, String name) throws Exception {
        // Picks a base field id by im: 2 gives 15, 4 gives 18, and anything else gives 21. Fields
        // base, base+1 and base+2 carry the name, the password pw and a zero byte.
        int field = im == 2 ? 15 : im == 4 ? 18 : 21;
        // A separate PeerClient signs in as the user, sends packet type 906 and waits for a type
        // 908 reply; try-with-resources then closes it.
        try (PeerClient self = PeerClient.signIn(server, user)) {
            self.send(new ChatServer.Packet(906).add(field, name).add(field + 1, "pw").addByte(field + 2, 0));
            self.await(p -> p.type == 908);
        }
    }

    /**
     * Done once the menu state is 24.
     */
    protected void accountMenu(String service) throws Exception {
        menu("Other IM");
        choose(service);
        waitFor(() -> screen.getMenuState() == 24);
    }

    protected void signInToIm(String service) throws Exception {
        accountMenu(service);
        choose("Sign In");
        waitFor(() -> screen.getMenuState() == 0 && ChatCanvas.screenState == 10);
    }
}
