/*
 * Pages: the web pages of the chat server stand-in.
 *
 * ChatServer hands every HTTP request that is neither a gateway packet nor a photo to serve(). The
 * answer is a small HTML page built from what the server holds for the signed-in user (found from
 * the "sid" header through ChatServer.userOfSession), or the generated logo image, or null for an
 * unknown address (the client then shows its error page). The markup keeps to what the client's
 * page view reads: title, p, br, b, a href, img src, form, input (text, password, hidden,
 * checkbox, submit) and select/option. Pages keeps the profile details and the mail messages
 * itself; everything else comes from ChatServer.
 */
package chatserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

public final class Pages {
    /** Links are written absolute, so they open even when the client has no base address. */
    static final String HOST = "http://gateway.chat.example";

    private static final String[] GENDERS = {"Not telling", "Female", "Male"};
    private static final String[][] HELP = {
            {"Finding chat rooms", "Choose Chat Rooms from the menu and search by name. Rooms you"
                    + " visited recently are listed first."},
            {"Creating a chat room", "Choose Create Room from the menu and type a room name. You"
                    + " become the room's owner and can invite your contacts."},
            {"Contacts and groups", "Add a contact by username from the menu. Contacts can be"
                    + " moved between groups, and groups can be renamed."},
            {"Making calls", "Choose Make Call on a contact. The network calls your phone first and"
                    + " then connects the other person."},
            {"Photos", "Send a photo from the camera or from the phone's storage. Your photos are"
                    + " kept in your scrapbook."}};

    /** What Pages keeps, per server, so that every server started begins clean. */
    private static final Map<ChatServer, State> states = new WeakHashMap<>();
    /** The state of the server being served; set and used under the Pages lock. */
    private static State state;
    /** The scheme and host of the page being served: its links stay on that host. */
    private static String host = HOST;
    private static byte[] logo;

    private static final class State {
        /** Per user: the profile details saved with the profile form. */
        final Map<String, Profile> profiles = new HashMap<>();
        /** Per user: the mail messages, newest last. */
        final Map<String, List<String[]>> mail = new HashMap<>();
        /** Users the community page lists: the seed accounts and everyone who opened a page. */
        final Set<String> members = new LinkedHashSet<>();
    }

    private Pages() {
    }

    /** What a user's profile page shows. */
    private static final class Profile {
        String displayName;
        String about = "";
        int gender = 0;
        boolean showMobile = false;
    }

