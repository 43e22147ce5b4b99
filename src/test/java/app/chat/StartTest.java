/*
 * Drives the client from its first screen through choosing a connection type, signing in and out,
 * saved passwords, recovering details, activating an account and toggling settings. Checks combine
 * the client's static fields, values read back from its record stores by record, and the test
 * server's view of sessions. Restarting the client between sign-ins shows what the stores carry
 * into the next start.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Vector;

import app.Midlets;
import app.chat.com.projectgoth.Roshan.Main;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** The first screen, Connection Type, signing in and out, account recovery and activation, Settings. */
public class StartTest extends ChatMidletTest {
    @Test
    public void connectionTypeHttpPingsIs() throws Exception {
        // Input is sent only after screen 48 is up and the splash is gone.
        waitFor(() -> MainCanvas.screenId == 48 && !MainCanvas.splashShowing);
        // No connection type is stored before the first choice; choosing HTTP sets both the static
        // type and the TCP record.
        assertEquals(null, record("TCP"));
        chooseHttp();
        assertEquals(Main.connectionHttp, Main.connectionType);
        assertEquals(String.valueOf(Main.connectionHttp), record("TCP"));
        focus("Connection Type");
        command("Continue");
        // The form reached from Connection Type must carry that title and offer Back, which
        // returns to screen 15.
        waitFor(() -> MainCanvas.screenId == 42 && Midlets.hasCommand(midlet, "Back"));
        assertEquals("Connection Type", screen.currentForm.title);
        command("Back");
        waitFor(() -> MainCanvas.screenId == 15);
    }

    @Test
    public void manualTcpServerAndPortPing() throws Exception {
        manualTcp(server.tcpPort());
        // A successful manual ping stores the type, the host and the port before any sign-in.
        waitFor(() -> MainCanvas.screenId == 15 && screen.getMenuType() == 0);
        assertEquals(String.valueOf(Main.connectionTcp), record("TCP"));
        assertEquals("localhost", record("Server"));
        assertEquals(String.valueOf(server.tcpPort()), record("Port"));
        signIn("alice", "secret");
        toContactList();
        assertEquals(Main.connectionTcp, Main.connectionType);
        // The server maps the client's session id to the account, so the TCP sign-in produced a
        // live session.
        assertEquals("alice", server.userOfSession(ServerConnection.sessionId));
    }

    @Test
    public void aTcpPingThatGetsNoAnswerIsAnError() throws Exception {
        int closed;
        // Binding to port 0 yields a free port, and closing the socket leaves nothing listening
        // there, so the ping gets no answer.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        manualTcp(closed);
        waitFor(() -> screen.getMenuType() == 21);
        assertTrue(message(), message().startsWith("Unable to connect to localhost:" + closed));
        assertEquals(13, MainCanvas.screenId);
        // A failed ping ends on screen 13 with the error and stores no connection type.
        assertNull(record("TCP"));
    }

