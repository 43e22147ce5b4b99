/*
 * Drives the running client through the Other IM gateways, Make Call, Send SMS, Invite Friend, the
 * Settings menu, and the forgot-details and account-activation screens, and checks the dialog
 * texts and stored records each step leaves. Each test first signs in with the inherited
 * ProtocolTest helpers, or only picks HTTP, and then alternates actions with waits on screen ids,
 * menu ids and static ChatCanvas flags. The client changes these after the action returns, so a
 * step that reads them must wait first. The imMenu helper is shared by the IM test, and the extra
 * helper reads settings items by reflection.
 */
package app.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** IM gateways, Make Call, Send SMS, Invite Friend, Settings, and the account jobs. */
public class ServiceTest extends ProtocolTest {
    /**
     * Opens Other IM, picks the named service, and returns only once the menu id is 24, so the
     * caller's next choose acts on that service's own items.
     */
    private void imMenu(String service) throws Exception {
        menu("Other IM");
        choose(service);
        waitFor(() -> canvas.getMenuId() == 24);
    }

    @Test
    public void anImIsSetUpSignedInAndOutAndRemoved() throws Exception {
        signInToList("alice");
        imMenu("MSN");
        // Before any MSN details are saved, the item at index 4 of this menu must be disabled.
        assertTrue(activeMenu().isItemDisabled(4));
        choose("Add/Edit IM");
        // The first Add/Edit IM only counts as done once the menu is back at 24 with
        // canvas.profile set; choosing it a second time is what opens the setup form on screen 22.
        waitFor(() -> canvas.getMenuId() == 24 && canvas.profile != null);
        choose("Add/Edit IM");
        waitForScreen(22);
        assertEquals("MSN Setup", canvas.currentPage.title);
        edit("Username", "alice@msn.example");
        edit("Password", "pw");
        act("Save");
        // Save sets the static msnSaved flag and returns to menu 24; Sign In then leaves the menu
        // at 0 with msnChatEnabled set, and Sign Out clears it again.
        waitFor(() -> canvas.getMenuId() == 24 && ChatCanvas.msnSaved);
        choose("Sign In");
        waitFor(() -> canvas.getMenuId() == 0 && ChatCanvas.msnChatEnabled);
        imMenu("MSN");
        choose("Sign Out");
        waitFor(() -> canvas.getMenuId() == 0 && !ChatCanvas.msnChatEnabled);
        // AIM has no stored details, so Sign In yields an error dialog instead of a sign-in.
        imMenu("AIM");
        choose("Sign In");
        assertEquals("No AIM login details are stored. Use Add/Edit IM first.", dialog(21));
        // The first Back returns to the service menu at 24 and the second to the service list at
        // 27, from which MSN is chosen again.
        command("Back");
        waitFor(() -> canvas.getMenuId() == 24);
        command("Back");
        waitFor(() -> canvas.getMenuId() == 27);
        choose("MSN");
        waitFor(() -> canvas.getMenuId() == 24);
        choose("Remove IM");
        // Remove IM only asks for confirmation; msnSaved clears only after Continue, which also
        // returns to screen 10 with menu 0.
        assertTrue(dialog(22).startsWith("Removing MSN IM will remove all MSN contacts"));
        command("Continue");
        waitFor(() -> ChatCanvas.screenId == 10 && canvas.getMenuId() == 0 && !ChatCanvas.msnSaved);
    }

