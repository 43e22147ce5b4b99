package app.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.Midlets;
import app.protocol.com.projectgoth.Roshan.Main;
import app.ui.PeerClient;
import chatserver.ChatServer.Packet;

/**
 * Send Photo from the camera and from storage, the received-file notice and its page, and Camera
 * Settings with its retest. The phone's file system (JSR-75) holds c:/Photos/garden.jpg.
 */
public class PhotoTest extends ProtocolTest {
    /**
     * The bytes of the picture placed on the phone, read once for the class and compared with what
     * the server serves after a send.
     */
    private static byte[] garden;
    private PeerClient bob;

    @BeforeClass
    public static void phoneWithAPicture() throws Exception {
        // Creates a fresh temporary home holding .microemulator/filesystem/c/Photos/garden.png, a
        // copy of target/classes/k.png, and sets user.home to it, so the emulator started later
        // lists c/, Photos/ and garden.png as sendsAStoredPicture walks them.
        File home = Files.createTempDirectory("phone").toFile();
        File photos = new File(home, ".microemulator/filesystem/c/Photos");
        photos.mkdirs();
        garden = Files.readAllBytes(new File("target/classes/k.png").toPath());
        Files.write(new File(photos, "garden.png").toPath(), garden);
        System.setProperty("user.home", home.getPath());
    }

    /** Starts the MIDlet with the FileConnection implementation registered. */
    @Override
    protected MIDlet launch() throws Exception {
        // Remembers the MIDlet current before the start so the wait can tell the new one from it;
        // Headless runs with an in-memory record store and the org.microemu.cldc.file.FileSystem
        // implementation, and the wait allows up to 20 s for the new MIDlet to show a displayable.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--impl", "org.microemu.cldc.file.FileSystem", Main.class.getName()});
        Midlets.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != before
                && Midlets.current(MIDletBridge.getCurrentMIDlet()) != null, 20000);
        return MIDletBridge.getCurrentMIDlet();
    }

    @Before
    public void aliceChatsWithBob() throws Exception {
        // Bob signs in first so he is online by the time alice's list loads and she can open a
        // chat with him; closePeer disconnects him after each test.
        bob = PeerClient.signIn(server, "bob");
        signInToList("alice");
    }

    @After
    public void closePeer() throws Exception {
        bob.close();
    }

    /** The photo a received-file notice (902) points at, fetched from the server. */
    private static byte[] photoOf(Packet notice) throws Exception {
        try (InputStream in = new URL("http://localhost:" + server.httpPort()
                + new URL(notice.str(6)).getPath()).openStream()) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;) {
                bytes.write(b);
            }
            return bytes.toByteArray();
        }
    }

    @Test
    public void sendsAPhotoFromTheCamera() throws Exception {
        openChat("Bob");
        menu("Send Photo");
        choose("From Camera");
        // The camera form must be current and hold exactly one item before Capture is chosen.
        waitFor(() -> Midlets.current(midlet) == canvas.cameraForm && canvas.cameraForm.size() == 1);
        command("Capture");
        CameraCapture camera = (CameraCapture) field(canvas, ChatCanvas.class, "cameraCapture");
        // Capture has finished once screen 44 and captureState 2 hold; after Continue, the bytes
        // bob can fetch must equal camera.photoData and the chat, screen 6, must show again.
        waitFor(() -> ChatCanvas.screenId == 44 && camera.captureState == 2);
        command("Continue");
        assertArrayEquals(camera.photoData, photoOf(bob.await(p -> p.type == 902)));
        assertEquals(6, ChatCanvas.screenId);
    }

    @Test
    public void sendsAStoredPicture() throws Exception {
        openChat("Bob");
        menu("Send Photo");
        choose("From Storage");
        waitForScreen(46);
        StorageReader picker = (StorageReader) field(canvas, ChatCanvas.class, "storageReader");
        // Opens c/, then Photos/, then garden.png: for each name it waits until the picker is not
        // busy and lists it, moves the selection onto it and chooses Continue; entries is read
        // only for the failure message.
        for (String name : new String[] {"c/", "Photos/", "garden.png"}) {
            Vector<?> entries = (Vector<?>) field(picker, StorageReader.class, "entries");
            waitFor(() -> !(Boolean) field(picker, StorageReader.class, "busy")
                    && ((Vector<?>) field(picker, StorageReader.class, "entries")).contains(name));
            seek(() -> name.equals(((Vector<?>) field(picker, StorageReader.class, "entries"))
                    .elementAt((Integer) field(picker, StorageReader.class, "selected"))),
                    () -> field(picker, StorageReader.class, "selected"), "entry " + name + " of " + entries);
            command("Continue");
        }
        // Once the file's bytes are loaded and Continue shows, sending must deliver exactly the
        // bytes written in the class setup.
        waitFor(() -> picker.fileData != null && shows("Continue"));
        command("Continue");
        assertArrayEquals(garden, photoOf(bob.await(p -> p.type == 902)));
    }

    @Test
    public void aReceivedPhotoIsOfferedAndShownAsAPage() throws Exception {
        // bob sends alice a 903 packet carrying the picture's bytes; alice must show menu 37 with
        // Ok, and choosing Ok opens a page.
        bob.send(new Packet(903).add(1, "alice").addByte(2, 3).addBytes(3, garden).addByte(4, 1).addInt(5, 1));
        waitFor(() -> canvas.getMenuId() == 37 && shows("Ok"));
        command("Ok");
        // Finds the first item in the page data with an image and passes once that image is 118
        // pixels wide; while no image is there the condition is false and waitFor keeps polling.
        waitFor(() -> {
            for (Object item : LoginSession.pageData) {
                Image image = ((PageItem) item).image;
                if (image != null) {
                    return image.getWidth() == 118;
                }
            }
            return false;
        });
    }

    @Test
    public void cameraSettingsOfferWhatCalibrationFoundAndRetestRunsAgain() throws Exception {
        menu("Settings");
        choose("Camera Settings");
        waitFor(() -> canvas.getMenuId() == 36);
        // The camera stand-in's sensor is 640x480: 480 wide by 640 high cannot be taken.
        assertTrue(activeMenu().isItemDisabled(indexOf(activeMenu(), "480x640")));
        assertFalse(activeMenu().isItemDisabled(indexOf(activeMenu(), "640x480")));
        // Choosing 160x120 must return to menu 3 and store 5 in setting 8.
        choose("160x120");
        waitFor(() -> canvas.getMenuId() == 3 && ChatCanvas.readSetting(8) == 5);
        // Storing 1 under camera size 4 before the retest shows the retest writes it again:
        // readCameraSize(4) must read 0 once capturing ends and menu 36 returns.
        ChatCanvas.writeCameraSize(4, 1);
        choose("Camera Retest");
        waitFor(() -> canvas.getMenuId() == 36 && !ChatCanvas.capturing);
        assertEquals(0, ChatCanvas.readCameraSize(4));
    }
}
