package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.launcher.Launcher;

import app.Midlets;

public class SignInTest extends T3Steps {
    @Test
    public void signsInOverHttpAndShowsTheContactList() throws Exception {
        chooseHttp();
        signIn("alice", "secret");
        waitFor(() -> screen.contactList.getContacts().size() >= 2);
        assertTrue(MainScreen.accountActivated);
    }

    @Test
    public void savePasswordDecidesWhetherTheNextStartFillsInThePassword() throws Exception {
        chooseHttp();
        signIn("alice", "secret", false);
        toContactList();
        signOut();
        restart();
        waitFor(() -> MainScreen.screenCode == 15 && !MainScreen.loadingSplash);
        assertEquals("alice", field("Username"));
        assertNull(field("Password"));

        focus("Password");
        command("Edit");
        type("secret");
        setChecked("Save Password", true);
        focus("Login");
        press(Canvas.FIRE);
        toContactList();
        signOut();
        restart();
        waitFor(() -> MainScreen.screenCode == 15 && !MainScreen.loadingSplash);
        assertEquals("secret", field("Password"));
        focus("Login");
        press(Canvas.FIRE);
        toContactList();
    }

    @Test
    public void aWrongPasswordIsShownAsAnErrorOnTheLoginForm() throws Exception {
        chooseHttp();
        signIn("alice", "wrong");
        waitFor(() -> screen.getMenuState() == 21);
        assertEquals("Incorrect username or password.", message());
        assertEquals(15, MainScreen.screenCode);
        assertNull(ServerConnection.sessionId);
        command("Back");
        waitFor(() -> screen.getMenuState() == 0 && Midlets.hasCommand(midlet, "Continue"));
        assertEquals("alice", field("Username"));
    }

    @Test
    public void signOutEndsTheSessionAndClosesTheClient() throws Exception {
        signInAs("alice");
        String session = ServerConnection.sessionId;
        assertEquals("alice", server.userOfSession(session));
        signOut();
        assertNull(server.userOfSession(session));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void exitOnTheFirstScreenClosesTheClientWithoutSigningIn() throws Exception {
        waitFor(() -> MainScreen.screenCode == 48 && !MainScreen.loadingSplash);
        command("Exit");
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 10000);
        assertNull(ServerConnection.sessionId);
    }
}

/**
 * Steps shared by t3's ui tests: menus, the sign-in that ends on the contact list, sign out, a
 * restart of the MIDlet on the same emulator (its record stores kept), record store reads.
 */
abstract class T3Steps extends UiTest {
    /** What the client shows, for failure messages. */
    String state() {
        FormScreen form = screen.currentForm;
        return "screen " + MainScreen.screenCode + " menu " + screen.getMenuState() + " splash "
                + MainScreen.loadingSplash + " form " + (form == null ? null : form.code + "/"
                + form.getFieldLabel(form.getFocusedIndex())) + " shown " + Midlets.current(midlet) + " message "
                + dialog() + " page " + MainScreen.loadState;
    }

