package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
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
        // The JSR-75 file system roots under user.home's .microemulator/filesystem, so c/Photos
        // here is c:/Photos on the phone. Set before any client starts.
        File home = Files.createTempDirectory("phone").toFile();
        File photos = new File(home, ".microemulator/filesystem/c/Photos");
        photos.mkdirs();
        // 320 by 240 is the width the received-photo test checks on the page.
        garden = snapshot(320, 240);
        Files.write(new File(photos, "garden.jpg").toPath(), garden);
        System.setProperty("user.home", home.getPath());
    }

    /** Starts the MIDlet as UiTest does, with the FileConnection implementation registered. */
    @Override
    public void startClient() throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        // --impl registers the FileConnection implementation; "memory" keeps record stores from
        // outliving the run.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--impl", "org.microemu.cldc.file.FileSystem", Main.class.getName()});
        // Waits up to 20 s for a MIDlet other than the one current before, with a screen shown.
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
        // Continue is only used once the capture has finished.
        waitFor(() -> MainScreen.screenCode == 44 && camera().captureState == 2);
        command("Continue");
        // The 902 notice points at the photo; fetching it checks what the server got.
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(photoOf(bob.await(p -> p.type == 902))));
        assertEquals(320, sent.getWidth());
        // 6 is the code the chat screen gets once a chat is opened, so Continue returns to the
        // chat.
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
        // A stored picture must reach the server byte for byte.
        assertArrayEquals(garden, photoOf(bob.await(p -> p.type == 902)));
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
        waitFor(() -> listed("Bob").getPresence() == 99);
        sendPhoto("From Camera");
        command("Capture");
        waitFor(() -> MainScreen.screenCode == 44 && camera().captureState == 2);
        command("Continue");
        waitFor(() -> screen.getMenuState() == 21);
        // The server's refusal is shown through the error menu, with its text.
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
        bob = PeerClient.signIn(server, "bob");
        signInToList("alice");
        bob.send(new Packet(903).add(1, "alice").addByte(2, 3).addBytes(3, garden).addByte(4, 1).addInt(5, 1));
        // Bob's send is answered before alice waits for the notice.
        bob.await(p -> p.type == 1);
        waitFor(() -> screen.getMenuState() == 37 && Midlets.hasCommand(midlet, "Ok"));
    }

    /** The photo a received-file notice points at, fetched from the server. */
    private static byte[] photoOf(Packet notice) throws Exception {
        String path = new URL(notice.str(6)).getPath();
        try (InputStream in = new URL("http://localhost:" + server.httpPort() + path).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Copies byte by byte until read returns -1.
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
        return (PhotoSender) privateField(screen, MainScreen.class, "photoSender");
    }

    /** Moves the storage picker to the entry with this name and presses Continue. */
    private void open(String name) throws Exception {
        // The picker lists a folder only after it stops being busy, so both are checked.
        waitFor(() -> !(Boolean) privateField(picker(), PhotoSender.class, "busy") && entries().contains(name));
        // Moves the selection until it rests on the named entry.
        seek(() -> name.equals(entries().elementAt(selectedEntry())), this::selectedEntry, "entry " + name);
        command("Continue");
    }

    private int selectedEntry() throws Exception {
        return (Integer) privateField(picker(), PhotoSender.class, "selected");
    }

    private Vector entries() throws Exception {
        return (Vector) privateField(picker(), PhotoSender.class, "entries");
    }
}

/** Steps shared by the photo and camera settings tests. */
abstract class PhotoSteps extends UiTest {
    protected PeerClient bob;

    @BeforeClass
    public static void noFirstLoginPage() throws Exception {
        // The server shows its announcement page at an account's first login; take it here.
        PeerClient.signIn(server, "alice").close();
    }

    @After
    public void closePeer() throws IOException {
        // Null in tests where bob never signs in.
        if (bob != null) {
            bob.close();
        }
    }

    /** With bob online, alice signs in and opens a chat with him. */
    protected void chatWithBob() throws Exception {
        bob = PeerClient.signIn(server, "bob");
        signInToList("alice");
        openChat("Bob");
    }

    /** In a chat: Menu, Send Photo, then the source. */
    protected void sendPhoto(String source) throws Exception {
        menu("Send Photo");
        choose(source);
    }

    protected CameraCapture camera() throws Exception {
        return (CameraCapture) privateField(screen, MainScreen.class, "cameraCapture");
    }
}
