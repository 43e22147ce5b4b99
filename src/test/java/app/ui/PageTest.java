package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.Midlets;
import chatserver.ChatServer;

/** The page viewer's jobs, run as a user would against the server stand-in's pages. */
public class PageTest extends PageSteps {
    @Test
    public void announcementOpensAsAPageAndClosingItGoesOnSigningIn() throws Exception {
        // A fresh server in its seed state makes this alice's first login, which is when the
        // server shows its announcement page; the proxy port has to follow the new server's port.
        server.stop();
        server = ChatServer.start(0, 0);
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        chooseHttp();
        signIn("alice", "secret");
        page("News");
        assertTrue(text().startsWith("Welcome! Chat rooms are now open"));
        closePage();
        // Closing the announcement should let sign-in carry on to its next screen with no menu
        // open.
        waitFor(() -> MainScreen.screenCode == 10 && screen.getMenuState() == 0);
    }

    @Test
    public void myAccountOpensTheAccountPage() throws Exception {
        open("My Account", "My Account");
        assertTrue(text().startsWith("Signed in as alice (Alice)"));
        // A page without images still ends its load.
        waitFor(() -> "Loading Complete".equals(ChatSession.statusText));
    }

    @Test
    public void myProfileOpensTheOwnProfile() throws Exception {
        open("My Profile", "My Profile");
        assertTrue(text().startsWith("Alice (alice)"));
    }

    @Test
    public void myScrapbookOpensTheScrapbook() throws Exception {
        open("My Scrapbook", "My Scrapbook");
        assertTrue(text().contains("Your scrapbook is empty"));
    }

    @Test
    public void communityOpensTheMemberList() throws Exception {
        open("mig33 Community", "Community");
        assertTrue(text().contains("Members Bob Carol"));
    }

    @Test
    public void openMailOpensTheMailPage() throws Exception {
        signInToList("alice");
        selectRow(row -> row.getKind() == 4);
        menu("Open Mail");
        page("My Mail");
        assertTrue(text().contains("Welcome from Chat team"));
    }

    @Test
    public void viewProfileOpensTheContactsProfile() throws Exception {
        open("View Profile", "Bob");
        assertTrue(text().startsWith("Bob (bob)"));
    }

    @Test
    public void viewUsersProfileOpensTheProfileOfTheChatPartner() throws Exception {
        try (PeerClient bob = PeerClient.signIn(server, "bob")) {
            signInToList("alice");
            selectContact("Bob");
            // Bob's sign-in reaches alice's list asynchronously, so wait until the selected
            // contact shows online before choosing Chat.
            waitFor(() -> screen.contactList.itemAt(screen.contactList.getSelection()).asContact().isOnline());
            menu("Chat");
            waitFor(() -> MainScreen.screenCode == 6);
            menu("View User's Profile");
            page("Bob");
        }
    }

    @Test
    public void helpTopicsAreFollowedByTheirLinks() throws Exception {
        open("My Account", "My Account");
        follow("Help");
        page("Help");
        follow("Making calls");
        page("Help: Making calls");
        assertTrue(text().startsWith("Choose Make Call on a contact."));
    }

    @Test
    public void aboutShowsItsImage() throws Exception {
        open("My Account", "My Account");
        follow("Help");
        page("Help");
        follow("About");
        page("About");
        // The logo is the page's first element; its image arrives after the page text, so wait for
        // it before checking its width of 48.
        Item logo = (Item) ChatSession.sessionData.elementAt(0);
        waitFor(() -> logo.image != null);
        assertEquals(48, logo.image.getWidth());
        waitFor(() -> "Loading Complete".equals(ChatSession.statusText));
    }

    @Test
    public void searchFormIsSentByGet() throws Exception {
        open("mig33 Community", "Community");
        fill("q", "bob");
        submit("Search");
        waitFor(() -> text().startsWith("Found: Bob"));
        follow("Bob");
        page("Bob");
    }

    @Test
    public void profileFormIsSentByPostAndSaved() throws Exception {
        open("My Profile", "My Profile");
        fill("about", "Likes green tea");
        // FIRE on the select moves its choice and FIRE on the checkbox ticks it; the saved text
        // below then shows them as Female and shown.
        focusOn(item -> item.type == 6);
        press(Canvas.FIRE);
        focusOn(item -> item.type == 3);
        press(Canvas.FIRE);
        submit("Save");
        waitFor(() -> text().startsWith("Profile saved."));
        assertTrue(text().contains("Gender: Female About: Likes green tea Mobile: shown"));
    }

