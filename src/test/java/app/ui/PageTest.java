package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.Midlets;
import chatserver.ChatServer;

/** The page viewer's jobs, run as a user would against the server stand-in's pages. */
public class PageTest extends PageSteps {
    @Test
    public void announcementOpensAsAPageAndClosingItGoesOnSigningIn() throws Exception {
        server.stop();
        server = ChatServer.start(0, 0);
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        chooseHttp();
        signIn("alice", "secret");
        page("News");
        assertTrue(text().startsWith("Welcome! Chat rooms are now open"));
        closePage();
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
        signedIn();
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
        try (Socket bob = online("bob")) {
            signedIn();
            selectContact("bob");
            waitFor(() -> screen.contactList.itemAt(screen.contactList.getSelection()).getFirst().isOnline());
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
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(deadPort));
        try {
            follow("Help");
            page("Error");
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        }
        assertEquals("There was an error loading the page.", text());
    }

    /** Signs in, selects bob, chooses the menu item and waits for the page with this title. */
    private void open(String item, String title) throws Exception {
        signedIn();
        selectContact("bob");
        menu(item);
        page(title);
    }

    /** Signs a second user in over TCP, so alice sees them online. */
    private static Socket online(String user) throws Exception {
        Socket socket = new Socket("localhost", server.tcpPort());
        new ChatServer.Packet(200).add(1, user).add(2, "secret").add(3, "1")
                .write(socket.getOutputStream());
        return socket;
    }
}

/** Steps shared by the page tests: signing in, menus, and reading and driving the page view. */
abstract class PageSteps extends UiTest {
    /** Signs alice in over HTTP; closes the announcement page of a first sign-in. */
    protected void signedIn() throws Exception {
        chooseHttp();
        signIn("alice", "secret");
        waitFor(() -> signedInList() || (MainScreen.screenCode == 47 && MainScreen.inputMode == 14
                && MainScreen.loadState == 3));
        if (!signedInList()) {
            closePage();
        }
        waitFor(this::signedInList);
    }

    private boolean signedInList() {
        return MainScreen.screenCode == 10 && screen.getMenuState() == 0
                && screen.contactList.getContacts().size() >= 2;
    }

    /** Leaves selection mode if need be and closes the page with the Close soft key. */
    protected void closePage() throws Exception {
        if (MainScreen.selectionActive) {
            command("Back");
            waitFor(() -> !MainScreen.selectionActive);
        }
        command("Close");
    }

    /** Opens the menu of the selected row and chooses the item with this label. */
    protected void menu(String label) throws Exception {
        command("Menu");
        choose(label);
    }

    /** Moves down the open menu to the item with this label and selects it. */
    protected void choose(String label) throws Exception {
        waitFor(() -> screen.getMenuState() > 0 && activeMenu() != null);
        seek(() -> label.equals(activeMenu().getItemLabel(activeMenu().getSelectedIndex())),
                () -> activeMenu().getSelectedIndex(), "menu item " + label);
        command("Select");
    }

    /** Moves down the contact list to the contact with this username. */
    protected void selectContact(String user) throws Exception {
        selectRow(p -> p.getKind() == 1 && user.equals(p.getFirst().getMig33Name()));
    }

    protected void selectRow(Predicate<Payload> row) throws Exception {
        seek(() -> row.test(screen.contactList.itemAt(screen.contactList.getSelection())),
                () -> screen.contactList.getSelection(), "row");
    }

    /**
     * As the base's focus, but it waits for the form of the screen to be built, and each key
     * press waits for the focus to move before the next, so that a busy machine does not make it
     * search a stale form or pass the field.
     */
    @Override
    protected void focus(String label) throws Exception {
        waitFor(() -> screen.currentForm != null && screen.currentForm.code == MainScreen.screenCode);
        seek(() -> screen.currentForm.getFocusedIndex() >= 0
                && label.equals(screen.currentForm.getFieldLabel(screen.currentForm.getFocusedIndex())),
                () -> screen.currentForm.getFocusedIndex(), "field " + label);
    }

