package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;


/** The page viewer's jobs, run as a user would against the server stand-in's pages. */
public class PageTest extends ChatMidletTest {
    @Test
    public void announcementOpensAsAPageAnd() throws Exception {
        chooseHttp();
        signIn("alice", "secret");
        page("News");
        assertTrue(text().startsWith("Welcome! Chat rooms are now open"));
        closePage();
        waitFor(() -> MainCanvas.screenId == 10 && screen.getMenuType() == 0);
    }

    @Test
    public void myAccountOpensTheAccountPage() throws Exception {
        open("My Account", "My Account");
        assertTrue(text().startsWith("Signed in as alice (Alice)"));
        waitFor(() -> "Loading Complete".equals(ChatSession.statusText));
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
    public void viewProfileOpensTheContacts() throws Exception {
        open("View Profile", "Bob");
        assertTrue(text().startsWith("Bob (bob)"));
    }

    @Test
    public void helpTopicsAreFollowedByTheir() throws Exception {
        open("My Account", "My Account");
        follow("Help");
        page("Help");
        follow("Making calls");
        page("Help: Making calls");
        assertTrue(text().startsWith("Choose Make Call on a contact."));
    }


    @Test
    public void profileFormIsSentByPostAnd() throws Exception {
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

    private void open(String item, String title) throws Exception {
        signInToList("alice");
        selectContact("Bob");
        menu(item);
        page(title);
    }

    protected void page(String title) throws Exception {
        waitFor(() -> MainCanvas.screenId == 47 && MainCanvas.loadStep == 3
                && ChatSession.document != null && title.equals(pageTitle()));
    }

    protected static String text() {
        StringBuilder text = new StringBuilder();
        Vector page = ChatSession.document;
        for (Object element : page == null ? new Vector() : page) {
            Item item = (Item) element;
            if (item.text != null) {
                text.append(item.text).append(' ');
            }
        }
        return text.toString().trim();
    }

    protected Item focusOn(Predicate<Item> wanted) throws Exception {
        seek(() -> focused() != null && wanted.test(focused()),
                () -> privateField(session(), ChatSession.class, "focus") + "/"
                        + privateField(session(), ChatSession.class, "scrollY"),
                "such element on the page");
        return focused();
    }

    protected void follow(String link) throws Exception {
        focusOn(item -> item.type == 1 && link.equals(item.text));
        press(Canvas.FIRE);
    }

    protected void fill(String name, String text) throws Exception {
        focusOn(item -> item.type == 8 && name.equals(item.textInput.name));
        press(Canvas.FIRE);
        type(text);
    }

    protected void submit(String label) throws Exception {
        focusOn(item -> item.type == 5 && label.equals(item.button.label));
        press(Canvas.FIRE);
    }

    protected String pageTitle() throws Exception {
        Object session = session();
        return session == null ? null : (String) privateField(session, ChatSession.class, "pageTitle");
    }

    protected Item focused() throws Exception {
        Method focused = ChatSession.class.getDeclaredMethod("focused");
        focused.setAccessible(true);
        return MainCanvas.menuLocked ? (Item) focused.invoke(session()) : null;
    }

    private Object session() throws Exception {
        return privateField(screen, MainCanvas.class, "sessionTask");
    }
}