    @Test
    public void backLeavesSelectionContinueFollowsAndLeftRightTurnPages() throws Exception {
        open("My Account", "My Account");
        // Back here only leaves selection mode while the page stays open, which the Close command
        // and the inactive selection show.
        focusOn(item -> "My profile".equals(item.text));
        command("Back");
        waitFor(() -> !MainScreen.selectionActive && Midlets.hasCommand(midlet, "Close"));
        menu("Continue");
        page("My Profile");
        press(Canvas.LEFT);
        page("My Account");
        press(Canvas.RIGHT);
        page("My Profile");
        closePage();
        waitFor(() -> MainScreen.screenCode == 10);
    }

    @Test
    public void pageThatCannotBeReachedShowsTheErrorPage() throws Exception {
        open("My Account", "My Account");
        int deadPort;
        // Binding port 0 and closing the socket straight away yields a local port nothing listens
        // on, so the page request through the proxy fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(deadPort));
        try {
            follow("Help");
            page("Error");
        } finally {
            // Restores the proxy even if the wait fails, so the assertion below and later tests
            // use the live server.
            System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        }
        assertEquals("There was an error loading the page.", text());
    }

    /** Signs in, selects bob, chooses the menu item and waits for the page with this title. */
    private void open(String item, String title) throws Exception {
        signInToList("alice");
        selectContact("Bob");
        menu(item);
        page(title);
    }
}

/** Steps shared by the page tests: reading and driving the page view. */
abstract class PageSteps extends UiTest {
    /** Waits until the page with this title has loaded. */
    protected void page(String title) throws Exception {
        // The title must match as well, so a page still shown from an earlier step does not end
        // the wait early.
        waitFor(() -> MainScreen.screenCode == 47 && MainScreen.loadState == 3
                && ChatSession.sessionData != null && title.equals(pageTitle()));
    }

    /** The words of the page shown, one space apart. */
    protected static String text() {
        StringBuilder text = new StringBuilder();
        Vector page = ChatSession.sessionData;
        // A missing page is read as an empty one, giving "" rather than failing.
        for (Object element : page == null ? new Vector() : page) {
            Item item = (Item) element;
            if (item.text != null) {
                text.append(item.text).append(' ');
            }
        }
        // Drops the separator left after the last word.
        return text.toString().trim();
    }

    /** Moves the page focus (down, then up) to the first element that matches. */
    protected Item focusOn(Predicate<Item> wanted) throws Exception {
        // seek presses keys until the focused element matches; it gets the private focus index and
        // scroll offset as a string describing the current position, and a phrase used if nothing
        // matches.
        seek(() -> focused() != null && wanted.test(focused()),
                () -> privateField(session(), ChatSession.class, "focus") + "/"
                        + privateField(session(), ChatSession.class, "scrollY"),
                "such element on the page");
        return focused();
    }

    /** Focuses the link with this text and follows it with FIRE. */
    protected void follow(String link) throws Exception {
        // Type 1 elements are links, matched on their visible text.
        focusOn(item -> item.type == 1 && link.equals(item.text));
        press(Canvas.FIRE);
    }

    /** Focuses the text field with this name and types the text into it. */
    protected void fill(String name, String text) throws Exception {
        // FIRE on a type 8 text field starts editing, so the typed text goes into that field.
        focusOn(item -> item.type == 8 && name.equals(item.textInput.name));
        press(Canvas.FIRE);
        type(text);
    }

    /** Focuses the submit button with this label and presses it. */
    protected void submit(String label) throws Exception {
        // Type 5 elements are buttons, matched on their label.
        focusOn(item -> item.type == 5 && label.equals(item.button.label));
        press(Canvas.FIRE);
    }

    protected String pageTitle() throws Exception {
        Object session = session();
        // Before any session exists the title is null, which never equals a wanted title, so
        // page() keeps waiting.
        return session == null ? null : (String) privateField(session, ChatSession.class, "pageTitle");
    }

    protected Item focused() throws Exception {
        // focused is private in ChatSession, so it is called by reflection.
        Method focused = ChatSession.class.getDeclaredMethod("focused");
        focused.setAccessible(true);
        // With selection mode off there is no focused element, so predicates never test a stale
        // focus.
        return MainScreen.selectionActive ? (Item) focused.invoke(session()) : null;
    }

    private Object session() throws Exception {
        // The session is a private field of the main screen.
        return privateField(screen, MainScreen.class, "chatSession");
    }
}