    /**
     * As the base's command, but tried again when the command went missing between seeing it and
     * choosing it: every paint removes and adds the soft-key commands, on another thread.
     */
    @Override
    protected void command(String label) throws Exception {
        for (int i = 0;; i++) {
            try {
                super.command(label);
                return;
            } catch (AssertionError | ReflectiveOperationException e) {
                // The command list also changes under the reflective look-up at times.
                if (i == 5 || (e instanceof AssertionError
                        && !String.valueOf(e.getMessage()).startsWith("no command"))) {
                    throw e;
                }
            }
        }
    }

    /**
     * Presses down until found holds, then up if down came to the end; each press waits for the
     * position to move before the next, so that a busy machine does not make it pass the target.
     */
    protected void seek(Callable<Boolean> found, Callable<Object> position, String what)
            throws Exception {
        for (int key : new int[] {Canvas.DOWN, Canvas.UP}) {
            for (int i = 0; i < 40; i++) {
                if (found.call()) {
                    return;
                }
                if (!step(key, position)) {
                    break;
                }
            }
        }
        throw new AssertionError("no " + what + " (screen " + MainScreen.screenCode + ", menu "
                + screen.getMenuState() + ")");
    }

    /** Presses the key and waits (up to 3 s) until what it should move has moved; false if not. */
    protected boolean step(int key, Callable<Object> observed) throws Exception {
        Object before = observed.call();
        press(key);
        for (int i = 0; i < 300; i++) {
            if (!Objects.equals(before, observed.call())) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Waits until the page with this title has loaded. */
    protected void page(String title) throws Exception {
        waitFor(() -> MainScreen.screenCode == 47 && MainScreen.loadState == 3
                && ChatSession.sessionData != null && title.equals(title()));
    }

    /** The words of the page shown, one space apart. */
    protected static String text() {
        StringBuilder text = new StringBuilder();
        Vector page = ChatSession.sessionData;
        for (Object element : page == null ? new Vector() : page) {
            Item item = (Item) element;
            if (item.text != null) {
                text.append(item.text).append(' ');
            }
        }
        return text.toString().trim();
    }

    /** Moves the page focus (down, then up) to the first element that matches. */
    protected Item focusOn(Predicate<Item> wanted) throws Exception {
        seek(() -> focused() != null && wanted.test(focused()), () -> field(session(), ChatSession.class,
                "focus") + "/" + field(session(), ChatSession.class, "scrollY"), "such element on the page");
        return focused();
    }

    /** Focuses the link with this text and follows it with FIRE. */
    protected void follow(String link) throws Exception {
        focusOn(item -> item.type == 1 && link.equals(item.text));
        press(Canvas.FIRE);
    }

    /** Focuses the text field with this name and types the text into it. */
    protected void fill(String name, String text) throws Exception {
        focusOn(item -> item.type == 8 && name.equals(item.textInput.name));
        press(Canvas.FIRE);
        type(text);
    }

    /** Focuses the submit button with this label and presses it. */
    protected void submit(String label) throws Exception {
        focusOn(item -> item.type == 5 && label.equals(item.button.label));
        press(Canvas.FIRE);
    }

    protected String title() throws Exception {
        Object session = session();
        return session == null ? null : (String) field(session, ChatSession.class, "pageTitle");
    }

    protected Item focused() throws Exception {
        Method focused = ChatSession.class.getDeclaredMethod("focused");
        focused.setAccessible(true);
        return MainScreen.selectionActive ? (Item) focused.invoke(session()) : null;
    }

    private Object session() throws Exception {
        return field(screen, MainScreen.class, "chatSession");
    }

    private Menu activeMenu() throws Exception {
        Method active = MainScreen.class.getDeclaredMethod("activeMenu");
        active.setAccessible(true);
        return (Menu) active.invoke(screen);
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
