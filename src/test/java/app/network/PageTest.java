/*
 * Tests the client's page viewer: pages opened from the contact menu and at sign-in, links, an
 * image, the error page, and form submission. The last two tests start a local HttpServer, point
 * http.proxyPort at it, and record each request as method, URI and body, answering every non-image
 * request with the RULES page. PageSteps supplies the page helpers, which find an element by
 * seeking with the focus and scroll offset as the position and then press fire.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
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

/**
 * The page viewer's jobs against the server stand-in's pages; then how a form sends each kind of
 * field and how links resolve, against a small recording server the client's proxy is switched to.
 */
public class PageTest extends PageSteps {
    @Test
    public void theContactMenuOpensTheAccountProfileScrapbookAndCommunityPages() throws Exception {
        open("My Account", "My Account");
        assertTrue(text().startsWith("Signed in as alice (Alice)"));
        // Loading must be reported complete before the loop below starts closing pages.
        waitFor(() -> "Loading Complete".equals(ChatSession.status));
        // Each row holds the menu item, the page title to wait for, and text the page must
        // contain.
        String[][] pages = {{"View Profile", "Bob", "Bob (bob)"}, {"My Profile", "My Profile", "Alice (alice)"},
            {"My Scrapbook", "My Scrapbook", "Your scrapbook is empty"}, {"mig33 Community", "Community", "Members Bob Carol"}};
        for (String[] p : pages) {
            // Each page is closed back to the contact list, with no menu open, before the next
            // item is chosen.
            closePage();
            waitFor(() -> ChatCanvas.screenState == 10 && screen.getMenuState() == 0);
            menu(p[0]);
            page(p[1]);
            assertTrue(text().contains(p[2]));
        }
    }

    @Test
    public void theAnnouncementPageIsShownAtSignInAndClosingItGoesOn() throws Exception {
        chooseHttp();
        signIn("alice", "secret");
        page("News");
        assertTrue(text().startsWith("Welcome! Chat rooms are now open"));
        closePage();
        waitFor(() -> ChatCanvas.screenState == 10 && screen.getMenuState() == 0);
    }

    @Test
    public void openMailOpensTheMailPage() throws Exception {
        signInToList("alice");
        selectRow(row -> row.getTargetType() == 4);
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
        // The first element of the About page carries the image; its width is checked once loading
        // has completed.
        Item logo = (Item) ChatSession.content.elementAt(0);
        waitFor(() -> logo.image != null && "Loading Complete".equals(ChatSession.status));
        assertEquals(48, logo.image.getWidth());
    }

    @Test
    public void aPageThatCannotBeReachedShowsTheErrorPageAndLeftGoesBack() throws Exception {
        open("My Account", "My Account");
        // A port freed by closing this socket has nothing listening, so the next request through
        // the proxy fails; stopRecorder restores the proxy port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        follow("Help");
        page("Error");
        assertEquals("There was an error loading the page.", text());
        // LEFT leaves the error page for the page shown before it.
        press(Canvas.LEFT);
        page("My Account");
    }

