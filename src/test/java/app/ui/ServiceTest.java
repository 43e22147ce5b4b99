/*
 * Checks the contact list's paid services, each as a form or a text box followed by its dialogs: a
 * confirmation (state 22), an info dialog (20) or an error (21). Continue on the last dialog
 * returns to the list with no menu drawn.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Make Call, Send SMS and Invite Friend from the contact list, with their dialogs. */
public class ServiceTest extends PeerClient.Steps {
    private void openCall() throws Exception {
        signInToList("alice");
        selectContact("Bob");
        menu("Make Call");
        waitFor(() -> MainScreen.screenCode == 17);
    }

    @Test
    public void makesCall() throws Exception {
        openCall();
        // Field 1 comes filled in with +61400000001, the number the confirmation names as the
        // call's source.
        assertEquals("+61400000001", screen.currentForm.getFieldValue(1));
        edit("Destination Number", "+61400000002");
        act("Call");
        assertEquals("A call from +61400000001 to +61400000002 costs 0.10 per minute. Call now?", dialog(22));
        assertEquals("Make Call", title(activeMenu()));
        command("Continue");
        // Continue on the confirmation places the call and leads to the info dialog; its own
        // Continue then closes every menu.
        assertEquals("We are calling +61400000001 now. Answer to be connected to +61400000002.", dialog(20));
        command("Continue");
        waitFor(() -> screen.getMenuState() == 0);
    }

    @Test
    public void callNumbersAreChecked() throws Exception {
        openCall();
        act("Call");
        assertEquals("Destination Number is required.", dialog(21));
        command("Back");
        // A two-digit number passes the required check but fails the number check, which gives a
        // second, different error.
        edit("Destination Number", "12");
        act("Call");
        assertEquals("Please enter valid phone numbers.", dialog(21));
        assertEquals("Error", title(activeMenu()));
    }

    @Test
    public void sendsSms() throws Exception {
        signInToList("alice");
        selectContact("Bob");
        menu("Send SMS");
        // Send SMS asks first for the text and then for the destination, in two text boxes in a
        // row; enter waits for whatever screen comes next.
        enter("see you at 8");
        enter("+61400000002");
        assertEquals("Your SMS has been sent to +61400000002.", dialog(20));
        assertEquals("Info", title(activeMenu()));
        command("Continue");
        waitFor(() -> screen.getMenuState() == 0 && MainScreen.screenCode == 10);
    }

    @Test
    public void invitesFriend() throws Exception {
        signInToList("alice");
        menu("Invite Friend");
        waitFor(() -> MainScreen.screenCode == 23);
        edit("Mobile Number", "+61400000009");
        edit("Your name", "Alice");
        act("Invite");
        assertEquals("An invitation from Alice has been sent to +61400000009.", dialog(20));
        command("Continue");
        waitFor(() -> screen.getMenuState() == 0);
    }
}
