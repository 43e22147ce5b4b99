package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.Midlets;
import app.ui.com.projectgoth.Roshan.Main;
import chatserver.ChatServer.Packet;

/**
 * Send Photo from the camera and from storage to a contact, a received photo accepted or refused,
 * and a photo the server refuses. The phone runs with MicroEmulator's JSR-75 file system over a
 * temporary user.home whose c:/Photos holds one picture, as the README's start command offers.
 */
public class PhotoTest extends PhotoSteps {
    private static byte[] garden;

    @BeforeClass
    public static void phoneWithAPicture() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        File photos = new File(home, ".microemulator/filesystem/c/Photos");
        photos.mkdirs();
        garden = snapshot(320, 240);
        Files.write(new File(photos, "garden.jpg").toPath(), garden);
        System.setProperty("user.home", home.getPath());
    }

    /** Starts the MIDlet as UiTest does, with the FileConnection implementation registered. */
    @Override
    public void startClient() throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--impl", "org.microemu.cldc.file.FileSystem", Main.class.getName()});
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != before
                && Midlets.current(MIDletBridge.getCurrentMIDlet()) != null, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = (MainScreen) Midlets.current(midlet);
    }

    @Test
    public void sendsAPhotoFromTheCameraToAContact() throws Exception {
        chatWithBob();
        sendPhoto("From Camera");
        waitFor(() -> Midlets.current(midlet) == screen.cameraForm && screen.cameraForm.size() == 1);
        command("Capture");
        waitFor(() -> MainScreen.screenCode == 44 && camera().captureState == 2);
        command("Continue");
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(photoOf(bob.await(902))));
        assertEquals(320, sent.getWidth());
        assertEquals(6, MainScreen.screenCode);
    }

    @Test
    public void sendsAStoredPictureToAContact() throws Exception {
        chatWithBob();
        sendPhoto("From Storage");
        waitFor(() -> MainScreen.screenCode == 46);
        open("c/");
        open("Photos/");
        open("garden.jpg");
        waitFor(() -> picker().data != null && Midlets.hasCommand(midlet, "Continue"));
        command("Continue");
        assertArrayEquals(garden, photoOf(bob.await(902)));
    }

    @Test
    public void acceptingAReceivedPhotoShowsItAsAPage() throws Exception {
        photoFromBob();
        command("Ok");
        waitFor(() -> MainScreen.screenCode == 47 && ChatSession.sessionData != null
                && shownPicture() != null);
        assertEquals(320, shownPicture().getWidth());
    }

    @Test
    public void refusingAReceivedPhotoDropsTheNotice() throws Exception {
        photoFromBob();
        command("No");
        // A notice still queued would be shown again by the next paint.
        waitFor(() -> screen.getMenuState() == 0);
        assertEquals(10, MainScreen.screenCode);
        assertNull(ChatSession.sessionData);
    }

    @Test
    public void aPhotoTheServerRefusesIsShownAsAnError() throws Exception {
        chatWithBob();
        bob.close();
        // Once alice's list shows bob offline, the server has ended his session.
        waitFor(() -> bobsEntry().getPresence() == 99);
        sendPhoto("From Camera");
        command("Capture");
        waitFor(() -> MainScreen.screenCode == 44 && camera().captureState == 2);
        command("Continue");
        waitFor(() -> screen.getMenuState() == 21);
        assertTrue(message(screen.errorMenu).contains("not online"));
    }

    // ---------------------------------------------------------------- steps

    /** A JPEG from the camera stand-in, as the phone's own camera app would have stored it. */
    private static byte[] snapshot(int width, int height) throws Exception {
        Player camera = Manager.createPlayer("capture://video");
        camera.realize();
        VideoControl video = (VideoControl) camera.getControl("VideoControl");
        video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
        byte[] jpeg = video.getSnapshot("encoding=jpeg&width=" + width + "&height=" + height);
        camera.close();
        return jpeg;
    }

    /** bob, online, sends alice a photo; alice is shown the received-file notice. */
    private void photoFromBob() throws Exception {
        bob = Peer.signIn(server.tcpPort(), "bob");
        signedInAsAlice();
        bob.send(new Packet(903).add(1, "alice").addByte(2, 3).addBytes(3, garden).addByte(4, 1).addInt(5, 1));
        bob.await(1);
        waitFor(() -> screen.getMenuState() == 37 && Midlets.hasCommand(midlet, "Ok"));
    }

    /** The photo a received-file notice points at, fetched from the server. */
    private static byte[] photoOf(Packet notice) throws Exception {
        String path = new URL(notice.str(6)).getPath();
        try (InputStream in = new URL("http://localhost:" + server.httpPort() + path).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;) {
                bytes.write(b);
            }
            return bytes.toByteArray();
        }
    }

    /** The first picture of the page shown, once loaded. */
    private static javax.microedition.lcdui.Image shownPicture() {
        Vector items = ChatSession.sessionData;
        for (int i = 0; items != null && i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            if (item.type == 2 && item.image != null) {
                return item.image;
            }
        }
        return null;
    }

    private PhotoSender picker() throws Exception {
        return (PhotoSender) field(screen, "photoSender");
    }

    /** Moves the storage picker to the entry with this name and presses Continue. */
    private void open(String name) throws Exception {
        waitFor(() -> !(Boolean) field(picker(), "busy") && entries().contains(name));
        while (!name.equals(entries().elementAt((Integer) field(picker(), "selected")))) {
            int before = (Integer) field(picker(), "selected");
            press(Canvas.DOWN);
            waitFor(() -> (Integer) field(picker(), "selected") != before);
        }
        command("Continue");
    }

    private Vector entries() throws Exception {
        return (Vector) field(picker(), "entries");
    }
}

