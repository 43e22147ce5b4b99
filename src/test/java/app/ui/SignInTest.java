package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest extends UiTest {
    @Test
    public void signsInOverHttpAndShowsTheContactList() throws Exception {
        chooseHttp();
        signIn("alice", "secret");
        waitFor(() -> screen.contactList.getContacts().size() >= 2);
        assertTrue(MainScreen.accountActivated);
    }
}
