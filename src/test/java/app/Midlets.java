package app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator's Headless host, in this VM, and drives it as a user would:
 * key presses and commands reach it through the emulator's display, as on a phone.
 */
public final class Midlets {
    public interface Condition {
        boolean holds() throws Exception;
    }

    private Midlets() {
    }

    /** Starts the MIDlet (records in memory) and waits until it shows its first screen. */
    public static MIDlet start(String mainClass) throws Exception {
        // Taken before the launch, so the wait below needs a MIDlet other than the one registered
        // now, which may be left from a previous test.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", mainClass});
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != before
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null, 20000);
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Destroys the MIDlet as the host does, unless it has exited already: its exit puts its
     * package's static state back.
     */
    public static void stop(MIDlet midlet) throws Exception {
        // Once the MIDlet has exited, another MIDlet is current and this one is not destroyed a
        // second time.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    public static Displayable current(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    private static DisplayAccess display(MIDlet midlet) {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Runs the action on the MIDlet's event thread, after what is queued there, and waits until it
     * has run: as on a phone, the test's paints and commands take turns with the MIDlet's keys,
     * paints and screen changes there.
     */
    private static void serially(MIDlet midlet, Runnable action) {
        // The lambda can only write into a captured array; the failure is thrown again on the
        // test's thread once the latch opens.
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + 10000;
        try {
            // Short waits, so that the end of the MIDlet is noticed within 20 ms instead of after
            // the whole 10 s.
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                if (MIDletBridge.getCurrentMIDlet() != midlet) {
                    return; // the MIDlet has ended: its event thread runs nothing more
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the event thread ran nothing for 10 s");
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        } else if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    /** Presses and releases the key, and waits until the event thread has handled both. */
    public static void key(MIDlet midlet, int keyCode) {
        display(midlet).keyPressed(keyCode);
        display(midlet).keyReleased(keyCode);
        // Press and release are queued on the event thread; this empty action is queued after
        // them, so it returns only once both have been handled.
        serially(midlet, () -> {
        });
    }

    public static void command(MIDlet midlet, Command command) {
        serially(midlet, () -> display(midlet).commandAction(command, current(midlet)));
    }

    /** Paints the screen shown now into an image, as the phone's display would. */
    public static javax.microedition.lcdui.Image paint(MIDlet midlet) {
        Displayable shown = current(midlet);
        // The image takes the size of the screen shown at the time of the call; the painting
        // itself runs on the event thread.
        javax.microedition.lcdui.Image image =
                javax.microedition.lcdui.Image.createImage(shown.getWidth(), shown.getHeight());
        serially(midlet, () -> display(midlet).paint(image.getGraphics()));
        return image;
    }

    private static Command find(MIDlet midlet, String label) throws Exception {
        // Displayable has no public way to list its commands, so the declared getCommands is
        // reached by reflection.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (java.util.Vector) commands.invoke(current(midlet))) {
            // With two commands of one label, the first in the list is the one found.
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        return null;
    }

    public static boolean hasCommand(MIDlet midlet, String label) throws Exception {
        return find(midlet, label) != null;
    }

    /** Chooses the command with this label on the screen shown now, as its soft key would. */
    public static void command(MIDlet midlet, String label) throws Exception {
        Command command = find(midlet, label);
        if (command == null) {
            throw new AssertionError("no command " + label + " on " + current(midlet));
        }
        command(midlet, command);
    }

    /** Waits until the condition holds; fails the test after the timeout. */
    public static void waitUntil(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A condition that holds already returns at once, with no sleep.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
