/*
 * Tests Send Photo from the camera and from storage, a photo received from a peer, and the camera
 * size settings and retest. Before any test, an emulated camera snapshot is written as garden.jpg
 * under a temporary home's emulated file system, and user.home is pointed there so the client's
 * file browser finds it. Each test that exchanges photos signs Bob in as a PeerClient and closes
 * him afterwards in closePeer. A sent photo is seen through the type 902 packet Bob receives, and
 * photoOf downloads the bytes it links to. Camera and file-picker state are read from private
 * ChatCanvas fields.
 */
package app.roster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

import app.Midlets;
import app.ui.PeerClient;
import chatserver.ChatServer.Packet;

/** Send Photo from the camera and from storage, a received photo, and the camera settings. */
public class PhotoTest extends RosterTest {
    /**
     * Holds the snapshot bytes, used both to send as Bob's photo and to compare a sent stored
     * picture byte for byte.
     */
    private static byte[] garden;
    /**
     * Set by each test that needs a peer; closePeer closes it only when set.
     */
    private PeerClient bob;

    @BeforeClass
    public static void phoneWithAPicture() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        File photos = new File(home, ".microemulator/filesystem/c/Photos");
        // mkdirs creates the whole chain of missing directories under the temporary home.
        photos.mkdirs();
        Player camera = Manager.createPlayer("capture://video");
        camera.realize();
        VideoControl video = (VideoControl) camera.getControl("VideoControl");
        // The display mode must be initialised before getSnapshot; without it getSnapshot throws
        // IllegalStateException.
        video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
        garden = video.getSnapshot("encoding=jpeg&width=320&height=240");
        camera.close();
        Files.write(new File(photos, "garden.jpg").toPath(), garden);
        // user.home is changed only after the picture exists, so the emulated file system already
        // holds Photos/garden.jpg.
        System.setProperty("user.home", home.getPath());
    }

    @After
    public void closePeer() throws Exception {
        if (bob != null) {
            bob.close();
        }
    }

    @Test
    public void sendsAPhotoFromTheCamera() throws Exception {
        chatWithBob();
        menu("Send Photo");
        choose("From Camera");
        // Capture is sent only once the camera form is current and holds its one item; state 2 on
        // screen 44 means the picture was taken.
        waitFor(() -> Midlets.current(midlet) == screen.cameraForm && screen.cameraForm.size() == 1);
        command("Capture");
        waitFor(() -> shown() == 44 && camera().state == 2);
        command("Continue");
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(photoOf(bob.await(p -> p.type == 902))));
        // The photo sent without a chosen size is 320 pixels wide.
        assertEquals(320, sent.getWidth());
    }

    @Test
    public void sendsAStoredPicture() throws Exception {
        chatWithBob();
        menu("Send Photo");
        choose("From Storage");
        waitFor(() -> shown() == 46);
        // Each open call waits for the picker to list the entry, selects it and presses Continue,
        // descending c/ then Photos/ to the file.
        open("c/");
        open("Photos/");
        open("garden.jpg");
        waitFor(() -> picker().data != null && Midlets.hasCommand(midlet, "Continue"));
        command("Continue");
        // A stored picture must arrive unchanged, byte for byte.
        assertArrayEquals(garden, photoOf(bob.await(p -> p.type == 902)));
    }

    @Test
    public void aReceivedPhotoIsShownAsAPageWhenAccepted() throws Exception {
        photoFromBob();
        // Ok accepts the incoming photo, which is then shown on a page as an image item 320 pixels
        // wide.
        command("Ok");
        waitFor(() -> shown() == 47 && shownPicture() != null);
        assertEquals(320, shownPicture().getWidth());
    }

    @Test
    public void cameraSettingsOfferTheSizesTakenAndPhotosUseTheChosenOne() throws Exception {
        bob = PeerClient.signIn(server, "bob");
        signInToList("alice");
        cameraSettings();
        Menu sizes = activeMenu();
        // The sensor is 640x480: 480 wide by 640 high is recorded as unusable.
        assertTrue(sizes.isDisabled(indexOf(sizes, "480x640")));
        assertFalse(sizes.isDisabled(indexOf(sizes, "640x480")));
        // Capture size 4 reads 0 before any size is chosen.
        assertEquals(0, ChatCanvas.readCaptureSize(4));
        choose("160x120");
        waitFor(() -> popup() == 3);
        // Back is pressed until no popup remains, waiting each time for the popup id to change so
        // each Back acts on a new menu.
        while (popup() != 0) {
            int shown = popup();
            command("Back");
            waitFor(() -> popup() != shown);
        }
        openChat("Bob");
        menu("Send Photo");
        choose("From Camera");
        command("Capture");
        waitFor(() -> camera().state == 2);
        // The captured image is 160 pixels wide, the size chosen above.
        assertEquals(160, ImageIO.read(new ByteArrayInputStream(camera().image)).getWidth());
    }

    @Test
    public void cameraRetestRecalibratesWhatTheRecordStoreKeeps() throws Exception {
        signInToList("alice");
        cameraSettings();
        command("Back");
        waitFor(() -> popup() == 3);
        // Size 4 is changed to 1 by hand; the retest must disable 480x640 again and store 0.
        ChatCanvas.writeCaptureSize(4, 1);
        choose("Camera Retest");
        waitFor(() -> popup() == 36 && !ChatCanvas.cameraTesting);
        assertTrue(activeMenu().isDisabled(indexOf(activeMenu(), "480x640")));
        assertEquals(0, ChatCanvas.readCaptureSize(4));
    }

    private void chatWithBob() throws Exception {
        bob = PeerClient.signIn(server, "bob");
        signInToList("alice");
        openChat("Bob");
    }

    private void cameraSettings() throws Exception {
        menu("Settings");
        choose("Camera Settings");
        waitFor(() -> popup() == 36 && !ChatCanvas.cameraTesting);
    }

    private void photoFromBob() throws Exception {
        bob = PeerClient.signIn(server, "bob");
        signInToList("alice");
        // Bob sends alice a type 903 packet carrying the garden bytes, then waits for a type 1
        // packet before alice's popup 37 with its Ok command is expected.
        bob.send(new Packet(903).add(1, "alice").addByte(2, 3).addBytes(3, garden).addByte(4, 1).addInt(5, 1));
        bob.await(p -> p.type == 1);
        waitFor(() -> popup() == 37 && Midlets.hasCommand(midlet, "Ok"));
    }

    /** The photo a received-file notice points at, fetched through the proxy (the server stand-in). */
    private static byte[] photoOf(Packet notice) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The notice's string field 6 is the URL to fetch; bytes are copied one at a time until
        // read returns -1, and the stream is closed by the try block.
        try (InputStream in = new URL(notice.str(6)).openStream()) {
            for (int b; (b = in.read()) != -1;) {
                bytes.write(b);
            }
        }
        return bytes.toByteArray();
    }

    private static javax.microedition.lcdui.Image shownPicture() {
        Vector items = AppState.content;
        // Returns the first type 2 item that has an image, or null when there is no content or no
        // such item.
        for (int i = 0; items != null && i < items.size(); i++) {
            if (((Item) items.elementAt(i)).type == 2 && ((Item) items.elementAt(i)).image != null) {
                return ((Item) items.elementAt(i)).image;
            }
        }
        return null;
    }

    private CameraCapture camera() throws Exception {
        return (CameraCapture) privateField(screen, ChatCanvas.class, "cameraCapture");
    }

    private FileLoader picker() throws Exception {
        return (FileLoader) privateField(screen, ChatCanvas.class, "fileLoader");
    }

    private void open(String name) throws Exception {
        // The picker's private busy flag must be false and the entry listed before seeking, so the
        // selection is not made on a list still being filled.
        waitFor(() -> !(Boolean) privateField(picker(), FileLoader.class, "busy") && entries().contains(name));
        seek(() -> name.equals(entries().elementAt(selected())), this::selected, "entry " + name);
        command("Continue");
    }

    private int selected() throws Exception {
        // Reads the picker's private selected index, which seek also reports as progress.
        return (Integer) privateField(picker(), FileLoader.class, "selected");
    }

    private Vector entries() throws Exception {
        return (Vector) privateField(picker(), FileLoader.class, "entries");
    }
}
