/*
 * Drives the page viewer end to end through the emulated phone: each test signs in over HTTP,
 * opens a page from a menu, then follows links, fills form fields and checks the joined text of
 * the page's items. page waits until the viewer has finished loading a page with the given title,
 * fire moves the focus by key presses to a matching element and presses FIRE, and text flattens
 * the current page data for assertions. The viewer state is read through reflection on the
 * canvas's login session and static fields of ChatCanvas, so every check polls.
 */
package app.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The page viewer: the announcement, the account's pages, links, forms, images, history. */
public class PageTest extends ProtocolTest {
    /**
     * A page counts as shown only when screen 47, load stage 3, non-null page data and the
     * session's pageTitle field all agree; checking the title as well keeps a test from passing on
     * the previous page while the next one loads.
     */
    private void page(String title) throws Exception {
        waitFor(() -> ChatCanvas.screenId == 47 && ChatCanvas.loadStage == 3 && LoginSession.pageData != null
                && title.equals(field(session(), LoginSession.class, "pageTitle")));
    }

    private Object session() throws Exception {
        return field(canvas, ChatCanvas.class, "loginSession");
    }

    /**
     * Joins the text of each item that has one, one space apart, and trims the end; items
     * "Found:", one with null text, and "Bob" give "Found: Bob".
     */
    private static String text() {
        StringBuilder text = new StringBuilder();
        for (Object item : LoginSession.pageData) {
            if (((PageItem) item).text != null) {
                text.append(((PageItem) item).text).append(' ');
            }
        }
        return text.toString().trim();
    }

    /**
     * Calls the session's private focused method only while menuLocked is set and yields null
     * otherwise, so fire's search cannot match while no element is selected.
     */
    private PageItem focused() throws Exception {
        Method focused = LoginSession.class.getDeclaredMethod("focused");
        focused.setAccessible(true);
        return ChatCanvas.menuLocked ? (PageItem) focused.invoke(session()) : null;
    }

    /** Moves the page focus to the first element that matches and presses FIRE. */
    private void fire(Predicate<PageItem> wanted) throws Exception {
        // The position joins focus and scrollY, so a DOWN or UP press counts as a move when either
        // one changes, including when the page scrolls without the focus moving.
        seek(() -> focused() != null && wanted.test(focused()),
                () -> field(session(), LoginSession.class, "focus") + "/" + field(session(), LoginSession.class, "scrollY"),
                "such element");
        press(Canvas.FIRE);
    }

    private void follow(String link) throws Exception {
        fire(item -> item.type == 1 && link.equals(item.text));
    }

    private void open(String item, String title) throws Exception {
        signInToList("alice");
        select("Bob");
        menu(item);
        page(title);
    }

    @Test
    public void theAnnouncementOpensAtTheFirstLoginAndClosingItGoesOn() throws Exception {
        chooseHttp();
        signIn("alice", "secret");
        // A first login of alice shows the News page before the contact list; closing it must lead
        // to screen 10.
        page("News");
        assertTrue(text().startsWith("Welcome! Chat rooms are now open"));
        closePage();
        waitForScreen(10);
    }

    @Test
    public void theAccountsPagesKnowTheUserAndTheirLinksImagesAndHistoryWork() throws Exception {
        open("My Account", "My Account");
        assertTrue(text().startsWith("Signed in as alice (Alice)"));
        waitFor(() -> "Loading Complete".equals(LoginSession.statusText));
        follow("Help");
        page("Help");
        follow("About");
        page("About");
        // The first item of the About page must carry an image; the wait covers both the image
        // arriving and the status text returning to Loading Complete.
        PageItem logo = (PageItem) LoginSession.pageData.elementAt(0);
        waitFor(() -> logo.image != null && "Loading Complete".equals(LoginSession.statusText));
        assertEquals(48, logo.image.getWidth());
        // LEFT goes back to Help and RIGHT forward to About again, so the viewer keeps both pages
        // in its history.
        press(Canvas.LEFT);
        page("Help");
        press(Canvas.RIGHT);
        page("About");
        closePage();
        waitForScreen(10);
        menu("My Scrapbook");
        page("My Scrapbook");
        assertTrue(text().contains("Your scrapbook is empty"));
        closePage();
        // After the scrapbook closes, the selection moves through the contact list to a row whose
        // item type is 4 before Open Mail is chosen.
        seek(() -> canvas.rosterModel.getItem(canvas.rosterModel.getSelectedIndex()).getType() == 4,
                () -> canvas.rosterModel.getSelectedIndex(), "mail row");
        menu("Open Mail");
        page("My Mail");
        assertTrue(text().contains("Welcome from Chat team"));
    }

    @Test
    public void formsAreSentByGetAndByPost() throws Exception {
        open("mig33 Community", "Community");
        // Fires the type 8 item named q, types bob into the text box it opens, then fires the type
        // 5 item whose value is Search; the result page must start with Found: Bob.
        fire(item -> item.type == 8 && "q".equals(item.name));
        enter("bob");
        fire(item -> item.type == 5 && "Search".equals(item.value));
        waitFor(() -> text().startsWith("Found: Bob"));
        follow("Bob");
        page("Bob");
        closePage();
        menu("My Profile");
        page("My Profile");
        fire(item -> item.type == 8 && "about".equals(item.name));
        enter("Likes green tea");
        // Fires the first type 6 item and then the first type 3 item the focus reaches before
        // Save; the saved profile text checked below shows Female and Mobile shown next to the
        // entered about text.
        fire(item -> item.type == 6);
        fire(item -> item.type == 3);
        fire(item -> item.type == 5 && "Save".equals(item.value));
        waitFor(() -> text().startsWith("Profile saved."));
        assertTrue(text().contains("Gender: Female About: Likes green tea Mobile: shown"));
    }
}
