package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import app.Midlets;
import app.ui.com.projectgoth.Roshan.Main;
import chatserver.ChatServer;

/**
 * Runs the ui MIDlet as Main creates it, in MicroEmulator Headless, against the chat server
 * stand-in on free ports; the client reaches the server's HTTP side through the proxy settings.
 */
public abstract class UiTest {
    protected static ChatServer server;
    protected MIDlet midlet;
    protected MainScreen screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ChatServer.start(0, 0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        System.setProperty("supports.video.capture", "true");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startClient() throws Exception {
        midlet = Midlets.start(Main.class.getName());
        screen = (MainScreen) Midlets.current(midlet);
    }

    /** Puts the ui classes' static state back, as the MIDlet's exit does, for the next start. */
    @After
    public void stopClient() {
        Contact.cleanup();
        Menu.cleanup();
        FormScreen.cleanup();
        RosterView.cleanup();
        ChatSession.cleanup();
        MainScreen.cleanup();
        ContactList.cleanup();
        ProtocolClient.cleanup();
        PhotoSender.cleanup();
        Utils.cleanup();
        Main.cleanup();
        ServerConnection.cleanup();
    }

    /** Waits until the condition holds, painting the screen meanwhile as the phone would. */
    protected void waitFor(Midlets.Condition condition) throws Exception {
        Midlets.waitUntil(() -> {
            if (Midlets.current(midlet) == screen) {
                Midlets.paint(midlet);
            }
            return condition.holds();
        }, 10000);
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    protected void press(int gameAction) {
        Midlets.key(midlet, screen.getKeyCode(gameAction));
    }

    /**
     * Chooses a soft-key command once the screen shows it; tried again when it went missing between
     * seeing and choosing it, as every paint takes the soft-key commands off and on again.
     */
    protected void command(String label) throws Exception {
        for (int i = 0;; i++) {
            try {
                waitFor(() -> Midlets.hasCommand(midlet, label));
                Midlets.command(midlet, label);
                return;
            } catch (AssertionError | ReflectiveOperationException e) {
                if (i == 5) {
                    throw e;
                }
            }
        }
    }

    /** Types into the text box on show and continues. */
    protected void type(String text) throws Exception {
        waitFor(() -> Midlets.current(midlet) instanceof TextBox);
        ((TextBox) Midlets.current(midlet)).setString(text);
        command("Continue");
        waitFor(() -> Midlets.current(midlet) == screen);
    }

    /** Moves the focus of the form on show down to the field with this label. */
    protected void focus(String label) throws Exception {
        waitFor(() -> screen.currentForm != null && screen.currentForm.code == MainScreen.screenCode);
        for (int i = 0; i < 30; i++) {
            FormScreen form = screen.currentForm;
            int focused = form == null ? -1 : form.getFocusedIndex();
            if (focused >= 0 && label.equals(form.getFieldLabel(focused))) {
                return;
            }
            press(Canvas.DOWN);
            try {
                Midlets.waitUntil(() -> screen.currentForm != form || form.getFocusedIndex() != focused, 2000);
            } catch (AssertionError e) {
                // the focus stays on the last field
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** From the first screen: Continue, HTTP, then the login form. */
    protected void chooseHttp() throws Exception {
        waitFor(() -> MainScreen.screenCode == 48 && !MainScreen.loadingSplash);
        command("Continue");
        waitFor(() -> MainScreen.screenCode == 42);
        focus("HTTP");
        command("Continue");
        waitFor(() -> MainScreen.screenCode == 15);
    }

    /** Fills the login form and presses Login. */
    protected void signIn(String user, String password) throws Exception {
        focus("Username");
        command("Edit");
        type(user);
        focus("Password");
        command("Edit");
        type(password);
        focus("Login");
        press(Canvas.FIRE);
    }
}
