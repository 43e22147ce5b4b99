/*
 * Checks the settings menu: the values shown beside its items, and that toggling Sound or Save
 * Password also writes record 1 of a store named after the item. The second test signs in over
 * manual TCP, restarts the MIDlet and shows that the connection mode, the host and Sound were read
 * back from storage.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import app.ui.com.projectgoth.Roshan.Main;

public class SettingsTest extends UiTest {
    @Test
    public void settingsShowAndStoreSoundSavePasswordAndTheCurrentConnection() throws Exception {
        signInToList("alice");
        openSettings();
        assertEquals("ON", extra("Sound"));
        assertEquals("HTTP", extra("Current Conn."));
        choose("Sound");
        waitFor(() -> "OFF".equals(extra("Sound")));
        // The store holds "0" for off and "1" for on; Save Password starts out on.
        assertEquals("0", record("Sound"));
        assertEquals("1", record("Save Password"));
        choose("Save Password");
        waitFor(() -> "OFF".equals(extra("Save Password")));
        assertEquals("0", record("Save Password"));
    }

    @Test
    public void soundAndATcpConnectionAreKeptForTheNextStart() throws Exception {
        // Uses the server's own TCP port, so after the restart the mode and host can be shown to
        // have been kept.
        manualTcp(server.tcpPort());
        waitFor(() -> MainScreen.screenCode == 15 && screen.getMenuState() == 0);
        signIn("alice", "secret");
        toContactList();
        openSettings();
        choose("Sound");
        waitFor(() -> "OFF".equals(extra("Sound")));
        command("Back");
        waitFor(() -> screen.getMenuState() == 10);
        command("Back");
        waitFor(() -> screen.getMenuState() == 0);
        signOut();

        // restart keeps the record stores but resets the static state, so the TCP mode and the OFF
        // sound asserted below can only come from storage.
        restart();
        waitFor(() -> MainScreen.screenCode == 15 && !MainScreen.loadingSplash);
        assertEquals(Main.MODE_TCP, Main.connectionMode);
        assertEquals("localhost", ServerConnection.gatewayHost);
        // Save Password was on, so the login form comes filled in and Continue on Login signs
        // alice in.
        focus("Login");
        command("Continue");
        toContactList();
        assertEquals("alice", server.userOfSession(ServerConnection.sessionId));
        openSettings();
        assertEquals("OFF", extra("Sound"));
        assertEquals("TCP", extra("Current Conn."));
    }

    private void openSettings() throws Exception {
        menu("Settings");
        waitFor(() -> screen.getMenuState() == 3);
    }

    /** The value shown beside a settings item ("ON", "OFF", "HTTP", ...). */
    private String extra(String label) throws Exception {
        // Each menu item is an Object[] with the label at index 1 and the shown value at index 3;
        // an unknown label fails the test.
        for (Object item : (Vector<?>) privateField(activeMenu(), Menu.class, "items")) {
            Object[] fields = (Object[]) item;
            if (label.equals(fields[1])) {
                return (String) fields[3];
            }
        }
        throw new AssertionError("no item " + label);
    }
}
