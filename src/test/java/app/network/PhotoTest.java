/*
 * Drives the chat client's photo features end to end in a headless phone emulator: taking a camera
 * shot and sending it, sending a stored picture through the file picker, accepting a received
 * photo, and the camera resolution settings with their retest. A one-time setup writes a camera
 * snapshot into the emulated file system under a temporary home directory and points user.home
 * there, so the client that startClient launches can browse to it. Each test steps the UI with
 * commands and waits on ChatCanvas static state or on private fields read by reflection. It then
 * checks what the peer client receives, and photoOf downloads the sent bytes from the test
 * server's HTTP port. PhotoSteps holds that peer and closes it after every test.
 */
package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import app.Midlets;
import app.network.com.projectgoth.Roshan.Main;
import app.ui.PeerClient;
import chatserver.ChatServer.Packet;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Send Photo from the camera and from storage, a received photo viewed, Camera Settings and Camera
 * Retest. The phone runs with the JSR-75 file system over a temporary user.home with one picture.
 */
public class PhotoTest extends PhotoSteps {
    /**
     * JPEG bytes of garden.jpg, kept so a stored-picture send can be compared byte for byte and so
     * the same bytes can arrive as an incoming photo.
     */
    private static byte[] garden;

    @BeforeClass
    public static void phoneWithAPicture() throws Exception {
        // A fresh temporary home per test class keeps the picture folder apart from any real
        // emulator files.
        File home = Files.createTempDirectory("phone").toFile();
        File photos = new File(home, ".microemulator/filesystem/c/Photos");
        photos.mkdirs();
        // The snapshot is 320 wide, and the received-photo test expects that width back from the
        // decoded page image.
        garden = snapshot(320, 240);
        Files.write(new File(photos, "garden.jpg").toPath(), garden);
        // Set last, after the picture exists, so the client that startClient launches resolves its
        // file-system root under this home and the picker finds the folders c/ and Photos/.
        System.setProperty("user.home", home.getPath());
    }

    @Override
    public void startClient() throws Exception {
        // Captured before launching so the wait can tell the new client apart from whatever MIDlet
        // was current beforehand, such as the launcher left by an earlier sign-out.
        Object before = MIDletBridge.getCurrentMIDlet();
        // The arguments ask for an in-memory record store and name the file-system implementation
        // that the file picker needs.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--impl", "org.microemu.cldc.file.FileSystem", Main.class.getName()});
        // Waits up to 20000 ms for two things, because the current MIDlet can change before
        // Midlets.current returns anything for it.
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != before
                && Midlets.current(MIDletBridge.getCurrentMIDlet()) != null, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // The cast relies on the client's first displayable being a ChatCanvas.
        screen = (ChatCanvas) Midlets.current(midlet);
    }

