package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Camera Settings (the sizes calibration found the camera takes), Camera Default, Camera Retest,
 * and the camera and storage entries on a phone that offers neither (this class starts the
 * phone without the FileConnection implementation).
 */
public class CameraSettingsTest extends PhotoSteps {
    /**
     * Menu order of the sizes. The entry at index i is kept in video-size record i + 1, so
     * "480x640" at index 3 is record 4.
     */
    private static final String[] SIZES = {"120x160", "240x320", "288x352", "480x640",
        "160x120", "320x240", "352x288", "640x480"};

    @Rule
    public TestName test = new TestName();

    /**
     * Test names starting with "withoutCamera" start the client without video capture. Both
     * branches write the property because system properties stay set from one test to the next.
     */
    @Override
    public void startClient() throws Exception {
        if (test.getMethodName().startsWith("withoutCamera")) {
            System.clearProperty("supports.video.capture");
        } else {
            System.setProperty("supports.video.capture", "true");
        }
        // The property is written before the client starts, so that start sees it.
        super.startClient();
    }

    @Test
    public void cameraSettingsOffersTheSizesTheCameraTakesAndPhotosUseTheChosenOne() throws Exception {
        bob = PeerClient.signIn(server, "bob");
        signInToList("alice");
        openSettings("Camera Settings");
        // The camera's sensor is 640x480: 480 wide by 640 high is recorded as unusable.
        Menu sizes = activeMenu();
        for (int i = 0; i < SIZES.length; i++) {
            // Only "480x640" is disabled, and its record holds 0 where every other record holds 1.
            assertEquals(SIZES[i], i == 3, sizes.isItemDisabled(indexOf(sizes, SIZES[i])));
            assertEquals(SIZES[i], i == 3 ? 0 : 1, MainScreen.loadVideoSize(i + 1));
        }
        choose("160x120");
        waitFor(() -> screen.getMenuState() == 3);
        backToList();
        openChat("Bob");
        sendPhoto("From Camera");
        command("Capture");
        waitFor(() -> camera().captureState == 2);
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(camera().data));
        // The photo is 160 wide and 120 high, in the order of the chosen entry.
        assertEquals(160, photo.getWidth());
        assertEquals(120, photo.getHeight());
    }

    @Test
    public void cameraDefaultDropsTheChosenSize() throws Exception {
        signInToList("alice");
        openSettings("Camera Settings");
        choose("640x480");
        // "640x480" is index 7, so setting 8 holds 8. Camera Default sets it back to 0.
        waitFor(() -> screen.getMenuState() == 3 && MainScreen.loadSettingInt(8) == 8);
        choose("Camera Settings");
        choose("Camera Default");
        waitFor(() -> screen.getMenuState() == 3);
        assertEquals(0, MainScreen.loadSettingInt(8));
    }

    @Test
    public void cameraRetestRecalibratesWhatTheRecordStoreKeeps() throws Exception {
        signInToList("alice");
        openSettings("Camera Settings");
        command("Back");
        waitFor(() -> screen.getMenuState() == 3);
        assertEquals(1, MainScreen.loadSettingInt(9));
        // A record left by another camera: Camera Settings shows what the store keeps ...
        MainScreen.saveVideoSize(4, 1);
        choose("Camera Settings");
        waitFor(() -> screen.getMenuState() == 36);
        assertFalse(activeMenu().isItemDisabled(indexOf(activeMenu(), "480x640")));
        command("Back");
        waitFor(() -> screen.getMenuState() == 3);
        // ... and Camera Retest tries every size again.
        choose("Camera Retest");
        // cameraTesting going false ends the retest, so the flags read next are its results.
        waitFor(() -> screen.getMenuState() == 36 && !MainScreen.cameraTesting);
        assertTrue(activeMenu().isItemDisabled(indexOf(activeMenu(), "480x640")));
        assertEquals(0, MainScreen.loadVideoSize(4));
    }

    @Test
    public void withoutCameraOrStorageTheirEntriesAreDisabled() throws Exception {
        bob = PeerClient.signIn(server, "bob");
        signInToList("alice");
        menu("Settings");
        waitFor(() -> screen.getMenuState() == 3);
        Menu settings = activeMenu();
        assertTrue(settings.isItemDisabled(indexOf(settings, "Camera Settings")));
        assertTrue(settings.isItemDisabled(indexOf(settings, "Camera Retest")));
        backToList();
        openChat("Bob");
        menu("Send Photo");
        waitFor(() -> screen.getMenuState() == 28);
        Menu sources = activeMenu();
        assertTrue(sources.isItemDisabled(indexOf(sources, "From Storage")));
        assertTrue(sources.isItemDisabled(indexOf(sources, "From Camera")));
    }

    /** Back from the menus to the contact list (Settings goes back to the list's menu first). */
    private void backToList() throws Exception {
        // One Back per step, each waiting for the state to change before the next, so no press is
        // lost while a screen changes.
        while (screen.getMenuState() != 0) {
            // Copied to a local because the lambda can only capture an effectively final value.
            int shown = screen.getMenuState();
            command("Back");
            waitFor(() -> screen.getMenuState() != shown);
        }
    }

    /** From the contact list: Menu, Settings, then the item; waits for the camera sizes. */
    private void openSettings(String item) throws Exception {
        menu("Settings");
        choose(item);
        // The wait also covers cameraTesting, so callers read the sizes only after calibration
        // ends.
        waitFor(() -> screen.getMenuState() == 36 && !MainScreen.cameraTesting);
    }
}
