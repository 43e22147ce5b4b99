/*
 * Tests adding, renaming and deleting contact-list groups, and the rules around them. An empty
 * name is not sent, a name already taken comes back as an error from the server, and a group that
 * still holds contacts is not deleted. alice's account starts with Friends and Work. After each
 * step, hasGroup checks the client's current groups by exact name. Where a test needs a group with
 * no contacts, a second connection as alice creates it before the client signs in.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import app.Midlets;
import chatserver.ChatServer.Packet;

/** The contact list's group jobs: add, rename, delete, and the rules they keep. */
public class GroupTest extends PeerClient.Steps {
    private boolean hasGroup(String name) {
        for (Object g : screen.contactList.getGroups()) {
            if (name.equals(((ChatRoom) g).getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void addsGroup() throws Exception {
        signInToList("alice");
        menu("Add Group");
        type("Family");
        waitFor(() -> hasGroup("Family") && screen.getMenuState() == 0);
        // Friends, Work and the new Family make three groups.
        assertEquals(3, screen.contactList.getGroups().size());
    }

    @Test
    public void groupNameIsNotSentEmpty() throws Exception {
        signInToList("alice");
        menu("Add Group");
        waitFor(() -> Midlets.current(midlet) instanceof TextBox && Midlets.current(midlet).isShown());
        command("Continue");
        // Continue on an empty name changes no state the test could wait for, so it pauses for a
        // fixed time. It then checks that the text box is still up and the count is still two.
        Thread.sleep(500);
        assertTrue(Midlets.current(midlet) instanceof TextBox);
        assertEquals(2, screen.contactList.getGroups().size());
    }

    @Test
    public void takenGroupNameShowsServerError() throws Exception {
        signInToList("alice");
        menu("Add Group");
        type("friends");
        // The server counts "friends" as taken even though the existing group is named "Friends".
        assertEquals("You already have a group named friends.", dialog(21));
        assertEquals("Error", title(activeMenu()));
        command("Back");
        waitFor(() -> screen.getMenuState() == 0 && MainScreen.screenCode == 10);
    }

    @Test
    public void renamesGroup() throws Exception {
        signInToList("alice");
        selectGroup("Work");
        menu("Rename Group");
        type("Office");
        // The rename replaces Work, so the wait needs Office present and Work gone at the same
        // time.
        waitFor(() -> hasGroup("Office") && !hasGroup("Work"));
    }

    @Test
    public void deletesEmptyGroup() throws Exception {
        // A connection as alice adds the empty group Old and waits for packet 422. The group
        // therefore exists before the client loads its list.
        try (PeerClient self = PeerClient.signIn(server, "alice")) {
            self.send(new Packet(407).add(2, "Old"));
            self.await(p -> p.type == 422);
        }
        signInToList("alice");
        selectGroup("Old");
        menu("Delete Group");
        assertEquals("You are about to delete the group \"Old\" from your contact list.", dialog(22));
        command("Continue");
        waitFor(() -> !hasGroup("Old") && screen.getMenuState() == 0);
        assertTrue(hasGroup("Friends") && hasGroup("Work"));
    }

    @Test
    public void groupWithContactsIsNotDeleted() throws Exception {
        signInToList("alice");
        selectGroup("Work");
        menu("Delete Group");
        assertEquals("Group must be empty and must not contain hidden contacts.", dialog(21));
        assertEquals("Warning", title(activeMenu()));
        command("Back");
        // Back from the warning returns to the group's menu, and Work is kept.
        waitFor(() -> screen.getMenuState() == 2);
        assertTrue(hasGroup("Work"));
    }
}