    @Test
    public void profileFormIsSentByPostAndSaved() throws Exception {
        open("My Profile", "My Profile");
        fill("about", "Likes green tea");
        // Pressing the type 6 element changes its choice and pressing the type 3 check box toggles
        // it; the saved page then reports Female and Mobile shown.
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

    /**
     * Has links in three forms (relative, rooted and absolute), a POST form with every field kind,
     * and a GET form with one text field.
     */
    private static final String RULES = "<html><head><title>Rules</title></head><body>"
            + "<a href=\"next?x=1\">Relative</a><br><a href=\"/top/page\">Rooted</a><br>"
            + "<a href=\"http://other.example/far\">Absolute</a><p>"
            + "<form action=\"save\" method=\"post\"><input type=\"hidden\" name=\"h\" value=\"v 1\">"
            + "<input type=\"text\" name=\"t\" value=\"a b\"><input type=\"password\" name=\"p\" value=\"pw\">"
            + "<input type=\"checkbox\" name=\"c1\" checked><input type=\"checkbox\" name=\"c2\">"
            + "<select name=\"s\"><option value=\"one\">One</option><option>Two</option></select>"
            + "<input type=\"submit\" name=\"go\" value=\"Send\"></form>"
            + "<form action=\"/find\"><input type=\"text\" name=\"q\"><input type=\"submit\" value=\"Find\">"
            + "</form></body></html>";
    /**
     * Each recorded URI starts with this site, because proxied requests carry the full URL.
     */
    private static final String SITE = "http://gateway.chatapp.example";

    /**
     * Written on the recorder's thread and read on the test thread.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer recorder;

    @Test
    public void formsSendEveryKindOfFieldByPostAndGet() throws Exception {
        openRules();
        // The &, = and % in the text check the encoding: the expected body has %26, %3D and %25,
        // with spaces as %20.
        fill("t", "Tom & Jerry = 100%");
        // Fire toggles c1 off and c2 on, so only c2=on is sent.
        focusOn(item -> item.type == 3 && item.checkIcon.label.equals("c1"));
        press(Canvas.FIRE);
        focusOn(item -> item.type == 3 && item.checkIcon.label.equals("c2"));
        press(Canvas.FIRE);
        // Fire moves the select to Two, which has no value attribute, so its text is sent.
        focusOn(item -> item.type == 6);
        press(Canvas.FIRE);
        submit("Send");
        waitFor(() -> requests.size() == 2);
        // The submit button's go=Send comes first, then the fields in page order. The action save
        // resolves against /page/account to /page/save, and request 0 was that first page load.
        assertEquals("POST " + SITE + "/page/save go=Send&h=v%201&t=Tom%20%26%20Jerry%20%3D%20100%25&p=pw&c2=on&s=Two",
                requests.get(1));
        page("Rules");
        // The é is sent as its UTF-8 bytes, %C3%A9, in a GET query string.
        fill("q", "café au lait");
        submit("Find");
        waitFor(() -> requests.size() == 3);
        assertEquals("GET " + SITE + "/find?q=caf%C3%A9%20au%20lait", requests.get(2));
    }

    @Test
    public void linksResolveAgainstTheAddressOfThePageShown() throws Exception {
        openRules();
        // Links resolve against the page last loaded: after the rooted link the page is at
        // /top/page, so the same relative link then goes to /top/next?x=1.
        followTo("Relative", SITE + "/page/next?x=1");
        followTo("Rooted", SITE + "/top/page");
        followTo("Relative", SITE + "/top/next?x=1");
        followTo("Absolute", "http://other.example/far");
    }

    private void followTo(String link, String url) throws Exception {
        // The size is taken before following, so the new request lands at index seen.
        int seen = requests.size();
        follow(link);
        waitFor(() -> requests.size() > seen);
        assertEquals("GET " + url, requests.get(seen));
        page("Rules");
    }

    @After
    public void stopRecorder() {
        // Puts the proxy back on the shared server, whether or not a recorder was started.
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        if (recorder != null) {
            recorder.stop(0);
        }
    }

    private void openRules() throws Exception {
        signInToList("alice");
        // Started after sign-in, so sign-in traffic still goes to the chat server.
        recorder = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        recorder.createContext("/", this::answer);
        recorder.start();
        System.setProperty("http.proxyPort", String.valueOf(recorder.getAddress().getPort()));
        selectContact("Bob");
        menu("My Account");
        page("Rules");
        // The account item is expected to load /page/account, which the recorder answers with
        // RULES.
        assertEquals("GET " + SITE + "/page/account", requests.get(0));
    }

    /**
     * Reads the whole request body first. Requests with an image/gif content type get an empty 200
     * (length -1) and are not recorded, so only page requests are counted. Other requests are
     * recorded with their body when it is not empty.
     */
    private void answer(HttpExchange exchange) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        for (int c; (c = exchange.getRequestBody().read()) >= 0;) {
            bytes.write(c);
        }
        byte[] body = bytes.toByteArray();
        if ("image/gif".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            String url = exchange.getRequestURI().toString();
            requests.add(exchange.getRequestMethod() + " " + url
                    + (body.length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : ""));
            byte[] page = RULES.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        }
        // Closing the exchange ends it after either response.
        exchange.close();
    }
}

/**
 * Page helpers that read the static ChatSession content and status and the canvas's private
 * chatSession.
 */
abstract class PageSteps extends NetworkTest {
    /**
     * A page counts as ready when screen state is 47, load stage is 3, content is set and the
     * private pageTitle matches.
     */
    protected void page(String title) throws Exception {
        waitFor(() -> ChatCanvas.screenState == 47 && ChatCanvas.loadStage == 3
                && ChatSession.content != null && title.equals(pageTitle()));
    }

    /**
     * Joins the text of every element, with spaces, and trims the result; with no content the
     * result is empty.
     */
    protected static String text() {
        StringBuilder text = new StringBuilder();
        Vector page = ChatSession.content;
        for (Object element : page == null ? new Vector() : page) {
            Item item = (Item) element;
            if (item.text != null) {
                text.append(item.text).append(' ');
            }
        }
        return text.toString().trim();
    }

    /**
     * The position joins focus and scroll offset, so a press that only scrolls still counts as
     * movement.
     */
    protected Item focusOn(Predicate<Item> wanted) throws Exception {
        seek(() -> focused() != null && wanted.test(focused()),
                () -> privateField(session(), ChatSession.class, "focus") + "/"
                        + privateField(session(), ChatSession.class, "scrollY"),
                "such element on the page");
        return focused();
    }

    /**
     * Links are type 1 elements, matched by their text.
     */
    protected void follow(String link) throws Exception {
        focusOn(item -> item.type == 1 && link.equals(item.text));
        press(Canvas.FIRE);
    }

    /**
     * Type 8 elements are text inputs matched by name; fire opens the text box that type then
     * fills.
     */
    protected void fill(String name, String text) throws Exception {
        focusOn(item -> item.type == 8 && name.equals(item.textInput.name));
        press(Canvas.FIRE);
        type(text);
    }

    /**
     * Buttons are type 5 elements, matched by their label.
     */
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
        // No element counts as focused unless menuLocked is set.
        return ChatCanvas.menuLocked ? (Item) focused.invoke(session()) : null;
    }

    private Object session() throws Exception {
        return privateField(screen, ChatCanvas.class, "chatSession");
    }
}