/** Steps shared by the photo and camera settings tests. */
abstract class PhotoSteps extends UiTest {
    protected Peer bob;

    @BeforeClass
    public static void noFirstLoginPage() throws Exception {
        // The server shows its announcement page at an account's first login; take it here.
        Peer.signIn(server.tcpPort(), "alice").close();
    }

    @After
    public void closePeer() throws IOException {
        if (bob != null) {
            bob.close();
        }
    }

    /** Signs alice in over HTTP and waits for her contact list. */
    protected void signedInAsAlice() throws Exception {
        chooseHttp();
        waitFor(() -> screen.getMenuState() == 0 && screen.currentForm != null && screen.currentForm.code == 15);
        signIn("alice", "secret");
        try {
            waitFor(() -> MainScreen.screenCode == 10 && screen.getMenuState() == 0
                    && screen.contactList.getContacts().size() >= 2 && Midlets.hasCommand(midlet, "Menu"));
        } catch (AssertionError e) {
            Menu menu = activeMenu();
            throw new AssertionError("not signed in: screen " + MainScreen.screenCode + ", menu "
                    + screen.getMenuState() + (menu == null ? "" : " " + message(menu)), e);
        }
    }

    /** As UiTest's, but each key press waits for the focus to move (slow machines). */
    @Override
    protected void focus(String label) throws Exception {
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

    /** With bob online, alice signs in and opens a chat with him. */
    protected void chatWithBob() throws Exception {
        bob = Peer.signIn(server.tcpPort(), "bob");
        signedInAsAlice();
        openChatWithBob();
    }

    /** From alice's contact list: moves to bob (online) and opens a chat (FIRE runs "Chat"). */
    protected void openChatWithBob() throws Exception {
        waitFor(() -> bobsEntry().getPresence() != 99);
        for (int i = 0; i < 20; i++) {
            Payload item = screen.contactList.itemAt(screen.contactList.getSelection());
            if (item.getKind() == 1 && "bob".equals(item.getFirst().getMig33Name())) {
                break;
            }
            int before = screen.contactList.getSelection();
            press(Canvas.DOWN);
            waitFor(() -> screen.contactList.getSelection() != before);
        }
        press(Canvas.FIRE);
        waitFor(() -> MainScreen.screenCode == 6 && Midlets.hasCommand(midlet, "Menu"));
    }

    /** bob's entry in alice's contact list. */
    protected ContactInfo bobsEntry() {
        for (int i = 0; i < screen.contactList.getItemCount(); i++) {
            Payload item = screen.contactList.itemAt(i);
            if (item.getKind() == 1 && "bob".equals(item.getFirst().getMig33Name())) {
                return item.getFirst();
            }
        }
        throw new AssertionError("bob is not listed");
    }

    /** In a chat: Menu, Send Photo, then the source. */
    protected void sendPhoto(String source) throws Exception {
        command("Menu");
        choose("Send Photo");
        choose(source);
    }

    /** Waits for a menu holding the item, moves its selection there and presses FIRE. */
    protected void choose(String label) throws Exception {
        waitFor(() -> indexOf(activeMenu(), label) >= 0);
        Menu menu = activeMenu();
        while (!label.equals(menu.getItemLabel(menu.getSelectedIndex()))) {
            int before = menu.getSelectedIndex();
            press(Canvas.DOWN);
            waitFor(() -> menu.getSelectedIndex() != before);
        }
        press(Canvas.FIRE);
    }

    /** The menu on show (MainScreen keeps it private). */
    protected Menu activeMenu() throws Exception {
        Method active = MainScreen.class.getDeclaredMethod("activeMenu");
        active.setAccessible(true);
        return (Menu) active.invoke(screen);
    }

    protected static int indexOf(Menu menu, String label) {
        for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
            if (label.equals(menu.getItemLabel(i))) {
                return i;
            }
        }
        return -1;
    }

    protected static String message(Menu menu) throws Exception {
        return (String) field(menu, "message");
    }

    protected CameraCapture camera() throws Exception {
        return (CameraCapture) field(screen, "cameraCapture");
    }

    /** A private field (the camera, the storage picker and their state are not public). */
    protected static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Another user on the server's TCP port, keeping what it receives. */
    static final class Peer implements AutoCloseable {
        private final Socket socket;
        private final OutputStream out;
        private final List<Packet> received = new ArrayList<>();

        private Peer(int port) throws IOException {
            socket = new Socket("localhost", port);
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    for (Packet p; (p = Packet.read(in)) != null;) {
                        synchronized (received) {
                            received.add(p);
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        static Peer signIn(int port, String user) throws Exception {
            Peer peer = new Peer(port);
            peer.send(new Packet(200).add(1, user).add(2, "secret").add(3, "test"));
            peer.await(211);
            return peer;
        }

        void send(Packet p) throws IOException {
            p.write(out);
        }

        /** Waits for a packet of this type and returns it. */
        Packet await(int type) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                synchronized (received) {
                    for (Packet p : received) {
                        if (p.type == type) {
                            return p;
                        }
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no packet " + type);
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}