    @Test
    public void exitOnTheFirstScreenClosesWithoutSigningIn() throws Exception {
        waitFor(() -> MainCanvas.screenId == 48 && !MainCanvas.splashShowing);
        command("Exit");
        // Exit brings back the emulator's launcher, and no session id was ever set.
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 10000);
        assertNull(ServerConnection.sessionId);
    }

    @Test
    public void savePasswordDecidesWhether() throws Exception {
        chooseHttp();
        edit("Username", "alice");
        edit("Password", "secret");
        // First round: with Save Password off, the restarted client keeps the username but not the
        // password.
        setChecked("Save Password", false);
        act("Login");
        toContactList();
        signOut();
        restart();
        waitFor(() -> MainCanvas.screenId == 15 && !MainCanvas.splashShowing);
        assertEquals("alice", field("Username"));
        assertNull(field("Password"));

        edit("Password", "secret");
        // Second round: with Save Password on, the password comes back after restart and signs in
        // unchanged.
        setChecked("Save Password", true);
        act("Login");
        toContactList();
        signOut();
        restart();
        waitFor(() -> MainCanvas.screenId == 15 && !MainCanvas.splashShowing);
        assertEquals("secret", field("Password"));
        act("Login");
        toContactList();
    }

    @Test
    public void aWrongPasswordIsShownAsAn() throws Exception {
        chooseHttp();
        signIn("alice", "wrong");
        // A refused sign-in shows dialog 21 on screen 15 with no session; Back returns to the form
        // with the username kept.
        assertEquals("Incorrect username or password.", dialog(21));
        assertEquals(15, MainCanvas.screenId);
        assertNull(ServerConnection.sessionId);
        command("Back");
        waitFor(() -> screen.getMenuType() == 0 && Midlets.hasCommand(midlet, "Continue"));
        assertEquals("alice", field("Username"));
    }

    @Test
    public void signOutEndsTheSessionAnd() throws Exception {
        signInToList("alice");
        String session = ServerConnection.sessionId;
        assertEquals("alice", server.userOfSession(session));
        signOut();
        // After sign-out the server no longer knows the session, and the launcher is current
        // again.
        assertNull(server.userOfSession(session));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void forgotDetailsSendsTheLogin() throws Exception {
        chooseHttp();
        focus("Forgot Details");
        command("Continue");
        waitFor(() -> MainCanvas.screenId == 14);
        edit("Mobile Number", "+61400000001");
        focus("Submit");
        command("Continue");
        assertEquals("Your login details have been sent by SMS to +61400000001.", dialog(20));
        command("Continue");
        // Continue on the confirmation returns to the sign-in menu on screen 15.
        waitFor(() -> screen.getMenuType() == 0 && MainCanvas.screenId == 15);
    }

    @Test
    public void activationCodeIsResentToThe() throws Exception {
        signInUnactivated();
        focus("Resend Code");
        command("Continue");
        waitFor(() -> MainCanvas.screenId == 40);
        edit("Mobile Number", "+61400000099");
        focus("Send");
        command("Continue");
        assertEquals("A new activation code has been sent to +61400000099.", dialog(20));
        command("Continue");
        // After resending the code, the client stays on screen 41 and is still not connected.
        waitFor(() -> screen.getMenuType() == 0 && MainCanvas.screenId == 41);
        assertFalse(MainCanvas.connected);
    }

    @Test
    public void activationRefusesAWrongCode() throws Exception {
        signInUnactivated();
        // The first code is refused and the second accepted; connected turns true only after the
        // second.
        enterCode("0000");
        assertEquals("The activation code is not correct.", dialog(21));
        command("Back");
        waitFor(() -> screen.getMenuType() == 0 && MainCanvas.screenId == 41);
        enterCode("1234");
        assertEquals("Your account is now activated.", dialog(20));
        assertTrue(MainCanvas.connected);
        command("Continue");
        toContactList();
    }

    private void signInUnactivated() throws Exception {
        chooseHttp();
        signIn("carol", "secret");
        // This account is not activated, so sign-in stops on screen 41 without a connection.
        waitFor(() -> MainCanvas.screenId == 41 && screen.getMenuType() == 0);
        assertFalse(MainCanvas.connected);
    }

    private void enterCode(String formId) throws Exception {
        focus("Enter Code");
        command("Continue");
        // formId is the code typed into the prompt.
        type(formId);
    }

    @Test
    public void settingsShowAndStoreSound() throws Exception {
        signInToList("alice");
        openSettings();
        // Sound starts ON and the connection shows HTTP; each toggle flips its label and writes
        // "0" to the record of the same name.
        assertEquals("ON", extra("Sound"));
        assertEquals("HTTP", extra("Current Conn."));
        choose("Sound");
        waitFor(() -> "OFF".equals(extra("Sound")));
        assertEquals("0", record("Sound"));
        assertEquals("1", record("Save Password"));
        choose("Save Password");
        waitFor(() -> "OFF".equals(extra("Save Password")));
        assertEquals("0", record("Save Password"));
    }

    private void openSettings() throws Exception {
        menu("Settings");
        waitFor(() -> screen.getMenuType() == 3);
    }

    private String extra(String label) throws Exception {
        // Reads the active menu's private items, each an Object[] with the label at index 1 and
        // the extra text at index 3; throws AssertionError when no item carries the label.
        for (Object item : (Vector<?>) privateField(activeMenu(), MenuList.class, "items")) {
            Object[] fields = (Object[]) item;
            if (label.equals(fields[1])) {
                return (String) fields[3];
            }
        }
        throw new AssertionError("no item " + label);
    }
}
