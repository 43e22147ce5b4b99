/*
 * Walks the client's start-up and connection setup: the splash, the first screen with Continue and
 * Exit, choosing HTTP, and entering a TCP server and port by hand. It checks the record-store
 * values each choice leaves behind. A ping that succeeds stores the mode, and for TCP also the
 * server and port. A ping that fails shows an error on the form and stores no mode. The TCP test
 * then signs in over the socket and opens a page to show the session carries over.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import app.Midlets;
import app.ui.com.projectgoth.Roshan.Main;

public class ConnectionTest extends PageSteps {
    @Test
    public void theSplashIsFollowedByTheFirstScreenThenTheLoginForm() throws Exception {
        // The splash ends at its first paint, which the emulator makes before the test can look.
        assertTrue(MainScreen.iconCache.get(52) != null);
        waitFor(() -> MainScreen.screenCode == 48 && !MainScreen.loadingSplash);
        waitFor(() -> Midlets.hasCommand(midlet, "Continue") && Midlets.hasCommand(midlet, "Exit"));
        chooseHttp();
        assertEquals("Username", screen.currentForm.getFieldLabel(screen.currentForm.getFocusedIndex()));
        waitFor(() -> Midlets.hasCommand(midlet, "Exit"));
    }

    @Test
    public void connectionTypeHttpPingsIsStoredAndCanBeChangedFromTheLoginForm() throws Exception {
        waitFor(() -> MainScreen.screenCode == 48 && !MainScreen.loadingSplash);
        // No connection type is recorded before the first choice is made.
        assertEquals(null, record("TCP"));
        chooseHttp();
        assertEquals(Main.MODE_HTTP, Main.connectionMode);
        assertEquals(String.valueOf(Main.MODE_HTTP), record("TCP"));
        focus("Connection Type");
        command("Continue");
        waitFor(() -> MainScreen.screenCode == 42 && Midlets.hasCommand(midlet, "Back"));
        assertEquals("Connection Type", screen.currentForm.title);
        command("Back");
        waitFor(() -> MainScreen.screenCode == 15);
    }

    @Test
    public void manualTcpServerAndPortPingThenSignInOverTheSocket() throws Exception {
        manualTcp(server.tcpPort());
        waitFor(() -> MainScreen.screenCode == 15 && screen.getMenuState() == 0);
        assertEquals(String.valueOf(Main.MODE_TCP), record("TCP"));
        assertEquals("localhost", record("Server"));
        assertEquals(String.valueOf(server.tcpPort()), record("Port"));
        signIn("alice", "secret");
        toContactList();
        assertEquals(Main.MODE_TCP, Main.connectionMode);
        // The server maps the client's session id to alice, so the sign-in went through this
        // socket.
        assertEquals("alice", server.userOfSession(ServerConnection.sessionId));
        // The server hands out its page addresses on the host dialed, which gets the session id.
        selectContact("Bob");
        menu("My Account");
        page("My Account");
        assertTrue(text().startsWith("Signed in as alice (Alice)"));
    }

    @Test
    public void aTcpPingThatGetsNoAnswerIsShownAsAnErrorOnTheForm() throws Exception {
        int closed;
        // The socket is bound to port 0 and closed at once, which leaves a port number with
        // nothing listening. The ping to it then gets no answer.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        manualTcp(closed);
        waitFor(() -> screen.getMenuState() == 21);
        assertTrue(message(), message().startsWith("Unable to connect to localhost:" + closed));
        assertEquals(13, MainScreen.screenCode);
        // After a failed ping, the connection type stays unrecorded.
        assertEquals(null, record("TCP"));
    }
}
