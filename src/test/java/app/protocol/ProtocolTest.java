package app.protocol;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.launcher.Launcher;

import app.Midlets;
import app.protocol.com.projectgoth.Roshan.Main;
import chatserver.ChatServer;

/**
 * Runs the protocol MIDlet as Main creates it, in MicroEmulator Headless, against a chat server
 * stand-in in its seed state on free ports (HTTP through the proxy), with the steps its tests share.
 */
public abstract class ProtocolTest {
    protected static ChatServer server;
    protected MIDlet midlet;
    protected ChatCanvas canvas;

    /**
     * A new server on free ports before each test. The field is static, so any server from an
     * earlier test is stopped first, and static helpers such as photoOf can reach it.
     */
    @Before
    public void startClient() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = ChatServer.start(0, 0);
        // With the proxy at the server's HTTP port, every HTTP request from the client reaches
        // that server, whatever host it names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        System.setProperty("supports.video.capture", "true");
        midlet = launch();
        canvas = (ChatCanvas) Midlets.current(midlet);
    }

    /**
     * Subclasses override this to start the MIDlet another way; the rest of the setup stays the
     * same.
     */
    protected MIDlet launch() throws Exception {
        return Midlets.start(Main.class.getName());
    }

    /** Ends the canvas's own thread, as the end of the phone's VM would, and ends the MIDlet through its exit. */
    @After
    @SuppressWarnings("deprecation")
    public void stopClient() throws Exception {
        ((Thread) field(canvas, ChatCanvas.class, "worker")).stop();
        Midlets.stop(midlet);
    }

    /** Waits until the condition holds, painting meanwhile as the phone would. */
    protected void waitFor(Midlets.Condition condition) throws Exception {
        try {
            Midlets.waitUntil(() -> {
                // Paints on each poll only while the canvas is the current displayable.
                if (Midlets.current(midlet) == canvas) {
                    Midlets.paint(midlet);
                }
                // A RuntimeException from the condition, such as a null or a wrong cast while the
                // state is changing, counts as not yet; checked exceptions are not caught here.
                try {
                    return condition.holds();
                } catch (RuntimeException e) {
                    return false;
                }
            }, 10000);
        } catch (AssertionError e) {
            // After 10 s the failure names the screen, menu, dialog and page stage it was stuck
            // in.
            throw new AssertionError(e.getMessage() + ": screen " + ChatCanvas.screenId + " menu "
                    + canvas.getMenuId() + " dialog " + ChatCanvas.dialogState + " page " + ChatCanvas.loadStage, e);
        }
    }

    /**
     * The owner is null for static fields; a wrong name throws a checked exception, which waitFor
     * does not swallow, so it fails at once instead of timing out.
     */
    protected static Object field(Object owner, Class<?> declaringClass, String name) throws Exception {
        Field field = declaringClass.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    protected void press(int gameAction) {
        Midlets.key(midlet, canvas.getKeyCode(gameAction));
    }

    /** Presses the key and waits (up to 2 s) until position changes; false if it did not. */
    protected boolean step(int gameAction, Callable<?> position) throws Exception {
        // Taken before the key press; Objects.equals lets a null position count as a position.
        Object before = position.call();
        press(gameAction);
        try {
            Midlets.waitUntil(() -> !Objects.equals(before, position.call()), 2000);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Presses DOWN until found holds, then UP when DOWN came to the end. */
    protected void seek(Callable<Boolean> found, Callable<?> position, String what) throws Exception {
        // found is checked before every press, so a match already under the cursor costs no keys.
        // A press that moves nothing ends the DOWN pass early. At most 40 presses each way.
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
        throw new AssertionError("no " + what);
    }

    protected boolean shows(String label) {
        try {
            return Midlets.hasCommand(midlet, label);
        } catch (Exception e) {
            return false;
        }
    }

    /** Chooses a soft-key command once shown; again if a paint took it off meanwhile. */
    protected void command(String label) throws Exception {
        // Up to six attempts (0 to 5), each waiting up to 10 s for the label; the sixth failure is
        // rethrown.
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

    // ---------------------------------------------------------------- forms and text boxes

    protected FormPage form() {
        // On screen 8 the popup page is the form in use; on any other screen the current page is.
        return ChatCanvas.screenId == 8 ? canvas.popupPage : canvas.currentPage;
    }

    protected void waitForScreen(int id) throws Exception {
        // The screen must match and no menu may be open (menu id 0).
        waitFor(() -> ChatCanvas.screenId == id && canvas.getMenuId() == 0);
    }

    /** Moves the focus of the form on show to the field with this label. */
    protected void focus(String label) throws Exception {
        // Waits for the form that belongs to the shown screen, so fields are not read from a page
        // left over.
        waitFor(() -> form() != null && form().screenId == ChatCanvas.screenId);
        int target = -1;
        // No break: the last field with this label wins, and paragraphs are never focused.
        for (int i = 0; i < form().getFieldCount(); i++) {
            if (label.equals(form().getFieldLabel(i)) && form().getFieldKind(i) != FormPage.PARAGRAPH) {
                target = i;
            }
        }
        // A press that moves nothing is simply tried again, up to 30 presses in all.
        for (int i = 0; i < 30 && target >= 0 && form().getFocusIndex() != target; i++) {
            step(form().getFocusIndex() < target ? Canvas.DOWN : Canvas.UP, () -> form().getFocusIndex());
        }
        if (target < 0 || form().getFocusIndex() != target) {
            throw new AssertionError("no field " + label);
        }
    }

    protected String value(String label) {
        // Unlike focus, the first field with the label is used, paragraphs included.
        for (int i = 0; i < form().getFieldCount(); i++) {
            if (label.equals(form().getFieldLabel(i))) {
                return form().getFieldValue(i);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Types into the text box on show and continues, whatever shows next. */
    protected void enter(String text) throws Exception {
        waitFor(() -> Midlets.current(midlet) instanceof TextBox && Midlets.current(midlet).isShown());
        TextBox box = (TextBox) Midlets.current(midlet);
        box.setString(text);
        command("Continue");
        // Waits until something other than this box is shown, so the next step does not find the
        // same box again.
        waitFor(() -> Midlets.current(midlet) != box && Midlets.current(midlet).isShown());
    }

    protected void edit(String label, String text) throws Exception {
        focus(label);
        command("Edit");
        enter(text);
    }

    /** Focuses an action of the form and chooses Continue. */
    protected void act(String label) throws Exception {
        focus(label);
        command("Continue");
    }

    protected void setChecked(String label, boolean checked) throws Exception {
        focus(label);
        FormPage form = form();
        // Edit is chosen only when the state differs, and the wait expects it to flip the box.
        if (form.isChecked(form.getFocusIndex()) != checked) {
            command("Edit");
            waitFor(() -> form.isChecked(form.getFocusIndex()) == checked);
        }
    }

    // ---------------------------------------------------------------- menus and dialogs

    protected MenuForm activeMenu() throws Exception {
        Method active = ChatCanvas.class.getDeclaredMethod("getActiveMenu");
        active.setAccessible(true);
        return (MenuForm) active.invoke(canvas);
    }

    protected String message() throws Exception {
        return (String) field(activeMenu(), MenuForm.class, "message");
    }

    /** Waits for a dialog (menu 20 info, 21 error, 22 confirmation) and returns its text. */
    protected String dialog(int id) throws Exception {
        waitFor(() -> canvas.getMenuId() == id);
        return message();
    }

    protected static int indexOf(MenuForm menu, String label) {
        // A null menu gives -1, so waits on a menu not yet open keep polling.
        for (int i = 0; menu != null && i < menu.getSize(); i++) {
            if (label.equals(menu.getItemLabel(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the selection of the menu on show to the item. */
    protected void highlight(String item) throws Exception {
        // The item must be listed before the selection can be moved to it.
        waitFor(() -> indexOf(activeMenu(), item) >= 0);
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
        // Any menu id above 0 counts as the menu being open.
        waitFor(() -> canvas.getMenuId() > 0);
        choose(item);
    }

    // ---------------------------------------------------------------- contact list and chats

    protected int row(String name) {
        ContactList list = canvas.rosterModel;
        for (int i = 0; i < list.getSize(); i++) {
            UnionHolder item = list.getItem(i);
            // Group rows (type 0) match by group name and contact rows (type 1) by display name;
            // the first matching row wins.
            if ((item.getType() == 0 && name.equals(item.asGroup().getName()))
                    || (item.getType() == 1 && name.equals(item.asContact().getDisplayName()))) {
                return i;
            }
        }
        return -1;
    }

    protected Buddy contact(String name) {
        int row = row(name);
        // null when no row has the name or the row is not a contact.
        return row < 0 || canvas.rosterModel.getItem(row).getType() != 1 ? null
                : canvas.rosterModel.getItem(row).asContact();
    }

    protected void select(String name) throws Exception {
        seek(() -> canvas.rosterModel.getSelectedIndex() == row(name), () -> canvas.rosterModel.getSelectedIndex(),
                "row " + name);
    }

    /** Opens the chat with a listed contact once they show online (FIRE on the row runs Chat). */
    protected void openChat(String name) throws Exception {
        waitFor(() -> contact(name) != null && contact(name).getStatus() != 99);
        select(name);
        press(Canvas.FIRE);
        waitFor(() -> ChatCanvas.screenId == 6 && chat() != null && name.equals(chat().getTitle()));
    }

    protected RoomMember chat() {
        return canvas.rosterView.getMember(canvas.rosterView.getFocusIndex());
    }

    /** Each "sender: text" or the notice. */
    protected static List<String> lines(RoomMember chat) throws Exception {
        List<String> texts = new ArrayList<>();
        // Iterates over a copy of the vector, so lines added while this runs do not disturb the
        // loop. A null sender in fields[1] marks a notice, given as fields[2] alone.
        for (Object line : new ArrayList<Object>((Vector) field(chat, RoomMember.class, "lines"))) {
            Object[] fields = (Object[]) line;
            texts.add(fields[1] == null ? (String) fields[2] : fields[1] + ": " + fields[2]);
        }
        return texts;
    }

    protected void awaitLine(String text) throws Exception {
        waitFor(() -> chat() != null && lines(chat()).contains(text));
    }

    protected void write(String text) throws Exception {
        command("Write");
        waitFor(() -> Midlets.current(midlet) instanceof TextBox && Midlets.current(midlet).isShown());
        ((TextBox) Midlets.current(midlet)).setString(text);
        command("Send");
        waitFor(() -> Midlets.current(midlet) == canvas && canvas.isShown());
    }

    // ---------------------------------------------------------------- signing in and out

    /** From the first screen: Continue, then the connection type with this label. */
    protected void connection(String type) throws Exception {
        waitFor(() -> ChatCanvas.screenId == 48 && !ChatCanvas.loading);
        command("Continue");
        waitForScreen(42);
        act(type);
    }

    protected void chooseHttp() throws Exception {
        connection("HTTP");
        waitForScreen(15);
    }

    /** From the first screen: Manual with localhost and the port, then Connect. */
    protected void manualTcp(int port) throws Exception {
        connection("Manual");
        waitForScreen(13);
        edit("Server", "localhost");
        edit("Port", String.valueOf(port));
        act("Connect");
    }

    protected void signIn(String user, String password) throws Exception {
        edit("Username", user);
        edit("Password", password);
        act("Login");
    }

    protected void signInToList(String user) throws Exception {
        chooseHttp();
        signIn(user, "secret");
        toContactList();
    }

    /** The contact list, once the login's steps are done (the list shows for a moment before the announcement). */
    private boolean onContactList() {
        // All of these must hold together: the list can be on screen before the login's steps
        // finish and the announcement appears.
        return ChatCanvas.screenId == 10 && canvas.getMenuId() == 0 && canvas.connectStage == 4
                && canvas.rosterModel.getGroups().size() > 0
                && shows("Menu");
    }

    /** After Login: closes a first login's announcement page, then waits for the list. */
    protected void toContactList() throws Exception {
        // Either the list or the announcement page can come first.
        waitFor(() -> onContactList() || (ChatCanvas.screenId == 47 && ChatCanvas.loadStage == 3));
        if (ChatCanvas.screenId == 47) {
            closePage();
        }
        waitFor(this::onContactList);
    }

    /** Leaves the selected link if need be and closes the page with the Close soft key. */
    protected void closePage() throws Exception {
        int page = ChatCanvas.screenId;
        // Up to 10 rounds while the screen stays the same. While a link is selected the soft key
        // reads Back and only leaves the selection, so Close comes in a later round.
        for (int i = 0; i < 10 && ChatCanvas.screenId == page; i++) {
            boolean selecting = ChatCanvas.menuLocked;
            command(selecting ? "Back" : "Close");
            try {
                Midlets.waitUntil(() -> ChatCanvas.screenId != page || ChatCanvas.menuLocked != selecting, 2000);
            } catch (AssertionError e) {
                // pressed again
            }
        }
    }

    /** Menu, Exit on the contact list: logs out, then the MIDlet ends. */
    protected void signOut() throws Exception {
        menu("Exit");
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 10000);
    }

    /** Starts the MIDlet again after it ended, as the phone would. */
    protected void restart() throws Exception {
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 10000);
        MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        // The old worker thread and MIDlet are stopped before initMIDlet starts a new one.
        stopClient();
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != launcher
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof ChatCanvas, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (ChatCanvas) Midlets.current(midlet);
        // Not ready until loading has ended and the screen id is no longer 0.
        waitFor(() -> !ChatCanvas.loading && ChatCanvas.screenId != 0);
    }

    /** Record 1 of the client's record store, as text (null when there is none). */
    protected static String record(String store) throws Exception {
        RecordStore records;
        try {
            // false opens an existing store without creating one, so a missing store gives null
            // and leaves no store behind.
            records = RecordStore.openRecordStore(store, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            // RMS record ids start at 1; the store is closed even when reading fails.
            return records.getNumRecords() == 0 ? null : new String(records.getRecord(1), "UTF-8");
        } finally {
            records.closeRecordStore();
        }
    }
}
