package app.ui;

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
import app.ui.com.projectgoth.Roshan.Main;
import chatserver.ChatServer;

/**
 * Runs the ui MIDlet as Main creates it, in MicroEmulator Headless, against the chat server
 * stand-in on free ports; the client reaches the server's HTTP side through the proxy settings.
 * It holds the steps the ui tests share: soft keys, forms, menus and dialogs, the contact list,
 * chats, signing in and out, a restart of the MIDlet and the record stores.
 */
public abstract class UiTest {
    protected static ChatServer server;
    protected MIDlet midlet;
    protected MainScreen screen;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 for both sides takes free ports, read back through httpPort and tcpPort.
        server = ChatServer.start(0, 0);
        // The client's HTTP requests go through the proxy, so they reach the server's HTTP port
        // whatever host they name.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        System.setProperty("supports.video.capture", "true");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startClient() throws Exception {
        midlet = Midlets.start(Main.class.getName());
        screen = (MainScreen) Midlets.current(midlet);
    }

    /**
     * Ends the canvas's own thread, as the end of the phone's VM would (it reads the statics, so a
     * left-over one would act for the next start), and ends the MIDlet through its exit, which
     * puts the ui classes' static state back.
     */
    @After
    @SuppressWarnings("deprecation")
    public void stopClient() throws Exception {
        ((Thread) privateField(screen, MainScreen.class, "uiThread")).stop();
        Midlets.stop(midlet);
    }

    // ---------------------------------------------------------------- waiting, keys, soft keys

    /**
     * Waits until the condition holds, painting the screen meanwhile as the phone would; on time
     * out the failure tells what the client shows.
     */
    protected void waitFor(Midlets.Condition condition) throws Exception {
        // Keeps the last runtime exception the condition threw, to add to a time-out failure; an
        // array so the lambda can write it.
        RuntimeException[] last = new RuntimeException[1];
        try {
            Midlets.waitUntil(() -> {
                // Paints only while the canvas is shown, not over a text box or another
                // displayable.
                if (Midlets.current(midlet) == screen) {
                    Midlets.paint(midlet);
                }
                try {
                    return condition.holds();
                } catch (RuntimeException e) {
                    // the list or screen was read half changed by the client's threads
                    last[0] = e;
                    return false;
                }
            }, 10000);
        } catch (AssertionError e) {
            // The time-out message gets the client's state added.
            AssertionError failure = new AssertionError(e.getMessage() + ": " + state(), e);
            if (last[0] != null) {
                failure.addSuppressed(last[0]);
            }
            throw failure;
        }
    }

    /** What the client shows, for failure messages. */
    protected String state() {
        try {
            FormScreen form = screen.currentForm;
            Menu menu = activeMenu();
            return "screen " + MainScreen.screenCode + " menu " + screen.getMenuState() + " splash "
                    + MainScreen.loadingSplash + " form " + (form == null ? null : form.code + "/"
                    + form.getFieldLabel(form.getFocusedIndex())) + " shown " + Midlets.current(midlet) + " message "
                    + (menu == null ? null : message(menu)) + " page " + MainScreen.loadState + " selecting "
                    + MainScreen.selectionActive + " input " + MainScreen.inputMode;
        } catch (Exception | Error e) {
            // state is built inside failure messages, so it must not throw; it falls back to the
            // screen code and the error.
            return "screen " + MainScreen.screenCode + " (" + e + ")";
        }
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    protected void press(int gameAction) {
        Midlets.key(midlet, screen.getKeyCode(gameAction));
    }

    /**
     * Presses the key and waits (up to 2 s) until what it should move has moved, so that a busy
     * machine does not make the next press pass the target; false if it did not move (an end).
     */
    protected boolean step(int gameAction, Callable<?> position) throws Exception {
        // position must give a value compared with equals that changes with each handled key.
        Object before = position.call();
        press(gameAction);
        try {
            // No change within 2 s means the key did nothing: the list or form is at its end.
            Midlets.waitUntil(() -> !Objects.equals(before, position.call()), 2000);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Presses DOWN until found holds, then UP when DOWN came to the end, one handled key at a time. */
    protected void seek(Callable<Boolean> found, Callable<?> position, String what) throws Exception {
        // DOWN first, then UP from wherever DOWN stopped; at most 40 presses each way.
        for (int key : new int[] {Canvas.DOWN, Canvas.UP}) {
            for (int i = 0; i < 40; i++) {
                if (found.call()) {
                    return;
                }
                // A press that moved nothing ends this direction.
                if (!step(key, position)) {
                    break;
                }
            }
        }
        throw new AssertionError("no " + what + ": " + state());
    }

    /** Whether the screen shows the soft-key command; false while a paint changes the commands under the look-up. */
    protected boolean shows(String label) {
        try {
            return Midlets.hasCommand(midlet, label);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Chooses a soft-key command once the screen shows it; tried again when it went missing between
     * seeing and choosing it, as every paint takes the soft-key commands off and on again.
     */
    protected void command(String label) throws Exception {
        // Up to six tries; the sixth failure is thrown.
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

    /** A private field's value (MainScreen, Menu, ChatSession, the camera and the picker keep them). */
    protected static Object privateField(Object owner, Class<?> declaringClass, String name) throws Exception {
        // getDeclaredField finds only fields declared on that class, so the declaring class is
        // given rather than the owner's class.
        Field field = declaringClass.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // ---------------------------------------------------------------- forms and text boxes

    /** The form on show: the contact request's over the list (screen 8), else the screen's own. */
    protected FormScreen form() {
        return MainScreen.screenCode == 8 ? screen.overlayForm : screen.currentForm;
    }

    /** Moves the focus of the form on show up or down to the field with this label. */
    protected void focus(String label) throws Exception {
        // The form's code equals the screen code only once the form of the current screen is
        // shown.
        waitFor(() -> form() != null && form().code == MainScreen.screenCode);
        int target = -1;
        for (int i = 0; i < form().getFieldCount(); i++) {
            // The last match wins, and paragraphs are skipped, so a label also heading a paragraph
            // finds the field.
            if (label.equals(form().getFieldLabel(i)) && form().getFieldType(i) != FormScreen.PARAGRAPH) {
                target = i;
            }
        }
        // At most 30 steps, each toward the target; a step that moves nothing is tried again until
        // the limit.
        for (int i = 0; i < 30 && target >= 0 && form().getFocusedIndex() != target; i++) {
            step(form().getFocusedIndex() < target ? Canvas.DOWN : Canvas.UP, () -> form().getFocusedIndex());
        }
        if (target < 0 || form().getFocusedIndex() != target) {
            throw new AssertionError("no field " + label + ": " + state());
        }
    }

    /** Value of the field with this label on the form on show. */
    protected String field(String label) {
        // Reads currentForm, not form(), so the overlay of screen 8 is never read; the first match
        // is returned, while focus takes the last.
        FormScreen form = screen.currentForm;
        for (int i = 0; i < form.getFieldCount(); i++) {
            if (label.equals(form.getFieldLabel(i))) {
                return form.getFieldValue(i);
            }
        }
        throw new AssertionError("no field " + label + ": " + state());
    }

    /** Types into the text box on show and continues. */
    protected void type(String text) throws Exception {
        enter(text);
        // Unlike enter, expects the canvas back after the box.
        waitFor(() -> Midlets.current(midlet) == screen);
    }

    /** Types into the text box on show and continues, whatever shows next. */
    protected void enter(String text) throws Exception {
        // The emulator shows a new screen a moment after setCurrent: a key pressed before that is
        // lost, and a screen set back before that is shown over by the box.
        waitFor(() -> Midlets.current(midlet) instanceof TextBox && Midlets.current(midlet).isShown());
        TextBox box = (TextBox) Midlets.current(midlet);
        box.setString(text);
        command("Continue");
        // Waits until the box is gone and what replaced it is shown.
        waitFor(() -> Midlets.current(midlet) != box && Midlets.current(midlet).isShown());
    }

    /** Edits the form field with this label: Edit, type, Continue. */
    protected void edit(String label, String text) throws Exception {
        focus(label);
        command("Edit");
        type(text);
    }

    /** Focuses the form's action item and presses FIRE. */
    protected void act(String label) throws Exception {
        focus(label);
        press(Canvas.FIRE);
    }

    /** Ticks or clears the check box with this label on the form on show. */
    protected void setChecked(String label, boolean checked) throws Exception {
        focus(label);
        // The form is held once, so the wait below reads the form the Edit changed.
        FormScreen form = screen.currentForm;
        if (form.isFieldChecked(form.getFocusedIndex()) != checked) {
            command("Edit");
            // Edit toggles the box; waits until the form shows the new state.
            waitFor(() -> form.isFieldChecked(form.getFocusedIndex()) == checked);
        }
    }

    // ---------------------------------------------------------------- menus and dialogs

    /** The menu or dialog drawn over the screen now (MainScreen keeps the look-up private). */
    protected Menu activeMenu() throws Exception {
        Method active = MainScreen.class.getDeclaredMethod("activeMenu");
        active.setAccessible(true);
        return (Menu) active.invoke(screen);
    }

    protected static String message(Menu menu) throws Exception {
        return (String) privateField(menu, Menu.class, "message");
    }

    /** The text of the dialog on show. */
    protected String message() throws Exception {
        return message(activeMenu());
    }

    protected static String title(Menu menu) throws Exception {
        return (String) privateField(menu, Menu.class, "title");
    }

    /** Waits for a dialog (menu state 20 info, 21 error, 22 confirmation) and returns its text. */
    protected String dialog(int state) throws Exception {
        waitFor(() -> screen.getMenuState() == state);
        return message();
    }

    /** Index of the item with this label in the menu, or -1. */
    protected static int indexOf(Menu menu, String label) {
        // A null menu gives -1, so the check can run before any menu shows.
        for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
            if (label.equals(menu.getItemLabel(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for a menu holding the item and moves its selection there. */
    protected void highlight(String item) throws Exception {
        waitFor(() -> indexOf(activeMenu(), item) >= 0);
        // Found is tested by label, movement by the selected index.
        seek(() -> item.equals(activeMenu().getItemLabel(activeMenu().getSelectedIndex())),
                () -> activeMenu().getSelectedIndex(), "menu item " + item);
    }

    /** Moves the selection of the menu on show to the item and selects it. */
    protected void choose(String item) throws Exception {
        highlight(item);
        command("Select");
    }

    /** Opens the soft-key Menu of the row, chat or page on show and chooses the item. */
    protected void menu(String item) throws Exception {
        command("Menu");
        // A menu state above 0 means a menu is open over the screen.
        waitFor(() -> screen.getMenuState() > 0);
        choose(item);
    }

    // ---------------------------------------------------------------- contact list and chats

    /** The listed contact with this display name, or null. */
    protected ContactInfo listed(String name) {
        for (int i = 0; i < screen.contactList.getItemCount(); i++) {
            Payload row = screen.contactList.itemAt(i);
            // Only kind 1 rows are contacts; kind 0 rows are groups, as selectGroup reads them.
            if (row.getKind() == 1 && name.equals(row.asContact().getDisplayName())) {
                return row.asContact();
            }
        }
        return null;
    }

    /** Moves the list selection to the first row that matches. */
    protected void selectRow(Predicate<Payload> row) throws Exception {
        seek(() -> {
            // A null row, as with no selection, does not match.
            Payload selected = screen.contactList.itemAt(screen.contactList.getSelection());
            return selected != null && row.test(selected);
        }, () -> screen.contactList.getSelection(), "such row in the contact list");
    }

    /** Selects the contact row with this display name. */
    protected void selectContact(String name) throws Exception {
        selectRow(row -> row.getKind() == 1 && name.equals(row.asContact().getDisplayName()));
    }

    /** Selects the group row with this name. */
    protected void selectGroup(String name) throws Exception {
        selectRow(row -> row.getKind() == 0 && name.equals(row.asGroup().getName()));
    }

    /** Opens the chat with a listed contact once they show online (FIRE on the row runs Chat). */
    protected void openChat(String name) throws Exception {
        waitFor(() -> listed(name) != null && listed(name).getPresence() != 99);
        selectContact(name);
        press(Canvas.FIRE);
        waitFor(() -> MainScreen.screenCode == 6 && name.equals(chat().getTitle()));
    }

    /** The chat on show. */
    protected Contact chat() {
        return screen.rosterView.getContact(screen.rosterView.getSelection());
    }

    /** The texts of a chat's lines, oldest first, each "sender: text" or the notice. */
    protected static List<String> lines(Contact chat) throws Exception {
        List<String> texts = new ArrayList<>();
        // Copied before the loop, as the client's threads add lines meanwhile; each line holds the
        // sender at index 1, null for a notice, and the text at index 2.
        for (Object line : new ArrayList<Object>((Vector) privateField(chat, Contact.class, "lines"))) {
            Object[] fields = (Object[]) line;
            texts.add(fields[1] == null ? (String) fields[2] : fields[1] + ": " + fields[2]);
        }
        return texts;
    }

    /** Waits until the chat on show has a line equal to text. */
    protected void awaitLine(String text) throws Exception {
        waitFor(() -> chat() != null && lines(chat()).contains(text));
    }

    /** Writes a line into the chat on show and sends it. */
    protected void write(String text) throws Exception {
        command("Write");
        // Waits as enter does: a key pressed before the box is shown is lost.
        waitFor(() -> Midlets.current(midlet) instanceof TextBox && Midlets.current(midlet).isShown());
        ((TextBox) Midlets.current(midlet)).setString(text);
        command("Send");
        // Send returns to the canvas.
        waitFor(() -> Midlets.current(midlet) == screen && screen.isShown());
    }

    // ---------------------------------------------------------------- signing in and out

    /** From the first screen: Continue, then the connection type with this label. */
    private void chooseConnection(String type) throws Exception {
        waitFor(() -> MainScreen.screenCode == 48 && !MainScreen.loadingSplash);
        command("Continue");
        waitFor(() -> MainScreen.screenCode == 42);
        focus(type);
        command("Continue");
    }

    /** From the first screen: Continue, HTTP, then the login form. */
    protected void chooseHttp() throws Exception {
        chooseConnection("HTTP");
        // The screen code, no dialog and the login form itself must all hold before the form is
        // filled.
        waitFor(() -> MainScreen.screenCode == 15 && screen.getMenuState() == 0 && screen.currentForm.code == 15);
    }

    /** From the first screen: Continue, Manual; enters localhost and the port, then Connect. */
    protected void manualTcp(int port) throws Exception {
        chooseConnection("Manual");
        waitFor(() -> MainScreen.screenCode == 13);
        edit("Server", "localhost");
        edit("Port", String.valueOf(port));
        focus("Connect");
        command("Continue");
    }

    /** Fills the login form and presses Login. */
    protected void signIn(String user, String password) throws Exception {
        edit("Username", user);
        edit("Password", password);
        act("Login");
    }

    /** Fills the login form, sets Save Password and presses Login. */
    protected void signIn(String user, String password, boolean savePassword) throws Exception {
        edit("Username", user);
        edit("Password", password);
        setChecked("Save Password", savePassword);
        act("Login");
    }

    /** Signs in over HTTP (password "secret") and waits for the contact list. */
    protected void signInToList(String user) throws Exception {
        chooseHttp();
        signIn(user, "secret");
        toContactList();
    }

    /** The contact list, once the login's steps are done (the list shows for a moment before the announcement). */
    private boolean onContactList() {
        return MainScreen.screenCode == 10 && screen.getMenuState() == 0 && screen.loginStep == 4
                && screen.contactList.getGroups().size() > 0 && shows("Menu");
    }

    /**
     * After Login: closes the announcement page of an account's first login and skips an IM setup
     * form offered during login, then waits for the contact list.
     */
    protected void toContactList() throws Exception {
        // At most 10 announcement pages or setup forms are got past.
        for (int i = 0; i < 10; i++) {
            waitFor(() -> onContactList() || (MainScreen.screenCode == 47 && MainScreen.loadState == 3)
                    || MainScreen.screenCode == 22);
            // The screen code decides: the Menu command of the list comes and goes with each paint.
            int shown = MainScreen.screenCode;
            if (shown == 47) {
                closePage();
            } else if (shown == 22) {
                command("Back");
            } else {
                break;
            }
            // Waits for the page to go before looking again, so one page is not handled twice.
            waitFor(() -> MainScreen.screenCode != shown);
        }
        waitFor(this::onContactList);
    }

    /** Leaves the selected link if need be and closes the page with the Close soft key. */
    protected void closePage() throws Exception {
        int page = MainScreen.screenCode;
        // A soft key pressed while a paint has its command off is lost, so it is pressed again.
        for (int i = 0; i < 10 && MainScreen.screenCode == page; i++) {
            // A selected link takes Back first; Close is pressed once the selection is left.
            boolean selecting = MainScreen.selectionActive;
            command(selecting ? "Back" : "Close");
            try {
                Midlets.waitUntil(() -> MainScreen.screenCode != page || MainScreen.selectionActive != selecting, 2000);
            } catch (AssertionError e) {
                // pressed again
            }
        }
    }

    /** Menu, Exit on the contact list: logs out, then the MIDlet ends. */
    protected void signOut() throws Exception {
        menu("Exit");
        // Waits only for the MIDlet to change; restart waits further for the Launcher.
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
    }

    /**
     * Starts the MIDlet again after it ended, on the same emulator, as the phone's application
     * list would: its record stores are kept, its static state is what a new VM gives.
     */
    protected void restart() throws Exception {
        // The Launcher is current only once the MIDlet has ended.
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 10000);
        MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        // The old canvas thread is stopped and the MIDlet's exit run before the new start.
        stopClient();
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waits, up to 20 s, until a new MIDlet shows the canvas.
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != launcher
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MainScreen, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = (MainScreen) Midlets.current(midlet);
    }

    /** Record 1 of the client's record store, as text (null when the store does not exist). */
    protected static String record(String store) throws Exception {
        RecordStore records;
        try {
            records = RecordStore.openRecordStore(store, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            // RMS record ids start at 1; an empty store gives null, as a missing one does.
            return records.getNumRecords() == 0 ? null : new String(records.getRecord(1), "UTF-8");
        } finally {
            records.closeRecordStore();
        }
    }
}
