package app.ui;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The rules the page jobs rest on: how a form sends each kind of field, how links are resolved
 * against the page, and the error page. After signing in, the client's proxy is switched to a
 * small recording server that answers every page request with RULES (or 404 under "missing").
 */
public class PageRulesTest extends PageSteps {
    /**
     * Covers every field kind the form code handles, with values holding a space; the links are
     * relative, rooted, absolute and one ending in "missing", which answer() turns into a 404.
     */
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
     * The host the client names in its page requests; requests made through a proxy carry the full
     * URL, so the recorder sees it with this prefix.
     */
    private static final String SITE = "http://gateway.chat.example";

    /** Page requests seen by the recording server: "METHOD url [body]". */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer recorder;

    @Test
    public void formsSendEveryKindOfFieldByPostAndGet() throws Exception {
        openRules();
        fill("t", "Tom & Jerry = 100%");
        // c1 starts ticked, so FIRE unticks it; c2 starts unticked, so FIRE ticks it, and only
        // "c2=on" is sent.
        focusOn(item -> item.type == 3 && item.checkBox.label.equals("c1"));
        press(Canvas.FIRE);
        focusOn(item -> item.type == 3 && item.checkBox.label.equals("c2"));
        press(Canvas.FIRE);
        // The body below expects s=Two after this one press.
        focusOn(item -> item.type == 6);
        press(Canvas.FIRE);
        submit("Send");
        // The button's own pair comes first, then the fields in page order; an unticked box is
        // left out, a ticked one sends "on", an option without a value sends its text.
        waitFor(() -> requests.size() == 2);
        // Index 0 is the account page. Spaces become %20 rather than "+", and "&", "=" and "%"
        // become %26, %3D and %25.
        assertEquals("POST " + SITE + "/page/save go=Send&h=v%201&t=Tom%20%26%20Jerry%20%3D%20100%25&p=pw&c2=on&s=Two",
                requests.get(1));
        // The recorder answers the POST with RULES too, so the Rules page is back.
        page("Rules");
        // The "é" goes out as its two UTF-8 bytes, %C3%A9.
        fill("q", "café au lait");
        submit("Find");
        waitFor(() -> requests.size() == 3);
        // "/find" resolves against the host. The Find button has no name, so it adds no pair.
        assertEquals("GET " + SITE + "/find?q=caf%C3%A9%20au%20lait", requests.get(2));
    }

    @Test
    public void linksResolveAgainstTheAddressOfThePageShown() throws Exception {
        openRules();
        // Order matters: each link resolves against the last page's address, so after Rooted the
        // same relative link ends under /top/.
        followTo("Relative", SITE + "/page/next?x=1");
        followTo("Rooted", SITE + "/top/page");
        followTo("Relative", SITE + "/top/next?x=1");
        followTo("Absolute", "http://other.example/far");
    }

    @Test
    public void pageAnsweredWithAnErrorShowsTheErrorPageAndLeftGoesBack() throws Exception {
        openRules();
        follow("Broken");
        page("Error");
        assertEquals("There was an error loading the page.", text());
        // LEFT goes back to the page before the error page.
        press(Canvas.LEFT);
        page("Rules");
    }

    @After
    public void stopRecorder() {
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        // Null when the test failed before openRules created the recorder.
        if (recorder != null) {
            recorder.stop(0);
        }
    }

    /** Signs in, switches the proxy to the recorder and opens My Account, which shows RULES. */
    private void openRules() throws Exception {
        signInToList("alice");
        // Port 0 takes a free port; a backlog of 0 uses the system default.
        recorder = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        recorder.createContext("/", this::answer);
        recorder.start();
        System.setProperty("http.proxyPort", String.valueOf(recorder.getAddress().getPort()));
        selectContact("Bob");
        menu("My Account");
        page("Rules");
        assertEquals("GET " + SITE + "/page/account", requests.get(0));
    }

    private void followTo(String link, String url) throws Exception {
        // The size before following is the index the new request will get.
        int seen = requests.size();
        follow(link);
        waitFor(() -> requests.size() > seen);
        assertEquals("GET " + url, requests.get(seen));
        page("Rules");
    }

    /** Gateway packets (image/gif) get an empty answer; pages are recorded and answered. */
    private void answer(HttpExchange exchange) throws java.io.IOException {
        // The body is read in both branches, before any answer is sent.
        byte[] body = read(exchange.getRequestBody());
        if ("image/gif".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
        } else {
            String url = exchange.getRequestURI().toString();
            requests.add(exchange.getRequestMethod() + " " + url
                    + (body.length > 0 ? " " + new String(body, StandardCharsets.UTF_8) : ""));
            byte[] page = RULES.getBytes(StandardCharsets.UTF_8);
            // A 404 still carries RULES as its body; the client must show its error page anyway.
            exchange.sendResponseHeaders(url.contains("missing") ? 404 : 200, page.length);
            exchange.getResponseBody().write(page);
        }
        // Ends the exchange in both branches.
        exchange.close();
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