    /**
     * Answers one page request: the body of the response, or null when there is no such page.
     */
    public static byte[] serve(ChatServer server, String method, String absoluteUrl, String sid,
                               String body) {
        String path = pathOf(absoluteUrl);
        Map<String, String> query = parseForm(queryOf(absoluteUrl));
        if (path.equals("/page/Logo.png")) {
            return logo();
        }
        String user = sid == null ? null : server.userOfSession(sid);
        String html;
        synchronized (Pages.class) {
            int slash = absoluteUrl.indexOf('/', absoluteUrl.indexOf("//") + 2);
            host = slash < 0 ? absoluteUrl : absoluteUrl.substring(0, slash);
            state = states.computeIfAbsent(server, key -> new State());
            if (user != null) {
                state.members.add(user);
            }
            switch (path) {
                case "/page/help":
                    html = help(query.get("topic"));
                    break;
                case "/page/about":
                    html = page("About", "<img src=\"/page/Logo.png\" width=\"48\" height=\"24\"><br>"
                            + "<b>Chat</b> - instant messaging, chat rooms and photos for your phone.<p>"
                            + "This is the test server of the network.<p>" + nav(user));
                    break;
                case "/page/announcement":
                    html = page("News", "<b>Welcome!</b><br>Chat rooms are now open to everyone. Read"
                            + " <a href=\"/page/help?topic=1\">how to find them</a>.<p>" + nav(user));
                    break;
                case "/page/account":
                case "/page/profile":
                case "/page/scrapbook":
                case "/page/community":
                case "/page/mail":
                    if (user == null) {
                        html = page("Sign in", "Please sign in to see this page.<p>" + nav(null));
                    } else {
                        html = userPage(server, path, user, method, query, parseForm(body));
                    }
                    break;
                default:
                    return null;
            }
        }
        return html.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The content type of the answer for the address.
     */
    public static String contentType(String absoluteUrl) {
        String path = pathOf(absoluteUrl).toLowerCase();
        if (path.endsWith(".png")) {
            return "image/png";
        } else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (path.endsWith(".gif")) {
            return "image/gif";
        }
        return "text/html; charset=utf-8";
    }

    private static String userPage(ChatServer server, String path, String user, String method,
                                   Map<String, String> query, Map<String, String> form) {
        switch (path) {
            case "/page/account":
                return page("My Account", "Signed in as <b>" + esc(user) + "</b> ("
                        + esc(nameOf(server, user)) + ")<br>Unread mail: " + server.unreadMail(user)
                        + "<br>Photos: " + server.photosOf(user).size() + "<p>"
                        + "<a href=\"/page/profile\">My profile</a><br>"
                        + "<a href=\"/page/scrapbook\">My scrapbook</a><br>"
                        + "<a href=\"/page/mail\">My mail</a><br>"
                        + "<a href=\"/page/community\">Community</a><br>"
                        + "<a href=\"/page/help\">Help</a>");
            case "/page/profile":
                String other = query.get("user");
                if (other != null && !other.equals(user)) {
                    return otherProfile(server, user, other.toLowerCase());
                }
                return ownProfile(server, user, "POST".equalsIgnoreCase(method) ? form : null);
            case "/page/scrapbook":
                return scrapbook(server, user, query.get("photo"));
            case "/page/community":
                return community(server, user, query.get("q"));
            default:
                return mailPage(server, user, query.get("msg"));
        }
    }

    private static String ownProfile(ChatServer server, String user, Map<String, String> form) {
        Profile profile = profileOf(user);
        String note = "";
        if (form != null && "save".equals(form.get("action"))) {
            String name = form.get("name");
            if (name != null && name.trim().length() > 0) {
                profile.displayName = name.trim();
            }
            profile.about = form.containsKey("about") ? form.get("about").trim() : profile.about;
            profile.gender = indexOf(GENDERS, form.get("gender"), profile.gender);
            profile.showMobile = form.containsKey("showmobile");
            note = "<b>Profile saved.</b><p>";
        }
        StringBuilder options = new StringBuilder();
        for (int i = 0; i < GENDERS.length; i++) {
            options.append("<option value=\"").append(GENDERS[i]).append('"')
                    .append(i == profile.gender ? " selected" : "").append('>')
                    .append(GENDERS[i]).append("</option>");
        }
        return page("My Profile", note + details(server, user, profile) + "<p><b>Edit</b><br>"
                + "<form action=\"/page/profile\" method=\"post\">"
                + "<input type=\"hidden\" name=\"action\" value=\"save\">"
                + "Name: <input type=\"text\" name=\"name\" title=\"Display Name\" value=\""
                + esc(nameOf(server, user)) + "\"><br>"
                + "About: <input type=\"text\" name=\"about\" title=\"About me\" value=\""
                + esc(profile.about) + "\"><br>"
                + "Gender: <select name=\"gender\">" + options + "</select><br>"
                + "<input type=\"checkbox\" name=\"showmobile\"" + (profile.showMobile ? " checked" : "")
                + "> Show my mobile<br>"
                + "<input type=\"submit\" value=\"Save\"></form><p>" + nav(user));
    }

    private static String otherProfile(ChatServer server, String user, String other) {
        if (!server.userExists(other)) {
            return page("Profile", "There is no user called " + esc(other) + ".<p>" + nav(user));
        }
        state.members.add(other);
        StringBuilder photos = new StringBuilder();
        List<String> urls = server.photosOf(other);
        for (int i = 0; i < urls.size(); i++) {
            photos.append("<img src=\"").append(esc(urls.get(i))).append("\"><br>");
        }
        return page(nameOf(server, other), details(server, other, profileOf(other)) + "<p>"
                + (urls.isEmpty() ? "No photos yet." : "<b>Photos</b><br>" + photos) + "<p>"
                + "<a href=\"/page/community\">Community</a><br>" + nav(user));
    }

    private static String details(ChatServer server, String user, Profile profile) {
        return "<b>" + esc(nameOf(server, user)) + "</b> (" + esc(user) + ")<br>"
                + "Gender: " + GENDERS[profile.gender] + "<br>"
                + "About: " + (profile.about.length() == 0 ? "-" : esc(profile.about)) + "<br>"
                + "Mobile: " + (profile.showMobile ? "shown" : "hidden");
    }

    private static String scrapbook(ChatServer server, String user, String photo) {
        List<String> urls = server.photosOf(user);
        int index = parseInt(photo, -1);
        if (index >= 0 && index < urls.size()) {
            return page("Photo " + (index + 1), "<img src=\"" + esc(urls.get(index)) + "\"><p>"
                    + "<a href=\"/page/scrapbook\">Back to scrapbook</a><br>" + nav(user));
        }
        StringBuilder body = new StringBuilder();
        if (urls.isEmpty()) {
            body.append("Your scrapbook is empty. Send a photo from the menu to add one.");
        }
        for (int i = 0; i < urls.size(); i++) {
            String href = "/page/scrapbook?photo=" + i;
            body.append("<a href=\"").append(href).append("\"><img src=\"").append(esc(urls.get(i)))
                    .append("\"></a><br>").append(link(href, "Photo " + (i + 1))).append("<p>");
        }
        return page("My Scrapbook", body + "<p>" + nav(user));
    }

    private static String community(ChatServer server, String user, String search) {
        for (String seed : new String[] {"alice", "bob", "carol"}) {
            if (server.userExists(seed)) {
                state.members.add(seed);
            }
        }
        StringBuilder body = new StringBuilder();
        if (search != null && search.trim().length() > 0) {
            String name = search.trim().toLowerCase();
            body.append(server.userExists(name)
                    ? "Found: " + link("/page/profile?user=" + enc(name), nameOf(server, name))
                    : "No user called " + esc(name) + ".").append("<p>");
        }
        body.append("<form action=\"/page/community\" method=\"get\">Find a user: "
                + "<input type=\"text\" name=\"q\" title=\"Username\" value=\"\"> "
                + "<input type=\"submit\" value=\"Search\"></form><p><b>Members</b><br>");
        for (String member : state.members) {
            if (!member.equals(user)) {
                body.append(link("/page/profile?user=" + enc(member), nameOf(server, member)))
                        .append("<br>");
            }
        }
        return page("Community", body + "<p>" + nav(user));
    }

    private static String mailPage(ChatServer server, String user, String msg) {
        List<String[]> messages = mailOf(user);
        int index = parseInt(msg, -1);
        if (index >= 0 && index < messages.size()) {
            String[] m = messages.get(index);
            return page(m[1], "From: <b>" + esc(m[0]) + "</b><br>Subject: " + esc(m[1]) + "<p>"
                    + esc(m[2]) + "<p><a href=\"/page/mail\">Back to mail</a><br>" + nav(user));
        }
        StringBuilder body = new StringBuilder("Unread messages: " + server.unreadMail(user) + "<p>");
        for (int i = messages.size() - 1; i >= 0; i--) {
            String[] m = messages.get(i);
            body.append(link("/page/mail?msg=" + i, m[1])).append(" from ").append(esc(m[0]))
                    .append("<br>");
        }
        return page("My Mail", body + "<p>" + nav(user));
    }

    private static String help(String topic) {
        int index = parseInt(topic, 0) - 1;
        if (index >= 0 && index < HELP.length) {
            return page("Help: " + HELP[index][0], esc(HELP[index][1])
                    + "<p><a href=\"/page/help\">All help topics</a>");
        }
        StringBuilder body = new StringBuilder("<b>Help topics</b><br>");
        for (int i = 0; i < HELP.length; i++) {
            body.append(link("/page/help?topic=" + (i + 1), HELP[i][0])).append("<br>");
        }
        return page("Help", body + "<p><a href=\"/page/about\">About</a>");
    }

    private static String nav(String user) {
        return (user == null ? "" : "<a href=\"/page/account\">My account</a><br>")
                + "<a href=\"/page/help\">Help</a>";
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + esc(title) + "</title></head><body>\n"
                + body.replace("\"/page/", "\"" + host + "/page/") + "\n</body></html>\n";
    }

    private static String link(String href, String text) {
        return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
    }

    private static Profile profileOf(String user) {
        return state.profiles.computeIfAbsent(user, u -> new Profile());
    }

    private static String nameOf(ChatServer server, String user) {
        Profile profile = state.profiles.get(user);
        if (profile != null && profile.displayName != null) {
            return profile.displayName;
        }
        String name = server.displayName(user);
        return name == null ? user : name;
    }

    private static List<String[]> mailOf(String user) {
        return state.mail.computeIfAbsent(user, u -> {
            List<String[]> list = new ArrayList<>();
            list.add(new String[] {"Chat team", "Welcome", "Welcome to Chat, " + u + "! Add your"
                    + " friends as contacts and start chatting."});
            list.add(new String[] {"Chat team", "Your scrapbook", "Photos you send are kept in your"
                    + " scrapbook, where your contacts can see them."});
            return list;
        });
    }

    /** The logo: a small PNG drawn at run time. */
    private static synchronized byte[] logo() {
        if (logo == null) {
            BufferedImage image = new BufferedImage(48, 24, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(142, 179, 231));
            g.fillRect(0, 0, 48, 24);
            g.setColor(Color.WHITE);
            g.fillOval(4, 4, 16, 16);
            g.setColor(new Color(0, 0, 204));
            g.fillRect(24, 6, 20, 3);
            g.fillRect(24, 11, 16, 3);
            g.fillRect(24, 16, 12, 3);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            logo = out.toByteArray();
        }
        return logo;
    }

    private static String pathOf(String url) {
        if (url == null) {
            return "";
        }
        int start = url.indexOf("://");
        start = start == -1 ? 0 : url.indexOf('/', start + 3);
        if (start == -1) {
            return "/";
        }
        int end = url.indexOf('?', start);
        return url.substring(start, end == -1 ? url.length() : end);
    }

    private static String queryOf(String url) {
        int start = url == null ? -1 : url.indexOf('?');
        return start == -1 ? null : url.substring(start + 1);
    }

    /** Name/value pairs of a query string or a form body; a name without "=" maps to "". */
    static Map<String, String> parseForm(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null) {
            return values;
        }
        for (String pair : text.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq == -1 ? pair : pair.substring(0, eq);
            values.put(dec(name), eq == -1 ? "" : dec(pair.substring(eq + 1)));
        }
        return values;
    }

    private static String dec(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static String enc(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** HTML text: markup characters escaped, anything outside ASCII as a character reference. */
    static String esc(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : String.valueOf(text).toCharArray()) {
            if (c == '&') {
                out.append("&amp;");
            } else if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '"') {
                out.append("&quot;");
            } else if (c > 126) {
                out.append("&#").append((int) c).append(';');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static int indexOf(String[] values, String value, int fallback) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return fallback;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