    @Test
    public void makesACallSendsAnSmsAndInvitesAFriend() throws Exception {
        signInToList("alice");
        select("Bob");
        menu("Make Call");
        waitForScreen(17);
        // The origin field is prefilled with the signed-in user's number before anything is typed.
        assertEquals("+61400000001", value("Origin Number"));
        act("Call");
        // Calling with an empty destination is refused, and Back returns to the same form so the
        // destination can be filled.
        assertEquals("Destination Number is required.", dialog(21));
        command("Back");
        edit("Destination Number", "+61400000002");
        act("Call");
        assertEquals("A call from +61400000001 to +61400000002 costs 0.10 per minute. Call now?", dialog(22));
        command("Continue");
        assertEquals("We are calling +61400000001 now. Answer to be connected to +61400000002.", dialog(20));
        command("Continue");
        waitForScreen(17);
        // Back from the call screen lands on screen 10 with menu 1 open, so Send SMS can be chosen
        // directly.
        command("Back");
        waitFor(() -> ChatCanvas.screenId == 10 && canvas.getMenuId() == 1);
        choose("Send SMS");
        // The first entered text is the message body and the second the destination number, which
        // the confirmation then names.
        enter("see you at 8");
        enter("+61400000002");
        assertEquals("Your SMS has been sent to +61400000002.", dialog(20));
        command("Continue");
        waitForScreen(10);
        menu("Invite Friend");
        waitForScreen(23);
        edit("Mobile Number", "+61400000009");
        edit("Your name", "Alice");
        act("Invite");
        assertEquals("An invitation from Alice has been sent to +61400000009.", dialog(20));
    }

    /** The value shown beside a settings item ("ON", "OFF", "HTTP"). */
    private String extra(String label) throws Exception {
        // Reads MenuForm's private items Vector; each item is an Object[] with the label at index
        // 1 and the shown value at index 3, and the first matching label wins.
        for (Object item : (Vector<?>) field(activeMenu(), MenuForm.class, "items")) {
            if (label.equals(((Object[]) item)[1])) {
                return (String) ((Object[]) item)[3];
            }
        }
        throw new AssertionError("no item " + label);
    }

    @Test
    public void settingsShowAndStoreSoundSavePasswordAndTheConnection() throws Exception {
        signInToList("alice");
        menu("Settings");
        waitFor(() -> canvas.getMenuId() == 3);
        assertEquals("ON", extra("Sound"));
        assertEquals("HTTP", extra("Current Conn."));
        choose("Sound");
        // The toggle's shown value changes after the choose returns, so the test waits for OFF
        // before reading the record, which is then the string "0".
        waitFor(() -> "OFF".equals(extra("Sound")));
        assertEquals("0", record("Sound"));
        choose("Save Password");
        waitFor(() -> "OFF".equals(extra("Save Password")));
        assertEquals("0", record("Save Password"));
    }

    @Test
    public void forgotDetailsAreSentAndAnAccountIsActivatedOrItsCodeResent() throws Exception {
        // Only the connection is chosen here; Forgot Details is reached from the login screen
        // without signing in.
        chooseHttp();
        act("Forgot Details");
        waitForScreen(14);
        edit("Mobile Number", "+61400000001");
        act("Submit");
        assertEquals("Your login details have been sent by SMS to +61400000001.", dialog(20));
        command("Continue");
        // After the SMS notice is dismissed the client is back on the login form at screen 15.
        waitForScreen(15);
        signIn("carol", "secret");
        waitForScreen(41);
        // carol's account starts unactivated, so her sign-in stops at screen 41 rather than
        // reaching the contact list.
        assertFalse(ChatCanvas.activated);
        act("Resend Code");
        waitForScreen(40);
        edit("Mobile Number", "+61400000099");
        act("Send");
        assertEquals("A new activation code has been sent to +61400000099.", dialog(20));
        command("Continue");
        waitForScreen(41);
        act("Enter Code");
        // "0000" is rejected and Back keeps screen 41; only "1234" sets ChatCanvas.activated.
        enter("0000");
        assertEquals("The activation code is not correct.", dialog(21));
        command("Back");
        waitForScreen(41);
        act("Enter Code");
        enter("1234");
        assertEquals("Your account is now activated.", dialog(20));
        assertTrue(ChatCanvas.activated);
        command("Continue");
        // After activation, Continue leads on to the contact list.
        toContactList();
    }
}