    @Test
    public void sendsAPhotoFromTheCameraToAContact() throws Exception {
        chatWithBob();
        sendPhoto("From Camera");
        // The camera form must be the shown screen and hold exactly one item before Capture is
        // issued.
        waitFor(() -> Midlets.current(midlet) == screen.cameraForm && screen.cameraForm.size() == 1);
        command("Capture");
        // Continue is only valid once both the screen state and the capture state have advanced.
        waitFor(() -> ChatCanvas.screenState == 44 && camera().state == 2);
        command("Continue");
        // The type-902 packet bob receives is handed to photoOf, and decoding the bytes with
        // ImageIO proves they form a readable image.
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(photoOf(bob.await(p -> p.type == 902))));
        assertEquals(320, sent.getWidth());
        assertEquals(6, ChatCanvas.screenState);
    }

    @Test
    public void sendsAStoredPictureToAContact() throws Exception {
        chatWithBob();
        sendPhoto("From Storage");
        // State 46 must be reached before the picker is driven, since open() reads the picker's
        // private fields.
        waitFor(() -> ChatCanvas.screenState == 46);
        open("c/");
        open("Photos/");
        open("garden.jpg");
        // The picker's data is set once the chosen file has been read, and the Continue command
        // must be present before it is pressed.
        waitFor(() -> picker().data != null && Midlets.hasCommand(midlet, "Continue"));
        command("Continue");
        // The stored file must travel unchanged, so the bytes served for the notice equal the file
        // written in setup.
        assertArrayEquals(garden, photoOf(bob.await(p -> p.type == 902)));
    }

    @Test
    public void acceptingAReceivedPhotoShowsItAsAPage() throws Exception {
        bob = PeerClient.signIn(server, "bob");
        signInToList("alice");
        // Field 1 carries the recipient and field 3 the garden bytes; the other fields are filled
        // as the client expects for an incoming photo.
        bob.send(new Packet(903).add(1, "alice").addByte(2, 3).addBytes(3, garden).addByte(4, 1).addInt(5, 1));
        // Menu state 37 with an Ok command is the offer of the photo, which Ok accepts.
        waitFor(() -> screen.getMenuState() == 37 && Midlets.hasCommand(midlet, "Ok"));
        command("Ok");
        waitFor(() -> ChatCanvas.screenState == 47 && shownPicture() != null);
        assertEquals(320, shownPicture().getWidth());
    }

    /**
     * Returns the first content item of type 2 that holds an image, or null while the content is
     * absent or has no such item, so waitFor can poll it.
     */
    private static javax.microedition.lcdui.Image shownPicture() {
        Vector items = ChatSession.content;
        for (int i = 0; items != null && i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            if (item.type == 2 && item.image != null) {
                return item.image;
            }
        }
        return null;
    }

    /**
     * Only the path of the URL in field 6 is kept and fetched from localhost on the server's HTTP
     * port, so the host written into the notice does not matter.
     */
    private static byte[] photoOf(Packet notice) throws Exception {
        String path = new URL(notice.str(6)).getPath();
        try (InputStream in = new URL("http://localhost:" + server.httpPort() + path).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads single bytes until read() returns -1 at end of stream.
            for (int b; (b = in.read()) != -1;) {
                bytes.write(b);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * Produces a real JPEG through the emulator's capture player: realize must come before
     * getControl, and the display mode must be initialised before getSnapshot.
     */
    private static byte[] snapshot(int width, int height) throws Exception {
        Player camera = Manager.createPlayer("capture://video");
        camera.realize();
        VideoControl video = (VideoControl) camera.getControl("VideoControl");
        video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
        byte[] jpeg = video.getSnapshot("encoding=jpeg&width=" + width + "&height=" + height);
        camera.close();
        return jpeg;
    }

    /**
     * The picker lives in a private field of the canvas, so it is read by reflection.
     */
    private FilePicker picker() throws Exception {
        return (FilePicker) privateField(screen, ChatCanvas.class, "filePicker");
    }

    private void open(String name) throws Exception {
        // Waits until the picker has finished loading and lists the name before it tries to select
        // that name.
        waitFor(() -> !(Boolean) privateField(picker(), FilePicker.class, "busy") && entries().contains(name));
        // Moves the selection until the entry at the selected index equals the name, then Continue
        // opens it.
        seek(() -> name.equals(entries().elementAt(selectedEntry())), this::selectedEntry, "entry " + name);
        command("Continue");
    }

    private int selectedEntry() throws Exception {
        return (Integer) privateField(picker(), FilePicker.class, "selected");
    }

    private Vector entries() throws Exception {
        return (Vector) privateField(picker(), FilePicker.class, "entries");
    }

    /**
     * Index i matches resolution slot i + 1 in readResolution, so "480x640" at index 3 is slot 4.
     */
    private static final String[] SIZES = {"120x160", "240x320", "288x352", "480x640",
        "160x120", "320x240", "352x288", "640x480"};

    @Test
    public void cameraSettingsOffersTheSizesTheCameraTakesAndPhotosUseTheChosenOne() throws Exception {
        bob = PeerClient.signIn(server, "bob");
        signInToList("alice");
        openSettings("Camera Settings");
        PopupMenu sizes = currentDialog();
        for (int i = 0; i < SIZES.length; i++) {
            // For i = 3 the row "480x640" must be disabled and slot 4 read 0; for i = 5,
            // "320x240", the row is enabled and slot 6 reads 1.
            assertEquals(SIZES[i], i == 3, sizes.isItemDisabled(indexOf(sizes, SIZES[i])));
            assertEquals(SIZES[i], i == 3 ? 0 : 1, ChatCanvas.readResolution(i + 1));
        }
        // After a size is chosen the dialog closes back to menu state 3.
        choose("160x120");
        waitFor(() -> screen.getMenuState() == 3);
        backToList();
        openChat("Bob");
        sendPhoto("From Camera");
        command("Capture");
        waitFor(() -> camera().state == 2);
        // The captured bytes are read straight from the camera, so the chosen 160x120 size is
        // checked without sending the photo.
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(camera().data));
        assertEquals(160, photo.getWidth());
        assertEquals(120, photo.getHeight());
    }

    @Test
    public void cameraRetestRecalibratesWhatTheRecordStoreKeeps() throws Exception {
        signInToList("alice");
        openSettings("Camera Settings");
        command("Back");
        waitFor(() -> screen.getMenuState() == 3);
        // Opening Camera Settings once leaves setting 9 stored as 1.
        assertEquals(1, ChatCanvas.readSetting(9));
        // Writing 1 into slot 4 by hand makes "480x640" look usable, which shows the dialog
        // follows what the record store holds.
        ChatCanvas.writeResolution(4, 1);
        choose("Camera Settings");
        waitFor(() -> screen.getMenuState() == 36);
        assertFalse(currentDialog().isItemDisabled(indexOf(currentDialog(), "480x640")));
        command("Back");
        waitFor(() -> screen.getMenuState() == 3);
        // The retest must overwrite the hand-written value: the row is disabled again and slot 4
        // reads 0.
        choose("Camera Retest");
        waitFor(() -> screen.getMenuState() == 36 && !ChatCanvas.capturingPhoto);
        assertTrue(currentDialog().isItemDisabled(indexOf(currentDialog(), "480x640")));
        assertEquals(0, ChatCanvas.readResolution(4));
    }

    /**
     * Presses Back one screen at a time, waiting for the menu state to change before the next
     * press, until state 0 is reached.
     */
    private void backToList() throws Exception {
        while (screen.getMenuState() != 0) {
            int shown = screen.getMenuState();
            command("Back");
            waitFor(() -> screen.getMenuState() != shown);
        }
    }

    /**
     * Waits for capturingPhoto to clear as well as for state 36, so the dialog is read only after
     * the camera probe has ended.
     */
    private void openSettings(String item) throws Exception {
        menu("Settings");
        choose(item);
        waitFor(() -> screen.getMenuState() == 36 && !ChatCanvas.capturingPhoto);
    }
}

/**
 * Steps shared by the photo tests; bob stays null in tests that never sign in a peer, which is why
 * closePeer checks for null.
 */
abstract class PhotoSteps extends NetworkTest {
    protected PeerClient bob;

    @After
    public void closePeer() throws IOException {
        if (bob != null) {
            bob.close();
        }
    }

    protected void chatWithBob() throws Exception {
        bob = PeerClient.signIn(server, "bob");
        signInToList("alice");
        openChat("Bob");
    }

    protected void sendPhoto(String source) throws Exception {
        menu("Send Photo");
        choose(source);
    }

    /**
     * The capture object is a private field of the canvas, read by reflection; its state and data
     * are what the tests poll.
     */
    protected CameraCapture camera() throws Exception {
        return (CameraCapture) privateField(screen, ChatCanvas.class, "cameraCapture");
    }
}
