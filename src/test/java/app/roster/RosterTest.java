/*
 * Starts the roster MIDlet inside MicroEmulator's Headless launcher before each test, against a
 * fresh ChatServer, and supplies the UI steps the tests are built from. Nearly every step goes
 * through waitFor, which polls a condition for up to ten seconds, so tests read the client's state
 * instead of sleeping. That state includes the static screen state, the page state, menus, forms
 * and the contact tree. Keys go through press and soft commands through command; text goes into
 * the TextBox that Edit or Write brings up. focus, highlight and selectRow move a cursor one key
 * at a time, and each press is checked for whether it moved anything.
 */
package app.roster;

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

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import app.Midlets;
import app.roster.com.projectgoth.Roshan.Main;
import app.ui.PeerClient;
import chatserver.ChatServer;

/**
 * Runs the roster MIDlet as Main creates it, in MicroEmulator Headless with the FileConnection API,
 * against a chat server stand-in in its seed state on free ports (HTTP through the proxy settings),
 * and holds the steps the roster tests share.
 */
public abstract class RosterTest {
    /**
     * Static, so static helpers and subclasses share one instance. startClient replaces it for
     * every test, and stopClient stops it and sets it to null.
     */
    protected static ChatServer server;
    protected MIDlet midlet;
    /**
     * The ChatCanvas current right after launch. Helpers compare Midlets.current against it to
     * tell when a TextBox or another displayable has taken over.
     */
    protected ChatCanvas screen;

