package app.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import app.Midlets;
import chatserver.ChatServer;
import chatserver.ChatServer.Packet;

/**
 * A second user talking to the chat server stand-in over its TCP port in the wire format, as
 * another phone would: it signs in, sends requests and keeps every packet it receives.
 */
public class PeerClient implements AutoCloseable {
    private final Socket socket;
    private final OutputStream out;
    private final List<Packet> received = new ArrayList<>();

    private PeerClient(int port) throws IOException {
        socket = new Socket("localhost", port);
        out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                Packet p;
                while ((p = Packet.read(in)) != null) {
                    synchronized (received) {
                        received.add(p);
                        received.notifyAll();
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }, "peer-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Signs user in (password "secret") and waits for the end of the contact list. */
    public static PeerClient signIn(ChatServer server, String user) throws Exception {
        PeerClient peer = new PeerClient(server.tcpPort());
        peer.send(new Packet(200).add(1, user).add(2, "secret").add(3, "test"));
        peer.await(p -> p.type == 211);
        return peer;
    }

    public void send(Packet p) throws IOException {
        synchronized (out) {
            p.write(out);
        }
    }

    /** Sends a chat line to user. */
    public void say(String user, String text) throws Exception {
        send(new Packet(500).addByte(1, 1).add(2, user).addInt(3, -1).add(4, text));
        await(p -> p.type == 1 && p.num(1, 0) == 500);
    }

    /** Waits for a received packet that matches and returns it. */
    public Packet await(Predicate<Packet> match) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        synchronized (received) {
            while (true) {
                for (Packet p : received) {
                    if (match.test(p)) {
                        return p;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("peer received no such packet");
                }
                received.wait(left);
            }
        }
    }

    /** Waits for a chat line (500) whose text contains part. */
    public Packet awaitLine(String part) throws Exception {
        return await(p -> p.type == 500 && p.str(4) != null && p.str(4).contains(part));
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /**
     * Steps shared by the tests of the chats, contacts, groups, rooms, IM gateways and services:
     * signing in to the contact list, opening the list's menus, choosing menu items, reading the
     * dialogs and chat lines on show.
     */
    public abstract static class Steps extends UiTest {
        /** Each test gets a server in its seed state, so no test depends on another's changes. */
        @org.junit.Before
        public void freshServer() throws Exception {
            server.stop();
            server = ChatServer.start(0, 0);
            System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        }

        /** Stores IM login details for user (im 2 MSN, 4 Yahoo!, 3 AIM) as another session of theirs. */
        protected void storeIm(String user, int im, String name) throws Exception {
            int field = im == 2 ? 15 : im == 4 ? 18 : 21;
            try (PeerClient self = PeerClient.signIn(server, user)) {
                self.send(new Packet(906).add(field, name).add(field + 1, "pw").addByte(field + 2, 0));
                self.await(p -> p.type == 908);
            }
        }

        /**
         * Signs in over HTTP and waits for the contact list: the first login's announcement page
         * is closed and an IM setup form offered during login is skipped.
         */
        protected void signInToList(String user) throws Exception {
            chooseHttp();
            signIn(user, "secret");
            long end = System.currentTimeMillis() + 20000;
            while (!(MainScreen.screenCode == 10 && screen.getMenuState() == 0)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("not signed in: screen " + MainScreen.screenCode);
                }
                try {
                    Midlets.paint(midlet);
                    if (MainScreen.screenCode == 47 || MainScreen.screenCode == 22) {
                        // A page with a link selected offers Back (leaving the link) before Close.
                        Midlets.command(midlet, Midlets.hasCommand(midlet, "Close") ? "Close" : "Back");
                    }
                } catch (Exception | AssertionError e) {
                    // The commands changed under us while the screen repainted: look again.
                }
                Thread.sleep(100);
            }
        }

        /**
         * Chooses a soft-key command; retried, as the screen drops and re-adds its commands on
         * every paint, which may run on the emulator's thread meanwhile.
         */
        @Override
        protected void command(String label) throws Exception {
            for (int i = 0;; i++) {
                waitFor(() -> {
                    try {
                        return Midlets.hasCommand(midlet, label);
                    } catch (Exception e) {
                        return false;
                    }
                });
                try {
                    Midlets.command(midlet, label);
                    return;
                } catch (Exception | AssertionError e) {
                    if (i == 5) {
                        throw e;
                    }
                }
            }
        }

        /** The listed contact with this display name, or null. */
        protected ContactInfo listed(String name) {
            for (int i = 0; i < screen.contactList.getItemCount(); i++) {
                Payload p = screen.contactList.itemAt(i);
                if (p.getKind() == 1 && name.equals(p.getFirst().getDisplayName())) {
                    return p.getFirst();
                }
            }
            return null;
        }

        /** Moves the list selection down to the first row that matches. */
        protected void select(Predicate<Payload> row) throws Exception {
            for (int i = 0; i < 40; i++) {
                Payload item = screen.contactList.itemAt(screen.contactList.getSelection());
                if (item != null && row.test(item)) {
                    return;
                }
                step(() -> screen.contactList.getSelection());
            }
            throw new AssertionError("no such row in the contact list");
        }

        /** Presses DOWN and waits a little for what it moves to change, as keys are queued. */
        private void step(java.util.concurrent.Callable<Integer> position) throws Exception {
            step(Canvas.DOWN, position);
        }

        private void step(int key, java.util.concurrent.Callable<Integer> position) throws Exception {
            int before = position.call();
            press(key);
            for (int i = 0; i < 25 && position.call() == before; i++) {
                Thread.sleep(20);
            }
        }

        /** Moves the form's focus up or down to the field with this label, waiting for each key. */
        @Override
        protected void focus(String label) throws Exception {
            waitFor(() -> form() != null && form().code == MainScreen.screenCode);
            int target = -1;
            for (int i = 0; i < form().getFieldCount(); i++) {
                if (label.equals(form().getFieldLabel(i)) && form().getFieldType(i) != FormScreen.PARAGRAPH) {
                    target = i;
                }
            }
            for (int i = 0; i < 30 && target >= 0 && form().getFocusedIndex() != target; i++) {
                step(form().getFocusedIndex() < target ? Canvas.DOWN : Canvas.UP, () -> form().getFocusedIndex());
            }
            if (target < 0 || form().getFocusedIndex() != target) {
                throw new AssertionError("no field " + label);
            }
        }

        private FormScreen form() {
            return MainScreen.screenCode == 8 ? screen.overlayForm : screen.currentForm;
        }

        /** Selects the contact row with this display name. */
        protected void selectContact(String name) throws Exception {
            select(p -> p.getKind() == 1 && name.equals(p.getFirst().getDisplayName()));
        }

        /** Selects the group row with this name. */
        protected void selectGroup(String name) throws Exception {
            select(p -> p.getKind() == 0 && name.equals(p.getSecond().getName()));
        }

        /** Opens the soft-key Menu of the row or chat on show and chooses the item. */
        protected void menu(String item) throws Exception {
            command("Menu");
            waitFor(() -> screen.getMenuState() > 0);
            choose(item);
        }

        /** Moves the open menu's selection to the item and presses Select. */
        protected void choose(String item) throws Exception {
            highlight(item);
            command("Select");
        }

        /** Moves the open menu's selection to the item. */
        protected void highlight(String item) throws Exception {
            waitFor(() -> shownMenu() != null);
            Menu m = shownMenu();
            for (int i = 0; i < 40 && !item.equals(m.getItemLabel(m.getSelectedIndex())); i++) {
                step(() -> m.getSelectedIndex());
            }
            if (!item.equals(m.getItemLabel(m.getSelectedIndex()))) {
                throw new AssertionError("no menu item " + item);
            }
        }

        /** From the contact list: Other IM, the service, Sign In; waits until signed in. */
        protected void signInToIm(String service) throws Exception {
            menu("Other IM");
            choose(service);
            waitFor(() -> screen.getMenuState() == 24);
            choose("Sign In");
            waitFor(() -> screen.getMenuState() == 0 && MainScreen.screenCode == 10);
        }

        /** The menu or dialog drawn over the screen now. */
        protected Menu shownMenu() throws Exception {
            java.lang.reflect.Method active = MainScreen.class.getDeclaredMethod("activeMenu");
            active.setAccessible(true);
            return (Menu) active.invoke(screen);
        }

        /** Waits for a dialog (menu state 20 info, 21 error, 22 confirmation) and returns its text. */
        protected String dialog(int state) throws Exception {
            waitFor(() -> screen.getMenuState() == state);
            return message(shownMenu());
        }

        protected static String message(Menu m) throws Exception {
            return (String) read(m, Menu.class, "message");
        }

        protected static String title(Menu m) throws Exception {
            return (String) read(m, Menu.class, "title");
        }

        /** The texts of a chat's lines, oldest first, each "sender: text" or the notice. */
        protected static List<String> lines(Contact chat) throws Exception {
            List<String> texts = new ArrayList<>();
            for (Object line : new ArrayList<Object>((Vector) read(chat, Contact.class, "lines"))) {
                Object[] l = (Object[]) line;
                texts.add(l[1] == null ? (String) l[2] : l[1] + ": " + l[2]);
            }
            return texts;
        }

        /** The chat on show. */
        protected Contact chat() {
            return screen.rosterView.getContact(screen.rosterView.getSelection());
        }

        /** Waits until the chat on show has a line equal to text. */
        protected void awaitLine(String text) throws Exception {
            waitFor(() -> chat() != null && lines(chat()).contains(text));
        }

        /** Writes a line into the chat on show and sends it. */
        protected void write(String text) throws Exception {
            command("Write");
            waitFor(() -> Midlets.current(midlet) instanceof TextBox);
            ((TextBox) Midlets.current(midlet)).setString(text);
            command("Send");
            waitFor(() -> Midlets.current(midlet) == screen);
        }

        /** Types into the text box on show and continues, whatever shows next. */
        protected void enter(String text) throws Exception {
            waitFor(() -> Midlets.current(midlet) instanceof TextBox);
            TextBox box = (TextBox) Midlets.current(midlet);
            box.setString(text);
            command("Continue");
            waitFor(() -> Midlets.current(midlet) != box);
        }

        /** Edits the form field with this label: Edit, type, Continue. */
        protected void edit(String label, String text) throws Exception {
            focus(label);
            command("Edit");
            type(text);
        }

        /** Focuses the form's action item and presses FIRE. */
        protected void act(String label) throws Exception {
            focus(label);
            press(Canvas.FIRE);
        }

        private static Object read(Object target, Class<?> type, String name) throws Exception {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        }
    }
}
