/*
 * Exercises the client's login screens against the test server: choosing a connection type, which
 * is pinged and stored, manual socket settings, saving a password across restarts, a wrong
 * password, sign-out and exit, the forgotten-details and activation requests, and the Settings
 * toggles. After every step a test waits on ChatCanvas static state or on the commands of the
 * shown screen, because the client works on its own threads. record reads a stored value by name
 * and extra reads a settings row's right-hand text through reflection.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import java.util.Vector;
import app.Midlets;
import app.network.com.projectgoth.Roshan.Main;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** The first screen and Connection Type, signing in and out, exit, the account jobs, Settings. */
public class SignInTest extends NetworkTest {
    @Test
    public void connectionTypeHttpPingsIsStoredAndCanBeChangedFromTheLoginForm() throws Exception {
        // The first screen must be up and loading finished before the record store is checked.
        waitFor(() -> ChatCanvas.screenState == 48 && !ChatCanvas.loading);
        // No connection type is stored until one is chosen.
        assertEquals(null, record("TCP"));
        chooseHttp();
        assertEquals(Main.HTTP, Main.connectionType);
        // The record holds the decimal string of the chosen constant.
        assertEquals(String.valueOf(Main.HTTP), record("TCP"));
        // Connection Type on the login form reopens the chooser as state 42, and Back returns to
        // the login form without changing the choice.
        focus("Connection Type");
        command("Continue");
        waitFor(() -> ChatCanvas.screenState == 42 && Midlets.hasCommand(midlet, "Back"));
        assertEquals("Connection Type", screen.currentScreen.title);
        command("Back");
        waitFor(() -> ChatCanvas.screenState == 15);
    }

    @Test
    public void manualTcpServerAndPortPingThenSignInOverTheSocket() throws Exception {
        // Given the server's TCP port, the manual setup ends on the login form once the ping
        // succeeds.
        manualTcp(server.tcpPort());
        waitFor(() -> ChatCanvas.screenState == 15 && screen.getMenuState() == 0);
        assertEquals(String.valueOf(Main.TCP), record("TCP"));
        // Server name and port are stored as text, the port in decimal.
        assertEquals("localhost", record("Server"));
        assertEquals(String.valueOf(server.tcpPort()), record("Port"));
        signIn("alice", "secret");
        toContactList();
        assertEquals(Main.TCP, Main.connectionType);
        // The server maps the client's session id to alice, so the sign-in reached the server
        // while the connection type was TCP.
        assertEquals("alice", server.userOfSession(GatewayClient.sessionId));
    }

    @Test
    public void savePasswordDecidesWhetherTheNextStartFillsInThePassword() throws Exception {
        chooseHttp();
        // The third argument is false; after a restart the username is filled in but the password
        // field is null.
        signIn("alice", "secret", false);
        toContactList();
        signOut();
        restart();
        waitFor(() -> ChatCanvas.screenState == 15 && !ChatCanvas.loading);
        assertEquals("alice", field("Username"));
        assertNull(field("Password"));

        // Ticking Save Password before logging in makes the next start fill in the password.
        edit("Password", "secret");
        setChecked("Save Password", true);
        act("Login");
        toContactList();
        signOut();
        restart();
        waitFor(() -> ChatCanvas.screenState == 15 && !ChatCanvas.loading);
        // The stored password alone is enough for the next Login.
        assertEquals("secret", field("Password"));
        act("Login");
        toContactList();
    }

    @Test
    public void aWrongPasswordIsShownAsAnErrorOnTheLoginForm() throws Exception {
        chooseHttp();
        signIn("alice", "wrong");
        // The error is shown over the login form, state 15, and no session id is set.
        assertEquals("Incorrect username or password.", dialog(21));
        assertEquals(15, ChatCanvas.screenState);
        assertNull(GatewayClient.sessionId);
        command("Back");
        // Back dismisses the error and keeps the typed username.
        waitFor(() -> screen.getMenuState() == 0 && Midlets.hasCommand(midlet, "Continue"));
        assertEquals("alice", field("Username"));
    }

