/*
 * Covers the first screen's connection choice, sign-in over HTTP and over a manually entered TCP
 * server, a failed TCP ping, a wrong password, Save Password across a restart, and Exit. Tests
 * check the client's static state (Main.connectionMode, HttpWorker.sessionId), the TCP, Server and
 * Port records it writes, and the server's own view of which user owns a session.
 */
package app.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import app.Midlets;
import app.protocol.com.projectgoth.Roshan.Main;

/** The first screen, Connection Type, signing in and out, exit. */
public class SignInTest extends ProtocolTest {
    @Test
    public void httpIsChosenStoredAndSignsInToTheContactList() throws Exception {
        // No TCP record exists before a choice; choosing HTTP stores HTTP_MODE as its decimal
        // string.
        assertNull(record("TCP"));
        chooseHttp();
        assertEquals(Main.HTTP_MODE, Main.connectionMode);
        assertEquals(String.valueOf(Main.HTTP_MODE), record("TCP"));
        signIn("alice", "secret");
        toContactList();
        assertTrue(ChatCanvas.activated);
        // The session id the client holds must belong to alice on the server side.
        assertEquals("alice", server.userOfSession(HttpWorker.sessionId));
    }

    @Test
    public void manualTcpPingsStoresTheServerAndSignsInOverTheSocket() throws Exception {
        manualTcp(server.tcpPort());
        waitForScreen(15);
        assertEquals(String.valueOf(Main.TCP_MODE), record("TCP"));
        assertEquals("localhost", record("Server"));
        assertEquals(String.valueOf(server.tcpPort()), record("Port"));
        signIn("alice", "secret");
        toContactList();
        assertEquals(Main.TCP_MODE, Main.connectionMode);
        assertEquals("alice", server.userOfSession(HttpWorker.sessionId));
    }

    @Test
    public void aTcpPingWithNoAnswerIsAnErrorOnTheForm() throws Exception {
        // Binding port 0 and closing the socket at once yields a local port with nothing
        // listening, so the ping fails.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        manualTcp(closed);
        assertTrue(dialog(21).startsWith("Unable to connect to localhost:" + closed));
        // On the failed ping the client stays on screen 13 and writes no TCP record.
        assertEquals(13, ChatCanvas.screenId);
        assertNull(record("TCP"));
    }

    @Test
    public void aWrongPasswordIsAnErrorAndSavePasswordDecidesTheNextStart() throws Exception {
        chooseHttp();
        signIn("alice", "wrong");
        assertEquals("Incorrect username or password.", dialog(21));
        assertNull(HttpWorker.sessionId);
        command("Back");
        waitForScreen(15);
        setChecked("Save Password", false);
        edit("Password", "secret");
        act("Login");
        toContactList();
        // With Save Password off, a restart keeps only the username; with it on, the password is
        // restored too.
        signOut();
        restart();
        waitForScreen(15);
        assertEquals("alice", value("Username"));
        assertNull(value("Password"));

        setChecked("Save Password", true);
        edit("Password", "secret");
        act("Login");
        toContactList();
        String session = HttpWorker.sessionId;
        signOut();
        // Signing out must end the session on the server, so the old id no longer maps to any
        // user.
        assertNull(server.userOfSession(session));
        restart();
        waitForScreen(15);
        assertEquals("secret", value("Password"));
    }

    @Test
    public void exitOnTheFirstScreenEndsTheClientWithoutSigningIn() throws Exception {
        // Exit is only pressed once screen 48 has finished loading; the client has ended when the
        // emulator's current MIDlet is the Launcher, checked for up to 10000 ms.
        waitFor(() -> ChatCanvas.screenId == 48 && !ChatCanvas.loading);
        command("Exit");
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 10000);
        assertNull(HttpWorker.sessionId);
    }
}
