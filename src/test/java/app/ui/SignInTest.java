/*
 * Checks signing in over HTTP, a wrong password, signing out, and exiting before any sign-in.
 * restart keeps the record stores between two sign-ins, which shows what Save Password keeps for
 * the next start. The server's session map and the emulator's current MIDlet show whether a
 * session exists and whether the client has ended.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import app.Midlets;

public class SignInTest extends UiTest {
    @Test
    public void signsInOverHttpAndShowsTheContactList() throws Exception {
        chooseHttp();
        signIn("alice", "secret");
        // At least two groups in the contact list show that the roster has arrived after the
        // login.
        waitFor(() -> screen.contactList.getGroups().size() >= 2);
        assertTrue(MainScreen.accountActivated);
    }

    @Test
    public void savePasswordDecidesWhetherTheNextStartFillsInThePassword() throws Exception {
        chooseHttp();
        // With Save Password off, the next start keeps the user name but not the password.
        signIn("alice", "secret", false);
        toContactList();
        signOut();
        restart();
        waitFor(() -> MainScreen.screenCode == 15 && !MainScreen.loadingSplash);
        assertEquals("alice", field("Username"));
        assertNull(field("Password"));

        // Second round with the box ticked: after the next restart the password comes filled in,
        // so Login alone signs in.
        edit("Password", "secret");
        setChecked("Save Password", true);
        act("Login");
        toContactList();
        signOut();
        restart();
        waitFor(() -> MainScreen.screenCode == 15 && !MainScreen.loadingSplash);
        assertEquals("secret", field("Password"));
        act("Login");
        toContactList();
    }

    @Test
    public void aWrongPasswordIsShownAsAnErrorOnTheLoginForm() throws Exception {
        chooseHttp();
        signIn("alice", "wrong");
        assertEquals("Incorrect username or password.", dialog(21));
        assertEquals(15, MainScreen.screenCode);
        // The failed login keeps the client on the login form (screen 15) and sets no session.
        assertNull(ServerConnection.sessionId);
        command("Back");
        // Besides closing the dialog, the wait needs the Continue command, so the form takes keys
        // again before the user name is read.
        waitFor(() -> screen.getMenuState() == 0 && Midlets.hasCommand(midlet, "Continue"));
        assertEquals("alice", field("Username"));
    }

    @Test
    public void signOutEndsTheSessionAndClosesTheClient() throws Exception {
        signInToList("alice");
        String session = ServerConnection.sessionId;
        assertEquals("alice", server.userOfSession(session));
        signOut();
        // After sign-out the server no longer maps the session to a user, and the emulator's
        // launcher is current again.
        assertNull(server.userOfSession(session));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void exitOnTheFirstScreenClosesTheClientWithoutSigningIn() throws Exception {
        // Screen 48 is the first screen; Exit there ends the MIDlet without a session ever being
        // set.
        waitFor(() -> MainScreen.screenCode == 48 && !MainScreen.loadingSplash);
        command("Exit");
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 10000);
        assertNull(ServerConnection.sessionId);
    }
}