    @Test
    public void signOutEndsTheSessionAndClosesTheClient() throws Exception {
        signInToList("alice");
        // Kept before sign-out, because afterwards the server no longer maps it to a user.
        String session = GatewayClient.sessionId;
        assertEquals("alice", server.userOfSession(session));
        signOut();
        assertNull(server.userOfSession(session));
        // The launcher becoming current shows the client itself has closed.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void exitOnTheFirstScreenClosesTheClientWithoutSigningIn() throws Exception {
        waitFor(() -> ChatCanvas.screenState == 48 && !ChatCanvas.loading);
        command("Exit");
        // Waits up to 10000 ms for the client to close.
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 10000);
        assertNull(GatewayClient.sessionId);
    }

    @Test
    public void forgotDetailsSendsTheLoginDetailsToTheMobileNumber() throws Exception {
        chooseHttp();
        focus("Forgot Details");
        command("Continue");
        waitFor(() -> ChatCanvas.screenState == 14);
        // The confirmation repeats the number typed here.
        edit("Mobile Number", "+61400000001");
        focus("Submit");
        command("Continue");
        assertEquals("Your login details have been sent by SMS to +61400000001.", dialog(20));
        command("Continue");
        waitFor(() -> screen.getMenuState() == 0 && ChatCanvas.screenState == 15);
    }

    @Test
    public void activationRefusesAWrongCodeThenTheRightOneActivatesAndSignsIn() throws Exception {
        // carol's account is not activated, so signing in stops on state 41 without connecting.
        signInUnactivated();
        enterCode("0000");
        assertEquals("The activation code is not correct.", dialog(21));
        command("Back");
        // After a wrong code Back returns to the activation screen, where another code can be
        // entered.
        waitFor(() -> screen.getMenuState() == 0 && ChatCanvas.screenState == 41);
        enterCode("1234");
        assertEquals("Your account is now activated.", dialog(20));
        // The right code connects the client before Continue is pressed.
        assertTrue(ChatCanvas.connected);
        command("Continue");
        toContactList();
    }

    @Test
    public void activationCodeIsResentToTheMobileNumberGiven() throws Exception {
        // Resending the code leaves the account unactivated, so the client stays disconnected on
        // state 41.
        signInUnactivated();
        focus("Resend Code");
        command("Continue");
        waitFor(() -> ChatCanvas.screenState == 40);
        edit("Mobile Number", "+61400000099");
        focus("Send");
        command("Continue");
        assertEquals("A new activation code has been sent to +61400000099.", dialog(20));
        command("Continue");
        waitFor(() -> screen.getMenuState() == 0 && ChatCanvas.screenState == 41);
        assertFalse(ChatCanvas.connected);
    }

    /**
     * Ends on the activation screen with no connection.
     */
    private void signInUnactivated() throws Exception {
        chooseHttp();
        signIn("carol", "secret");
        waitFor(() -> ChatCanvas.screenState == 41 && screen.getMenuState() == 0);
        assertFalse(ChatCanvas.connected);
    }

    /**
     * The argument is typed as the activation code.
     */
    private void enterCode(String state) throws Exception {
        focus("Enter Code");
        command("Continue");
        type(state);
    }

    @Test
    public void settingsShowAndStoreSoundSavePasswordAndTheCurrentConnection() throws Exception {
        signInToList("alice");
        openSettings();
        assertEquals("ON", extra("Sound"));
        assertEquals("HTTP", extra("Current Conn."));
        choose("Sound");
        waitFor(() -> "OFF".equals(extra("Sound")));
        assertEquals("0", record("Sound"));
        // Save Password is stored as "1" before its row is toggled.
        assertEquals("1", record("Save Password"));
        choose("Save Password");
        waitFor(() -> "OFF".equals(extra("Save Password")));
        assertEquals("0", record("Save Password"));
    }

    private void openSettings() throws Exception {
        menu("Settings");
        waitFor(() -> screen.getMenuState() == 3);
    }

    private String extra(String label) throws Exception {
        // Each popup item is an Object[] whose index 1 holds the label and index 3 the right-hand
        // text.
        for (Object item : (Vector<?>) privateField(currentDialog(), PopupMenu.class, "items")) {
            Object[] fields = (Object[]) item;
            if (label.equals(fields[1])) {
                return (String) fields[3];
            }
        }
        // An unknown label fails the test rather than returning null.
        throw new AssertionError("no item " + label);
    }
}
