/*
 * Exercises the MSN, Yahoo! and AIM entries of the account menu against the server. The tests save
 * IM details through the setup form, sign in and out of each stored IM, hit the error when no
 * details are stored, and remove an IM. Results are read from the client's static flags for each
 * service. They are also read from whether the account menu's item 4 is enabled, which is true
 * only while details are stored.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** IM gateways from Other IM: Add/Edit IM, Remove IM, Sign In and Sign Out of MSN, Yahoo! and AIM. */
public class GatewayTest extends PeerClient.Steps {
    @Test
    public void addsAndEditsImDetails() throws Exception {
        signInToList("alice");
        accountMenu("MSN");
        choose("Add/Edit IM");
        waitFor(() -> MainScreen.screenCode == 22 && screen.getMenuState() == 0);
        assertEquals("MSN Setup", screen.currentForm.title);
        edit("Username", "alice@msn.example");
        edit("Password", "pw");
        act("Save");
        // Saving returns to the account menu over the list and makes MSN the default.
        waitFor(() -> screen.getMenuState() == 24 && MainScreen.screenCode == 10);
        assertTrue(MainScreen.msnDefault);
        // Item 4 becomes enabled once details are saved. removesIm shows it disabled again after
        // removal.
        assertFalse(activeMenu().isItemDisabled(4));
        choose("Add/Edit IM");
        waitFor(() -> MainScreen.screenCode == 22 && screen.getMenuState() == 0);
        // Reopening the setup form shows the saved username in field 1.
        assertEquals("alice@msn.example", screen.currentForm.getFieldValue(1));
    }

    @Test
    public void signsInAndOutOfEachIm() throws Exception {
        storeIm("alice", 2, "alice@msn.example");
        storeIm("alice", 4, "alice_y");
        storeIm("alice", 3, "aliceaim");
        signInToList("alice");
        String[] services = {"MSN", "Yahoo!", "AIM"};
        // Each service is signed in and then out in turn, so each flag is seen both on and off in
        // one session.
        for (String service : services) {
            signInToIm(service);
            assertTrue(service, enabled(service));
            accountMenu(service);
            choose("Sign Out");
            waitFor(() -> screen.getMenuState() == 0 && !enabled(service));
        }
    }

    /**
     * Maps a menu label to the client's flag. Any label other than MSN or Yahoo! reads the AIM
     * flag.
     */
    private static boolean enabled(String service) {
        return service.equals("MSN") ? MainScreen.msnEnabled
                : service.equals("Yahoo!") ? MainScreen.yahooEnabled : MainScreen.aimEnabled;
    }

    @Test
    public void signInWithoutDetailsShowsServerError() throws Exception {
        signInToList("alice");
        accountMenu("AIM");
        choose("Sign In");
        // AIM has no stored details, so the sign-in is answered with an error dialog and AIM stays
        // off.
        assertEquals("No AIM login details are stored. Use Add/Edit IM first.", dialog(21));
        assertEquals("Error", title(activeMenu()));
        command("Back");
        waitFor(() -> screen.getMenuState() == 24);
        assertFalse(MainScreen.aimEnabled);
    }

    @Test
    public void removesIm() throws Exception {
        storeIm("alice", 2, "alice@msn.example");
        signInToList("alice");
        assertTrue(MainScreen.msnDefault);
        accountMenu("MSN");
        choose("Remove IM");
        assertEquals("Removing MSN IM will remove all MSN contacts as well as your login details for that messenger.",
                dialog(22));
        command("Continue");
        // Continue removes the MSN details, which clears msnDefault along with them.
        waitFor(() -> screen.getMenuState() == 0 && MainScreen.screenCode == 10 && !MainScreen.msnDefault);
        accountMenu("MSN");
        assertTrue(activeMenu().isItemDisabled(4));
    }
}