    private String dialog() {
        try {
            return menu() == null ? null : message();
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Override
    protected void waitFor(Midlets.Condition condition) throws Exception {
        try {
            super.waitFor(condition);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ": " + state(), e);
        }
    }

    /** As UiTest's, but tries again when a paint has just taken the commands off to put them back. */
    @Override
    protected void command(String label) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            waitFor(() -> Midlets.hasCommand(midlet, label));
            try {
                Midlets.command(midlet, label);
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError(e.getMessage() + ": " + state(), e);
                }
            }
        }
    }

    /** The menu on show; MainScreen keeps the lookup private. */
    Menu menu() throws Exception {
        Method active = MainScreen.class.getDeclaredMethod("activeMenu");
        active.setAccessible(true);
        return (Menu) active.invoke(screen);
    }

    /** The text of the dialog on show. */
    String message() throws Exception {
        Field text = Menu.class.getDeclaredField("message");
        text.setAccessible(true);
        return (String) text.get(menu());
    }

    /** Moves the selection of the menu on show to the item and selects it. */
    void choose(String label) throws Exception {
        waitFor(() -> menu() != null && menu().getItemCount() > 0);
        for (int i = 0; i < 40; i++) {
            Menu m = menu();
            int before = m.getSelectedIndex();
            if (label.equals(m.getItemLabel(before))) {
                command("Select");
                return;
            }
            press(Canvas.DOWN);
            Midlets.waitUntil(() -> m.getSelectedIndex() != before, 5000);
        }
        throw new AssertionError("no menu item " + label);
    }

    /** As UiTest's, but each key press is handled before the focus is read again. */
    @Override
    protected void focus(String label) throws Exception {
        waitFor(() -> screen.currentForm != null && screen.currentForm.code == MainScreen.screenCode);
        for (int i = 0; i < 30; i++) {
            FormScreen form = screen.currentForm;
            int before = form == null ? -1 : form.getFocusedIndex();
            if (before >= 0 && label.equals(form.getFieldLabel(before))) {
                return;
            }
            press(Canvas.DOWN);
            long end = System.currentTimeMillis() + 1000;
            while (screen.currentForm == form && (form == null || form.getFocusedIndex() == before)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError("no field " + label + ": " + state());
    }

    /** After Login: closes the first-login announcement page if shown, and waits for the list. */
    void toContactList() throws Exception {
        waitFor(() -> MainScreen.screenCode == 47 || (MainScreen.screenCode == 10 && screen.getMenuState() == 0));
        // On the page, Back first leaves the selected link; Close then closes the page.
        for (int i = 0; i < 10 && MainScreen.screenCode == 47; i++) {
            waitFor(() -> Midlets.hasCommand(midlet, "Close") || Midlets.hasCommand(midlet, "Back"));
            command(Midlets.hasCommand(midlet, "Close") ? "Close" : "Back");
            Thread.sleep(200);
        }
        waitFor(() -> MainScreen.screenCode == 10 && screen.getMenuState() == 0
                && screen.contactList.getContacts().size() > 0 && Midlets.hasCommand(midlet, "Menu"));
    }

    /** Fills the login form, sets Save Password and presses Login. */
    void signIn(String user, String password, boolean savePassword) throws Exception {
        focus("Username");
        command("Edit");
        type(user);
        focus("Password");
        command("Edit");
        type(password);
        setChecked("Save Password", savePassword);
        focus("Login");
        press(Canvas.FIRE);
    }

    void signInAs(String user) throws Exception {
        chooseHttp();
        signIn(user, "secret");
        toContactList();
    }

    /** Menu, Exit on the contact list: logs out, then the MIDlet ends. */
    void signOut() throws Exception {
        command("Menu");
        choose("Exit");
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
    }

    /**
     * Starts the MIDlet again after it ended, on the same emulator, as the phone's application
     * list would: its record stores are kept, its static state is what a new VM gives.
     */
    void restart() throws Exception {
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 10000);
        MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        stopClient();
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != launcher
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MainScreen, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = (MainScreen) Midlets.current(midlet);
    }

    /** Value of the field with this label on the form on show. */
    String field(String label) {
        FormScreen form = screen.currentForm;
        for (int i = 0; i < form.getFieldCount(); i++) {
            if (label.equals(form.getFieldLabel(i))) {
                return form.getFieldValue(i);
            }
        }
        throw new AssertionError("no field " + label + ": " + state());
    }

    /** Ticks or clears the check box with this label on the form on show. */
    void setChecked(String label, boolean checked) throws Exception {
        focus(label);
        FormScreen form = screen.currentForm;
        if (form.isFieldChecked(form.getFocusedIndex()) != checked) {
            command("Edit");
            waitFor(() -> form.isFieldChecked(form.getFocusedIndex()) == checked);
        }
    }

    /** Record 1 of the client's record store, as text (null when the store does not exist). */
    static String record(String store) throws Exception {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(store, false);
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
        try {
            return rs.getNumRecords() == 0 ? null : new String(rs.getRecord(1), "UTF-8");
        } finally {
            rs.closeRecordStore();
        }
    }
}
