/*
 * Tests the page viewer: the announcement page at sign-in, the pages opened from the contact menu,
 * mail, help links with their image, a profile form, and the error page. The private page helper
 * waits until the client shows screen 47 with loadState 3, content present and the expected
 * private pageTitle. Page items are read from the static AppState.content and from the page
 * session's private fields by reflection. Links, form fields and buttons are reached by focusOn,
 * which seeks until the focused item matches, and are then pressed with FIRE.
 */
package app.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;


/** The page viewer: the pages of the menus, links, forms, images, paging and the error page. */
public class PageTest extends RosterTest {
    @Test
    public void theAnnouncementPageIsShownAtSignIn() throws Exception {
        chooseHttp();
        signIn("alice", "secret");
        page("News");
        assertTrue(text().startsWith("Welcome! Chat rooms are now open"));
        closePage();
        waitFor(() -> shown() == 10 && popup() == 0);
    }

    @Test
    public void theContactMenuOpensItsPages() throws Exception {
        open("My Account", "My Account");
        assertTrue(text().startsWith("Signed in as alice (Alice)"));
        // The status must read "Loading Complete" before the loop starts closing and opening
        // pages.
        waitFor(() -> "Loading Complete".equals(AppState.statusText));
        // Each row holds the menu item, the title of the page it opens and text that page must
        // contain; View Profile on the selected Bob gives a page titled Bob.
        String[][] pages = {{"My Profile", "My Profile", "Alice (alice)"}, {"My Scrapbook", "My Scrapbook",
            "Your scrapbook is empty"}, {"mig33 Community", "Community", "Members Bob Carol"},
            {"View Profile", "Bob", "Bob (bob)"}};
        for (String[] shown : pages) {
            closePage();
            waitFor(() -> shown() == 10);
            menu(shown[0]);
            page(shown[1]);
            assertTrue(text(), text().contains(shown[2]));
        }
    }

    @Test
    public void openMailOpensTheMailPage() throws Exception {
        signInToList("alice");
        // The first row of type 4 is selected, and Open Mail is then offered in the menu.
        selectRow(row -> row.type() == 4);
        menu("Open Mail");
        page("My Mail");
        assertTrue(text().contains("Welcome from Chat team"));
    }

    @Test
    public void helpLinksLeadToAboutWithItsImage() throws Exception {
        open("My Account", "My Account");
        follow("Help");
        page("Help");
        follow("About");
        page("About");
        // The logo is the first content element; its image arrives after the page text, so the
        // test waits for it before checking its width of 48.
        Item logo = (Item) AppState.content.elementAt(0);
        waitFor(() -> logo.image != null && "Loading Complete".equals(AppState.statusText));
        assertEquals(48, logo.image.getWidth());
    }

    @Test
    public void theProfileFormIsSentAndSaved() throws Exception {
        open("My Profile", "My Profile");
        fill("about", "Likes green tea");
        // The first focusable item of type 6 and then of type 3 are each pressed, and the saved
        // page reports Gender: Female and Mobile: shown.
        focusOn(item -> item.type == 6);
        press(Canvas.FIRE);
        focusOn(item -> item.type == 3);
        press(Canvas.FIRE);
        submit("Save");
        waitFor(() -> text().startsWith("Profile saved."));
        assertTrue(text().contains("Gender: Female About: Likes green tea Mobile: shown"));
    }

    @Test
    public void aPageThatCannotBeReachedShowsTheErrorPage() throws Exception {
        open("My Account", "My Account");
        // http.proxyPort is set to a port that was just bound and closed, so the next load, the
        // Help link, cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        follow("Help");
        page("Error");
        assertEquals("There was an error loading the page.", text());
        // Left from the error page returns to the page that was shown before it.
        press(Canvas.LEFT);
        page("My Account");
    }

    private void open(String item, String title) throws Exception {
        signInToList("alice");
        selectContact("Bob");
        menu(item);
        page(title);
    }

    private void page(String title) throws Exception {
        waitFor(() -> shown() == 47 && ChatCanvas.loadState == 3
                && AppState.content != null && title.equals(privateField(session(), AppState.class, "pageTitle")));
    }

    private static String text() {
        StringBuilder text = new StringBuilder();
        // Joins the non-null text of every item with single spaces and trims the end; an absent
        // content Vector gives an empty string.
        for (Object element : AppState.content == null ? new Vector() : AppState.content) {
            if (((Item) element).text != null) {
                text.append(((Item) element).text).append(' ');
            }
        }
        return text.toString().trim();
    }

    private Item focusOn(Predicate<Item> wanted) throws Exception {
        // While seeking, the private focus index and scrollY are reported as progress.
        seek(() -> focused() != null && wanted.test(focused()),
                () -> privateField(session(), AppState.class, "focus") + "/"
                        + privateField(session(), AppState.class, "scrollY"), "such element on the page");
        return focused();
    }

    private void follow(String link) throws Exception {
        focusOn(item -> item.type == 1 && link.equals(item.text));
        press(Canvas.FIRE);
    }

    private void fill(String name, String text) throws Exception {
        // A text input of type 8 is matched by its field name, opened with FIRE and then typed
        // into.
        focusOn(item -> item.type == 8 && name.equals(item.textInput.name));
        press(Canvas.FIRE);
        type(text);
    }

    private void submit(String label) throws Exception {
        focusOn(item -> item.type == 5 && label.equals(item.button.label));
        press(Canvas.FIRE);
    }

    private Item focused() throws Exception {
        Method focused = AppState.class.getDeclaredMethod("focused");
        focused.setAccessible(true);
        // The private focused method is called only while ChatCanvas.selectionActive is set;
        // otherwise no item counts as focused.
        return ChatCanvas.selectionActive ? (Item) focused.invoke(session()) : null;
    }

    private Object session() throws Exception {
        return privateField(screen, ChatCanvas.class, "pageSession");
    }
}
