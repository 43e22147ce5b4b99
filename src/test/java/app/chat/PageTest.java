/*
 * Runs the in-midlet page viewer as a user would: it opens a page from a contact's menu, waits
 * until the page is shown, then moves focus, follows links, fills fields and submits forms with
 * key presses. page() polls until the canvas is on screen 47 with loadStep 3, a document is
 * loaded, and ChatSession's private pageTitle matches, read through privateField from MainCanvas's
 * sessionTask. Some tests start a local HttpServer, the recorder, and repoint http.proxyPort at
 * it, so every page request is logged and answered with RULES. stopRecorder points the proxy back
 * at the server's HTTP port after each test.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Test;

/** The page viewer's jobs, run as a user would against the server stand-in's pages. */
public class PageTest extends ChatMidletTest {
    @Test
    public void announcementOpensAsAPageAnd() throws Exception {
        chooseHttp();
        // Signing in over HTTP shows the News page; closing it returns to the list screen (10)
        // with menu type 0.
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
        // The status text reaches Loading Complete only after the page is shown, so it is polled
        // separately.
        waitFor(() -> "Loading Complete".equals(ChatSession.statusText));
    }

    @Test
    public void scrapbookAndCommunityOpenFromTheMenu() throws Exception {
        open("My Scrapbook", "My Scrapbook");
        assertTrue(text().contains("Your scrapbook is empty"));
        closePage();
        waitFor(() -> MainCanvas.screenId == 10 && screen.getMenuType() == 0);
        menu("chatnet Community");
        page("Community");
        assertTrue(text().contains("Members Bob Carol"));
    }

