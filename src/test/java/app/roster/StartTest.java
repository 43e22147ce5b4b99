/*
 * Covers what happens before and around the contact list: choosing a connection, the login form,
 * account recovery and activation, and Settings. Each test runs on a fresh client and server from
 * RosterTest. Results are read from the UI (screen state and dialog text), from stored settings
 * through ChatCanvas.readSetting and readServerSetting, and from the server through userOfSession.
 * One test restarts the client to see which login details carry over.
 */
package app.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import app.Midlets;
import app.roster.com.projectgoth.Roshan.Main;

/** The first screen, Connection Type, signing in and out, the account forms and Settings. */
public class StartTest extends RosterTest {
    @Test
    public void manualTcpPingsThenSignsInOverTheSocket() throws Exception {
        manualTcp(server.tcpPort());
        // Reaching the login form means the TCP port answered. The chosen type is then stored as
        // setting 10, and host and port as server settings 1 and 2.
        waitFor(() -> shown() == 15 && popup() == 0);
        assertEquals(Main.TCP, ChatCanvas.readSetting(10));
        assertEquals("localhost", ChatCanvas.readServerSetting(1));
        assertEquals(String.valueOf(server.tcpPort()), ChatCanvas.readServerSetting(2));
        signIn("alice", "secret");
        toContactList();
        assertEquals(Main.TCP, Main.connectionType);
        // The static sessionId the client holds is the one the server maps back to alice.
        assertEquals("alice", server.userOfSession(ServerConnection.sessionId));
    }

    @Test
    public void aTcpPingThatGetsNoAnswerIsShownAsAnError() throws Exception {
        int closed;
        // Binding port 0 and closing the socket leaves a port with nothing listening, so the
        // connection has to fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        manualTcp(closed);
        assertTrue(dialog(21).startsWith("Unable to connect to localhost:" + closed));
        assertEquals(13, shown());
        // A failed connection stores nothing: setting 10 stays -1 and the client stays on screen
        // 13.
        assertEquals(-1, ChatCanvas.readSetting(10));
    }

    @Test
    public void aSavedPasswordIsFilledInAtTheNextStart() throws Exception {
        chooseHttp();
        edit("Username", "alice");
        edit("Password", "secret");
        // Save Password is ticked before login, and setting 1 then reads 1.
        setChecked("Save Password", true);
        act("Login");
        toContactList();
        assertEquals(1, ChatCanvas.readSetting(1));
        signOut();
        restart();
        waitFor(() -> shown() == 15 && !ChatCanvas.splashShowing);
        // After restart, the login form's first two values come back filled and HTTP is still the
        // connection type, without choosing it again.
        assertEquals("alice", screen.generalScreen.getValue(0));
        assertEquals("secret", screen.generalScreen.getValue(1));
        assertEquals(Main.HTTP, Main.connectionType);
        act("Login");
        toContactList();
    }

    @Test
    public void aWrongPasswordIsShownOnTheLoginForm() throws Exception {
        chooseHttp();
        signIn("alice", "wrong");
        assertEquals("Incorrect username or password.", dialog(21));
        assertEquals(15, shown());
        // A refused login leaves no session id, and Back returns the login form with its Continue
        // command.
        assertNull(ServerConnection.sessionId);
        command("Back");
        waitFor(() -> popup() == 0 && Midlets.hasCommand(midlet, "Continue"));
    }

    @Test
    public void signOutEndsTheSessionAndClosesTheClient() throws Exception {
        signInToList("alice");
        // The session is read before signing out, because signOut ends it; afterwards the server
        // no longer knows it.
        String session = ServerConnection.sessionId;
        assertEquals("alice", server.userOfSession(session));
        signOut();
        assertNull(server.userOfSession(session));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void forgotDetailsAreSentToTheMobileNumber() throws Exception {
        chooseHttp();
        focus("Forgot Details");
        command("Continue");
        waitFor(() -> shown() == 14);
        edit("Mobile Number", "+61400000001");
        focus("Submit");
        command("Continue");
        assertEquals("Your login details have been sent by SMS to +61400000001.", dialog(20));
    }

    @Test
    public void activationCodeIsResent() throws Exception {
        // carol signs in to an unactivated account, which is what these two tests need.
        signInUnactivated();
        focus("Resend Code");
        command("Continue");
        waitFor(() -> shown() == 40);
        edit("Mobile Number", "+61400000099");
        focus("Send");
        command("Continue");
        assertEquals("A new activation code has been sent to +61400000099.", dialog(20));
    }

    @Test
    public void activationRefusesAWrongCodeAndTakesTheRightOne() throws Exception {
        signInUnactivated();
        enterCode("0000");
        assertEquals("The activation code is not correct.", dialog(21));
        // After Back the client is still on screen 41, so a second code can be entered; 1234 then
        // activates the account and Continue leads to the list.
        command("Back");
        waitFor(() -> popup() == 0 && shown() == 41);
        enterCode("1234");
        assertEquals("Your account is now activated.", dialog(20));
        assertTrue(ChatCanvas.accountActivated);
        command("Continue");
        toContactList();
    }

    @Test
    public void settingsStoreSoundAndSavePassword() throws Exception {
        signInToList("alice");
        menu("Settings");
        waitFor(() -> popup() == 3);
        assertEquals("ON", extra("Sound"));
        assertEquals("HTTP", extra("Current Conn."));
        // Choosing Sound or Save Password switches its extra text from ON to OFF and stores 0 as
        // setting 2 or setting 1.
        choose("Sound");
        waitFor(() -> "OFF".equals(extra("Sound")));
        assertEquals(0, ChatCanvas.readSetting(2));
        choose("Save Password");
        waitFor(() -> "OFF".equals(extra("Save Password")));
        assertEquals(0, ChatCanvas.readSetting(1));
    }

    private void signInUnactivated() throws Exception {
        chooseHttp();
        signIn("carol", "secret");
        waitFor(() -> shown() == 41 && popup() == 0);
        assertFalse(ChatCanvas.accountActivated);
    }

    private void enterCode(String code) throws Exception {
        focus("Enter Code");
        command("Continue");
        type(code);
    }

    private String extra(String label) throws Exception {
        // Each menu item is an Object array with its label at index 1 and its extra text at index
        // 3. A missing label fails the test.
        for (Object item : (Vector<?>) privateField(activeMenu(), Menu.class, "items")) {
            Object[] fields = (Object[]) item;
            if (label.equals(fields[1])) {
                return (String) fields[3];
            }
        }
        throw new AssertionError("no item " + label);
    }
}