    @Before
    public void startClient() throws Exception {
        // Port 0 lets the server take free ports. The proxy properties then send the client's HTTP
        // connections to the server's HTTP port.
        server = ChatServer.start(0, 0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        System.setProperty("supports.video.capture", "true");
        // The MIDlet running before launch is remembered so the wait below can tell the new one
        // apart. The wait also requires a displayable, because screen is taken from it.
        Object before = MIDletBridge.getCurrentMIDlet();
        // "--rms memory" keeps record stores in memory rather than in files. The FileSystem
        // implementation provides the FileConnection API.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--impl", "org.microemu.cldc.file.FileSystem", Main.class.getName()});
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != before
                && Midlets.current(MIDletBridge.getCurrentMIDlet()) != null, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = (ChatCanvas) Midlets.current(midlet);
    }

    @After
    @SuppressWarnings("deprecation")
    public void stopClient() throws Exception {
        ((Thread) privateField(screen, ChatCanvas.class, "thread")).stop();
        Midlets.stop(midlet);
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Before each check the canvas is painted if it is the current displayable, and a
     * RuntimeException from the condition counts as false. If ten seconds pass, the AssertionError
     * is rethrown with state() appended, so the failure shows which screen and page state the
     * client was stuck on.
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

    /** The screen state, and the page state of the menu or dialog drawn over it (0: none). */
    protected static int shown() {
        return ChatCanvas.screenState;
    }

    protected int popup() {
        return screen.getPageState();
    }

    protected String state() {
        return "screen " + shown() + " page state " + popup() + " shown "
                + Midlets.current(midlet);
    }

    /**
     * getKeyCode maps a game action to this canvas's key code, so tests name DOWN, UP or FIRE
     * rather than device keys.
     */
    protected void press(int gameAction) {
        Midlets.key(midlet, screen.getKeyCode(gameAction));
    }

    /**
     * Presses once and reports whether position changed within two seconds. A false result means
     * the key did nothing visible, for example at the end of a list, and that is how seek and
     * focus find a boundary.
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
     * Tries DOWN up to 40 times, then UP up to 40 times, checking found before every press. A
     * press that leaves the position unchanged ends that direction early, so a target above the
     * start is still reached after the bottom is hit. The call fails only when neither direction
     * finds it.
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
     * Any exception while reading the commands counts as the label being absent, so this can run
     * inside waitFor.
     */
    protected boolean shows(String label) {
        try {
            return Midlets.hasCommand(midlet, label);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Waits until the command is offered, then fires it. A throw or failed assertion while firing
     * is retried, for six attempts in all, because the command set can change between the check
     * and the call. The sixth failure is rethrown.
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
     * getDeclaredField looks only at declaringClass itself, so the caller must name the class that
     * declares the field, not a subclass.
     */
    protected static Object privateField(Object owner, Class<?> declaringClass, String name) throws Exception {
        Field field = declaringClass.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    protected FormScreen form() {
        // Screen state 8 uses the canvas's overlay form, and every other state uses the general
        // form.
        return shown() == 8 ? screen.overlayScreen : screen.generalScreen;
    }

    protected void focus(String label) throws Exception {
        // Waits until the form belongs to the current screen state, then takes the last item with
        // this label that is not a paragraph, so a paragraph with the same text is skipped.
        waitFor(() -> form() != null && form().screenType == shown());
        int target = -1;
        for (int i = 0; i < form().getItemCount(); i++) {
            if (label.equals(form().getLabel(i)) && form().getItemType(i) != FormScreen.PARAGRAPH) {
                target = i;
            }
        }
        // Steps toward the target, at most 30 presses. The step result is ignored, and a cursor
        // that never arrives is caught by the check below, as is a label that is not there (target
        // -1).
        for (int i = 0; i < 30 && target >= 0 && form().getSelectedIndex() != target; i++) {
            step(form().getSelectedIndex() < target ? Canvas.DOWN : Canvas.UP, () -> form().getSelectedIndex());
        }
        if (target < 0 || form().getSelectedIndex() != target) {
            throw new AssertionError("no field " + label + ": " + state());
        }
    }

    /**
     * Unlike enter alone, this also waits for the canvas itself to be current again.
     */
    protected void type(String text) throws Exception {
        enter(text);
        waitFor(() -> Midlets.current(midlet) == screen);
    }

    /**
     * Fills the showing TextBox and leaves with Continue. It waits only for some other displayable
     * to be shown, so callers that expect a non-canvas screen next can use it too.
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

    /**
     * FIRE on the focused item activates it, which is how buttons such as Login are pressed.
     */
    protected void act(String label) throws Exception {
        focus(label);
        press(Canvas.FIRE);
    }

    protected void setChecked(String label, boolean checked) throws Exception {
        focus(label);
        // Reads generalScreen directly, so this fits only screens other than state 8. Edit toggles
        // the box, so it is sent only when the current state differs from the wanted one.
        FormScreen form = screen.generalScreen;
        if (form.isChecked(form.getSelectedIndex()) != checked) {
            command("Edit");
            waitFor(() -> form.isChecked(form.getSelectedIndex()) == checked);
        }
    }

    protected Menu activeMenu() throws Exception {
        // getActiveMenu is private on ChatCanvas, so it is called through reflection. indexOf
        // allows for a null result.
        Method active = ChatCanvas.class.getDeclaredMethod("getActiveMenu");
        active.setAccessible(true);
        return (Menu) active.invoke(screen);
    }

    protected String message() throws Exception {
        return (String) privateField(activeMenu(), Menu.class, "message");
    }

    /**
     * Waits for the given page state, then returns the message text of the menu drawn for it.
     */
    protected String dialog(int state) throws Exception {
        waitFor(() -> popup() == state);
        return message();
    }

    /**
     * Returns the index of the first item with exactly this label. It returns -1 when there is
     * none or when menu is null.
     */
    protected static int indexOf(Menu menu, String label) {
        for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
            if (label.equals(menu.getLabel(i))) {
                return i;
            }
        }
        return -1;
    }

    protected void highlight(String item) throws Exception {
        // The item must exist before seek starts, or seek could run through both directions before
        // the menu is filled.
        waitFor(() -> indexOf(activeMenu(), item) >= 0);
        seek(() -> item.equals(activeMenu().getLabel(activeMenu().getSelectedIndex())),
                () -> activeMenu().getSelectedIndex(), "menu item " + item);
    }

    protected void choose(String item) throws Exception {
        highlight(item);
        command("Select");
    }

    protected void menu(String item) throws Exception {
        // Any page state above 0 shows that a menu is drawn over the screen before the item is
        // picked.
        command("Menu");
        waitFor(() -> popup() > 0);
        choose(item);
    }

    protected TextNode listed(String name) {
        for (int i = 0; i < screen.contactTree.getItemCount(); i++) {
            Union row = screen.contactTree.itemAt(i);
            // Only rows of type 1 are compared by display name. The first match is returned, and
            // null means the contact is not listed yet.
            if (row.type() == 1 && name.equals(row.asTextNode().getDisplayName())) {
                return row.asTextNode();
            }
        }
        return null;
    }

    protected void selectRow(Predicate<Union> row) throws Exception {
        // seek presses keys until the row under the contact tree's cursor passes the test. An
        // empty slot at the cursor never matches.
        seek(() -> {
            Union selected = screen.contactTree.itemAt(screen.contactTree.getCursor());
            return selected != null && row.test(selected);
        }, () -> screen.contactTree.getCursor(), "such row in the contact list");
    }

    protected void selectContact(String name) throws Exception {
        selectRow(row -> row.type() == 1 && name.equals(row.asTextNode().getDisplayName()));
    }

    protected void openChat(String name) throws Exception {
        // A contact with presence 99 is not opened. Once another presence shows, FIRE on its row
        // opens the chat, and the step ends when screen 6 shows a chat titled with the name.
        waitFor(() -> listed(name) != null && listed(name).getPresence() != 99);
        selectContact(name);
        press(Canvas.FIRE);
        waitFor(() -> shown() == 6 && name.equals(chat().getTitle()));
    }

    protected RosterEntry chat() {
        return screen.rosterView.getChat(screen.rosterView.getActiveIndex());
    }

    /** The chat's lines, oldest first, each "sender: text" or the notice. */
    protected static List<String> lines(RosterEntry chat) throws Exception {
        List<String> texts = new ArrayList<>();
        // toArray copies the synchronized Vector, so the client's threads can add lines while this
        // loop runs.
        for (Object line : ((Vector) privateField(chat, RosterEntry.class, "lines")).toArray()) {
            Object[] fields = (Object[]) line;
            // Slot 1 of each line holds the sender and slot 2 the text. A null sender marks a
            // notice, which is kept as bare text.
            texts.add(fields[1] == null ? (String) fields[2] : fields[1] + ": " + fields[2]);
        }
        return texts;
    }

    protected void awaitLine(String text) throws Exception {
        // contains compares whole strings, so a line must be given in full, including the "sender:
        // " prefix where there is one.
        waitFor(() -> chat() != null && lines(chat()).contains(text));
    }

    /**
     * Write opens a TextBox and Send posts its text. The step ends only when the canvas is current
     * and shown again.
     */
    protected void write(String text) throws Exception {
        command("Write");
        waitFor(() -> Midlets.current(midlet) instanceof TextBox && Midlets.current(midlet).isShown());
        ((TextBox) Midlets.current(midlet)).setString(text);
        command("Send");
        waitFor(() -> Midlets.current(midlet) == screen && screen.isShown());
    }

    private void chooseConnection(String type) throws Exception {
        // The connection choice is offered only once screen 48 shows with the splash gone;
        // Continue leads to screen 42, where the given connection item is confirmed.
        waitFor(() -> shown() == 48 && !ChatCanvas.splashShowing);
        command("Continue");
        waitFor(() -> shown() == 42);
        focus(type);
        command("Continue");
    }

    protected void chooseHttp() throws Exception {
        chooseConnection("HTTP");
        waitFor(() -> shown() == 15 && popup() == 0);
    }

    /**
     * Fills host and port and triggers Connect but does not wait for the result. Callers wait for
     * the login form or for an error dialog.
     */
    protected void manualTcp(int port) throws Exception {
        chooseConnection("Manual");
        waitFor(() -> shown() == 13);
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
     * Every user here signs in with the password "secret".
     */
    protected void signInToList(String user) throws Exception {
        chooseHttp();
        signIn(user, "secret");
        toContactList();
    }

    /** The contact list, once the login's steps are done (the list shows for a moment before the announcement). */
    private boolean onContactList() {
        // loginStage 4, at least one group and the Menu command together separate the finished
        // list from the early moment it appears.
        return shown() == 10 && popup() == 0 && screen.loginStage == 4
                && screen.contactTree.getGroups().size() > 0 && shows("Menu");
    }

    protected void toContactList() throws Exception {
        // At most ten times, clears what can stand between login and the list. Screen 47 is closed
        // with closePage once loadState is 3, and screen 22 is left with Back. Each is followed by
        // a wait for the screen to change, and a final waitFor confirms the list.
        for (int i = 0; i < 10; i++) {
            waitFor(() -> onContactList() || (shown() == 47 && ChatCanvas.loadState == 3)
                    || shown() == 22);
            int shown = shown();
            if (shown == 47) {
                closePage();
            } else if (shown == 22) {
                command("Back");
            } else {
                break;
            }
            waitFor(() -> shown() != shown);
        }
        waitFor(this::onContactList);
    }

    protected void closePage() throws Exception {
        int page = shown();
        // Sends Back while a selection is active and Close otherwise, up to ten times, until the
        // screen state changes. A press that changes neither the screen nor the selection mode
        // within two seconds is simply repeated.
        for (int i = 0; i < 10 && shown() == page; i++) {
            boolean selecting = ChatCanvas.selectionActive;
            command(selecting ? "Back" : "Close");
            try {
                Midlets.waitUntil(() -> shown() != page || ChatCanvas.selectionActive != selecting, 2000);
            } catch (AssertionError e) {
                // pressed again
            }
        }
    }

    protected void signOut() throws Exception {
        menu("Exit");
        // Done as soon as any other MIDlet is current. signOutEndsTheSessionAndClosesTheClient
        // checks that it is the Launcher.
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
    }

    protected void restart() throws Exception {
        // Expects the Launcher to be current, as it is after signOut. Clearing server keeps
        // stopClient from stopping it, and it is restored right after. initMIDlet(true) then
        // starts the client again, and screen and midlet are taken once the new MIDlet shows a
        // ChatCanvas.
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 10000);
        MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        ChatServer running = server;
        server = null;
        stopClient();
        server = running;
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != launcher
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof ChatCanvas, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = (ChatCanvas) Midlets.current(midlet);
    }

    protected void storeIm(String user, int im, String name) throws Exception {
        // The field block depends on im: im 2 uses fields 15 to 17, im 4 uses 18 to 20, and any
        // other value uses 21 to 23. Each block holds the name, then "pw", then a zero byte. A
        // short PeerClient session stores it and ends when a 908 packet comes back.
        int field = im == 2 ? 15 : im == 4 ? 18 : 21;
        try (PeerClient self = PeerClient.signIn(server, user)) {
            self.send(new ChatServer.Packet(906).add(field, name).add(field + 1, "pw").addByte(field + 2, 0));
            self.await(p -> p.type == 908);
        }
    }

    protected void accountMenu(String service) throws Exception {
        menu("Other IM");
        choose(service);
        // Ends once page state 24 shows for the chosen service.
        waitFor(() -> popup() == 24);
    }
}