    @Test
    public void openMailOpensTheMailPage() throws Exception {
        signInToList("alice");
        // Selects the first row of kind 4, where Open Mail is offered.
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
    public void aboutShowsItsImage() throws Exception {
        open("My Account", "My Account");
        follow("Help");
        page("Help");
        follow("About");
        page("About");
        // The first document element is the logo; its image arrives after the page is shown, so
        // the test waits for it before checking the width of 48.
        Item logo = (Item) ChatSession.document.elementAt(0);
        waitFor(() -> logo.image != null);
        assertEquals(48, logo.image.getWidth());
        waitFor(() -> "Loading Complete".equals(ChatSession.statusText));
    }

    /** What the recorder answers to every page: links of each kind, a POST form and a GET form. */
    private static final String RULES = "<html><head><title>Rules</title></head><body>"
            + "<a href=\"next?x=1\">Relative</a><br><a href=\"/top/page\">Rooted</a><br>"
            + "<a href=\"http://other.example/far\">Absolute</a><br><a href=\"missing\">Broken</a><p>"
            + "<form action=\"save\" method=\"post\"><input type=\"hidden\" name=\"h\" value=\"v 1\">"
            + "<input type=\"text\" name=\"t\" value=\"a b\"><input type=\"password\" name=\"p\" value=\"pw\">"
            + "<input type=\"checkbox\" name=\"c1\" checked><input type=\"checkbox\" name=\"c2\">"
            + "<select name=\"s\"><option value=\"one\">One</option><option>Two</option></select>"
            + "<input type=\"submit\" name=\"go\" value=\"Send\"></form>"
            + "<form action=\"/find\"><input type=\"text\" name=\"q\"><input type=\"submit\" value=\"Find\">"
            + "</form></body></html>";
    /**
     * Requests go through the proxy, so the recorder sees absolute URLs under this address.
     */
    private static final String SITE = "http://gateway.chatservice.example";
    /** Page requests the recorder saw: "METHOD url [body]". */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Null until openRules starts it, which is why stopRecorder checks it.
     */
    private HttpServer recorder;

    @Test
    public void formsSendEveryKindOfFieldByPostAndGet() throws Exception {
        openRules();
        // The value holds &, = and % to test the escaping of reserved characters; FIRE flips c1
        // off and c2 on, and FIRE on the type-6 item moves the select from One to Two, as the
        // expected body shows.
        fill("t", "Tom & Jerry = 100%");
        focusOn(item -> item.type == 3 && item.checkBox.label.equals("c1"));
        press(Canvas.FIRE);
        focusOn(item -> item.type == 3 && item.checkBox.label.equals("c2"));
        press(Canvas.FIRE);
        focusOn(item -> item.type == 6);
        press(Canvas.FIRE);
        submit("Send");
        // The button's pair first, then the fields in page order; an unticked box is left out.
        waitFor(() -> requests.size() == 2);
        // Spaces go out as %20, not +, and the action save resolves against /page/account to
        // /page/save; request 0 was the page itself.
        assertEquals("POST " + SITE + "/page/save go=Send&h=v%201&t=Tom%20%26%20Jerry%20%3D%20100%25&p=pw&c2=on&s=Two", requests.get(1));
        page("Rules");
        fill("q", "café au lait");
        submit("Find");
        waitFor(() -> requests.size() == 3);
        // The second form has no method, so its fields go into the query of /find; é is sent UTF-8
        // percent-encoded as %C3%A9, and the unnamed Find button adds no pair.
        assertEquals("GET " + SITE + "/find?q=caf%C3%A9%20au%20lait", requests.get(2));
    }

    @Test
    public void linksResolveAgainstTheAddressOfThePageShown() throws Exception {
        openRules();
        // Every followed link shows RULES again under a new address, so the second Relative
        // resolves against /top/page to /top/next, which proves links resolve against the page now
        // shown.
        followTo("Relative", SITE + "/page/next?x=1");
        followTo("Rooted", SITE + "/top/page");
        followTo("Relative", SITE + "/top/next?x=1");
        followTo("Absolute", "http://other.example/far");
    }

    @Test
    public void aPageThatCannotBeHadShowsTheErrorPage() throws Exception {
        openRules();
        // The recorder answers a URL containing missing with 404, which the viewer shows as its
        // Error page; LEFT goes back to Rules.
        follow("Broken");
        page("Error");
        assertEquals("There was an error loading the page.", text());
        press(Canvas.LEFT);
        page("Rules");
    }

    @After
    public void stopRecorder() {
        // Restores the proxy port that the other tests use even when openRules never ran.
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        if (recorder != null) {
            recorder.stop(0);
        }
    }

    /** Signs in, points the proxy at the recorder and opens My Account, which shows RULES. */
    private void openRules() throws Exception {
        signInToList("alice");
        recorder = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        recorder.createContext("/", this::answer);
        recorder.start();
        // From here on the viewer's requests reach the recorder; gateway packets arrive there too
        // and are answered empty.
        System.setProperty("http.proxyPort", String.valueOf(recorder.getAddress().getPort()));
        selectContact("Bob");
        menu("My Account");
        page("Rules");
        assertEquals("GET " + SITE + "/page/account", requests.get(0));
    }

    /**
     * The request count before following marks where the new request will land, whatever arrived
     * earlier.
     */
    private void followTo(String link, String url) throws Exception {
        int seen = requests.size();
        follow(link);
        waitFor(() -> requests.size() > seen);
        assertEquals("GET " + url, requests.get(seen));
        page("Rules");
    }

    /** Gateway packets (image/gif) get an empty answer; pages are recorded and answered. */
    private void answer(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The body is read fully before answering; it is appended to the logged line only when
        // non-empty.
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        if ("image/gif".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            String url = exchange.getRequestURI().toString();
            requests.add(exchange.getRequestMethod() + " " + url + (body.size() > 0 ? " " + body : ""));
            byte[] page = RULES.getBytes(StandardCharsets.UTF_8);
            // Every URL containing missing gets 404 with the same body; all others get 200.
            exchange.sendResponseHeaders(url.contains("missing") ? 404 : 200, page.length);
            exchange.getResponseBody().write(page);
        }
        exchange.close();
    }

    @Test
    public void profileFormIsSentByPostAnd() throws Exception {
        // FIRE on the type-6 item and on the type-3 item changes the select and the checkbox; the
        // saved page echoes the stored gender, about text and mobile setting.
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
        // Each page opened this way comes from Bob's contact menu after signing in as alice.
        signInToList("alice");
        selectContact("Bob");
        menu(item);
        page(title);
    }

    protected void page(String title) throws Exception {
        waitFor(() -> MainCanvas.screenId == 47 && MainCanvas.loadStep == 3
                && ChatSession.document != null && title.equals(pageTitle()));
    }

    /**
     * Joins the text of each document element that has any, separated by spaces and trimmed; with
     * no document it returns an empty string.
     */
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
        // seek gets the wanted focus and a progress reading built from ChatSession's private focus
        // and scrollY; the focused item is returned once it matches.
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

    /**
     * Calls ChatSession's private focused() reflectively, and only while MainCanvas.menuLocked is
     * set; otherwise it reports no focus.
     */
    protected Item focused() throws Exception {
        Method focused = ChatSession.class.getDeclaredMethod("focused");
        focused.setAccessible(true);
        return MainCanvas.menuLocked ? (Item) focused.invoke(session()) : null;
    }

    private Object session() throws Exception {
        // The viewer's ChatSession is held in MainCanvas's private sessionTask field; pageTitle
        // allows for it being null.
        return privateField(screen, MainCanvas.class, "sessionTask");
    }
}
